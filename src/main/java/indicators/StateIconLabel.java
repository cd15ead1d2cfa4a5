/*
 * Shows a status as text plus one of four icons loaded once at construction. setState chooses the
 * text and icon for a state code from 0 to 6 and leaves both unchanged for any other value. The
 * constructor finishes in state 5, which has empty text and the default icon.
 */
package indicators;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class StateIconLabel extends JLabel
{
    private final String resourceBase;

    private Color textColor = new Color(0x9999CC);

    private Icon defaultIcon;

    private Icon firstStateIcon;

    private Icon secondStateIcon;

    private Icon thirdStateIcon;

    public StateIconLabel()
    {
        super();

        // The resource base path is read once and prefixed to every icon name, so all four icons
        // must be class resources under that path.
        resourceBase = StringTable.lookup(StringTable.resourcePathKey);

        defaultIcon = new ImageIcon(getClass().getResource(resourceBase + decodeString("")));
        firstStateIcon = new ImageIcon(getClass().getResource(resourceBase + decodeString("")));
        secondStateIcon = new ImageIcon(getClass().getResource(resourceBase + decodeString("")));
        thirdStateIcon = new ImageIcon(getClass().getResource(resourceBase + decodeString("")));

        setForeground(textColor);
        setState((byte) 5);
    }

    /**
     * Sets the state
     *
     * @param state
     */
    public void setState(byte state)
    {
        // The preferred size is reset to 120 by 20 on every call, whatever text is set.
        setPreferredSize(new Dimension(120, 20));

        // States 0 and 1 both use the default icon. State 6 is the only one whose text comes from
        // the Messages provider rather than a decoded string.
        switch (state)
        {
            case 0:
                setText(decodeString(""));
                setIcon(defaultIcon);

                break;
            case 1:
                setText(decodeString(""));
                setIcon(defaultIcon);

                break;
            case 2:
                setText(decodeString(""));
                setIcon(firstStateIcon);

                break;
            case 3:
                setText(decodeString(""));
                setIcon(secondStateIcon);

                break;
            case 4:
                setText(decodeString(""));
                setIcon(thirdStateIcon);

                break;
            case 5:
                setText("");
                setIcon(defaultIcon);

                break;
            case 6:
                setText(Messages.getProvider().getText(LabelKeys.footerStatusKey));
                setIcon(thirdStateIcon);
                break;
            default:
                break;
        }
    }

    /**
     * XORs each character with one of five fixed keys chosen by its position modulo 5, so applying
     * it twice returns the input. Its keys differ from those in RatingButton's decodeString.
     */
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();

        for (int i = 0, len = c.length; i < len; i++)
        {
            c[i] ^= ((i % 5 == 0) ? 0x2e : (i % 5 == 1) ? 0x67 : (i % 5 == 2) ? 0x4d : (i % 5 == 3) ? 0x5b : 0x78);
        }

        return new String(c);
    }
}
