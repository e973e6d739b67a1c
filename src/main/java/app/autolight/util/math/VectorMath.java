package app.autolight.util.math;

/**
 * Small helpers shared by the sprites: one easing step and the start of a log line.
 */
public class VectorMath {
    /**
     * Returns c + (a - b) * t: with c = b it moves b toward a by the share t, and with t = a - b
     * it adds (a - b)² to c.
     */
    public static float lerp(float a, float b, float t, float c) {
        return c + (a - b) * t;
    }

    public static StringBuilder startLog(String text) {
        return new StringBuilder(text);
    }
}
