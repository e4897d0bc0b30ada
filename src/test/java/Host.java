import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (each test class runs in a fresh JVM)
 * and presses keys through its canvas.
 */
final class Host {

    interface Condition {
        boolean holds();
    }

    static void start(String... extraArgs) {
        String[] args = new String[4 + extraArgs.length];
        args[0] = "--usesystemclassloader";
        args[1] = "--rms";
        args[2] = "memory";
        System.arraycopy(extraArgs, 0, args, 3, extraArgs.length);
        args[args.length - 1] = "PlatformMIDlet";
        Headless.main(args);
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a device key (as GameCanvas2.mapKey reads it), then lets a few frames pass. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas2.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas2.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
