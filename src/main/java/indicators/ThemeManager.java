/*
 * Applies an optional colour theme to Swing components from a properties resource read once during
 * class initialisation. A flag in that resource turns theming on; when it is off, every apply
 * method returns without changing anything. applyTheme looks up colours under a key made of a
 * class name plus a suffix, and parseColor turns each hex value into a Color.
 * applyThemeRecursively walks a container's children, picks a key by type and recurses into
 * panels, tabbed panes, scroll panes and viewports.
 */
package indicators;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;

public class ThemeManager {

    /**
     * Field initialisers run before the constructor body, so properties is already loaded when the
     * flag is read.
     */
    private static ThemeManager instance = new ThemeManager();
    private boolean themeEnabled = false;
    /**
     * properties is null when the resource is missing or unreadable; theming then stays off, so
     * the apply methods never reach getProperties.
     */
    private Properties properties = loadProperties();

    private ThemeManager() {
        // A missing resource, a failed load or a missing entry all leave theming off.
        // Boolean.valueOf accepts "true" in any case after trimming.
        if (properties != null) {
            String str = properties.getProperty(decode(""));
            if (str != null) {
                themeEnabled = Boolean.valueOf(str.trim()).booleanValue();
            }
        }
    }

    public boolean isThemeEnabled() {
        return themeEnabled;
    }

    public Properties getProperties() {
        return properties;
    }

    private Properties loadProperties() {
        Properties properties = null;

        // getResourceAsStream resolves a name relative to this class's package unless it starts
        // with a slash, and returns null if nothing is found.
        InputStream in = getClass().getResourceAsStream(decode(""));
        if (in != null) {
            try {
                properties = new Properties();
                properties.load(in);
            } catch (IOException ioe) {
                // A read error discards any partly loaded entries rather than returning an
                // incomplete set.
                properties = null;
            } finally {
                // The stream is closed on every path, and a failed close is ignored.
                try {
                    in.close();
                } catch (IOException e) {
                    // no operation.
                }
            }
        }

        return properties;
    }

    /**
     * The key is the runtime class name, so a subclass needs its own entries; the overload below
     * takes a shared key instead.
     */
    public static void applyTheme(JComponent component) {
        if (!instance.isThemeEnabled()) return;
        if (component != null) {
            applyTheme(component, component.getClass().getName());
        }
    }

    public static void applyTheme(JComponent component, String key) {
        if (instance.isThemeEnabled() && component != null) {
            // Opaque is forced so that components which default to transparent, such as JLabel,
            // paint the background.
            component.setOpaque(true);
            component.setBackground(parseColor(instance.getProperties().getProperty(key + decode(""))));
            component.setForeground(parseColor(instance.getProperties().getProperty(key + decode(""))));
            // Only text fields get a caret colour, from a third suffix on the same key.
            if (component instanceof JTextField) {
                ((JTextField)component).setCaretColor(parseColor(instance.getProperties().getProperty(key + decode(""))));
            }
        }
    }

