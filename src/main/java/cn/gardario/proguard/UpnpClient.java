/*
 * Discovers UPnP devices of one service type through the bound DefaultMode service and reports the
 * matching ones to a SocketClientListener. The constructor binds the service, and once it connects
 * DeviceListener is added to the registry. Each add, update or removal event is handled on a new
 * thread that changes foundDevices under its lock. startDiscovery always clears the list but
 * searches only once the service is connected. Devices are keyed by their HostWrapper string, so
 * each is reported at most once per discovery.
 */
package cn.gardario.proguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.gardario.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpnpClient {
	private Context context;
	private String vendor;
	private SocketClientListener callback = null;
	private UpnpBinder controlPoint;
	
	private DeviceType deviceType;
	/**
	 * Holds the HostWrapper strings of devices already reported. Event threads and startDiscovery
	 * both change it, so it is locked on itself.
	 */
	private List foundDevices = new ArrayList();
	/**
	 * One map is reused for every report, and each new device overwrites its NAME entry.
	 */
	private HashMap deviceInfo;
	
	private DeviceListener deviceListener = new DeviceListener();
	
	public UpnpClient(Context context, String verdor) {
		LogUtil.d("UpnpClient", "UpnpClient verdor = " + verdor);
		deviceInfo = new HashMap();
		this.context = context;
		this.vendor = verdor;
		deviceType = new DeviceType("cn.gardario.cn", "GardaRioUpnpServer");
		this.context.bindService(new Intent(this.context, DefaultMode.class),
				connection, Context.BIND_AUTO_CREATE);
	}
	
	public void setListener(SocketClientListener l){
		callback = l;
	}
	
	protected class DeviceListener extends RegistryListenerAdapter {
		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice remoteDevice) {
			deviceAdded(remoteDevice);
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice remoteDevice, Exception ex) {
			// A failed discovery is handled like a removal, so the device can be reported again
			// when it reappears.
			deviceRemoved(remoteDevice);
		}

		@Override
		public void remoteDeviceUpdated(Registry registry, RemoteDevice remoteDevice) {
			// Updates take the add path, and the contains check keeps a device that was already
			// reported from being reported twice.
			deviceAdded(remoteDevice);
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice remoteDevice) {
			deviceRemoved(remoteDevice);
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			deviceAdded(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			deviceRemoved(device);
		}

		public void deviceAdded(final Device device) {
			new Thread(new Runnable() {
				public void run() {
					HostWrapper host = new HostWrapper(device);
					DeviceService[] services = host.getWrapped().getServices();
					
					synchronized (foundDevices) {
					// A device is reported only if it is ready, has a non-empty host string, is
					// not yet listed and offers deviceType.
					if(host.toString().length()>0&&device.isReady()) {
						if(!foundDevices.contains(host.toString())&&host.getWrapped().findService(deviceType)!=null){
							// When vendor is this fixed value, a device of any type name is
							// accepted. Otherwise the device's type name must equal vendor or that
							// same value.
							if(vendor.equals("CCC095D7")){
								//添加到列表
								foundDevices.add(host.toString());
								
								//回调
								if(callback != null){
									LogUtil.d("UpnpClient", "deviceAdded = "+host.toString()+";ServiceType="+services[0].getServiceType()+";Vendor = "+host.getWrapped().getType().getTypeName()+";name = "+host.getWrapped().getDetails().getModelDetails().getModelName());
									deviceInfo.put("NAME", host.getWrapped().getDetails().getModelDetails().getModelName());
									// The callback runs on this worker thread while foundDevices
									// is locked, not on the main thread.
									callback.onScanResult(6, host.toString(), deviceInfo);
								}
							}else{
								if(host.getWrapped().getType().getTypeName().equals(vendor)||host.getWrapped().getType().getTypeName().equals("CCC095D7")){
									if(!foundDevices.contains(host.toString())){
										//添加到列表
										foundDevices.add(host.toString());
										//回调
										if(callback != null){
											LogUtil.d("UpnpClient", "deviceAdded = "+host.toString()+";Vendor = "+host.getWrapped().getType().getTypeName()+";name = "+host.getWrapped().getDetails().getModelDetails().getModelName());
											deviceInfo.put("NAME", host.getWrapped().getDetails().getModelDetails().getModelName());
											callback.onScanResult(6, host.toString(), deviceInfo);
										}
									}
									
								}
							}
						}
					}
					}
				}
			}).start();
		}

		public void deviceRemoved(final Device device) {
			new Thread(new Runnable() {
				public void run() {
					HostWrapper host = new HostWrapper(device);
					//从列表删除
					synchronized (foundDevices) {
						// Removing the device lets it be reported again if it is added later.
						foundDevices.remove(host.toString());
					}
				}
			}).start();
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			LogUtil.d("UpnpClient", "onServiceConnected");
			controlPoint = (UpnpBinder)service;
			controlPoint.getRegistry().addListener(deviceListener);
		}

		public void onServiceDisconnected(ComponentName className) {
			controlPoint = null;
		}
	};
	
	//清空已发现设备列表，并开启搜索
	public void startDiscovery() {
		LogUtil.d("UpnpClient", "UpnpClient start");
		synchronized (foundDevices) {
			foundDevices.clear();
		}
		if(controlPoint == null)
			return;
		// Cached remote devices are cleared so that devices already known come back as new
		// additions and are reported again.
		controlPoint.getRegistry().removeAllRemoteDevices();
		controlPoint.getControlPoint().search(new SearchRequest(deviceType));
	}
	
	public void stopDiscovery() {
		// This only pauses the registry; the service stays bound and the listener stays attached.
		if(controlPoint != null)
			controlPoint.getRegistry().pause();
	}
}
