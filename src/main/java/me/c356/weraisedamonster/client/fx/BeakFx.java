/*
 * A shared clock for a jaws or beak overlay, with no per-instance state. start() records when the
 * effect began and release() records when it began to end. active() also ends the effect once it
 * has run far past its length, and clears it after the leave animation. enter() and open() turn
 * those two nanoTime stamps into 0..1 values for drawing. Since only active() times the effect out
 * or resets it, enter() and open() keep reporting an unreleased effect until active() or release()
 * is called.
 */
package me.c356.weraisedamonster.client.fx;

public final class BeakFx {

    private BeakFx() {
    }

    static final float ENTER = 0.45f;
    static final float LEAVE = 0.4f;
    static final float SLIT = 0.12f;

    private static long start = -1L;
    private static long release = -1L;
    private static float seconds = 2.6f;

    /**
     * Resets any earlier release and clamps the length to at least 0.8 s, so a request of 0.5 runs
     * as 0.8.
     */
    public static void start(float s) {
        start = System.nanoTime();
        release = -1L;
        seconds = Math.max(0.8f, s);
    }

    public static void release() {
        // Only the first release counts, and only while started, so repeated calls don't restart
        // the leave animation.
        if (start >= 0L && release < 0L) {
            release = System.nanoTime();
        }
    }

    public static void reset() {
        start = -1L;
        release = -1L;
    }

    public static boolean active() {
        if (start < 0L) {
            return false;
        }
        final long now = System.nanoTime();
        // Auto-release fires seconds + 4 after start, for example 6.6 s with the default 2.6.
        if (release < 0L && (now - start) / 1e9f > seconds + 4f) {
            release = now;
        }
        if (release >= 0L && (now - release) / 1e9f > LEAVE) {
            reset();
            return false;
        }
        return true;
    }

    public static float enter() {
        if (start < 0L) {
            return 0f;
        }
        final long now = System.nanoTime();
        // Rises from 0 to 1 over ENTER seconds and, once released, is multiplied by a fall back to
        // 0 over LEAVE seconds.
        final float in = smooth(((now - start) / 1e9f) / ENTER);
        if (release >= 0L) {
            return in * (1f - smooth(((now - release) / 1e9f) / LEAVE));
        }
        return in;
    }

    public static float open() {
        if (start < 0L) {
            return 1f;
        }
        final long now = System.nanoTime();
        final float t = (now - start) / 1e9f;
        // Stays fully open during the entry, then closes over the rest of seconds, floored at 0.1
        // s. With 2.6 s, at t = 1.525, close is smooth(0.5) = 0.5 and o = 1 - 0.88 * 0.5 = 0.56.
        float close = t < ENTER ? 0f
                : smooth((t - ENTER) / Math.max(0.1f, seconds - ENTER));
        float o = 1f - (1f - SLIT) * close;
        if (close >= 1f) {
            // A small tremble added only once fully shut at SLIT.
            o += 0.02f * (float) Math.sin(t * 23.0);
        }
        if (release >= 0L) {
            // Reopens from the current value within 60% of LEAVE, so it is open before enter() has
            // faded out.
            final float out = smooth(((now - release) / 1e9f) / (LEAVE * 0.6f));
            o += (1f - o) * out;
        }
        return Math.max(0f, Math.min(1f, o));
    }

    /**
     * Smoothstep of x clamped to 0..1: 0 and 1 map to themselves and 0.5 to 0.5, with zero slope
     * at both ends.
     */
    static float smooth(final float x) {
        float k = Math.max(0f, Math.min(1f, x));
        return k * k * (3f - 2f * k);
    }
}
