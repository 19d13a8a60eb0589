package com.beldebex.client;

/**
 * Adjustable offsets for where a Kwami renders the item it's carrying.
 * <p>
 * Offsets are given in model units and converted to blocks by multiplying
 * with the unit scale.
 * <ul>
 *   <li>drop — how far down the item sits.</li>
 *   <li>forward — how far out the item sits.</li>
 *   <li>itemScale — how big the carried item renders.</li>
 * </ul>
 * Set via {@link #set(float, float, float, float)}.
 */
public final class HeldItemPlacement {
    public static final float DEFAULT_UNIT_SCALE = 0.04375F;
    public static final float DEFAULT_DROP_UNITS = 1.0F;
    public static final float DEFAULT_FORWARD_UNITS = 2.2F;
    public static final float DEFAULT_ITEM_SCALE = 0.13F;
    /**
     * Used as the carried item's height when no better height is known; with the default scale
     * this is 5.55 × 0.04375 ≈ 0.243 blocks.
     */
    private static final float FALLBACK_HEIGHT_UNITS = 5.55F;

    private static float unitScale = DEFAULT_UNIT_SCALE;
    private static float dropUnits = DEFAULT_DROP_UNITS;
    private static float forwardUnits = DEFAULT_FORWARD_UNITS;
    private static float itemScale = DEFAULT_ITEM_SCALE;

    private HeldItemPlacement() {
    }

    /**
     * Values are not validated; zero or negative scales pass straight through to rendering.
     */
    public static void set(float newDropUnits, float newForwardUnits, float newItemScale, float newUnitScale) {
        dropUnits = newDropUnits;
        forwardUnits = newForwardUnits;
        itemScale = newItemScale;
        unitScale = newUnitScale;
    }

    public static void reset() {
        set(DEFAULT_DROP_UNITS, DEFAULT_FORWARD_UNITS, DEFAULT_ITEM_SCALE, DEFAULT_UNIT_SCALE);
    }

    /**
     * With defaults, 1.0 × 0.04375 = 0.04375 blocks down.
     */
    public static double drop() {
        return dropUnits * unitScale;
    }

    /**
     * With defaults, 2.2 × 0.04375 = 0.09625 blocks out.
     */
    public static double forward() {
        return forwardUnits * unitScale;
    }

    public static double fallbackHeight() {
        return FALLBACK_HEIGHT_UNITS * unitScale;
    }

    public static float itemScale() {
        return itemScale;
    }

    public static String describe() {
        return String.format("drop=%.2f forward=%.2f scale=%.3f unit=%.5f  (=> %.3f blocks down, %.3f blocks out)",
                dropUnits, forwardUnits, itemScale, unitScale, drop(), forward());
    }
}
