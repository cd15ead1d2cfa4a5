/*
 * Plots one row of a chart as a Swing panel together with its attached child indicators. The
 * children share this panel's layout fields (top edge, margins, plot bounds, offset) and, through
 * setRange and setScale, its value range and pixel scale. paintComponent drives each repaint:
 * prepareBuffer decides whether the off-screen backBuffer must be redrawn, and if so, rescale
 * merges the data ranges of this panel and its children before the grid, time labels, dividers,
 * drawing items and every subclass's paintData are rendered into the buffer. The buffer is then
 * copied to the screen, and markers, buttons, the rubber band and cursor lines are painted
 * directly over it. User drawing items live in two lists, secondaryItems painted under the series
 * and primaryItems over them; both are saved to and restored from maps keyed by order, with stored
 * times turned back into bar positions through findIndex.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.atc.bean.ChartInterface;
import com.ixrilio.bean.data.Quote;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base panel of a chart indicator with its child indicators, drawing items
 * and double-buffered painting.
 */
public abstract class BaseIndicator extends JPanel
{


    protected int scaleFactor = 1;
    /*
      * Data range of the visible chart.
      */
    protected int firstIndex, lastIndex;
        /*
      * Start and end index of the currently visible chart.
      */
    protected int startIndex, endIndex, offset = 0;

    /*
      * Icons to render shortcut buttons
      */
    protected Hashtable buttonIcons;

    /**
     * Number of button icon slots reserved left of the title row; createButtons sets it to 1, and
     * drawMarkers multiplies it by 13 pixels to find where the row's text starts.
     */
    protected int iconRows;

	/**
	 * Created lazily by showPopup or getPopupDialog and then reused for later clicks; onEvent
	 * hides it when a reset event arrives.
	 */
	protected SeriesDialog popupWindow;

    /**
     * Set only through setPlotBounds, which stores a copy. The layout code in addChild and the
     * child removal methods hands the same object to every child, so children read this panel's
     * bounds. It stays null until the first layout or paint, which is why drawCursorLines checks
     * for null.
     */
    protected Rectangle plotBounds;

	/**
	 * Bottom and top of the value axis, written by setRange from rescale. valueToY maps minValue
	 * to the bottom pixel row of the plot, and drawPriceAxis maps maxValue to topY.
	 */
	protected double maxValue, minValue;

	/**
	 * Vector of BaseIndicator children. copyFrom assigns another panel's Vector here, so two
	 * panels can end up sharing one list object.
	 */
	protected Vector children;

	protected Color[] seriesColors;

	protected boolean loading;

    protected int leftOffset = 0, topOffset = 0;

    protected int hoverIndex = -1, selectedIndex = -1;

    /**
     * Left and right indent of the title sidebar.
     */
    protected int leftMargin, rightMargin;

    /**
     * Width of the left-right indent (left is reserved for plot labels, right
     * for price labels).
     */
    protected int  plotLeft, rightGutter;

    public boolean autoScroll = false;

    /**
     * While true, getItemsAt returns an empty list and paintComponent shows the empty-state
     * message instead of plotting. onEvent sets it back to true whenever the chart reports no
     * data.
     */
    protected boolean empty = true;

    /**
     * True when the drawing items have been changed.
     */
    protected boolean changed;

    /**
     * Key listener to handle keyboard events fired from the series.
     */
    protected ChartKeyListener keyHandler;

    protected boolean paused = false;

    /**
     * Height returned by getMinimumSize; the minimum width reported is always 0.
     */
    private int minHeight = 90;

    /**
     * One handler object is registered for mouse, motion and wheel events in the constructor;
     * dispose detaches it and drops the reference.
     */
    protected MouseHandler mouseHandler;

    /**
     * The source chart.
     */
    protected ChartContext chart;

    /**
     * Histogram overlay drawn left of the plot.
     */
    protected ProfileHistogram overlay = null;

    /**
     * Data set of the chart.
     */
    protected BarSeries dataSource;

    /**
     * Text formatter.
     */
    protected MessageBundle formatter;

    /**
     * Scale to map prices and indicator values to user coordinates.
     */
    protected double scale;

    protected int hitIndex = -1;

    /**
     * Users drawing items.
     */
    protected List primaryItems, secondaryItems;

    /**
     * Copied to every direct child by addChild, setIndent and the child removal methods, and
     * passed to the histogram overlay as its top margin by setIndent.
     */
    protected int indent = 0;

    /*
      * Index of this indicator.
      */
    protected int index;

    /*
      * Top indent for plot.
      */
    protected int topY;

    /*
      * Bottom indent for plot.
      */
    protected int bottomMargin;

    /*
      * y coordinate under cursor.
      */
    protected int markerY = -1;

    /*
      * Main title displayed in the bottom right (overlayed).
      */
    protected String title = xorDecode("");

    /*
      * Calculators that provide data for chart.
      */
	protected Calculator[] calculators;

	/**
	 * True while an object is being dragged.
	 */
	protected boolean dragging;

    /**
     * Set to true by finishDragging when a drag ends; nothing in this class reads it.
     */
    protected boolean rescalePending;

    /*
      * Off-screen buffer for double-buffered drawing.
      */
    protected BufferedImage backBuffer;

    /*
      * Indicator to repaint the chart.
      */
    protected boolean needsRepaint;

    /*
      * Indicator to rebuild off-screen buffer
      */
    protected boolean bufferStale;

    /*
      * Size of the indicator's UI component
      */
    protected Dimension lastSize;

    /*
      * Standard java.util.Calendar for date calculations.
      */
    private Calendar calendar, tempCalendar;

    /*
      * True to use the default date format.
      */
    boolean usesDefaultFormat;

    /*
      * True to underline the series title.
      */
    protected boolean underlined = false;

    /**
     * Cleared on reset events in onEvent and recursively by clearCache.
     */
    protected PlotPoint selection;

    /*
      * Top indents.
      */
    public static int rowHeight;
    protected static int sharedSpacing;
    /**
     * Loaded once in a static initializer. drawWatermark draws it centered inside the rubber band
     * when the selected span is shorter than the chart's minimum span.
     */
    protected final static ImageIcon watermarkIcon;

    /*
      * Bottom estimated value for x-axis labels width.
      */
    protected int labelWidth = 80;


    /**
     * Keys into iconCache. createButtons maps button rectangles to these keys, and drawButtons
     * resolves each key to an icon at paint time, so swapping a cache entry changes the icon of
     * every button holding that key.
     */
    protected final static Integer iconKeyBase;
    protected final static Integer iconKeyAlt;
    protected final static Integer iconKeyHover;

    /**
     * Icons shared by all panels. upIcon is not placed in the cache at startup; paintComponent
     * swaps it with downIcon in the iconKeyAlt slot.
     */
    private static ImageIcon baseIcon;

    /**
     * Alternates with downIcon in the iconKeyAlt slot depending on whether the chart has a
     * selected row.
     */
    private static ImageIcon upIcon;
    private static ImageIcon downIcon;
    private static ImageIcon hoverIcon;
    /**
     * Static map from icon key to ImageIcon, shared by every instance. A change made while one
     * panel paints is seen by all panels.
     */
    private static Hashtable iconCache;


  /*
    * Hints for labels in plot.
    */
    private static long[] majorSteps = new long[] {1, 5, 10, 15, 30, 60, 180, 300, 600, 900, 1800, 3600, 7200, 14400, 28800, 57600, 86400, 144000, 403200, 835200, 2505600};

    /**
     * Candidate label spacings in seconds for intraday time labels. drawDateLabels takes the first
     * entry, excluding the last, that is at least the seconds covered by one label width and at
     * least the bar interval, and falls back to the last entry. majorSteps plays the same role for
     * drawMinuteLabels.
     */
    private static long[] minorSteps = new long[] {60, 300, 600, 900, 1800, 3600, 7200, 14400, 21600, 28800, 57600, 86400, 144000, 403200, 835200, 2505600, 5011200, 10512000, 21024000, 31536000, 52560000};

    /*
      * Hints for year and month labels.
      */
    private static int[] dayBreaks = new int[] {1, 5, 10, 15};
    /**
     * Label steps in months for drawMonthLabels. The required number of months per label is
     * rounded up to the first entry that is not smaller; dayBreaks does the same for day steps.
     */
    private static int[] monthBreaks = new int[] {1, 2, 3, 6, 12, 24, 36, 48, 60, 120, 180, 240, 300};

    protected static boolean drawingEnabled = false;

    protected static int gapSize;

    static {
        drawingEnabled = true;
        gapSize = 16;

        // Boxed keys for the Hashtables. Lookups compare them with equals, so any Integer of the
        // same value finds the same icon.
        iconKeyBase = new Integer(1000);
        iconKeyAlt = new Integer(1001);
        iconKeyHover = new Integer(1002);
    }

    static {
        // Default title row height in pixels. The field is static and shared by all panels: the
        // constructor sets it to 0 when tooltips are shown, and paintComponent sets it to 13 or 0
        // on every rebuild.
        rowHeight = 13;
    }

    static {
        iconCache = new Hashtable();

        // Common resource path prefix from the string table. Each icon is resolved relative to the
        // class of the object returned by Messages.getTable().
        String s = StringTable.lookup(StringTable.key100);
        baseIcon = new ImageIcon(Messages.getTable().getClass().getResource(s + xorDecode("")));
        upIcon = new ImageIcon(Messages.getTable().getClass().getResource(s + xorDecode("")));
        downIcon = new ImageIcon(Messages.getTable().getClass().getResource(s + xorDecode("")));
        hoverIcon = new ImageIcon(Messages.getTable().getClass().getResource(s + xorDecode("")));

        // Only three icons are cached at startup, and the alternate slot starts with downIcon,
        // which matches the state where no row is selected.
        iconCache.put(iconKeyBase, baseIcon);
        iconCache.put(iconKeyAlt, downIcon);
        iconCache.put(iconKeyHover, hoverIcon);

        // Resolved relative to ChartInterface's class rather than the message table, so the
        // watermark can sit in a different resource location from the button icons.
        watermarkIcon = new ImageIcon(ChartInterface.class.getResource(xorDecode("")));
    }

    protected static Point dragOrigin;

    protected static boolean showLabels = false;

