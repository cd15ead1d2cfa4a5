/*
 * Defines the integer codes for chart indicators, study templates and chart commands, and the
 * three callbacks that receive them. A caller hands an indicator code to OnAddIndicator, a study
 * code to OnAddStudy and a command code to OnCommand. The indicator and command sets reuse the
 * same numbers, so a code names its action only together with the method it is passed to.
 * Implementations need to switch on the constants defined here rather than on literal numbers.
 */
package com.ixrilio.atc.bean;

/**
 * Define Commands IDs - interface
 */
public interface CommandInterface 
{
  //Indicators
  public final static int BB                           = 0;          // BollingerBand...
  /**
   * Interface fields are implicitly static and final, and these are compile-time constants. Their
   * values are therefore copied into every class that reads them, so a number changed here takes
   * effect in those classes only after they are recompiled.
   */
  public final static int EMA                          = 1;          // EMA...
  public final static int SAR                          = 2;          // Parabolic SAR...
  public final static int SMA                          = 3;          // SMA...
  public final static int K_AMA                        = 4;          // K-AMA...
  public final static int K_AMA_BANDS                  = 5;          // K-AMA Bands...
  public final static int KC                           = 6;          // Keltner Channel...
  public final static int LR                           = 7;          // Linear regression...
  public final static int MAE                          = 8;          // MA Envelope...
  public final static int MAT                          = 9;          // Moving Average Triangular...
  public final static int MAW                          = 10;         // MA Weighted...
  public final static int PIVOT_LEVELS                 = 11;         // Pivots...
  /**
   * From ATR onward the indicator codes carry no description, but each value is still unique among
   * the indicator codes.
   */
  public final static int ATR                          = 12;   
  public final static int BB_PROCENTUAL                = 13;   
  public final static int CCI                          = 14;          
  public final static int ADX                          = 15;      
  public final static int KCD                          = 16;  
  public final static int KPO                          = 17;
  public final static int MACD                         = 18;
  public final static int MOM                          = 19;
  public final static int MF                           = 20;
  public final static int OBV                          = 21;
  public final static int POS                          = 22;
  public final static int ROC                          = 23;
  public final static int RSI                          = 24;
  public final static int STOCHASTIC_FAST              = 25;
  public final static int STOCHASTIC_SLOW              = 26;
  public final static int VOLUME                       = 27;
  public final static int VOLUME_AVERAGE               = 28;
  public final static int VOS                          = 29;
  public final static int R_PROCENTUAL                 = 30;
  public final static int VOLATILITY                   = 31;
  public final static int DIVIDENDS                    = 32;
  public final static int DISTANCE_COEFFICIENT         = 33;
  public final static int HMA                          = 34;
  public final static int IE2                          = 35;
  public final static int INTRA_HL                     = 36;
  public final static int MMA                          = 37;
  public final static int NLR                          = 38;
  public final static int NONLINEAR_FILTER             = 39;
  public final static int OPTIMAL_TRACKING             = 40;
  public final static int RSI_PIVOT                    = 41;
  public final static int SMOOTH_FILTER                = 42;
  public final static int SWING_TREND_LINE             = 43;
  public final static int SWING_WAVE                   = 44;
  public final static int T3                           = 45;
  public final static int TETHER_LINE                  = 46;
  public final static int VIMA                         = 47;
  public final static int VOLATILITY_STOPS             = 48;
  public final static int ZIG_ZAG                      = 49;
  public final static int BULL_AND_BEAR                = 50;
  public final static int CYCLE_MEASURE                = 51;
  public final static int EKAM_CCI                     = 52;
  public final static int ERGODIC                      = 53;
  public final static int INSTANT_TREND                = 54;
  public final static int MA_SPREAD                    = 55;
  public final static int MFI_CONV_DIV                 = 56;
  public final static int PHASE_OSCILLATOR             = 57;
  public final static int R_ENGINEERING_OSC            = 58;
  public final static int R_SQUARED                    = 59;
  public final static int RMI                          = 60;
  public final static int RVI                          = 61;
  public final static int SAITTA                       = 62;
  public final static int SIGNAL_TO_NOISE              = 63;
  public final static int SINE                         = 64;  
  public final static int SMI_OSCILLATOR               = 65;
  public final static int STOCHASTIC_MOM               = 66;
  public final static int T_AND_M_VOLATILITY           = 67;
  public final static int TA_STOCHASTIC                = 68;
  public final static int TREND_AREA                   = 69;
  public final static int TRIX                         = 70;
  public final static int TRUE_STRENGHT                = 71;
  public final static int VOLATILITY_QUALITY           = 72;
  public final static int SRS                          = 73;
  public final static int PIVOT_LINES                  = 74;
  /**
   * The indicator numbering skips 75 here and 77 before BANDWIDTH. An array indexed directly by
   * these codes would need 87 slots to reach AROON_CHANDE, with those two slots left unused.
   */
  public final static int ALLIGATOR                    = 76;
  public final static int BANDWIDTH                    = 78;
  public final static int PISTA_CICLICA                = 79;
  public final static int CHAIKIN_MONEY_FLOW           = 80;
  public final static int SUPER_TREND                  = 81;
  public final static int CHANDE_MOM_OSCILATOR         = 82;
  public final static int CHAIKIN_VOLATILITY           = 83;
  public final static int DONCHIAN_CHANNEL             = 84;
  public final static int MID_POINT_OSCILLATOR_CHANDE  = 85;
  public final static int AROON_CHANDE                 = 86;
  /**
   * The codes jump from 86 to 100, so these four stand apart from the block that runs from 0 to
   * 86. An array sized by the highest indicator code would need 104 entries.
   */
  public final static int MOM_INC_DEC                  = 100;
  public final static int MOV_AVG_CROSSOVER            = 101;
  public final static int REVERSAL_POINTS              = 102;
  public final static int IT_ANALYZER                  = 103;
    

