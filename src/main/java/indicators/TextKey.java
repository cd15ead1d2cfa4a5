/*
 * Each constant is read from LabelKeys once, when this class is initialised, so it holds the same
 * Long object as the LabelKeys field it names. The private constructor means no instance is ever
 * made.
 */
package indicators;

/**
 * Text keys of one part of the chart; the same keys as in LabelKeys, under the names these
 * callers use.
 */
public final class TextKey {

    private TextKey() {
    }

    public static final Long ALPHA = LabelKeys.ALPHA;
    public static final Long DOT_COLOR = LabelKeys.DOT_COLOR;
    public static final Long DOWN_COLOR = LabelKeys.DOWN_COLOR;
    public static final Long NEGATIVE_COLOR = LabelKeys.NEGATIVE_COLOR;
    public static final Long PARABOLIC_SAR = LabelKeys.PARABOLIC_SAR;
    public static final Long POSITIVE_COLOR = LabelKeys.POSITIVE_COLOR;
    public static final Long PRICE_OVERLAY = LabelKeys.PRICE_OVERLAY;
    public static final Long UP_COLOR = LabelKeys.UP_COLOR;
}
