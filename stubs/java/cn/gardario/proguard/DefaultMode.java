package cn.gardario.proguard;

/*
 * Stand-in for the UPnP library (Cling, not served; its fork org.jupnp has no Android service),
 * under the names that 003 UpnpClient/UpnpServer use. Only the members they call.
 */
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The Android service that runs the UPnP stack of this host; bound, it gives an UpnpBinder. */
public class DefaultMode extends Service {
	/**
	 * Unlike Cling's Android service, no network stack is started here.
	 */
	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint(registry);

	private final IBinder binder = new LocalBinder();

	class LocalBinder extends Binder implements UpnpBinder {
		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		registry.shutdown();
		super.onDestroy();
	}
}