  //Studies
  public final static int TPL_ADVANCED_STUDIES         = 150;
  /**
   * The study template codes run from 150 to 154, above the highest indicator code of 103. Even
   * so, they are delivered through their own callback, OnAddStudy.
   */
  public final static int TPL_VOLATILITY               = 151;
  public final static int TPL_VOLUME                   = 152;
  public final static int TPL_MOMENTUM                 = 153;
  public final static int TPL_TREND                    = 154;

  //Commands
  // -Show Tools           
  public final static int HOME                         = 0;
  /**
   * Command codes restart at 0, so HOME shares its value with BB, HELP with EMA, and so on. A
   * single switch that lists both command and indicator constants as case labels would fail to
   * compile because of duplicate labels.
   */
  public final static int HELP                         = 1;
  public final static int POINTER                      = 2;
  public final static int MOVE                         = 3;
  public final static int CROSS                        = 4;
  public final static int VCURSOR                      = 5;
  // -Lines
  public final static int GAN_FANN                     = 6;
  /**
   * The drawing tools from GAN_FANN through SPEED_RES_ARC take the consecutive values 6 to 21, so
   * a range test on 6 to 21 covers exactly this group.
   */
  public final static int TIME_FIB                     = 7;
  public final static int PRICE_FIB                    = 8;
  public final static int FAN_FIB                      = 9;
  public final static int ARC_FIB                      = 10;              
  public final static int TREND_LINE                   = 11;
  public final static int PARALEL_LINE                 = 12;
  public final static int HORIZONTAL_LINE              = 13;
  public final static int VERTICAL_LINE                = 14;
  public final static int RECTANGLE                    = 15;
  public final static int ELLIPSE                      = 16;
  public final static int TEXT                         = 17;
  public final static int QUADRANT                     = 18;
  public final static int TIRONE                       = 19;
  public final static int SPEED_RES_FAN                = 20;
  public final static int SPEED_RES_ARC                = 21;  
  // -Regression                  
  public final static int REGRESSION                   = 22;
  public final static int RAFF                         = 23;
  public final static int STD_ERR                      = 24;
  public final static int STD_DEVIATION                = 25;  
  public final static int PRICE_DIST                   = 26;  
  // -Grids                        
  public final static int PLAIN_GRID                   = 27;
  public final static int DOTTED_GRID                  = 28;
  public final static int NO_GRID                      = 29;  
  // -Scroll                       
  public final static int CLEAR                        = 30;
  public final static int REV                          = 31;
  public final static int FORWARD                      = 32;
  public final static int ZOOM_OUT                     = 33;
  public final static int ZOOM_IN                      = 34;  
  // -Image Settings               
  public final static int SETTINGS                     = 35; 
  // -Scale                        
  public final static int LOGARITMIC_SCALE             = 36;
  public final static int LINEAR_SCALE                 = 37;
  // -ChartType                    
  public final static int POINT_FIGURE                 = 38;
  public final static int CLOSE_POINT_FIGURE           = 39;
  // -DelTool                      
  public final static int DEL_TOOL                     = 40;
  public final static int TD_LINES                     = 41;  
  public final static int STRATEGY                     = 42;
  // -SaveLoad                     
  public final static int SAVE_LOAD                    = 43;            
  // -Snapshot                     
  public final static int SNAPSHOT                     = 44;
  // -NONE                         
  public final static int LOC_BAR                      = 45;
  /**
   * LOC_BAR and the four codes after it take the values 45 to 49 and share the NONE heading.
   * MOUNTAIN_LOC_BAR is numbered separately, as 77.
   */
  public final static int OHLC_BAR                     = 46;
  public final static int EQUIVOLUME                   = 47;
  public final static int CANDLEVOLUME                 = 48;
  public final static int CANDLE                       = 49;
  public final static int TIME_GAPS                    = 50;
  public final static int ITT_SERVICES                 = 51;
  
