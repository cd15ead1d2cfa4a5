/*
 * Shows the selected item's icons on a button, and a press opens a popup panel beside it in the
 * root pane's popup layer listing all items. Choosing an item there applies its icons and fires
 * the button's action event. showPopup and hidePopup keep popupVisible in step with whether the
 * popup is in the layered pane. The listener classes and RatingPopup read and drive that flag,
 * along with items, itemSize and hideTimer. Items are appended with addItem and chosen by index or
 * command, and a corner mark shows the popup side.
 */
package indicators;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Rating Button
 */
public class RatingButton extends JButton implements ActionListener
{
    /**
     * Built with AWTEventMulticaster and kept apart from JButton's own listener list, so listeners
     * added here are reached through fireActionEvent.
     */
    protected transient ActionListener actionListener;

    /**
     * Holds IconSet entries in display order; the popup paints and hit-tests them by index.
     */
    Vector items;

    /**
     * Created on the first showPopup and reused afterwards.
     */
    private RatingPopup popup;

    //Side: 1=right 0=left
    private int popupSide;
    private int popupGapX = 1;
    /**
     * Vertical offset in pixels of the popup's top below the button's top.
     */
    private int popupGapY = 10;
    /**
     * Shared with the listener classes and RatingPopup, which branch on it.
     */
    boolean popupVisible = false;
    /**
     * itemGap pixels separate items from each other and from the popup's left edge; itemPadding
     * pixels lie above and below each item.
     */
    int itemGap = 2;
    int itemPadding = 2;
    private Color enabledShadowColor = new Color (0x000000);
    private Color enabledHighlightColor = new Color(0x101010);
    private Color disabledShadowColor = new Color (0x808080);
    private Color disabledHighlightColor = new Color(0x909090);
    /**
     * Recomputed from the button's current size each time the popup is positioned. RatingPopup
     * uses it for layout and hit testing, so it is null until the popup is first shown.
     */
    Dimension itemSize;
    /**
     * One-shot timer restarted on each show and stopped when the mouse enters the popup, so a
     * popup the pointer never reaches closes by itself.
     */
    Timer hideTimer;
    /**
     * Starts at -1 so the constructor's applyItem(0) is not skipped as a repeat of the current
     * selection.
     */
    private int selectedIndex = -1; //0 to items.size-1
    private ActionListener hideTimerListener;
    /**
     * Mirrors setEnabled; showPopup returns early while it is false.
     */
    private boolean popupEnabled = true;