    /**
     * Main constructor.
     *
     * @param chart The chart to study.
     * @param index Unique index of this indicator.
     */
    public BaseIndicator(ChartContext chart,
                     int index)
    {
        // rowHeight is static, so setting it to 0 here changes the title row height of every panel
        // until paintComponent recomputes it on the next rebuild.
        if (!chart.isTooltipHidden())
        {
            BaseIndicator.rowHeight = 0;
        }

        // Supplies every localized text this panel shows: the state messages, the empty and
        // out-of-range texts, and month names.
        this.formatter = Messages.getProvider();

        changed = false;

        this.chart = chart;
        this.index = index;

        this.topY = 15;
        // Width in pixels kept right of the plot for the price axis labels and highlighted value
        // boxes drawn by drawPriceAxis.
        this.rightGutter = 55;

        bottomMargin = 15;

        setBackground(Color.red);

        // left and right indent for title and value sidebar
        leftMargin = 5;
        rightMargin = 5;

        // In the reversed layout, the 90-pixel strip left of the plot holds the histogram overlay,
        // which paintComponent draws between leftMargin and plotLeft minus rightMargin; otherwise
        // the plot starts at the left margin.
        if (chart.isReversed())
        {
            plotLeft = 90;
        } else
        {
            plotLeft = leftMargin;
        }

        loading = false;

        // Initial capacity 1, growing by 2, since most rows carry only a few children.
        children = new Vector(1, 2);

        // A snapshot of the chart's data set. onEvent refreshes it on every event, because the
        // chart may replace the set.
        dataSource = chart.getDataSet();

        // Always non-null after construction, so setOffset and setIndent can forward margins to it
        // without a check; dispose sets it to null.
        overlay = new ProfileHistogram();

        // to react on mouse actions
        mouseHandler = new MouseHandler(this);
        keyHandler = new ChartKeyListener(this);
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        addMouseWheelListener(mouseHandler);
        addKeyListener(keyHandler);

        primaryItems = new Vector();
        secondaryItems = new Vector();

        // createButtons keeps only the last key, so this places the hover icon in one 12-pixel
        // square at leftMargin. With topY 15 that square starts at y = 15 - 12 - 2 = 1, just above
        // the plot.
        buttonIcons = createButtons(new Integer[]
                                    {iconKeyBase, iconKeyAlt, iconKeyHover},
                                    leftMargin, topY - 12 - 2);

        // Two calendars let the label code compare a bar's date fields with the previous bar's
        // without allocating per bar. They are instance fields because drawing methods reuse them
        // across calls.
        calendar = Calendar.getInstance();
        tempCalendar = Calendar.getInstance();

        usesDefaultFormat = false;
        // The chart's title selects an execution policy; when the named setting equals
        // ExecutionPolicy.ONE, the default date format flag is turned on.
        if (ExecutionPolicy.ONE.equals(ExecutionPolicy.getInstance(chart.
                getTitle()).getByName(xorDecode(""))))
        {
            usesDefaultFormat = true;
        }

        // Both flags start true, so the first prepareBuffer call replaces the buffer and the first
        // paint draws everything.
        needsRepaint = true;
        bufferStale = true;
        addComponentListener(new ResizeListener(this));

        // A small placeholder, so backBuffer is not null before the first paint. Because
        // bufferStale is true, prepareBuffer replaces it with a full-size image.
        backBuffer = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Flags this panel and, recursively, every descendant, so the next prepareBuffer call reports
     * a rebuild through hasDirtyChild.
     */
    public void markDirty()
    {
        this.needsRepaint = true;
        for (BaseIndicator baseIndicator: (Vector<BaseIndicator>) children) {
        	baseIndicator.markDirty();
        }
    }

    /**
     * Lays out existing and new children. topY is recomputed from the rows already present before
     * the new child is added, so the child's button lands on the next free title row.
     */
    public void addChild(BaseIndicator child)
    {
        this.needsRepaint = true;
        // Example: rowHeight 13 and two existing children with 13-pixel rows give topY = 15 + 13 +
        // 26 = 54, and the new child's button square starts at 54 - 14 = 40.
        this.topY = 15 + BaseIndicator.rowHeight;
        for (int i = 0; i < children.size(); i++)
        {
            this.topY += ((BaseIndicator) children.elementAt(i)).getRowHeight();
        }

        onBeforePaint();

        // A child gets only the hover key, so it shows one button, while the top panel also passes
        // the base and alternate keys.
        child.buttonIcons = child.createButtons(new Integer[]
                                                {iconKeyBase, iconKeyHover},
                                                leftMargin,
                                                this.topY - 12 - 2);

        child.setPlotLeft(this.plotLeft);

        // The loop below overwrites the layout of every child, the new one included. plotBounds is
        // assigned by reference, so later setPlotBounds calls on this panel also reach these
        // children through that shared rectangle.
        children.addElement(child);
        for (int i = 0; i < children.size(); i++)
        {
            BaseIndicator baseIndicator = (BaseIndicator) children.
                    elementAt(i);
            baseIndicator.topY = this.topY;
            baseIndicator.bottomMargin = this.bottomMargin;
            baseIndicator.plotLeft = this.plotLeft;
            baseIndicator.rightGutter = this.rightGutter;
            baseIndicator.indent = this.indent;
            baseIndicator.offset = this.offset;
            baseIndicator.plotBounds = this.plotBounds;
        }
    }

    /**
         * Method called from MouseHandler. Finds and shows the popup for closest series.
         */
        void handleClick(MouseEvent e)
        {
            // Only single clicks on a chart with data are handled. The click's x is turned into a
            // bar index and then a data position, and the series whose value at that position is
            // nearest in pixels to the click's y gets its popup.
            if (dataSource.getSize() > 0 && (e.getClickCount() == 1))
            {
                int distance = Integer.MAX_VALUE;
                int index = 0;

                // point is the data position used by getItemsAt, which is not always the
                // pixel-derived bar index.
                int point = chart.getPositionOf(chart.findIndexAt(e.getX()));

                // detect the series which is closest to click point
                for (int i=0; i < children.size(); i++)
                {
                    BaseIndicator child = (BaseIndicator) children.elementAt(i);
                    List items = child.getItemsAt(point);
                    // dp stays at Integer.MAX_VALUE when a child has no values at this position,
                    // so that child can never win the comparison below.
                    int dp = Integer.MAX_VALUE; // distance in points

                    if (items != null)
                    {
                        for (int k=0; k < items.size(); k++)
                        {
                            // Children's values are mapped with this panel's valueToY. This works
                            // because setRange and setScale push the same range and scale to every
                            // child. Example: values mapping to y 100 and 130 with a click at y
                            // 112 give dp = 12.
                            int y = valueToY(((Double) items.get(k)).doubleValue());
                            int d = Math.abs(y - e.getY());

                            if (dp > d)
                            {
                                dp = d;
                            }
                        }
                    }

                    // The comparison is strict, so on equal distances the earlier child keeps the
                    // win.
                    if (distance > dp)
                    {
                        distance = dp;
                        index = child.index;
                    }
                }

                // do the same for this series
                List items = getItemsAt(point);
                int dm = Integer.MAX_VALUE;

                if (items != null)
                {
                    for (int k=0; k < items.size(); k++)
                    {
                        int y = valueToY(((Double) items.get(k)).doubleValue());
                        int d = Math.abs(y - e.getY());

                        if (dm > d)
                        {
                            dm = d;
                        }
                    }
                }

                // This panel wins only when it is strictly closer than every child; on a tie the
                // child's popup opens.
                if (distance > dm)
                {
                    distance = dm;
                    index = this.index;
                }

                // Clicks 20 pixels or more from every value open nothing. In the earlier example
                // the distance of 12 passes, so a popup appears.
                if (distance < 20)
                {
                    if (this.index == index)
                    {
                        showPopup(this, chart.isTooltipHidden());
                    } else
                    {
                        // findChild returns null when no child still carries that index, and then
                        // nothing is shown.
                        BaseIndicator b = findChild(index);
                        if (b != null)
                        {
                            b.showPopup(this, chart.isTooltipHidden());
                        }
                    }

                }
            }
        }

    /**
     * Delete all drawing items.
     */
    public void clearItems()
    {
    	// changed is set only when primary items existed. Clearing secondary items alone does not
    	// mark the set as changed for saving.
    	if (primaryItems.size() != 0)
        {
        	changed = true;
        }
        primaryItems.clear();
        secondaryItems.clear();
    }

    /**
     * Removes at most one item: the first selected one in primaryItems, or, if none is selected
     * there, the first selected one in secondaryItems. It then returns at once, which also avoids
     * index shifting within the loop.
     */
    public void removeCompletedItem()
    {
    	for (int i = 0; i < primaryItems.size(); i++)
        {
    		if (((DrawingTool) primaryItems.get(i)).isSelected())
            {
    			primaryItems.remove(i);
                return;
            }
        }
    	for (int i = 0; i < secondaryItems.size(); i++)
        {
    		if (((DrawingTool) secondaryItems.get(i)).isSelected())
            {
    			secondaryItems.remove(i);
                return;
            }
        }
    }

    /**
     * Calls reset on every drawing item in both lists, primary items first.
     */
    public void updateItems()
    {
        Iterator iter = primaryItems.iterator();
        while (iter.hasNext())
        {
            DrawingTool drawingTool = (DrawingTool) iter.next();
            drawingTool.reset();
        }
        iter = secondaryItems.iterator();
        while (iter.hasNext())
        {
            DrawingTool drawingTool = (DrawingTool) iter.next();
            drawingTool.reset();
        }

    }

    /**
     * Extends the first selected MeasureTool in primaryItems by a shifted copy, stepping one tenth
     * of the current value range. The copy is added, the original is reset, and nothing changes
     * when shifted returns null.
     */
    public void extendItem()
    {
    	MeasureTool item;
    	double step;
    	for (int i = 0; i < primaryItems.size(); i++)
    	{
    		if (primaryItems.get(i) instanceof MeasureTool)
    		{
    			item = (MeasureTool) primaryItems.get(i);
    			if (item.isSelected())
    			{
    				// Example in the linear mode: minValue 100 and maxValue 150 give a step of
    				// (150 - 100) / 10 = 5.
    				if (getScaleMode() == ChartContext.MODE_ALL)
    				{
    					step = ((maxValue - minValue) / 10);
    				}
    				else
    				{
    					// In the other scale mode the range is held as logarithms, so both bounds
    					// are taken back with exp before dividing. The base getScaleMode always
    					// returns MODE_ALL, so this branch is reached only through a subclass
    					// override.
    					step = (Math.exp(maxValue) - Math.exp(minValue)) / 10;
    				}
    				MeasureTool newItem = item.shifted(step);
    				if (newItem == null) return;
    				item.reset();
    				primaryItems.add(newItem);
    				return;
                }
            }
        }
    }

    protected List getItemsAt(int point)
    {
        // Collects the values of every dataset of every calculator at a data position, as Doubles
        // in calculator then dataset order. The list is empty when there are no calculators or
        // empty is set.
        List result = new ArrayList();

        if (calculators != null && !empty)
        {
            for (int i = 0; i < calculators.length; i++)
            {
                for (int k = 0; calculators[i] != null && k < calculators[i].
                    getData().length; k++)
                {
                    // Datasets can be shorter than the chart data, depending on the indicator's
                    // parameters, and are aligned to its end. Example: 100 bars and a dataset of
                    // 86 give dx = 14, so position 20 reads dataset index 6.
                    int dx = dataSource.getSize() - calculators[i].getData()[k].
                            size(); // depending on indicator's parameters

                    // Positions before the dataset's start are skipped; in the example, position
                    // 10 gives -4 and adds no value.
                    if (point - dx >=0)
                    {
                        double value = calculators[i].getData()[k].get(point - dx);
                        result.add(new Double(value));
                    }

                }
            }
        }
        return result;
    }

    /**
     * Returns level value formatted according to the chart's price step.
     *
     * @param value The representation to be formatted.
     * @return The formatted representation of a value as <code>String</code>.
     */
    public String formatValue(double value)
    {
        // Formats the number using the chart's threshold as the price step, so axis and tooltip
        // values follow the instrument's step.
        return Util.formatNumberWithStep(value,
                                         chart.getThreshold());
    }

    /**
     * Returns the data element index that appropriates for a time.
     *
     * @param time Time to search for.
     * @return Index of data element within the given time, -1 if none.
     */
    public int findIndex(long time)
    {
        // Returns the smallest bar index whose time is at or after the requested time, assuming
        // bar times ascend. It starts from a guess based on the average bar spacing and then walks
        // one bar at a time from that guess.
        if (!chart.hasData())
        {
            return -1; //to avoid an error on an empty chart
        }
        int result;
        long currentTime;
        long currentTime1;
        long timestep;
        int lastIndex = chart.getItemCount() - 1;
        long firstTime = chart.getTime(0);
        long lastTime = chart.getTime(lastIndex);

        // outside of the data range
        if ((time < firstTime) || (time > lastTime))
        {
            // Times before the first bar or after the last bar give -1.
            return -1;
        }

        // single element
        if (lastIndex < 1)
        {
            // Charts with a single bar also give -1, even when the time matches that bar.
            return -1;
        }

        result = 0;

        int count = chart.getItemCount();
        // The average spacing in milliseconds, reduced by 2. Example: bars from 0 to 99000 ms, 100
        // items: 99000 / 100 - 2 = 988, so time 50000 gives a first guess of 50000 / 988 = 50.
        timestep = (lastTime - firstTime) / count - 2;

        // A zero spacing means all bars share nearly one time, and the first index is returned.
        if (timestep == 0)
        {
            return 0;
        }
        // A guess past the last bar is clamped to the last index.
        if ((int) ((time - firstTime) / timestep) > lastIndex)
        {
            return lastIndex;
        }
        // The guess can land on either side of the answer; the two walks below correct it in the
        // right direction.
        int direction = (int) ((time - firstTime) / timestep);

        currentTime = chart.getTime(direction);

        result = direction;
        int rev = direction;

        // An exact hit at the guess is returned without walking.
        if (time == currentTime)
        {
            return direction;
        }
        // Walks back while earlier bars are still at or after the time. result always holds the
        // smallest such index found, so the walk returns the ceiling position, or index 0 when the
        // walk reaches the start.
        if (time < currentTime)
        {
            while (rev > 0)
            {
                rev--;
                currentTime1 = chart.getTime(rev);

                if (time > currentTime1)
                {
                    return result;
                }

                result = rev;
                currentTime = currentTime1;
            }

            return result;
        }

        // Walks forward to the first bar whose time is at or after the requested time; if it runs
        // out of bars, the last index is returned.
        while (rev < lastIndex)
        {
            rev++;
            currentTime1 = chart.getTime(rev);

            if (time <= currentTime1)
            {
                result = rev;
                currentTime = currentTime1;

                break;
            }

            result = rev;
            currentTime = currentTime1;
        }

        return result;
    }

    /**
     * Synchronized on this panel, the same monitor onEvent holds while subclasses process data
     * changes, so an export does not overlap a data update.
     */
    public synchronized Image renderImage()
    {
        BufferedImage image = null;
        if (dataSource.getSize() > 0)
        {
            // getSubimage shares its pixel data with backBuffer, so the markers and cursor lines
            // drawn below land in the buffer too. markDirty at the end makes the next paint redraw
            // the buffer.
            image = this.backBuffer.getSubimage(0, 0, this.backBuffer.getWidth(null), this.backBuffer.getHeight(null));

            if (chart.isTooltipHidden())
            {
                drawMarkers(image.createGraphics(), true);
            }

            drawCursorLines(image.createGraphics());
        }
        else
        {
            // Without data, a fresh image of the panel's size is used, which starts black, with
            // the no-data text centered on it.
            image = new  BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB);
            drawCenteredText(image.createGraphics(), formatter.getText(LabelKeys.NO_DATA), false);
        }

        markDirty();
        return image;
    }

    /**
     * Returns the dataModel.
     * @return Theme
     */
    public ColorScheme getDataModel()
    {
        return chart.getTheme();
    }

    /**
     * Returns the chart that holds this instance.
     *
     * @return This instance's source chart.
     */
    public ChartContext getChart()
    {
        return chart;
    }

    /**
     * Returns the "childIndex"th child of this indicator.
     *
     * @param childIndex Index of the child to be returned
     * @return The instance of the "childIndex"th child
     */
    public BaseIndicator getChildAt(int childIndex)
    {
        // Vector.elementAt throws for an index outside the list, so callers must pass a valid
        // position.
        return (BaseIndicator) children.elementAt(childIndex);
    }

    public Vector getChildren()
    {
        // Returns the live Vector, not a copy, so changes through it bypass the layout updates
        // done by addChild and the removal methods.
        return children;
    }


    /**
     * Returns the point of the row at the specified position.
     *
     * @param position Zero-based position of the row relative to top
     * @return The point for the series at the specified position
     */
    public abstract PlotPoint getRowAt(int position);

    /**
     * Returns the width of chart's plot area.
     *
     * @return width of the plot area
     */
    public int getPlotWidth()
    {
        // Example: a 600-pixel-wide panel with plotLeft 5 and rightGutter 55 gives a plot width of
        // 540.
        return (getSize().width - plotLeft - rightGutter);
    }

    /**
     * Returns the horisontal component of offset of plot point
     * relative to data series x coordinate.
     *
     * @return The x offset of marker for this series
     */
    public int getLeftOffset()
    {
        return leftOffset;
    }

    /**
     * Returns the vertical component of offset of plot point
     * relative to data series y coordinate.
     *
     * @return The y offset of marker for this series
     */
    public int getTopOffset()
    {
        return topOffset;
    }

    /**
     * returns the bounds of the plotting area.
     *
     * @return Rectangle instance of the bounds
     */
    public Rectangle getPlotBounds()
    {
        return plotBounds;
    }

    public boolean isSelectable()
    {
        return false;
    }
    /**
     * Returns copy of items in this indicator's list.
     *
     * @return Vector containing items in this indicator
     */
    public Vector getAllItems()
    {
        // A new Vector holding the secondary items first, then the primary ones, the same order
        // saveItems numbers them in. The items themselves are not copied.
        Vector v = new Vector(secondaryItems);
        v.addAll(primaryItems);
        return v;
    }

    /**
     * Returns the leftMargin.
     * @return int
     */
    public int getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * Returns the width of titles sidebar.
     * @return int
     */
    public int getPlotLeft()
    {
        return plotLeft;
    }

    /**
     * Returns the rightGutter.
     * @return int
     */
    public int getRightGutter()
    {
        return rightGutter;
    }

    /**
     * Returns minimum required size for this container.
     *
     * @return Dimension object specifying this container's minimal size.
     */
    @Override
    public Dimension getMinimumSize()
    {
        // Only the height is constrained; layouts may shrink the width to nothing.
        return new Dimension(0, minHeight);
    }


    /**
     * Returns minimum and maximum values for this indicator in the
     * current viewport.
     *
     * @return Range separated in a 2D double array
     */
    public double[] getDataRange()
    {
        // Scans every dataset between firstIndex and lastIndex - 1 and returns {min, max}. NaN
        // values fail both comparisons and are ignored.
        double[] v = new double[2];

        // Sentinel start values; when no value is seen they remain, and rescale detects them and
        // sets the scale to 0.
        v[0] = Double.MAX_VALUE;
        v[1] = Double.NEGATIVE_INFINITY;

        int size = dataSource.getSize();

        if (calculators != null)
        {
            for (int i = 0; i < calculators.length; i++)
            {
                Dataset[] datasets = calculators[i].getData();

                for (int k = 0; k < datasets.length; k++)
                {
                    Dataset ds = datasets[k];

                    if (ds == null || ds.size() == 0)
                	{
                        continue;
                    }

                    // The same end alignment as getItemsAt: chart index m reads dataset index m
                    // minus the difference in sizes.
                    int offset = size - ds.size();

                    // firstIndex and lastIndex are the values paintComponent takes from the
                    // chart's getStartTime and getEndTime; lastIndex itself is excluded.
                    for (int m = lastIndex - 1; m >= firstIndex; m--)
                    {
                        double value = ds.get(m - offset);

                        if (value < v[0])
                        {
                            v[0] = value;
                        }

                        if (value > v[1])
                        {
                            v[1] = value;
                        }
                    }
                }
            }
        }

        return v;
    }


    /**
     * Computes range between the specified index values for this indicator
     * and its child indicators.
     *
     * @param start The first visible index of the chart
     * @param end The last visible index of the chart
     * @return The range for this indicator and its children
     */
    public double[] computeRange(int start, int end)
    {
        // Temporarily substitutes the given span so getDataRange scans it, then restores this
        // panel's own indices afterward.
        int fIndex = firstIndex;
        int lIndex = lastIndex;
        firstIndex = start;
        lastIndex = end;
        double[] range = getDataRange();
        for (int iter = 0; iter < children.size(); iter++)
        {
            BaseIndicator sub = (BaseIndicator) children.elementAt(iter);
            // Children get the span assigned and keep it after this method returns, until the next
            // paint sets their indices again.
            sub.firstIndex = firstIndex;
            sub.lastIndex = lastIndex;

            double[] subRange = sub.getDataRange();

            if (subRange[0] < range[0])
            {
                range[0] = subRange[0];
            }
            if (subRange[1] > range[1])
            {
                range[1] = subRange[1];
            }
        }

        // Restoring the fields means calling this method does not disturb the visible range used
        // by the next paint.
        firstIndex = fIndex;
        lastIndex = lIndex;

        return range;
    }

    public abstract Vector getSubItems();

    /**
     * Returns the amount of free space that is reserved at the right of
     * a chart for future data points.
     *
     * @return Amount of free slots on the right of the chart.
     */
    public int getChartHeight()
    {
        // Returns the chart's count of extra slots, whatever the method's name suggests.
        return chart.getExtraSlots();
    }

    /**
     * Returns the data item count.
     *
     * @return Amount of data items
     */
    public int getCount()
    {
        return chart.getItemCount();
    }

    /**
     * Returns this indicator's scale mode that reflects the policy to render
     * it's own data points.
     */
    public int getScaleMode()
    {
        // The base class always reports MODE_ALL; subclasses may override it, which changes the
        // step calculation in extendItem.
        return ChartContext.MODE_ALL;
    }

