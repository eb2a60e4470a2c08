package me.c356.weraisedamonster.client.render;

import java.util.Locale;

/** CPU-side cost counters for the client render pipeline.
 *
 *  <b>Frames are derived, not notified</b>: a frame start is the first cost recorded after a
 *  {@link #newFrame()} tick.
 *
 *  Counters are plain, unsynchronized longs. */
public final class RenderStats {
    private RenderStats() {}

    private static long cpuEmitNanos;
    private static long cpuVertices;
    private static long cpuPrimitives;
    private static long poseNanos;
    private static long poseCount;
    private static long gpuPrepareNanos;
    private static long gpuExecuteNanos;
    private static long gpuDraws;
    private static long gpuTriangles;
    private static long frames;   // rendered frames observed since reset()

    // Monotonic tick bumped per rendered frame (never zeroed), so reset() can't wedge the
    // frame tracking.
    private static long frameId;
    /**
     * Starts below any frameId, so the first cost ever recorded counts as a frame even if
     * newFrame() has not been called yet.
     */
    private static long lastFrameMark = -1;

    /** Called once per rendered frame. Only bumps a counter — the first span recorded after it
     *  is what marks the frame. */
    public static void newFrame() {
        frameId++;
    }

    // Marks the frame of the first cost recorded after newFrame(). Not synchronized.
    private static void markFrame() {
        // Costs within one tick add up to a single frame. Ticks with no recorded cost are never
        // counted, so idle frames do not dilute the per-frame averages.
        if (frameId != lastFrameMark) {
            lastFrameMark = frameId;
            frames++;
        }
    }

    static void primitive(long nanos, int verts) {
        markFrame();
        cpuEmitNanos += nanos;
        cpuVertices += verts;
        cpuPrimitives++;
    }

    /** Records time spent posing. */
    public static void pose(long nanos) {
        markFrame();
        poseNanos += nanos;
        poseCount++;
    }

    public static void gpuPrepare(long nanos, int draws) {
        markFrame();
        gpuPrepareNanos += nanos;
    }

    public static void gpuExecute(long nanos, int draws, long triangles) {
        markFrame();
        gpuExecuteNanos += nanos;
        gpuDraws += draws;
        gpuTriangles += triangles;
    }

    public static String summary() {
        // With no frame observed, per-frame values are raw totals. Without the floor, the long
        // divisions below would throw.
        long f = Math.max(1, frames);
        return String.format(Locale.ROOT,
                "frames=%d cpu_total_ms=%.3f (pose_ms=%.3f cpu_skin_emit_ms=%.3f gpu_prepare_ms=%.3f gpu_submit_ms=%.3f) cpu_vertices=%d gpu_draws=%.1f gpu_triangles=%d",
                frames,
                totalCpuMs(),
                poseNanos / 1_000_000.0 / f,
                cpuEmitNanos / 1_000_000.0 / f,
                gpuPrepareNanos / 1_000_000.0 / f,
                gpuExecuteNanos / 1_000_000.0 / f,
                cpuVertices / f, (double) gpuDraws / f, gpuTriangles / f);
    }

    /** Pose + CPU emit + GPU prepare + GPU execute time, in ms per frame. */
    public static double totalCpuMs() {
        return (poseNanos + cpuEmitNanos + gpuPrepareNanos + gpuExecuteNanos)
                / 1_000_000.0 / Math.max(1, frames);
    }

    /** ms/frame of CPU vertex emit. */
    public static double avgEmitMs() {
        return cpuEmitNanos / 1_000_000.0 / Math.max(1, frames);
    }

    /**
     * frameId and lastFrameMark are kept. Costs recorded later in the same tick therefore add to
     * frames=0 until the next newFrame().
     */
    public static void reset() {
        cpuEmitNanos = 0;
        cpuVertices = 0;
        cpuPrimitives = 0;
        poseNanos = 0;
        poseCount = 0;
        gpuPrepareNanos = 0;
        gpuExecuteNanos = 0;
        gpuDraws = 0;
        gpuTriangles = 0;
        frames = 0;
    }
}
