/*
 * Builds a Swing chart panel whose rows and overlays are indicator components held by a shared
 * ChartContext, fed by a QuoteFeed through a Series that can be rebuilt at another bar period.
 * Panels that share a feed name join one RefreshScheduler kept in a static table, and dispose
 * leaves it again. setIndicatorType routes each numeric type code to one of three actions: swap
 * the main chart, add an overlay child to the main row, or insert a separate row. saveState and
 * restoreState turn rows, overlays, stored items, theme and strategy settings into a HashMap and
 * back, and restoreState rebuilds rows in layer order through the same setIndicatorType path. The
 * settings PageTable holds one parameter page per strategy id; bindEntry hands a strategy the page
 * and the rows whose type codes it lists.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.interpreter.iomanager.source.CustomIndicator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.jEdit;

/**
 * The scroll slider, the context and the layout panels are created once per instance; only
 * showPlainLayout and layoutWithTimeAxis decide where they sit.
 */
public class ChartPanel3 extends JPanel {
  /**
   * Strategy bound by bindEntry; null when none is bound, and every path that clears it also
   * detaches its rows and its settings page owner.
   */
  private SeriesStrategy entry;
  /**
   * Static and shared by every panel: maps a feed name, or DEFAULT_KEY for an unnamed feed, to the
   * scheduler that all panels on that feed observe.
   */
  private static Hashtable sessions = new Hashtable();
  /**
   * Stands in as the table key for feeds whose name is null, and the constructor also locks on it
   * while registering.
   */
  private static final Object DEFAULT_KEY = new Object();
  ChartContext context;
  private BaseIndicator2 mainIndicator;
  /**
   * Holds the most recently created non-main indicator; restoreState reads it right after
   * changeIndicatorType to restore that component's settings.
   */
  private BaseIndicator indicator;
  private PageTable settings;
  private QuoteFeed dataSource;
  private RangeSlider scrollModel;
  private static MessageBundle messages = Messages.getProvider();
  /**
   * Set by every change to rows, overlays or the strategy; cleared only by the constructor,
   * saveState and restoreState.
   */
  private boolean dirty;
  private KeyListener keyListener;
  private Series series;
  /**
   * When true, applyPeriod gives the context a bare Series with no feed instead of re-subscribing
   * or aggregating.
   */
  private boolean fixed = false;
  private int viewMode = -1;
  private SplitPane splitPane;
  private BaseIndicator timeAxis;
  private JPanel bottomPanel;
  private JLabel spacer;
  private JPanel topPanel;
  /**
   * Holds the old main indicator only while setIndicatorType copies it into a new one, then goes
   * back to null.
   */
  private BaseIndicator previousIndicator;
  private StrategyListener callback = null;
  IndicatorDialog dialog;

  /**
   * Order matters here: the settings pages and the Series come first, the context needs the series
   * and feed name, and the rows are built last by initLayout because they take the context.
   */
  public ChartPanel3(QuoteFeed dataSource, boolean addOscillator, boolean addVolume, DropTargetListener dropListener, KeyListener keyListener) {
    this.keyListener = keyListener;
    this.dataSource = dataSource;
    this.settings = createSettings();
    series = new Series(-1, dataSource);
    context = new ChartContext(series, dataSource.getSourceName());
    synchronized (DEFAULT_KEY) {
      // A null feed name cannot be used as a Hashtable key, so such feeds share DEFAULT_KEY;
      // dispose derives the same key again.
      registerSession(dataSource.getSourceName() == null ? DEFAULT_KEY : dataSource.getSourceName());
    }
    addKeyListener(keyListener);
    context.addKeyListener(keyListener);
    scrollModel = new RangeSlider(RangeSlider.HORIZONTAL);
    // With maximum and value both 0, the slider starts empty, and setValueSilently moves it
    // without notifying the SelectionHandler added below.
    scrollModel.setMaximum(0);
    scrollModel.setValueSilently(0);
    scrollModel.addRangeListener(new SelectionHandler(this));
    // The construction steps above count as setup, not user edits, so the dirty flag is reset once
    // layout is done.
    initLayout(addOscillator, addVolume);
    dirty = false;
  }

  /**
   * Only the first panel for a key creates the scheduler, passing itself; later panels join as
   * observers. Both branches run under the table's lock, so two panels cannot create two
   * schedulers for one key.
   */
  private void registerSession(Object key) {
    synchronized (sessions) {
      if (!sessions.containsKey(key)) {
        sessions.put(key, new RefreshScheduler(dataSource.getSourceName(), this));
      } else {
        ((RefreshScheduler) sessions.get(key)).addObserver(this);
      }
    }
  }

  public SourceStatus getViewState() {
    return new SourceStatus(fixed, viewMode);
  }

  /**
   * The context gets the new range before the field changes, then a repaint is both requested and
   * scheduled so the new range is drawn.
   */
  public void setViewState(boolean fixed, int viewMode) {
    this.fixed = fixed;
    context.setRange(fixed, viewMode);
    this.viewMode = viewMode;
    context.requestRepaint();
    context.repaint();
  }

  final void scrollToRange(int startSec, int endSec) {
    // The second argument is startSec + endSec, so endSec acts as a length: start 3600 and 1800
    // ask the context for 3600 to 5400.
    context.scrollRange(startSec, startSec + endSec, false);
    context.redrawRows();
    // Any hover index is dropped because, once the window moves, it would point at a different
    // bar.
    if (context.getHoveredIndex() != -1) {
      context.setHoveredIndex(-1);
    }
    context.requestRepaint();
    context.repaint();
  }

  public void setOffset(int offsetSec) {
    // A nonzero offset ends the maximized state first; an offset of 0 leaves it as it is.
    if (0 != offsetSec) {
      context.setMaximized(false);
    }
    context.setOffset(offsetSec);
  }

  public void setCursorMode(int mode) {
    context.setCursorMode(mode);
  }

  /**
   * The main indicator is marked dirty as well, since a mode change alters how it draws and
   * repaint alone may reuse its cached image.
   */
  public void setMode(int value) {
    context.setMode(value);
    mainIndicator.markDirty();
    mainIndicator.repaint();
  }

  public BaseIndicator2 getMainIndicator() {
    return mainIndicator;
  }

  public ChartContext getContext() {
    return context;
  }

  public void setPeriod(int seconds) {
    applyPeriod(seconds, false);
  }

