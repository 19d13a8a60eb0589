// Stand-in for Minecraft 1.20.1's Mth: the math helpers the project calls.
package net.minecraft.util;

public class Mth {
    /**
     * Exact Math.sin here; Minecraft's Mth.sin reads a precomputed lookup table, so its results
     * are approximate.
     */
    public static float m_14031_(float value) {
        return (float) Math.sin(value);
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float m_14189_(float delta, float start, float end) {
        return start + delta * (end - start);
    }
}