    /**
     * Returns the scale currently specified.
     */
    public double getScale()
    {
        return scale;
    }

    /**
     * Returns this indicator's index.
     *
     * @return This indicator's index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Calculates pixel position of a data point with a given index:
     * plot offset + position of the item + half of the item width.
     *
     * @param index Index of the chart's data point
     * @return X coordinate of the chart's data point
     */
    public int getPixelX(int index)
    {
        // The cast applies to the item width before the halving, so the division is on integers.
        // Example: plotLeft 5, chart x 100 and item width 7 give 5 + 100 + 3 + 1 = 109.
        return plotLeft + chart.getPixelX(index) +
                       (int) chart.getItemWidth(index) / 2 + 1;
    }

    /**
     * True when any drawing item in either list is currently selected.
     */
    public boolean hasPendingItems() {
    	for (int i = 0; i < primaryItems.size(); i++)
        {
    		if (((DrawingTool) primaryItems.get(i)).isSelected())
            {
                return true;
            }
        }
    	for (int i = 0; i < secondaryItems.size(); i++)
        {
    		if (((DrawingTool) secondaryItems.get(i)).isSelected())
            {
                return true;
            }
        }
    	return false;
    }


	/**
     * Sets the second point of a restored item whose end lies outside the
     * data, snapping its offset to the price step where possible.
     */
    private void adjustTicks(DrawingTool dr, int i1, double v, int x1, double y1, double dy)
    {
        // Used by restoreItems for a type 3 item whose second time falls outside the data. It
        // picks the bar slot and price of the second point so that the price offset lands close to
        // the chart's price step.
        int i2 = -1;
        int slot;
        double shift;
        // When x1 is not zero, up to 21 candidate slots, and never more than x1, are tried; the
        // candidate whose offset (x1 - i2) * dy is closest to a multiple of the step wins.
        if (x1 != 0)
        {
            double step = chart.getThreshold();
            double threshold = step * 0.01;

            double result;

            double min = Double.MAX_VALUE;
            int best = -1;

            do
            {
                i2++;

                // result is the leftover of the offset's fractional part after dividing by the
                // step, so a value near 0 means the offset sits on the price grid.
                result = (x1 - i2) * dy;
                result = Math.abs((result - (int) result) % step);

                if (result > step * 5)
                {
                result = step - result;
                }

                if (result < min)
                {
                min = result;
                best = i2;
                }
            }
            while (i2 < x1 - 1 && i2 < 20);

            // The best candidate is used only if it is within 1% of a step. Otherwise the full
            // offset x1 * dy is applied at slot 0.
            if (min < threshold)
            {
                shift = (x1 - best) * dy;
                slot = best;
            }
            else
            {
                shift = x1 * dy;
                slot = 0;
            }
        }
        else
        {
                // For x1 equal to zero, the point goes to the last extra slot right of the data,
                // and the shift grows by dy per slot.
                slot = chart.getExtraSlots() - 1;
                shift = slot * dy;
        }

        double price;
        // The stored price v only decides the direction: above y1 the shift is added, otherwise it
        // is subtracted.
        if (v > y1)
        {
            price = y1 + shift;
        }
        else
        {
            price = y1 - shift;
        }

        dr.setBarIndex(1, slot);
        dr.setPrice(1, price);
    }

    /**
     * Restores this indicator's items from the specified map.
     *
     * @param source The object with serialized items
     * @param fromTime Time the relative positions are counted from
     */
    public void restoreItems(HashMap source, long fromTime)
    {
        // Each entry of source is one item's map under Integer keys 0 to size-1, as saveItems
        // produces them. An item's data list alternates time and price, first point first, and
        // times are turned into bar positions by findIndexWithin.
        int i, k;
        int count = source.size();
        HashMap item;
        int type;
        List data;
        int x1;
        double y1;

        // Nothing is restored until the chart has data, and in that case the items currently
        // present stay untouched.
        if (!chart.hasData() || dataSource.getSize() <= 0)
        {
        // do not restore items if chart is not ready
        return;
        }

        // Both lists are cleared first, so a restore replaces every existing item instead of
        // adding to it.
        secondaryItems.clear();
        primaryItems.clear();

        for (i = 0; i < count; i++)
        {
            // Keys are looked up in order from 0, so a map with gaps in its numbering does not
            // restore its later items.
            item = (HashMap) source.get(new Integer(i));
                type = ((Integer) item.get(ChartKeys.settingCode13)).intValue();

        // Item types the chart does not allow are skipped silently.
        if (!chart.isAllowedIndex(type))
             {
                continue;
             }

                DrawingTool dr;
                data = (List) item.get(ChartKeys.settingCode15);
                // Large stored values are absolute times; small ones are offsets from fromTime's
                // bar, as findIndexWithin explains.
                x1 = findIndexWithin(((Long) data.get(0)).longValue(), fromTime);
                y1 = ((Double) data.get(1)).doubleValue();
                // createItem already adds the new item to its list; it returns null, and the entry
                // is skipped, for unknown types or a missing first bar.
                dr = createItem(type, x1, y1);

                if (dr == null)
                {
                    continue;
                }

            // A color map selects the layout where any number of further points follow as time and
            // price pairs. Without it, the fixed layout in the switch below is read.
            HashMap colormap = (HashMap) item.get(ChartKeys.settingCode25);
            if (colormap != null)
            {
            int coordIndex = 1;

            // k starts at the second pair and stops while a price still follows the time. Example:
            // a data list of size 6 reads pairs at 2 and 4 into points 1 and 2.
            for (k = 2; k < data.size() - 1; k += 2)
            {
                int x2 = findIndexWithin(((Long) data.get(k)).longValue(),
                            fromTime);

                // For a type 3 item whose second time lies outside the data, the point is rebuilt
                // from the first point by adjustTicks, using the pair's price for direction and
                // the following entry as the per-slot shift, and no further pairs are read.
                if (x2 == -1 && type == 3 &&
                    data.size() > 4)
                {
                    adjustTicks(
                        dr, x2,
                        ((Double) data.get(k + 1)).doubleValue(),
                        x1, y1,
                        ((Double) data.get(k + 2)).doubleValue());
                    break;
                }
                else if (x2 == -1)
                {
                    // Any other item with a point outside the data is taken out of the list it was
                    // added to, kind 0 being the primary list.
                    if (dr.getKind() == 0)
                    {
                        primaryItems.remove(dr);
                    }
                    else
                    {
                        secondaryItems.remove(dr);
                    }
                }
                else
                {
                    // y1 is overwritten with each point's price, so later points do not rely on
                    // the first price.
                    y1 = ((Double) data.get(k + 1)).doubleValue();

                    dr.setBarIndex(coordIndex, x2);
                    dr.setPrice(coordIndex, y1);
                }

                coordIndex++;
            }

                dr.restoreColors(colormap);
            }
            else
            {
                int point;

                // Without a color map, types 3 to 5 carry exactly two points, with the second pair
                // at indices 2 and 3, and type 6 carries only a price.
                switch (type)
                {
                        case 3:
                        case 4:
                        case 5:

                            point = findIndexWithin(((Long) data.get(2)).longValue(),
                                                    fromTime);
                            if (point == -1)
                            {
                                if (dr.getKind() == 0)
                                {
                                    primaryItems.remove(dr);
                                }
                                else
                                {
                                    secondaryItems.remove(dr);
                                }
                                  continue;
                            }

                            double valuem = ((Double) data.get(1)).doubleValue();
                            double dy = tickSizeFor(valuem);

                            // snap to the price step
                            if (dy != 0.0)
                            {
                                // Snaps to the tick grid. Example: 1.23456 gets a tick of 0.001
                                // from tickSizeFor, and Math.round(1234.56) * 0.001 gives 1.235.
                                valuem = Math.round(valuem / dy) * dy;
                            }
                            dr.setPrice(0, valuem);

                            y1= ((Double) data.get(3)).doubleValue();
                            if (dy != 0.0)
                            {
                                y1= Math.round(y1 / dy) * dy;
                            }
                            dr.setBarIndex(1, point);
                            dr.setPrice(1, y1);

                            // Without the entry under settingCode14 the item keeps the colors it
                            // was created with; with it, a default color map is applied below.
                            if ((ArrayList) item.get(ChartKeys.settingCode14) == null)
                {
                                break;
                            }

                // A single default color with the standard outline and fill styles, passed through
                // the item's own restoreColors.
                HashMap m = new HashMap();
                ArrayList cs = new ArrayList();
                cs.add(DrawingTool.DEFAULT_COLOR);
                    m.put(ChartKeys.settingCode200, cs);
                    m.put(ChartKeys.settingCode201, DrawingTool.OUTLINE_STYLE);
                    m.put(ChartKeys.settingCode202, DrawingTool.FILL_STYLE);
                            dr.restoreColors(m);
                            break;

                        // A horizontal line needs only its price, snapped to the same tick grid as
                        // the others.
                        case 6:
                            valuem = ((Double) data.get(1)).doubleValue();
                            dy = tickSizeFor(valuem);
                            if (dy != 0.0)
                            {
                                valuem = Math.round(valuem / dy) * dy;
                            }
                            dr.setPrice(0, valuem);
                            break;

                        default:
                            break;
                    }

            }
        }
        // One repaint after all items are rebuilt, instead of one per item.
        repaint();
    }

    /**
     * Sets color properties of the DrawingItems in the specified settings HashMap.
     *
     * @param settings A HashMap to restore colors from
     */
    public void restoreSettings(HashMap settings)
    {
        // Colors are applied only when the chart reports being visible for the given key.
        if (!chart.isVisibleFor(xorDecode("")))
        {
            return;
        }

        // Settings without a color entry, or with one that is not a HashMap, leave the current
        // colors unchanged.
        Object colors = settings.get(ChartKeys.colorsKey);

        if (colors == null)
        {
            return;
        }

        if (colors instanceof HashMap)
        {
            restoreState(((HashMap) settings.get(ChartKeys.colorsKey)));
        }
    }

    protected boolean hasDirtyChild()
    {
        // Checks this panel and its direct children only; grandchildren are not consulted.
        boolean flag = this.needsRepaint;
        if (!flag)
        {
            for (int i = 0; i < children.size(); i++)
            {
                flag = ((BaseIndicator)children.elementAt(i)).needsRepaint;
                if (flag)
                {
                    break;
                }
            }
        }

        return flag;
    }

    protected boolean prepareBuffer()
    {
        // The size recorded here is the one every later step of this paint uses, so a resize
        // during painting does not mix two sizes.
        this.lastSize = getSize();

        // A stale or missing buffer is recreated at the current size and forces a full redraw;
        // this is the path the first paint takes.
        if (this.backBuffer == null || this.bufferStale)
        {
            if (this.backBuffer != null)
            {
                this.backBuffer.flush();
                this.backBuffer = null;
            }

            // The previous image is flushed first so its resources are released before the new
            // full-size buffer is allocated.
            this.backBuffer = (BufferedImage)createImage(this.lastSize.width,
                this.lastSize.height);

            WeakReference backBufferReference = new WeakReference(this.backBuffer);
            this.bufferStale = false;
            return true;
        } else {
            // Otherwise a redraw is needed when this panel, any direct child or the chart asks for
            // one; false lets paintComponent reuse the cached buffer.
            boolean rebuild = this.backBuffer == null || this.hasDirtyChild() ||
                this.chart.isNeedsRepaint();
            if (rebuild)
            {
                // Flags are cleared as soon as the decision is made, so any change that arrives
                // while drawing marks the panel dirty again for the next paint.
                this.needsRepaint = false;
                for (int i = 0; i < this.children.size(); i ++) {
                    ((BaseIndicator) this.children.elementAt(i)).needsRepaint = false;
                }
            }

            return rebuild;
        }
    }