  /**
   * Returns false only when aggregation is requested but cannot be done; both other branches
   * always succeed. With a current period of 60, a request for 300 builds a five-minute aggregate
   * and 90 returns false, since 90 % 60 is 30.
   */
  public boolean applyPeriod(int seconds, boolean allowAggregation) {
    boolean result = true;
    if (fixed) {
      context.setDataSource(new Series(seconds));
    } else if (allowAggregation) {
      int currentPeriod = series.getPeriodSeconds();
      // A base period of 0 accepts any target that is at least 0, and the modulo test is skipped
      // so it never divides by zero.
      if (seconds >= currentPeriod && (currentPeriod == 0 || seconds % currentPeriod == 0)) {
        if (seconds == currentPeriod) {
          context.setDataSource(series);
        } else {
          Series aggregator = new Series(seconds, dataSource);
          BarSeries samples = series.getSeries();
          // The new Series is filled by replaying each stored bar of the base series through
          // update, so it starts with the full history and not only with new ticks.
          for (int i = 0; i < samples.getSize(); i++) {
            aggregator.update(null, samples.getBar(i));
          }
          // An aggregate installed earlier is unsubscribed from the feed before it is replaced;
          // the base series is never removed here because the unaggregated view still uses it.
          if (context.getDataSource() != series) {
            dataSource.deleteObserver(context.getDataSource());
          }
          context.setDataSource(aggregator);
        }
      } else {
        result = false;
      }
    } else {
      // Without aggregation every feed observer is dropped before the new Series, which subscribes
      // through its constructor, takes over as the base series.
      dataSource.deleteObservers();
      series = new Series(seconds, dataSource);
      context.setDataSource(series);
    }
    return result;
  }

  /**
   * The new type is applied at the context's focused row, so the result depends on which row has
   * focus.
   */
  public void changeIndicatorType(int id) {
    setIndicatorType(context.getFocusIndex(), id);
  }

  /**
   * The index is first tried as the key of an overlay child of the main row; only when no child
   * matches is it used to remove a whole row.
   */
  public void removeRow(int index) {
    if (!mainIndicator.removeChildByKey(index)) {
      context.removeRowById(index);
    }
  }

  /**
   * Moves the slider by min(5, extent) in the given direction, clamped to the slider bounds. Value
   * 10, extent 3, maximum 12 and direction 1 gives 13, which is over 12, so the value becomes 12.
   */
  public void scrollBy(int direction) {
    int prevValue = scrollModel.getValue();
    if (direction == 1) {
      if (scrollModel.getValue() + Math.min(5, scrollModel.getExtent()) > scrollModel.getMaximum()) {
        scrollModel.setValueSilently(scrollModel.getMaximum());
      } else {
        scrollModel.setValueSilently(scrollModel.getValue() + Math.min(5, scrollModel.getExtent()));
      }
    } else {
      if (scrollModel.getValue() - Math.min(5, scrollModel.getExtent()) < scrollModel.getMinimum()) {
        scrollModel.setValueSilently(scrollModel.getMinimum());
      } else {
        scrollModel.setValueSilently(scrollModel.getValue() - Math.min(5, scrollModel.getExtent()));
      }
    }
    // start is clamped so the visible window never ends past the items plus the extra slots. With
    // 40 visible, start 90, 100 items and 5 extra slots, visibleRight is 130 > 105, so start
    // becomes 65 while limit stays at 100.
    int start = Math.max(scrollModel.getValue(), 0);
    int visibleCount = context.getMaxVisible(context.getAvailableWidth());
    int visibleRight = visibleCount + start;
    int limit = Math.min(visibleRight, context.getItemCount());
    if (visibleRight > context.getItemCount() + context.getExtraSlots()) {
      start = Math.max((context.getItemCount() + context.getExtraSlots()) - visibleCount, 0);
    }
    // The new offset reaches the context only if the window is visible; otherwise the slider goes
    // back to its old value without notifying anyone, so the slider and the chart stay in step.
    if (context.isRangeVisible(start, limit)) {
      context.setScrollOffset(scrollModel.getValue());
      context.requestRepaint();
      context.repaint();
    } else {
      scrollModel.setValueSilently(prevValue);
    }
  }

  public void zoom(int step) {
    context.zoom(step);
  }

  public void clearSelection() {
    context.clearSelection();
  }

  public void resetCells() {
    context.resetCells();
  }

  /**
   * Unbinds any strategy from its rows and its settings page, then empties the main row of
   * overlays and resets its top offset to 15.
   */
  public void resetMainIndicator() {
    if (entry != null) {
      entry.setSeries((BaseIndicator[]) null);
      settings.findPage(entry.getId()).setOwner((SeriesStrategy) null);
      entry = null;
    }
    mainIndicator.removeAllChildren();
    mainIndicator.setTopY(15);
    mainIndicator.markDirty();
    mainIndicator.repaint();
    dirty = true;
  }

  public void redraw() {
    context.redrawCells();
    context.requestRepaint();
    context.repaint();
  }

