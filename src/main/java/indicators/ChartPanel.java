package indicators;

import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ChartPanel extends JPanel {

	private Dataset dataset;

	private boolean needsRedraw;

	private int leftMargin;

	private int rightMargin;

	private int topMargin;

	private int bottomMargin;

	private Rectangle plotArea;

	private MessageBundle strings;

	private Dimension lastSize;

	private BarSeries samples;

	int cursorY;

	int cursorX;

	private ImageIcon offscreenImage;

	private int cursorIndex;

	private double yScale;

	private double xScale;

	private static NumberFormat numberFormat = new DecimalFormat(
			unscramble(""));


	public ChartPanel(Dataset data, BarSeries samples) {
		this.dataset = data;
		this.samples = samples;

		this.strings = Messages.getProvider();

		topMargin = 15;
		rightMargin = 60;
		bottomMargin = 15;
		leftMargin = 15;
		cursorY = -1;
		cursorX = -1;
		this.offscreenImage = new ImageIcon();

		PanelMouseHandler handler = new PanelMouseHandler(this);
		addMouseMotionListener(new PanelMouseMotionHandler(this));
		addMouseListener(handler);
	}


	/**
	 * override default component paint method
	 */

	@Override
	public synchronized void paintComponent(Graphics g) {

		Dataset data = buildDataset();

		if (getSize().height > 0
				&& (getSize().width - leftMargin - rightMargin) > 0) {

			/** create offscreen picture when first time used or resized */

			if (lastSize == null || !lastSize.equals(getSize())
					|| offscreenImage == null) {
				lastSize = getSize();
				offscreenImage
						.setImage(createImage(lastSize.width, lastSize.height));
			}

			if ((!hasData()) || (dataset.size() <= 0)
					|| !((getSize().width - rightMargin - leftMargin) > 1)) {
				clearPlotArea(g);
				g.setColor(new Color(16777215));
				g.drawRect(leftMargin, topMargin, plotArea.width, plotArea.height);

				String infoMsg = "";

				if ((!hasData()) || samples.getSize() == 0) {
					/** no data */
					infoMsg = strings.getText(LabelKeys.NO_DATA);
				} else if ((dataset.size() <= 0)
						|| !((lastSize.width - rightMargin - leftMargin) > 1)) {
					infoMsg = strings.getText(LabelKeys.NOT_ENOUGH_DATA);
				}

				boolean chart = false;
				drawCenteredMessage(g, infoMsg, chart);
				return;
			}

			/**
			 * if only the cursor moved and the plot area still fits the component,
			 * we just blit the offscreen buffer.
			 */

			if (plotArea != null && needsRedraw) {
				try {

					boolean sameSize = ((plotArea.height + topMargin + bottomMargin) == lastSize.height);

					if (sameSize) {

						offscreenImage.paintIcon(this, g, 0, 0);
						drawLegend(g, cursorIndex, leftMargin, topMargin - 5);

						if (cursorX != -1) {
							drawCursor(g, cursorIndex);
						}
						needsRedraw = false;
						return;
					} else {
						/** size change, we have to do everything again */
						needsRedraw = false;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			/** resize plotArea */

			if (((lastSize.height - topMargin - bottomMargin) > 0)
					&& ((lastSize.width - leftMargin - rightMargin) > 0)) {
				setPlotArea(new Rectangle(leftMargin, topMargin, lastSize.width
						- leftMargin - rightMargin, lastSize.height - topMargin
						- bottomMargin));
			} else {
				setPlotArea(new Rectangle(leftMargin, topMargin, 1, 1));
			}

			/** prepare offscreen graphics */

			Graphics offscreen = offscreenImage.getImage().getGraphics();
			clearPlotArea(offscreen);

			if (plotArea.width > 1 && plotArea.height > 1) {
				offscreen.setColor(new Color(9537681));
				offscreen.drawRect(leftMargin, topMargin, plotArea.width, plotArea.height);

				/** set scales of both axes */

				try {
					updateScale();
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				/** average time between two bars in minutes decides the axis type */

				double timeRange = (data.get(data.size() - 1) - data.get(0))
						/ (60000 * data.size());

				try {
					if (timeRange > 2.5056E06) {
						drawMonthAxis(offscreen, 1);
					} else {
						drawDateAxis(offscreen);
					}
					drawHorizontalGrid(offscreen);
					drawValueAxis(offscreen);
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				offscreen.clipRect(plotArea.x + 1, plotArea.y + 1,
						plotArea.width - 1, plotArea.height - 1);

				/** draw graph on picture buffer */

				try {
					drawDataSeries(offscreen);
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				offscreen.setClip(getVisibleRect());
				offscreenImage.paintIcon(this, g, 0, 0);

				try {
					drawLegend(g, cursorIndex, leftMargin, topMargin - 5);
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				if (cursorX != -1 && cursorY != -1) {
					drawCursor(g, cursorIndex);
				}
			} else {
				offscreenImage.paintIcon(this, g, 0, 0);
				drawLegend(g, cursorIndex, leftMargin, topMargin - 5);
			}
		}
	}

	private void clearPlotArea(Graphics graphics) {
		if (lastSize.height != 0) {
			int plotAreaWidth;
			int plotAreaHeight;
			plotAreaWidth = (lastSize.width - leftMargin - rightMargin);
			plotAreaHeight = (lastSize.height - topMargin - bottomMargin);
			setPlotArea(new Rectangle(leftMargin, topMargin, plotAreaWidth,
					plotAreaHeight));
			graphics.setColor(this.getBackground().brighter());
			graphics.fillRect(0, 0, lastSize.width + 1, lastSize.height + 1);
		}
	}

	private void drawCenteredMessage(Graphics graphics, String message, boolean grid) {

		graphics.setFont(Util.headerFont);
		FontMetrics fontMetrics = graphics.getFontMetrics();
		int messageWidth = fontMetrics.stringWidth(message);
		int lineHeight = fontMetrics.getHeight();

		if (grid) {
			graphics.setColor(new Color(9537681));
			/** draw vertical grid lines */

			for (int x = leftMargin + 50; x < plotArea.width + leftMargin; x += 50) {
				graphics.drawLine(x, topMargin, x, topMargin + plotArea.height);
			}

			/** draw horizontal grid lines */

			for (int y = topMargin + 25; y < plotArea.height + topMargin; y += 25) {
				graphics.drawLine(leftMargin, y, leftMargin + plotArea.width, y);
			}
		}

		graphics.setColor(new Color(16228864));
		graphics.drawString(message, leftMargin + (plotArea.width / 2)
				- messageWidth / 2, topMargin + (plotArea.height / 2)
				+ (lineHeight / 2));

	}

	/**
	 * draw crosshair at current cursor position and show the value of the y
	 * axis at the location of the cursor. The x-axis shows the time stamp of
	 * the bar under the cursor.
	 *
	 * @param g
	 */

	private void drawCursor(Graphics g, int cursorIndex2) {

		if (plotArea == null || plotArea.height <= 0 || cursorY == -1) {
			return;
		}
		/** draw crosshair */

		g.setColor(new Color(16711680));

		if (cursorX >= leftMargin && cursorX <= (leftMargin + plotArea.width)) {
			g.drawLine(cursorX, topMargin, cursorX, topMargin + plotArea.height);
		}
		if (cursorY != -1 && cursorY >= topMargin
				&& cursorY <= (topMargin + plotArea.height)) {
			g.drawLine(leftMargin, cursorY, plotArea.width + leftMargin, cursorY);
		}

		FontMetrics ruler = g.getFontMetrics();

		Color borderColor = new Color(16711680);
		Bar bar = null;

		if (cursorIndex2 < this.samples.getSize()) {
			bar = samples.getBar(cursorIndex2);
		}

		String infoString = "";

		if (bar != null) {
			infoString = padTwoDigits(String.valueOf(bar.getDay())) + ""
					+ padTwoDigits(String.valueOf(bar.getMonth())) + ""
					+ String.valueOf(bar.getYear()) + unscramble("") + ""
					+ padTwoDigits(String.valueOf(bar.getHour())) + ""
					+ padTwoDigits(String.valueOf(bar.getMinutes())) + ""
					+ padTwoDigits(String.valueOf(bar.getSeconds()));
		}
		/**
		 * draw date-time identification code in tiny text box underneath x-axis
		 */

		int tinyTextX = leftMargin;

		if (cursorX - ruler.stringWidth(infoString) / 2 > leftMargin) {
			tinyTextX = cursorX - ruler.stringWidth(infoString) / 2;
		}

		if (cursorX >= (leftMargin + plotArea.width)) {
			Bar quote = samples.getBar(samples.getSize() - 1);
			infoString = padTwoDigits(String.valueOf(quote.getDay())) + ""
					+ padTwoDigits(String.valueOf(quote.getMonth())) + ""
					+ String.valueOf(quote.getYear()) + unscramble("") + ""
					+ padTwoDigits(String.valueOf(quote.getHour())) + ""
					+ padTwoDigits(String.valueOf(quote.getMinutes())) + ""
					+ padTwoDigits(String.valueOf(quote.getSeconds()));
			tinyTextX = leftMargin + plotArea.width
					- ruler.stringWidth(infoString) / 2;
		}

		g.setColor(getBackground());

		g.fillRect(tinyTextX, topMargin + plotArea.height + 2,
				ruler.stringWidth(infoString) + 5, ruler.getAscent() + 1);

		g.setColor(borderColor);
		g.drawRect(tinyTextX, topMargin + plotArea.height + 2,
				ruler.stringWidth(infoString) + 5, ruler.getAscent() + 1);
		g.setColor(getForeground());
		g.drawString(infoString, tinyTextX + 3, topMargin + plotArea.height
				+ ruler.getAscent() + 1);

		if (cursorX != -1 && cursorY != -1 && cursorY <= (topMargin + plotArea.height)
				&& cursorY >= topMargin) {

			/** show the value at the cursor position next to the value axis */

			g.setFont(Util.mediumFont);
			double[] minMax = getValueRange();
			double escalatedY = minMax[1] - ((cursorY - topMargin) / yScale);

			if (!(escalatedY > minMax[0]) || escalatedY >= minMax[1]) {
				return;
			}
			String escalatedValue = Util.formatNumber(escalatedY);

			g.setColor(this.getBackground());

			g.fillRect(leftMargin + plotArea.width + 3, cursorY - ruler.getAscent()
					/ 2, ruler.stringWidth(escalatedValue) + 4, ruler.getAscent() + 1);

			g.setColor(borderColor);
			g.drawRect(leftMargin + plotArea.width + 3, cursorY - ruler.getAscent()
					/ 2, ruler.stringWidth(escalatedValue) + 4, ruler.getAscent() + 1);

			g.setColor(getForeground());
			g.drawString(escalatedValue, leftMargin + plotArea.width + 5, cursorY
					+ ruler.getAscent() / 2);
		}
	}

	/**
	 * the cursor point received from the event contains horizontal coordinate.
	 * It will be converted to a bar index.
	 *
	 * @param point
	 */

	void updateCursor(Point point) {
		cursorIndex = toIndex(point.x);
		cursorY = point.y;
		cursorX = point.x;
	}

	public void setPlotArea(Rectangle plotArea) {
		this.plotArea = new Rectangle(plotArea);
	}

	public boolean hasData() {
		boolean arrayList = (dataset != null) && (dataset.size() > 0)
				&& (samples.getSize() > 0);
		return arrayList;
	}

	/**
	 * draw the legend with the indicator value of the bar under the cursor
	 *
	 * @param g
	 */

	private int[] drawLegend(Graphics g, int cursorIndex2, int x, int y) {

		String dateText = strings.getText(LabelKeys.LEGEND_TITLE);
		new String();
		double[] indicatorHistory = new double[1];
		String indicatorText = strings.getText(LabelKeys.LEGEND_VALUE_LABEL);

		Color[] colors = new Color[2];
		colors[0] = new Color(16228864);
		indicatorHistory[0] = dataset.get(cursorIndex2);
		colors[1] = getForeground();

		x = drawLabelPair(g, x, y, 5, true, dateText, indicatorText,
				indicatorHistory, colors, 3);

		return new int[] { x };
	}

	private int drawLabelPair(Graphics g, int x, int y, int gap,
			boolean appendSuffix, String dateText, String valuesLabel,
			double[] indicatorHistory, Color[] colors,
			int decimalPlaces) {

		if (valuesLabel == null || Double.isNaN(indicatorHistory[0])
				|| colors.length != 2) {
			AppActions.log(0, strings.getText(LabelKeys.LEGEND_ERROR));
			return x;
		}

		g.setFont(Util.mediumFont);
		FontMetrics ruler = g.getFontMetrics();
		String[] indicatorValues = formatValues(indicatorHistory, decimalPlaces);
		Color titleColor;

		if (colors != null && colors[0] != null) {
			titleColor = colors[0];
		} else {
			titleColor = new Color(16228864);
		}

		g.setColor(titleColor);

		/** draw title of value */

		if (!dateText.equals("")) {
			dateText += unscramble("");
		}

		int titleEndX = ruler.stringWidth(dateText) + x + gap;

		g.drawString(dateText, x, y);

		/** draw indicator values */

		if (valuesLabel != null && !Double.isNaN(indicatorHistory[0])) {
			Color seriesColor;

			if (colors != null && colors[1] != null) {
				seriesColor = colors[1];
			} else {
				seriesColor = new Color(26112);
			}

			g.setColor(titleColor);

			if (appendSuffix) {
				valuesLabel = valuesLabel.concat(unscramble(""));
			}

			g.drawString(valuesLabel, titleEndX, y);

			int labelEndX = titleEndX + ruler.stringWidth(valuesLabel) + gap;

			if (colors[1] != null) {
				seriesColor = colors[1];
			}

			g.setColor(seriesColor);

			g.drawString(indicatorValues[0], labelEndX, y);

			return labelEndX + ruler.stringWidth(indicatorValues[0]) + 3 * gap;
		}
		return titleEndX;
	}

	/**
	 * set scale of horizontal or vertical axis
	 *
	 * @param scale
	 * @param forVerticalAxis
	 */

	private void setScale(double scale, boolean forVerticalAxis) {
		if (forVerticalAxis) {
			this.yScale = scale < 0 ? 0.0 : scale;
		} else {
			this.xScale = scale < 0 ? 0.0 : scale;
		}
	}

	/**
	 * convert value to screen y coordinate
	 *
	 * @param value
	 * @return y
	 */

	public int toScreenY(double value) {
		double[] minMax = getValueRange();
		int screenY = topMargin + plotArea.height - 1
				- (int) Math.round((value - minMax[0]) * yScale);
		return screenY;
	}

	/**
	 * convert dataset index to screen x coordinate
	 *
	 * @param index
	 *           dataset index
	 * @return x screen x coordinate
	 */

	public int toScreenX(int index) {
		int screenX = leftMargin + (int) Math.round(index * xScale);
		return screenX;
	}

	/**
	 * convert screen x coordinate to dataset index
	 *
	 * @param x
	 *           x screen coordinate.
	 * @return dataset index
	 */

	public int toIndex(int x) {
		int index = (int) Math.round(((x - leftMargin) / xScale));
		return index;
	}

	/**
	 * get minimum and maximum values of primary indicator dataset
	 *
	 * @return double[] containing two elements [minima, maxima]
	 */

	public double[] getValueRange() {

		double[] range = new double[] { Double.MAX_VALUE,
				Double.NEGATIVE_INFINITY };
		int count = this.dataset.size();

		double value;

		for (int i = 0; i < count; i++) {
			value = this.dataset.get(i);

			if (range[0] > value) {
				range[0] = value;
			}

			if (range[1] < value) {
				range[1] = value;
			}
		}

		return range;
	}

	public Dataset buildDataset() {

		Dataset data = new Dataset();

		for (int i = 0; i < samples.getSize(); i++) {
			Bar bar = samples.getBar(i);
			long timeMillis = bar.getTimeMillis();
			data.add(timeMillis);
		}
		return data;
	}

	public void markDirty() {
		needsRedraw = true;
	}

	public void setData(Dataset dataset2, BarSeries samples2) {

		this.dataset = dataset2;

		this.samples = samples2;

		repaint();
	}


	private static String unscramble(String str) {
		char[] array = str.toCharArray();
		for (int i = 0, n = array.length; i < n; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 69;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 100;
					break;
			}
			array[i] = (char) (array[i] ^ key);
		}
		return new String(array);
	}

	/**
	 * set the vertical and horizontal scales from the value range and the plot
	 * area size
	 */

	private void updateScale() {

		double[] range = getValueRange();

		if (range[0] == Double.MAX_VALUE || range[1] == Double.NEGATIVE_INFINITY) {
			setScale(0.0, true);
			return;
		}

		setScale((plotArea.height - 2) / (range[1] - range[0]), true);
		setScale((double) plotArea.width / (dataset.size() - 1), false);
	}

	/**
	 * draw minimum, maximum and current value captions on the vertical y-axis
	 *
	 * @param g
	 */

	private void drawValueAxis(Graphics g) {

		g.setFont(Util.mediumFont);
		double[] range = getValueRange();
		double[] minMaxValues = new double[] { range[0], range[1] };

		double[] currentValues = new double[1];
		currentValues[0] = this.dataset.get(dataset.size() - 1);
		String[] maxMinValues = formatValues(minMaxValues, 3);

		String[] currentValueTexts = new String[currentValues.length];
		currentValueTexts = formatValues(currentValues, 3);
		Color[] colors = new Color[2];

		drawAxisLabels(g, minMaxValues, maxMinValues, currentValues,
				currentValueTexts, colors);
	}

	private void drawAxisLabels(Graphics g, double[] minMaxvalues,
			String[] minMaxTexts, double[] currentValues,
			String[] currentValueTexts, Color[] colors) {

		if (minMaxTexts.length != minMaxvalues.length) {
			return;
		}
		int yCoord;

		int axisLimit = this.topMargin + plotArea.height + bottomMargin;
		FontMetrics ruler = g.getFontMetrics();
		Color textColor = new Color(16228864);
		Color lineColor = new Color(16777215);
		int lineHeight = ruler.getHeight();

		int tinyTagStartX = getSize().width - this.rightMargin + 3;
		double[] minMax = getValueRange();

		for (int i = 0; i < minMaxvalues.length; i++) {

			/**
			 * draw caption if value is in appropriate range and we still have vertical
			 * space
			 */

			if (minMaxvalues[i] < minMax[0]) {
				continue;
			}
			if (minMaxvalues[i] > minMax[1]) {
				continue;
			}
			yCoord = topMargin
					+ (int) Math.round((minMax[1] - minMaxvalues[i]) * yScale);
			if (yCoord + lineHeight / 3 <= axisLimit) {
				g.setColor(new Color(16777215));
				g.fillRect(tinyTagStartX - 1,
						yCoord - lineHeight + 8,
						ruler.stringWidth(minMaxTexts[i]) + 5,
						lineHeight - 3);
				g.setColor(textColor);
				g.drawString(minMaxTexts[i],
						tinyTagStartX + 2, yCoord
								+ lineHeight / 3 - 1);
				/**
				 * skip the next caption if in interfering range of this caption
				 */
				axisLimit = yCoord - 2 * lineHeight / 3;
			}
			if (minMaxvalues[i] != minMax[0] && minMaxvalues[i] != minMax[1]) {
				g.setColor(lineColor);
				drawHorizontalLine(g, yCoord, leftMargin, tinyTagStartX - 3);
			}
		}

		if (currentValueTexts == null || currentValues == null
				|| currentValueTexts.length != currentValues.length) {
			return;
		}

		int descent = ruler.getDescent();
		int indicatorWidth = ruler.stringWidth(currentValueTexts[0]);

		yCoord = this.topMargin
				+ (int) Math.round((minMax[1] - currentValues[0]) * yScale)
				+ lineHeight / 2;

		/** mark current value */

		/** clear caption behind before drawing caption */
		g.setColor(new Color(16777215));
		g.fillRect(tinyTagStartX - 1, yCoord - lineHeight + 2, indicatorWidth + 5,
				lineHeight - 3);
		g.setColor(getForeground());
		/** draw only border */
		g.drawRect(tinyTagStartX - 1, yCoord - lineHeight + 2, indicatorWidth + 5,
				lineHeight - 3);
		/** draw caption */
		indicatorWidth = ruler.stringWidth(currentValueTexts[0]);

		g.setColor(new Color(16228864));

		g.drawString(currentValueTexts[0], tinyTagStartX + 3, yCoord - descent);
	}

	/**
	 * draw vertical dotted lines from y0 to y1
	 *
	 * @param g
	 * @param x
	 * @param y0
	 * @param y1
	 * @param segmentLength
	 * @param separation
	 */

	private void drawVerticalLines(Graphics g, int x, int y0, int y1,
			int segmentLength, int separation) {

		int yLimit = Math.min(y1, y0);
		int yStart = Math.max(y1, y0);

		while (yStart - yLimit > 0) {
			g.drawLine(x, yLimit, x, yLimit + separation);
			yLimit = yLimit + segmentLength;
		}
	}

	private void drawHorizontalLine(Graphics g, int y, int x0, int x1) {

		int segmentLength = 3;
		int xLimit = Math.min(x1, x0);
		int xStart = Math.max(x1, x0);

		while (xStart - xLimit > 0) {
			g.drawLine(xLimit, y, xLimit, y);
			xLimit = xLimit + segmentLength;
		}
	}


	private String padTwoDigits(String number) {
		if (number.length() >= 2) {
			return number;
		} else {
			return "" + number;
		}
	}

	/**
	 * render the data series into the render space
	 *
	 * @param g
	 */

	private void drawDataSeries(Graphics g) {

		drawSeriesLine(g, dataset, 0, 0, Color.black);
	}

	private void drawSeriesLine(Graphics g, Dataset series, int start,
			int leftX, Color color) {

		if (plotArea.width <= start || series == null) {
			return;
		}

		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;

		/** retrieve the first coordinate point */

		x1 = toScreenX(leftX);

		y1 = toScreenY(series.get(leftX));

		for (int i = 1; i < dataset.size(); i++) {
			if (i <= start + leftX) {
				continue;
			}
			/** we have the following line segment: (x1,y1) -> (x2, y2) */

			x2 = toScreenX(i - start);

			y2 = toScreenY(series.get(i - start));

			g.setColor(color);
			g.drawLine(x1, y1, x2, y2);
			x1 = x2;
			y1 = y2;
		}
	}

	/**
	 * draw horizontal dotted grid lines with their values right of the plot
	 * area, while retaining the current color and font
	 *
	 * @param g
	 */

	private void drawHorizontalGrid(Graphics g) {
		Color oldColor = g.getColor();
		Color lineColor = new Color(9537681);
		Color textColor = new Color(16228864);
		Font oldFont = g.getFont();

		g.setFont(new Font(unscramble(""), Font.PLAIN, 9));
		FontMetrics ruler = g.getFontMetrics();

		double[] minMax = getValueRange();
		double maxValue = minMax[1];
		double minValue = minMax[0];
		double limit = maxValue + (maxValue - minValue) / plotArea.height;
		double lowerLimit = minValue - (maxValue - minValue) / plotArea.height;

		/**
		 * search for a minimum step between two horizontal lines of at least 20
		 * pixels
		 */

		double stepSize = 1d / 100d;

		while (yScale != 0 && stepSize * yScale < 20) {
			stepSize = stepSize + 1d / 100d;
		}
		double firstLine = minMax[0] + stepSize;

		int textMargin = ruler.getHeight() / 3;

		for (double escalator = firstLine; escalator <= limit; escalator = escalator
				+ stepSize) {

			/** draw light grid line */

			int y1 = toScreenY(escalator);
			g.setColor(lineColor);
			drawHorizontalLine(g, y1, leftMargin, leftMargin + plotArea.width);
			/**
			 * draw adequately spaced escalator values in text color on the background
			 * lines
			 */

			g.setColor(textColor);
			g.drawString(Util.formatNumber(escalator), leftMargin
					+ plotArea.width + 3, y1 + textMargin);
		}
		/** set original color and font */

		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	/**
	 * draw vertical dotted grid lines and the horizontal x-axis with day and
	 * month labels
	 *
	 * @param g
	 */

	private void drawDateAxis(Graphics g) {

		Bar bar = samples.getBar(toIndex(0));

		int lastLabelDay = bar.getDay();
		int lastLabelMonth = -1;
		int lastLabelEndX = 1;

		Color oldColor = g.getColor();
		Color lineColor = new Color(9537681);
		Color textColor = new Color(16228864);
		Font oldFont = g.getFont();
		g.setFont(new Font(unscramble(""), Font.PLAIN, 9));
		FontMetrics ruler = g.getFontMetrics();

		int step = 0;
		int x = leftMargin;

		for (int i = 0; i < samples.getSize(); i++) {
			/** calculate visible elements of the quote series */
			int index = toIndex(x + 1);

			bar = null;
			if (index < samples.getSize()) {
				bar = samples.getBar(index);
			}
			if (x >= leftMargin + plotArea.width + 1) {
				break;
			}

			g.setColor(lineColor);
			if (bar != null) {

				drawVerticalLines(g, x + 1, topMargin, topMargin
						+ plotArea.height, 3, 1);
				/** get day of month */

				String bottomLabel = padTwoDigits(String.valueOf(bar.getDay()));
				if (bar.getMonth() != lastLabelMonth) {
					lastLabelMonth = bar.getMonth();
				}
				bottomLabel = bottomLabel + " "
						+ strings.getTextById(lastLabelMonth);
				int labelWidth = ruler.stringWidth(bottomLabel);
				int bottomLabelHeight = ruler.getMaxAscent();

				int labelPosX = x + 1 - labelWidth / 2;
				if (labelPosX <= lastLabelEndX) {
					labelPosX = lastLabelEndX + 1;
				}
				if (labelPosX <= x + 1) {
					lastLabelEndX = labelPosX + labelWidth;
					g.setColor(textColor);
					g.drawString(bottomLabel, labelPosX, topMargin
							+ plotArea.height + bottomLabelHeight + 1);
				}
				x += labelWidth + 60;
			}
		}
		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	/**
	 * draw vertical dotted grid lines and the horizontal x-axis with month
	 * labels
	 *
	 * @param g
	 * @param gridStep
	 *           number of months between two labels
	 */

	private void drawMonthAxis(Graphics g, int gridStep) {
		int lastLabelMonth = -1;
		Bar bar = samples.getBar(toIndex(0));
		int nextTic = bar.getMonth();
		int monthCount = nextTic - 1;

		for (; (nextTic - 1) % gridStep != 0;) {
			nextTic += 1;
		}
		g.setFont(new Font(unscramble(""), Font.PLAIN, 9));
		Color textColor = new Color(16228864);
		Color lineColor = new Color(9537681);
		int lastLabelEndX = 1;
		int x = leftMargin;
		int lastWideLineX = leftMargin;

		for (int i = 0; i < samples.getSize(); i++) {

			/**
			 * finds out which ticks to display. If gridStep > 1 then not every month
			 * gets a vertical wide line.
			 */

			int labelWidth = 0;
			int index = toIndex(x + 1);
			if (index >= samples.getSize()) {
				break;
			}
			bar = samples.getBar(index);
			if (x >= leftMargin + plotArea.width + 1) {
				break;
			}
			if (bar != null && bar.getMonth() != lastLabelMonth) {
				monthCount += 1;
				lastLabelMonth = bar.getMonth();
				if (lastLabelMonth == 0) {
					lastLabelMonth = 12;
				}

				if (monthCount == nextTic) {
					/** calculate ticks only according to the gridStep value */
					nextTic += gridStep;
					/** draw labels at the monthly offset positions starting at left offset */
					g.setColor(lineColor);
					if (lastWideLineX + 20 <= x) {
						lastWideLineX = x + 1;

						drawVerticalLines(g, x + 1, topMargin, topMargin
								+ plotArea.height, 3, 1);

						/** draw month and year label below the line */

						int year = bar.getYear() % 100;
						String bottomLabel = strings.getTextById(bar.getMonth()) + " "
								+ (year < 9 ? "" + year : "" + year);
						FontMetrics ruler = g.getFontMetrics();
						labelWidth = ruler.stringWidth(bottomLabel);
						int bottomLabelHeight = ruler.getMaxAscent();

						int labelPosX = x + 1 - labelWidth / 2;
						if (labelPosX <= lastLabelEndX) {
							labelPosX = lastLabelEndX + 1;
						}
						if (labelPosX <= x + 1) {
							lastLabelEndX = labelPosX + labelWidth;
							g.setColor(textColor);
							g.drawString(bottomLabel, labelPosX, topMargin + plotArea.height
									+ bottomLabelHeight + 2);
						}
					}
				}
			}
			x += labelWidth + 60;
		}
	}

	/**
	 * format value arrays into strings, either as long numbers with the decimal
	 * part truncated or as decimal numbers. Elements with NaN value become empty
	 * strings.
	 * 
	 * @param values
	 * @param numberType
	 *           0 formats the values as long numbers, any other value as
	 *           decimal numbers
	 * @return String[] filled with string values
	 */

	private String[] formatValues(double[] values, int numberType) {

		String[] texts = new String[values.length];

		if (numberType == 0) {
			for (int i = 0; i < values.length; i++) {
				if (!Double.isNaN(values[i])) {
					texts[i] = Util.formatLong((long) values[i]);
				} else {
					texts[i] = "";
				}
			}
		} else {
			for (int i = 0; i < values.length; i++) {
				if (!Double.isNaN(values[i])) {
					texts[i] = Util.formatNumber(values[i]);
				} else {
					texts[i] = "";
				}
			}
		}
		return texts;
	}

}
