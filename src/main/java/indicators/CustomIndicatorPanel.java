/*
 * Runs a user-written indicator on a chart pane. Its code comes from CustomObjectsManager and is
 * checked and rewritten by IndicatorEngine. Janino's JavaSourceClassLoader compiles the result in
 * memory into a CustomCalculator, which holds every plotted value. Chart events pass through
 * onChanged: a reset replays all bars, other events feed the newest bar, and then the first plot
 * goes to the overlay. Painting, axis markers, row readouts and the data range all read the
 * calculator's plot indices, while seriesStyles picks line or shape per plot. The settings rows
 * (getSubItems/setData) and the saved state (buildState/restoreState) recompile only when an input
 * expression differs.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.chart.custom.indicator.data.CustomCalculator;
import blue.util.Util;

import com.ixrilio.interpreter.common.Input;
import com.ixrilio.interpreter.indicator.IndicatorEngine;
import com.ixrilio.interpreter.indicator.IndicatorEngineResponse;
import com.ixrilio.interpreter.iomanager.CustomObjectsManager;
import com.ixrilio.interpreter.iomanager.source.CustomIndicator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.codehaus.janino.DebuggingInformation;
import org.codehaus.janino.JavaSourceClassLoader;
import org.codehaus.janino.util.resource.MapResourceFinder;
import org.codehaus.janino.util.resource.ResourceFinder;

public class CustomIndicatorPanel extends BaseIndicator {
    /**
     * The indicator whose code is compiled; it also supplies the name used in labels and dialogs
     * and the identifier that saveState stores.
     */
    private CustomIndicator indicator;
    /**
     * 0 is linear; 1 applies the natural log to values and range bounds, but only while the chart
     * mode is MODE_NONE.
     */
    private int scaleMode;
    /**
     * Draw mode per plot index, four slots: -1 means no plot, 0 a line, and 1 to 3 the shapes in
     * drawSeriesShape; plot indices must lie in 0..3 to fit.
     */
    private int[] seriesStyles;
    private CustomCalculator calculator;
    /**
     * In-memory source store that classFinder reads; each compile writes under the same key, so
     * the newest source replaces the last one.
     */
    private HashMap sourceFiles;
    private ResourceFinder classFinder;
    /**
     * Latest IndicatorEngine.check result; it supplies the generated source, the current inputs,
     * and the input source that a recompile applies new inputs to.
     */
    private IndicatorEngineResponse engineResponse;
    /**
     * Inputs copied from the first compile, shown as the default column of the inputs row in
     * getSubItems.
     */
    private Input[] savedInputs;

    private CustomIndicatorPanel(ChartContext context, CustomIndicator indicator, int scaleMode) {
        this(context, indicator, scaleMode, null);
    }

    /**
     * Compiles first because seriesStyles, the reset replay and restoreState all need a
     * calculator.
     */
    private CustomIndicatorPanel(ChartContext context, CustomIndicator indicator, int scaleMode, HashMap settingsMap) {
        super(context, 1000);
        this.empty = false;
        this.indicator = indicator;
        this.scaleMode = scaleMode;
        this.sourceFiles = new HashMap();
        this.classFinder = new MapResourceFinder(this.sourceFiles);

        // With null inputs, compileWith uses the stored code and records savedInputs; any failure
        // leaves the constructor undeclared through sneakyThrow.
        this.compileWith(null);

        // Every slot starts at -1, and each plot in use becomes a line; e.g. plot indices {0,2}
        // give {0,-1,0,-1}.
        this.seriesStyles = new int[4];
        for (int i = 0; i < 4; ++i) {
            this.seriesStyles[i] = -1;
        }
        if (this.calculator != null) {
            int[] plotIndices = this.calculator.getPlotIndices();
            for (int i = 0; i < plotIndices.length; ++i) {
                this.seriesStyles[plotIndices[i]] = 0;
            }
        }
        // Replays every bar so values exist before the first paint.
        this.onChanged(Series.EVENT_RESET);
        // Saved settings go last; they may recompile with saved inputs and replay again.
        if (settingsMap != null) {
            this.restoreState(settingsMap);
        }
    }

    @Override
    public HashMap saveState() {
        // Adds three keys to the base state: scale mode, the indicator identifier that fromMap
        // resolves back, and the nested map from buildState.
        HashMap hashMap = super.saveState();
        hashMap.put(ChartKeys.settingCode61, new Integer(this.scaleMode));
        hashMap.put(ChartKeys.settingCode62, CustomObjectsManager.getInstance().toIdentifier(this.indicator));
        hashMap.put(ChartKeys.settingCode63, this.buildState());
        return hashMap;
    }

    /**
     * Inverse of saveState. The nested state is applied only when it is present and a HashMap,
     * otherwise defaults stay; settingCode61 is unboxed, so it must be present.
     */
    public static CustomIndicatorPanel fromMap(ChartContext context, HashMap settingsMap) throws ConfigException, InputException {
        Object object = null;
        int scaleMode = (Integer) settingsMap.get(ChartKeys.settingCode61);
        CustomIndicator indicator = (CustomIndicator) CustomObjectsManager.getInstance().toCustomObject(settingsMap.get(ChartKeys.settingCode62));
        Object object2 = settingsMap.get(ChartKeys.settingCode63);
        CustomIndicatorPanel panel;
        if (object2 != null && object2 instanceof HashMap) {
            panel = new CustomIndicatorPanel(context, indicator, scaleMode, (HashMap) object2);
        } else {
            panel = new CustomIndicatorPanel(context, indicator, scaleMode);
        }
        return panel;
    }

    public static CustomIndicatorPanel create(ChartContext context, CustomIndicator indicator) {
        return new CustomIndicatorPanel(context, indicator, 0);
    }

    /**
     * Scale mode 1: values and bounds pass through Math.log while the chart mode is MODE_NONE.
     */
    public static CustomIndicatorPanel createLogScale(ChartContext context, CustomIndicator indicator) {
        return new CustomIndicatorPanel(context, indicator, 1);
    }

    /**
     * Colours come from the calculator's plot styles, so nothing is set here.
     */
    @Override
    public void initColors() {
    }

    /**
     * Collects each plot's value at bar n and skips NaN, so the list can be shorter than the plot
     * count; it is empty while the panel is empty or has no calculator.
     */
    @Override
    protected List getItemsAt(int n) {
        ArrayList<Double> arrayList = new ArrayList<Double>();
        if (this.calculator != null && !this.empty) {
            int[] plotIndices = this.calculator.getPlotIndices();
            for (int i = 0; i < plotIndices.length; ++i) {
                double d = this.calculator.getValue(plotIndices[i], n);
                if (Double.isNaN(d)) continue;
                arrayList.add(new Double(d));
            }
        }
        return arrayList;
    }

    /**
     * Log mode maps ln(d), the same transform getDataRange applies to its bounds; e.g. 100 is
     * mapped as about 4.605.
     */
    @Override
    public int valueToY(double d) {
        if (this.scaleMode == 1 && this.chart.getMode() == ChartContext.MODE_NONE) {
            d = Math.log(d);
        }
        return super.valueToY(d);
    }

    /**
     * Scans every plot over firstIndex..lastIndex inclusive, starting from extreme sentinels; a
     * NaN fails both comparisons and leaves the range as it was.
     */
    @Override
    public double[] getDataRange() {
        double[] range = new double[]{Double.MAX_VALUE, Double.MIN_VALUE};
        int[] plotIndices = this.calculator.getPlotIndices();
        for (int i = 0; i < plotIndices.length; ++i) {
            for (int j = this.firstIndex; j <= this.lastIndex; ++j) {
                double d = this.calculator.getValue(plotIndices[i], j);
                if (range[0] > d) {
                    range[0] = d;
                }
                if (range[1] < d) {
                    range[1] = d;
                }
            }
        }
        // Bounds are logged after the scan to match valueToY; e.g. 10..1000 becomes about
        // 2.303..6.908.
        if (this.scaleMode == 1 && this.chart.getMode() == ChartContext.MODE_NONE) {
            range[0] = Math.log(range[0]);
            range[1] = Math.log(range[1]);
        }
        return range;
    }

    /**
     * Only the first plot goes to the overlay, with the data source size; nothing happens without
     * an overlay or when there are no plots.
     */
    @Override
    protected void onDataChanged() {
        if (this.overlay != null && this.calculator != null && this.calculator.getPlotIndices() != null && this.calculator.getPlotIndices().length > 0) {
            this.overlay.setData(this.calculator.getValues(this.calculator.getPlotIndices()[0]), null, this.dataSource.getSize());
        }
    }

    /**
     * Draws the price axis with no grid ticks and one marker per plot whose value at bar lastIndex
     * - 1 is a number. The first pass counts those plots to size the arrays, and the second fills
     * them in the same order. When no plot qualifies, no axis is drawn.
     */
    @Override
    protected void drawGrid(Graphics2D graphics2D) {
        graphics2D.setFont(Util.mediumFont);
        double[] values = new double[0];
        String[] labels = new String[0];
        int[] plotIndices = this.calculator.getPlotIndices();
        int count = 0;
        for (int i = 0; i < plotIndices.length; ++i) {
            if (Double.isNaN(this.calculator.getValue(plotIndices[i], this.lastIndex - 1))) continue;
            ++count;
        }
        if (count == 0) {
            return;
        }
        double[] lastValues = new double[count];
        String[] lastLabels = new String[count];
        Color[] lastColors = new Color[plotIndices.length];
        int n = 0;
        for (int i = 0; i < plotIndices.length; ++i) {
            if (Double.isNaN(this.calculator.getValue(plotIndices[i], this.lastIndex - 1))) continue;
            lastValues[n] = this.calculator.getValue(plotIndices[i], this.lastIndex - 1);
            lastColors[n] = this.calculator.getPlot(plotIndices[i], this.lastIndex - 1).getColor();
            ++n;
        }
        super.drawPriceAxis(graphics2D, values, labels, lastValues, this.formatLabels(lastValues, 3), lastColors);
    }

    /**
     * Readout for one bar. Colour slot 0 is chart colour 1 for the indicator name, and slot i+1 is
     * the plot's colour at that bar, so the colours array is one longer than series. Each name
     * gets a trailing space.
     */
    @Override
    public PlotPoint getRowAt(int bar) {
        int[] plotIndices = this.calculator.getPlotIndices();
        String[] series = new String[plotIndices.length];
        double[] values = new double[plotIndices.length];
        Color[] colors = new Color[plotIndices.length + 1];
        colors[0] = this.chart.getColor((short) 1);
        for (int i = 0; i < plotIndices.length; ++i) {
            series[i] = this.calculator.getPlotName(plotIndices[i]) + " ";
            values[i] = this.calculator.getValue(plotIndices[i], bar);
            colors[i + 1] = this.calculator.getPlot(plotIndices[i], bar).getColor();
        }
        return new PlotPoint(this.getIndicatorName(), series, this.formatLabels(values, 3), colors);
    }

    /**
     * Same layout as getRowAt, but a plot with no style at this bar keeps a null name, a zero
     * value and a null colour. The returned array holds only drawSeriesLabel's result.
     */
    @Override
    protected int[] measureRow(Graphics2D graphics2D, int bar, int x, int y) {
        int[] plotIndices = this.calculator.getPlotIndices();
        String[] series = new String[plotIndices.length];
        double[] values = new double[plotIndices.length];
        Color[] colors = new Color[plotIndices.length + 1];
        colors[0] = this.chart.getColor((short) 1);
        for (int i = 0; i < plotIndices.length; ++i) {
            LineStyle style = this.calculator.getPlot(plotIndices[i], bar);
            if (style == null) continue;
            series[i] = this.calculator.getPlotName(plotIndices[i]);
            values[i] = this.calculator.getValue(plotIndices[i], bar);
            colors[i + 1] = style.getColor();
        }
        return new int[]{this.drawSeriesLabel(graphics2D, x, y, this.getIndicatorName(), series, values, colors, plotIndices.length)};
    }

    public String getIndicatorName() {
        return this.indicator.getName();
    }

    public CustomIndicator getIndicator() {
        return this.indicator;
    }

    /**
     * Checks, compiles and installs a new calculator. Null inputs use the stored code and copy the
     * engine's inputs into savedInputs. Non-null inputs recheck the previous response's input
     * source with them, so an earlier compile must exist. A failed check raises InputException
     * carrying the engine's message, and engineResponse already holds that failed response.
     */
    private void compileWith(Input[] inputs) {
        try {
            Object object = null;
            String string = inputs != null ? this.engineResponse.getInputELSource() : CustomObjectsManager.getInstance().getCode(this.indicator);
            // No code for this indicator is reported as a ConfigException carrying its name.
            if (string == null) {
                throw new ConfigException(this.getIndicatorName());
            }
            this.engineResponse = IndicatorEngine.check(string, inputs);
            if (!this.engineResponse.isOk()) {
                throw new InputException(this.engineResponse.getResultValue());
            }
            if (inputs == null) {
                // Only the first compile sets the defaults, so later recompiles keep the original
                // values to reset to.
                this.savedInputs = Input.cloneInputsArray(this.engineResponse.getInputs());
            }
            try {
                // The engine's result is Java source, stored as bytes where classFinder lets the
                // loader below find it.
                this.sourceFiles.put(CustomIndicatorPanel.xorDecode(""), this.engineResponse.getResultValue().getBytes());
                // A fresh loader per compile, parented to this class's loader so the cast to
                // CustomCalculator sees the same interface; no debugging information is generated.
                JavaSourceClassLoader javaSourceClassLoader = new JavaSourceClassLoader(this.getClass().getClassLoader(), this.classFinder, null, DebuggingInformation.NONE);
                Class calculatorClass = javaSourceClassLoader.loadClass(CustomIndicatorPanel.xorDecode(""));
                // Needs a no-argument constructor; the reflection failures below are printed and
                // leave calculator as it was.
                this.calculator = (CustomCalculator) calculatorClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // no calculator loaded (its class name is a hidden literal): the indicator is refused here, as for
            // missing code, rather than added as a row that has nothing to plot, save or show
            if (this.calculator == null) {
                throw new ConfigException(this.getIndicatorName());
            }
        } catch (Throwable throwable) {
            throw CustomIndicatorPanel.sneakyThrow(throwable);
        }
    }

    /**
     * Shows a DataException from onAction as an error dialog titled with the indicator name.
     */
    @Override
    protected void onChanged(Object object) {
        try {
            // keeps the catch legal; the exception is not declared by onAction
            if (false) {
                throw (DataException) null;
            }
            this.onAction(object);
        } catch (DataException ruleException) {
            JOptionPane.showMessageDialog(this.chart, ruleException.getMessage(), this.getIndicatorName() + CustomIndicatorPanel.xorDecode("") + this.formatter.getText(LabelKeys.errorTitle), 0);
        }
    }

    /**
     * A reset recomputes every bar, marks the pane dirty and repaints; a new bar or an update
     * feeds only the latest data. onDataChanged runs for every event, even a null or unknown one.
     */
    private void onAction(Object object) {
        if (object != null && this.calculator != null) {
            if (object.equals(Series.EVENT_RESET)) {
                this.calculator.replayBars(this.dataSource);
                this.markDirty();
                this.repaint();
            } else if (object.equals(Series.EVENT_NEW_BAR)) {
                this.calculator.onNewBar(this.dataSource);
            } else if (object.equals(Series.EVENT_UPDATE)) {
                this.calculator.onBarUpdate(this.dataSource);
            }
        }
        this.onDataChanged();
    }

    /**
     * Builds the settings rows in the order setData reads back by position: one row per plot, then
     * bars back, then inputs. In each row the second argument carries defaults and the third
     * carries current values.
     */
    @Override
    public Vector getSubItems() {
        Vector<ParamDescriptor> vector = new Vector<ParamDescriptor>();
        int[] plotIndices = this.calculator.getPlotIndices();
        for (int i = 0; i < plotIndices.length; ++i) {
            ChoiceValue active = new ChoiceValue(LineAttributes.STYLE_LABELS, LineAttributes.STYLE_OPTIONS, this.seriesStyles[plotIndices[i]]);
            ChoiceValue fallback = new ChoiceValue(LineAttributes.STYLE_LABELS, LineAttributes.STYLE_OPTIONS, 0);
            ColorProperty color = new ColorProperty(this.calculator.getPlotStyle(plotIndices[i]).getColor(), true);
            ColorProperty colorProperty = new ColorProperty(StyleFactory.styleFor(plotIndices[i]).getColor(), true);
            // Widths appear as zero-based choices, e.g. width 4 shows as choice 3; setData adds 1
            // back.
            ChoiceValue choiceProperty = new ChoiceValue(LineAttributes.WIDTH_LABELS, LineAttributes.WIDTH_OPTIONS, this.calculator.getPlotStyle(plotIndices[i]).getWidth() - 1);
            ChoiceValue choiceProperty2 = new ChoiceValue(LineAttributes.WIDTH_LABELS, LineAttributes.WIDTH_OPTIONS, StyleFactory.styleFor(plotIndices[i]).getWidth() - 1);
            vector.add(new ParamDescriptor(this.calculator.getPlotName(plotIndices[i]), new ChoiceColorValue(fallback, colorProperty, choiceProperty2), new ChoiceColorValue(active, color, choiceProperty)));
        }
        // The bars-back pair holds -1 and the current limit, with -1/-1 as its default.
        DeviceValue deviceValue = new DeviceValue(new IntPair(-1, this.calculator.getMaxBarsBack()));
        DeviceValue deviceValue2 = new DeviceValue(new IntPair(-1, -1));
        vector.add(new ParamDescriptor("", deviceValue, deviceValue2));
        Input[] inputs = this.engineResponse.getInputs();
        for (int i = 0; i < inputs.length; ++i) {
            System.out.println(CustomIndicatorPanel.xorDecode("") + i + CustomIndicatorPanel.xorDecode("") + inputs[i].getExpression());
        }
        InputsValue inputsValue = new InputsValue(this.engineResponse.getInputs());
        InputsValue inputsValue2 = new InputsValue(this.savedInputs);
        vector.add(new ParamDescriptor("", inputsValue2, inputsValue));
        return vector;
    }

    /**
     * Reads rows at the positions getSubItems used and recompiles only if an input expression
     * changed. After a failed recompile a dialog appears and the previous calculator stays; styles
     * and bars back are still applied, then every bar is replayed.
     */
    @Override
    public void setData(Vector vector) {
        int[] plotIndices = this.calculator.getPlotIndices();
        ChoiceColorValue[] choiceColorValueArray = new ChoiceColorValue[plotIndices.length];
        for (int i = 0; i < plotIndices.length; ++i) {
            choiceColorValueArray[i] = (ChoiceColorValue) ((ParamDescriptor) vector.get(i)).getActive();
        }
        int n = plotIndices.length;
        DeviceValue deviceValue = (DeviceValue) ((ParamDescriptor) vector.get(n++)).getActive();
        InputsValue inputsValue = (InputsValue) ((ParamDescriptor) vector.get(n++)).getActive();
        Input[] newInputs = (Input[]) inputsValue.getValue();
        if (this.inputsChanged(newInputs, this.engineResponse.getInputs())) {
            try {
                // keeps the catches legal; compileWith throws these undeclared
                if (false) {
                    throw (ConfigException) null;
                }
                if (false) {
                    throw (InputException) null;
                }
                this.compileWith(newInputs);
            } catch (ConfigException e) {
                JOptionPane.showMessageDialog(this.chart, e.getMessage(), Messages.getProvider().getText(LabelKeys.errorTitle), 0);
            } catch (InputException e) {
                JOptionPane.showMessageDialog(this.chart, e.getMessage(), Messages.getProvider().getText(LabelKeys.errorTitle), 0);
            }
        }
        for (int i = 0; i < plotIndices.length; ++i) {
            this.seriesStyles[plotIndices[i]] = choiceColorValueArray[i].getChoice().getIndex();
            this.calculator.getPlotStyle(plotIndices[i]).setColor(choiceColorValueArray[i].getColor().getColor());
            // Adding 1 restores the width LineStyle expects; e.g. choice 3 gives width 4.
            this.calculator.getPlotStyle(plotIndices[i]).setWidth(choiceColorValueArray[i].getFallback().getIndex() + 1);
        }
        // Only the second value of the pair becomes the limit.
        this.calculator.setMaxBarsBack(((IntPair) deviceValue.getValue()).getSecond());
        this.onChanged(Series.EVENT_RESET);
    }

    /**
     * Flattens the state into five keys: plot indices; three entries per plot (mode, colour,
     * width); bars back; input count; and three entries per input (name, type, expression).
     * restoreState reads them in this order, so the two must change together; e.g. two plots give
     * a six-entry style list.
     */
    @Override
    protected HashMap buildState() {
        HashMap hashMap = new HashMap();
        int[] plotIndices = this.calculator.getPlotIndices();
        hashMap.put(ChartKeys.settingCode20000, plotIndices);
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < plotIndices.length; ++i) {
            arrayList.add(new Integer(this.seriesStyles[plotIndices[i]]));
            arrayList.add(this.calculator.getPlotStyle(plotIndices[i]).getColor());
            arrayList.add(new Integer(this.calculator.getPlotStyle(plotIndices[i]).getWidth()));
        }
        hashMap.put(ChartKeys.settingCode20001, arrayList);
        hashMap.put(ChartKeys.settingCode20002, new Integer(this.calculator.getMaxBarsBack()));
        Input[] parameters = this.engineResponse.getInputs();
        hashMap.put(ChartKeys.settingCode20003, new Integer(parameters.length));
        ArrayList arrayList2 = new ArrayList();
        for (int i = 0; i < parameters.length; ++i) {
            arrayList2.add(parameters[i].getName());
            arrayList2.add(parameters[i].getType());
            arrayList2.add(parameters[i].getExpression());
        }
        hashMap.put(ChartKeys.settingCode20004, arrayList2);
        return hashMap;
    }

    /**
     * Rebuilds inputs from the saved triples and recompiles only if an expression differs. Styles
     * and bars back are applied, followed by a full replay, only when that step succeeded or was
     * not needed.
     */
    @Override
    protected void restoreState(HashMap settingsMap) {
        if (settingsMap == null) {
            return;
        }
        // Saved plot indices are used as they stand, so they must match the current calculator's
        // plots.
        int[] plotIndices = (int[]) settingsMap.get(ChartKeys.settingCode20000);
        List styleValues = (List) settingsMap.get(ChartKeys.settingCode20001);
        boolean applied = false;
        Input[] newInputs = new Input[(Integer) settingsMap.get(ChartKeys.settingCode20003)];
        List stringValues = (List) settingsMap.get(ChartKeys.settingCode20004);
        int n = 0;
        for (int i = 0; i < newInputs.length; ++i) {
            // Name, type and expression come from three consecutive entries, with n running across
            // the whole list.
            newInputs[i] = new Input((String) stringValues.get(n++), (Integer) stringValues.get(n++), (String) stringValues.get(n++));
        }
        if (this.inputsChanged(newInputs, this.engineResponse.getInputs())) {
            try {
                // keeps the catches legal; compileWith throws these undeclared
                if (false) {
                    throw (ConfigException) null;
                }
                if (false) {
                    throw (InputException) null;
                }
                this.compileWith(newInputs);
                applied = true;
            } catch (ConfigException e) {
                JOptionPane.showMessageDialog(this.chart, e.getMessage(), Messages.getProvider().getText(LabelKeys.errorTitle), 0);
            } catch (InputException e) {
                JOptionPane.showMessageDialog(this.chart, e.getMessage(), Messages.getProvider().getText(LabelKeys.errorTitle), 0);
            }
        } else {
            applied = true;
        }
        if (applied) {
            n = 0;
            for (int i = 0; i < plotIndices.length; ++i) {
                this.seriesStyles[plotIndices[i]] = (Integer) styleValues.get(n++);
                this.calculator.getPlotStyle(plotIndices[i]).setColor((Color) styleValues.get(n++));
                this.calculator.getPlotStyle(plotIndices[i]).setWidth((Integer) styleValues.get(n++));
            }
            this.calculator.setMaxBarsBack((Integer) settingsMap.get(ChartKeys.settingCode20002));
            this.onChanged(Series.EVENT_RESET);
        }
    }

    /**
     * Compares expressions pairwise, ignoring case, and stops at the first difference. Only the
     * shorter length is checked, so arrays that agree on shared positions but differ in length
     * give false. Both arrays must be non-null.
     */
    private boolean inputsChanged(Input[] first, Input[] second) {
        boolean changed = false;
        int minLength = Math.min(first.length, second.length);
        for (int i = 0; i < minLength; ++i) {
            if (first[i].getExpression().equalsIgnoreCase(second[i].getExpression())) continue;
            changed = true;
            break;
        }
        return changed;
    }

    /**
     * Nothing is painted until the calculator is ready. Mode 0 draws a line; any other mode goes
     * to drawSeriesShape, which draws nothing outside 1 to 3.
     */
    @Override
    protected void paintData(Graphics2D graphics2D) {
        if (!this.calculator.isReady()) {
            return;
        }
        int[] plotIndices = this.calculator.getPlotIndices();
        for (int i = 0; i < plotIndices.length; ++i) {
            switch (this.seriesStyles[plotIndices[i]]) {
                case 0: {
                    this.drawLineSeries(graphics2D, plotIndices[i]);
                    break;
                }
                default: {
                    this.drawSeriesShape(graphics2D, plotIndices[i], this.seriesStyles[plotIndices[i]]);
                    break;
                }
            }
        }
    }

    /**
     * Starts from the first bar before endIndex that isGap accepts and that has a number, then
     * joins it to each later such bar. Bars with NaN or no style keep the previous point, so the
     * line bridges them. Each segment uses the style of its end bar, and the earlier stroke is
     * restored after each segment.
     */
    protected void drawLineSeries(Graphics graphics, int plot) {
        Dataset dataset = this.calculator.getValues(plot);
        if (dataset == null) {
            return;
        }
        int bar = this.startIndex;
        boolean found = false;
        // find the first drawable bar with a value
        while (!found && bar < this.endIndex) {
            if (this.chart.isGap(bar) && !Double.isNaN(dataset.get(bar))) {
                found = true;
                continue;
            }
            ++bar;
        }
        if (found) {
            Graphics2D graphics2D = (Graphics2D) graphics;
            int previousX = this.getPixelX(bar);
            int previousY = this.valueToY(dataset.get(bar));
            ++bar;
            while (bar < this.endIndex) {
                if (this.chart.isGap(bar)) {
                    double value = dataset.get(bar);
                    if (Double.isNaN(value)) {
                        ++bar;
                        continue;
                    }
                    LineStyle style = this.calculator.getPlot(plot, bar);
                    if (style != null) {
                        int x = this.getPixelX(bar);
                        int y = this.valueToY(value);
                        graphics.setColor(style.getColor());
                        Stroke stroke = graphics2D.getStroke();
                        graphics2D.setStroke(style.getStroke());
                        graphics.drawLine(previousX, previousY, x, y);
                        graphics2D.setStroke(stroke);
                        previousX = x;
                        previousY = y;
                    }
                }
                ++bar;
            }
        }
    }

    /**
     * One mark per bar that isGap accepts and that has a number: 1 draws a vertical bar from the
     * baseline, 2 a filled circle as wide as the stroke, and 3 a cross with arms one width long.
     * Other shapes only set colour and stroke.
     */
    private void drawSeriesShape(Graphics graphics, int plot, int shape) {
        Dataset dataset = this.calculator.getValues(plot);
        if (dataset == null) {
            return;
        }
        // Where value 0 falls on the linear scale; e.g. topY 10, maxValue 50 and scale 2 give 110.
        int baseY = this.topY + (int) Math.round(this.maxValue * this.scale);
        int bar = this.startIndex;
        while (!this.chart.isGap(bar) && bar < this.endIndex) {
            ++bar;
        }
        Graphics2D graphics2D = (Graphics2D) graphics;
        while (bar < this.endIndex) {
            if (this.chart.isGap(bar) && !Double.isNaN(dataset.get(bar))) {
                LineStyle style = this.calculator.getPlot(plot, bar);
                int x = this.getPixelX(bar);
                graphics.setColor(style.getColor());
                Stroke stroke = graphics2D.getStroke();
                graphics2D.setStroke(style.getStroke());
                switch (shape) {
                    case 1: {
                        // The top uses the same linear formula rather than valueToY, so log mode
                        // does not apply to bars.
                        graphics.drawLine(x, baseY, x, this.topY + (int) Math.round((this.maxValue - dataset.get(bar)) * this.scale));
                        break;
                    }
                    case 2: {
                        int y = this.valueToY(dataset.get(bar));
                        // Centred on the point; e.g. width 4 gives a 4-pixel disc starting at x-2,
                        // y-2.
                        graphics.fillArc(x - style.getWidth() / 2, y - style.getWidth() / 2, style.getWidth(), style.getWidth(), 0, 360);
                        break;
                    }
                    case 3: {
                        int y = this.valueToY(dataset.get(bar));
                        graphics.drawLine(x - style.getWidth(), y, x + style.getWidth(), y);
                        graphics.drawLine(x, y - style.getWidth(), x, y + style.getWidth());
                        break;
                    }
                }
                graphics2D.setStroke(stroke);
            }
            ++bar;
        }
    }

    // rethrows any throwable without declaring it
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable passes unchanged; the RuntimeException return
        // type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * XORs each character with one of five key values picked by position modulo 5, so the sixth
     * character reuses the first key; applying it twice returns the input.
     */
    private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            int n = i;
            int key = i % 5;
            chars[n] = (char) (chars[n] ^ (key == 0 ? 81 : (key == 1 ? 82 : (key == 2 ? 113 : (key == 3 ? 32 : 13)))));
        }
        return new String(chars);
    }
}