  /**
   * Row 0 is always the main indicator. An oscillator row at 1 and a volume row at 2 are added
   * only when the caller asks for them and the context allows flag 11 or flag 36.
   */
  private void initLayout(boolean showOscillator, boolean showVolume) {
    mainIndicator = new BaseIndicator2(context, 100);
    mainIndicator.addKeyListener(keyListener);
    context.insertRow(0, mainIndicator);
    if (showOscillator && context.isAllowedFlag(11)) {
      indicator = new StochasticIndicator2(context);
      indicator.addKeyListener(keyListener);
      context.insertRow(1, indicator);
    }
    if (showVolume && context.isAllowedFlag(36)) {
      indicator = new VolumeIndicator(context);
      indicator.addKeyListener(keyListener);
      context.insertRow(2, indicator);
    }
    // Every layout component is created here in both cases, so hideSplit and showSplitLayout can
    // later move the same objects between the two layouts.
    setLayout(new StackingBorderLayout());
    JPanel fillerPanel = new JPanel();
    splitPane = new SplitPane(0, 4, false, fillerPanel);
    splitPane.setLayoutMode(1);
    timeAxis = new TimeAxisPanel(context);
    spacer = new JLabel();
    topPanel = new JPanel();
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new StackingBorderLayout());
    if (context.isUseDetail()) {
      layoutWithTimeAxis();
    } else {
      showPlainLayout();
    }
  }

  /**
   * The time axis becomes the context's detail view, and the spacer is sized to the axis's right
   * gutter minus its plot left. The bottom strip holds the slider and the spacer, the top panel
   * puts the axis over that strip, and the split pane holds the context and the top panel.
   */
  private void layoutWithTimeAxis() {
    context.setDetailView(timeAxis);
    bottomPanel.add(scrollModel, decode(""));
    ThemeManager.applyTheme(bottomPanel);
    spacer.setPreferredSize(new Dimension(timeAxis.getRightGutter() - timeAxis.getPlotLeft(), 10));
    bottomPanel.add(spacer, decode(""));
    topPanel.setLayout(new StackingBorderLayout(0, 0));
    topPanel.add(timeAxis, decode(""));
    topPanel.add(bottomPanel, decode(""));
    splitPane.add(context, new Integer(50), 1);
    // The second part is given a third of the split pane's second working size, read when this
    // layout is built.
    splitPane.add(topPanel, new Integer(splitPane.getWorkingSizes()[1] / 3));
    add(splitPane, decode(""));
    revalidate();
  }

  public void showPlainLayout() {
    add(context, decode(""));
    add(scrollModel, decode(""));
  }

  /**
   * hideSplit and showSplitLayout each remove the components of the other layout before adding
   * their own, so the context and the slider never sit in two parents at once.
   */
  public void hideSplit() {
    remove(splitPane);
    showPlainLayout();
    revalidate();
  }

  public void showSplitLayout() {
    remove(context);
    remove(scrollModel);
    layoutWithTimeAxis();
    revalidate();
  }

  public PageTable getSettings() {
    return settings;
  }

  /**
   * The listener is added to each current row and to the panel itself; rows added later get it
   * from the keyListener field when setIndicatorType or the custom-indicator methods insert them.
   */
  public void setKeyListener(KeyListener listener) {
    keyListener = listener;
    for (int i = 0; i < context.getRowCount(); i++) {
      context.getRow(i).addKeyListener(keyListener);
    }
    addKeyListener(keyListener);
  }

  /**
   * Builds pages 101 to 115. Each starts with the common items under keys 0 to 12 from createPage,
   * then adds its own items under keys 13 to 17. The key Integer objects are shared between pages
   * and are matched by Integer equality.
   */
  private PageTable createSettings() {
    PageTable pages = new PageTable();
    Integer key13 = new Integer(13);
    Integer key14 = new Integer(14);
    Integer key15 = new Integer(15);
    Integer key16 = new Integer(16);
    Integer key17 = new Integer(17);
    Page page = createPage(101, messages.getText(LabelKeys.STRATEGY_101_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_101_PARAM_13), new IntRange(9, 0, Integer.MAX_VALUE)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_101_PARAM_14), new IntRange(20, 1, Integer.MAX_VALUE)));
    pages.add(page);
    page = createPage(102, messages.getText(LabelKeys.STRATEGY_102_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_102_PARAM_13), new IntRange(8, 1, Integer.MAX_VALUE)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_102_PARAM_14), new DoubleRange(0.2D, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_102_PARAM_15), new DoubleRange(0.2D, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
    page.putItem(key16, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_102_PARAM_16), new IntRange(0, 0, Integer.MAX_VALUE)));
    page.putItem(key17, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_102_PARAM_17), new IntRange(0, 0, Integer.MAX_VALUE)));
    pages.add(page);
    page = createPage(103, messages.getText(LabelKeys.STRATEGY_103_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_103_PARAM_13), new DoubleRange(0.5D, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_103_PARAM_14), new DoubleRange(0.5D, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_103_PARAM_15), new IntRange(1, 0, Integer.MAX_VALUE)));
    page.putItem(key16, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_103_PARAM_16), new IntRange(1, 0, Integer.MAX_VALUE)));
    page.putItem(key17, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_103_PARAM_17), new IntRange(9, 1, Integer.MAX_VALUE)));
    pages.add(page);
    // The labels and the Integer values are parallel vectors: position i of one pairs with
    // position i of the other.
    Vector priceFieldValues = new Vector();
    priceFieldValues.add(messages.getText(LabelKeys.STRATEGY_104_CHOICE_0));
    priceFieldValues.add(messages.getText(LabelKeys.STRATEGY_104_CHOICE_1));
    priceFieldValues.add(messages.getText(LabelKeys.STRATEGY_104_CHOICE_2));
    priceFieldValues.add(messages.getText(LabelKeys.STRATEGY_104_CHOICE_3));
    Vector priceFieldDefaults = new Vector();
    priceFieldDefaults.add(new Integer(0));
    priceFieldDefaults.add(new Integer(1));
    priceFieldDefaults.add(new Integer(2));
    priceFieldDefaults.add(new Integer(3));
    page = createPage(104, messages.getText(LabelKeys.STRATEGY_104_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_104_PARAM_13), new ChoiceValue(priceFieldValues, priceFieldDefaults, 3)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_104_PARAM_14), new IntRange(6, 0, Integer.MAX_VALUE)));
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_104_PARAM_15), new IntRange(12, 0, Integer.MAX_VALUE)));
    page.putItem(key16, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_104_PARAM_16), new IntRange(28, 0, Integer.MAX_VALUE)));
    pages.add(page);
    page = createPage(105, messages.getText(LabelKeys.STRATEGY_105_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_105_PARAM_13), new DoubleRange(3.0D, 0.0D, Double.POSITIVE_INFINITY)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_105_PARAM_14), new IntRange(21, 0, Integer.MAX_VALUE)));
    pages.add(page);
    page = createPage(106, messages.getText(LabelKeys.STRATEGY_106_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_106_PARAM_13), new IntRange(10, 1, Integer.MAX_VALUE)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_106_PARAM_14), new IntRange(15, 0, Integer.MAX_VALUE)));
    pages.add(page);
    page = createPage(107, messages.getText(LabelKeys.STRATEGY_107_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_107_PARAM_13), new IntRange(35, 1, Integer.MAX_VALUE)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_107_PARAM_14), new DoubleRange(2.0D, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_107_PARAM_15), new DoubleRange(-2.0D, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
    pages.add(page);
    page = createPage(108, messages.getText(LabelKeys.STRATEGY_108_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_108_PARAM_13), new IntRange(10, 0, Integer.MAX_VALUE)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_108_PARAM_14), new IntRange(60, 0, Integer.MAX_VALUE)));
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_108_PARAM_15), new DoubleRange(700.0D, 0.0D, Double.POSITIVE_INFINITY)));
    pages.add(page);
    page = createPage(109, messages.getText(LabelKeys.STRATEGY_109_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_109_PARAM_13), new IntRange(25, 0, Integer.MAX_VALUE)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_109_PARAM_14), new DoubleRange(1.75D, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
    pages.add(page);
    Vector typeChoices = new Vector();
    typeChoices.add(messages.getText(LabelKeys.STRATEGY_110_CHOICE_0));
    typeChoices.add(messages.getText(LabelKeys.STRATEGY_110_CHOICE_1));
    typeChoices.add(messages.getText(LabelKeys.STRATEGY_110_CHOICE_2));
    typeChoices.add(messages.getText(LabelKeys.STRATEGY_110_CHOICE_3));
    Vector typeVariants = new Vector();
    typeVariants.add(new Integer(0));
    typeVariants.add(new Integer(1));
    typeVariants.add(new Integer(2));
    typeVariants.add(new Integer(3));
    page = createPage(110, messages.getText(LabelKeys.STRATEGY_110_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_110_PARAM_13), new ChoiceValue(typeChoices, typeVariants, 3)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_110_PARAM_14), new IntRange(3, 0, Integer.MAX_VALUE)));
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_110_PARAM_15), new IntRange(8, 0, Integer.MAX_VALUE)));
    Vector priceLineChoices = new Vector();
    priceLineChoices.add(messages.getText(LabelKeys.STRATEGY_110_SWITCH_CHOICE_0));
    priceLineChoices.add(messages.getText(LabelKeys.STRATEGY_110_SWITCH_CHOICE_1));
    Vector priceLineVariants = new Vector();
    priceLineVariants.add(new Integer(0));
    priceLineVariants.add(new Integer(1));
    // Keys 16 and 17 use the same two Vector objects for their choices, so a change to one list
    // would show in both.
    page.putItem(key16, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_110_PARAM_16), new ChoiceValue(priceLineChoices, priceLineVariants, 1)));
    page.putItem(key17, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_110_PARAM_17), new ChoiceValue(priceLineChoices, priceLineVariants, 1)));
    pages.add(page);
    Vector priceTypeChoices = new Vector();
    priceTypeChoices.add(messages.getText(LabelKeys.STRATEGY_111_CHOICE_0));
    priceTypeChoices.add(messages.getText(LabelKeys.STRATEGY_111_CHOICE_1));
    priceTypeChoices.add(messages.getText(LabelKeys.STRATEGY_111_CHOICE_2));
    priceTypeChoices.add(messages.getText(LabelKeys.STRATEGY_111_CHOICE_3));
    Vector priceTypeVariants = new Vector();
    priceTypeVariants.add(new Integer(0));
    priceTypeVariants.add(new Integer(1));
    priceTypeVariants.add(new Integer(2));
    priceTypeVariants.add(new Integer(3));
    page = createPage(111, messages.getText(LabelKeys.STRATEGY_111_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_111_PARAM_13), new ChoiceValue(priceTypeChoices, priceTypeVariants, 3)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_111_PARAM_14), new IntRange(21, 0, Integer.MAX_VALUE)));
    pages.add(page);
    page = createPage(112, messages.getText(LabelKeys.STRATEGY_112_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_112_PARAM_13), new IntRange(10, 1, Integer.MAX_VALUE)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_112_PARAM_14), new IntRange(10, 0, Integer.MAX_VALUE)));
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_112_PARAM_15), new DoubleRange(2.5D, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY)));
    pages.add(page);
    page = createPage(113, messages.getText(LabelKeys.STRATEGY_113_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_113_PARAM_13), new IntRange(20, 1, Integer.MAX_VALUE)));
    pages.add(page);
    page = createPage(114, messages.getText(LabelKeys.STRATEGY_114_NAME));
    // Page 114 builds its items with an extra false argument, unlike every other item. saveState
    // later reads key 13 of this page as a file name.
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_114_PARAM_13), new TextValue(""), false));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_114_PARAM_14), new TextValue(""), false));
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_114_PARAM_15), new DeviceValue(new IntPair(0, 0)), false));
    pages.add(page);
    page = createPage(115, messages.getText(LabelKeys.STRATEGY_115_NAME));
    page.putItem(key13, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_115_PARAM_13), new IntRange(15, 1, Integer.MAX_VALUE)));
    page.putItem(key14, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_115_PARAM_14), new IntRange(5, 1, Integer.MAX_VALUE)));
    // Double.MIN_VALUE is the smallest positive double, not the most negative one, so these two
    // descriptors use positive limits where other pages use infinities.
    page.putItem(key15, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_115_PARAM_15), new DoubleRange(0.018D, Double.MIN_VALUE, Double.MAX_VALUE)));
    page.putItem(key16, new ParamDescriptor(messages.getText(LabelKeys.STRATEGY_115_PARAM_16), new DoubleRange(0.014D, Double.MIN_VALUE, Double.MAX_VALUE)));
    pages.add(page);
    return pages;
  }

  /**
   * Each call builds new descriptor and Vector objects, so no two pages share common item state.
   * Keys 4 to 7 have empty labels, unlike the other common items.
   */
  public Page createPage(int id, String name) {
    Integer key0 = new Integer(0);
    Integer key1 = new Integer(1);
    Integer key2 = new Integer(2);
    Integer key3 = new Integer(3);
    Integer key4 = new Integer(4);
    Integer key5 = new Integer(5);
    Integer key6 = new Integer(6);
    Integer key7 = new Integer(7);
    Integer key8 = new Integer(8);
    Integer key9 = new Integer(9);
    Integer key10 = new Integer(10);
    Integer key11 = new Integer(11);
    Integer key12 = new Integer(12);
    Vector typeChoices = new Vector();
    typeChoices.add(messages.getText(LabelKeys.PAGE_PARAM_4_CHOICE_0));
    typeChoices.add(messages.getText(LabelKeys.PAGE_PARAM_4_CHOICE_1));
    typeChoices.add(messages.getText(LabelKeys.PAGE_PARAM_4_CHOICE_2));
    Vector typeVariants = new Vector();
    typeVariants.add(new Integer(0));
    typeVariants.add(new Integer(1));
    typeVariants.add(new Integer(2));
    Page page = new Page(id, name);
    page.putItem(key0, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_0), new DoubleRange(0.0D, 0.0D, Double.POSITIVE_INFINITY)));
    page.putItem(key1, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_1), new DoubleRange(0.0D, 0.0D, Double.POSITIVE_INFINITY)));
    page.putItem(key2, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_2), new DoubleRange(1.0D, 0.0D, 100.0D)));
    page.putItem(key3, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_3), new DoubleRange(0.0001D, 0.0D, Double.POSITIVE_INFINITY)));
    page.putItem(key4, new ParamDescriptor("", new ChoiceValue(typeChoices, typeVariants, 0)));
    page.putItem(key5, new ParamDescriptor("", new IntRange(1, 0, 1000000)));
    page.putItem(key6, new ParamDescriptor("", new DoubleRange(0.0D, 0.0D, Double.POSITIVE_INFINITY)));
    page.putItem(key7, new ParamDescriptor("", new DoubleRange(0.0D, 0.0D, Double.POSITIVE_INFINITY)));
    Vector styleNames = new Vector();
    styleNames.add(messages.getText(LabelKeys.PAGE_PARAM_8_CHOICE_0));
    styleNames.add(messages.getText(LabelKeys.PAGE_PARAM_8_CHOICE_1));
    Vector styleVariants = new Vector();
    styleVariants.add(new Integer(0));
    styleVariants.add(new Integer(1));
    page.putItem(key8, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_8), new ChoiceValue(styleNames, styleVariants, 1)));
    Vector groupNames = new Vector();
    groupNames.add(messages.getText(LabelKeys.PAGE_PARAM_9_CHOICE_0));
    groupNames.add(messages.getText(LabelKeys.PAGE_PARAM_9_CHOICE_1));
    groupNames.add(messages.getText(LabelKeys.PAGE_PARAM_9_CHOICE_2));
    groupNames.add(messages.getText(LabelKeys.PAGE_PARAM_9_CHOICE_3));
    Vector groupVariants = new Vector();
    groupVariants.add(new Integer(0));
    groupVariants.add(new Integer(1));
    groupVariants.add(new Integer(2));
    groupVariants.add(new Integer(3));
    page.putItem(key9, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_9), new ChoiceValue(groupNames, groupVariants, 2)));
    page.putItem(key10, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_10), BooleanValue.of(true)));
    page.putItem(key11, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_11), BooleanValue.of(false)));
    page.putItem(key12, new ParamDescriptor(messages.getText(LabelKeys.PAGE_PARAM_12), BooleanValue.of(true)));
    return page;
  }

  /**
   * Returns null when both permission checks fail, so callers must handle a null result. Otherwise
   * the map holds the bound strategy id, the exported pages, the context state and a marker entry
   * under stateKey.
   */
  public HashMap saveState() {
    if (!(context.isPermitted(decode(""))) && !(context.isPermitted(decode(""))))
      return null;
    HashMap state = new HashMap();
    if (entry != null) {
      state.put(ConfigKeys.settingCode38, new Integer(entry.getId()));
      state.put(ConfigKeys.settingCode37, settings.exportPages());
      // For strategy page 114 the text of the file named by item 13's active value is stored, so a
      // restore does not need that file.
      if (entry.getId() == 114) {
        String name = (String) settings.findPage(entry.getId()).getItem(new Integer(13)).getActive().getValue();
        state.put(ConfigKeys.settingCode41, Util.readFileText(name));
      }
    }
    state.putAll(context.saveState());
    dirty = false;
    // The context's saved settingCode0 list, which restoreState reads as recovery items, is
    // dropped when this separate permission check fails.
    if (!context.isPermitted(decode("")))
      state.remove(ConfigKeys.settingCode0);
    state.put(ConfigKeys.stateKey, decode(""));
    return state;
  }

  /**
   * Clears all rows, overlays and the bound strategy, then rebuilds them layer by layer.
   * settingCode22 and settingCode21 must be present: unboxing a missing entry throws
   * NullPointerException, and layersKey must hold a list.
   */
  public void restoreState(HashMap config) {
    boolean imported = false;
    if (config.containsKey(ConfigKeys.settingCode60)) {
      imported = ((Boolean) config.get(ConfigKeys.settingCode60)).booleanValue();
    }
    boolean full = context.isPermitted(decode(""));
    if (!(full) && !(context.isPermitted(decode(""))) && !imported)
      return;
    if (context.isVisibleFor(decode(""))) {
      String themeName = (String) config.get(ConfigKeys.settingCode2);
      context.applyTheme(themeName);
      if (imported) {
        context.setThemeName(themeName);
      }
    }
    List layers = (List) config.get(ConfigKeys.layersKey);
    resetMainIndicator();
    context.resetCells();
    context.resetRows();
    context.setExtraSlots(((Integer) config.get(ConfigKeys.settingCode22)).intValue());
    long serialClock = ((Long) config.get(ConfigKeys.settingCode21)).longValue();
    // Stored items are restored only under the first permission check; otherwise recovery stays
    // null and the item step below is skipped.
    List recovery = !full ? null : (List) config.get(ConfigKeys.settingCode0);
    int slot = 0;
    int subslot = 0;
    boolean verbose = false;
    Integer typeVal = (Integer) config.get(ConfigKeys.settingCode38);
    SeriesStrategy strategy = null;
    if (typeVal != null) {
      strategy = StrategyFactory2.createStrategy(typeVal);
      // verbose is true only when the context allows the flag in position 1 of the strategy's
      // values; checkFlag later takes it, and only then is the strategy bound at the end.
      if (context.isAllowedFlag(strategy.getValues()[1])) {
        verbose = true;
      }
    }
    for (int lvl = 0; lvl < layers.size(); lvl++) {
      HashMap info = (HashMap) layers.get(lvl);
      int code = ((Integer) info.get(ConfigKeys.typeKey)).intValue();
      // Custom indicator layers (code 1000) are appended as new rows. A failure to build one shows
      // an error dialog and skips that layer, and the loop then goes on.
      if (code == 1000) {
        if (context.isAllowedFlag(1000)) {
          try {
            CustomIndicatorPanel pane = CustomIndicatorPanel.fromMap(context, info);
            pane.addKeyListener(keyListener);
            context.insertRow(context.getRowCount(), pane);
          } catch (ConfigException error) {
            JOptionPane.showMessageDialog(context, error.getMessage(), Messages.getProvider().getText(LabelKeys.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
          } catch (InputException error) {
            JOptionPane.showMessageDialog(context, error.getMessage(), Messages.getProvider().getText(LabelKeys.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
          }
        }
        continue;
      }
      // A layer after the first whose code fails checkFlag is skipped whole, with its overlays and
      // items, and slot does not advance.
      if (!context.checkFlag(code, verbose) && (lvl != 0)) {
        continue;
      }
      // Layer 0 is the main chart. If its code is not allowed, type 17 is used instead and the
      // saved settings are not applied. In both cases settingCode10 gives a second type, applied
      // only if it is allowed.
      if (lvl == 0) {
        if (code == 17 || context.checkFlag(code, verbose)) {
          changeIndicatorType(code);
          mainIndicator.restoreSettings(info);
          code = ((Integer) info.get(ConfigKeys.settingCode10)).intValue();
          if (context.checkFlag(code, verbose)) {
            changeIndicatorType(code);
          }
        } else {
          changeIndicatorType(17);
          code = ((Integer) info.get(ConfigKeys.settingCode10)).intValue();
          if (context.checkFlag(code, verbose)) {
            changeIndicatorType(code);
          }
        }
      } else {
        // For any other layer, changeIndicatorType puts the new component in the indicator field,
        // so the next line restores that exact component.
        changeIndicatorType(code);
        indicator.restoreSettings(info);
      }
      List innerList = (List) info.get(ConfigKeys.layersKey);
      subslot = 0;
      if (innerList != null) {
        // subslot counts only the overlays actually added, so getChildAt(subslot) finds the child
        // just created even when earlier entries were skipped.
        for (int outerNdx = 0; outerNdx < innerList.size(); outerNdx++) {
          HashMap wrapper = (HashMap) innerList.get(outerNdx);
          code = ((Integer) wrapper.get(ConfigKeys.typeKey)).intValue();
          if (code == 1000) {
            if (context.isAllowedFlag(1000)) {
              try {
                CustomIndicatorPanel pane = CustomIndicatorPanel.fromMap(context, wrapper);
                mainIndicator.addChild(pane);
                subslot++;
              } catch (ConfigException error) {
                JOptionPane.showMessageDialog(context, error.getMessage(), Messages.getProvider().getText(LabelKeys.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
              } catch (InputException error) {
                JOptionPane.showMessageDialog(context, error.getMessage(), Messages.getProvider().getText(LabelKeys.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
              }
            }
          } else {
            if (context.checkFlag(code, verbose)) {
              changeIndicatorType(code);
              // The child is looked up in row lvl, the layer's position in the saved list.
              context.getRow(lvl).getChildAt(subslot).restoreSettings(wrapper);
              subslot++;
            }
          }
        }
      }
      // recovery is read by layer position lvl, but the target row by slot, which counts only
      // layers that were not skipped.
      if (recovery != null) {
        if (recovery.get(lvl) != null) {
          if (slot == 0) {
            mainIndicator.restoreItems((HashMap) recovery.get(lvl), serialClock);
            mainIndicator.updateItems();
          } else {
            if (context.isVisibleFor(decode(""))) {
              context.getRow(slot).restoreItems((HashMap) recovery.get(lvl), serialClock);
              context.getRow(slot).updateItems();
            }
          }
        }
      }
      slot++;
    }
    HashMap clockInfo = (HashMap) config.get(ConfigKeys.settingCode26);
    if ((clockInfo != null) && (timeAxis != null)) {
      timeAxis.restoreSettings(clockInfo);
    }
    context.restoreState(config);
    context.autoScroll();
    // Binding happens only after all rows exist, because bindEntry picks its rows by type code
    // from the context.
    if (verbose) {
      bindEntry(strategy);
    }
    HashMap recipe = (HashMap) config.get(ConfigKeys.settingCode37);
    // Pages are imported last, so restored parameter values overwrite the defaults on the page
    // that bindEntry just attached.
    if (recipe != null) {
      settings.importPages(recipe);
    }
    dirty = false;
    validate();
  }

  /**
   * The scheduler is left first, while dataSource still gives the key; it is removed from the
   * shared table only when no observer is left. Afterwards most fields are null and the panel
   * cannot be used again.
   */
  public void dispose() {
    Object key = dataSource.getSourceName() == null ? DEFAULT_KEY : dataSource.getSourceName();
    // Assumes the key is in the table, which the constructor ensures for this panel's feed name.
    if (((RefreshScheduler) sessions.get(key)).removeObserver(this) == 0) {
      sessions.remove(key);
    }
    for (int i = 0; i < context.getRowCount(); i++) {
      context.getRow(i).removeKeyListener(keyListener);
    }
    removeKeyListener(keyListener);
    context.resetCells();
    context.dispose();
    if (previousIndicator != null) {
      previousIndicator.removeKeyListener(keyListener);
      previousIndicator.updateItems();
      previousIndicator.clearItems();
      previousIndicator.removeAllChildren();
      previousIndicator.removeAll();
      previousIndicator = null;
    }
    indicator = null;
    context.removeKeyListener(keyListener);
    context = null;
    if (series != null) {
      series.deleteObservers();
      series = null;
    }
    dataSource.deleteObservers();
    dataSource = null;
    scrollModel = null;
    // The strategy is detached from its rows here, but its settings page owner is not reset as
    // resetMainIndicator does.
    if (entry != null) {
      entry.setSeries((BaseIndicator[]) null);
      entry = null;
    }
    keyListener = null;
    removeAll();
  }

  public void setStyle(byte value) {
    context.setStyle(value);
  }

  public SeriesStrategy getEntry() {
    return entry;
  }

  /**
   * The cast throws ClassCastException if the strategy is not also a SeriesKind; rows are rebuilt
   * before binding so that bindEntry can find them.
   */
  public void setEntry(SeriesStrategy v) {
    applySeriesKind((SeriesKind) v);
    bindEntry(v);
  }

  /**
   * Collects the rows whose type code appears in the strategy's values into the front of the
   * array; later slots stay null. Rows coded 17, 46 and 36 with values {55, 46} give [row 1, null,
   * null].
   */
  private void bindEntry(SeriesStrategy entry0) {
    this.entry = entry0;
    int[] types = entry.getValues();
    int idx = 0;
    BaseIndicator[] selection = new BaseIndicator[context.getRowCount()];
    for (int i = 0; i < selection.length; i++) {
      if (indexOf(context.getRow(i).getIndex(), types) != -1) {
        selection[idx++] = context.getRow(i);
      }
    }
    entry.setSeries(selection);
    Page page = settings.findPage(entry.getId());
    page.setOwner(entry);
    entry.setInputs(page);
  }

  /**
   * Linear search that returns the first matching position, or -1 when the code is absent or the
   * array is empty.
   */
  private int indexOf(int aCode, int[] codes) {
    for (int j = 0; j < codes.length; j++) {
      if (codes[j] == aCode)
        return j;
    }
    return -1;
  }

  /**
   * Clears everything, re-applies the main chart type at the focused row, then sends all but the
   * last getScale() values to index 0 and the last getScale() to index 1. With four values and a
   * scale of 1, three go to index 0 and one to index 1.
   */
  public void applySeriesKind(SeriesKind entry) {
    resetMainIndicator();
    context.resetRows();
    changeIndicatorType(mainIndicator.getChartType());
    int[] types = entry.getValues();
    for (int i = 0; i < types.length - entry.getScale(); i++) {
      setIndicatorType(0, types[i]);
    }
    for (int i = types.length - entry.getScale(); i < types.length; i++) {
      setIndicatorType(1, types[i]);
    }
    context.selectFocused();
  }

  public void setThreshold(double value) {
    context.setThreshold(value);
  }

  public void reset() {
    context.reset();
  }

  /**
   * Only 1 and 0 change the slider; any other value leaves it as it is.
   */
  public void setScrollCompact(int value) {
    if (value == 1) {
      scrollModel.setCompact(false);
    } else if (value == 0) {
      scrollModel.setCompact(true);
    }
  }

  public void setCallback(StrategyListener callback) {
    this.callback = callback;
  }

  public StrategyListener getCallback() {
    return callback;
  }

  /**
   * Does nothing unless the execution policy for this feed has entry 78 equal to ONE. The dialog
   * is built once and kept; its owner is the enclosing Frame, or null when the panel is not inside
   * one.
   */
  public void showIndicatorDialog() {
    if (ExecutionPolicy.ONE.equals(ExecutionPolicy.getInstance(dataSource.getSourceName()).getByIndex(78))) {
      if (dialog == null) {
        Frame owner = null;
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window instanceof Frame) {
          owner = (Frame) window;
        }
        dialog = new IndicatorDialog(owner, this, dataSource);
        ThemeManager.applyThemeRecursively((JPanel) dialog.getContentPane());
      }
      // Swing components must be shown on the event dispatch thread, so calls from other threads
      // queue a task instead.
      if (SwingUtilities.isEventDispatchThread()) {
        dialog.setVisible(true);
      } else {
        SwingUtilities.invokeLater(new ShowWindowTask2(this));
      }
    }
  }

  /**
   * Builds the dialog in the same way as showIndicatorDialog but skips the policy check and never
   * shows it.
   */
  public IndicatorDialog getIndicatorPanel() {
    if (dialog == null) {
      Frame owner = null;
      Window window = SwingUtilities.getWindowAncestor(this);
      if (window instanceof Frame) {
        owner = (Frame) window;
      }
      dialog = new IndicatorDialog(owner, this, dataSource);
      ThemeManager.applyThemeRecursively((JPanel) dialog.getContentPane());
    }
    return dialog;
  }

  /**
   * The custom indicator becomes a new last row; builder exceptions reach the caller before any
   * row is added or the dirty flag is set.
   */
  public void addCustomIndicator(CustomIndicator indicator) throws ConfigException, InputException {
    BaseIndicator pane = CustomIndicatorPanel.create(context, indicator);
    pane.addKeyListener(keyListener);
    context.insertRow(context.getRowCount(), pane);
    dirty = true;
    pane.markDirty();
    pane.repaint();
  }

  /**
   * The new panel is added as an overlay child of the main row; no existing child is removed here.
   */
  public void replaceCustomIndicator(CustomIndicator indicator) throws ConfigException, InputException {
    CustomIndicatorPanel pane = CustomIndicatorPanel.createLogScale(context, indicator);
    mainIndicator.addChild(pane);
    mainIndicator.markDirty();
    mainIndicator.repaint();
    dirty = true;
  }

  /**
   * Removes only the first custom overlay (index 1000) whose indicator equals the argument; if
   * none matches, nothing changes and the dirty flag stays as it was.
   */
  public void removeCustomIndicator(CustomIndicator indicator) {
    int ndx = -1;
    for (int i = 0; i < mainIndicator.getChildren().size(); i++) {
      BaseIndicator child = mainIndicator.getChildAt(i);
      if (child.getIndex() == 1000 && ((CustomIndicatorPanel) child).getIndicator().equals(indicator)) {
        ndx = i;
        break;
      }
    }
    if (ndx != -1) {
      mainIndicator.removeChildAt(ndx);
      mainIndicator.markDirty();
      mainIndicator.repaint();
      dirty = true;
    }
  }

  public void openEditor(CustomIndicator indicator) {
    jEdit.openEditor();
  }

  // XOR-decodes an obfuscated string literal with a repeating five-value key.
  private static String decode(String str) {
    // Position i takes its key by i mod 5, so the sixth character reuses the first key, and since
    // XOR undoes itself, applying the method twice gives back the input.
    char[] value = str.toCharArray();
    for (int i = 0, l = value.length; i < l; ++i) {
      value[i] ^= ((i % 5 == 0) ? 13 : ((i % 5 == 1) ? 102 : ((i % 5 == 2) ? 6 : ((i % 5 == 3) ? 105 : 122))));
    }
    return new String(value);
  }

  /**
   * Type codes fall into three groups: main chart swaps and first-row styles, overlays added to
   * the main row, and separate rows inserted at ndx. A code in no group returns without any
   * change.
   */
  public void setIndicatorType(int ndx, int type) {
    boolean handled = false;
    switch (type) {
    case 17:
    case 18:
    case 20:
    case 21:
    case 22:
    case 37:
    case 43:
    case 45:
    case 55:
      // The old main indicator is kept long enough to copy its label and settings into the new
      // one, and its own index code is passed on to the new component.
      previousIndicator = mainIndicator;
      int code = previousIndicator.getIndex();
      String label = mainIndicator.getLabel();
      switch (type) {
      case 17:
        mainIndicator = new BaseIndicator2(context, code);
        break;
      case 20:
        mainIndicator = new BollingerIndicator(context, code);
        break;
      case 21:
        mainIndicator = new HistogramIndicator(context, code);
        break;
      case 22:
        mainIndicator = new SwingPointIndicator(context, code);
        break;
      case 43:
        mainIndicator = new TrendLineIndicator(context, code);
        break;
      case 45:
        mainIndicator = new PeriodIndicator2(context, code);
        break;
      case 55:
        mainIndicator = new SignalIndicator(context, code);
        break;
      }
      // With a strategy bound, the swap unbinds it, removes the old main row's first child, and
      // removes row 1 when that row's code is 46, the row type that depends on such an overlay.
      if (entry != null) {
        entry.setSeries((BaseIndicator[]) null);
        settings.findPage(entry.getId()).setOwner((SeriesStrategy) null);
        entry = null;
        previousIndicator.removeChildAt(0);
        if (context.getRow(1).getIndex() == 46) {
          context.selectRow(1);
          context.removeRow(context.getRow(1));
        }
      }
      mainIndicator.setLabel(label);
      mainIndicator.copyFrom(previousIndicator);
      previousIndicator = null;

      mainIndicator.addKeyListener(keyListener);
      context.insertRow(0, mainIndicator);
      context.requestRepaint();
      context.repaint();
      handled = true;
      break;
    // Codes 100 to 105 only change the first row's style; 103 and 104 switch scaling on and the
    // rest switch it off.
    case 100:
      context.setScaled(false);
      context.setFirstRowStyle(type);
      handled = true;
      break;
    case 101:
      context.setScaled(false);
      context.setFirstRowStyle(type);
      handled = true;
      break;
    case 102:
      context.setScaled(false);
      context.setFirstRowStyle(type);
      handled = true;
      break;
    case 103:
      context.setScaled(true);
      context.setFirstRowStyle(type);
      handled = true;
      break;
    case 104:
      context.setScaled(true);
      context.setFirstRowStyle(type);
      handled = true;
      break;
    case 105:
      context.setScaled(false);
      context.setFirstRowStyle(type);
      handled = true;
      break;
    }
    if (handled) {
      context.requestRepaint();
      context.repaint();
      dirty = true;
      return;
    }
    switch (type) {
    case 0:
      indicator = new MovingAverageIndicator3(context);
      handled = true;
      break;
    case 4:
      indicator = new MultiMovingAverage(context);
      handled = true;
      break;
    case 5:
      indicator = new BollingerBands(context);
      handled = true;
      break;
    case 16:
      indicator = new ParabolicSarIndicator(context);
      handled = true;
      break;
    case 24:
      indicator = new MovingAverageIndicator(context);
      handled = true;
      break;
    case 25:
      indicator = new ChannelIndicator(context);
      handled = true;
      break;
    case 28:
      indicator = new LogWindowAverage(context);
      handled = true;
      break;
    case 29:
      indicator = new CorrelationIndicator(context);
      handled = true;
      break;
    case 30:
      indicator = new LogHalfWindowAverage(context);
      handled = true;
      break;
    case 31:
      indicator = new RsiIndicator(context);
      handled = true;
      break;
    case 33:
      indicator = new BandIndicator(context);
      handled = true;
      break;
    case 44:
      indicator = new TimeframeIndicatorPanel(context);
      handled = true;
      break;
    case 47:
    case 48:
    case 49:
    case 50:
    case 51:
    case 52:
    case 53:
    case 54:
    case 57:
    case 58:
    case 59:
    case 60:
    case 61:
    case 62:
    case 63:
      // This group shares one overlay class that takes the type code and the current callback, so
      // setCallback must be called first for these overlays to see it.
      indicator = new OrderOverlay(context, type, getCallback());
      handled = true;
      break;
    case 56:
      indicator = new DividendChart(context);
      handled = true;
      break;
    case 200:
      indicator = new MovingAverageChart(context);
      handled = true;
      break;
    case 201:
      indicator = new Momentum2(context);
      handled = true;
      break;
    case 202:
      indicator = new MovingAverage(context);
      handled = true;
      break;
    case 203:
      indicator = new PeriodLineIndicator(context);
      handled = true;
      break;
    case 204:
      indicator = new MomentumPanel(context);
      handled = true;
      break;
    case 205:
      indicator = new PeriodIndicator(context);
      handled = true;
      break;
    case 206:
      indicator = new MomentumIndicator(context);
      handled = true;
      break;
    case 207:
      indicator = new RollingCorrelation(context);
      handled = true;
      break;
    case 208:
      indicator = new OscillatorChart2(context);
      handled = true;
      break;
    case 209:
      indicator = new SingleLineIndicator(context);
      handled = true;
      break;
    case 210:
      indicator = new SpreadPlot(context);
      handled = true;
      break;
    case 211:
      indicator = new DotPlot(context);
      handled = true;
      break;
    case 212:
      indicator = new PriceChannel(context);
      handled = true;
      break;
    case 213:
      indicator = new Correlation(context);
      handled = true;
      break;
    case 214:
      indicator = new LogSeriesIndicator(context);
      handled = true;
      break;
    case 215:
      indicator = new MultiplierDotIndicator(context);
      handled = true;
      break;
    case 216:
      indicator = new LineGraph(context);
      handled = true;
      break;
    }
    if (handled) {
      mainIndicator.addChild(indicator);
      mainIndicator.markDirty();
      mainIndicator.repaint();
      dirty = true;
      return;
    } else {
      // Separate rows never go to index 0, which the main chart holds; a request for 0 is moved to
      // 1.
      if (ndx == 0) {
        ndx = 1;
      }
      switch (type) {
      case 1:
        indicator = new HighLowCloseIndicator(context);
        break;
      case 2:
        indicator = new IndicatorChart(context);
        break;
      case 3:
        indicator = new PriceVolumeIndicator(context);
        break;
      case 6:
        indicator = new PeriodicStandardDeviation(context);
        break;
      case 7:
        indicator = new MacdIndicator2(context);
        break;
      case 8:
        indicator = new SmoothedIndicator(context);
        break;
      case 9:
        indicator = new DualPeriodOscillator(context);
        break;
      case 10:
        indicator = new SimpleIndicator(context);
        break;
      case 11:
        indicator = new StochasticIndicator2(context);
        break;
      case 12:
        indicator = new StochasticChart(context);
        break;
      case 13:
        indicator = new SmoothedChart(context);
        break;
      case 14:
        indicator = new RsiChart2(context);
        break;
      case 15:
        indicator = new VolumeMaIndicator(context);
        break;
      case 23:
        indicator = new StochasticIndicator(context);
        break;
      case 26:
        indicator = new MovingAverageIndicator2(context);
        break;
      case 27:
        indicator = new MacdIndicator(context);
        break;
      case 32:
        indicator = new RsiPanel(context);
        break;
      case 34:
        indicator = new AverageTrueRange(context);
        break;
      case 35:
        indicator = new HighLowCloseIndicator2(context);
        break;
      case 36:
        indicator = new VolumeIndicator(context);
        break;
      case 46:
        // A code-46 row needs an OrderOverlay as the first child of row 0 to attach to; without
        // one the method returns with nothing added.
        if (context.getRow(0).getChildren().size() > 0 && context.getRow(0).getChildren().get(0) instanceof OrderOverlay) {
          indicator = new PriceOverlay(context, (OrderOverlay) context.getRow(0).getChildren().get(0));
        } else {
          return;
        }
        break;
      case 217:
        indicator = new DualPeriodIndicator(context);
        break;
      case 218:
        indicator = new RangeIndicator(context);
        break;
      case 219:
        indicator = new RsiChart(context);
        break;
      case 220:
        indicator = new DirectionIndicator(context);
        break;
      case 221:
        indicator = new DualLineIndicator(context);
        break;
      case 222:
        indicator = new MacdHistogram(context);
        break;
      case 223:
        indicator = new MacdPanel(context);
        break;
      case 224:
        indicator = new MovingAverageOverlay(context);
        break;
      case 225:
        indicator = new LevelOscillatorIndicator(context);
        break;
      case 226:
        indicator = new DualSmoothedIndicator(context);
        break;
      case 227:
        indicator = new OscillatorChart(context);
        break;
      case 228:
        indicator = new OhlcIndicator(context);
        break;
      case 229:
        indicator = new LaggedIndicator(context);
        break;
      case 230:
        indicator = new SmoothedIndicator2(context);
        break;
      case 231:
        indicator = new DonchianChannel(context);
        break;
      case 232:
        indicator = new OscillatorIndicator(context);
        break;
      case 233:
        indicator = new OscillatorIndicator2(context);
        break;
      case 234:
        indicator = new MovingAverage2(context);
        break;
      case 235:
        indicator = new StochasticOscillator3(context);
        break;
      case 236:
        indicator = new MacdHistogram2(context);
        break;
      case 237:
        indicator = new BandIndicator2(context);
        break;
      case 238:
        indicator = new EnvelopeIndicator(context);
        break;
      case 239:
        indicator = new OhlcMovingAverageIndicator(context);
        break;
      case 241:
        indicator = new CrossoverIndicator(context);
        break;
      // Unknown codes return before any listener, row insertion or dirty flag is touched.
      default:
        return;
      }
      indicator.addKeyListener(keyListener);
      context.insertRow(ndx, indicator);
      dirty = true;
      indicator.markDirty();
      indicator.repaint();
      return;
    }
  }
}
