/*
 * Supplies drawing-option keys for colour, extension, level, style and width. Each key is copied
 * from the LabelKeys field of the same name when the class loads.
 */
package indicators;

/**
 * Text keys of one part of the chart; the same keys as in LabelKeys, under the names these
 * callers use.
 */
public final class Labels {

    private Labels() {
    }

    /**
     * These are reference copies of the LabelKeys objects, so a lookup under either name finds the
     * same text.
     */
    public static final Long COLOR = LabelKeys.COLOR;
    public static final Long EXTEND = LabelKeys.EXTEND;
    public static final Long EXTEND_LEFT = LabelKeys.EXTEND_LEFT;
    public static final Long EXTEND_RIGHT = LabelKeys.EXTEND_RIGHT;
    public static final Long LEVEL_VALUE = LabelKeys.LEVEL_VALUE;
    public static final Long LEVEL_VISIBLE = LabelKeys.LEVEL_VISIBLE;
    public static final Long STYLE = LabelKeys.STYLE;
    public static final Long STYLE_FILL = LabelKeys.STYLE_FILL;
    public static final Long STYLE_OUTLINE = LabelKeys.STYLE_OUTLINE;
    public static final Long WIDTH = LabelKeys.WIDTH;
    public static final Long WIDTH_MEDIUM = LabelKeys.WIDTH_MEDIUM;
    public static final Long WIDTH_THICK = LabelKeys.WIDTH_THICK;
    public static final Long WIDTH_THIN = LabelKeys.WIDTH_THIN;
}
