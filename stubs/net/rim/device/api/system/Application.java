// Stand-in for the BlackBerry device API (net.rim.*), which no registry serves: it keeps the
// listeners that are registered with it and sends no device events of its own.
package net.rim.device.api.system;

import java.util.Vector;

public class Application {

    private static final Application application = new Application();

    public final Vector globalEventListeners = new Vector();
    public final Vector keyListeners = new Vector();
    public final Vector systemListeners = new Vector();

    public static Application getApplication() {
        return application;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        globalEventListeners.addElement(listener);
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.addElement(listener);
    }

    public void addSystemListener(SystemListener listener) {
        systemListeners.addElement(listener);
    }
}