  /**
   * The hide and show codes for the instrument name are separate values, 52 and 53, not one
   * toggle.
   */
  public final static int HIDE_INSTRUMENT_NAME         = 52;
  public final static int SHOW_INSTRUMENT_NAME         = 53;

  /**
   * These reset commands take the values 54 and 55, after the instrument name pair.
   */
  public final static int RESIZE_TO_DEFAULT_SIZE       = 54;
  public final static int RELOAD_DEFAULT_TEMPLATE      = 55;
  
  public final static int PRINT_IMAGE                  = 56;  

  /**
   * The increase and decrease commands for scroll height take the adjacent values 57 and 58.
   */
  public final static int INCREASE_SCROLL_HEIGHT       = 57;  
  public final static int DECREASE_SCROLL_HEIGHT       = 58;
  
  /**
   * The command numbering jumps from 58 to 73, so no command in this interface uses the values 59
   * to 72.
   */
  public final static int COMPARE_CHART                = 73;
  public final static int REFRESH                      = 74;
  public final static int FLOAT_CHART                  = 75;
  /**
   * ZOOM is 76, which is distinct from ZOOM_IN (34) and ZOOM_OUT (33).
   */
  public final static int ZOOM                         = 76;
  public final static int MOUNTAIN_LOC_BAR             = 77;
  public final static int HISTORY_TABLE                = 78;
  
  //user import/export sources
  public final static int CUSTOM_SOURCES_EDITOR         = 79;
  public final static int CUSTOM_SOURCES_IMPORT_EXPORT  = 80;
  /**
   * HCURSOR is 81 and is numbered apart from VCURSOR, which is 5.
   */
  public final static int HCURSOR                       = 81;
  public final static int OPEN_LOG_WINDOW               = 82;
  
  /**
   * Receives one of the command codes. Because those values overlap the indicator codes, an
   * implementation should compare cmd only against command constants.
   */
  void OnCommand (int cmd);
  /**
   * Receives an indicator code, one of 0 to 86 (excluding 75 and 77) or 100 to 103. An
   * implementation should compare idInd only against indicator constants, since the same numbers
   * also stand for commands.
   */
  void OnAddIndicator (int idInd);
  /**
   * Receives a study template code, one of 150 to 154. None of these values is used by an
   * indicator code.
   */
  void OnAddStudy (int idStudy);
}
