/*
 * Every field is a static final alias read from LabelKeys when the class is initialised, so a key
 * is the same Long object under either name. Several names differ from their LabelKeys ones,
 * chiefly the strategy names, which are renumbered here. The fields are listed in ASCII order of
 * their names. The private constructor leaves the class a holder of constants only.
 */
package indicators;

/**
 * Text keys of one part of the chart; the same keys as in LabelKeys, under the names these
 * callers use.
 */
public final class TextKeys {

    private TextKeys() {
    }

    public static final Long ADAPTIVE_AVERAGE = LabelKeys.ADAPTIVE_AVERAGE;
    public static final Long AVERAGE_COLOR = LabelKeys.AVERAGE_COLOR;
    public static final Long AVERAGE_PERIOD = LabelKeys.AVERAGE_PERIOD;
    /**
     * CUSTOM_STRATEGY_NAME takes STRATEGY_114_NAME, the one key in the 101 to 115 run that has no
     * STRATEGY_NAME_n alias.
     */
    public static final Long CUSTOM_STRATEGY_NAME = LabelKeys.STRATEGY_114_NAME;
    public static final Long DONCHIAN_TITLE = LabelKeys.DONCHIAN_TITLE;
    /**
     * DOWN_COLOR and UP_COLOR read the same LabelKeys fields as TextKey.DOWN_COLOR and
     * TextKey.UP_COLOR, so both holders give equal keys for them.
     */
    public static final Long DOWN_COLOR = LabelKeys.DOWN_COLOR;
    public static final Long D_LINE_COLOR = LabelKeys.D_LINE_COLOR;
    public static final Long D_PERIOD = LabelKeys.D_PERIOD;
    public static final Long FLAGS_TITLE = LabelKeys.FLAGS_TITLE;
    public static final Long FORECAST_COLOR = LabelKeys.FORECAST_COLOR;
    public static final Long GRID_TITLE = LabelKeys.GRID_TITLE;
    public static final Long INPUTS_TAB = LabelKeys.INPUTS_TAB;
    public static final Long K_LINE_COLOR = LabelKeys.K_LINE_COLOR;
    public static final Long K_PERIOD = LabelKeys.K_PERIOD;
    public static final Long LINE_COLOR = LabelKeys.LINE_COLOR;
    public static final Long LONG_PERIOD = LabelKeys.LONG_PERIOD;
    public static final Long LOWER_LINE_COLOR = LabelKeys.LOWER_LINE_COLOR;
    public static final Long MOMENTUM = LabelKeys.MOMENTUM;
    public static final Long NOT_APPLIED_MESSAGE = LabelKeys.NOT_APPLIED_MESSAGE;
    public static final Long OPTIONS_TITLE = LabelKeys.OPTIONS_TITLE;
    public static final Long OPTION_GROUP_8_TITLE = LabelKeys.OPTION_GROUP_8_TITLE;
    public static final Long OPTION_GROUP_9_TITLE = LabelKeys.OPTION_GROUP_9_TITLE;
    public static final Long OVERBOUGHT_COLOR = LabelKeys.OVERBOUGHT_COLOR;
    public static final Long OVERBOUGHT_LEVEL = LabelKeys.OVERBOUGHT_LEVEL;
    public static final Long OVERSOLD_COLOR = LabelKeys.OVERSOLD_COLOR;
    public static final Long OVERSOLD_LEVEL = LabelKeys.OVERSOLD_LEVEL;
    public static final Long PARAMETERS_TAB = LabelKeys.PARAMETERS_TAB;
    public static final Long PARAMETERS_TITLE = LabelKeys.PARAMETERS_TITLE;
    public static final Long PAUSE_LABEL = LabelKeys.PAUSE_LABEL;
    public static final Long PERIOD = LabelKeys.PERIOD;
    public static final Long PRICE_CLOSE = LabelKeys.PRICE_CLOSE;
    public static final Long PRICE_FIELD = LabelKeys.PRICE_FIELD;
    public static final Long PRICE_HIGH = LabelKeys.PRICE_HIGH;
    public static final Long PRICE_LOW = LabelKeys.PRICE_LOW;
    public static final Long PRICE_OPEN = LabelKeys.PRICE_OPEN;
    public static final Long REGRESSION_FORECAST = LabelKeys.REGRESSION_FORECAST;
    public static final Long RESULTS_TAB = LabelKeys.RESULTS_TAB;
    public static final Long RUN_LABEL = LabelKeys.RUN_LABEL;
    public static final Long RUN_TAB = LabelKeys.RUN_TAB;
    public static final Long SELECTOR_LABEL = LabelKeys.SELECTOR_LABEL;
    public static final Long SIGNAL_PERIOD = LabelKeys.SIGNAL_PERIOD;
    public static final Long SINGLE_LINE_TITLE = LabelKeys.SINGLE_LINE_TITLE;
    public static final Long SOURCE_FIRST_BUTTON = LabelKeys.SOURCE_FIRST_BUTTON;
    public static final Long SOURCE_SECOND_BUTTON = LabelKeys.SOURCE_SECOND_BUTTON;
    public static final Long SOURCE_TAB = LabelKeys.SOURCE_TAB;
    /**
     * The three STATUS_COUNT keys keep their LabelKeys names; which one applies to a given count
     * is left to the callers.
     */
    public static final Long STATUS_COUNT_ONE = LabelKeys.STATUS_COUNT_ONE;
    public static final Long STATUS_COUNT_TWO = LabelKeys.STATUS_COUNT_TWO;
    public static final Long STATUS_COUNT_ZERO = LabelKeys.STATUS_COUNT_ZERO;
    public static final Long STEP_LABEL = LabelKeys.STEP_LABEL;
    public static final Long STOCHASTIC_TITLE = LabelKeys.STOCHASTIC_TITLE;
    public static final Long STOP_LABEL = LabelKeys.STOP_LABEL;
    /**
     * For n from 1 to 13, STRATEGY_NAME_n maps to STRATEGY_1nn_NAME; for example, STRATEGY_NAME_10
     * is STRATEGY_110_NAME. In ASCII order, 10 to 14 come before 2.
     */
    public static final Long STRATEGY_NAME_1 = LabelKeys.STRATEGY_101_NAME;
    public static final Long STRATEGY_NAME_10 = LabelKeys.STRATEGY_110_NAME;
    public static final Long STRATEGY_NAME_11 = LabelKeys.STRATEGY_111_NAME;
    public static final Long STRATEGY_NAME_12 = LabelKeys.STRATEGY_112_NAME;
    public static final Long STRATEGY_NAME_13 = LabelKeys.STRATEGY_113_NAME;
    /**
     * STRATEGY_NAME_14 passes over 114 and takes STRATEGY_115_NAME.
     */
    public static final Long STRATEGY_NAME_14 = LabelKeys.STRATEGY_115_NAME;
    public static final Long STRATEGY_NAME_2 = LabelKeys.STRATEGY_102_NAME;
    public static final Long STRATEGY_NAME_3 = LabelKeys.STRATEGY_103_NAME;
    public static final Long STRATEGY_NAME_4 = LabelKeys.STRATEGY_104_NAME;
    public static final Long STRATEGY_NAME_5 = LabelKeys.STRATEGY_105_NAME;
    public static final Long STRATEGY_NAME_6 = LabelKeys.STRATEGY_106_NAME;
    public static final Long STRATEGY_NAME_7 = LabelKeys.STRATEGY_107_NAME;
    public static final Long STRATEGY_NAME_8 = LabelKeys.STRATEGY_108_NAME;
    public static final Long STRATEGY_NAME_9 = LabelKeys.STRATEGY_109_NAME;
    public static final Long UNIT_LABEL = LabelKeys.UNIT_LABEL;
    public static final Long UPPER_LINE_COLOR = LabelKeys.UPPER_LINE_COLOR;
    public static final Long UP_COLOR = LabelKeys.UP_COLOR;
    public static final Long WINDOW_TITLE = LabelKeys.WINDOW_TITLE;
}
