/*
 * Lays out a content component and a row or column of panes separated by dividers that can be
 * dragged, working with SplitLayout. Index 0 always holds the content component, by default an
 * empty zero-size panel, and panes are added after it. paintComponent draws a divider before each
 * pane from index 2 on, and getSizes reports those divider positions. moveDivider uses those
 * positions to clamp a drag and then either only records the position or hands new pane sizes to
 * the layout. Selecting a pane tells the layout to maximize it.
 */
package indicators;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class SplitPane extends JPanel implements Splittable {
    /**
     * HORIZONTAL stacks panes top to bottom with horizontal divider bars; any other value places
     * them left to right.
     */
    protected int orientation = SwingConstants.HORIZONTAL;
    /**
     * With mode 0, dragging shows hiddenPanel at the divider; with any mode other than 1,
     * moveDivider only records the position while dragging instead of resizing panes.
     */
    private int layoutMode = 1;

    private boolean dividerEnabled = true;
    private boolean gripVisible;
    private int dividerSize;
    private int dividerPos;
    private int lastDividerPos;
    /**
     * Container index of the selected pane, or -1; getSelectedIndex reports it one lower.
     */
    private int selectedIndex = -1;
    /**
     * True while a divider is being dragged; set through setDragging.
     */
    private boolean expanded = false;

    private static final int GRIP_OFFSET = 10;
    private Dimension gripDimension;
    protected int gripOffset = GRIP_OFFSET;

    // shown at the divider position while dragging
    private JPanel hiddenPanel = new JPanel();
    private boolean pendingState = false;

    private SplitLayout splitLayout;

    private JPanel spacerPanel;

    public SplitPane() {
        this(SwingConstants.HORIZONTAL, 4, false);
    }

    public SplitPane(
            int orientation,
            int dividerSize,
            boolean draggable) {
        this(orientation, dividerSize, draggable, null);
    }

    public SplitPane(
            int orientation,
            int dividerSize,
            boolean draggable,
            Component contentComp) {
        this.orientation = orientation;

        // dividerSize must be set before setGripVisible, which turns the grip off for dividers
        // thinner than 4 pixels.
        this.dividerSize = dividerSize;
        this.setGripVisible(draggable);
        if (orientation == SwingConstants.HORIZONTAL) {
            // The grip is 22 pixels along the divider and 10 across it, so its dimensions swap
            // with orientation.
            gripDimension = new Dimension(22, 10);
        } else {
            gripDimension = new Dimension(10, 22);
        }
        splitLayout = new SplitLayout(this.orientation, this.dividerSize);
        setLayout(splitLayout);

        if (contentComp != null) {
            // A supplied component replaces the drag panel and must be a JPanel.
            hiddenPanel = (JPanel) contentComp;
        }
        spacerPanel = new JPanel();
        spacerPanel.setBounds(0, 0, 0, 0);
        spacerPanel.setPreferredSize(new Dimension(0,0));
        // The zero-size spacer fills index 0 so that added panes start at index 1 and addPane
        // accepts them.
        this.setContentComponent(spacerPanel);
        hiddenPanel.setOpaque(true);
        hiddenPanel.setBackground(UIManager.getColor(decrypt("")));
        hiddenPanel.setVisible(false);

        DividerMouseListener dml = new DividerMouseListener();

        addGripListener(dml);
        setBackground(Color.red);
    }

    @Override
    public void paintComponent(Graphics g) {
        int width = getSize().width;
        int height = getSize().height;
        // In mode 0 during a drag, the drag panel is placed as a full-width strip centered on
        // dividerPos, 2 pixels thinner than the divider.
        if (layoutMode == 0 && expanded) {
            hiddenPanel.setBounds(0, dividerPos - dividerSize / 2, getWidth(), dividerSize - 2);
        }
        // Starting at 2 draws dividers only between panes; each divider is the dividerSize pixels
        // before the pane's edge. With dividerSize 4 and a pane at y 50, lines go at 46 and 49
        // with rows 47 and 48 filled between them.
        for (int i = 2; i < getComponentCount(); i++) {
            if (orientation == SwingConstants.HORIZONTAL) {
                int y = getComponent(i).getLocation().y;
                g.setColor(UIManager.getColor(decrypt("")));
                g.drawLine(0, y - 1, width, y - 1);
                g.setColor(UIManager.getColor(decrypt("")));
                g.drawLine(0, y - dividerSize, width, y - dividerSize);
                g.setColor(UIManager.getColor(decrypt("")));
                for (int j = y - dividerSize + 1; j < y - 1; j++) {
                    g.drawLine(0, j, width, j);
                }
                if (gripVisible) {
                    // Centers the grip across the divider; with a 4-pixel divider and a 10-pixel
                    // grip the offset is -3, so the grip extends past the bar.
                    int add = (dividerSize - gripDimension.height) / 2;
                    paintHorizontalGrip(y - dividerSize + add, g);
                }
            } else {
                int x = getComponent(i).getLocation().x;
                g.setColor(UIManager.getColor(decrypt("")));
                g.drawLine(x - 1, 0, x - 1, height);
                g.setColor(UIManager.getColor(decrypt("")));
                g.drawLine(x - dividerSize, 0, x - dividerSize, height);
                g.setColor(UIManager.getColor(decrypt("")));
                for (int j = x - dividerSize + 1; j < x - 1; j++) {
                    g.drawLine(j, 0, j, height);
                }
                if (gripVisible) {
                    int add = (dividerSize - gripDimension.width) / 2;
                    paintVerticalGrip(x - dividerSize + add, g);
                }
            }
        }

    }

    public void addPane(int size, Component comp) {
        // Panes are accepted only once the content component is present; the size goes to the
        // layout as the Integer constraint.
        if (getComponentCount() > 0) {
            add(comp, new Integer(size));
        }
    }

    @Override
    public Component add(Component comp) {
        // Plain add goes through addPane with a size of 10, so it is also ignored on an empty
        // container.
        addPane(10, comp);
        return comp;
    }

    @Override
    public Component add(Component comp, int index) {
        // Indexes past the end add nothing and return null; otherwise the new component takes the
        // layout's current size for that slot.
        if (index >= getComponentCount()) {
            return null;
        }
        int fixedHeight = ((SplitLayout) this.getLayout()).getSizes()[index];
        this.add(comp, new Integer(fixedHeight), index);
        return comp;
    }

    public void setContentComponent(Component comp) {
        // super.remove is used because the overridden remove(int) refuses index 0.
        if (getComponentCount() != 0 && getComponent(0) != null) {
            super.remove(0);
        }
        this.add(comp, new Integer(0), 0);
    }

    public void addGripListener(DividerMouseListener dml) {
        addMouseListener(dml);
        addMouseMotionListener(dml);
    }

    @Override
    public void remove(int index) {
        // Index 0 is ignored, so the content component can only be replaced through
        // setContentComponent.
        if (index > 0) {
            super.remove(index);
            repaint();
        }
    }

    public Container getContainer() {
        return this;
    }

    public boolean isDragging() {
        return expanded;
    }

    public int getHitSpan() {
        return dividerSize;
    }

    public void setDragging(boolean dragging) {
        expanded = dragging;
        // The drag panel is shown only while dragging in mode 0, and hidden again when dragging
        // ends.
        hiddenPanel.setVisible(expanded && layoutMode == 0);
    }

    public int getSelectedIndex() {
        if (selectedIndex != -1) {
            // Subtracts one so that index 0, the content component, is not counted; container
            // index 3 is reported as 2.
            return selectedIndex - 1;
        } //remove 1 if not -1, since these components will not count as selectable components
        else {
            return selectedIndex;
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    /**
     * Returns divider positions, not pane sizes: each pane from index 2 on gives its start minus
     * dividerSize, so a pane at y 120 with 4-pixel dividers gives 116. With two or fewer
     * components the result is the single-element array {0}.
     */
    public int[] getSizes() {
        if (getComponentCount() <= 2) {
            int[] sizes = new int[]{0};
            return sizes;
        }
        int[] sizes = new int[this.getComponentCount() - 2];
        for (int i = 2; i < getComponentCount(); i++) {
            if (orientation == SwingConstants.HORIZONTAL) {
                sizes[i - 2] = getComponent(i).getLocation().y - dividerSize;
            } else {
                sizes[i - 2] = getComponent(i).getLocation().x - dividerSize;
            }
        }
        return sizes;
    }

    public void moveDivider(int pos, int divNum) {
        // positions holds 0, then every divider position, then the full height or width, so
        // divider divNum lies between positions[divNum] and positions[divNum + 2].
        int[] positions = new int[getComponentCount()];
        System.arraycopy(this.getSizes(), 0, positions, 1, positions.length - 2);
        positions[0] = 0;
        if (orientation == SwingConstants.HORIZONTAL) {
            positions[positions.length - 1] = getSize().height;
        } else {
            positions[positions.length - 1] = getSize().width;
        }
        if (divNum == 0) {
            // The first divider stops at 0; later ones stop dividerSize past the previous divider,
            // and every divider stops dividerSize before the next one or the far edge.
            if (pos < 0) {
                pos = 0;
            }
        } else if (pos <= positions[divNum] + dividerSize) {
            pos = positions[divNum] + dividerSize;
        }
        if (pos + dividerSize >= positions[divNum + 2]) {
            pos = positions[divNum + 2] - dividerSize;
        }
        if (layoutMode != 1 && expanded) {
            lastDividerPos = dividerPos;
            dividerPos = pos;

        } else {
            // Shift the changed delta between the two components
            // on either side of the divider.
            int delta = positions[divNum + 1] - pos;
            int[] newSizes = new int[getComponentCount()];
            newSizes[0] = 0;
            for (int i = 1; i < getComponentCount(); i++) {
                if (orientation == SwingConstants.HORIZONTAL) {
                    newSizes[i] = getComponent(i).getSize().height;
                } else {
                    newSizes[i] = getComponent(i).getSize().width;
                }
            }
            newSizes[divNum + 1] -= delta;
            newSizes[divNum + 2] += delta;
            ((SplitLayout)getLayout()).setSizes(newSizes);
            revalidate();
        }
    }

    public boolean isDraggable() {
        return gripVisible;
    }

    public void setGripVisible(boolean set) {
        gripVisible = set;
        // Dividers under 4 pixels never show a grip, whatever is requested; isDraggable reports
        // the result.
        if (dividerSize < 4) {
            gripVisible = false;
        }
    }

    public int getEdgeOffset() {
        return gripOffset;
    }

    public int[] getWorkingSizes() {
        return ((SplitLayout) getLayout()).getSizes();
    }

    public void setSizes(int[] arr) {
        ((SplitLayout) getLayout()).setSizes(arr);
        revalidate();
    }


    public Dimension getHandleSize() {
        return gripDimension;
    }

    public void setSelectedIndex(int i) {
        // Index 0 is the content component and is silently ignored; indexes at or past the
        // component count throw IllegalArgumentException with the index appended to the message.
        if (i == 0) {
            return; // don't select content component!
        }
        if (i >= getComponentCount()) {
            throw new IllegalArgumentException(decrypt("")+i);
        }
        selectedIndex = (i);
        ((SplitLayout) getLayout()).setMaximizedIndex(selectedIndex);
        repaint();
    }

    public void selectComponent(Component comp) {
        if (comp == null) {
            return;
        }
        // Compares every child with equals and keeps the last match; when nothing matches, -1 goes
        // to the layout, which clears the maximized pane.
        int index = -1;
        for (int i = 0; i < this.getComponentCount(); i++) {
            if (getComponent(i).equals(comp)) {
                index = i;
            }
        }
        selectedIndex = (index);
        ((SplitLayout) getLayout()).setMaximizedIndex(selectedIndex);
        repaint();
    }

    public void clearSelection() {
        // Does nothing, including no repaint, when there is no selection.
        if (selectedIndex != -1) {
            selectedIndex = -1;
            ((SplitLayout) getLayout()).setMaximizedIndex(selectedIndex);
            repaint();
        }
    }

    public boolean hasSelection() {
        if (selectedIndex != -1) {
            return true;
        } else {
            return false;
        }
    }

    private void paintHorizontalGrip(int y, Graphics g) {
        // Draws an upward triangle whose right edge sits gripOffset plus 10 pixels from the right
        // border, then a downward triangle 12 pixels to its left.
        int x = getSize().width - gripOffset - 10;
        g.setColor(UIManager.getColor(decrypt("")));
        g.drawLine(x + 2, y + 6, x + 9, y + 6);
        g.setColor(UIManager.getColor(decrypt("")));
        g.drawLine(x + 4, y + 3, x + 6, y + 3);
        g.drawLine(x + 3, y + 4, x + 7, y + 4);
        g.drawLine(x + 2, y + 5, x + 8, y + 5);
        g.setColor(Color.black);
        g.drawLine(x + 4, y + 2, x + 5, y + 2);
        g.drawLine(x + 3, y + 3, x + 3, y + 3);
        g.drawLine(x + 2, y + 4, x + 2, y + 4);
        g.drawLine(x + 1, y + 5, x + 1, y + 5);
        x -= 12;
        g.setColor(Color.black);
        g.drawLine(x + 1, y + 2, x + 8, y + 2);
        g.setColor(UIManager.getColor(decrypt("")));
        g.drawLine(x + 2, y + 3, x + 7, y + 3);
        g.drawLine(x + 3, y + 4, x + 6, y + 4);
        g.drawLine(x + 4, y + 5, x + 5, y + 5);
        g.setColor(UIManager.getColor(decrypt("")));
        g.drawLine(x + 5, y + 6, x + 5, y + 6);
        g.drawLine(x + 6, y + 5, x + 6, y + 5);
        g.drawLine(x + 7, y + 4, x + 7, y + 4);
        g.drawLine(x + 8, y + 3, x + 8, y + 3);
        g.setColor(UIManager.getColor(decrypt("")));
    }

    private void paintVerticalGrip(int x, Graphics g) {
        // The same two triangles turned sideways, placed gripOffset pixels from the top: one
        // pointing left and one pointing right, 12 pixels below it.
        int y = gripOffset;
        g.setColor(UIManager.getColor(decrypt("")));
        g.drawLine(x + 6, y + 2, x + 6, y + 9);
        g.setColor(UIManager.getColor(decrypt("")));
        g.drawLine(x + 3, y + 4, x + 3, y + 6);
        g.drawLine(x + 4, y + 3, x + 4, y + 7);
        g.drawLine(x + 5, y + 2, x + 5, y + 8);
        g.setColor(Color.black);
        g.drawLine(x + 2, y + 4, x + 2, y + 5);
        g.drawLine(x + 3, y + 3, x + 3, y + 3);
        g.drawLine(x + 4, y + 2, x + 4, y + 2);
        g.drawLine(x + 5, y + 1, x + 5, y + 1);
        y += 12;
        g.setColor(Color.black);
        g.drawLine(x + 2, y + 1, x + 2, y + 8);
        g.setColor(UIManager.getColor(decrypt("")));
        g.drawLine(x + 3, y + 2, x + 3, y + 7);
        g.drawLine(x + 4, y + 3, x + 4, y + 6);
        g.drawLine(x + 5, y + 4, x + 5, y + 5);
        g.setColor(UIManager.getColor(decrypt("")));
        g.drawLine(x + 6, y + 5, x + 6, y + 5);
        g.drawLine(x + 5, y + 6, x + 5, y + 6);
        g.drawLine(x + 4, y + 7, x + 4, y + 7);
        g.drawLine(x + 3, y + 8, x + 3, y + 8);
        g.setColor(UIManager.getColor(decrypt("")));
    }

    /**
     * Drops the drag and spacer panels and the layout reference and removes all children.
     */
    public void dispose() {
        if (hiddenPanel != null) {
            hiddenPanel.removeAll();
            hiddenPanel = null;
        }
        if (spacerPanel != null) {
            spacerPanel.removeAll();
            spacerPanel = null;
        }
        splitLayout = null;
        this.removeAll();
    }


    /**
     * Each character is XORed with the key character at position i mod 5, so applying the method
     * twice gives back the input.
     */
    private static String decrypt(String str) {
        char[] arr1 = str.toCharArray();
        for (int i = 0, l = arr1.length; i < l; i++) {
            arr1[i] = (char) (arr1[i] ^ ("zYyTi".charAt(i % 5)));
        }
        return new String(arr1);
    }
}
