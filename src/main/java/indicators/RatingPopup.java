/*
 * Paints every item side by side in a panel that RatingButton places in its layered pane. Moving
 * the pointer over an enabled item marks it with state 101 and sets the previous mark back to 100.
 * A press on an enabled item applies it to the button and fires the action event, and any press or
 * exit closes the panel. Hit testing uses the owner's itemSize and itemGap, the same spacing
 * paintComponent lays out.
 */
package indicators;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

class RatingPopup extends JPanel implements MouseListener, MouseMotionListener
{
    final RatingButton owner;

    /**
     * Index of the item currently marked 101, or -1 when none is.
     */
    private int hoveredIndex = -1;

    public RatingPopup(RatingButton owner)
    {
        this.owner = owner;
        addMouseListener(this);
        addMouseMotionListener(this);

        // Any non-null tooltip text registers the panel with the shared ToolTipManager, so the
        // delays set below apply to every component using that manager.
        setToolTipText("");
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        ttm.setDismissDelay(2000);
        ttm.setInitialDelay(100);
        ttm.setReshowDelay(500);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        // Stopping the hide timer keeps the panel open while the pointer is over it; leaving then
        // closes it at once.
        owner.hideTimer.stop();
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        if (owner.popupVisible)
        {
            owner.hidePopup();
        }
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // The slot index is x divided by the slot width, and the first itemGap pixels of each slot
        // are gap. For example, with width 24 and gap 2, x 30 gives slot 1 starting at 26, and 30
        // >= 28 hits item 1, while x 27 falls in the gap.
        int clickedItem = (e.getX()) / (owner.itemSize.width + owner.itemGap);

        if (e.getX() >= clickedItem * (owner.itemSize.width + owner.itemGap) + owner.itemGap)
        {
            // An item was clicked

            // Make sure the item to be clicked is not disabled
            if( ((IconSet)owner.items.elementAt(clickedItem)).state != 103 )
            {
                // The hover mark is cleared before the chosen item is applied, so no item is left
                // marked 101.
                if (hoveredIndex >= 0)
                {
                    ((IconSet) owner.items.elementAt(hoveredIndex)).state = 100;
                }

                hoveredIndex = -1;
                // Process click

                owner.applyItem(clickedItem);
                owner.fireActionEvent();
            }
        }

        // The panel closes on any press, including presses on a gap or a disabled item.
        owner.hidePopup();
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        int hoverItem = e.getX() / (owner.itemSize.width + owner.itemGap);
        // The pointer is in the gap before a slot, so any hover mark is cleared.
        if (e.getX() < hoverItem * (owner.itemSize.width + owner.itemGap) + owner.itemGap)
        {
            if (hoveredIndex >= 0)
            {
                IconSet icons = (IconSet) owner.items.elementAt(hoveredIndex);
                icons.state = 100;
            }

            hoveredIndex = -1;
        }
        else
        {
            IconSet icons = (IconSet) owner.items.elementAt(hoverItem);
            setToolTipText(icons.label);
            // Staying on the already marked item returns early without a repaint; only the tooltip
            // text is refreshed.
            if (hoveredIndex == hoverItem || hoveredIndex == -2)
            {
                return;
            }

            if (hoveredIndex >= 0)
            {
                IconSet previoushIcons = (IconSet) owner.items.elementAt(hoveredIndex);
                previoushIcons.state = 100;
            }

            // Do not highlight a disabled icon
            if( icons.state != 103 )
            {
                // Disabled items (103) get a tooltip but are never marked as hovered.
                hoveredIndex = hoverItem;
                icons.state = 101;
            }
        }


        // Repaints so state changes made above show in the icons.
        repaint();
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics g)
    {
        Dimension d = getSize();

        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);

        g.setColor(Color.black);
        g.drawRect(0, 0, d.width - 1, d.height - 1);

        // Items are drawn left to right from itemGap, each advanced by itemSize.width + itemGap to
        // match the hit tests; each IconSet paints itself from its own state.
        int posx = owner.itemGap;

        for (int i = 0; i < owner.items.size(); i++)
        {
            g.setColor(getBackground());
            IconSet icons = (IconSet) owner.items.elementAt(i);
            icons.paint(g, posx, owner.itemPadding, getBackground(), this, owner.itemSize);
            posx += owner.itemGap + owner.itemSize.width;
        }
    }
}

/* end RatingPopup */
