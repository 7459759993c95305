package cn.gardario.vui.interfaces;

/**
 * 所有的服务类其顶层基类接口:公用的方法申明,包含暂停,停止,监听等
 */
public interface BaseService {

	/**
	 * Every service reports back through this listener, so set it before init.
	 */
	public void setCallback(DataModelCenterListener dataModelCenterListener);

    /**
     * initiate data
     */
    public void init();
	
	/**
	 * pause service
	 */
	public void pause();
	
	/**
	 * resume service
	 */
	public void resume();
	
	/**
	 * stop service
	 */
	public void stop();
	
	/**
	 * 在任何时候都不再需要service的时候,一定要释放service
	 */
	public void release();
	
	/**
	 * 返回包装类的操作接口,让包装类在基类中就可以对service进行操作
	 */
	public ServiceOperate getOperate();
}
