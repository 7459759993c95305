/*
 * Holds two flags and a PropertyChangeSupport whose event source is this object; UpnpServer builds
 * its local service from this class.
 */
package cn.gardario.proguard;

import java.beans.PropertyChangeSupport;

public class ChangeNotifier {

	private boolean enabled = false;
	private boolean dirty = false;
	
	private final PropertyChangeSupport changeSupport;

    public ChangeNotifier() {
        changeSupport = new PropertyChangeSupport(this);
    }
}