    /**
     * Plots the chart indicator and its children on chart panel.
     * The main method. Calls overriden methods (e.g. paintData).
     * @see #paintData
     *
     * @param g A platform-dependent graphics object
     */
    @Override
    public void paintComponent(Graphics g)
    {
        // Layout, value scaling and drawing items are rendered into backBuffer only when
        // prepareBuffer asks for it; otherwise the cached image is reused and only the overlays
        // are redrawn on the screen.
        boolean rebuild = prepareBuffer();

        // A panel without area draws nothing, although prepareBuffer has already recorded the
        // size.
        if (this.lastSize.height <= 0 || this.lastSize.width <= 0) return;

        Graphics2D gr = (Graphics2D) g;

        // The screen is painted first so that nothing from the previous frame shows around the
        // buffer.
        paintBackground(gr);

        // startIndex and endIndex are the visible positions in pixels order, while the values from
        // getStartTime and getEndTime become firstIndex and lastIndex, which getDataRange and the
        // line drawers use to index data.
        startIndex = chart.getStartIndex();
        endIndex = chart.getEndIndex();

        firstIndex = chart.getStartTime();
        lastIndex = chart.getEndTime();

        // Children must receive the range before any child's data range is computed or its data
        // painted.
        for (int iter = 0; iter < children.size(); iter++)
        {
            ((BaseIndicator) children.elementAt(iter)).firstIndex = firstIndex;
            ((BaseIndicator) children.elementAt(iter)).lastIndex = lastIndex;

            ((BaseIndicator) children.elementAt(iter)).startIndex = startIndex;
            ((BaseIndicator) children.elementAt(iter)).endIndex = endIndex;
        }

        String message;

        // Fast path: the buffer is copied unchanged. Only when there is plottable data are the
        // markers, buttons, rubber band and cursor lines redrawn on top, because those change with
        // the mouse without a rebuild.
        if (!rebuild) {

            // Both branches copy the buffer; only the second adds the overlays, whose failures are
            // swallowed so a bad value cannot stop the frame.
            if (chart.isNoData() || !chart.hasData() || empty || startIndex >= endIndex || plotBounds.width <= 1 || plotBounds.height <= 1) {
                gr.drawImage(this.backBuffer, 0, 0, this);
            }
            else {
                gr.drawImage(this.backBuffer, 0, 0, this);
                drawBackground(gr);
                if (chart.isTooltipHidden()) {
                    try {
                        drawMarkers(gr, false);
                    }
                    catch (Exception e) {
                    }
                    drawButtons(gr);
                }
                drawSelection(gr);
                try {
                    drawCursorLines(gr);
                }
                catch (Exception e) {
                }
            }

            gr.dispose();
            return;
        }

        // Recomputes the static row height on every rebuild: 13 pixels when tooltips are hidden
        // and title rows are drawn, 0 otherwise.
        if (this.chart.isTooltipHidden()) this.rowHeight = 13; else this.rowHeight = 0;

        // The alternate button shows the up icon while a row is selected and the down icon
        // otherwise. iconCache is static, so the change applies to every panel's buttons.
        if ((this.chart.getSelectedRow() < 0) && !iconCache.get(iconKeyAlt).equals(downIcon)) {
            iconCache.put(iconKeyAlt, downIcon);
        } else if ((this.chart.getSelectedRow() >= 0) && !iconCache.get(iconKeyAlt).equals(upIcon)) {
            iconCache.put(iconKeyAlt, upIcon);
        }

        // Example: rowHeight 13 and one child with a 13-pixel row put the plot's top at 13 + 2 +
        // 13 = 28.
        setTopY(getContentHeight());

        // Example: a 600 by 300 panel with plotLeft 5, rightGutter 55, topY 28 and bottomMargin 15
        // gives a plot at (5, 28) of 540 by 257.
        if ((this.lastSize.height - this.topY - this.bottomMargin > 0) && (this.lastSize.width - this.rightGutter - this.plotLeft > 0)) {
            setPlotBounds(new Rectangle(this.plotLeft, this.topY, this.lastSize.width - this.plotLeft - this.rightGutter, this.lastSize.height - this.topY - this.bottomMargin));

        } else {
            // A 1 by 1 placeholder keeps plotBounds non-null when the panel is too small; the
            // drawing branch below needs both sides above 1, so only the message is drawn.
            setPlotBounds(new Rectangle(this.plotLeft, this.topY, 1, 1));

        }

        // The message is chosen in priority order: the data source's ready state first, then
        // missing data, empty indicator and an empty visible range.
        message = "";

        // When the range reports ready with a count of 0, 1 or 2, the corresponding state text is
        // shown.
        SourceStatus view = this.chart.getRange();
        if ((view.isReady()) && (0 == view.getCount())) {
            message = formatter.getText(LabelKeys.STATE_ZERO);
        } else if ((view.isReady()) && (2 == view.getCount())) {
            message = formatter.getText(LabelKeys.STATE_TWO);
        } else if ((view.isReady()) && (1 == view.getCount())) {
            message = formatter.getText(LabelKeys.STATE_ONE);
        } else if (!chart.hasData()) {
            message = formatter.getText(LabelKeys.NO_DATA);
        } else if (chart.isNoData()) {
            message = "";
        } else if (empty) {
            message = formatter.getText(LabelKeys.EMPTY);
        } else if (startIndex >= endIndex || this.lastSize.width - this.rightGutter - this.plotLeft <= 1) {
            message = formatter.getText(LabelKeys.OUT_OF_RANGE);
        }

        // Everything up to the overlays is drawn into the buffer, so the fast path can reuse it.
        Graphics2D dbg = (Graphics2D) this.backBuffer.createGraphics();


        paintBackground(dbg);

        // Same condition as the fast path's drawing branch, now also using the freshly computed
        // plot bounds.
        if (!this.chart.isNoData() && this.chart.hasData() && !this.empty && this.startIndex < this.endIndex && plotBounds.width > 1 && plotBounds.height > 1) {
            try {
                // rescale must run before the grid and series, since both use minValue, maxValue
                // and scale. onBeforePaint lets subclasses update their state first.
                onBeforePaint();
                rescale();

                // The histogram uses the same value range as the plot, because rescale has just
                // passed it to the overlay through setRange.
                if (chart.isReversed()) {
                    Rectangle  bounds = new Rectangle(leftMargin, this.topY,
                                                      this.plotLeft - leftMargin - rightMargin,
                                                      this.lastSize.height - this.topY -
                                                      this.bottomMargin);

                    if (overlay instanceof HistogramPlot) {
                        ((HistogramPlot) overlay).
                                setScaleMode(this.chart.getMode());
                    }
                    overlay.drawHistogram(dbg, this.chart.getTheme(), bounds, this.firstIndex, this.lastIndex);
                }

                // The grid is drawn before the time labels, so the labels' vertical lines sit on
                // top of it.
                drawGrid(dbg);
                drawDateLabels(dbg);

                // Intervals are in seconds, 86400 being one day: intraday charts get dotted lines
                // at day changes, daily charts a line every month, and longer intervals one every
                // twelve months.
                if (this.chart.getInterval() < 86400) {
                    drawDividers(dbg);
                } else {
                    if (this.chart.getInterval() == 86400) {
                        drawYearMarkers(dbg, 1);
                    } else {
                        drawYearMarkers(dbg, 12);
                    }
                }

                dbg.setColor(chart.getColor((short) 3));
                dbg.drawRect(plotBounds.x, plotBounds.y, plotBounds.width,
                                             plotBounds.height);

            } catch(Exception e){
        	      e.printStackTrace();
                }

            // Items and series are clipped to the inside of the frame, so they never overwrite the
            // border.
            dbg.clipRect(plotBounds.x + 1, plotBounds.y + 1,
                         plotBounds.width - 1, plotBounds.height - 1);

            // Antialiasing and a 2-pixel stroke then apply to every item and series drawn below.
            if (this.chart.isShowValues()) {
                dbg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                dbg.setStroke(new BasicStroke(2.0F));
            }

            // Secondary items are painted before the series and so appear underneath them;
            // drawItems paints primary items after the series.
            for (int k2 = 0; k2 < this.secondaryItems.size(); k2++) {
                ((DrawingTool) this.secondaryItems.get(k2)).paint(dbg);
            }

            try {
                // This panel's series first, then each child's into the same buffer with the
                // shared scale; an exception here is printed and the rest of the frame still
                // completes.
                paintData(dbg);
                for (int j = 0; j < children.size(); j++) {
                    ((BaseIndicator) children.elementAt(j)).paintData(dbg);
                }

            } catch (Exception ex) {
            	ex.printStackTrace();
            }

            // Primary drawing items go last, over all series.
            drawItems(dbg);

            dbg.setClip(0, 0, this.lastSize.width, this.lastSize.height);

            // Only the focused row shows its title in the bottom right corner.
            if (equals(this.chart.getFocusedRow())) {
                drawTitle(dbg);
            }

            // After the copy, the overlays go to the screen only, so the cached buffer stays free
            // of mouse-dependent marks.
            gr.drawImage(this.backBuffer, 0, 0, this);
            dbg.dispose();
            drawBackground(gr);

            if (this.chart.isTooltipHidden()) {
                try {
                    drawMarkers(gr, false);
                } catch (Exception e) {    
                	e.printStackTrace();
                }
                drawButtons(gr);

            }

            drawSelection(gr);

            try {
                // Cursor lines are drawn only while the chart has a hovered position.
                if(this.chart.getHoveredIndex() != -1)
                drawCursorLines(gr);
            } catch (Exception e) {
            	e.printStackTrace();
            }

            gr.dispose();
            g.dispose();
        } else {
            // Without plottable data, the buffer gets the buttons, the plot frame and the chosen
            // message instead of series.
            if(this.chart.isTooltipHidden()) drawButtons(dbg);

           dbg.setColor(chart.getColor((short) 3));
           dbg.drawRect(plotLeft, topY, plotBounds.width, plotBounds.height);

            drawCenteredText(dbg, message, false);

Rectangle rectangle;

// In the reversed layout, the histogram strip shows an empty frame so the layout does not jump
// when data arrives.
if (this.chart.isReversed()) {
            rectangle = new Rectangle(leftMargin, this.topY, this.plotLeft -
                                      leftMargin - rightMargin, this.lastSize.height -
                                      this.topY - this.bottomMargin);


            this.overlay.drawEmptyFrame(dbg, rectangle, this.chart.getTheme());
        }
            gr.drawImage(this.backBuffer, 0, 0, this);
            dbg.dispose();
            gr.dispose();
            g.dispose();
        }
    }


    /**
     * Draws the time labels below the plot for intraday intervals.
     */
    protected void drawDateLabels(Graphics2D g) {
        // Interval 0 gets per-bar time labels, intervals of one day or more get date labels, and
        // everything else uses the intraday logic below.
        if (chart.getInterval() == 0)
	    {
	    	drawMinuteLabels(g);
	        return;
	    }
	    else if (chart.getInterval() >= 86400)
	    {
	        drawMonthLabels(g, chart.getInterval());
	        return;
	    }

	    boolean skipLabel = false;

	    // Pixel span of the visible bars plus two chart scale units, used to estimate how much
	    // time one label's width covers.
	    int tickCount = (int) (getPixelX(endIndex - 1) - getPixelX(startIndex) +
	                           2 * chart.getScale());
	    long lastX = getPixelX(startIndex) - labelWidth;

	    // Seconds covered by the visible bars.
	    double interval
	        = (endIndex - startIndex) * chart.getInterval();

        g.setFont(Util.mediumFont);

	    // Falls back to the largest step when no smaller candidate fits.
	    long stepLabel = minorSteps[minorSteps.length - 1];
	    // Example: 100 visible one-minute bars (6000 s) over 600 pixels with labelWidth 80 give
	    // 800 s per label; the first step of at least 800 s and 60 s is 900.
	    double lab = (double) interval / tickCount * labelWidth;

	    // if data update interval is big calculate specific range
	    for (int i = 0; i < minorSteps.length - 1; i++)
	    {
	        if (minorSteps[i] >= lab)
	        {
	        if (minorSteps[i] >= chart.getInterval())
	        {
	        stepLabel = minorSteps[i];

	        break;
	        }
	    }
	    }

	    // The step becomes a count of bars: 900 / 60 = 15, so labels go on bars whose number since
	    // the epoch, in interval units, is a multiple of 15.
	    stepLabel = stepLabel / chart.getInterval();

	    long timestep = chart.getInterval() * 1000;

	    for (int i = startIndex; i < endIndex; i++)
	    {

	        Quote quote = chart.getDataItem(i);
	        // The bar's number counted in intervals since the epoch; multiples of stepLabel mark
	        // label positions.
	        long label = chart.getTime(i) / timestep;

	        // Without filled gaps, time can jump across a multiple of the step. The look-ahead
	        // then labels whichever of the two bars is nearer to the skipped multiple, provided
	        // both bars fall on the same day.
	        if (!(this.chart.isFillGaps()))
	        {
	            if (!skipLabel && !(i >= dataSource.getSize() - 1))
	            {
	                Quote quoteNext
	                    = chart.getDataItem(i + 1);
	                long labelNext = chart.getTime(i + 1) / timestep;

	                // The next bar's remainder being smaller than this one's means the sequence
	                // wrapped past a multiple between the two bars.
	                if ((labelNext % stepLabel) != 0 &&
	                    (labelNext % stepLabel < label % stepLabel))
	                {
	                    if ((labelNext % stepLabel) != 0 &&
	                        (quote.getDay() == quoteNext.getDay()))
	                    {
	                        // Example: step 15, this bar's remainder 13 and the next one's 4: 15 -
	                        // 13 = 2 < 4, so this bar is nearer. Setting i back revisits it with
	                        // skipLabel set, which forces its label; otherwise the next bar is
	                        // forced.
	                        if ((stepLabel - label % stepLabel) < (labelNext %
	                            stepLabel))
	                        {
	                                skipLabel = true;
	                                i--;
	                                continue;
	                        }
	                        else
	                        {
	                            skipLabel = true;
	                            continue;
	                        }
	                    }
	                }
	            }
	        }

	        // Unless forced by the look-ahead, only bars on a multiple of the step get a label.
	        if (!skipLabel && (label % stepLabel != 0))
	        {
	            continue;
	        }

	        // A label closer than labelWidth to the previous one is dropped, and the forcing flag
	        // is reset either way.
	        if (lastX + labelWidth > getPixelX(i))
	        {
	            skipLabel = false;
	            continue;
	        }
	        else
	        {
	            skipLabel = false;
	        }

	        lastX = getPixelX(i);

	        if ((i < startIndex) || (i > endIndex - 1))
	        {
	            continue;
	        }

	        String txt = getLabelParts(i)[1];
	        // Drops the last five characters of the date part and the last three of the time part,
	        // joined with a space.
	        drawLabel(g, i, getLabelParts(i)[0].substring(0, getLabelParts(i)[0].length() - 5) + " " + txt.substring(0, txt.length() - 3));
	    }
	}

	private void drawMinuteLabels(Graphics2D g)
	{

	    // Used for interval 0, where bars have no fixed spacing: the seconds per label are
	    // estimated from the average gap between all bars times the visible bar count.
	    int tickCount = (int) (getPixelX(endIndex - 1) - getPixelX(startIndex) +
                               2 * chart.getScale());

	    // Scanning starts at bar 0, and the visible range is filtered only afterward, so the
	    // chosen label positions do not depend on where the view starts.
	    long lastX = getPixelX(0) - labelWidth;
	    long timestep, interval;
	    long firstTime = chart.getTime(0);
	    long lastTime = chart.getTime(dataSource.getSize() - 1);

	    // Example: 1000 bars spanning 2000 s with 101 visible give 2000 / 1000 * 101 = 202 s.
	    interval
	        = (long) ((double) ((lastTime - firstTime) / 1000) /
	                  dataSource.getSize() * (endIndex - startIndex + 1));

	    long currentTime = chart.getTime(0);
	    calendar.setTimeInMillis(currentTime);
	    int lastMinute = calendar.get(Calendar.MINUTE);
	    int lastSecond = (calendar.get(Calendar.SECOND) / 10) * 10;

	    tempCalendar.clear();

	    g.setFont(Util.mediumFont);

	    // Seconds per label width; steps smaller than this would crowd the labels.
	    int i = (int) ((double) interval / tickCount * labelWidth);

	    int j;
	    // Finds the first majorSteps entry not below i, stopping at the last entry; i = 40 gives
	    // 60.
	    for (j = 0; i > majorSteps[j] && j < majorSteps.length - 1; j++)
	    {
	        ;
	    }

	    timestep = majorSteps[j];

	    int l = 0;
	    String label = "";

	    calendar.setTimeInMillis(0);

	    for (j = 0; j < dataSource.getSize(); j++)
	    {
	        currentTime = chart.getTime(j);

	        calendar.setTimeInMillis(currentTime);
	        // Steps of a minute or more label the first bar of a new minute whose second of the
	        // hour count divides by the step. A step of 300 labels minutes 0, 5, 10 and so on.
	        if (timestep >= 60)
	        {
	            if ((lastMinute != calendar.get(Calendar.MINUTE))
	                &&
	                ((calendar.get(Calendar.MINUTE) * 60) %
	                 timestep == 0) &&
	                lastX + labelWidth <= getPixelX(j))
	            {
	                lastX = getPixelX(j);

	                lastMinute = calendar.get(Calendar.MINUTE);
	                lastSecond = (calendar.get(Calendar.SECOND) / 10) * 10;
	            }
	            else
	            {
	                continue;
	            }

	        }
	        else
	        {
	            // Shorter steps label a bar whose seconds divide by the step, or the first bar of
	            // a new ten-second block whose start divides by the step, subject to the same
	            // spacing test.
	            if (((calendar.get(Calendar.SECOND) % timestep == 0) ||
	                 (!((lastSecond == (calendar.get(Calendar.SECOND) / 10) * 10)
	                    &&
	                    (lastMinute == calendar.get(Calendar.MINUTE)))
	                  && (((calendar.get(Calendar.SECOND) / 10) * 10) %
	                      timestep == 0)))
	                && lastX + labelWidth <= getPixelX(j))
	            {
	                lastX = getPixelX(j);
	                lastMinute = calendar.get(Calendar.MINUTE);
	                lastSecond = (calendar.get(Calendar.SECOND) / 10) * 10;
	            }
	            else
	            {
	                continue;
	            }
	        }

	        // Out-of-view bars still move lastX above, which keeps the spacing consistent, but are
	        // not drawn.
	        if ((j < startIndex) || (j > endIndex - 1))
	        {
	            continue;
	        }

	        // Keeps the whole time part here, unlike the intraday labels, which trim it.
	        label = getLabelParts(j)[0].substring(0, getLabelParts(j)[0].length() - 5) + " " + getLabelParts(j)[1];
	        drawLabel(g, j, label);
	    }
	}

