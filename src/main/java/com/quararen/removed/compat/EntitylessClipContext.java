package com.quararen.removed.compat;

import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_6335;

/**
 * The clip context constructor requires an entity. A private marker entity,
 * placed far below any world, stands in so the context has no real collision source.
 */
public class EntitylessClipContext extends class_3959 {
    /**
     * Built once when the class loads and shared by every instance.
     */
    private static final class_6335 EMPTY = emptyProbe();

    private static class_6335 emptyProbe() {
        class_6335 marker = new class_6335(class_1299.field_33456, null);

        marker.method_5814(0, -Double.MAX_VALUE, 0);

        return marker;
    }

    /**
     * Every context built here gets the same EMPTY marker as its entity argument.
     */
    public EntitylessClipContext(class_243 from, class_243 to, class_3959.class_3960 block, class_3959.class_242 fluid) {
        super(from, to, block, fluid, EMPTY);
    }
}
