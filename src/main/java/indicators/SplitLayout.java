/*
 * Lays out a container's children one after another along a single axis, with gap pixels between
 * them. HORIZONTAL stacks them top to bottom and other orientations left to right. Child 0 is
 * never positioned or counted in size requests. sizes holds an int per child, taken from the add
 * constraint, kept aligned with the children on insertion and removal, and replaceable through
 * setSizes. Each layout pass turns sizes into percentage weights and shares the space along the
 * axis in those proportions, unless a maximized index gives the whole area to one child.
 */
package indicators;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;

import javax.swing.SwingConstants;

public class SplitLayout implements LayoutManager2 {
  private Rectangle bounds;
  private int orientation;
  private double[] weights;
  private int[] sizes;
  /**
   * Reset when its child is removed; layoutContainer treats any value other than -1 as a child
   * index.
   */
  private int maximizedIndex = -1;  // -1 for no component maximized, >0 for maximized
  private int gap;
  
  public SplitLayout() {
    this(SwingConstants.HORIZONTAL, 4);
  }
  
  public SplitLayout(int orientation, int gap) {
    this.orientation = orientation;
    this.gap = gap;
    bounds = new Rectangle(10, 20, 30, 40);
  }
  
  /**
   * The first call sets sizes to {0} and ignores position. Later calls insert position at the
   * component's index in its parent, or append it if not found. Example: {0, 100, 50} with
   * insertion at 1 and position 70 becomes {0, 70, 100, 50}.
   */
  private void insertComponent(Component comp, int position) {
    if (sizes == null) {  // first component
      bounds = comp.getBounds();
      sizes = new int[1];
      sizes[0] = 0;
    } else {
      Container parent = comp.getParent();
      // Default to final position
      int insertionPoint = sizes.length;
      if (parent != null) {
        // If we can find the real index of this component, use that,
        // otherwise assume we're at the end
        for (int i = 0; i < parent.getComponentCount(); i++) {
          // Without a break, the last matching index wins.
          if (comp.equals(parent.getComponent(i))) {
            insertionPoint = i;
          }
        }
      }
      
      // Insert the new component at the appropriate index
      int[] oldSizes = sizes;
      sizes = new int[sizes.length + 1];
      System.arraycopy(oldSizes, 0, sizes, 0, insertionPoint);
      // Always true once the array has grown; an append copies zero elements here.
      if (insertionPoint < sizes.length)
        System.arraycopy(oldSizes, insertionPoint,
                         sizes, insertionPoint + 1,
                         sizes.length - insertionPoint - 1);
      sizes[insertionPoint] = position;
    }
  }
  
  // LayoutManager2 interface
  public void addLayoutComponent(Component comp, Object constraints) {
    // Constraints must be a Number; anything else fails the cast.
    insertComponent(comp, ((Number)constraints).intValue());
  }
  
  // LayoutManager interface
  public void addLayoutComponent(String name, Component comp) {
    // The name must parse as an int, otherwise NumberFormatException is thrown.
    insertComponent(comp, Integer.parseInt(name));
  }

  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * Skips child 0. Horizontal example: children of heights 50 and 30, widest 60, gap 4, give 60 by
   * 84 plus insets.
   */
  public Dimension preferredLayoutSize(Container parent) {
    Insets margin = parent.getInsets();
    int width = 0;
    int height = 0;
    
    for (int i = 1; i < parent.getComponentCount(); i++) {
      Dimension d = parent.getComponent(i).getPreferredSize();
      if (orientation == SwingConstants.HORIZONTAL) {
        if (width < d.width)
          width = d.width;
        height += d.height;
      } else {
        if (height < d.height)
          height = d.height;
        width += d.width;
      }
    }
    if (orientation == SwingConstants.HORIZONTAL)
      height += gap * (parent.getComponentCount() - 2);
    else
      width += gap * (parent.getComponentCount() - 2);
    
    return new Dimension(margin.left + width + margin.right,
                         margin.top + height + margin.bottom);
  }

  /**
   * Same arithmetic as preferredLayoutSize, using minimum sizes.
   */
  public Dimension minimumLayoutSize(Container parent) {
    Insets margin = parent.getInsets();
    int width = 0;
    int height = 0;
    
    for (int i = 1; i < parent.getComponentCount(); i++) {
      Dimension d = parent.getComponent(i).getMinimumSize();
      if (orientation == SwingConstants.HORIZONTAL) {
        if (width < d.width)
          width = d.width;
        height += d.height;
      } else {
        if (height < d.height)
          height = d.height;
        width += d.width;
      }
    }
    if (orientation == SwingConstants.HORIZONTAL)
      height += gap * (parent.getComponentCount() - 2);
    else
      width += gap * (parent.getComponentCount() - 2);
    
    return new Dimension(margin.left + width + margin.right,
                         margin.top + height + margin.bottom);
  }
  
