/*
 * Paints a price panel in one of several styles chosen by chartType, together with its price grid,
 * axis callouts, optional upper and lower level lines, crosshair and tooltip rows. Settings arrive
 * through setData, a positional vector laid out like getSubItems, or through restoreState, a key
 * map written by buildState. They land in seriesColors, the level fields, fillStyle and the two
 * strokes, and paintData and drawGrid read them on every paint. Vertical positions go through
 * valueToY and yToValue, which depend on minValue and scale as set by rescale and switch to
 * natural logs in MODE_NONE, as getDataRange and drawGrid do. A reset event re-reads the tick size
 * and places default levels at 30% and 70% of the visible range.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;

public class BaseIndicator2 extends BaseIndicator {

	
	/**
	 * Optional caption drawn before the time and date in drawHeader; null means none is drawn.
	 */
	private String label;
	/**
	 * Selects the routine paintData runs and the parameters setData reads: 100, 101, 102/103, 104
	 * or 105. Any other value paints no data.
	 */
	protected int chartType;
	/**
	 * Palette index per data position into the colors array passed to the draw routines. 0 keeps
	 * the normal rise, fall or line color, and null turns the override off entirely.
	 */
	protected byte[] colorIndexes;
	/**
	 * Replaced by chart.getThreshold() in the constructor and on every reset. Prices are snapped
	 * to it, labels are formatted to its precision and grid steps are kept at whole multiples of
	 * it.
	 */
	protected double tickSize = 0.001;
	/**
	 * Template for the margin markers. createMarkers moves copies of it, so this polygon itself
	 * always stays at the origin.
	 */
	private Polygon markerShape;
	/**
	 * Default levels placed on reset at 30% and 70% of the visible range; getSubItems offers them
	 * as the defaults of the level fields.
	 */
	protected double upperDefault;
	protected double lowerDefault;
	/**
	 * The infinite start values lie outside any finite range, so drawLevelLines draws nothing
	 * until real levels are set.
	 */
	protected double upperLevel;
	protected double lowerLevel;
	/**
	 * Candle body fill. 0 draws an outline only. 1 draws a gradient from the shade color up to the
	 * candle color at the middle, 2 draws the mirror of that, and 3 draws 1 repeated cyclically.
	 */
	private int fillStyle;
	/**
	 * When true the levels are ignored: lines use 0 and Double.MAX_VALUE as bounds, and no level
	 * lines are drawn.
	 */
	private boolean autoRange = true;

	protected boolean fillEnabled = true;
	/**
	 * Stroke width is a weight from 1 to 10 times 0.66. getSubItems, buildState and restoreState
	 * divide or multiply by the same factor, so it must match in all of them. The thick default
	 * 2.64 is weight 4.
	 */
	private BasicStroke thinStroke = new BasicStroke(0.66f);
	private BasicStroke thickStroke = new BasicStroke(2.64f); // *4

	/**
	 * Last gradient built by a draw routine; drawLineChart and drawDatasetSeries overwrite it on
	 * every call that fills.
	 */
	protected GradientPaint currentPaint;
	
	/**
	 * Must stay ascending: computeGridStep looks for the pair of neighbours that brackets a step
	 * scaled into the 0.1 to 1 range.
	 */
	double[] niceSteps = new double[]
	{
		0.1,	0.25,	0.5,	1.0,
	};

	
	/**
	 * Default constructor
	 */
	public BaseIndicator2(ChartContext chart, int chartType)
	{
		super(chart, 17);
		
		// Starts as the negation of the permission check; setData and restoreState read the stored
		// switch only when the same check passes.
		this.fillEnabled = !chart.isPermitted(encodeText(""));
		this.chartType = chartType;
		
		// remove base panel mouse listeners
		this.removeMouseListener(mouseHandler);
		// The base class's handler is detached before a new ChartMouseHandler bound to this panel
		// replaces it, so no mouse event reaches both.
		this.removeMouseMotionListener(mouseHandler);

		// create ohlc series listeners
		mouseHandler = new ChartMouseHandler(this);
		
		// add new mouse listeners for this chart
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);

		// read the minimum price change from threshold
		tickSize = chart.getThreshold();

		// assign values
		topY = 0x0f;
		topOffset = 0x14;
		leftOffset = 0x14;

		upperLevel = Double.POSITIVE_INFINITY;
		lowerLevel = Double.NEGATIVE_INFINITY;
		fillStyle = 0; // transparent shading
		
		// set used data offsets
		indent = topOffset;
		// Both margins start from topOffset; valueToY, the markers and the level lines all measure
		// from them.
		offset = topOffset;

		// initialize marker polygon
		initMarker();
		
		// create layer administrator
		overlay = new HistogramPlot();
		// The overlay gets the same top and bottom margins, so its plot lines up vertically with
		// this panel's.
		overlay.setTopMargin(indent);
		overlay.setBottomMargin(offset);

		// notify that data has changed
		onDataChanged();
		
		// show panel
		empty = false;

		// set default colors
		initColors();

		// recreate the buttons
		buttonIcons = createButtons(new Integer[]{iconKeyBase, iconKeyAlt}, leftMargin, topY - 12 - 2);
		// createButtons is overridden to return an empty table, so buttonIcons ends up empty
		// whatever keys are passed.
		currentPaint = null;
	}
	
	public int getChartType()
	{
		return chartType;
	}

	public void setChartType(int type)
	{
		// Only stores the type; the parameters setData read for the old type stay as they are
		// until the next setData.
		chartType = type;
	}
	
	/* (non-Javadoc)
	 * @see ChartPanel2#setItems(java.util.Vector)
	 */
	@Override
	public void setItems(Vector items)
	{
		// Both lists are cleared first, so a call replaces the tools rather than adding to them.
		// Each tool is re-parented to this panel and filed by getKind(): 0 goes to primaryItems,
		// anything else to secondaryItems.
		primaryItems.clear();
		secondaryItems.clear();
		DrawingTool item;
		Enumeration em = items.elements();
		// enumerate the drawing tool list
		while (em.hasMoreElements())
		{
			item = (DrawingTool) em.nextElement();
			// set the parent panel to this
			item.setChart(this);
			if (item.getKind() == 0)
			{
				primaryItems.add(item);
			}
			else
			{
				secondaryItems.add(item);
			}
		}
		// Loading tools does not count as a user change.
		changed = false;
	}

	@Override
	public HashMap saveState()
	{
		HashMap map = super.saveState();
		// Adds the chart type to the base map, so a restored panel paints in the same style.
		map.put(ConfigKeys.settingCode10, new Integer(getChartType()));
		return map;
	}
	
	/**
	 * Sets parameters and restores settings.
	 * @param data
	 */
	@Override
	public void setData(Vector data)
	{
		// set chart colors
		switch (chartType)
		{
		// Positions in data follow the order of getSubItems. Types 102 and 103 read the fill style
		// and then fall through to share the rise, fall and text colors of 100 and 104.
		case 102:
		case 103:
			// candle body fill style
			fillStyle = ParamDescriptor.getInt(data, 6);
			// fall through
		case 100:
		case 104:
			// OHLC & candle chart
			seriesColors[3] = ParamDescriptor.getColor(data, 3); // up candle
			seriesColors[4] = ParamDescriptor.getColor(data, 4); // down candle
			seriesColors[5] = ParamDescriptor.getColor(data, 5); // text foreground color
			break;
		// The line chart reads the level colors, the two levels, the autoRange switch and the thin
		// stroke weight; a weight of 2 at position 13 gives a 1.32 pixel line.
		case 101:
			// Line chart
			seriesColors[0] = ParamDescriptor.getColor(data, 0); // above upper level
			seriesColors[1] = ParamDescriptor.getColor(data, 1); // line
			seriesColors[2] = ParamDescriptor.getColor(data, 2); // below lower level
			seriesColors[5] = ParamDescriptor.getColor(data, 5); // text foreground color
			upperLevel = ParamDescriptor.getDouble(data, 7); // upper level threshold
			lowerLevel = ParamDescriptor.getDouble(data, 8); // lower level threshold
			autoRange = ParamDescriptor.getBoolean(data, 9); // ignore the level thresholds
			thinStroke = new BasicStroke(ParamDescriptor.getInt(data, 13) * 0.66f);
			break;
		// The area chart reads the same colors and levels, plus the fill colors at 11 and 12 and
		// the thick stroke weight at 14.
		case 105:
			// Area chart
			seriesColors[0] = ParamDescriptor.getColor(data, 0); // above upper level
			seriesColors[1] = ParamDescriptor.getColor(data, 1); // line
			seriesColors[2] = ParamDescriptor.getColor(data, 2); // below lower level
			seriesColors[5] = ParamDescriptor.getColor(data, 5); // text foreground color
			
			upperLevel = ParamDescriptor.getDouble(data, 7); // upper level threshold
			lowerLevel = ParamDescriptor.getDouble(data, 8); // lower level threshold
			autoRange = ParamDescriptor.getBoolean(data, 9); // ignore the level thresholds

			// set added parameters
			seriesColors[6] = ParamDescriptor.getColor(data, 11);
			seriesColors[7] = ParamDescriptor.getColor(data, 12);
			thickStroke = new BasicStroke(ParamDescriptor.getInt(data, 14) * 0.66f);
			break;
		default:
			break;
		}
		
		// When the permission check passes, the fill switch and its two colors are read for every
		// chart type, overriding what the switch above set.
		if(chart.isPermitted(encodeText("")))
		{
			fillEnabled = ParamDescriptor.getBoolean(data, 10);
			seriesColors[6] = ParamDescriptor.getColor(data, 11);
			seriesColors[7] = ParamDescriptor.getColor(data, 12);
		}
		
		// rebuild the tooltip description on next request
		selection = null;
	}

	/* (non-Javadoc)
	 * @see ChartPanel2#onEvent(java.lang.Object)
	 */
	@Override
	public void onEvent(Object changedItem)
	{
		// do the default
		super.onEvent(changedItem);

		// notify that bar aggregator has reset its values
		if(Series.EVENT_RESET.equals(changedItem))
		{
			// On a reset from the bar aggregator the margins go back to their start values, and
			// the tick size is re-read before the new levels are snapped to it.
			resetMargins();
			
			// read the minimum price change from threshold
			tickSize = chart.getThreshold();
			
			// set new default range
			if(dataSource.getSize() > 0)
			{
				// The visible window is taken from the chart first, because getDataRange scans
				// firstIndex up to lastIndex.
				firstIndex = chart.getStartTime();
				lastIndex = chart.getEndTime();
				double[] limits = getDataRange();
				double range = limits[1] - limits[0];
				// The levels sit at 30% and 70% of the visible span, snapped to the tick. For
				// example, low 100, high 200 and tick 0.5 give 130 and 170. The current levels are
				// overwritten with these defaults as well.
				lowerDefault = Math.round((range * 30.0 / 100.0 + limits[0]) / tickSize) * tickSize;
				upperDefault = Math.round((range * 70.0 / 100.0 + limits[0]) / tickSize) * tickSize;
				lowerLevel = lowerDefault;
				upperLevel = upperDefault;
			}
			else
			{
				// With no data there is nothing to place levels on, so level drawing is switched
				// off.
				autoRange = true;
			}
			
			// refresh drop window if visible
			if (popupWindow != null)
			{
				// An open options panel is refreshed so it shows the new defaults.
				popupWindow.refresh();
			}
		}

	}

	/* (non-Javadoc)
	 * @see ChartPanel2#getScaleMode()
	 */
	@Override
	public int getScaleMode()
	{
		// Delegates to the chart's mode. In ChartContext.MODE_NONE, getDataRange, valueToY and
		// drawGrid all work in natural logs.
		return chart.getMode();
	}

	/**
	 * Gets the subitems.
	 * @return
	 */
	@Override
	public Vector getSubItems()
	{
		// Each entry pairs a default value (from the chart palette or a fixed value) with the
		// current one. The fifteen entries sit at the positions setData reads back, so inserting
		// or reordering an entry shifts every later index there.
		Vector items = new Vector();
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.UPPER_LEVEL_COLOR), new ColorProperty(
		        chart.getColor((short) 110), true), new ColorProperty(seriesColors[0], true)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LINE_COLOR), new ColorProperty(
		        chart.getColor((short) 6), true), new ColorProperty(seriesColors[1], true)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LOWER_LEVEL_COLOR), new ColorProperty(
		        chart.getColor((short) 111), true), new ColorProperty(seriesColors[2], true)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.UP_COLOR), new ColorProperty(
		        chart.getColor((short) 8), true), new ColorProperty(seriesColors[3], true)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.DOWN_COLOR), new ColorProperty(
		        chart.getColor((short) 9), true), new ColorProperty(seriesColors[4], true)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.TEXT_COLOR), new ColorProperty(
		        chart.getColor((short) 101), true), new ColorProperty(seriesColors[5], true)));
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(false);
		
		// Finite levels pass through format and parse, so the panel shows them rounded to the
		// format's fraction digits; at the default of three, 101.23456 becomes 101.235. The
		// infinite placeholders are skipped, and a parse failure keeps the raw value.
		double upper = upperLevel;
		double lower = lowerLevel;
		if(upper != Double.POSITIVE_INFINITY)
		{
			try
			{
				upper = format.parse(format.format(upperLevel)).doubleValue();
			}
			catch(ParseException exc)
			{
				upper = upperLevel;
			}
		}
		if(lower != Double.NEGATIVE_INFINITY)
		{
			try
			{
				lower = format.parse(format.format(lowerLevel)).doubleValue();
			}
			catch(ParseException exc)
			{
				lower = lowerLevel;
			}
		}
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.FILL_STYLE), new CsvIntValue(0), new CsvIntValue(fillStyle)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.UPPER_LEVEL), new DoubleRange(upperDefault, 0.0, Double.MAX_VALUE), new DoubleRange(upper, 0.0, Double.MAX_VALUE)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LOWER_LEVEL), new DoubleRange(lowerDefault, 0.0, Double.MAX_VALUE), new DoubleRange(lower, 0.0, Double.MAX_VALUE)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.AUTO_RANGE), BooleanValue.of(true), BooleanValue.of(autoRange)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.AREA_FILL), BooleanValue.of(true), BooleanValue.of(fillEnabled)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.FILL_START_COLOR), new ColorProperty(
		        chart.getColor((short) 113), true), new ColorProperty(seriesColors[6], true)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.FILL_END_COLOR), new ColorProperty(
		        chart.getColor((short) 114), true), new ColorProperty(seriesColors[7], true)));
		
		// create line weight elements
		Integer number;
		// Both width choices list weights 1 to 10, so a ChoiceValue index is the weight minus one.
		Vector captions = new Vector(); // string captions for labels
		Vector lineWeights = new Vector(); // ordered integer elements
		for(int i = 1; i <= 10; i++)
		{
			number = new Integer(i);
			captions.add(number.toString());
			lineWeights.add(number);
		}
		// Converts each width back to an index: the default thin 0.66 gives index 0 (weight 1) and
		// the default thick 2.64 gives index 3 (weight 4), the same as the offered defaults.
		int thin = Math.round(thinStroke.getLineWidth() / 0.66f) - 1;
		int thick = Math.round(thickStroke.getLineWidth() / 0.66f) - 1;
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LINE_WIDTH), new ChoiceValue(captions,
		        lineWeights, 0), new ChoiceValue(captions, lineWeights, thin)));
		items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.LINE_WIDTH), new ChoiceValue(captions,
		        lineWeights, 3), new ChoiceValue(captions, lineWeights, thick)));
		
		return items;
	}

	/* (non-Javadoc)
	 * @see ChartPanel2#buildState()
	 */
	@Override
	protected HashMap buildState()
	{
		// The key-for-key inverse of restoreState. The boxed types stored here (Integer, Byte,
		// Boolean, Double and a List) must match the casts made there.
		HashMap settings = new HashMap();
		
		// store generic options
		settings.put(ConfigKeys.settingCode20000, new Integer(indent));
		settings.put(ConfigKeys.settingCode20001, new Integer(offset));
		
		// add fill style
		settings.put(ConfigKeys.settingCode20002, new Byte((byte) fillStyle));
		
		// add chart colors
		settings.put(ConfigKeys.settingCode20003, Arrays.asList(seriesColors));
		
		// add auto-range settings
		settings.put(ConfigKeys.settingCode20004, new Boolean(autoRange));
		settings.put(ConfigKeys.settingCode20005, new Double(lowerLevel));
		settings.put(ConfigKeys.settingCode20006, new Double(upperLevel));
		settings.put(ConfigKeys.settingCode20007, new Boolean(fillEnabled));
		
		// store drawing modes
		settings.put(ConfigKeys.settingCode20008, new Integer(Math.round(thinStroke.getLineWidth() / 0.66f)));
		settings.put(ConfigKeys.settingCode20009, new Integer(Math.round(thickStroke.getLineWidth() / 0.66f)));
		
		// mark settings storage 'done'
		changed = false;
		
		return settings;
	}

	/* (non-Javadoc)
	 * @see ChartPanel2#restoreSettings2(java.util.HashMap)
	 */
	@Override
	protected void restoreState(HashMap icons)
	{
		// A null or empty map only restores the default margins. A non-empty map must hold every
		// key read below, because a missing key fails on the cast or the unboxing. The saved
		// margins are applied only when the visibility check passes; otherwise the current ones
		// stay.
		if ((icons != null) && (icons.size() > 0))
		{
			// get generic settings
			if(chart.isVisibleFor(encodeText("")))
			{
				// these may change due to price axis or label display settings change
				setIndent(((Integer) icons.get(ConfigKeys.settingCode20000)).intValue());
				setOffset(((Integer) icons.get(ConfigKeys.settingCode20001)).intValue());
			}
			
			// read fill style 
			fillStyle = ((Byte) icons.get(ConfigKeys.settingCode20002)).intValue();
			
			// read chart colors
			seriesColors = toColorArray(icons.get(ConfigKeys.settingCode20003));
			
			// read auto-range settings
			autoRange = ((Boolean) icons.get(ConfigKeys.settingCode20004)).booleanValue();
			// The levels come back exactly as saved, including the infinite placeholders if they
			// were never set.
			lowerLevel = ((Double) icons.get(ConfigKeys.settingCode20005)).doubleValue();
			upperLevel = ((Double) icons.get(ConfigKeys.settingCode20006)).doubleValue();
			// The fill switch is guarded by the same permission check as in setData.
			if(chart.isPermitted(encodeText("")))
			{
				fillEnabled = ((Boolean) icons.get(ConfigKeys.settingCode20007)).booleanValue();
			}
			// Saved weights become widths again through the same 0.66 factor that buildState
			// divided by.
			thinStroke = new BasicStroke(((Integer) icons.get(ConfigKeys.settingCode20008)).intValue() * 0.66f);
			thickStroke = new BasicStroke(((Integer) icons.get(ConfigKeys.settingCode20009)).intValue() * 0.66f);
		}
		else
		{
			// set default margins
			setIndent(topOffset);
			// Without saved state the bottom margin takes leftOffset, which the constructor sets
			// to the same value as topOffset.
			setOffset(leftOffset);
		}
		// mark state 'clean'
		changed = false;
	}
	
	/* (non-Javadoc)
	 * @see ChartPanel2#getItemsAt(int)
	 */
	@Override
	protected List getItemsAt(int point)
	{
		// create point list
		List items = new ArrayList();
		// Returns null rather than an empty list when there is no data, so callers must check.
		if (dataSource.getSize() == 0)
		{
			return null;
		}

		// Bar styles report open, high, low and close, in that order, from datasets 1, 2, 0 and 3.
		// The line and area types report only the close.
		if(chartType != 101 && chartType != 105)
		{
			Dataset open = dataSource.getDataset(1);
			Dataset high = dataSource.getDataset(2);
			Dataset close = dataSource.getDataset(3);
			Dataset low = dataSource.getDataset(0);

			// get quote arrays to local scope
			double o = open.get(point);
			double h = high.get(point);
			double l = low.get(point);
			double c = close.get(point);

			Double openInt = new Double(o);
			Double highInt = new Double(h);
			Double lowInt = new Double(l);
			Double closeInt = new Double(c);
			items.add(openInt);
			items.add(highInt);
			items.add(lowInt);
			items.add(closeInt);
		}
		else
		{
			double close = dataSource.getDataset(3).get(point);

			Double closeInt = new Double(close);
			items.add(closeInt);
		}

		return items;
	}

	/**
	 * Initalizes color values.
	 */
	@Override
	public void initColors()
	{
		// Eight slots read by position in the draw routines, setData, getSubItems and buildState.
		// Code that indexes up to 7 relies on this length, and copyFrom copies only as many slots
		// as both arrays hold.
		seriesColors = new Color[]
		{
			chart.getColor((short) 110), // above upper level color
			chart.getColor((short) 6), // line color
			chart.getColor((short) 111), // below lower level color
			chart.getColor((short) 8), // up color
			chart.getColor((short) 9), // down color
			chart.getColor((short) 101), // series label text color
			chart.getColor((short) 113), // area fill color
			chart.getColor((short) 114), // area fill color
		};
		
		// An options panel built earlier shows the reset colors only after this refresh.
		if(popupWindow != null)
		{
			popupWindow.refresh();
		}
	}

	/* (non-Javadoc)
	 * @see ChartPanel2#showPopup(ChartPanel2, boolean)
	 */
	@Override
	public void showPopup(BaseIndicator parent, boolean afterPaint)
	{
		// The panel is built once, from the sub items of that moment, and then reused; later calls
		// only change its background and button visibility.
		if (popupWindow == null)
		{
			popupWindow = new ModeAwareOptionsPanel(getParentFrame(), this, parent, getSubItems());
		}
		popupWindow.setBackground(chart.getBackgroundColor());
		// update the visibility of the items
		popupWindow.setButtonsVisible(afterPaint);
		popupWindow.setVisible(true);
	}

	/**
	 * Gets the options dialog.
	 * @return
	 */
	@Override
	protected JDialog getPopupDialog(BaseIndicator chartView)
	{
		// Shares the lazily built panel with showPopup and lets refreshIfDirty update it before it
		// is handed out.
		if (popupWindow == null)
		{
			popupWindow = new ModeAwareOptionsPanel(getParentFrame(), this, chartView, getSubItems());
		}
		popupWindow.refreshIfDirty();
		popupWindow.setButtonsVisible(chart.isTooltipHidden());
		return popupWindow;
	}

	/* (non-Javadoc)
	 * @see ChartPanel2#getDataRange()
	 */
	@Override
	public double[] getDataRange()
	{
		// determine minumum and maximum values in price range
		double low;
		double high;
		// Starts at {Double.MAX_VALUE, negative infinity} so the first bar sets both ends. An
		// empty window returns these sentinels unchanged, and rescale tests for them.
		double[] range = new double[]{Double.MAX_VALUE, Double.NEGATIVE_INFINITY};
		// Scans bar lows and highs from firstIndex up to, but not including, lastIndex.
		for (int i = firstIndex; i < lastIndex; i++)
		{
			low = dataSource.getBar(i).getLow();
			high = dataSource.getBar(i).getHigh();
			// apply minimum price limit
			if (range[0] > low)
			{
				range[0] = low;
			}
			// apply maximum price limit
			if (range[1] < high)
			{
				range[1] = high;
			}
		}
		// In MODE_NONE both ends are returned as natural logs to match valueToY; a low of zero or
		// less gives an infinite or NaN end.
		if(getScaleMode() == ChartContext.MODE_NONE)
		{
			range[0] = Math.log(range[0]);
			range[1] = Math.log(range[1]);
		}

		return range;
	}
	
	/* (non-Javadoc)
	 * @see ChartPanel2#paintComponent(java.awt.Graphics)
	 */
	@Override
	public synchronized void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Runs after the base paint, so only drawing done later on this Graphics sees this font
		// and color.
		Color foreColor = chart.getColor((short) 1);
		// set font parameters
		g.setFont(Util.baseFont);
		g.setColor(foreColor);
	}

	/**
	 * Main painter class.
	 */
	@Override
	public void paintData(Graphics2D g)
	{
		// define the included range
		Shape oldClip = g.getClip();
		// reset the clipping area to exclude the label areas
		g.setClip(plotBounds);
		
		// paint the quotes (clipped)
		switch (chartType)
		{
			// 100 draws high-low lines with open and close ticks, 101 the close line, 102 and 103
			// candles with bodies, 104 hollow high-low boxes, and 105 the filled close area. The
			// clip set above keeps all of them off the label areas and is restored afterwards.
			case 100:
				// draw the candlesticks
				drawCandlesticks(g, true, null);
				break;
			case 101:
				// draw the line chart
				drawLevelLinesLow(g);
				break;
			case 102:
				// draw the candles
				drawCandles(g, null);
				break;
			case 103:
				// draw the candles
				drawCandles(g, null);
				break;
			case 104:
				// Draw the OHLC bars
				drawOhlcBars(g, null);
				break;
			case 105:
				// draw the area chart
				drawBarData(g);
				break;
			default:
				break;
		}
	
		// reset clip bounds
		g.setClip(oldClip);
	}

	/* (non-Javadoc)
	 * @see ChartPanel2#drawItems(java.awt.Graphics2D)
	 */
	@Override
	public void drawItems(Graphics2D g)
	{
		// let the superclass draw the elements
		super.drawItems(g);
	}

	/* (non-Javadoc)
	 * @see ChartPanel2#createItem(int, int, double)
	 */
	@Override
	protected DrawingTool createItem(int style, int time, double price)
	{
		// A time of -1 is accepted only for style 6; every other style needs a bar position.
		if ((time == -1) && (style != 6))
		{
			return null;
		}
		// let the superclass create the DrawingTool
		DrawingTool item = super.createItem(style, time, price);

		// if we are done, return it
		if (item != null)
		{
			// Styles the base class knows are returned as it built them, without being added to
			// primaryItems here.
			return item;
		}
		// get an interpreted price
		price = identityScale(price);
		// try to create the tools the superclass doesn't know
		switch (style)
		{
			// By this point the price has been snapped to the tick. Styles 0x0b to 0x10 start at a
			// bar and refuse a time at or beyond getCount(), while 0x13 and 0x14 also take the
			// price and skip that check.
			case (0x0000 + 0x0b):
				if (time >= getCount())
				{
					return null;
				}
				item = new RetracementLine(this, time);
				break;
			case (0x0000 + 0x0c):
				if (time >= getCount())
				{
					return null;
				}
				// start tool as pitchfork
				item = new PitchforkTool(this, time);

				break;
			case (0x0000 + 0x0d):
				if (time >= getCount())
				{
					return null;
				}
				// start tool as horizontal
				item = new HorizontalLine(this, time);
				break;
			case (0x0000 + 0x0e):
				if (time >= getCount())
				{
					return null;
				}
				// start tool as error band
				item = new ErrorBand(this, time);
				break;
			case (0x0000 + 0x0f):
				if (time >= getCount())
				{
					return null;
				}
				// start tool as standard error channel
				item = new StandardErrorChannel(this, time);
				break;
			case (0x0000 + 0x10):
				if (time >= getCount())
				{
					return null;
				}
				// start tool as standard deviation channel
				item = new StandardDeviationChannel(this, time);
				break;
			case (0x0000 + 0x13):
				// start tool as fibonacci
				item = new FibonacciRetracement2(this, time, price);
				break;
			case (0x0000 + 0x14):
				item = new FibRetracement(this, time, price);
				break;
			default:
				break;
		}
		// Only tools built here are registered and flagged for repaint.
		if (item != null)
		{
			// register the new item
			primaryItems.add(item);
			needsRepaint = true;
		}
		return item;
	}

	private void fillWithPaint(Graphics2D g, Rectangle2D rect, GradientPaint paint)
	{
		// cache old paint
		// set new paint as current paint
		// fill the area
		// restore old paint
		Graphics2D g2 = g;
		// A null paint means an outline in the current color. Otherwise the rectangle is filled
		// and the previous paint is restored, so later calls keep drawing in their set color.
		if (paint == null)
		{
			// transparent body: outline only
			g2.draw(rect);
			return;
		}
		Paint oldPaint = g2.getPaint(); 
		g2.setPaint(paint);
		g2.fill(rect);
		g2.setPaint(oldPaint);
	}
	
	protected void drawCandles(Graphics2D g, Color[] colors)
	{
		Point p0 = new Point(0, 0);
		Point p1 = new Point(0, 0);
		Color saveColor = g.getColor();
		Color candleUp = seriesColors[3];
		Color candleLow = seriesColors[4];
		Bar quote;
		// startX is the left edge of the current slot and moves right by the slot width plus
		// padding on every step.
		double startX = plotLeft + 1;
		// gradient color of the candle bodies
		Color shadeColor = chart.getColor((short) 4);
		GradientPaint currentPaint = null;

		// count the data slots left of the visible range
		int passedSlots = 0;
		// Counts the slots before the visible window for which isGap is true, so colorIndexes is
		// indexed by data position rather than by screen slot.
		for(int x = 0; x < startIndex; x++)
		{
			if(chart.isGap(x))
			{
				passedSlots++;
			}
		}
		Color lightColor = seriesColors[6];
		Color strongColor = seriesColors[7];

		int posY;
		int posY2;
		int posY3;
		int posY4;
		Rectangle tempRect;
		double itemHalf;
		double centerX;
		// draw the quotes from left to right
		for (int l = startIndex; l < endIndex; l++)
		{
			// Item widths can differ per slot, so the centre is computed from this slot's own
			// width.
			itemHalf = chart.getItemWidth(l) / 2.0;
			centerX = startX + itemHalf;
			// Only slots for which isGap is true carry a quote; the others only advance startX.
			if (chart.isGap(l))
			{
				// get the quote
				quote = getQuote(l);
				// get screen coordinates of the quotes
				posY = valueToY(quote.getLow());
				posY2 = valueToY(quote.getHigh());
				// now get open and close values
				posY3 = valueToY(quote.getOpen());
				posY4 = valueToY(quote.getClose());
				// Finds the next slot that holds data and builds the band from this close to that
				// close, down to the plot bottom; it is painted with a vertical gradient under the
				// fillEnabled condition below.
				if (l + 1 < endIndex)
				{
					// get the quote of the next non-empty value
					int m = l + 1;
					while (!chart.isGap(m))
					{
						m++;
					}

					if (m < endIndex)
					{
						// get the x positions
						int posX = getPixelX(l);
						int posX2 = getPixelX(m);
						int posY5 = valueToY(getQuote(m).getClose());
						int[] xArray = new int[]
						{
							posX, posX2, posX2, posX
						};
						int[] yArray = new int[]
						{
							posY4, posY5, plotBounds.y + plotBounds.height, plotBounds.y + plotBounds.height
						};

						if (!fillEnabled)
						{
							currentPaint = new GradientPaint(posX, plotBounds.y + plotBounds.height, strongColor,
									posX, plotBounds.y, lightColor);
							g.setPaint(currentPaint);
							g.fillPolygon(xArray, yArray, 4);
						}
					}
				}
				// A close above the open uses the rise color; an equal or lower close uses the
				// fall color.
				if (quote.getClose() > quote.getOpen())
				{
					// set the "up" color
					g.setColor(candleUp);
				}
				else
				{
					// set the "down" color
					g.setColor(candleLow);
				}
				if (colors != null)
				{
					// A non-zero palette index at this data position overrides the rise or fall
					// color.
					if ((colorIndexes != null) && (colorIndexes[passedSlots] != 0))
					{
						g.setColor(colors[colorIndexes[passedSlots]]);
					}
				}
				p0.setLocation(centerX - itemHalf, posY3);
				p1.setLocation(centerX + itemHalf, posY4);
				// create rectangle from open/close result
				tempRect =
					new Rectangle((int) (centerX - itemHalf), Math.min(p0.y, p1.y), (int) chart.getItemWidth(l), Math
							.abs(p1.y - p0.y) + 1);
				// The body spans open to close plus one pixel, so an equal open and close still
				// gives a one-pixel body. quarter is a sixth of the width (12 pixels give 2) and
				// pushes the shaded end of the gradient just outside the body.
				int quarter = tempRect.width / 6;
				switch (fillStyle)
				{
					case 3: //right expanded gradient
						currentPaint =
							new GradientPaint(tempRect.x - quarter - 1, tempRect.y, shadeColor, tempRect.x
									+ tempRect.width / 2, tempRect.y, g.getColor(), true);
						break;
					case 1: //right gradient
						currentPaint =
							new GradientPaint(tempRect.x - quarter - 1, tempRect.y, shadeColor, tempRect.x
									+ tempRect.width / 2, tempRect.y, g.getColor());
						break;
					case 2: //left gradient
						currentPaint =
							new GradientPaint(tempRect.x + tempRect.width / 2, tempRect.y, g.getColor(), tempRect.x
									+ tempRect.width + quarter, tempRect.y, shadeColor);
						break;
					case 0:
						currentPaint = null; //transparent
						break;
					// Any other style keeps whatever paint the previous candle or the band fill
					// left in currentPaint.
					default:
						break;
				}

				fillWithPaint(g, tempRect, currentPaint);
				
				// draw the low/high line
				p0.setLocation(centerX, posY);
				p1.setLocation(centerX, posY2);
				g.drawLine(getPixelX(l), p0.y, getPixelX(l), p1.y);
				passedSlots++;
			}
			// Moves to the next slot's left edge: the centre plus half the width plus the padding.
			// Centre 105, width 10 and padding 2 give 112.
			startX = centerX + (chart.getPadding() + itemHalf);
		}
		// return to former paint settings
		g.setColor(saveColor);
	}


	protected void drawOhlcBars(Graphics2D g, Color[] colors)
	{
		Point p0 = new Point(0, 0);
		Point p1 = new Point(0, 0);
		Color saveColor = g.getColor();
		Color candleUp = seriesColors[3];
		Color candleLow = seriesColors[4];

		// draw the quotes 
		int posY;
		int posY2;
		int posY3;
		// dataOffset walks the data from firstIndex, one step per drawn slot, while l walks the
		// screen slots.
		int dataOffset = firstIndex;
		int l = startIndex;
		// Skips the leading slots without data, so posX starts at the first drawn bar.
		while (!chart.isGap(l))
		{
			l++;
		}
		double posX = getPixelX(l);
		double halfWidth;
			
		Color fill = seriesColors[6];
		Color fillBottomColor = seriesColors[7];
		for (; l < endIndex; l++)
		{
			halfWidth = chart.getItemWidth(l) / 2.0;
			if (chart.isGap(l))
			{
				// get the quote
				Bar quote = dataSource.getBar(dataOffset);
				// get screen coordinates of the quotes
				posY = valueToY(quote.getLow());
				posY2 = valueToY(quote.getHigh());
				// now get the close value
				posY3 = valueToY(quote.getClose());
				if (l + 1 < endIndex)
				{
					// get the quote of the next non-empty value
					int m = l + 1;
					while (!chart.isGap(m))
					{
						m++;
					}
					if (m < endIndex)
					{
						// get the x positions
						int posX1 = getPixelX(l);
						int posX2 = getPixelX(m);
						int posY5 = valueToY(getQuote(m).getClose());
						int[] xArray = new int[]
						{
							posX1, posX2, posX2, posX1
						};
						int[] yArray = new int[]
						{
							posY3, posY5, plotBounds.y + plotBounds.height, plotBounds.y + plotBounds.height
						};
						if (!fillEnabled)
						{
							currentPaint = new GradientPaint(posX1, plotBounds.y + plotBounds.height, fillBottomColor,
									posX1, plotBounds.y, fill);
							g.setPaint(currentPaint);
							g.fillPolygon(xArray, yArray, 4);
						}
					}
				}

				if (quote.getClose() > quote.getOpen())
				{
					// set the "up" color
					g.setColor(candleUp);
				}
				else
				{
					// set the "down" color
					g.setColor(candleLow);
				}
				// The box runs from high (top) to low (bottom), the item width wide around posX.
				p0.setLocation(posX - (int) halfWidth, posY2);
				p1.setLocation(posX + (int) halfWidth, posY);
				// if bar length is 0, print a line
				if (p1.y - p0.y == 0)
				{
					// When high equals low the box has no height, so a horizontal line stands in
					// for it.
					g.drawLine(p0.x, p0.y, p1.x, p1.y);
				}
				else
				{
					// draw an empty rectangle
					g.drawRect(p0.x, p0.y, p1.x - p0.x, p1.y - p0.y);
				}
				if (colors != null)
				{
					// Here colorIndexes is indexed by the data position dataOffset, and the
					// palette color is drawn as a vertical line over the box.
					if ((colorIndexes != null) && (colorIndexes[dataOffset] != 0))
					{
						g.setColor(colors[colorIndexes[dataOffset]]);
						g.drawLine((int) posX, p0.y, (int) posX, p1.y);
					}
				}
				dataOffset++;
			}
			// The next centre is this centre plus half this width, the padding and half the next
			// width; widths of 8 and 8 with padding 2 move it by 10. This runs for empty slots as
			// well.
			posX = posX + (halfWidth + chart.getPadding()) + chart.getItemWidth(l + 1) / 2.0;
		}
		// return to former paint settings
		g.setColor(saveColor);
	}

	protected void drawLines(Graphics2D g, Color[] colors)
	{
		drawLineChart(g, colors, false);
	}

	protected void drawArea(Graphics2D g, Color[] colors)
	{
		drawLineChart(g, colors, true);
	}

	/**
	 * Draws the line chart.
	 * @param g
	 * @param colors
	 */
	protected void drawLineChart(Graphics2D g, Color[] colors, boolean fill)
	{
		Polygon area = null;
		int minX = 0;
		int minY = 0;
		// The fill polygon starts at the plot bottom, follows each close and closes at the bottom
		// under the last point.
		if(fill || !fillEnabled)
		{
			area = new Polygon();
		}
		Point p0 = new Point(0, 0);
		Point p1 = new Point(0, 0);
		Color saveColor = g.getColor();

		g.setColor(seriesColors[1]); // line color

		// draw the quotes from left to right
		int l;

		// Starts at -1, so the first palette index always differs and sets the color.
		byte lastColor = -1;

		int dataOffset = firstIndex;
		// Finds the first slot that holds data; its close only opens the line and draws nothing.
		for (l = startIndex; !chart.isGap(l); l++)
		{
			;
		}
		double halfWidth = chart.getItemWidth(startIndex) / 2.0;
		double posX = getPixelX(l);
		p0.setLocation(posX, valueToY(dataSource.getBar(dataOffset).getClose()));
		if(area != null)
		{
			area.addPoint(p0.x, plotBounds.y + plotBounds.height);
			area.addPoint(p0.x, p0.y);
			minX = p0.x;
			minY = p0.y;
		}
		// Both counters move past that opening point.
		dataOffset++;
		l++;
		Color tempBottomColor = seriesColors[6];
		Color tempTopColor = seriesColors[7];
		for (; l < endIndex; l++)
		{
			// posX moves from centre to centre: the previous half width, then the padding, then
			// this slot's half width.
			double lastX = posX + halfWidth;
			halfWidth = chart.getItemWidth(l) / 2.0;
			posX = lastX + (halfWidth + chart.getPadding());
			// get the quote
			if (chart.isGap(l))
			{
				// now get y positions of values
				p1.setLocation(posX, valueToY(dataSource.getBar(dataOffset).getClose()));
				if(area != null)
				{
					area.addPoint(p1.x, p1.y);
					// Tracks the highest point (smallest y) so the fill gradient starts there.
					if(p1.y < minY)
					{
						minX = p1.x;
						minY = p1.y;
					}
				}
				if (colors != null)
				{
					if ((colorIndexes != null) && (lastColor != colorIndexes[dataOffset - 1]))
					{
						lastColor = colorIndexes[dataOffset - 1];
						g.setColor(colors[lastColor]);
					}
				}
				// Area drawing uses the thick stroke and plain lines the thin one; the previous
				// stroke is restored after every segment.
				Stroke oldStroke = g.getStroke();
				if(fill)
				{
					g.setStroke(thickStroke);
				}
				else
				{
					g.setStroke(thinStroke);
				}
				g.drawLine(p0.x, p0.y, p1.x, p1.y);
				g.setStroke(oldStroke);
				p0.setLocation(p1);
				dataOffset++;
			}
		}
		// fill the area below the line
		if(area != null)
		{
			area.addPoint(p1.x, plotBounds.y + plotBounds.height);
			// The gradient runs from seriesColors[7] at the peak down to seriesColors[6] at the
			// plot bottom. The fill is painted after the line, so it lies on top of it.
			currentPaint = new GradientPaint(minX, minY, tempTopColor, minX, plotBounds.y
					+ plotBounds.height, tempBottomColor);
			g.setPaint(currentPaint);
			g.fillPolygon(area);
		}
		// return to former paint settings
		g.setColor(saveColor);
	}

	protected int[] drawHeader(Graphics2D g, int currentX, int currentY, int index)
	{
		// create series strings
		String[] values = getHeaderParts(index);
		
		Color carmijn = chart.getColor((short) 1);
		Color lightBlue = seriesColors[5];
		FontMetrics metrics = null;
		// draw the series values
		boolean isCopyrightString = false;
		// The caption is drawn only when the chart shows tooltips and a label is set. When it is
		// drawn, the time and date parts follow only if the permission check passes.
		if (chart.isTooltipShown() && label != null)
		{
			// set the color
			g.setFont(Util.baseFont);
			metrics = g.getFontMetrics();
			g.setColor(carmijn);

			g.drawString(label, currentX, currentY);
			currentX += metrics.stringWidth(label) + 2;
			isCopyrightString = true;
		}
		// set font properties
		if (!isCopyrightString || isCopyrightString && chart.isPermitted(encodeText("")))
		{
			
			g.setFont(Util.baseFont);
			metrics = g.getFontMetrics();
			g.setColor(carmijn);

			// Each part is a caption in the foreground color followed by its value in
			// seriesColors[5], with gaps of 2 and 6 pixels.
			String time = "";
			g.drawString(time, currentX, currentY);
			currentX += metrics.stringWidth(time) + 2;
			// draw the time values
			g.setColor(lightBlue);
			g.drawString(values[0], currentX, currentY);
			currentX += metrics.stringWidth(values[0]) + 6;

			String date = "";
			g.setColor(carmijn);
			g.drawString(date, currentX, currentY);
			currentX += metrics.stringWidth(date) + 2;
			// draw the date values
			g.setColor(lightBlue);
			g.drawString(values[1], currentX, currentY);
			currentX += metrics.stringWidth(values[1]) + 6;
		}
		// Returns the pen position after the last drawn text, so the caller continues the row from
		// there.
		int[] result = new int[2];
		result[0] = currentX;
		result[1] = currentY;
		return result;
	}	
	
	@Override
	protected int[] measureRow(Graphics2D g, int index, int currentX, int currentY)
	{
		// The header is built for chart.getSelected(), while the values below come from the bar at
		// index.
		Bar quote = dataSource.getBar(index);

		// draw date/time values
		int[] position = drawHeader(g, currentX, currentY, chart.getSelected());
		
		// create color switches
		String[] categories;
		double[] values;
		Color[] colors;

		// draw the OHLC values
		categories = new String[4];
		values = new double[4];
		colors = new Color[5];
		// Each colors array is one longer than its values: slot 0 holds the foreground color and
		// each value gets the text color.
		colors[0] = chart.getColor((short) 1);
		categories[0] = "";
		values[0] = quote.getOpen();
		colors[1] = seriesColors[5];
		categories[1] = "";
		values[1] = quote.getHigh();
		colors[2] = seriesColors[5];
		categories[2] = "";
		values[2] = quote.getLow();
		colors[3] = seriesColors[5];
		categories[3] = "";
		values[3] = quote.getClose();
		colors[4] = seriesColors[5];
		position[0] = drawSeriesLabel(g, position[0], position[1], 2, false, "", categories, values, colors, 3);
		
		// draw the volume values
		categories = new String[1];
		values = new double[1];
		colors = new Color[2];
		colors[0] = chart.getColor((short) 1);
		categories[0] = "";
		values[0] = quote.getVolume();
		colors[1] = seriesColors[5];
		position[0] = drawSeriesLabel(g, position[0], position[1], 2, false, "", categories, values, colors, 0);
		
		// The last close of the whole data source is added only when the ExecutionPolicy value for
		// this chart's title equals ExecutionPolicy.ONE.
		if(ExecutionPolicy.ONE.equals(ExecutionPolicy.getInstance(chart.getTitle()).getByName(encodeText(""))))
		{
			// draw the last closing price
			categories = new String[1];
			values = new double[1];
			colors = new Color[2];
			colors[0] = chart.getColor((short) 1);
			categories[0] = Messages.getProvider().getText(LabelKeys.LAST_CLOSE);
			values[0] = dataSource.getLatestQuote().getClose();
			colors[1] = seriesColors[5];
			position[0] = drawSeriesLabel(g, position[0], position[1], 2, false, "", categories, values, colors, 3);
		}
		// only draw this on daily intervals or above
		if(chart.getInterval() >= 86400)
		{
			// draw the relative difference
			double diff;
		
			// draw the first values as absolute
			if(index != 0)
			{
				// Percent change from the previous bar's close: 50 to 51 gives 2.0. The first bar
				// shows 0, and a previous close of 0 gives an infinite or NaN value.
				double previous = dataSource.getBar(index - 1).getClose();
				diff = 100.0 * (quote.getClose() - previous) / previous;
			}
			else
			{
				diff = 0.0;
			}
			// Reuses the one-slot arrays left by the block above.
			categories[0] = encodeText("");
			values[0] = diff;
			position[0] = drawSeriesLabel(g, position[0], position[1], 2, false, "", categories, values,
					new Color[]{chart.getColor((short) 1), seriesColors[5]}, -1);
		}
		
		return position;
	}
	
	/**
	 * Transforms an array of decimal numbers
	 * to number labels.
	 * @param labels
	 * @return
	 */
	@Override
	protected String[] formatLabels(double[] labels, int step)
	{
		// Steps of zero or less fall back to the base formatting. Otherwise labels are formatted
		// to the tick size's precision, and NaN entries become empty strings.
		if (step <= 0)
		{
			return super.formatLabels(labels, step);
		}
		else
		{
			String[] formattedLabels = new String[labels.length];
			for (int i = 0; i < labels.length; i++)
			{
				if (!Double.isNaN(labels[i]))
				{
					formattedLabels[i] = Util.formatNumberWithStep(labels[i], tickSize);
				}
				else
				{
					formattedLabels[i] = "";
				}
			}
			return formattedLabels;
		}
	}

	/**
	 * Resizes the control values.
	 */
	@Override
	protected void rescale()
	{
		// Starts from this panel's own range and widens it with each child's, so all overlays
		// share one vertical scale.
		double[] limits = getDataRange();
		// include other panel's values
		BaseIndicator panel;
		Enumeration em = children.elements();
		{
			while (em.hasMoreElements())
			{
				panel = (BaseIndicator) em.nextElement();
				double[] range = panel.getDataRange();
				if (limits[1] < range[1])
				{
					limits[1] = range[1];
				}
				if (limits[0] > range[0])
				{
					limits[0] = range[0];
				}
			}
		}

		// The range is set even when it is empty; the scale then drops to 0.
		setRange(limits[0], limits[1]); 
		// The scale is pixels per value unit over the height left between the margins. Height 300,
		// margins 20 and 20 and a range of 100 to 126 give 260 / 26 = 10.
		if ((limits[0] == Double.MAX_VALUE) || (limits[1] == Double.NEGATIVE_INFINITY)
				|| (plotBounds.height - indent - offset) <= 0)
		{
			setScale(0.00);
		}
		else
		{
			setScale((plotBounds.height - indent - offset) / (limits[1] - limits[0]));
		}
	}

	/**
	 * Draws a dataset.
	 * @param g
	 * @param dataset
	 * @param xShift in terms of data ticks
	 */
	protected void drawDatasetLine(Graphics2D g, Dataset dataset, int xShift, double min, double max, Color[] colors, boolean fill)
	{
		drawDatasetSeries(g, dataset, xShift, 0, min, max, colors, fill);
	}
	
	protected void drawDatasetSeries(Graphics2D g, Dataset dataset, int xShift, int yShift, double min, double max, Color[] colors, boolean fill)
	{
		// Nothing is drawn when the shift reaches past the window or there is no dataset.
		if(lastIndex > xShift && dataset != null)
		{

			int dataIndex = firstIndex;
			// Each flag is set to 1 once its path gets a segment; only flagged paths are stroked.
			int beyondUp = 0;
			int beyondDown = 0;
			int beyondFlat = 0;
			int nextY = 0;
			int right = plotLeft;
			int lastY;

				// start at the first drawable data position
				if (dataIndex >= xShift + yShift)
				{
					// The first y comes from the value at the window start less the shift, or from
					// position yShift when the start lies before it.
					lastY = valueToY(dataset.get(dataIndex - xShift));
				}
				else
				{
					lastY = valueToY(dataset.get(yShift));
				}
				int i;
				// Moves to the first slot that holds data and has a value after the shifts,
				// counting data positions on the way.
				for (i = startIndex; (!chart.isGap(i) || (dataIndex < yShift + xShift)) && i < endIndex; i++)
				{
					if (chart.isGap(i))
					{
						dataIndex++;
					}
				}
				int lastX = getPixelX(i);
				dataIndex++;

				Polygon area = null;
				int minX = 0;
				int minY = 0;
				// All three paths visit every point, but each draws a segment (lineTo) only for
				// its own class and merely moves elsewhere. Each ends up holding one color's
				// pieces: pathUp the normal ones, pathFlat those below min, pathDownshares those
				// above max.
				GeneralPath pathUp = new GeneralPath();
				GeneralPath pathFlat = new GeneralPath();
				GeneralPath pathDownshares = new GeneralPath();
				pathUp.moveTo(lastX, lastY);
				pathFlat.moveTo(lastX, lastY);
				pathDownshares.moveTo(lastX, lastY);

				if(fill || !fillEnabled)
				{
					area = new Polygon();
					area.addPoint(lastX, plotBounds.y + plotBounds.height);
					minX = lastX;
					minY = lastY;
				}
				for (int k = i + 1; k < endIndex; k++)
				{
					
					if (chart.isGap(k))
					{
						// Positions before the shifts still advance dataIndex but add no segment.
						if (dataIndex > xShift + yShift)
						{
							// now get positions of the next value
							right = getPixelX(k);
							nextY = valueToY(dataset.get(dataIndex - xShift));
							if(area != null)
							{
								area.addPoint(lastX, lastY);
								if(lastY < minY)
								{
									minX = lastX;
									minY = lastY;
								}
							}
							// A segment is classed by its starting value, the value before the
							// current point. With min 100 and max 150, a step from 95 to 105 goes
							// to the below-min path. With a single color everything stays in
							// pathUp, and the above-max class needs three colors.
							if (dataset.get(dataIndex - xShift - 1) < min && colors.length > 1)
							{
								pathUp.moveTo(right, nextY);
								pathFlat.lineTo(right, nextY);
								pathDownshares.moveTo(right, nextY);
								beyondDown = 1;
							}
							else if (dataset.get(dataIndex - xShift - 1) > max && colors.length > 2)
							{
								pathUp.moveTo(right, nextY);
								pathFlat.moveTo(right, nextY);
								pathDownshares.lineTo(right, nextY);
								beyondUp = 1;
							}
							else
							{
								pathUp.lineTo(right, nextY);
								pathFlat.moveTo(right, nextY);
								pathDownshares.moveTo(right, nextY);
								beyondFlat = 1;
							}
							lastX = right;
							lastY = nextY;
						}
						dataIndex++;
					}
				}
				
				// The polygon follows each segment start, then the last point, then drops to the
				// bottom. The gradient runs from seriesColors[6] at the highest point to
				// seriesColors[7] at the bottom.
				if(area != null)
				{
					if(nextY < minY)
					{
						minX = right;
						minY = lastY;
					}
					area.addPoint(right, nextY);
					area.addPoint(right, plotBounds.y + plotBounds.height);
					currentPaint = new GradientPaint(minX, minY, seriesColors[6],
							minX, plotBounds.y + plotBounds.height, seriesColors[7]);
					g.setPaint(currentPaint);
					g.fillPolygon(area);
				}
				Stroke oldStroke = g.getStroke();
				if(fill)
				{				
					g.setStroke(thickStroke);
				}
				else
				{
					g.setStroke(thinStroke);
				}
				
				// colors[0] strokes the normal segments, colors[1] the below-min ones and
				// colors[2] the above-max ones.
				if (beyondFlat != 0)
				{
					g.setColor(colors[0]);
					g.draw(pathUp);
				}

				if (beyondDown != 0)
				{
					g.setColor(colors[1]);
					g.draw(pathFlat);
				}

				if (beyondUp != 0)
				{
					g.setColor(colors[2]);
					g.draw(pathDownshares);
				}
				g.setStroke(oldStroke);
		}
	}

	/**
	 * Draws the closing prices as a line.
	 * @param g
	 */
	protected void drawLevelLinesLow(Graphics2D g)
	{
		// Dataset 3 supplies the closes. The palette order (line, below-lower color, above-upper
		// color) matches the path roles in drawDatasetSeries. With autoRange on, the bounds 0 and
		// Double.MAX_VALUE leave every non-negative close in the line color.
		Dataset dataset = dataSource.getDataset(3);
		// set value color
		Color[] colors =
		{
			seriesColors[1], 
			seriesColors[2],
			seriesColors[0]
		};
		
		// draw default dataset
		if (autoRange)
		{
			drawDatasetLine(g, dataset, 0, 0.0, Double.MAX_VALUE, colors, false);
		}
		else
		{
			drawDatasetLine(g, dataset, 0, lowerLevel, upperLevel, colors, false);
		}
	}

	/**
	 * Draws the closing prices as a filled area.
	 * @param g
	 */
	protected void drawBarData(Graphics2D g)
	{
		// Same as drawLevelLinesLow but with fill on, so the area is filled and the thick stroke
		// is used.
		Dataset dataset = dataSource.getDataset(3);
		// set value color
		Color[] colors =
		{
			seriesColors[1], 
			seriesColors[2],
			seriesColors[0]
		};
		// draw default dataset
		if (autoRange)
		{
			drawDatasetLine(g, dataset, 0, 0.0, Double.MAX_VALUE, colors, true);
		}
		else
		{
			drawDatasetLine(g, dataset, 0, lowerLevel, upperLevel, colors, true);
		}
	}

	protected void drawCandlesticks(Graphics2D g, boolean full, Color[] colors)
	{
		Point p0 = new Point(0, 0);
		Point p1 = new Point(0, 0);
		Color saveColor = g.getColor();
		Bar quote;

		// draw the quotes from left to right
		int l;
		int posY;
		int posY2;
		int posY3;
		int posY4;
		double posX = plotLeft;
		double itemHalf;
		// Without a palette, lastColor starts at 0, which selects the rise and fall colors; with
		// one it starts at -1, so the first index is always taken.
		byte lastColor = colorIndexes != null ? (byte) - 1 : 0;
		int candlePower = -1;

		// count the data slots left of the visible range
		int passedSlots = 0;
		// The same data-position count as in drawCandles.
		for(int x = 0; x < startIndex; x++)
		{
			if(chart.isGap(x))
			{
				passedSlots++;
			}
		}

		Color fillTopColor = seriesColors[6];
		Color fillBottomColor = seriesColors[7];
		for (l = startIndex; l < endIndex; l++)
		{
			if (chart.isGap(l))
			{

				// get the quote
				quote = getQuote(l);
				// get screen coordinates of the quotes
				posY = valueToY(quote.getLow());
				posY2 = valueToY(quote.getHigh());
				// now get open and close values
				posY3 = valueToY(quote.getOpen());
				posY4 = valueToY(quote.getClose());
				// itemHalf line
				itemHalf = chart.getItemWidth(l) / 2.0;
				posX = getPixelX(l);
				if (l + 1 < endIndex)
				{
					// get the quote of the next non-empty value
					int m = l + 1;
					while (!chart.isGap(m))
					{
						m++;
					}

					if (m < endIndex)
					{
						// get the x positions
						int posX2 = getPixelX(m);
						int posY5 = valueToY(getQuote(m).getClose());
						int[] xArray = new int[]
						{
							(int)posX, posX2, posX2, (int)posX
						};
						int[] yArray = new int[]
						{
							posY4, posY5, plotBounds.y + plotBounds.height, plotBounds.y + plotBounds.height
						};

						if (!fillEnabled)
						{
							currentPaint = new GradientPaint((int)posX, plotBounds.y + plotBounds.height, fillBottomColor,
									(int)posX, plotBounds.y, fillTopColor);
							g.setPaint(currentPaint);
							g.fillPolygon(xArray, yArray, 4);
						}
					}
				}

				// candlePower holds the seriesColors slot to use: 3 for a rise, 4 otherwise.
				if (quote.getClose() > quote.getOpen())
				{
					// set the "up" color
					candlePower = 3;
				}
				else
				{
					// set the "down" color
					candlePower = 4;
				}
				// draw the candlestick's low/high line
				if ((colorIndexes != null) && (passedSlots >= 0) && (passedSlots < colorIndexes.length))
				{
					// The palette index is read only when passedSlots lies inside colorIndexes.
					if (lastColor != colorIndexes[passedSlots])
					{
						lastColor = colorIndexes[passedSlots];
					}
				}
				// Index 0 uses the rise or fall color; any other index selects from colors.
				if (lastColor == 0)
				{
					g.setColor(seriesColors[candlePower]);
				}
				else
				{
					g.setColor(colors[lastColor]);
				}
				p0.setLocation(posX, posY);
				p1.setLocation(posX, posY2);
				// A second palette lookup. Any exception it throws is caught, and drawing goes on
				// with the color already set.
				try
				{
					if (colors != null)
					{
						if (lastColor != colorIndexes[passedSlots])
						{
							lastColor = colorIndexes[passedSlots];
							g.setColor(colors[lastColor]);
						}
					}
				}
				catch (Exception exc)
				{
					// NOP
				}
				// Vertical high-low line through the slot centre.
				g.drawLine(p0.x, p0.y, p1.x, p1.y);
				// draw the "open" price
				p0.setLocation(posX, posY3);
				// The open tick points left and the close tick right, each half an item width
				// long.
				p1.setLocation(posX - itemHalf, posY3);
				// With full false, a palette color applies only to the high-low line and both
				// ticks use the rise or fall color. This also resets lastColor, so the next bar
				// reads its palette index again.
				if (!full && lastColor != 0)
				{
					lastColor = 0;
					g.setColor(seriesColors[candlePower]);
				}
				g.drawLine(p0.x, p0.y, p1.x, p1.y);
				// draw the "close" price
				p0.setLocation(posX, posY4);
				p1.setLocation(posX + itemHalf, posY4);
				g.drawLine(p0.x, p0.y, p1.x, p1.y);
				passedSlots++;
			}
		}
		// return to former paint settings
		g.setColor(saveColor);
	}

	/**
	 * Draws the price grid, the axis labels and the last price callout.
	 * @param g
	 */
	@Override
	protected void drawGrid(Graphics2D g)
	{		
		Shape clipArea = g.getClip();
		// The clip covers the plot plus the right-hand gutter, so labels can be drawn there.
		g.setClip(plotLeft, topY, plotBounds.width + rightGutter, plotBounds.height);
			
		// don't draw anything that would be controlled by levels
		if ((plotBounds.height - indent - offset) <= 0)
		{
			return;
		}
		double high = maxValue;
		double low = minValue;
		double scale = this.scale;
		if(Double.isInfinite(high) || Double.isInfinite(low) || Double.isNaN(high) || Double.isNaN(low))
		{
			return;
		}
		double size = 0;	
		// In MODE_NONE, minValue and maxValue are logs, so the grid works on exp values. The step
		// is multiplied by 10 until grid lines are at least 20 pixels apart: at 3 pixels per unit,
		// a step of 1 grows to 10.
		if (chart.getMode() == ChartContext.MODE_NONE)
		{
			high = Math.exp(maxValue);
			low = Math.exp(minValue);
			double squareHeight = (plotBounds.height - indent - offset) / (high - low);
			// set the y axis scale for logarithmic scale more precisely
			size = computeGridStep();
			
			// ensure nice big number display
			while ((squareHeight != 0.0) && (size * squareHeight < 20.0))
			{
				size *= 10.0;
			}
		}
		else
		{
			size = computeGridStep();
		}
		// The edges of the drawable area in value units, with the pixel margins converted at the
		// value per pixel. High 110, low 100, 300 pixels and margins of 20 and 20 give a top of
		// 110 + 20 × 10 / 260 ≈ 110.77.
		double topLevel = high + indent * (high - low)/ (plotBounds.height - indent - offset);
		double bottomLevel = low - offset * (high - low) / (plotBounds.height - offset - indent);
		// draw background pattern
		Color selLightColor = chart.getColor((short) 4);
		Color selDarkColor = chart.getColor((short) 109);
		Color foreColor = chart.getColor((short) 1);
		double startPos;
		// The first grid value above low: low 100.3 with step 0.5 gives (int)(100.8 / 0.5) × 0.5 =
		// 100.5.
		startPos = (int) ((low + size) / size) * size;
		g.setFont(Util.mediumFont);
		FontMetrics metrics = g.getFontMetrics();
		int textHeight = metrics.getHeight();
		int offsetFactor = metrics.getHeight() / 3;
		int y = valueToY(bottomLevel);
		int pixelY;
		int m = 0;
		// calculate the maximum number of labels to print
		int labelCount = (int) ((topLevel - startPos) / size) + 1;
		if (labelCount <= 0)
		{
			// reset clipping area
			g.setClip(clipArea);
			return;
		}
		double[] map = new double[labelCount];
		// values to draw the label on
		int w = 0;
		for (double value = startPos; value < topLevel; value += size)
		{
			map[w++] = value;
		}
		double modificator = Util.computeScaleFactor(map);
		for (double value = startPos; value < topLevel; value += size)
		{
			// Bands alternate between two shades, each running from the previous grid line to this
			// one; the first band starts at the bottom edge.
			++m;
			pixelY = y;
			y = valueToY(value);
			// if area is painted with some picture it is not allowed to paint
			//  the background meanwhile to ensure full visibility
			if(!chart.isUseBackgroundImage())
			{
				// set color for pattern rectangles
				if (m % 2 == 0)
				{
					g.setColor(selLightColor);
				}
				else
				{
					g.setColor(selDarkColor);
				}
				// draw tinted rectangle
				g.fillRect(plotLeft + 1, y, plotBounds.width - 1, pixelY - y);
			}

			// set grid line color
			g.setColor(chart.getColor((short) 3));
			// Grid style 1 draws solid lines, 2 dashed lines, and any other value none.
			switch (chart.getStyle())
			{
				case 1:
					g.drawLine(plotLeft, y, plotLeft + plotBounds.width, y);
					break;
				case 2:
					drawDashedLine(g, y, plotLeft, plotLeft + plotBounds.width);
					break;
				default:
					break;
			}
			// Labels go in the gutter right of the plot and are never placed higher than half a
			// text line plus two pixels from the top.
			g.setColor(foreColor);
			// add additional label info
			g.drawString(Util.formatNumberWithStep(value, modificator), plotLeft + plotBounds.width + 3,
					Math.max(y + offsetFactor, textHeight / 2 + 2));
		}
		
		// always draw the uppermost rectangle
		++m;
		// if area is painted with some picture it is not allowed to paint
		//  the background meanwhile to ensure full visibility
		if(!chart.isUseBackgroundImage())
		{
			// set color for pattern rectangles
			if (m % 2 == 0)
			{
				g.setColor(selLightColor);
			}
			else
			{
				g.setColor(selDarkColor);
			}
			// draw tinted last rectangle from pattern begin to chart area end
			g.fillRect(plotLeft + 1, valueToY(topLevel) + 1, plotBounds.width, y - valueToY(topLevel) - 1);
		}


		// get the y position of the last close
		int quoteY = valueToY(dataSource.getBar(lastIndex - 1).getClose());
		// check the quotes border levels
		if (quoteY > topY + plotBounds.height)
		{
			// A last close outside the plot pins the callout to the nearer edge.
			quoteY = topY + plotBounds.height;
		}
		else if (quoteY < topY)
		{
			quoteY = topY;
		}
		// draw the levels line
		if (!autoRange)
		{
			// The level lines appear only with autoRange off, and only where they fall inside
			// bottomLevel to topLevel.
			drawLevelLines(g, bottomLevel, topLevel);
		}

		// draw the axis callout
		String title = Util.formatNumberWithStep(getQuote(endIndex - 1).getClose(), tickSize);
		// The callout shows the close of the last visible bar. For type 100 it takes that bar's
		// rise or fall color; every other type uses the line color.
		drawLabelBox(g, title, quoteY, chartType == 100 ? (getQuote(
				endIndex - 1).getClose() > getQuote(endIndex - 1).getOpen() ? seriesColors[3] : seriesColors[4])
				: seriesColors[1], chart.getColor((short) 4), offsetFactor);

		// restore clip area
		g.setClip(clipArea);
	}

	/**
	 * Draws a tinted callout rectangle at the right edge of the chart plot.
	 * @param g Graphics object to paint on. This object will not be disposed by this method.
	 * @param text String to print inside the callout rectangle.
	 * @param valueY y-position of the callout's-rectangle middle.
	 * @param tintColor
	 * @param textColor
	 * @param offsetFactor
	 */
	public void drawLabelBox(Graphics g, String text, int valueY, Color tintColor, Color textColor, int offsetFactor)
	{
		// The box spans the gutter and starts two thirds of a text height above valueY. Text
		// narrower than the gutter is centred; wider text starts at the box's left edge.
		int textHeight = g.getFontMetrics().getHeight();
		// draw callout at current point
		g.setColor(tintColor);
		// draw colored rectangle
		g.fillRect(plotLeft + plotBounds.width + 2, valueY - 2 * textHeight / 3, rightGutter - 1, textHeight + 1);
		// draw label box
		g.setColor(textColor);
		// check if string fits into the control width
		int textWidth = g.getFontMetrics().stringWidth(text);
		if (textWidth < rightGutter - 1)
		{
			// print string centered
			g.drawString(text, plotLeft + plotBounds.width + rightGutter / 2 - textWidth / 2, valueY + offsetFactor - 2);
		}
		else
		{
			// print the string left aligned
			g.drawString(text, plotLeft + plotBounds.width + 2, valueY + offsetFactor - 2);
		}
	}
	
	private double computeGridStep()
	{
		// Aims for one grid line per 35 pixels but never finer than a tick; at 70 pixels per unit
		// the raw step is 0.5.
		double step = Math.max(tickSize, 35.0 / scale);
		double multiplicator = 10.0;
		int rate = 0;
		boolean testing = true;
		// Steps from 0.1 up are scaled down by 10 per round and smaller ones up by 10, until they
		// fall between 0.1 and 1; rate counts the rounds.
		if (step >= 0.1)
		{
			multiplicator = 0.1;
		}
		
		while(testing)
		{
			int i = 0;
			for (i = 0; i < niceSteps.length - 1; i++)
			{
				if (niceSteps[i] <= step && step <= niceSteps[i + 1])
				{
					// step lies between two nice steps
					testing = false;
					break;
				}
			}
			if(!testing)
			{
				double d0 = 0.0;
				// Picks the nearer of the two bracketing nice steps, the upper one on a tie, then
				// undoes the scaling. With tick 0.25 and a raw step of 0.5, no scaling is needed
				// and the result is 0.5, which is two ticks.
				if(step - niceSteps[i] < niceSteps[i + 1] - step)
				{
					d0 = niceSteps[i];
				}
				else
				{
					d0 = niceSteps[++i];
				}
				double k = d0 / Math.pow(multiplicator, rate);
				// the step should be a multiple of the tick size; if not, take the next one
				if (k / tickSize != Math.round(k / tickSize) && i < (niceSteps.length - 1))
				{
					// A step that is not a whole number of ticks moves to the next nice step, if
					// one exists, without being checked again.
					k = niceSteps[++i] / Math.pow(multiplicator, rate);
				}
				return k;
			}
			else
			{
				// scale up and try again
				step *= multiplicator;
				rate++;
			}
		}
		return Math.round(step);
	}

	/**
	 * Draws current manual level settings.
	 * @param g
	 * @param min
	 * @param max
	 */
	protected void drawLevelLines(Graphics2D g, double min, double max)
	{
		FontMetrics metrics = g.getFontMetrics();

		// draw horizontal lines at lower and upper level (if inside bounds)
		int textHeight = metrics.getHeight();
		int offsetFactor = textHeight / 3;
		Color foreColor = chart.getColor((short) 4);
		// Only line and area charts show levels. A level is drawn only when it lies strictly
		// inside min and max, so the infinite placeholders never are; each gets a line in its
		// color and a boxed gutter label formatted to the tick.
		if(chartType == 101 || chartType == 105)
		{
			if(lowerLevel > min && lowerLevel < max)
			{
				g.setColor(seriesColors[2]);
				g.drawLine(plotLeft, valueToY(lowerLevel), plotLeft + plotBounds.width, valueToY(lowerLevel));
		
				String title = Util.formatNumberWithStep(lowerLevel, tickSize);
				g.setColor(seriesColors[2]);
				g.fillRect(plotLeft + plotBounds.width + 2, valueToY(lowerLevel) - 2 * textHeight / 3, rightGutter - 4, textHeight + 1);
				g.setColor(foreColor);
				g.drawRect(plotLeft + plotBounds.width + 2, valueToY(lowerLevel) - 2 * textHeight / 3, rightGutter - 4, textHeight + 1);
				g.drawString(title, plotLeft + plotBounds.width + rightGutter / 2 - metrics.stringWidth(title) / 2,
				        valueToY(lowerLevel) + offsetFactor - 2);
			}
	
			if(upperLevel < max && upperLevel > min)
			{
				g.setColor(seriesColors[0]);
				g.drawLine(plotLeft, valueToY(upperLevel), plotLeft + plotBounds.width, valueToY(upperLevel));
				
				String title = Util.formatNumberWithStep(upperLevel, tickSize);
				g.setColor(seriesColors[0]);
				g.fillRect(plotLeft + plotBounds.width + 2, valueToY(upperLevel) - 2 * textHeight / 3, rightGutter - 4, textHeight + 1);
				g.setColor(foreColor);
				g.drawRect(plotLeft + plotBounds.width + 2, valueToY(upperLevel) - 2 * textHeight / 3, rightGutter - 4, textHeight + 1);
				g.drawString(title, plotLeft + plotBounds.width + rightGutter / 2 - metrics.stringWidth(title) / 2,
				        valueToY(upperLevel) + offsetFactor - 2);
			}
		}	
	}
	
	@Override
	public int valueToY(double value)
	{
		// In MODE_NONE the value is logged first, because minValue and scale are then in log
		// units. With topY 15, height 300, offset 20, minValue 100 and scale 2, the value 110 maps
		// to 15 + 300 − 20 − 20 = 275.
		if(chart.getMode() == ChartContext.MODE_NONE)
		{
			value = Math.log(value);
			return topY + plotBounds.height - offset - (int) Math.round((value - minValue) * this.scale);
		}
		else
		{
			return topY + plotBounds.height - offset - (int) Math.round((value - minValue) * this.scale);
		}
	}
	
	/* (non-Javadoc)
	 * @see ChartPanel2#yToValue(int)
	 */
	@Override
	public double yToValue(int y)
	{
		// The inverse of valueToY, without its rounding: with the same numbers, 275 gives back
		// 110. In MODE_NONE the result is exponentiated.
		if(chart.getMode() == ChartContext.MODE_NONE)
		{
			return Math.exp((minValue + (topY + plotBounds.height - offset - y)  / this.scale));
		}
		else
		{
			return minValue + (topY + plotBounds.height - offset - y) / this.scale;
		}
	}

	/* (non-Javadoc)
	 * @see ChartPanel2#identityScale(double)
	 */
	@Override
	public double identityScale(double value)
	{
		// Snaps to the nearest tick multiple: a tick of 0.25 turns 10.3 into 10.25. A zero tick
		// leaves the value unchanged.
		if(this.tickSize == 0.0)
		{
			return value;
		}
		return Math.round(value / tickSize) * tickSize;
	}
		
	/* (non-Javadoc)
	 * @see ChartPanel2#drawSelection(java.awt.Graphics2D)
	 */
	@Override
	protected void drawSelection(Graphics2D g)
	{
		// Both selection ends must be set. When hoverIndex and selectedIndex are also set, they
		// are used as pixel rows and ordered so the rectangle has a positive size; otherwise the
		// base class draws the selection.
		if(chart.getSelectStart() != -1 && chart.getSelectEnd() != -1)
		{
			if(hoverIndex != -1 && selectedIndex != -1)
			{

				int start = chart.getSelectStart();
				int end = chart.getSelectEnd();
				if(end < start)
				{
					int temp = start;
					start = end;
					end = temp;
				}
				// The selection ends are bar positions; they are turned into pixels only after
				// being sorted.
				start = getPixelX(start);
				end = getPixelX(end);
				int width = end - start;
				
				int t = hoverIndex;
				int b = selectedIndex;
				if(t > b)
				{
					int temp = t;
					t = b;
					b = temp;
				}
				int y = t;
				int h = b - t;
				
				g.setColor(chart.getColor((short) 102));
				g.fillRect(start, y, width, h);
				g.setColor(chart.getColor((short) 3));
				g.drawRect(start, y, width, h);
				drawWatermark(g, start, y, width, h);
			}
			else
			{
				super.drawSelection(g);
			}
		}
	}

	/**
	 * Draws the margin markers.
	 * @param g
	 */
	@Override
	protected void drawBackground(Graphics2D g)
	{
		// Markers are drawn only when the chart shows labels, one at each margin that lies within
		// the plot height. A hitIndex of 0 or 1 adds a dashed line across the plot at that margin.
		if (chart.isShowLabels())
		{
			Polygon[] marker = createMarkers();
			g.setColor(seriesColors[1]);
			if ((indent >= 0) && (indent <= plotBounds.height))
			{
				if(hitIndex == 0)
				{
					LineDrawer.drawHorizontalDashes(g, topY + indent, plotLeft, plotLeft + plotBounds.width, 0x05, 0x03, 1);					
				}
				// fill the first arrow
				g.fillPolygon(marker[0]);
			}
			if ((offset >= 0) && (offset <= plotBounds.height))
			{
				if(hitIndex == 1)
				{
					LineDrawer.drawHorizontalDashes(g, topY + plotBounds.height - offset, plotLeft, plotLeft + plotBounds.width, 0x05, 0x03, 1);				
				}
				// fill the second arrow
				g.fillPolygon(marker[1]);
			}
		}
	}
	
	/**
	 * Draws the cursor lines depending on the cursor mode.
	 * @param g The graphics object to paint with.
	 */
	@Override
	protected void drawCursorLines(Graphics2D g)
	{
		// Mode 1 draws both lines, 2 only the vertical one and 3 only the horizontal one. The
		// vertical line needs the hovered x inside the plot, and the horizontal one needs markerY
		// to be set.
		switch (chart.getCursorMode())
		{
			case 1 :
			{
				if (isCrosshairInView())
				{
					drawCrosshairX(g);
					// draw the horizontal line
					if(markerY != -1)
					{
						drawCrosshairY(g);
					}
				}
				break;
			}
			case 2 :
				{
					// only draw the vertical line
					if (isCrosshairInView())
					{
						drawCrosshairX(g);
					}
					break;
				}
			case 3 :
			{
				// only draw the horizontal line
				if(markerY != -1)
				{
					drawCrosshairY(g);	
				}
				break;
			}
			default:
				break;
			}
	}

	/**
	 * Checks whether the hovered position lies within the plot.
	 * @return
	 */
	private boolean isCrosshairInView()
	{
		// getHoveredIndex is compared with pixel positions here, with -1 meaning nothing is
		// hovered; only the right edge is checked.
		return plotLeft + plotBounds.width >= chart.getHoveredIndex() && chart.getHoveredIndex() != -1;
	}	
	
	/**
	 * Draws the vertical cross hair line.
	 * This method will draw an horizontal element at the bottom edge of the chart.
	 * @param g
	 */
	private void drawCrosshairX(Graphics2D g)
	{
		FontMetrics metrics = g.getFontMetrics();
		String[] values = getHeaderParts(chart.getSelected());
		String stats = values[0] + " " + values[1];
		
		// draw the vertical line
		String title;
		Color color = chart.getColor((short) 10);
		int offset;
		g.setColor(color);
		g.drawLine(chart.getHoveredIndex(), topY, chart.getHoveredIndex(), topY + plotBounds.height);
		// The date and time label is centred on the cursor unless it would then start left of
		// leftMargin, in which case it starts at leftMargin.
		if (chart.getHoveredIndex() - metrics.stringWidth(stats) / 2 > leftMargin)
		{
			offset = chart.getHoveredIndex() - metrics.stringWidth(stats) / 2;
			title = stats;
		}
		else
		{
			offset = leftMargin;
			title = stats;
		}
		g.setColor(chart.getColor((short) 4)); 
		// The label box sits just below the plot.
		g.fillRect(offset, topY + plotBounds.height + 2, metrics.stringWidth(title) + 5, metrics.getAscent() + 1);

		g.setColor(color);
		g.drawRect(offset, topY + plotBounds.height + 2, metrics.stringWidth(title) + 5, metrics.getAscent() + 1);
		g.setColor(seriesColors[5]);
		g.drawString(title, offset + 3, topY + plotBounds.height + metrics.getAscent() + 1);
	}

	/**
	 * Draws the horizontal cross hair line.
	 * @param g
	 */
	private void drawCrosshairY(Graphics2D g)
	{
		Color color = chart.getColor((short) 10);
		g.setColor(color);
		g.drawLine(plotLeft, markerY, plotLeft + plotBounds.width, markerY);
		// draw the right edge label
		if (chart.getHoveredIndex() != -1)
		{
			if (markerY == -1)
			{
				return;
			}
			// set the format string
			String title = Util.formatNumberWithStep(yToValue(markerY), tickSize);
			// Mode 3 uses a bold label centred in the gutter; the other modes use a box sized to
			// the text.
			if(3 == chart.getCursorMode())
			{
				// set title bold
				g.setFont(Util.boldFont);
				FontMetrics metrics = g.getFontMetrics();
				g.setColor(chart.getColor((short) 320));
				g.fillRect(plotLeft + plotBounds.width + 2, markerY - 2 * metrics.getAscent() / 3, rightGutter - 3,
				        metrics.getHeight());
				g.setColor(color);
				g.drawRect(plotLeft + plotBounds.width + 2, markerY - 2 * metrics.getAscent() / 3, rightGutter - 3,
				        metrics.getHeight());
				g.setColor(color);
				g.drawString(title, plotLeft + plotBounds.width + 2 + (rightGutter - metrics.stringWidth(title)) / 2,
				        markerY + metrics.getAscent() / 3);
			}
			else
			{
				// x-hair mode 
				g.setFont(Util.mediumFont);
				FontMetrics metrics = g.getFontMetrics();		
				g.setColor(chart.getColor((short) 4));
				g.fillRect(plotLeft + plotBounds.width + 2, markerY - 2 * metrics.getHeight() / 3, metrics
						.stringWidth(title) + 4, metrics.getHeight());
				g.setColor(color);
				g.drawRect(plotLeft + plotBounds.width + 2, markerY - 2 * metrics.getHeight() / 3, metrics
						.stringWidth(title) + 4, metrics.getHeight());
				g.setColor(seriesColors[5]);
				g.drawString(title, plotLeft + plotBounds.width + 5, markerY + metrics.getHeight() / 3 - 2);
			}
		}
	}	

	/* (non-Javadoc)
	 * @see ChartPanel2#onDataChanged()
	 */
	@Override
	protected void onDataChanged()
	{
		// Without data the overlay keeps whatever data it had.
		if(!chart.hasData())
		{
			return;
		}
		Dataset dataset = dataSource.getDataset(3);
		Dataset dataset2 = dataSource.getDataset(4);
		if (overlay != null)
		{
			// The overlay receives datasets 3 and 4 together with the total size.
			overlay.setData(dataset, dataset2, dataSource.getSize());
		}
	}
	
	final Polygon[] createMarkers()
	{
		// Each call builds two fresh copies of markerShape, so translating them leaves the
		// template in place. Without plotBounds the copies stay untranslated.
		Polygon[] marker = new Polygon[2];
		marker[0] = new Polygon(markerShape.xpoints, markerShape.ypoints, markerShape.npoints);
		marker[1] = new Polygon(markerShape.xpoints, markerShape.ypoints, markerShape.npoints);
		if(plotBounds != null)
		{
			marker[0].translate(plotLeft + plotBounds.width, topY + indent);
			marker[1].translate(plotLeft + plotBounds.width, topY + plotBounds.height - offset);
		}
		return marker;
	}

	/**
	 * Keeps the bottom margin inside the plot area.
	 */
	@Override
	protected void onBeforePaint()
	{
		// adapt the second marker position
		if(plotBounds != null && plotBounds.height != 0)
		{
			// Keeps indent, the label width and offset within the plot height by shrinking offset:
			// height 300, indent 20, labelWidth 15 and offset 280 give an offset of 265.
			if(indent + labelWidth + offset > plotBounds.height)
			{
				setOffset(plotBounds.height - indent - labelWidth);
			}
		}
	}
	
	private void initMarker()
	{
		// A triangle with its tip at x -3 and its base at x 4, 8 pixels tall, so it points left
		// when placed at the plot's right edge.
		int[] xpoints = { -3, 4, 4 };
		int[] ypoints = { 0, 4, -4 };
		markerShape = new Polygon(xpoints, ypoints, 3);
		// -1 means there is no horizontal crosshair; drawCursorLines and drawCrosshairY check for
		// it.
		markerY = -1;
	}
	
	@Override
	public void setRange(double min, double max)
	{
		super.setRange(min, max);
		// The overlay follows the range only in MODE_ALL.
		if(overlay != null && chart.getMode() == ChartContext.MODE_ALL)
		{
			overlay.setMinValue(min);
			overlay.setMaxValue(max);
		}
	}
	
	/**
	 * Returns the tooltip information of the given period.
	 * @param index
	 * @return
	 */
	@Override
	public PlotPoint getRowAt(int index)
	{
		// Returns null while the panel is marked empty.
		if (empty)
		{
			return null;
		}
		// The PlotPoint is built once with its captions and colors, and later calls only replace
		// its values; setData clears it so the captions are rebuilt. Intervals of 86400 or more
		// add an eighth row for the percent change.
		if (selection == null)
		{
			Bar quote = getQuote(index);
			String[] header = getHeaderParts(index);
			String[] captions;
			String[] values;
			Color[] colors;
			if(chart.getInterval() >= 86400)
			{
				captions = new String[8];
				values = new String[8];
				colors = new Color[9];
			}
			else
			{
				captions = new String[7];
				values = new String[7];
				colors = new Color[8];
			}
			colors[0] = chart.getColor((short) 1);
			// Slot 0 gets the foreground color and the rest the value text color; colors has one
			// more slot than values.
			for (int i = 1; i < colors.length; i++)
			{
				colors[i] = seriesColors[5];
			}
			captions[0] = encodeText("");
			values[0] = header[0];
			captions[1] = encodeText("");
			values[1] = header[1];
			captions[2] = encodeText("");
			captions[3] = encodeText("");
			captions[4] = encodeText("");
			captions[5] = encodeText("");
			captions[6] = encodeText("");
			if(chart.getInterval() >= 86400)
			{
				captions[7] = encodeText("");
			}
			// Slots for which isGap is false show the header with blank values.
			if (chart.isGap(index))
			{
				values[2] = Util.formatNumberWithStep(quote.getOpen(), tickSize).toString();
				values[3] = Util.formatNumberWithStep(quote.getHigh(), tickSize).toString();
				values[4] = Util.formatNumberWithStep(quote.getLow(), tickSize).toString();
				values[5] = Util.formatNumberWithStep(quote.getClose(), tickSize).toString();
				values[6] = Util.formatLong(quote.getVolume()).toString();
				if (chart.getInterval() >= 86400)
				{
					// draw the relative difference
					double diff;
					// The change uses the slot's data position: a previous close of 50 and a close
					// of 51 give 2.0, and the first position gives 0.
					index = chart.getPositionOf(index);
					// draw the first values as absolute
					if (index != 0)
					{
						double previous = dataSource.getValue(index - 1, 3);
						diff = 100.0 * (quote.getClose() - previous) / previous;
					}
					else
					{
						diff = 0.0;
					}
					values[7] = Util.formatNumber(diff).toString();
				}
			}
			else
			{
				for (int i = 2; i < values.length; i++)
				{
					values[i] = "";
				}
			}
			selection = new PlotPoint(encodeText(""), captions, values, colors);
		}
		else
		{
			// The cached path fills the same value layout without rebuilding the captions or
			// colors.
			Bar quote = getQuote(index);
			String[] header = getHeaderParts(index);
			String[] values;
			if(chart.getInterval() >= 86400)
			{
				values = new String[8];
			}
			else
			{
				values = new String[7];
			}
			values[0] = header[0];
			values[1] = header[1];
			if (chart.isGap(index))
			{
				values[2] = Util.formatNumberWithStep(quote.getOpen(), tickSize).toString();
				values[3] = Util.formatNumberWithStep(quote.getHigh(), tickSize).toString();
				values[4] = Util.formatNumberWithStep(quote.getLow(), tickSize).toString();
				values[5] = Util.formatNumberWithStep(quote.getClose(), tickSize).toString();
				values[6] = Util.formatLong(quote.getVolume()).toString();
				if (chart.getInterval() >= 86400)
				{
					// draw the relative difference
					double diff;
					index = chart.getPositionOf(index);
					// draw the first values as absolute
					if (index != 0)
					{
						double previous = dataSource.getValue(index - 1, 3);
						diff = 100.0 * (quote.getClose() - previous) / previous;
					}
					else
					{
						diff = 0.0;
					}
					values[7] = Util.formatNumber(diff).toString();
				}
			}
			else
			{
				for (int i = 2; i < values.length; i++)
				{
					values[i] = "";
				}
			}
			selection.setValues(values);
		}
		return selection;
	}
	
	/**
	 * Resets the child offsets.
	 */
	public void resetMargins()
	{
		// Sets the fields directly, without going through setIndent and setOffset.
		indent = topOffset;
		offset = leftOffset;
	}
	
	@Override
	public void copyFrom(BaseIndicator source)
	{
		// copy serializable variables
		super.copyFrom(source);
		// The source must be a BaseIndicator2, or the cast throws ClassCastException.
		BaseIndicator2 osc = (BaseIndicator2) source;

		// copy init values to local scope
		chartType = osc.chartType;
		fillStyle = osc.fillStyle;
		upperLevel = osc.upperLevel;
		lowerLevel = osc.lowerLevel;
		upperDefault = osc.upperDefault;
		lowerDefault = osc.lowerDefault;

		autoRange = osc.autoRange;
		fillEnabled = osc.fillEnabled;
		// Colors are copied slot by slot up to the shorter array, so this panel keeps its own
		// array; the strokes and the label are not copied.
		for (int i = 0; i < Math.min(seriesColors.length, source.seriesColors.length); i++)
		{
			seriesColors[i] = source.seriesColors[i];
		}

	}

	@Override
	protected void onChanged(Object param)
	{
	}
	
	public void onUpdate()
	{
	}

	public void setLabel(String text)
	{
		this.label = text;
	}

	public String getLabel()
	{
		return label;
	}
	
	@Override
	public void dispose()
	{
		// remove listeners to enable indicator unregistering
		removeMouseListener(mouseHandler);
		removeMouseMotionListener(mouseHandler);
		// Both listeners are detached before the base class disposes the panel.
		super.dispose();
	}
	
	@Override
	protected Hashtable createButtons(Integer[] elements, int offsetX, int offsetY)
	{
		// Always an empty table, so the constructor's call leaves buttonIcons empty.
		return new Hashtable();
	}

	
	private static String encodeText(String s)
	{
		// XORs each character with one of five masks chosen by its position modulo 5. The length
		// is kept, and because XOR undoes itself, applying the method twice returns the input.
		char[] cA = s.toCharArray();
		int len = cA.length;
		for(int k = 0; k < len; k++)
		{
			int bitMask = 0;
			switch(k % 5)
			{
			case 0:
				bitMask = 0x30;
				break;
			case 1:
				bitMask = 0x79;
				break;
			case 2:
				bitMask = 0x1a;
				break;
			case 3:
				bitMask = 0x38;
				break;
			default:
				bitMask = 0x32;
				break;			
			}
			cA[k] = (char)(cA[k] ^ bitMask);
		}
		return new String(cA);
	}
}
