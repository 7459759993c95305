/*
 * Audio service contract: set up with an Android Context, then hand out its AudioMedia model.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.vui.modes.AudioMedia;

/**
 * Audio Service 服务类接口,继承基类接口,针对不同的service提供相关的功能接口
 *
 */
public interface AudioService extends BaseService{

	public void initAudio(Context context);

	public AudioMedia getAudioMedia();
}
