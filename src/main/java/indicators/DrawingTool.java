/*
 * Holds the anchor points that every chart drawing tool shares, as parallel arrays of bar index,
 * price and time. Subclasses do the painting, hit testing, color handling and property restoring.
 * The bar index and price arrays have one extra slot after the real points: a subclass's hit test
 * writes the mouse position there, and a later setBarIndex or setPrice on that slot shifts every
 * point by the distance from it, which moves the whole tool. Point edits, reset and load mark the
 * chart dirty. saveState turns points and colors into maps, and load passes a property vector to
 * restoreState before it flags the tool finished.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A base class for chart drawing tools such as rectangles, ellipses and pitchforks.
 * {@link #hitTestPoint(int,int)} selects the tool or one of its handles under the mouse,
 * {@link #setBarIndex(int,int)} moves one of its points to another bar.
 */
public abstract class DrawingTool {
        /**
         * OUTLINE_STYLE and FILL_STYLE hold the same value, 1. Subclasses test a chosen style by
         * calling equals against OUTLINE_STYLE.
         */
        public static final Byte ZERO = new Byte((byte) 0);
        public static final Byte OUTLINE_STYLE = new Byte((byte) 1);
        public static final Byte FILL_STYLE = new Byte((byte) 1);
        public static final Byte LINE_WIDTH = new Byte((byte) 3);
        public static final Byte FIVE = new Byte((byte) 5);
        public static final Color DEFAULT_COLOR = new Color(0x3163FF);

        /**
         * selectedIndex is -1 when nothing is picked, a point number when a handle was hit, or
         * pointCount when the body was hit. As a plain int field it starts at 0 until reset runs.
         */
        protected int selectedIndex,dimensions = 3;
        protected BaseIndicator chart;
        protected java.awt.Color colors[];
        /**
         * The time of each anchor point
         */
        protected long times[];
        /**
         * One entry longer than times; setBarIndex and setPrice treat the last slot as the
         * whole-tool drag reference.
         */
        protected double prices[];
        protected int barIndexes[];
        protected MessageBundle settings;
        /**
         * handleSize is the half width, in pixels, of the square drawn and hit tested around each
         * point.
         */
        protected int pointCount,handleSize = 5;
        private boolean finished;
        private boolean visible = true;

        /**
         * colorCount must be at least 1 because the first color is set here. The other colors stay
         * null until they are restored or set.
         */
        protected DrawingTool(BaseIndicator chart,int pointCount,int colorCount) {
                this.chart = chart;
                this.pointCount = pointCount;
                this.times = new long[this.pointCount];
                this.barIndexes = new int[this.pointCount + 1];
                this.prices = new double[this.pointCount + 1];
                this.colors = new Color[colorCount];
                this.colors[0] = DEFAULT_COLOR;
                settings = Messages.getProvider();
        }

        public boolean isVisible() {
                return visible;
        }

        public abstract byte getKind();

        public abstract int getTypeId();

        public abstract void paint(Graphics g);

        public abstract int hitTestPoint(int x,int y);

        public abstract void setColor(Color c);

        protected abstract void restoreState(Vector properties);

        /**
         * Clears the selection and marks the chart dirty so the handles stop showing.
         */
        public void reset() {
                chart.markDirty();
                selectedIndex = -1;
        }

        public int getSelectedIndex() {
                return selectedIndex;
        }

        /**
         * Always false here, which lets setBarIndex place points past the last loaded bar. A
         * subclass that returns true keeps moves within the loaded bars.
         */
        public boolean isLocked() {
                return false;
        }

        public boolean isSelected() {
                return selectedIndex != -1;
        }

        public boolean isFinished() {
                return finished;
        }

        /**
         * Saves the drawing tool's type, anchor points and colors to a map
         *
         * @return a new map with tool-specific data
         */
        public HashMap saveState() {
                // Each point adds two entries in order, a Long and then its Double price, so the
                // list holds 2 * pointCount items.
                HashMap data = new HashMap();
                data.put(ChartKeys.settingCode13,new Integer(getTypeId()));
                ArrayList points = new ArrayList();
                for (int t = 0; t < pointCount; t++) {
                        // A point before the last loaded bar is stored as that bar's time, and one
                        // at or after it as an offset from the last bar. With 100 bars, index 40
                        // stores getTimeAt(40), index 99 stores 0 and index 105 stores 6.
                        if (barIndexes[t] < chart.getCount() - 1) {
                                points.add(new Long(chart.getTimeAt(barIndexes[t])));
                        } else {
                                points.add(new Long(barIndexes[t] - (chart.getCount() - 1)));
                        }

                        points.add(new Double(prices[t]));
                }
                data.put(ChartKeys.settingCode15,points);
                // The colors go in as a nested map. restoreColors reads settingCode200 directly,
                // so it must be handed that nested map.
                data.put(ChartKeys.settingCode25,saveColors());
                return data;
        }

