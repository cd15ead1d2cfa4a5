/*
 * Gives a second set of names to text keys already defined in LabelKeys, so code of one chart part
 * can use them under its own names; each constant holds the very same Long object as its LabelKeys
 * counterpart, since assigning a reference shares the object.
 */
package indicators;

/**
 * Text keys of one part of the chart; the same keys as in LabelKeys, under the names these
 * callers use.
 */
public final class ChartResourceTags {

    /**
     * Private so this holder of constants is never instantiated.
     */
    private ChartResourceTags() {
    }

    /**
     * Read when this class initialises, which first initialises LabelKeys; changing a key there
     * changes it here.
     */
    public static final Long BAND_DEVIATION = LabelKeys.BAND_DEVIATION;
    public static final Long BAND_MIDDLE_COLOR = LabelKeys.BAND_MIDDLE_COLOR;
    public static final Long BAND_OUTER_COLOR = LabelKeys.BAND_OUTER_COLOR;
    public static final Long BAND_PERIOD = LabelKeys.BAND_PERIOD;
    public static final Long BAND_SOURCE = LabelKeys.BAND_SOURCE;
    public static final Long BAND_TITLE = LabelKeys.BAND_TITLE;
    public static final Long DUAL_LINE_FIRST_COLOR = LabelKeys.DUAL_LINE_FIRST_COLOR;
    public static final Long DUAL_LINE_SECOND_COLOR = LabelKeys.DUAL_LINE_SECOND_COLOR;
    public static final Long DUAL_LINE_TITLE = LabelKeys.DUAL_LINE_TITLE;
    public static final Long PERIOD_LINE_FIRST_COLOR = LabelKeys.PERIOD_LINE_FIRST_COLOR;
    public static final Long PERIOD_LINE_PERIOD = LabelKeys.PERIOD_LINE_PERIOD;
    public static final Long PERIOD_LINE_SECOND_COLOR = LabelKeys.PERIOD_LINE_SECOND_COLOR;
    public static final Long PERIOD_LINE_TITLE = LabelKeys.PERIOD_LINE_TITLE;
    public static final Long SOURCE_CLOSE = LabelKeys.SOURCE_CLOSE;
    public static final Long SOURCE_HIGH = LabelKeys.SOURCE_HIGH;
    public static final Long SOURCE_LOW = LabelKeys.SOURCE_LOW;
    public static final Long SOURCE_OPEN = LabelKeys.SOURCE_OPEN;
}