	private void drawMonthLabels(Graphics2D g, int interval)
	{
	    // Date labels for daily and longer bars: lab starts as the number of bars one label width
	    // covers, and is then turned into a day or month step.
	    int tickCount = (int) (getPixelX(endIndex - 1) - getPixelX(startIndex) +
	                           2 * chart.getScale());
	    int xLabel = getPixelX(0) - labelWidth;
	    long dataInterval = (long) ((endIndex - startIndex) *
                                    chart.getInterval());
	    // Example: 250 visible daily bars over 500 pixels with labelWidth 80 give 250 / 500 * 80 =
	    // 40 bars per label.
	    double lab = (double) dataInterval / tickCount * labelWidth /
	                 chart.getInterval();

	    boolean filter = false;

	    calendar.clear();
	    tempCalendar.clear();

        g.setFont(Util.mediumFont);

	    int num;
	    int[] steps;
	    boolean byDays;

	    // Above 15 bars per label, bars are converted to months: 28 per month for weekly or longer
	    // bars, 29 with filled gaps, 22 otherwise. The example's 40 bars give 40 / 22, about 1.8
	    // months.
	    if (lab > dayBreaks[dayBreaks.length - 1])
	    {
	        if (chart.getInterval() >= 604800)
	        {
	            lab /= 28;
	        }
	        else if (chart.isFillGaps())
	        {
	            lab /= 29;
	        }
	        else
	        {
	            lab /= 22;
	        }

	        steps = monthBreaks;
	        byDays = false;
	    } else
	    {
	        // A bar interval of exactly 29 days always uses month steps.
	        if (interval == 60 * 60 * 24 * 29)
	        {
	            steps = monthBreaks;
	            byDays = false;
	        }
	        else
	        {
	            steps = dayBreaks;
	            byDays = true;
	        }
	    }

	    // Rounds lab up to the first allowed step; 1.8 months becomes 2, so labels fall where the
	    // one-based month number is even. A lab above every step stays as computed.
	    for (int k = 0; k < steps.length; k++)
	    {
	        if (!(lab > steps[k]))
	        {
	            lab = steps[k];
	            break;
	        }
	    }

	    // With filled gaps, the loop runs over the chart's entries instead of the data set's bars.
	    if (!(this.chart.isFillGaps()))
	    {
	        num = dataSource.getSize();
	    } else
	    {
	        num = chart.getEntries().size();
	    }

    // Weekly bars with day steps divide the step by 7 and add 1; a step of 10 days becomes 2.
    if ((interval == 604800) && byDays)
	    {
	        lab = ((long) (lab / 7)) + 1;
	    }

	    for (int i = 0; i < num; i++)
	    {
	        long currentTime = chart.getTime(i);
	        calendar.setTimeInMillis(currentTime);

	        // Each bar is compared with the previous one; the first bar is compared with a time
	        // one interval earlier, so it counts as a change when it starts a new month.
	        if (i != 0)
	        {
	            tempCalendar.setTimeInMillis(chart.getTime(i - 1));
	        }  else
	        {
            tempCalendar.setTimeInMillis(calendar.getTimeInMillis() -
	                (interval * 1000L));
	        }

	        if (!byDays)
        {
	            // Month steps label the first bar of a month whose number divides by the step;
	            // steps over 12 months also test the year against the step in years.
	            if (((calendar.get(Calendar.MONTH) !=
	                  tempCalendar.get(Calendar.MONTH))
	                 && ((calendar.get(Calendar.MONTH) + 1) % (int) lab == 0))
	                ||
	                ((lab > 12) &&
	                 ((calendar.get(Calendar.YEAR) % (lab / 12.0)) *
	                  12) % lab == 0))
	            {
	                filter = true;
	            }
	        } else
	        {
            // Day steps label bars whose date divides by the step, plus late-February dates just
            // short of the next multiple, which would otherwise be skipped because the month ends
            // early.
            if (((calendar.get(Calendar.MONTH) !=
                      tempCalendar.get(Calendar.MONTH))
	                     && ((calendar.get(Calendar.DATE) % lab) == 0))
                    ||
                    ((calendar.get(Calendar.DATE) % lab) == 0) ||
                    ((calendar.get(Calendar.MONTH) == 1) &&
                    (calendar.get(Calendar.DATE) > 25) &&
                    ((lab - calendar.get(Calendar.DATE) % lab) < 3)))
            {
                    filter = true;
            }
        }

	        if (filter)
	        {
	            filter = false;
	        }
	        else
	        {
	            continue;
	        }

	        // Labels closer than labelWidth to the last drawn one are skipped; xLabel also starts
	        // one label width left of bar 0.
	        if (xLabel + labelWidth <= getPixelX(i))
	        {
	            xLabel = getPixelX(i);
	        }
	        else
	        {
	            continue;
	        }


	        if ((i < startIndex) || (i > endIndex - 1))
	        {
	            continue;
	        }

	        String txt = getLabelParts(i)[0];
	        drawLabel(g, i, txt);
	    }
	}

	private void drawLabel(Graphics2D g, int position, String label)
	{
	    // Style 2 draws single-pixel dots every 3 pixels down the plot, style 1 a solid line, and
	    // other styles only the text.
	    if (chart.getStyle() == 2) {
	        g.setColor(chart.getColor((short) 3));
	        drawDottedLine(g, getPixelX(position), topY + 1,
                           topY + plotBounds.height, 3, 0);
	    } else if (chart.getStyle() == 1) {
	        g.setColor(chart.getColor((short) 3));
	        g.drawLine(getPixelX(position), topY + 1,
                       getPixelX(position),
                       topY + plotBounds.height - 1);
	    }

	    g.setColor(chart.getColor((short) 1));

	    // The text is centered under the bar and placed one font height below the plot's bottom
	    // edge.
	    g.drawString(label,
                     getPixelX(position) -
                     g.getFontMetrics().stringWidth(label) /
	                 2, topY + plotBounds.height + g.getFontMetrics().getHeight());
	}


    private int getContentHeight()
    {
        // Two pixels below this panel's title row, plus one row per child; the same sum addChild
        // uses.
        int h = BaseIndicator.rowHeight + 2;

        for (int i = 0; i < children.size(); i++)
        {
            h += ((BaseIndicator) children.elementAt(i)).getRowHeight();
        }

        return h;
    }


    private void drawMarkers(Graphics2D g, boolean checkFont)
    {
        // Draws the title row with the selected bar's values for this panel and each non-empty
        // child, stacked downward, then moves topY below the last row drawn.
        if (!chart.isActive())
    	{
        	return;
    	}
        BaseIndicator child;
        int y;
        int wordLength = 0;
        int width;
        int select = chart.getSelectedPosition();
        g.setFont(Util.mediumFont);
        // Baseline of the first row, 11 with 13-pixel rows.
        y = BaseIndicator.rowHeight - 2;
        // Text starts after the button slots, 13 pixels each.
        width = this.iconRows * 13;

        // Nothing is drawn when the chart has no data or no selected position.
        if ((dataSource.getSize() <= 0) || (select == -1))
        {
            return;
        }

        // measureRow returns the row's width in rint[0] and its baseline in rint[1], or null when
        // it draws nothing.
        int[] rint = measureRow(g, select,
                                     this.leftMargin + width, y);
        if (rint[0] > wordLength)
            wordLength = rint[0];

            g.setFont(Util.mediumFont);
            for (int iter = 0; iter < children.size(); iter++)
            {
                if (rint != null && rint.length == 2)
                {
                    // The next row's baseline is one row below the last one returned, or, without
                    // a baseline, one row below the running y.
                    y = rint[1] + BaseIndicator.rowHeight;
                }
                else
                {
                    y = y + BaseIndicator.rowHeight;
                }

                // Only on-screen painting moves the children's buttons to their rows; exports pass
                // true and leave them where they are.
                if (!checkFont)
                {
                    child = ((BaseIndicator) children.elementAt(iter));
                    child.buttonIcons = child.createButtons(new Integer[]
                        {iconKeyBase, iconKeyHover}, leftMargin, y + 4 - 12 -
                        2);
                }

                child = ((BaseIndicator) children.elementAt(iter));
                if (!child.empty)
                {
                    width = child.iconRows * 13;
                    rint = child.measureRow(g, select,
                                                 this.leftMargin + width, y);
                    if (rint != null && rint[0] > wordLength)
                    {
                        wordLength = rint[0];
                    }
                    else if (rint == null)
                    {
                        // A child that drew nothing gives its row back, so the rows below move up.
                        y = y - BaseIndicator.rowHeight;
                    }
                }
            }

        // The plot's top edge follows the last row plus 4 pixels; setTopY pushes the same value to
        // the children.
        if (rint != null && rint.length == 2)
        {
            setTopY(rint[1] + 4);
        }
        else
        {
            setTopY(y + 4);
        }
    }

    /**
     * Plots the data represented by this indicator.
     */
    protected abstract void paintData(Graphics2D g);

    /**
     * Returns y coordinate to plot the specified value.
     *
     * @param value Double series value data element.
     * @return The height of the chart that fits value.
     */
    public int valueToY(double value)
    {
        // Example: topY 28, plot height 257, offset 0, minValue 100 and scale 5 put value 110 at
        // 28 + 256 - 50 = 234; minValue lands on the plot's bottom pixel row.
        return topY +
                   (plotBounds.height - offset - 1
                      - (int) Math.round((value - minValue) * scale));
    }

    /**
     * Identity transform for PriceSeries.
     *
     * @param value The value to be transformed
     * @return The transformed value
     */
    public double identityScale(double value)
    {
        // Subclasses may override it to transform prices; createItem applies it to the prices of
        // the analytic tools before they are built.
        return value;
    }

    public long getTimeAt(int position)
    {
        long time = chart.getTime(position);
        return time;
    }

    public Bar getQuote(int position)
    {
        Bar quote = chart.getDataItemAt(position);
        return quote;
    }


    /**
     * Removes the child with a specified index.
     *
     * @param index The child to be removed
     * @return True if the child has been removed, false otherwise
     */
    public boolean removeChildByKey(int index)
    {
        // Removes the first child with the given index, then re-lays out the remaining children
        // and stacks their buttons above the plot.
        this.needsRepaint = true;
        // Returning right after the removal ends the enhanced for loop before its iterator is used
        // again on the changed Vector.
        for (BaseIndicator series: (Vector<BaseIndicator>) children) {
        	if (series.getIndex() == index) {
        		children.remove(series);
        		// The plot moves up by one row, and its bounds are rebuilt from the panel's
        		// current size.
        		topY -= BaseIndicator.rowHeight;

        		setPlotBounds(new Rectangle(plotLeft, topY,
                                            getSize().width - plotLeft -
                                            rightGutter,
                                            getSize().height - topY -
                                            bottomMargin));

        		for (int i = 0; i < children.size(); i++)
        		{
        			BaseIndicator ind = (BaseIndicator) children.elementAt(i);
        			ind.topY = topY;
    	            ind.bottomMargin = bottomMargin;
    	            ind.plotLeft = plotLeft;
        			ind.rightGutter = rightGutter;
        			ind.indent = indent;
        			ind.offset = offset;
        			ind.plotBounds = plotBounds;
        			// Buttons stack upward from topY. Example: topY 41, rowHeight 13 and two
        			// children left put them at 41 - 26 - 1 = 14 and 41 - 13 - 1 = 27.
        			ind.buttonIcons = createButtons(new Integer[]
                        {iconKeyBase, iconKeyHover}, leftMargin,
                        topY - BaseIndicator.rowHeight * (children.size() - i) -
                        1);
        		}
        		repaint();
        		return true;
        	}
        }
        return false;
    }

    private BaseIndicator findChild(int index)
    {
        for (BaseIndicator child: (Vector<BaseIndicator>) children) {
            // Matches on the index given at construction, not on the position in the list.
            if (child.index == index) {
                return child;
            }
        }
        return null;
    }

    /**
     * Removes and releases the child at the specified position.
     */
    public void removeChildAt(int position)
    {
        // Unlike removeChildByKey, the removed child is disposed. An invalid position throws
        // before any layout changes.
        this.needsRepaint = true;
        ((BaseIndicator) children.remove(position)).dispose();
        topY -= BaseIndicator.rowHeight;

        setPlotBounds(new Rectangle(plotLeft, topY,
                                    getSize().width - plotLeft - rightGutter,
                                    getSize().height - topY - bottomMargin));

        for (int i = 0; i < children.size(); i++)
        {
            BaseIndicator ind = (BaseIndicator) children.elementAt(i);
            ind.topY = topY;
            ind.bottomMargin = bottomMargin;
            ind.plotLeft = plotLeft;
            ind.rightGutter = rightGutter;
            ind.indent = indent;
            ind.offset = offset;
            ind.plotBounds = plotBounds;
            ind.buttonIcons = createButtons(new Integer[]
                {iconKeyBase, iconKeyHover}, leftMargin,
                topY - BaseIndicator.rowHeight * (children.size() - i) - 1);
        }
    }

    public void removeAllChildren()
    {
        // Children are neither disposed nor laid out again here; the next rebuild recomputes topY
        // from the now empty list.
        this.needsRepaint = true;
        children.removeAllElements();
    }

    public abstract void initColors();

    /**
     * Stores the items of this indicator into a map keyed by their order.
     *
     * @return The stored items or null if there are none
     */
    public HashMap saveItems()
    {
        // Returns null only when both lists are empty. When every item is invisible, an empty map
        // is returned instead.
        if (primaryItems.isEmpty() && secondaryItems.isEmpty())
        {
            return null;
        }

        HashMap result = new HashMap();
        int count = 0;

        // Secondary items first, then primary ones, with consecutive keys counted only over
        // visible items; this matches the key order restoreItems reads.
        for (int i = 0; i < secondaryItems.size(); i++)
        {
            DrawingTool item = (DrawingTool) secondaryItems.get(i);
            if (item.isVisible())
            {
                result.put(new Integer(count), item.saveState());
                count++;
            }
        }

        for (int i = 0; i < primaryItems.size(); i++)
        {
            DrawingTool item = (DrawingTool) primaryItems.get(i);
            if (item.isVisible())
            {
                result.put(new Integer(count), item.saveState());
                count++;
            }
        }

        // Saving clears the changed flag, so callers can use it to see whether items changed after
        // the last save.
        changed = false;
        return result;
    }

    /**
     * Stores the state of this indicator and its children.
     */
    public HashMap saveState()
    {
        // Builds a tree: this panel's index, its children's states in order when there are any,
        // and the colors from buildState.
        HashMap state = new HashMap();
        state.put(ChartKeys.indexKey, new Integer(getIndex()));

        ArrayList list = new ArrayList();
        for (int i = 0; i < children.size(); i++)
        {
            list.add(i, ((BaseIndicator) children.elementAt(i)).saveState());
        }

        // The children key is omitted for leaf panels, so readers must treat a missing key as no
        // children.
        if (!list.isEmpty())
        {
            state.put(ChartKeys.childrenKey, list);
        }

        state.put(ChartKeys.colorsKey, buildState());
        return state;
    }

    public int indexAtX(int x)
    {
        return chart.findIndexAt(x);
    }

    public double yToValue(int y)
    {
        // Example with the numbers used in valueToY: y 234 gives 100 + (28 + 257 - 234) / 5 =
        // 110.2. A zero scale makes the division infinite.
        return minValue + (topY + plotBounds.height - y) / scale;
    }

    public void setOffset(int offset)
    {
        if (offset <= Integer.MAX_VALUE && offset >= Integer.MIN_VALUE)
        {
            // Pushes the offset to the direct children and to the histogram overlay's bottom
            // margin, so all of them place values the same way.
            this.offset = offset;
            for (int i = 0; i < children.size(); i++)
            {
                ((BaseIndicator) children.elementAt(i)).offset = offset;
            }
            overlay.setBottomMargin(offset);
            return;
        }
    }

