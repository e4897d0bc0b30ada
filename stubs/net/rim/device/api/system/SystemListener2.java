// Stand-in for the BlackBerry device API (net.rim.*): the listener interface only.
package net.rim.device.api.system;

public interface SystemListener2 extends SystemListener {
    void backlightStateChange(boolean on);

    void cradleMismatch(boolean mismatch);

    void fastReset();

    void powerOffRequested(int reason);

    void usbConnectionStateChange(int state);
}
