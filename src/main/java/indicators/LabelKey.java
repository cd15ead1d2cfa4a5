/*
 * Re-exports nineteen Long text keys used for trade-list columns and for the long and short
 * labels. Each field is bound, when the class initializes, to the object held by the LabelKeys
 * field of the same name.
 */
package indicators;

/**
 * Text keys of one part of the chart; the same keys as in LabelKeys, under the names these
 * callers use.
 */
public final class LabelKey {

    /**
     * The private constructor keeps the class from being instantiated, since it only holds
     * constants.
     */
    private LabelKey() {
    }

    /**
     * Each value is copied from LabelKeys when this class initializes. Both fields therefore refer
     * to the same Long object and compare equal with == as well as with equals.
     */
    public static final Long COL_CUMULATIVE_NET_PERCENT = LabelKeys.COL_CUMULATIVE_NET_PERCENT;
    public static final Long COL_CUMULATIVE_NET_PROFIT = LabelKeys.COL_CUMULATIVE_NET_PROFIT;
    public static final Long COL_CUMULATIVE_PERCENT = LabelKeys.COL_CUMULATIVE_PERCENT;
    public static final Long COL_CUMULATIVE_PROFIT = LabelKeys.COL_CUMULATIVE_PROFIT;
    public static final Long COL_DRAWDOWN = LabelKeys.COL_DRAWDOWN;
    public static final Long COL_DRAWDOWN_PERCENT = LabelKeys.COL_DRAWDOWN_PERCENT;
    public static final Long COL_ENTRY_DATE = LabelKeys.COL_ENTRY_DATE;
    public static final Long COL_ENTRY_PRICE = LabelKeys.COL_ENTRY_PRICE;
    public static final Long COL_EXIT_DATE = LabelKeys.COL_EXIT_DATE;
    public static final Long COL_EXIT_PRICE = LabelKeys.COL_EXIT_PRICE;
    public static final Long COL_NET_DRAWDOWN = LabelKeys.COL_NET_DRAWDOWN;
    public static final Long COL_NET_DRAWDOWN_PERCENT = LabelKeys.COL_NET_DRAWDOWN_PERCENT;
    public static final Long COL_NET_PROFIT = LabelKeys.COL_NET_PROFIT;
    public static final Long COL_NET_PROFIT_PERCENT = LabelKeys.COL_NET_PROFIT_PERCENT;
    public static final Long COL_PROFIT = LabelKeys.COL_PROFIT;
    public static final Long COL_PROFIT_PERCENT = LabelKeys.COL_PROFIT_PERCENT;
    public static final Long COL_TYPE = LabelKeys.COL_TYPE;
    public static final Long LONG = LabelKeys.LONG;
    public static final Long SHORT = LabelKeys.SHORT;
}
