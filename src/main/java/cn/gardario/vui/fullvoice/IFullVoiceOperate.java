/*
 * Declares what a full-voice controller offers: registering a listener, entering and leaving named
 * scenes with JSON settings, switching to free-text mode, turning callback handling on or off, and
 * giving prompt replies after positive or negative sentiment judgement.
 */
package cn.gardario.vui.fullvoice;

/**
 * exitScene takes the same scene name that was passed to inScene. The listener parameter is typed
 * as Object, so any listener type compiles.
 */
public interface IFullVoiceOperate {

	/**
	 * 设置功能回调接口
	 */
	public void setFullVoiceListener(Object fullVoiceListener);

	/**
	 * 进入场景环境，在附加参数里添加场景（如牛故事等场景）的配置参数
	 * 
	 * @param scene
	 *            主场景名(yunspeech)
	 * @param sceneConfig
	 *            附加场景(如yunspeech场景里有一些其他配置，如更换天气的源)该参数为特定的json形式
	 */
	public void inScene(String scene, String sceneConfig);

	/**
	 * 设置当前为任意场景，开启后所有的sdk识别结果都会执行会调
	 */
	public void setSceneFreeText();

	/**
	 * 退出场景环境，该参数为通过inScene方法带入的scene参数，即如果以inScene(yunspeech)的方式进入场景，
	 * 就用exitScene(yunspeech)的方法退出场景环境
	 * 
	 * @param scene
	 *            场景名
	 */
	public void exitScene(String scene);

	/**
	 * 开启/关闭处理sdk回调方式（true代表开启处理，false代表关闭处理）
	 */
	public void setCallbackText(boolean callbackFlag);

	/**
	 * 当正反情绪判断失败时的提示回复
	 */
	public void onUnknownMessage(String url, String text);

	/**
	 * 当正反情绪判断成功时的提示回复
	 */
	public void onConfirmMessage(String url, String text);
}
