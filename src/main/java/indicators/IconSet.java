package indicators;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

/**
 * Icons and captions of a button in its different states.
 */
public class IconSet {

    /**
     * Images of the button in different states (indexes 0 to 3)
     */
    private ImageIcon[] icons;
    /**
     * State of button's appearance (100 to 103)
     */
    protected int state = 100;
    /**
     * Button's text caption.
     */
    protected String label;
    /**
     * Button's tooltip caption.
     */
    protected String tooltip;
    /**
     * Button's description for accessibility.
     */
    protected String description;


    /**
     * Creates the icon set.
     *
     * @param pressed       default image
     * @param selected      image for the raised state
     * @param rollover      image for the lowered state
     * @param disabled      disabled image, or null to derive a gray one
     * @param text          caption
     * @param toolTipText   tooltip
     * @param description   description
     */
    public IconSet(ImageIcon pressed,
                            ImageIcon selected, ImageIcon rollover, ImageIcon disabled,
                            String text, String toolTipText, String description) {
        this.label = text;
        this.tooltip = toolTipText;
        this.description = description;
        icons = new ImageIcon[4];

        setIcon(pressed, 0);

        setIcon(selected, 1);

        setIcon(rollover, 2);

        if (disabled == null) {
            Image disImage = GrayFilter.createDisabledImage(pressed.getImage());
            disabled = new ImageIcon(disImage);
        }
        setIcon(disabled, 3);
    }

    public void setIcon(ImageIcon icon, int state) {
        this.icons[state] = icon;
    }

    /**
     * Returns icon for state.
     *
     * @param state state
     * @return corresponded icon
     */
    public ImageIcon getIcon(int state) {
        return icons[state];
    }

    public void paint(Graphics g, int i, int j, Color color, Component component, Dimension dimension) {

        if (g == null)
            return;
        int w = (int) dimension.getWidth();
        int h = (int) dimension.getHeight();
        int xInc = (w - icons[0].getIconWidth()) / 2;
        int yInc = (h - icons[0].getIconHeight()) / 2;

        g.fillRect(i, j, w, h);

        switch (state) {
            case 100:
                icons[0].paintIcon(component, g, i + xInc, j + yInc);
                break;
            case 101:
                g.setColor(Color.lightGray);
                g.draw3DRect(i, j, w, h, true);
                if (icons[1] != null) {
                    icons[1].paintIcon(component, g, i + xInc, j + yInc);
                } else
                    icons[0].paintIcon(component, g, i + xInc, j + yInc);
                break;
            case 102:
                g.setColor(Color.lightGray);
                g.draw3DRect(i, j, w, h, false);
                if (icons[2] != null) {
                    icons[2].paintIcon(component, g, i + xInc, j + yInc);
                } else
                    icons[0].paintIcon(component, g, i + xInc, j + yInc);
                break;
            case 103:
                if (icons[3] != null) {
                    icons[3].paintIcon(component, g, i + xInc, j + yInc);
                }
                break;
        }
    }

    /**
     * Returns tooltip.
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Returns description.
     */
    public String getDescription() {
        return description;
    }
}