    public void setPlotBounds(Rectangle bounds)
    {
        // This panel stores a copy; each child, recursively, receives the caller's rectangle and
        // stores its own copy, so later changes to the argument do not reach any of them.
        plotBounds = new Rectangle(bounds);
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseIndicator) children.elementAt(i)).setPlotBounds(bounds);
        }
    }

    public void setRange(double minValue, double maxValue)
    {
        // Recursively pushes the range to the overlay and every descendant, which makes all series
        // in the row share one value axis.
        this.minValue = minValue;
        this.maxValue = maxValue;
        if (overlay != null)
        {
            overlay.setMinValue(minValue);
            overlay.setMaxValue(maxValue);
        }
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseIndicator) children.elementAt(i)).setRange(minValue, maxValue);
        }
    }

    public void setHighlighted(boolean highlighted)
    {
    }

    public void setAnimated(boolean animated)
    {
    }

    public void setItems(Vector items)
    {
        // Replaces only the secondary list. Items of kind 1 are rebound to this panel; other kinds
        // and the primary list are left unchanged.
        secondaryItems.clear();
        for (DrawingTool item: (Vector<DrawingTool>) items)
        {
            // Kind 1 marks the items that createItem places in secondaryItems.
            if (item.getKind() == 1)
            {
                item.setChart(this);
                secondaryItems.add(item);
            }
        }
    }

    public void setPlotLeft(int plotLeft)
    {
        // Recursive, so all descendants share the same left edge of the plot.
        this.plotLeft = plotLeft;
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseIndicator) children.elementAt(i)).setPlotLeft(plotLeft);
        }
    }

    public abstract void setData(Vector items);

    public void setDragging(boolean dragging)
    {
        this.dragging = dragging;
    }

    public void finishDragging()
    {
        // Ending a drag also flags a pending rescale for code that reads rescalePending.
        dragging = false;
        rescalePending = true;
    }

    public void setIndent(int indent)
    {
        if (indent <= Integer.MAX_VALUE && indent >= Integer.MIN_VALUE)
        {
            // Propagated to direct children only, and to the overlay as its top margin.
            this.indent = indent;
            for (int i = 0; i < children.size(); i++)
            {
                ((BaseIndicator) children.elementAt(i)).indent = indent;
            }
            overlay.setTopMargin(indent);
            return;
        }
    }

    public void setTopY(int topY)
    {
        // Recursive, so every descendant plots from the same top edge.
        this.topY = topY;
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseIndicator) children.elementAt(i)).setTopY(topY);
        }
    }

    public void setBottomMargin(int bottomMargin)
    {
        this.bottomMargin = bottomMargin;
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseIndicator) children.elementAt(i)).setBottomMargin(this.bottomMargin);
        }
    }

    /**
     * Detaches listeners and releases the resources of this indicator and
     * its children.
     */
    public void dispose()
    {
        // Detaches handlers and drops references so the panel and its subtree can be collected.
        // The panel is not usable afterward, since most methods rely on chart and the item lists.
        removeMouseListener(mouseHandler);
        removeMouseMotionListener(mouseHandler);
        mouseHandler = null;
        removeKeyListener(keyHandler);
        keyHandler = null;

        // Entries are cleared before the array reference is dropped, so other holders of the same
        // array also lose the calculators.
        if (calculators != null)
        {
            for (int i = 0; i < calculators.length; i++)
            {
                calculators[i] = null;
            }
        }
        calculators = null;

        // Children are disposed recursively before the list is emptied.
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseIndicator) children.get(i)).dispose();
        }
        children.removeAllElements();

        overlay = null;
        primaryItems.clear();
        secondaryItems.clear();
        primaryItems = null;
        secondaryItems = null;
        chart = null;
        dataSource = null;

        if (backBuffer != null)
        {
            backBuffer.flush();
        }
        backBuffer = null;
    }


    /**
     * Called from the source chart when a global event occurs.
     *
     * @param  eventMask The event that occurred.
     */
    public void onEvent(Object eventMask)
    {
        // Every event marks the panel for repaint. Children receive the event before this panel
        // checks for data, so they also pass through the empty or data-changed handling.
        needsRepaint = true;
        // reset the selection
        if (Series.EVENT_RESET.equals(eventMask))
        {
            this.selection = null;
        }

        // The data set is fetched again, because the chart may have replaced it.
        this.dataSource = this.chart.getDataSet();

        if (popupWindow != null && popupWindow.isVisible() && Series.EVENT_RESET.equals(eventMask)) {
            popupWindow.setVisible(false);
        }

        // Forwarding happens before the emptiness check below, so children update even when this
        // panel returns early.
        for (int iterator = 0; iterator < children.size(); iterator++)
        {
            ((BaseIndicator) children.elementAt(iterator)).onEvent(eventMask);
        }

        // Without data, only the empty flag is set; subclasses are not notified.
        if (!chart.hasData())
        {
            empty = true;

            return;
        }
        else
        {
            // Holding this panel's lock keeps onChanged and onDataChanged from running during
            // renderImage.
            synchronized (this)
            {
                onChanged(eventMask);
                onDataChanged();
            }
        }

    }

    /**
     * Copies desired fields of the specified series object to this series
     */
    public void copyFrom(BaseIndicator series)
    {
        this.needsRepaint = true;
        // The other panel's children Vector is shared rather than copied, so later changes through
        // either panel affect both.
        this.children = series.children;
        this.topY = series.topY;
        this.indent = series.indent;
        this.offset = series.offset;
        // Only kind 1 items survive the copy, since setItems keeps nothing else.
        setItems(series.getAllItems());
        changed = true;
    }

    public void refreshItems(Vector items)
    {
        needsRepaint = true;
        // The subclass's setData receives the items; the repaint then shows them.
        setData(items);
        changed = true;
        repaint();
    }

    /**
     * Creates a drawing item of the specified type.
     *
     * @param type Type of item to be created.
     * @return DrawingTool instance of the specified type
     */
    protected DrawingTool createItem(int type, int slot, double price)
    {
        DrawingTool dr = null;

        // Only a horizontal line, type 6, can be created without a bar position, since it needs
        // only a price.
        if (slot == -1 && (type != 6))
        {
            return null;
        }

        // Types 7 to 9 go to secondaryItems and are painted under the series; their price is used
        // unchanged.
        switch (type)
        {
        case 7:
            dr = new VerticalLine(this, slot);
            break;
        case 8:
            dr = new RectangleTool(this, slot, price);
            break;
        case 9:
            dr = new EllipseTool(this, slot, price);
            break;
        default:
            break;
        }

        if (dr != null)
        {
            secondaryItems.add(dr);
            needsRepaint = true;
            return dr;
        }

        // Text items go to the primary list and take keyboard focus, so typed characters reach the
        // key listener.
        if (type == 10)
        {
            // Focus is requested before the item is created.
            requestFocus();
            dr = new TextTool(this, slot, price);
            primaryItems.add(dr);
            needsRepaint = true;
            return dr;
        }

        // The remaining analytic tools receive a price passed through identityScale first.
        price = identityScale(price);

        switch (type)
        {
        case 3:
            dr = new MeasureTool(this, slot, price);
            break;
        case 4:
            dr = new FibonacciRetracement(this, slot, price);
            break;
        case 5:
            dr = new FibonacciTimeZones(this, slot);
            break;
        case 6:
            dr = new HorizontalLine2(this, price);
            break;
        case 17:
            dr = new FibRetracementDialog(this, slot, price);
            break;
        case 18:
            dr = new FibonacciExtension(this, slot, price);
            break;
        case 21:
            dr = new GannFan(this, slot, price);
            break;
        default:
            break;
        }

        // Unknown types return null and add nothing, which restoreItems relies on to skip them.
        if (dr != null)
        {
            primaryItems.add(dr);
            needsRepaint = true;
        }

        return dr;
    }

    /**
     * Notifies this instance about change of data model.
     *
     * @param eventMask The event that occurred.
     */
    protected abstract void onChanged(Object eventMask);

    /**
     * Returns <code>true</code> if all calculators are ready
     * to supply this indicator with data.
     *
     * @return <code>true</code> if calculators are ready;
     *         <code>false</code> otherwise
     */
    protected boolean allDatasetsReady()
    {
        // False when there is no calculator array or any entry is missing; an empty array counts
        // as ready.
        if (calculators != null)
        {
            for (int iterator = 0; iterator < calculators.length; iterator++)
            {
                if (calculators[iterator] == null)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Rescales values taking the far limits into account.
     */
    protected void rescale()
    {
        // Merges this panel's range with every direct child's, so all series of the row fit on one
        // axis.
        double[] range = getDataRange();

        // Only direct children are merged here; a child's own children are not included.
        Enumeration enumeration = children.elements();
        while (enumeration.hasMoreElements())
        {
            BaseIndicator child = (BaseIndicator) enumeration.nextElement();
            double[] subRange = child.getDataRange();
            if (range[1] < subRange[1])
            {
                range[1] = subRange[1];
            }
            if (range[0] > subRange[0])
            {
                range[0] = subRange[0];
            }
        }

        setRange(range[0], range[1]);

        // If no series had a value, the sentinels remain and the scale becomes 0, after the range
        // has already been set to the sentinel values.
        if ((range[0] == Double.MAX_VALUE) || (range[1] == Double.NEGATIVE_INFINITY))
        {
            setScale(0.0);

            return;
        }
        // Two pixels are kept free. Example: a plot height of 259 with a range from 100 to 150
        // gives a scale of 257 / 50 = 5.14 pixels per unit.
        setScale((plotBounds.height - 2) / (range[1] - range[0]));
    }

    protected void onBeforePaint()
    {
    }


    /**
     * Formats array of values so they can be displayed in a tooltip.
     *
     * @param data Array of values to be formatted
     * @return Formatted array
     */
    protected String[] formatLabels(double[] data, int type)
    {
        String[] list = new String[data.length];

        // Type 0 formats values as whole numbers, cutting off the fraction; other types use the
        // general number format. NaN becomes an empty string for both.
        if (type == 0)
        {
            for (int i = 0; i < data.length; i++)
            {
                if (!Double.isNaN(data[i]))
                {
                    list[i] = Util.formatLong((long) data[i]);
                }
                else
                {
                    list[i] = "";
                }
            }
        }
        else
        {
            for (int i = 0; i < data.length; i++)
            {
                if (!Double.isNaN(data[i]))
                {
                    list[i] = Util.formatNumber(data[i]);
                }
                else
                {
                    list[i] = "";
                }
            }
        }

        return list;
    }

    /**
     * Prepares icons to top left corner for popup windows button actions.
     */
    protected Hashtable createButtons(Integer[] keys, int left, int top)
    {
        // Only the last key is placed, in a single 12 by 12 rectangle at the given corner; the
        // other keys are ignored.
        Hashtable result = new Hashtable();

        int last = keys.length - 1;
        result.put(new Rectangle(left + 0,
                                 top, 12, 12),
                                 keys[last]);

        // iconRows is set on the object the method is called on, even when the result is assigned
        // to another panel.
        iconRows = 1;
        return result;
    }

    /**
     * Draws dotted lines at day boundaries.
     *
     * @param g Platform-specific graphics object to draw on
     */
    protected void drawDividers(Graphics2D g)
    {
        // Draws dotted lines where the day changes between bars. Only charts in day mode get them.
        if (!chart.isDayMode())
        {
            return;
        }

        double startX;
        int day, month;
        Color color;

        // Starting from the bar before the first visible one means a day change right at the
        // view's left edge still gets its line.
        if (startIndex > 0) // there was data somewhere before
        {
            day = getQuote(startIndex - 1).
                getDay();
        }
        else
        {
            day = getQuote(startIndex).
                getDay();
        }

        month = -1;
        color = chart.getColor((short) 51);

        // x is accumulated from bar widths and padding rather than taken from getPixelX.
        startX = plotLeft;

        for (int j = startIndex; j < endIndex; j++)
        {
            Quote quackData = getQuote(j);
            double x = startX + chart.getItemWidth(j) / 2;
            // Stops at the first bar past the plot's right edge.
            if (x >= plotLeft + plotBounds.width + 1)
            {
                break;
            }

            // The line goes on the first bar of a new day, drawn as 6-pixel dashes every 10 pixels
            // for grid styles 1 and 2.
            if (quackData.getDay() != day)
            {
                g.setColor(color);
                if (chart.getStyle() == 1 || chart.getStyle() == 2)
                {
                    drawDottedLine(g, (int) x + 1, topY,
                               topY + plotBounds.height , 10, 6);
                }

                day = quackData.getDay();

                if (quackData.getMonth() != month)
                {
                    month = quackData.getMonth();
                }
            }

            // Advances by half of this bar's width plus the chart's padding, the next bar adding
            // its own half.
            startX = x + (chart.getItemWidth(j) / 2 + chart.getPadding());
        }
    }

    /**
     * Prints a message at the center of the plot area.
     * @param message The text to display
     * @param border Indicates whether the plot area should have a grid
     */
    protected void drawCenteredText(Graphics2D g, String message,
                                    boolean border)
    {
        FontMetrics fm;
        int stringLength;
        int stringHeight;

        // Uses the header font for the message and the default text color.
        g.setFont(Util.headerFont);
        fm = g.getFontMetrics();
        stringLength = fm.stringWidth(message);
        stringHeight = fm.getHeight();

        // With border set, a grid of lines every 50 pixels across and 25 pixels down is drawn
        // first.
        if (border)
        {
            g.setColor(chart.getColor((short) 3));

            for (int k = (plotLeft + 50); k < (plotBounds.width +
                                              plotLeft); k += 50)
            {
                g.drawLine(k, topY, k, topY + plotBounds.height);
            }

            for (int m = (topY + 25); m < (plotBounds.height +
                                           topY); m += 25)
            {
                g.drawLine(plotLeft, m, plotLeft + plotBounds.width, m);
            }
        }

        g.setColor(chart.getColor((short) 1));
        // Centered on the plot: half the text width left of the middle, and half the font height
        // below it.
        g.drawString(message,
                     (plotLeft + plotBounds.width / 2 -
                      stringLength / 2),
                     topY + plotBounds.height / 2 + stringHeight / 2);
    }

    /**
     * Draws a dashed line from y1 to y2 at specified x-axis position.
     */
    protected void drawDottedLine(Graphics2D g, int x, int y1, int y2,
                                  int gap, int dash)
    {
        // Works in either direction; the line always runs from the smaller y to the larger one.
        final int min = Math.min(y2, y1);
        final int max = Math.max(y2, y1);
        int k;

        k = min;
        while (max - k > 0)
        {
            // Draws segments dash pixels long every gap pixels. Example: gap 10 and dash 6 give 6
            // pixels drawn and 4 left empty; a dash of 0 leaves single dots.
            g.drawLine(x, k, x, k + dash);
            k += gap;
        }
    }

        protected void drawDashedLine(Graphics2D g, int y, int x1, int x2)
    {
        // Single dots every 3 pixels along a horizontal line.
        int gap = 3;
        final int min = Math.min(x2, x1);
        final int max = Math.max(x2, x1);
        int k;
        k = min;
        while (max - k > 0)
        {
            g.drawLine(k, y, k, y);
            k += gap;
        }
    }

    /**
     * Draws background lines, axis labels, title and the right sidebar in a
     * plot area of the indicator panel.
     *
     * @param g Graphics context.
     */
    protected abstract void drawGrid(Graphics2D g);

    /**
     * Draws price axis to the right of the plot.
     *
     * @param g Graphics context.
     * @param values Values of the axis labels
     * @param symbols Texts of the axis labels
     * @param outputs Values of the highlighted labels
     * @param output Texts of the highlighted labels
     * @param messages Background colors of the highlighted labels
     */
    protected void drawPriceAxis(Graphics2D g, double[] values,
                                 String[] symbols,
                                 double[] outputs,
                                 String[] output,
                                 Color[] messages)
    {
        // Draws axis labels and grid lines for values within the range, then, if given, colored
        // boxes with highlighted values, stacked so they do not overlap.
        if (symbols.length != values.length)
        {
            return;
        }

        // y is the lowest baseline still free, starting below the plot. Labels are placed from the
        // bottom up, so values are expected in ascending order.
        int y = topY + plotBounds.height + bottomMargin;
        byte[] indices;
        FontMetrics fm = g.getFontMetrics();
        Color fg_ = chart.getColor((short) 1);
        Color fr_ = chart.getColor((short) 3);
        String s;
        int i, j;

        final int textHeight = fm.getHeight();
        // Labels start 3 pixels into the right gutter.
        int baseX = getSize().width - rightGutter + 3;

        for (int k = 0; k < values.length; k++)
        {
            // do not show out-of-bounds values
            if (values[k] < minValue || values[k] > maxValue)
            {
                // Values outside the current range are skipped.
                continue;
            }

            // Measured from the top: maxValue maps to topY.
            i = topY + (int) Math.round((maxValue - values[k]) * scale);

            // A label is drawn only if it fits above the one drawn before it, and y then moves two
            // thirds of a text height above the new label.
            if (i + textHeight / 3 <= y)
            {
                s = symbols[k];

                g.setColor(fg_);
                // Math.max keeps a label at the very top from being cut off above the panel.
                g.drawString(s, baseX,
                             Math.max(i + textHeight / 3, textHeight / 2));

                y = i - 2 * textHeight / 3;
            }

            // No grid line is drawn at the exact range limits, where it would fall on the frame.
            if (values[k] == minValue || values[k] == maxValue)
            {
                // prevent the strokes from collapsing at borders
                continue;
            }

            g.setColor(fr_);
  		      // Style 1 draws solid grid lines, style 2 dotted ones, and other styles none.
  		      switch (chart.getStyle())
  		{
  			case 1:
            g.drawLine(plotLeft, i, baseX - 3, i);
            break;

  			case 2:
            drawDashedLine(g, i, plotLeft, baseX - 3);
            break;

            default:
  		       	break;
  		}
        }

        // Without highlighted values, or with mismatched arrays, only the axis is drawn.
        if (outputs == null || output == null)
        {
            return;
        }

        if (output.length != outputs.length)
        {
            return;
        }

        //get indices ascending order
        indices = sortIndices(outputs);
        // The highlighted values are sorted ascending, so the first index is the lowest box on
        // screen.
        int lastY,
            lowerLimit;
        int textIndent = textHeight / 2;

        // Room needed to stack every box, one text height each.
        lowerLimit = outputs.length * textHeight;

        // find the top border of plotting area
        lastY = topY + (int) Math.round
                ((maxValue - outputs[indices[0]]) * scale) + textIndent;

        // If the lowest box sits higher than that room allows, every box is pushed down by the
        // difference.
        int offset = 0;
        // Example: three boxes of 15 pixels need 45; a lowest box at y 30 shifts all of them down
        // by 15.
        if (lowerLimit > lastY)
        {
            offset = lowerLimit - lastY;
        }

        int descent = fm.getDescent();

        // start from the bottom
        lastY = topY + plotBounds.height;

        // Boxes are placed from the bottom up; each is capped at the top edge of the previous box,
        // so boxes with close values stack instead of overlapping.
        for (j = 0; j < indices.length; j++)
        {
            i = topY + (int) Math.round((maxValue -
                outputs[indices[j]]) * scale
                                        ) + textIndent + offset;
            // Example: two values at y 207 with a text height of 15 put the first box's bottom at
            // 207 and cap the second at 192.
            if (i > lastY)
            {
                i = lastY;
            }
            g.setColor(messages[indices[j]]);
            g.fillRect(baseX - 1, i - textHeight, rightGutter, textHeight + 1);

            g.setColor(Color.white);
            int wid = fm.stringWidth(output[indices[j]]);
            g.setColor(chart.getColor((short) 4));
            g.drawString(output[indices[j]], (baseX + rightGutter / 2 - wid / 2),
            	        i - descent);
            // The next box may end no lower than this box's top.
            lastY = i - textHeight;
        }
    }

    /**
     * Draws vertical lines at every modulo-th month boundary.
     *
     * @param g Graphics object to draw on
     */
    protected void drawYearMarkers(Graphics2D g, int modulo)
    {
        // Draws a line at every modulo-th month change in the visible bars; like the day dividers,
        // only in day mode.
        if (!chart.isDayMode())
        {
            return;
        }

        // prevX keeps lines at least 20 pixels apart.
        double pixelX = plotLeft, prevX = plotLeft;

        int i;
        int month = -1, index, step;

        // The first visible bar's one-based month seeds both the month counter and the first month
        // that gets a line.
        tempCalendar.clear();
        tempCalendar.setTimeInMillis(chart.getTime(startIndex));

        index = tempCalendar.get(Calendar.MONTH) + 1;
        i = index - 1;

        // step becomes the first month number not below the start month for which (step - 1)
        // divides by modulo. With modulo 12 and a March start that is 13, the next January; with
        // modulo 1 it is the start month itself.
        step = index;
        while (((step - 1) % modulo) != 0)
        {
            step++;
        }

        Color color = chart.getColor((short) 51);

        // Each month change increments i, so i counts months consecutively from the start month;
        // with modulo 1 the first visible bar also gets a line.
        for (int iterator = startIndex; iterator < endIndex; iterator++)
        {
            pixelX = getPixelX(iterator);
            if (pixelX >= plotLeft + plotBounds.width + 1)
            {
                break;
            }

            calendar.clear();
        calendar.setTimeInMillis(chart.getTime(iterator));

        // Bars in the same month as the previous bar are skipped.
        if ((calendar.get(Calendar.MONTH) + 1) == month)
        {
            continue;
        }

        month = calendar.get(Calendar.MONTH) + 1;

        if (month == 0)
        {
                month = 12;
        }

            // When i reaches step, a line is drawn and the next target moves modulo months on.
            i++;
            if (i != step)
            {
            continue;
        }
            else
        {
               step += modulo;
        }

            g.setColor(color);

            // Lines closer than 20 pixels to the last one are skipped, but the target has already
            // advanced.
            if (prevX + 20.0 <= pixelX)
            {
                prevX = pixelX + 1;

                if (chart.getStyle() == 1 || chart.getStyle() == 2)
                {
                    drawDottedLine(g, (int) pixelX + 1, topY,
                               topY + plotBounds.height, 10, 6);
                }
            }
        }
    }

    /**
     * Draws the values at the specified index in the title row.
     * @param g Graphics object to draw on
     */
    protected abstract int[] measureRow(Graphics2D g,
                                             int index, int x, int y);

    /**
     * Displays the form:
     * &lt;title&gt;: label value label value ...
     * @param g Graphics object to draw on
     * @param anchorX anchor x position
     * @param anchorY anchor y position
     * @param pad text padding
     * @param useColon True to append a separator to every label
     * @param left Chart item name.
     * @param labels Axis labels.
     * @param values Series values.
     * @param colors Title color followed by the value colors.
     * @param type Format type of the values.
     * @return x coordinate following the drawn text
     */
    protected int drawSeriesLabel(
                                        Graphics2D g,
                                        int anchorX, int anchorY, final int pad,
                                        final boolean useColon, final String left, String[] labels,
                                        double[] values,
                                        Color[] colors,
                                        final int type)
    {
        // Draws the title, then label and value pairs, on one line and returns the x after the
        // last value. labels and values must have equal length and colors one more entry;
        // otherwise the problem is logged and nothing is drawn.
        if ((labels.length != values.length) ||
                (values.length + 1 != colors.length))
        {
            AppActions.log(0, xorDecode(""));
            return anchorX;
        }

        FontMetrics fm = g.getFontMetrics();
        Color fg, highlight;

        // colors[0] is the title color, falling back to the chart's text color.
        if ((colors != null) && colors[0] != null)
        {
            fg = colors[0];
        }
        else
        {
            fg = chart.getColor((short) 1);
        }

        g.setColor(fg);

        String head = left;

        if (!head.equals(""))
        {
            head = head + xorDecode("");
        }

        // Label text starts after the title and one pad.
        int x = anchorX + fm.stringWidth(head) + pad;

        // Underlining applies only to a non-empty title and never for BaseIndicator2; the
        // underline covers the trimmed length of the title.
        if (underlined && !head.equals("")
               && !(this instanceof BaseIndicator2))
        {
            AttributedString as = new AttributedString(head);
            as.addAttribute(TextAttribute.UNDERLINE,
                            TextAttribute.UNDERLINE_LOW_ONE_PIXEL, 0,
                            head.trim().length());
            as.addAttribute(TextAttribute.FONT, g.getFont());
            g.drawString(as.getIterator(), anchorX, anchorY);
        }
        else
        {
            g.drawString(head, anchorX, anchorY);
        }

        // A title without values ends here.
        if ((labels == null) || (labels.length < 1) ||
                (values == null) || (values.length < 1))
        {
            return x;
        }

        // colors[1] sets the first value color; missing entries fall back to the chart's highlight
        // color.
        if ((colors != null) && (colors[1] != null))
        {
            highlight = colors[1];
        }
        else
        {
            highlight = chart.getColor((short) 2);
        }

        String[] formatted;
        // Values are formatted only when chart.isGap is true for the selected bar; otherwise every
        // value gets the same placeholder text.
        if(chart.isGap(chart.getSelected())) {
        formatted = formatLabels(values, type);
        } else {
        formatted = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                 formatted[i] = xorDecode("");
            }
        }

        for (int i = 0; i < labels.length; i++)
        {
            g.setColor(fg);
            if (labels[i] == null)
            {
                continue;
            }

            String label = labels[i];

            // With useColon, each label gets a separator appended.
            if (useColon)
            {
                label = label.concat(xorDecode(""));
            }

            g.drawString(label, x, anchorY);

            // Example: pad 5, label x 100, label width 20 and value width 30 put the value at 125
            // and the next label at 125 + 30 + 15 = 170.
            int y = x + (fm.stringWidth(label) + pad);

            // A null color keeps the previous value's color, so one entry can color several
            // values.
            if (colors[i + 1] != null)
            {
                highlight = colors[i + 1];
            }

            g.setColor(highlight);
            label = formatted[i];

            g.drawString(label, y, anchorY);

            // Values are followed by three pads, which spaces the pairs more widely than a label
            // and its value.
            x = y + ((fm.stringWidth(label) + 3 * pad));
        }

        return x;
    }

    /**
	  * Overloaded convenience method to call drawSeriesLabel with a padding
	  * of 5 and separators.
	  *
	  * @param g Graphics drawable to paint to
	  * @param anchorX x coordinate
	  * @param anchorY y coordinate
	  * @param left Constant leftmost part (series name)
	  * @param labels Array of labels between every value representation
	  * @param values Array of values to format into <code>String</code>s
	  * @param colors Array of <code>Color</code>s to draw labels to
	  * @return x coordinate of the rightmost point of this label + its right
	  * offset
	  */
	  protected int drawSeriesLabel(Graphics2D g,
                                        int anchorX,
                                        int anchorY, final String left,
                                        String[] labels,
                                        double[] values,
                                        Color[] colors,
                                        final int type)
    {
          // The common case: a pad of 5 pixels with separators after the labels.
          return drawSeriesLabel(g, anchorX, anchorY,
                                   5, true,
                                       left, labels, values, colors, type);
    }

    protected String[] getHeaderParts(int plotIndex)
    {
        String[] string;

        // The data source formats times for positions past the end of the data.
        Series  segment = chart.getDataSource();

        // An anchor past the last bar lies in the extra slots; its time comes from the data
        // source, counted relative to endIndex.
        if (chart.getAnchorIndex() >= chart.getItemCount()) {
            string = segment.formatBarTime(
                    chart.getAnchorIndex() - endIndex + 1).split(" ");
        } else {
            string = getDateParts(plotIndex);
        }

        return string;
    }

    protected String[] getDateParts(int plotIndex) {
        String[] string;
        // When chart.isGap is true for the index, the parts come from the bar's own date and time
        // fields; otherwise the data source's formatted time is split at spaces.
        if (chart.isGap(plotIndex)) {
                String s = "";

                  string = new String[2];

                Bar quote = getQuote(plotIndex);

                  s = padLabel(String.valueOf(quote.getDay()));
                  s += "" + padLabel(String.valueOf(quote.getMonth()));
                  s += "" + String.valueOf(quote.getYear());

                  string[0] = s;

                  s = padLabel(String.valueOf(quote.getHour()));
                  s += "" + padLabel(String.valueOf(quote.getMinutes()));
                  s += "" + padLabel(String.valueOf(quote.getSeconds()));

                  string[1] = s;
        } else {
            // The number of parts then depends on the data source's format.
            string = chart.getDataSource().formatTime(this.chart.
                getTime(plotIndex)).split(" ");
        }
        return string;
    }

    /**
     * Returns the date and time parts of the axis label at the
     * specified index.
     *
     * @return The date and the time part
     */
    private String[] getLabelParts(int plotIndex)
    {
        String[] string;

        // Always returns two parts: date with a textual month, and time; the source is the bar's
        // fields when chart.isGap is true, the bar's time through the calendar otherwise.
        if (chart.isGap(plotIndex)) {
            String s = "";

              string = new String[2];

            Bar quote = getQuote(plotIndex);

              s = padLabel(String.valueOf(quote.getDay()));
              // The month number is turned into text by the formatter's id lookup.
              s += "" + formatter.getTextById(quote.getMonth());
              s += "" + String.valueOf(quote.getYear());

              string[0] = s;

              s = padLabel(String.valueOf(quote.getHour()));
              s += "" + padLabel(String.valueOf(quote.getMinutes()));
              s += "" + padLabel(String.valueOf(quote.getSeconds()));

              string[1] = s;
        } else {

                // calendar is shared with the label loops; they set it again for each bar, so
                // reusing it here is fine within one call.
                calendar.clear();
                  string = new String[2];
                  String formatted;
                  int point = plotIndex;

                  long time = chart.getTime(point);

                  calendar.setTimeInMillis(time);

                formatted = padLabel(String.valueOf(calendar.get(Calendar.DATE)));
                // Calendar months start at 0, so 1 is added before the lookup to match the
                // one-based months of the bar path.
                formatted += "" + formatter.getTextById(calendar.get(Calendar.MONTH) + 1);
                formatted += "" + String.valueOf(calendar.get(Calendar.YEAR));

                  string[0] = formatted;

                formatted = padLabel(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
                formatted += "" + padLabel(String.valueOf(calendar.get(Calendar.MINUTE)));
                formatted += "" + padLabel(String.valueOf(calendar.get(Calendar.SECOND)));

                string[1] = formatted;
        }
        return string;
    }

    /**
     * Draws watermark (the icon) inside the specified bounds.
     *
     * @param g Graphics object to draw on
     * @param x
     * @param y
     * @param w
     * @param h
     */
    protected void drawWatermark(Graphics2D g, int x, int y, int w, int h)
    {
        // The watermark appears only for short selections. Example: selecting bars 3 to 5 covers 3
        // bars, which is below a minimum span of 5, so the icon is drawn centered in the band.
        final int mtl = chart.getMinSpan();

        // The inclusive count of selected bars is compared with the chart's minimum span.
        if (mtl > chart.getSelectEnd() - chart.getSelectStart() + 1)
        {
            g.drawImage(watermarkIcon.getImage(),
                        x + w / 2 - watermarkIcon.getIconWidth() / 2,
                        y + h / 2 - watermarkIcon.getIconHeight() / 2, null);
        }
    }

    /**
     * Gets parent frame of the indicator's window. Used to align the popup
     * window (dialog) to parent center.
     *
     * @return The enclosing frame or null if there is none.
     */
    protected Frame getParentFrame()
    {
        // Walks up the component tree to the first Frame. The result is null when the panel is not
        // inside one, and the popup dialog then has no owner.
        Container parentFrame = getParent();

        // Ends at the first Frame or at the top of the tree.
        while (!(parentFrame instanceof Frame) &&
               (parentFrame != null))
        {
            parentFrame = parentFrame.getParent();
        }

        return (Frame) parentFrame;
    }

    /**
     * Sets color properties of the indicator to the specified attributes.
     *
     * @param settings A HashMap to restore colors from
     */
    protected abstract void restoreState(HashMap settings);

    protected void drawBackground(Graphics2D g)
    {
    }

    protected void paintBackground(Graphics2D g)
    {
        // A zero-height panel is left untouched.
        if (this.lastSize.height == 0)
        {
            return;
        }

        // With a background image, each panel draws the slice of the chart's scaled image at its
        // own vertical position, so stacked panels show one continuous picture.
        if (chart.isUseBackgroundImage() && chart.getScaledImage() != null)
        {
            Insets insets = getInsets();
            // The source rectangle is offset by the panel's y location, while the destination
            // covers the whole panel.
            g.drawImage(chart.getScaledImage(),
                        insets.left, insets.top,
                        insets.left + this.lastSize.width,
                        insets.top + this.lastSize.height,
                        insets.left, insets.top + getLocation().y,
                        insets.left + this.lastSize.width,
                        insets.top + getLocation().y + getSize().height, this);
        }
        else
        {
            // Otherwise the panel is filled with chart color 4.
            g.setColor(chart.getColor((short) 4));
            g.fillRect(0, 0, this.lastSize.width, this.lastSize.height);
        }

    }

    /**
     * Draws the title of this indicator in the bottom right corner.
     */
    public void drawTitle(Graphics2D g)
    {
        // The caller's font is saved and restored at the end, so drawing the title leaves the
        // graphics state as it was.
        Font font = g.getFont();
        g.setFont(Util.boldBaseFont);
        FontMetrics fm = g.getFontMetrics();
        int width = fm.stringWidth(title);
        int y = fm.getDescent();
        g.setColor(chart.getColor((short) 4));
        // A filled box behind the title in the bottom margin keeps the text readable over grid
        // lines.
        g.fillRect(getSize().width - width - 5, getHeight() - bottomMargin / 2 + 3, width + 2,
                       fm.getHeight() - 2);
        g.setColor(chart.getColor((short) 1));

        g.drawString(title, getSize().width - width - 3,
                     getHeight() - y);
        // Restores the caller's font.
        g.setFont(font);
    }

    protected void drawButtons(Graphics2D g)
    {
        Rectangle key;
        g.setColor(chart.getColor((short) 3));
        // Each rectangle's key is resolved through the static cache, so the icon shown follows the
        // current cache entry.
        Enumeration enumeration = buttonIcons.keys();
        while (enumeration.hasMoreElements())
        {
            key = (Rectangle) enumeration.nextElement();
            ((ImageIcon) iconCache.get(buttonIcons.get(key))).paintIcon(this, g,
                key.x, key.y);
        }

        // recursively draw the icons of the children
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseIndicator) children.elementAt(i)).drawButtons(g);
        }

    }

    /**
     * Draws the cursor lines on the indicator's plot area.
     *
     * @param g Graphics context.
     */
    protected void drawCursorLines(Graphics2D g)
    {
        // The chart's hovered index is used as a pixel x here; nothing is drawn right of the plot
        // or without plot bounds.
        if (plotBounds == null ||
            (plotLeft + plotBounds.width < chart.getHoveredIndex()) ||
            plotBounds.height <= 0)
        {
            return;
        }

        // Mode 1 draws a full crosshair, mode 2 only the vertical line, and mode 3 only the
        // horizontal one; a markerY of -1 suppresses the horizontal line.
        switch (chart.getCursorMode())
        {
        // The horizontal line spans the plot's width at markerY.
        case 1:
            g.setColor(chart.getColor((short) 10));

            g.drawLine(chart.getHoveredIndex(), topY,
                       chart.getHoveredIndex(),
                       topY + plotBounds.height);

            if (markerY != -1)
            {
                g.drawLine(plotLeft,
                           markerY,
                           plotLeft + plotBounds.width,
                           markerY);
            }

            break;

        // Vertical line only, at the hovered x.
        case 2:
            g.setColor(chart.getColor((short) 10));
            g.drawLine(chart.getHoveredIndex(), topY,
                       chart.getHoveredIndex(),
                       topY + plotBounds.height);

            break;

        // Horizontal line only, when markerY is set.
        case 3:

            if (markerY != -1)
            {
                g.setColor(chart.getColor((short) 10));
                g.drawLine(plotLeft,
                           markerY,
                           plotLeft + plotBounds.width,
                           markerY);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Draws the rubber band on this indicator's plot area.
     *
     * @param g Graphics context.
     */
    protected void drawSelection(Graphics2D g)
    {
        // A start or end of -1 means no selection is active.
        if ((chart.getSelectStart() == -1) || (chart.getSelectEnd() == -1))
        {
            return;
        }

        int width;
        int x = -1;
        int begin = chart.getSelectStart();
        int end = chart.getSelectEnd();

        // Dragging leftward gives end < begin; swapping lets both directions draw the same band.
        if (end < begin)
        {
            int t = begin;
            begin = end;
            end = t;
        }

        x = getPixelX(begin);
        width = getPixelX(end) - x;

        // The band is filled, framed and then given the watermark when the span is short.
        g.setColor(chart.getColor((short) 102));
        g.fillRect(x, plotBounds.y,
                   width, plotBounds.height);
        g.setColor(chart.getColor((short) 3));
        g.drawRect(x, plotBounds.y,
                   width, plotBounds.height);
        // The watermark is drawn inside the band's rectangle.
        drawWatermark(g, x, plotBounds.y,
                      width, plotBounds.height);
    }

    /**
     * Draws analytical objects on this indicator's plot area.
     *
     * @param g Graphics object to draw on
     */
    public void drawItems(Graphics2D g)
    {
        // Only primary items, which appear over the series; secondary items are painted before the
        // series in paintComponent.
        for (int iterator = 0; iterator < primaryItems.size(); iterator++)
        {
            ( (DrawingTool) primaryItems.get(iterator)).paint(g);
        }
    }

    /**
     * Draws continuous line series between the visible indices. <code>colors</code>
     * contains the colors of the neutral, lower and upper line components:
     * a segment whose previous value is below <b>low</b> gets the second
     * color, above <b>high</b> the third one.
     *
     * @param g Graphic context to draw on
     * @param dataset Dataset to be plotted from
     * @param distance Distance between the first element of the dataset
     * and the first index of input data
     * @param low lower threshold
     * @param high upper threshold
     * @param colors an array of colors to be applied
     */
    protected void drawLineSeries(Graphics2D g,
    		                          Dataset dataset,
                                      int distance, double low,
                                      double high,
                                      Color[] colors)
    {
        // Same as drawLineSeriesOffset with no extra offset.
        drawLineSeriesOffset(g, dataset, distance, 0, low, high, colors);
    }

    protected void drawSeries(Graphics2D g, Dataset dataset, int distance,
                               Color color)
   {
       // The scale-mode-aware variant with no extra offset.
       drawSeriesOffset(g, dataset, distance, 0, color);
   }

    protected void drawLineSeriesOffset(Graphics2D g,
                                        Dataset ds, int distance, int offset,
                                        double low,
                                        double high,
                                        Color[] colors)
   {
       // Walks the visible positions, advancing the data position only where chart.isGap returns
       // true. Each segment goes to one of three paths by the previous value: below low into the
       // second path, above high into the third, otherwise the first.
       if (lastIndex <= distance || ds == null)
       {
           return;
       }

       int k, x, x1, y, y1;
       // The data position starts at firstIndex; distance is how many data bars precede the
       // dataset's first element.
       int plotIndex = firstIndex;
       boolean drawn0 = false, drawn1 = false, drawn2 = false;

       // find the first plotted value
       if (plotIndex >= distance + offset)
       {
           // The first point's y comes from the value at firstIndex, or from dataset index offset
           // when the view starts before the dataset.
           y = valueToY(ds.get(plotIndex - distance));
       }
       else
       {
           y = valueToY(ds.get(offset));
       }

       // x value is defined in pixels by the chart
       for (k=startIndex; plotIndex < offset + distance || !chart.isGap(k);
            k++)
       {
           // The search for the first position stops at the end of the visible range.
           if (k >= endIndex)
           {
           break;
           }

           // Only positions where chart.isGap returns true consume a data position.
           if (chart.isGap(k))
           {
               plotIndex++;
           }
       }

       // x of the first plotted point; all three paths start there.
       x = getPixelX(k);

       plotIndex++;

       // The segments of each color form one path, drawn once at the end, which costs less than
       // drawing every segment separately.
       GeneralPath path = new GeneralPath();
       GeneralPath path1 = new GeneralPath();
       GeneralPath path2 = new GeneralPath();

       // init path with the leftmost point
       path.moveTo(x, y);
       path1.moveTo(x, y);
       path2.moveTo(x, y);

       // Positions where chart.isGap is false are skipped without moving the data position.
       for (int i = k + 1; i < endIndex; i++)
       {
           // Skipped positions contribute no point, so the line connects the neighboring plotted
           // bars directly.
           if (!chart.isGap(i))
           {
                       continue;
           }

           // Segments start only after the first dataset value, since each needs the previous
           // value for its color choice.
           if (plotIndex > distance + offset)
           {
               x1 = getPixelX(i);
               y1 = valueToY(ds.get(plotIndex - distance));

                          // The two other paths only move to the new point, so each stays
                          // continuous at the place where its next segment begins. Colors with
                          // fewer entries fall through to the first path.
                          if (ds.get(plotIndex - distance - 1) < low &&
                      colors.length > 1)  //previous
               {
               path.moveTo(x1, y1);
               path1.lineTo(x1, y1);
                               path2.moveTo(x1, y1);
                               drawn1 = true;
                               g.setColor(colors[1]);
                          }
                          else if (ds.get(plotIndex - distance - 1) > high &&
                      (colors.length > 2)) // previous
                      {
                               path.moveTo(x1, y1);
                               path1.moveTo(x1, y1);
                               path2.lineTo(x1, y1);
                               drawn2 = true;
                              g.setColor(colors[2]);
                          }
                      else
                      {
                          // Neutral segment; with a single color, as drawSeriesOffset passes,
                          // every segment lands here.
                          path.lineTo(x1, y1);
                          path1.moveTo(x1, y1);
                          path2.moveTo(x1, y1);
                          drawn0 = true;
                          g.setColor(colors[0]);
                      }
           }

           plotIndex++;
               }

       // Each path is drawn only if it received a segment, in its own color.
       if (drawn0)
       {
          g.setColor(colors[0]);
                  g.draw(path);
              }

              if (drawn1)
              {
                  g.setColor(colors[1]);
                  g.draw(path1);
              }

              if (drawn2)
              {
                  g.setColor(colors[2]);
                  g.draw(path2);
              }
   }

   protected void drawSeriesOffset(Graphics2D g, Dataset ds,
                                    int indent, int offset, Color color)
  {
      // The linear mode draws a single-colored line using the value range as thresholds; MODE_NONE
      // plots logarithms of the values; other modes draw nothing.
      if (chart.getMode() == ChartContext.MODE_ALL) {
          drawLineSeriesOffset(g, ds,
                       indent, offset, minValue,
                       maxValue, new Color[] {color});
      } else if (chart.getMode() == ChartContext.MODE_NONE) {
          // Same start and skipping rules as drawLineSeriesOffset.
          if (lastIndex <= indent || ds == null) {
                 	 return;
               	}

          int k, x, y;
          int plotIndex = firstIndex;

              // find the first plotted value
              if (plotIndex >= indent + offset) {
              // Values are passed through Math.log before mapping, so the range must be in log
              // units too.
              y = valueToY(Math.log(ds.get(plotIndex - indent)));
              } else {
                  y = valueToY(Math.log(ds.get(offset)));
              }

              // x value is defined in pixels by the chart
          for (k = startIndex; plotIndex < offset + indent || !chart.isGap(k); k
                   ++) {
                  if (k >= endIndex) {
                      break;
                  }
                  if (chart.isGap(k)) {
                      plotIndex++;
                  }
          }
          x = getPixelX(k);
          plotIndex++;

              GeneralPath path = new GeneralPath();

              // init path with the leftmost point
              path.moveTo(x, y);

              // Every position where chart.isGap returns true adds a point; there are no color
              // thresholds in this mode.
              for (int i = k + 1; i < endIndex; i++) {
                  if (!chart.isGap(i)) {
                      continue;
                  }

                  x = getPixelX(i) ;
                  // The next data value, moved to log space like the first one.
                  y = valueToY(Math.log(ds.get(plotIndex - indent)));
                  path.lineTo(x, y);
                  plotIndex++;
          }

          g.setColor(color);
          g.draw(path);
    }

  }

    /**
     * Returns a date part which may have a one-digit value.
     *
     * @param object Text to be padded
     * @return Padded text
     */
    protected String padLabel(String object)
    {
        String result;

        result = (object.length() >= 2) ? object : "" + object;

        return result;
    }

    protected abstract HashMap buildState();

        protected abstract void onDataChanged();

    /**
     * Sets the scale.
     * @param scale The scale to set
     */
    protected void setScale(double scale)
    {
        this.scale = scale < 0.0 ? 0.0 : scale;

        for (int idx = 0; idx < children.size(); idx++)
        {
            ((BaseIndicator) children.elementAt(idx)).setScale(scale);
        }
    }

    /**
     * Shows the popup window of this indicator.
     */
    protected void showPopup(final BaseIndicator activator, boolean enableHeader)
    {
        if (popupWindow == null) {
            popupWindow = new SeriesDialog(getParentFrame(), this,
                                           activator, getSubItems());
        }

        popupWindow.setButtonsVisible(enableHeader);
        popupWindow.setBackground(chart.getBackgroundColor());
        popupWindow.setVisible(true);
    }

    protected JDialog getPopupDialog(BaseIndicator activator)
    {
        boolean enableHeader = chart.isTooltipHidden();

        if (popupWindow == null) {
            popupWindow = new SeriesDialog(getParentFrame(),
                                                             this,
                                                             activator,
                                                             getSubItems());
        }

        popupWindow.setButtonsVisible(enableHeader);
        popupWindow.refreshIfDirty();

        return popupWindow;
    }

    /**
     * Returns ascending indices of the specified values array with bubble
     * sort algorithm.
     */
    protected byte[] sortIndices(double[] values)
    {
        byte[] index = new byte[values.length];

        // initialize
        for (byte iter = 0; iter < values.length; iter++)
        {
            index[iter] = iter;
        }

        // bubble sort
        int i;
        for (i = values.length - 1; i > 0;)
        {
            final int last = i;
            i = -1;
            for (int j = 0; j < last; j++)
            {
                if (values[index[j]] > values[index[j + 1]])
                {
                    // exchange
                    byte b = index[j];
                    index[j] = index[j + 1];
                    index[j + 1] = b;

                    i = j;
                }
            }
        }

        return index;
    }

    // set tick according to current symbol value step
    private double tickSizeFor(double priceMap)
{
     // Tick size for a price: up to 0.003 gives 0.0001, up to 0.3 gives 0.0005, up to 1.5 gives
     // 0.001, up to 3 gives 0.005, up to 30 gives 0.01, and anything higher 0.05. Example: 25
     // gives 0.01.
     double tick = 0.0;

         // The tests run from the smallest bound up, so each price takes the first bracket it
         // fits; zero and negative prices fall in the first.
         if (priceMap <= 0.003)
         {
         tick = 0.0001;
         }
         else if (priceMap <= 0.3)
         {
                 tick = 0.0005;
         }
         else if (priceMap <= 1.5)
         {
                 tick = 0.0010;
         }
         else if (priceMap <= 3.0)
         {
         tick = 0.0050;
         }
         else if (priceMap <= 30.0)
         {
                 tick = 0.0100;
         }
         else
         {
                 tick = 0.0500;
         }

         return tick;
}

// small values are positions relative to the index of now
private int findIndexWithin(long date, long now)
{
       // Values of 70 or less are bar offsets from now's position, and larger values are absolute
       // times looked up by findIndex.
       int x1 = -1;

       // Absolute times give -1 when outside the data, as findIndex does.
       if (date > 70)
       {
        return findIndex(date);
       }

       // Relative values give -1 when now itself is outside the data.
       x1 = findIndex(now);
       if (x1 != -1)
       {
          // Example: now at bar 50 and a stored 3 give 54. The result is not checked against the
          // bar count.
          x1 += (int) date + 1;
       }
       return x1;
    }


   public void setMarkerY(int y)
   {
        // Horizontal position of the cursor line in pixels; -1 hides it.
        this.markerY = y;
   }

   protected int getRowHeight()
   {
       // Returns the static row height; subclasses may override it, which changes the layout sums
       // in addChild and getContentHeight.
       return rowHeight;
   }

   /**
     * Converts a color array or a list of colors to a color array.
     *
     * @param source The object to be converted
     * @return The resulting array
     */
   protected Color[] toColorArray(Object source)
   {
       Color[] result;

       // An array is returned as is, not copied, so changes to it affect the caller's array.
       if (source instanceof Color[]) {
        result = (Color[]) source;
       } else {
          // Any other source must be a List of Colors; other types fail with a ClassCastException.
          result = (Color[]) ((List) source).toArray(new Color[((List) source).size()]);
       }

       return result;
    }


    /**
     * Detaches the detail view for index 240, otherwise removes this row
     * from the chart.
     */
    public void onSettings()
    {

    // The index is compared with a fixed value to choose between the two chart actions.
    if (index == 240)
    {
        chart.detachDetail();
    } else {
        chart.removeRow(this);
    }
    }

   public void clearCache()
   {
        // Clears the selection in this panel and, recursively, in every descendant.
        selection = null;
        for (int i = 0;	i < children.size(); i++)
           {
            ((BaseIndicator) children.get(i)).clearCache();
           }

   }

   private static String xorDecode(String input) {
	      // Each character is XORed with one of five constants chosen by its position modulo 5.
	      // XOR is its own inverse, so applying the method twice returns the input.
	      char[] chars = input.toCharArray();
    	  int i = 0;

    	  for(i = 0; i < chars.length; i++) {
    	    // The constant cycles through the five values as the index advances, starting over
    	    // every five characters.
    	    chars[i] = (char)((int)chars[i] ^ ((i % 5 == 0) ? 6 : ((i % 5 == 1) ? 74 : ((i % 5 == 2) ? 13 : ((i % 5 == 3) ? 61 : 31)))));
    	  }

    	  return new String(chars);
	   }
}