    public RatingButton(ImageIcon norm, ImageIcon over, ImageIcon press,
                        ImageIcon notEnabled, String state, String toolTip, String actionId,
                        boolean enabled)
    {
        super();
        this.setFocusPainted(false);
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));

        this.popupSide = 1;                // Default orientation
        this.items = new Vector();

        // Icons are stored in normal, rollover, pressed, disabled order, which applyItem relies on
        // when it reads indexes 0 to 3.
        ImageIcon images[] = new ImageIcon[] { norm, over, press, notEnabled };
        this.addItem(images, state, toolTip, actionId, enabled);
        // Selecting the first item at once gives the button its icons, tooltip and action command
        // before it is shown.
        this.applyItem(0);

        hideTimerListener = new HideTimerListener(this);
        hideTimer = new Timer(3000, hideTimerListener);
        hideTimer.setRepeats(false);
        this.addFocusListener(new FocusHideListener(this));
        this.addMouseListener(new ButtonMouseListener(this));
    }

    public void actionPerformed(ActionEvent ae)
    {
    }

    /**
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics g)
    {
        // The icon is painted first, then the corner mark is drawn over it.
        super.paintComponent(g);
        Dimension size = getSize();

        // Place an indicator triangle bottom right or bottom left

        if (isEnabled())
        {
            // The enabled and disabled branches draw the same shape and differ only in color. For
            // example, a 40 by 30 button with the popup on the right gets shadow lines from
            // (36,26) up to (36,22) and left to (32,26).
            if (popupSide == 1)
            {
                // Paint bottom right corner
                g.setColor(enabledShadowColor);
                g.drawLine(size.width - 4, size.height - 4, size.width - 4, size.height - 8);
                g.drawLine(size.width - 4, size.height - 4, size.width - 8, size.height - 4);

                g.setColor(enabledHighlightColor);
                g.drawLine(size.width - 5, size.height - 5, size.width - 5, size.height - 7);
                g.drawLine(size.width - 5, size.height - 5, size.width - 7, size.height - 5);
            }
            else
            {
                // Paint bottom left corner
                g.setColor(enabledShadowColor);
                g.drawLine(3, size.height - 3, 3, size.height - 8);
                g.drawLine(3, size.height - 3, 8, size.height - 3);

                g.setColor(enabledHighlightColor);
                g.drawLine(4, size.height - 4, 4, size.height - 7);
                g.drawLine(4, size.height - 4, 7, size.height - 4);
            }
        }
        else
        {
            if (popupSide == 1)
            {
                // Paint bottom right corner
                g.setColor(disabledShadowColor);
                g.drawLine(size.width - 4, size.height - 4, size.width - 4, size.height - 8);
                g.drawLine(size.width - 4, size.height - 4, size.width - 8, size.height - 4);

                g.setColor(disabledHighlightColor);
                g.drawLine(size.width - 5, size.height - 5, size.width - 5, size.height - 7);
                g.drawLine(size.width - 5, size.height - 5, size.width - 7, size.height - 5);
            }
            else
            {
                // Paint bottom left corner
                g.setColor(disabledShadowColor);
                g.drawLine(3, size.height - 3, 3, size.height - 8);
                g.drawLine(3, size.height - 3, 8, size.height - 3);

                g.setColor(disabledHighlightColor);
                g.drawLine(4, size.height - 4, 4, size.height - 7);
                g.drawLine(4, size.height - 4, 7, size.height - 4);
            }
        }
    }

    protected void applyItem(int index)
    {
        // Out-of-range indexes and the current selection are ignored and leave the button
        // unchanged.
        if (index < 0 || index >= items.size() || index == selectedIndex)
        {
            return;
        }

        selectedIndex = index;
        IconSet icons = (IconSet) items.elementAt(index);

        // State 103 marks a disabled item
        if (icons.state != 103)
        {
            // A disabled item shows its disabled icon (index 3) as the normal icon, even while the
            // button itself is enabled.
            setIcon(icons.getIcon(0));
        }
        else
        {
            setIcon(icons.getIcon(3));
        }

        setRolloverIcon(icons.getIcon(1));
        setDisabledIcon(icons.getIcon(3));
        setPressedIcon(icons.getIcon(2));
        // The action command comes from the item's getTooltip and the tooltip text from its label.
        // fireActionEvent later sends this command.
        setActionCommand(icons.getTooltip());
        setToolTipText(icons.label);
    }

    /**
     * Adds the specified action listener to receive action events from
     * this button.
     *
     * @param l the action listener
     */
    @Override
    public synchronized void addActionListener(ActionListener l)
    {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    /**
     * Removes the specified action listener so it no longer receives
     * action events from this button.
     *
     * @param l the action listener
     */
    @Override
    public synchronized void removeActionListener(ActionListener l)
    {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    @Override
    public void setBackground(Color c)
    {
        super.setBackground(c);
        // Keeps the popup's background matched once the popup exists; before that, showPopup
        // copies it on creation.
        if (popup != null)
        {
            popup.setBackground(c);
        }
    }

    public void addItem(ImageIcon[] i, String state, String toolTip, String actionId, boolean enabled)
    {
        IconSet icons = new IconSet(i[0], i[1], i[2], i[3], toolTip, state, actionId);

        //If the icon that gets added is not enabled - set it as disabled
        if (!enabled)
        {
            // 103 is the state that applyItem and RatingPopup treat as disabled; such items cannot
            // be chosen in the popup.
            icons.state = 103;
        }

        items.addElement(icons);
    }

    //Side: 0=left, 1=right
    public void setPopupSide(int side)
    {
        popupSide = side;
    }

    protected void hidePopup()
    {
        // Calls made while closed or before the popup exists do nothing, so the timer, focus and
        // mouse listeners can each call it at any time.
        if (popupVisible && popup != null)
        {
            hideTimer.stop();
            popup.setToolTipText(null);
            popupVisible = false;

            // After removal, layout is revalidated and the whole root pane repainted so the area
            // the popup covered is redrawn.
            JRootPane rootPane = SwingUtilities.getRootPane(this);
            rootPane.getLayeredPane().remove(popup);
            rootPane.getLayeredPane().revalidate();
            rootPane.repaint();
        }
    }

    final void showPopup()
    {
        // Repeated shows and shows while disabled return here without restarting the timer.
        if (popupVisible || !popupEnabled)
        {
            return;
        }

        popupVisible = true;
        if (popup == null)
        {
            popup = new RatingPopup(this);
            popup.setBackground(this.getBackground());
        }

        // When the button is not opaque, the popup takes the parent's background instead of the
        // button's.
        if (!isOpaque())
        {
            popup.setBackground(getParent().getBackground());
        }

        // Requires the button to sit inside a JRootPane that is showing.
        SwingUtilities.getRootPane(this).getLayeredPane().add(popup, JLayeredPane.POPUP_LAYER);

        popup.setToolTipText(decodeString(""));
        // Restarting gives each opening a fresh three seconds before it closes itself.
        hideTimer.restart();
        // Bounds are computed after adding, from the button's current size and screen location.
        popup.setBounds(getPopupBounds());
        SwingUtilities.getRootPane(this).repaint();
    }

    private Rectangle getPopupBounds()
    {
        itemSize = new Dimension(getWidth(), getHeight());
        // The width fits a gap before each item and one after the last, and the height adds
        // padding above and below. For example, a 24 by 20 button with 3 items gives width 2 + (2
        // + 24) * 3 = 80 and height 2 * 2 + 20 = 24.
        Dimension d = new Dimension(itemGap + (itemGap + itemSize.width) * items.size(), 2 * itemPadding + itemSize.height);
        JLayeredPane layeredPane = SwingUtilities.getRootPane(this).getLayeredPane();
        Point p = getLocationOnScreen();
        Point ps = layeredPane.getLocationOnScreen();

        // Converts the button's screen position into layered-pane coordinates by subtracting the
        // pane's own screen position; both must be showing for getLocationOnScreen.
        p.x -= ps.x;
        p.y -= ps.y;

        Point np = new Point();
        // On the right, the popup starts popupGapX past the button's right edge; on the left, it
        // ends popupGapX before the button's left edge. For example, a button at x 100 and width
        // 24 gives x 125 on the right, or 100 - 1 - 80 = 19 on the left for an 80-wide popup.
        if (popupSide == 1)
        {
            np.x = p.x + itemSize.width + popupGapX;
        }
        else
        {
            np.x = p.x - popupGapX - d.width;
        }

        np.y = p.y + popupGapY;
        return new Rectangle(np, d);
    }

    /**
     * Delivers the event synchronously on the calling thread, with id 100 and the current action
     * command, and does nothing when no listener was added.
     */
    final void fireActionEvent()
    {
        if (actionListener != null)
            actionListener.actionPerformed(new ActionEvent(this,
                                                           100, getActionCommand()));
    }

    public void selectItem(int index)
    {
        applyItem(index);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        popupEnabled = enabled;
    }

    /**
     * Compares each item's getDescription in order and selects the first match, returning its
     * index, or -1 when none matches; command must not be null.
     */
    public int selectByCommand(String command)
    {
        for (int i = 0; i < items.size(); i++)
        {
            IconSet icons = (IconSet) items.get(i);

            if (command.equals(icons.getDescription()))
            {
                selectItem(i);
                return i;
            }
        }

        return -1;
    }

    /**
     * XORs each character with one of five fixed keys chosen by its position modulo 5, so applying
     * it twice returns the input.
     */
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();

        for (int i = 0, len = c.length; i < len; i++)
        {
            c[i] ^= ((i % 5 == 0) ? 0x78 : (i % 5 == 1) ? 0x2e : (i % 5 == 2) ? 0x38 : (i % 5 == 3) ? 0x08 : 0x48);
        }

        return new String(c);
    }
}
