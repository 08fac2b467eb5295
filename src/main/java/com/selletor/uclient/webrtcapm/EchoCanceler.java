/*
 * Wraps a native echo-canceller library behind two static flags: load() records whether the
 * library loaded, enable() opens the native side only when loaded and not yet enabled, and
 * disable() closes it only when both flags hold, then clears enabled.
 */
package com.selletor.uclient.webrtcapm;

public class EchoCanceler {

    protected static int WEBRTCAPM_SAMPLE_RATE_HZ;
    protected static int WEBRTCAPM_PACKET_PERIOD_MS;

    private static boolean loaded = false;
    private static boolean enabled = false;

    /**
     * Sets the 8000 Hz and 20 ms defaults only when an instance is built; until then both static
     * getters return 0.
     */
    EchoCanceler() {
        WEBRTCAPM_SAMPLE_RATE_HZ = 8000;
        WEBRTCAPM_PACKET_PERIOD_MS = 20;
    }

    public static void load() {
        try {
            System.loadLibrary("WebrtcApmJni");
            loaded = true;
        } catch (Throwable t) {
            // A failed load is only printed, leaving loaded false so enable and disable skip every
            // native call.
            t.printStackTrace();
        }
    }

    public static void enable(int sample_rate_hz, int packet_period_ms) {
        // Calling enable while already enabled neither reopens the native side nor changes the
        // enabled flag.
        if (isLoaded() && !isEnabled()) {
            int ret = EchoCanceler.open(sample_rate_hz, packet_period_ms);
            // Only a return of 0 from open counts as success; any other value leaves the canceler
            // disabled.
            if (ret == 0) enabled = true; else enabled = false;
        } else if (!isLoaded()) {
            enabled = false;
        }
    }

    public static void disable() {
        if (isLoaded() && isEnabled()) {
            EchoCanceler.close();
        }
        enabled = false;
    }

    public static int sample_rate_hz() { return WEBRTCAPM_SAMPLE_RATE_HZ; }
    public static int packet_period_ms() { return WEBRTCAPM_PACKET_PERIOD_MS; }
    public static boolean isLoaded() { return loaded; }
    public static boolean isEnabled() { return enabled; }

    public static native int open(int sample_rate_hz, int packet_period_ms);
    public static native int process(short[] recbuf, int stream_delay_ms, int prm1);
    public static native int analyze(short[] playbuf, int prm1);
    public static native void close();

}