    public static void applyThemeRecursively(JComponent component) {
        if (!instance.isThemeEnabled()) return;

        // The container itself always takes the JPanel key, so tabbed panes, scroll panes and
        // viewports reached by recursion get panel colours too.
        applyTheme(component, JPanel.class.getName());

        // Only direct children are examined here. A child that matches none of the types is left
        // untouched, along with its own children.
        for (int i = 0; i < component.getComponentCount(); i++) {
            // The first matching instanceof wins, so a type listed after one of its supertypes
            // never reaches its own branch.
            if (component.getComponent(i) instanceof JPanel) {
                JPanel panel = (JPanel)component.getComponent(i);
                // Children are themed first; then a titled border's title takes the panel key with
                // its own suffix.
                applyThemeRecursively(panel);
                if (panel.getBorder() instanceof TitledBorder) {
                    ((TitledBorder)panel.getBorder()).setTitleColor(parseColor(instance.getProperties().getProperty(JPanel.class.getName() + decode(""))));
                }
            } else if (component.getComponent(i) instanceof JTabbedPane) {
                applyThemeRecursively((JTabbedPane)component.getComponent(i));
            } else if (component.getComponent(i) instanceof JLabel) {
                applyTheme((JLabel)component.getComponent(i), JLabel.class.getName());
            } else if (component.getComponent(i) instanceof JRadioButton) {
                applyTheme((JRadioButton)component.getComponent(i), JRadioButton.class.getName());
            } else if (component.getComponent(i) instanceof JCheckBox) {
                applyTheme((JCheckBox)component.getComponent(i), JCheckBox.class.getName());
            } else if (component.getComponent(i) instanceof JTextField) {
                applyTheme((JTextField)component.getComponent(i), JTextField.class.getName());
            } else if (component.getComponent(i) instanceof JComboBox) {
                applyTheme((JComboBox)component.getComponent(i), JComboBox.class.getName());
            } else if (component.getComponent(i) instanceof JScrollPane) {
                applyThemeRecursively((JScrollPane)component.getComponent(i));
            } else if (component.getComponent(i) instanceof JViewport) {
                applyThemeRecursively((JViewport)component.getComponent(i));
            } else if (component.getComponent(i) instanceof JTable) {
                JTable table = (JTable)component.getComponent(i);
                applyTheme(table, JTable.class.getName());
                // The header is reached through getTableHeader and coloured from JTableHeader
                // entries.
                table.getTableHeader().setBackground(parseColor(instance.getProperties().getProperty(JTableHeader.class.getName() + decode(""))));
                table.getTableHeader().setForeground(parseColor(instance.getProperties().getProperty(JTableHeader.class.getName() + decode(""))));
            } else if (component.getComponent(i) instanceof JButton) {
                applyTheme((JButton)component.getComponent(i), JButton.class.getName());
            } else if (component.getComponent(i) instanceof JProgressBar) {
                applyTheme((JProgressBar)component.getComponent(i), JProgressBar.class.getName());
            } else if (component.getComponent(i) instanceof JScrollBar) {
                applyTheme((JScrollBar)component.getComponent(i), JScrollBar.class.getName());
            } else if (component.getComponent(i) instanceof JTextArea) {
				applyTheme((JTextArea) component.getComponent(i), JTextArea.class.getName());
			} else if (component.getComponent(i) instanceof JList) {
				applyTheme((JList) component.getComponent(i), JList.class.getName());
			} else if (component.getComponent(i) instanceof ColorGrid) {
                applyTheme((ColorGrid)component.getComponent(i), JPanel.class.getName());
            } else if (component.getComponent(i) instanceof ButtonMenuItem) {
                // Only the inner button of a ButtonMenuItem is themed, using button colours.
                applyTheme(((ButtonMenuItem)component.getComponent(i)).getButton(), JButton.class.getName());
            } else if (component.getComponent(i) instanceof ColorChooserPanel) {
                // Each part of the colour chooser is themed one by one, with the panel, label,
                // text field and button keys, rather than by recursion.
                ColorChooserPanel colorChooserPanel = (ColorChooserPanel)component.getComponent(i);
                applyTheme(colorChooserPanel, JPanel.class.getName());
                applyTheme(colorChooserPanel.getMainPanel(), JPanel.class.getName());
                applyTheme(colorChooserPanel.getHueBar(), JPanel.class.getName());
                applyTheme(colorChooserPanel.getSaturationBar(), JPanel.class.getName());
                applyTheme(colorChooserPanel.getAlphaBar(), JPanel.class.getName());
                applyTheme(colorChooserPanel.getCaptionLabel(), JLabel.class.getName());
                applyTheme(colorChooserPanel.getSpacerLabel(), JLabel.class.getName());
                applyTheme(colorChooserPanel.getValueFields().getHexField(), JTextField.class.getName());
                applyTheme(colorChooserPanel.getValueFields().getAlphaField(), JTextField.class.getName());
                applyTheme(colorChooserPanel.getButtonPanel(), JPanel.class.getName());
                applyTheme(colorChooserPanel.getPreview(), JLabel.class.getName());
                applyTheme(colorChooserPanel.getOkButton(), JButton.class.getName());
            }
        }
    }

    // Parses a hex string of two-digit components (red, green, blue, alpha); a key the theme lacks
    // (null) gives null, which Swing reads as no colour of the component's own.
    public static Color parseColor(String str) {
        if (str == null) {
            return null;
        }
        int i = 0;
        int[] rgba = new int[4];
        // Each pass reads two hex digits: "FF800040" gives red 255, green 128, blue 0 and alpha
        // 64. Components left unread stay 0, so six digits give alpha 0, which is fully
        // transparent. An odd length or more than eight digits throws.
        while (!"".equals(str)) {
            rgba[i] = Integer.parseInt(str.substring(0, 2), 16);
            str = str.substring(2);
            i++;
        }
        return new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
    }

    // Reverses the XOR masking applied to embedded strings.
    private static String decode(String str) {
        char[] charArray = str.toCharArray();
        // Key values cycle every five characters; XOR keeps the length and undoes itself.
        for (int i = 0, n = charArray.length; i < n; i++) {
            int c;
            switch (i % 5) {
                case 0:
                    c = 18;
                    break;
                case 1:
                    c = 124;
                    break;
                case 2:
                    c = 29;
                    break;
                case 3:
                    c = 7;
                    break;
                default:
                    c = 46;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ c);
        }

        return new String(charArray);
    }

}
