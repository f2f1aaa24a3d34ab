package build;

/**
 * Options fixed at build time.
 */
public class BuildOptions {

    /** Vibration of an incoming call (Vibrator.vibrate): wait, on, off in ms, repeated from index 0. */
    public static final long[] vibratePattern = {0, 1000, 1000};
}
