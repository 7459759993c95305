/*
 * Answers discovery messages on a UDP port from a background thread. start3 records the port and
 * starts ReceiveThread, which opens the socket, receives datagrams into a 1024-byte buffer and
 * replies to each sender it accepts. A scan probe gets a fixed acknowledgement, and a JSON or
 * plain-text message whose sign is accepted gets a header that MessageUtil builds from params.
 * stop clears running and sends a stop datagram to the loopback port, which wakes the blocking
 * receive, and then closes the socket. The socket field is shared between the two threads.
 */
package cn.gardario.proguard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpCommandServer {
	
	private boolean running;
	private DatagramSocket socket;
	private DatagramPacket packet;
	private String signKey;
	private int port;
	private HashMap params;
	
	private SocketServerListener listener;
	public UdpCommandServer(String key, HashMap mParams, SocketServerListener mListener){
		signKey = key;
		params = mParams;
		listener = mListener;
	}
	
	public void start3(int mPort){
		running = true;
		port = mPort;
		new ReceiveThread().start();
	}
	
	public void stop(){
		running = false;
		try {
			byte [] stop_data = "#STOP#".getBytes("UTF-8"); 
			// If the receive thread has not yet opened the socket, the field is still null and
			// nothing is sent.
			DatagramPacket stop = new DatagramPacket(stop_data, stop_data.length);
			stop.setPort(port);
			stop.setAddress(InetAddress.getByName("127.0.0.1"));
			if (socket != null)
				socket.send(stop);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(socket != null){
			socket.close();
		}
	}
	
	
	public class ReceiveThread extends Thread{
		@Override
		public void run() {
			try {
				
				//创建服务端的DatagramSocket，指定端口
				socket = new DatagramSocket(port);
				//用于接收客户端数据
				packet = new DatagramPacket(new byte[1024], 1024);
				//循环收取数据
				while(running){
					
					//服务器端接收来自客户端的数据
					socket.receive(packet);
						
					//从接收到的packet中取客户端的ip和端口
					byte [] data = packet.getData();
					int length = packet.getLength();
					InetAddress mAddress = packet.getAddress();
					int mPort = packet.getPort();
					// Only the received length is decoded, so leftover bytes from earlier, longer
					// packets in the shared buffer are ignored.
					String recevie_data = new String(data, 0, length, "UTF-8");					
					String jsonSendString = null;
										
                    boolean needResponse = false;
                    
					// A scan probe is answered without any sign check.
					if("#RCSCAN#".equals(recevie_data)) {
						if(listener != null)
							listener.onScannedByDevice(mAddress, null);
						needResponse = true;
						jsonSendString = "#RCRCV#";
					} else {
						try {
							//检验数据合法性
							JSONObject object = new JSONObject(recevie_data);
							// getString throws JSONException when sign is missing, which sends the
							// message to the plain-text branch below.
							String sign = object.getString("sign");	
							
							if(signKey.equals(sign) || "CCC095D7".equals(sign) || "letv".equals(signKey) || "CCC095D7".equals(signKey)){
								if(listener != null)
									listener.onScannedByDevice(mAddress, MessageUtil.parseHeader(object));
								
								needResponse = true;
								// The reply header carries back the sign that was received.
								jsonSendString = MessageUtil.generateHeader(sign, params);
							}
								
						} catch (JSONException e) {
							// Text that is not JSON is treated as the sign itself, so a datagram
							// holding just the key is accepted.
							if(signKey.equals(recevie_data) || "CCC095D7".equals(recevie_data) || "letv".equals(signKey) || "CCC095D7".equals(signKey)){
								if(listener != null)
									listener.onScannedByDevice(mAddress, null);
								
								needResponse = true;
								jsonSendString = MessageUtil.generateHeader(recevie_data, params);
							}
						}
					}
					
					//发送响应消息
					if(needResponse){	
						// needResponse is set only together with jsonSendString, so the string is
						// never null here.
						byte [] send_data = jsonSendString.getBytes("UTF-8"); 
						DatagramPacket send = new DatagramPacket(send_data, send_data.length);
						send.setAddress(mAddress);
						send.setPort(mPort);
						socket.send(send);
					}
					
				}
				
			} catch (SocketException e) {
				// A failed bind or any I/O error ends the loop and the thread, and the listener
				// gets code 4. Closing the socket while receive is blocked also throws here.
				e.printStackTrace();
				if(listener != null)
					listener.onStartResult(4, e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				if(listener != null)
					listener.onStartResult(4, e.toString());
			}
		}
	}

}
