package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Vector;

public abstract class ChannelTool extends DrawingTool {
    
    private SplitLayoutDialog settingsDialog;
    private static Color defaultColor = Color.orange;
    
    protected Byte extendMode = OUTLINE_STYLE;
    
    protected int extendType = FILL_STYLE.intValue();
    
    protected ChannelTool(BaseIndicator chart, int position, double price) {
        super(chart, 4, 2);
        // set all points of the channel to the same initial position
        for (int i = 0; i <= pointCount; i++) {
            barIndexes[i] = position;
            prices[i] = price;
        }
        // set channel color
        colors[1] = defaultColor;
        selectedIndex = 3;
    }
    
    @Override
    public void setBarIndex(int x, int y) {
        super.setBarIndex(x, y);
        if (x == pointCount) return;
        super.setBarIndex(mirrorPoint(x), y);
    }
    
    /**
     * Setup the tool according to the saved parameters.
     * @param map The parameter values that were previously saved.
     */
    @Override
    public void restoreColors(HashMap map) {
        extendMode = (Byte)map.get(ConfigKeys.settingCode201);
        extendType = (int)(Byte)map.get(ConfigKeys.settingCode210);
        super.restoreColors(map);
    }

    /**
     * Set the price at @position and at its paired point to @price
     */
    @Override
    public void setPrice(int position, double price) {
        setLevel(position, price);
        if (position == pointCount)
            return;
        setLevel(pairPoint(position), price);
    }
    
    @Override
    public byte getKind() { return 1; }

    @Override
    public void setColor(Color background) {
        if (settingsDialog == null) {
            Container parent = chart;
            while (!(parent instanceof Frame) && (parent != null))
                parent = parent.getParent();
            settingsDialog = new SplitLayoutDialog((Frame)parent, this, buildSettings());
        }
        settingsDialog.setBackground(background);
        settingsDialog.setVisible(true);
    }
    
    /**
     * Take the parameter values in the specified list and use them to set 
     * the configuration of the tool.
     * @param values A list of parameter values, typically representing 
     *  values taken from the settings dialog for the tool.
     */
    @Override
    public void restoreState(Vector values) {
        colors[0] = ((ColorProperty)values.elementAt(2)).getColor();
        extendMode = (Byte)((ChoiceValue)values.elementAt(0)).getValue();
        if (extendMode.equals(OUTLINE_STYLE))
            extendType = (Byte)((ChoiceValue)values.elementAt(1)).getValue();
        else
            extendType = FILL_STYLE.intValue();
        colors[1] = ((ColorProperty)values.elementAt(3)).getColor();
        chart.repaint();
    }

    protected int mirrorPoint(int position) {
        switch (position) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 1;
        }
        return pointCount;
    }
    
    protected int pairPoint(int position) {
        switch (position) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
        }
        return pointCount;
    }
    
    /**
     * Get the tool's parameter values so that they can be saved with
     * the plugin configuration.
     * @return a map of settings that can be used to restore the tool to
     *      the same state it had when the map was generated.
     */
    @Override
    protected HashMap saveColors() {
        HashMap state = super.saveColors();
        state.put(ConfigKeys.settingCode201, extendMode);
        state.put(ConfigKeys.settingCode210, new Byte((byte)extendType));
        return state;
    }
    
    public Vector buildSettings() {
        Vector descs = new Vector();
        Vector captions = new Vector();
        captions.addElement(settings.getText(LabelKeys.OUTLINE_CAPTION));
        captions.addElement(settings.getText(LabelKeys.FILLED_CAPTION));
        Vector values = new Vector();
        values.addElement(OUTLINE_STYLE);
        values.addElement(ZERO);
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.CHANNEL_STYLE_LABEL),
                new ChoiceValue(captions, values, 0),
                new ChoiceValue(captions, values, extendMode.equals(OUTLINE_STYLE) ? 0 : 1)));
        Vector captions2 = new Vector();
        captions2.addElement(settings.getText(LabelKeys.THIN_CAPTION));
        captions2.addElement(settings.getText(LabelKeys.MEDIUM_CAPTION));
        captions2.addElement(settings.getText(LabelKeys.THICK_CAPTION));
        Vector values2 = new Vector();
        values2.addElement(FILL_STYLE);
        values2.addElement(LINE_WIDTH);
        values2.addElement(FIVE);
        int extendTypeIndex = 0;
        for (int i = 0; i < values2.size(); i++)
            if (extendType == ((Byte)values2.get(i)).intValue()) {
                extendTypeIndex = i;
                break;
            }
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.CHANNEL_WIDTH_LABEL),
                new ChoiceValue(captions2, values2, 0),
                new ChoiceValue(captions2, values2, extendTypeIndex)));
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.BORDER_COLOR_LABEL),
                new ColorProperty(DEFAULT_COLOR, true),
                new ColorProperty(colors[0], true)));
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.CHANNEL_COLOR_LABEL),
                new ColorProperty(defaultColor, true),
                new ColorProperty(colors[1], true)));
        return descs;
    }
    
    private void setLevel(int position, double price) {
        if ((position < 0) || (position > prices.length)) return;
        if (prices[position] == price) return;
        if (position == pointCount) {
            for (int i = 0; i < pointCount; i++)
               prices[i] = prices[i] + (price - prices[pointCount]);
        }
        prices[position] = price;
    }
}
