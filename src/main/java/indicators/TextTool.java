package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Vector;

public class TextTool extends DrawingTool implements KeyListener {
    
    private FormDialog settingsDialog;
    private StringBuffer text = new StringBuffer();
    private Font font = new Font(xorDecode(""), Font.PLAIN, 28);
    private boolean editing;

    public TextTool(BaseIndicator chart, int position, double price) {
        super(chart, 1, 1);
        // set default colors
        colors[0] = chart.getDataModel().getColor((short)1);
        // set the point of the text
        barIndexes[0] = position;
        prices[0] = price;
        // text tool is always in editing mode when first created
        editing = true;
        selectedIndex = 0;
        // the text takes the keys before the row's shortcut listeners, which skip consumed keys
        KeyListener[] shortcuts = chart.getKeyListeners();
        for (int i = 0; i < shortcuts.length; i++) chart.removeKeyListener(shortcuts[i]);
        chart.addKeyListener(this);
        for (int i = 0; i < shortcuts.length; i++) chart.addKeyListener(shortcuts[i]);
    }

    @Override
    public byte getKind() { return 0; }
    @Override
    public int getTypeId() { return 10; }

    @Override
    public void paint(Graphics graphics) {
        graphics.setColor(colors[0]);
        graphics.setFont(font);
        FontMetrics metrics = graphics.getFontMetrics();
        // calculate the screen position of the text
        int x = chart.getPixelX(barIndexes[0]);
        int y = chart.valueToY(prices[0]);
        graphics.drawString(text.toString(), x, y + metrics.getAscent());
        if (editing) {
            int newX = x+metrics.stringWidth(text.toString());
            graphics.drawLine(newX, y, newX, y + metrics.getAscent());
        }
        if (isSelected())
            drawHandles(graphics);
    }

    @Override
    public int hitTestPoint(int x, int y) {
        // turn off editing mode on a hit test
        editing = false;
        int hitTest = findHandle(x, y);
        if (hitTest != -1) {
            selectedIndex = hitTest;
            return hitTest;
        }
        int left = chart.getPixelX(barIndexes[0]);
        int top = chart.valueToY(prices[0]);
        FontMetrics metrics = chart.getFontMetrics(font);
        int width = metrics.stringWidth(text.toString());
        int ascent = metrics.getAscent();

        if ((x > left) && (x < left + width) &&
            (y > top) && (y < top + ascent)) {
            barIndexes[pointCount] = chart.indexAtX(x);
            prices[pointCount] = chart.yToValue(y);
            selectedIndex = pointCount;
            return pointCount;
        }
        selectedIndex = -1;
        return -1;
    }

    /**
     * Set the price at @position to @price
     */
    @Override
    public void setPrice(int position, double price) {
        if ((position < 0) || (position > prices.length)) return;
        if (prices[position] == price) return;
        if (position == pointCount) {
            for (int i = 0; i < pointCount; i++)
               prices[i] = prices[i] + (price - prices[pointCount]);
        }
        prices[position] = price;
    }

    /**
     * Indicate that the tool is ready to accept text input from the keyboard.
     */
    public void startEditing() {
        editing = true;
    }
    
    @Override
    public void setColor(Color background) {
        if (settingsDialog == null) {
            Container parent = chart;
            while (!(parent instanceof Frame) && (parent != null))
                parent = parent.getParent();
            settingsDialog = new FormDialog((Frame)parent, this, createProperties());
        }
        settingsDialog.setText(text.toString());
        settingsDialog.setBackground(background);
        settingsDialog.setVisible(true);
    }
    
