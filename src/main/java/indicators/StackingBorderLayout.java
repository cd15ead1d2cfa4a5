/*
 * Extends BorderLayout with a vertical stack in the centre. addLayoutComponent sends empty-named
 * components to the stacked list, and the size queries add the stacked heights to BorderLayout's
 * own result. layoutContainer first lets BorderLayout place everything, then sets new bounds for
 * the centre and the stacked components in the area the edges leave. The stacked list is read and
 * changed only under the AWT tree lock, so adds, removes and layouts do not interleave.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Vector;

/**
 * The BorderLayout of the chart's panels and dialogs. Their position names are hidden strings
 * that are not in this build and arrive empty; a component added with an empty position is not
 * refused, it is placed in the centre below the ones added before it, each at its preferred
 * height, the first one taking the height that is left. A centre component added without a
 * position stands in that stack in the order it was added, and it takes the height that is left.
 * Where the height is short of what the stack prefers, each gives up a share of what it prefers
 * above its minimum; where even the minimums do not fit, they stand side by side instead, if the
 * filler keeps its minimum width there; else each keeps its minimum and the bottom is cut off.
 */
public class StackingBorderLayout extends BorderLayout {

    /**
     * Components added with an empty name, each held once; layoutContainer only asks whether a
     * child is in here and takes the stack order from the container.
     */
    private final Vector stacked = new Vector();

    public StackingBorderLayout() {
        super();
    }

    public StackingBorderLayout(int hgap, int vgap) {
        super(hgap, vgap);
    }

    public void addLayoutComponent(String name, Component comp) {
        // Only the empty string stacks; a null name goes to BorderLayout, which treats it as the
        // centre.
        if (name != null && name.length() == 0) {
            synchronized (comp.getTreeLock()) {
                stacked.remove(comp);
                stacked.addElement(comp);
            }
        } else {
            super.addLayoutComponent(name, comp);
        }
    }

    public void removeLayoutComponent(Component comp) {
        synchronized (comp.getTreeLock()) {
            stacked.remove(comp);
        }
        super.removeLayoutComponent(comp);
    }

    public Dimension preferredLayoutSize(Container target) {
        return stackSize(target, super.preferredLayoutSize(target), true);
    }

    public Dimension minimumLayoutSize(Container target) {
        return stackSize(target, super.minimumLayoutSize(target), false);
    }

    /**
     * Widens the size to the widest stacked component plus the side insets and adds each visible
     * one's height and a gap. Example: BorderLayout 200x100, stacked 300x40 and 150x20, insets 5
     * on each side, vgap 4, gives width 310 and height 100+44+24 = 168.
     */
    private Dimension stackSize(Container target, Dimension size, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            for (int i = 0; i < stacked.size(); i++) {
                Component c = (Component) stacked.elementAt(i);
                if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    size.width = Math.max(size.width, d.width + insets.left + insets.right);
                    size.height += d.height + getVgap();
                }
            }
            return size;
        }
    }

    public void layoutContainer(Container target) {
        // BorderLayout places the edges first, and the code below reads their resulting sizes to
        // find the centre's area.
        super.layoutContainer(target);
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int top = insets.top;
            int bottom = target.getHeight() - insets.bottom;
            int left = insets.left;
            int right = target.getWidth() - insets.right;
            Component c;
            if ((c = getLayoutComponent(target, NORTH)) != null && c.isVisible()) {
                top += c.getHeight() + getVgap();
            }
            if ((c = getLayoutComponent(target, SOUTH)) != null && c.isVisible()) {
                bottom -= c.getHeight() + getVgap();
            }
            if ((c = getLayoutComponent(target, WEST)) != null && c.isVisible()) {
                left += c.getWidth() + getHgap();
            }
            if ((c = getLayoutComponent(target, EAST)) != null && c.isVisible()) {
                right -= c.getWidth() + getHgap();
            }
            Component center = getLayoutComponent(target, CENTER);
            Component[] children = target.getComponents();
            Vector visible = new Vector();
            for (int i = 0; i < children.length; i++) {
                if ((stacked.contains(children[i]) || children[i] == center) && children[i].isVisible()) {
                    visible.addElement(children[i]);
                }
            }
            // With no visible centre, indexOf gives -1, so the first visible stacked component
            // becomes the filler.
            int filler = Math.max(0, visible.indexOf(center));
            int others = 0, pref = 0, min = 0;
            // rest ends as the filler's width when side by side: the centre width less the gaps
            // and every other component's preferred width.
            int rest = right - left - (visible.size() - 1) * getHgap();
            for (int i = 0; i < visible.size(); i++) {
                c = (Component) visible.elementAt(i);
                pref += c.getPreferredSize().height;
                min += Math.min(c.getMinimumSize().height, c.getPreferredSize().height);
                if (i != filler) {
                    // others is what the non-fillers take with their gaps. With height 300,
                    // non-fillers of 50 and 30 and vgap 5, others is 90 and the filler gets 210.
                    others += c.getPreferredSize().height + getVgap();
                    rest -= c.getPreferredSize().width;
                }
            }
            // room is the height left for the components themselves once the gaps between them are
            // taken out.
            int room = bottom - top - (visible.size() - 1) * getVgap();
            if (room < min && rest >= ((Component) visible.elementAt(filler)).getMinimumSize().width) {
                // too short for the stack: side by side, the filler taking the width that is left
                for (int i = 0, x = left; i < visible.size(); i++) {
                    c = (Component) visible.elementAt(i);
                    int w = i == filler ? Math.max(0, rest) : c.getPreferredSize().width;
                    c.setBounds(x, top, w, Math.max(0, bottom - top));
                    x += w + getHgap();
                }
                return;
            }
            int y = top;
            for (int i = 0; i < visible.size(); i++) {
                c = (Component) visible.elementAt(i);
                int p = c.getPreferredSize().height, m = Math.min(c.getMinimumSize().height, p);
                int h = i == filler ? bottom - top - others : p;
                if (room < pref) {
                    // Short of pref, every component, the filler too, gets its minimum plus one
                    // shared fraction of its slack. With room 150, min 100 and pref 200, a
                    // component of minimum 20 and preferred 60 gets 20 + 40*50/100 = 40. The long
                    // product guards the multiplication and the Math.max(1, ...) a zero divisor.
                    h = m + (int) ((long) (p - m) * Math.max(0, room - min) / Math.max(1, pref - min));
                }
                // Clipping to what remains above bottom is where the last components get cut, down
                // to zero height, when the minimums overflow.
                h = Math.max(0, Math.min(h, bottom - y));
                c.setBounds(left, y, Math.max(0, right - left), h);
                y += h + getVgap();
            }
        }
    }
}