  // LayoutManager2 interface
  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  // LayoutManager2 interface
  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  // LayoutManager2 interface
  public void invalidateLayout(Container target) { }

  // LayoutManager interface
  public void removeLayoutComponent(Component comp) {
    // Needs comp to still have its parent to find its index; if it is not found, sizes stays
    // unchanged.
    Container parent = comp.getParent();
    int foundIndex = -1;
    for (int i = 0; i < parent.getComponentCount(); i++) {
      if (parent.getComponent(i).equals(comp))
        foundIndex = i;
    }
    // Runs before the not-found check, so a foundIndex of -1 matches the no-maximized value and
    // leaves it unchanged.
    if (maximizedIndex == foundIndex)
      maximizedIndex = -1;
    if (foundIndex == -1)
      return;
    
    int[] oldSizes = sizes;
    sizes = new int[oldSizes.length - 1];
    int newIndex = 0;
    for (int i = 0; i < oldSizes.length; i++)
      if (i != foundIndex)  // Don't copy this one
        sizes[newIndex++] = oldSizes[i];
  }

  // LayoutManager interface
  public void layoutContainer(Container parent) {
    // Weights are recomputed from sizes on every pass, so sizes must hold one entry per child for
    // the allocation loop to stay within weights.
    computeWeights();

    Insets margin = parent.getInsets();
    
    int count = parent.getComponentCount();
    int x = margin.left;
    int y = margin.top;
    int width = parent.getSize().width - margin.left - margin.right;
    int height = parent.getSize().height - margin.top - margin.bottom;
    
    // The maximized child gets the full inner size at 0,0, and every other child except child 0
    // gets zero size.
    if (maximizedIndex != -1) {
      for (int i = 1; i < parent.getComponentCount(); i++) {
        if (maximizedIndex == i)
          parent.getComponent(maximizedIndex).setBounds(0, 0, width, height);
        else
          parent.getComponent(i).setSize(0, 0);
      }
    } else {
      int totalSize;
      // Space along the axis less count - 2 gaps between the count - 1 laid-out children.
      if (orientation == SwingConstants.HORIZONTAL)
        totalSize = height - (count - 2) * gap;
      else
        totalSize = width - (count - 2) * gap;
    
      // Calculate actual sizes from the weights
      int[] allocations = new int[count];
      int sum = 0;
      for (int i = 0; i < count; i++) {
        int allocation = (int)Math.round(weights[i] * totalSize / 100.0);
        allocations[i] = allocation;
        sum += allocation;
      }
      // The rounding residue goes to the last child so allocations sum to totalSize. With 101
      // pixels and weights {0, 50, 50}, each rounds to 51, summing to 102, so the last becomes 50.
      allocations[count - 1] += totalSize - sum;

      // Now set all of the bounds
      for (int i = 1; i < count; i++) {
        if (orientation == SwingConstants.HORIZONTAL)
          height = allocations[i];
        else
          width = allocations[i];
        // Each child spans the full cross extent and its allocation along the axis.
        parent.getComponent(i).setBounds(x, y, width, height);
      
        if (orientation == SwingConstants.HORIZONTAL)
          y += allocations[i] + gap;
        else
          x += allocations[i] + gap;
      }
    }
  }
  
  /**
   * Stores the caller's array itself, so later writes to it change the next layout.
   */
  public void setSizes(int[] sizes) {
    this.sizes = sizes;
  }
  
  public int[] getSizes() {
    return this.sizes;
  }
  
  public void setMaximizedIndex(int index) {
    maximizedIndex = index;
  }
  
  // Each "weight" describes the size proportion this component
  // should try to take up, all weights summing to 100.
  private void computeWeights() {
    // Example: sizes {0, 100, 300} give weights {0, 25, 75}; a single entry gets weight 0.
    weights = new double[sizes.length];
    
    if (sizes.length == 1) {
      weights[0] = 0.0;
    } else {
      int totalSize = 0;
      for (int i = 0; i < sizes.length; i++)
        totalSize += sizes[i];

      for (int i = 0; i < weights.length; i++)
        weights[i] = (double)(sizes[i] * 100) / totalSize;
    }
  }
}
