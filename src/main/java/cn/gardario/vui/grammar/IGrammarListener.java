package cn.gardario.vui.grammar;

/**
 * Callbacks around grammar model compilation and reset.
 */
public interface IGrammarListener {

	/**
	 * 编译标签前调用，传递当前要编译的标签信息，处理完毕后返回更新文件的根目录
	 * 
	 * @return
	 * 				更新文件根目录地址
	 */
	public String onInitModel(String scene,String tag, boolean isResetAll);

	/**
	 * 含有新数据需要编译的时候会进入该方法
	 */
	public void onModelCompile();
	
	/**
	 * 结束模型编译
	 */
	public void onModelCompileDone();
	
	/**
	 * 开始重置数据回调
	 * 
	 * @param tagType
	 */
	public void onResetModelStart(String tagType);
	
	/**
	 * 重置模型结束回调
	 * 
	 * @param tagType
	 */
	public void onResetModelDone(String tagType);

	
}
