package cn.gardario.vui.recognizer;

import cn.gardario.common.util.ErrorUtil;

/**
 * 说话接口监听
 */
public interface IRecognizerTalkListener {

    /**
     * 初始化完成
     */
    public void onInitDone();

    /**
     * 数据加载完成
     */
    public void onDataDone();

    /**
     * 开始说话
     */
    public void onTalkStart();

    /**
     * 开始录音
     */
    public void onTalkRecordingStart();

    /**
     * 录音结束
     */
    public void onTalkRecordingStop();

    /**
     * 说话结束
     */
    public void onTalkStop();

    /**
     * 取消说话回调
     */
    public void onTalkCancel();

    /**
     * 说话过程中出错
     */
    public void onTalkError(ErrorUtil errorUtil);

    /**
     * 输出结果返回
     */
    public void onTalkResult(String result);

    /**
     * 实时返回录音结果
     *
     * @param result 结果
     */
    public void onTalkParticalResult(String result);

    /**
     * 输出协议返回
     */
    public void onTalkProtocal(String protocal);

    /**
     * 音量更新
     */
    public void onVolumeUpdate(int volume);

    /**
     * 自定义数据开始编译
     */
    public void onUserDataCompile();

    /**
     * 自定义数据编译完成
     */
    public void onUserDataCompileDone();
}
