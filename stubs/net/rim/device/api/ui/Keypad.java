// Stand-in for the BlackBerry device API (net.rim.*): here a key code is its character.
package net.rim.device.api.ui;

public final class Keypad {
    /**
     * Only a cast; the real Keypad.map consults the current keyboard layout.
     */
    public static char map(int keycode) {
        return (char) keycode;
    }
}