    public Vector createProperties() {
        Vector descs = new Vector();
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.TEXT_LABEL),
                new TextValue(""), false));
        Vector fonts = new Vector();
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontNames = env.getAvailableFontFamilyNames();
        int fontIndex = 2;
        int defIndex = 0;
        for (int i = 0; i < fontNames.length; i++) {
            fonts.addElement(fontNames[i]);
            if (font.getFontName().startsWith(fontNames[i]))
                fontIndex = i;
            if (xorDecode("").startsWith(fontNames[i]))
                defIndex = i;
        }
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.FONT_LABEL),
                new ChoiceValue(fonts, fonts, defIndex),
                new ChoiceValue(fonts, fonts, fontIndex)));
        Vector styles = new Vector();
        styles.addElement(settings.getText(LabelKeys.PLAIN_CAPTION));
        styles.addElement(settings.getText(LabelKeys.ITALIC_CAPTION));
        styles.addElement(settings.getText(LabelKeys.BOLD_CAPTION));
        styles.addElement(settings.getText(LabelKeys.BOLD_ITALIC_CAPTION));
        Vector styleValues = new Vector();
        styleValues.addElement(new Integer(Font.PLAIN));
        styleValues.addElement(new Integer(Font.ITALIC));
        styleValues.addElement(new Integer(Font.BOLD));
        styleValues.addElement(new Integer(Font.BOLD | Font.ITALIC));
        int styleIndex = 0;
        for (int i = 0; i < styleValues.size(); i++)
            if (font.getStyle() == ((Integer)styleValues.get(i)).intValue()) {
                styleIndex = i;
                break;
            }
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.FONT_STYLE_LABEL),
                new ChoiceValue(styles, styleValues, 0),
                new ChoiceValue(styles, styleValues, styleIndex)));
        Vector sizes = new Vector();
        Vector sizeValues = new Vector();
        for (int i = 8; i < 29; i++) {
            if (i % 2 == 0) {
                sizes.addElement("" + i);
                sizeValues.addElement(new Integer(i));
            }
        }
        sizes.addElement(xorDecode(""));
        sizeValues.addElement(new Integer(36));
        sizes.addElement(xorDecode(""));
        sizeValues.addElement(new Integer(48));
        sizes.addElement(xorDecode(""));
        sizeValues.addElement(new Integer(72));
        int sizeIndex = 10;
        for (int i = 0; i < sizeValues.size(); i++)
            if (font.getSize() == ((Integer)sizeValues.get(i)).intValue()) {
                sizeIndex = i;
                break;
            }
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.FONT_SIZE_LABEL),
                new ChoiceValue(sizes, sizeValues, 10),
                new ChoiceValue(sizes, sizeValues, sizeIndex)));
        descs.addElement(new ParamDescriptor(settings.getText(LabelKeys.COLOR_LABEL),
                new ColorProperty(chart.getDataModel().getColor((short)1), true),
                new ColorProperty(colors[0], true)));
        return descs;
    }

    /**
     * Take the parameter values in the specified list and use them to set 
     * the configuration of the tool.
     * @param values A list of parameter values, typically representing 
     *  values taken from the settings dialog for the tool.
     */
    @Override
    public void restoreState(Vector values) {
        // update text and font parameters from the
        // parameter values passed in the list
        text.setLength(0);
        text.append(((TextValue)values.elementAt(0)).toString());
        String fontFamily = (String)((ChoiceValue)values.elementAt(1)).getValue();
        int fontStyle = ((Integer)((ChoiceValue)values.elementAt(2)).getValue()).intValue();
        int fontSize = ((Integer)((ChoiceValue)values.elementAt(3)).getValue()).intValue();
        font = new Font(fontFamily, fontStyle, fontSize);
        colors[0] = ((ColorProperty)values.elementAt(4)).getColor();
        // refresh the chart display
        chart.repaint();
    }

    // implement the KeyListener methods -- we use keyPressed() to catch
    // backspaces and character input for the editable text string
    public void keyTyped(KeyEvent e) {}

    public void keyPressed(KeyEvent e) {
        // a deleted text keeps listening but no longer takes keys
        if (!editing || !chart.primaryItems.contains(this)) return;
        e.consume();
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
                chart.markDirty();
                chart.repaint();
            }
            return;
        }
        // turn off text editing if the user presses the Return key
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            editing = false;
            chart.markDirty();
            chart.repaint();
            return;
        }
        // restrict allowed characters to those we explicitly want
        // to allow
        if (isTextChar(e.getKeyChar())) {
            text.append(e.getKeyChar());
            chart.markDirty();
            chart.repaint();
            return;
        }
    }

    public void keyReleased(KeyEvent e) {}
    
    private boolean isTextChar(char key) {
        if (Character.isLetterOrDigit(key)) return true;
        switch (key) {
            case ' ':
            case '!':
            case '\"':
            case '#':
            case '$':
            case '%':
            case '&':
            case '\'':
            case '(':
            case ')':
            case '*':
            case '+':
            case ',':
            case '-':
            case '.':
            case '/':
            case ':':
            case ';':
            case '<':
            case '=':
            case '>':
            case '?':
            case '@':
            case '[':
            case '\\':
            case ']':
            case '^':
            case '_':
            case '`':
            case '{':
            case '|':
            case '}':
            case '~':
            case (char)0x20AC:
                return true;
        }
        return false;
    }

    /**
     * Setup the tool according to the saved parameters.
     * @param map The parameter values that were previously saved.
     */
    @Override
    public void restoreColors(HashMap map) {
        text.setLength(0);
        font = (Font)map.get(ConfigKeys.settingCode211);
        text.append(map.get(ConfigKeys.settingCode212));
        editing = false;
        super.restoreColors(map);
    }

    /**
     * Get the tool's parameter values so that they can be saved with
     * the plugin configuration.
     * @return a map of settings that can be used to restore the tool to
     *      the same state it had when the map was generated.
     */
    @Override
    protected HashMap saveColors() {
        HashMap colors = super.saveColors();
        colors.put(ConfigKeys.settingCode211, font);
        colors.put(ConfigKeys.settingCode212, text.toString());
        return colors;
    }

    @Override
    public void reset() {
        super.reset();
        editing = false;
    }
    
    private static String xorDecode(String input) {
		char[] data = input.toCharArray();
		int len = data.length;
		int i = 0;
		while (i < len) {
			switch (i % 5) {
				case 0 :
					data[i] ^= 9;
					i++;
					break;
				case 1 :
					data[i] ^= 83;
					i++;
					break;
				case 2 :
					data[i] ^= 31;
					i++;
					break;
				case 3 :
					data[i] ^= 5;
					i++;
					break;
				default :
					data[i] ^= 25;
					i++;
					break;
			}
		}
		return new String(data);
	}
    
}
