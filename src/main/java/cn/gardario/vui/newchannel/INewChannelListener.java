/*
 * Receives the channel id once channel data has been set.
 */
package cn.gardario.vui.newchannel;

public interface INewChannelListener {
	public void onSetChannelData(String channelId);
}
