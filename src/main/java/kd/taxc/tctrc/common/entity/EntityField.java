/*
 * Carries only the decimal scale of a field, fixed when built; no other metadata is kept.
 */
package kd.taxc.tctrc.common.entity;

/**
 * A field of an entity's metadata, as far as number formatting needs it.
 */
public class EntityField {

    private final int scale;

    /**
     * @param scale decimal places of the field
     */
    public EntityField(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
