/*
 * Supplies the keys for period, multiplier and rate-of-change settings. Each key is bound to the
 * identical Long object from LabelKeys when the class initializes.
 */
package indicators;

/**
 * Text keys of one part of the chart; the same keys as in LabelKeys, under the names these
 * callers use.
 */
public final class MessageKeys {

    private MessageKeys() {
    }

    public static final Long CYCLE_PERIOD = LabelKeys.CYCLE_PERIOD;
    public static final Long FAST_PERIOD = LabelKeys.FAST_PERIOD;
    public static final Long MULTIPLIER = LabelKeys.MULTIPLIER;
    public static final Long PERIOD = LabelKeys.PERIOD;
    public static final Long ROC_PERIOD = LabelKeys.ROC_PERIOD;
    public static final Long SLOW_PERIOD = LabelKeys.SLOW_PERIOD;
}
