/*
 * Watches frame timing through Choreographer to report UI stalls. startMonitoring posts a callback
 * that reposts itself every frame and compares each frame time with the previous one, kept in a
 * static field. While SolnoLorAPI.IS_START is false, stalls longer than SolnoLorAPI.mAnrTime
 * seconds go to trackFPSLog. stopMonitoring removes the callback and clears the stored time.
 */
package com.solnolor.analytics.android.sdk;

import android.view.Choreographer;

import java.util.Locale;

public class FPSFrameCallback {
    private static final String TAG = "logcountfps";
    private static long mLastFrameTimeNanos = System.nanoTime();
    /**
     * One frame at 60 fps, which is 16,666,666 ns after truncation.
     */
    private static long mFrameIntervalNanos = (long)(1000000000 / 60.0);
    private static Choreographer.FrameCallback frameCallback;

    public static void startMonitoring() {
        frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // Zero means stopMonitoring ran, so the first frame after it measures no gap
                // instead of the idle time.
                if (mLastFrameTimeNanos == 0) {
                    mLastFrameTimeNanos = frameTimeNanos;
                }

                // 两帧的时间差，如果帧率稳定，这个值和mFrameIntervalNanos是一样的
                final long jitterNanos = frameTimeNanos - mLastFrameTimeNanos;
                if (!SolnoLorAPI.IS_START && jitterNanos >= mFrameIntervalNanos) {
                    // 跳过的帧数: a gap of one frame interval skips none
                    final long skippedFrames = jitterNanos / mFrameIntervalNanos - 1;
                    // 卡顿秒数，按0.5秒取整
                    double halfSeconds = Math.round((skippedFrames / 60.0) / 0.5);
                    String costTimes = String.format(Locale.US, "%.2f", halfSeconds * 0.5);

                    // Reported stalls are capped at ten seconds.
                    if (Double.parseDouble(costTimes) >= 10) {
                        costTimes = "10.00";
                    }

                    // Reported only when the stall is longer than mAnrTime seconds at 60 fps; with
                    // mAnrTime 0, any skipped frame counts.
                    if (skippedFrames > (SolnoLorAPI.mAnrTime * 60)) {
                        SolnoLorAPI.getInstance().trackFPSLog("FPSFrame|" + costTimes);
                    }
                }

                // Updated on every frame, reported or not, so each jitter covers exactly one gap.
                mLastFrameTimeNanos = frameTimeNanos;
                // 注册下一帧回调
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }
        };

        // 注册首帧回调
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public static void stopMonitoring() {
        if (frameCallback != null) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        mLastFrameTimeNanos = 0;
    }
}
