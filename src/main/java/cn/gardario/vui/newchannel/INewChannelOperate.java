/*
 * Takes a listener, connection state changes and raw responses to parse.
 */
package cn.gardario.vui.newchannel;

public interface INewChannelOperate {
	public void setListener(Object listener);
	public void stateChanged(int state);
	public void parseReceiveData(String response);
}
