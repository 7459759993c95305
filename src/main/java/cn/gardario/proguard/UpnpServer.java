/*
 * Publishes this device as a UPnP local device through the bound DefaultMode service. start binds
 * the service, and when it connects a LocalDevice is built from vendor, the Android build details
 * and name, backed by a service read from ChangeNotifier, and added to the registry. The callback
 * then receives 0 on success or 1 on failure. setParams replaces the advertised device with one
 * named from the NAME entry, but only while connected, and stop shuts the registry down and
 * unbinds.
 */
package cn.gardario.proguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import cn.gardario.common.util.LogUtil;

import java.util.HashMap;
import java.util.UUID;

public class UpnpServer{
	private Context context;
	private String vendor;
	private SocketServerListener callback;
	/**
	 * The advertised model name, which stays empty until setParams supplies a NAME entry.
	 */
	String name = "";
	public static String defaultName = "";
	
	/**
	 * The UDN is static, so every instance and every re-created device in this process use the
	 * same UDN, which is what getLocalDevice looks up.
	 */
	private static final DeviceUdn deviceUuid = new DeviceUdn(UUID.randomUUID()); //同一个服务端的UDN固定
	private UpnpBinder controlPoint;
	private HashMap deviceInfo;
	private boolean bound = false;
	
	public void setParams(HashMap hashinfo){
		deviceInfo = hashinfo;
		// A null map or a missing NAME keeps the previous name.
		if(deviceInfo != null)
			if(deviceInfo.get("NAME") != null)
				name = (String) deviceInfo.get("NAME");
		LogUtil.d("UpnpServer", "setMap name = "+name);
		if(controlPoint != null){
			// All local devices are removed before adding, so only one device with the fixed UDN
			// is registered.
			controlPoint.getRegistry().removeAllLocalDevices();
			try {
				controlPoint.getRegistry().addDevice(createDevice(name));
			} catch (RegistrationException e) {
				e.printStackTrace();
			} catch (ValidationException e) {
				e.printStackTrace();
			} catch (BindingException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected LocalService getLocalDevice() {
		if(controlPoint == null)
			return null;
		LocalDevice device;
		if ((device = controlPoint.getRegistry().getDevice(deviceUuid, true)) == null) {
			return null;
		}
		
		// Returns null before the service connects or when no local device with the UDN is
		// registered.
		return (LocalService) device.findService(new DeviceType("cn.gardario.cn", "GardaRioUpnpServer", 1));
	}
	
	
	protected LocalDevice createDevice(String name) throws BindingException, ValidationException {
		LogUtil.d("UpnpServer", "createDevice name = "+name);
		// vendor becomes the device type name, which UpnpClient compares with its own vendor.
		VendorDeviceType type = new VendorDeviceType("cn.gardario.cn", vendor, 1);
		DeviceDetails details = new DeviceDetails(
				Build.MODEL, 
				new ManufacturerDetails(Build.MANUFACTURER),
				new ModelDetails(name, "sampleupnp", "v1")
				);
		
		LocalService svc = new AnnotationBinder().read(ChangeNotifier.class); //根据ChangeNotifier生成service
		
		ServiceManager binding = new ServiceManager(svc, ChangeNotifier.class);
		svc.setManager(binding);
		
		return new LocalDevice(new DeviceIdentity(deviceUuid), type, details, svc); //生成device
	}

	public UpnpServer(Context mContext, String mVendor) {
		context = mContext;
		vendor = mVendor;
	}

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			controlPoint = (UpnpBinder)service;
			// A device is created only if none is registered yet, so a reconnect reuses the
			// existing device and sends no callback.
			if(getLocalDevice() == null){
				try {
					LocalDevice device = createDevice(name);
					controlPoint.getRegistry().addDevice(device);
					getLocalDevice();
					LogUtil.d("UpnpServer", "createDevice success");
					if(callback != null)
						callback.onStartResult(0, null);
				} catch (Exception e) {
					LogUtil.d("UpnpServer", "createDevice fail");
					if(callback != null)
						callback.onStartResult(1, null);
					return;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			controlPoint = null;
		}
	};
	
	public void start(SocketServerListener l){
		callback = l;
		// Once a bind has succeeded, bound stays true even if a later bindService returns false,
		// so stop still unbinds.
		bound = context.bindService(new Intent(context, DefaultMode.class), 
				connection, Context.BIND_AUTO_CREATE) || bound;
	}
	
	public void stop() {
		if(controlPoint != null){
			controlPoint.getRegistry().shutdown();
			// With controlPoint cleared, setParams changes only the stored name until the service
			// connects again.
			controlPoint = null;
		}
		if(bound){
			context.unbindService(connection);
			bound = false;
		}
		
	}
}