        public void setBarIndex(int index,int translation) {
                // A negative index is ignored.
                if (index < 0 || index > barIndexes.length) {
                        return;
                }

                // An unchanged value returns at once, so repeated drag events on the same bar do
                // not mark the chart dirty.
                if (barIndexes[index] == translation) {
                        return;
                }
                if (isLocked() && translation >= chart.getCount()) {
                        return;
                }

                // Writing the anchor slot drags the whole tool: every point shifts by translation
                // minus the old anchor value, clamped so that no point falls below bar 0 or
                // reaches count.
                if (index == pointCount) {
                        // The upper limit adds getChartHeight bars beyond the data unless the tool
                        // is locked.
                        int count = chart.getCount() + chart.getChartHeight();
                        if (isLocked()) {
                                count = chart.getCount();
                        }

                        // p ends as the lowest point index. p2 ends as the highest, seeded from
                        // the old anchor value so it is never below that value.
                        int p = barIndexes[0];
                        int p2 = barIndexes[pointCount];
                        for (int t = 0; t < pointCount; t++) {
                                if (barIndexes[t] < p) {
                                        p = barIndexes[t];
                                }

                                if (barIndexes[t] > p2) {
                                        p2 = barIndexes[t];
                                }
                        }

                        // Clamp example: points at 10 and 20 with anchor 15, moved to 3, give a
                        // shift of -12, which would put the first point at -2. translation becomes
                        // 5, the shift becomes -10, and the points land on 0 and 10.
                        if ((p + translation - barIndexes[pointCount]) < 0) {
                                translation = barIndexes[pointCount] - p;
                        }

                        // The right clamp makes the shift count - 1 - p2, so the highest point
                        // ends on the last allowed bar.
                        if ((p2 + translation - barIndexes[pointCount]) >= count) {
                                translation = count - p2 + barIndexes[pointCount] - 1;
                        }

                        for (int t = 0; t < pointCount; t++) {
                                barIndexes[t] += translation - barIndexes[pointCount];
                        }
                }

                // The anchor is written only after the shift, because the loop above measures from
                // its old value.
                barIndexes[index] = translation;

                // update times
                for (int t = 0; t < pointCount; t++) {
                        // points from the last loaded bar on take their time from the data source
                        if (barIndexes[t] < chart.getCount() - 1) {
                                times[t] = chart.getTimeAt(barIndexes[t]);
                        } else {
                                // shiftBarTime gets the offset past the last loaded bar, the same
                                // offset that saveState stores.
                                times[t] = chart.getChart().getDataSource().shiftBarTime(barIndexes[t] - (chart.getCount() - 1));
                        }
                }
                chart.markDirty();
        }

        public void restoreColors(HashMap data) {
                // The list must hold at least colors.length Color entries. They are copied from
                // the last color down to the first.
                List lst = (List) data.get(ChartKeys.settingCode200);
                for (int t = colors.length - 1; t >= 0; t--) {
                        colors[t] = (Color) lst.get(t);
                }
        }

        public void setPrice(int index,double translation) {
                if (index < 0 || index > prices.length) {
                        return;
                }

                if (prices[index] == translation) {
                        return;
                }

                // As in setBarIndex, writing the anchor slot shifts every price by translation
                // minus the old anchor price and passes each result through chart.identityScale.
                // Prices are not clamped.
                if (index == pointCount) {
                        for (int t = 0; t < pointCount; t++) {
                                prices[t] = chart.identityScale(prices[t] + translation - this.prices[pointCount]);
                        }
                }

                // Written after the loop, which reads the old anchor price.
                prices[index] = translation;
                chart.markDirty();
        }

        public void setChart(BaseIndicator chart) {
                this.chart = chart;
        }

        public void load(Vector data) {
                // The chart is marked dirty and restoreState applied first; only then is the tool
                // flagged finished.
                chart.markDirty();
                restoreState(data);
                finished = true;
        }

        protected void drawHandles(Graphics g) {
                for (int t = 0; t < pointCount; t++) {
                        // Each handle is an outlined square 2 * handleSize wide, centered on the
                        // point's pixel, drawn in data model color 1.
                        int x = chart.getPixelX(barIndexes[t]);
                        int y = chart.valueToY(prices[t]);
                        g.setColor(chart.getDataModel().getColor((short)1));
                        g.drawRect(x - handleSize,y - handleSize,2 * handleSize,2 * handleSize);
                }
        }

        protected int findHandle(int x,int y) {
                for (int t = 0; t < pointCount; t++) {
                        int px = chart.getPixelX(barIndexes[t]);
                        int py = chart.valueToY(prices[t]);
                        // The bounds are strict: with handleSize 5 and a point at x 100, only x 96
                        // to 104 match. The first matching point in index order wins, and -1 means
                        // no handle.
                        if (x > px - handleSize && x < px + handleSize && y > py - handleSize && y < py + handleSize) {
                                return t;
                        }
                }
                return -1;
        }

        protected HashMap saveColors() {
                // Copies the colors in order into a fresh map, so a subclass can add its own
                // entries to the map.
                HashMap data = new HashMap();
                List lst = new ArrayList();
                for (int t = 0; t < colors.length; t++) {
                        lst.add(colors[t]);
                }
                data.put(ChartKeys.settingCode200,lst);
                return data;
        }
}
