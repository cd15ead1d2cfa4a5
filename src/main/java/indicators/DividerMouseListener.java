/*
 * Handles mouse input on a Splittable. A press finds the divider under the pointer and, inside the
 * handle, moves one component's whole size into a neighbour; drags move that divider and the
 * release commits it. dividerIndex, dragEnabled and the two MoveLists carry state across events. A
 * handle press disables dragging until release, and each recorded move lets a press on the
 * opposite handle half undo it. A release that ends a drag clears both lists, so undo spans only
 * the handle presses between drags.
 */
package indicators;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingConstants;

public class DividerMouseListener implements MouseListener,
                                      MouseMotionListener {
  /**
   * regionAt returns this value when the point is in neither handle half, so region != hitRegion
   * means the point is on the handle; it is not reassigned in this class.
   */
  private int hitRegion = -1;  // 0: grow, 1: shrink
  private int dividerIndex;
  private boolean dragEnabled = true;
  private int anchorIndex = -1;
  private int anchorOffset = -1;
  private long lastEventTime = System.currentTimeMillis();
  
  private MoveList shrinkMoves = new MoveList(this);
  private MoveList growMoves = new MoveList(this);

  public void mouseClicked(MouseEvent e) { }

  /**
   * Sources that are not Splittable are ignored, because the failed cast is caught.
   */
  public void mousePressed(MouseEvent e) {
    Splittable p = null;
    try {
      p = (Splittable)e.getSource();  
    } catch (ClassCastException cce) {
      return;
    }
    
    int position = 0;
    // Horizontal orientation stacks components top to bottom, so the y coordinate is compared.
    if (p.getOrientation() == SwingConstants.HORIZONTAL)
      position = e.getPoint().y;
    else
      position = e.getPoint().x;

    int[] sizes = p.getSizes();
    // Picks the last divider whose span [sizes[i], sizes[i] + hitSpan] contains position. For
    // example, sizes {0, 120, 250}, span 4 and position 122 give 1. If none match, the previous
    // dividerIndex is kept.
    for (int i = 0; i < sizes.length; i++)
      if (position >= sizes[i] &&
          position <= sizes[i] + p.getHitSpan())
        dividerIndex = i;
    
    if (p.isDraggable()) {
      int region = regionAt(e.getPoint(), p);
      if (region != hitRegion) {
        // Blocks mouseDragged until release so a handle press does not also move the divider.
        dragEnabled = false;

        int[] oldSizes = p.getWorkingSizes();
        int sourceIndex = dividerIndex + 1;
        // destIndex is two past the divider index, so the working sizes must have at least
        // dividerIndex + 3 entries.
        int destIndex = dividerIndex + 2;

        SizeMove move = null;
        if (region == 0) {  // growing
          // A recorded move whose getIndex equals destIndex is undone instead of making a new one:
          // that index gets back the stored amount and the recorded neighbour loses it.
          if ((move = (SizeMove)shrinkMoves.takeBySource(destIndex)) != null) {
            // This move has been done just previously: undo
            oldSizes[move.getIndex()] = move.getAmount();
            oldSizes[move.getNeighborIndex()] -= move.getAmount();
          } else {
            // Find next visible component to the left of the divider and
            // collapse it down to zero
            while (sourceIndex > 0 && oldSizes[sourceIndex] == 0)
              sourceIndex--;
            if (sourceIndex == 0)  // no visible components to the left of divider
              return;
    
            // Example: working sizes {0, 80, 120} with dividerIndex 0 become {0, 0, 200}, and the
            // move stored for undo carries 80.
            int originalSize = oldSizes[sourceIndex];
            oldSizes[destIndex] += originalSize;
            oldSizes[sourceIndex] = 0;
    
            // Remove any moves involving the source component since it's
            // dropping to zero
            growMoves.takeBySource(sourceIndex);
            shrinkMoves.removeByTarget(sourceIndex);
    
            // Add this move to the list for undoing at some point
            growMoves.add(new SizeMove(this, destIndex, sourceIndex, originalSize));
          }
        } else if (region == 1) {  // shrinking
          // Example: if the matching move stored 80, {0, 0, 200} has entry 2 reduced to 120 and
          // the recorded neighbour set to 80.
          if ((move = (SizeMove)growMoves.takeBySource(destIndex)) != null) {
            // This move has been done just previously: undo
            oldSizes[move.getIndex()] -= move.getAmount();
            oldSizes[move.getNeighborIndex()] = move.getAmount();
          } else {
            // Nothing to shrink if the component is already zero-sized
            if (oldSizes[destIndex] == 0)
              return;
    
            // Find next visible component to the left of the divider
            while (sourceIndex > 0 && oldSizes[sourceIndex] == 0)
              sourceIndex--;
            // If every entry left of the divider is zero, the size goes to the entry just before
            // destIndex, which the loop found to be zero.
            if (sourceIndex == 0)  // no visible components to the left of divider
              sourceIndex = destIndex - 1;
    
            // Example: {0, 80, 120} with dividerIndex 0 becomes {0, 200, 0}.
            int originalSize = oldSizes[destIndex];
            oldSizes[sourceIndex] += originalSize;
            oldSizes[destIndex] = 0;
    
            // Remove moves for the destination component since it will be
            // dropping to zero
            growMoves.takeBySource(destIndex);
    
            // Add this move to the list for undoing at some point
            shrinkMoves.add(new SizeMove(this, destIndex, sourceIndex, originalSize));
          }
        }
        // Writes back the modified working sizes; this runs only when the press landed on a handle
        // half.
        p.setSizes(oldSizes);
      }
      // Repaints on any press in a draggable Splittable, on or off the handle.
      p.getContainer().repaint();
    }
  }
  
  /**
   * Re-enables dragging on every release; only a release that ends a drag commits the final
   * divider position and clears the undo history.
   */
  public void mouseReleased(MouseEvent e) {
    Splittable p = (Splittable)e.getSource();
    dragEnabled = true;
    if (p.isDragging()) {
      p.setDragging(false);
      if (p.getOrientation() == SwingConstants.HORIZONTAL)
        p.moveDivider(e.getPoint().y, dividerIndex);
      else
        p.moveDivider(e.getPoint().x, dividerIndex);
      shrinkMoves.clear();
      growMoves.clear();
      p.getContainer().repaint();
    }
  }
  
  /**
   * The resize cursor follows the stacking direction: vertical arrows for horizontal orientation,
   * horizontal arrows otherwise.
   */
  public void mouseEntered(MouseEvent e) {
    Splittable p = (Splittable)e.getSource();
    if (p.getOrientation() == SwingConstants.HORIZONTAL)
      p.getContainer().setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
    else
      p.getContainer().setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
  }

  public void mouseExited(MouseEvent e) {
    Splittable p = (Splittable)e.getSource();
    p.getContainer().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }
  
  /**
   * The first drag event marks the Splittable as dragging so mouseReleased knows to commit; the
   * divider follows the pointer on every event.
   */
  public void mouseDragged(MouseEvent e) {
    if (dragEnabled) {
      Splittable p = (Splittable)e.getSource();
      if (!p.isDragging())
        p.setDragging(true);
      if (p.getOrientation() == SwingConstants.HORIZONTAL)
        p.moveDivider(e.getPoint().y, dividerIndex);
      else
        p.moveDivider(e.getPoint().x, dividerIndex);
      p.getContainer().repaint();
    }
  }

  /**
   * Over either handle half the default cursor is shown, elsewhere a resize cursor; a
   * non-draggable Splittable keeps its cursor.
   */
  public void mouseMoved(MouseEvent e) {
    Splittable p = (Splittable)e.getSource();
    if (p.isDraggable()) {
      int region = regionAt(e.getPoint(), p);
      if (region != hitRegion)
        p.getContainer().setCursor(Cursor.getDefaultCursor());
      else {
        if (p.getOrientation() == SwingConstants.HORIZONTAL)
          p.getContainer().setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
        else
          p.getContainer().setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
      }
    }
  }
  
  /**
   * The handle lies edgeOffset in from the right edge (horizontal) or the top edge (vertical). The
   * half nearer that edge returns 0 and the other half returns 1. Bounds are strict, so exact
   * boundaries return hitRegion. Example: width 400, offset 10 and handle width 20 give 0 for x in
   * 381..389 and 1 for x in 371..379.
   */
  private int regionAt(Point pt, Splittable p) {
    if (p.getOrientation() == SwingConstants.HORIZONTAL) {
      if (pt.x < p.getContainer().getSize().width - p.getEdgeOffset() &&
          pt.x > p.getContainer().getSize().width - p.getEdgeOffset() -
              p.getHandleSize().width / 2)
        return 0;  // growing
      if (pt.x < p.getContainer().getSize().width - p.getEdgeOffset() -
          p.getHandleSize().width / 2 &&
          pt.x > p.getContainer().getSize().width - p.getEdgeOffset() -
              p.getHandleSize().width)
        return 1;  // shrinking
      return hitRegion;
    } else {
      if (pt.y > p.getEdgeOffset() &&
          pt.y < p.getEdgeOffset() + p.getHandleSize().height / 2)
        return 0;  // growing
      if (pt.y > p.getEdgeOffset() + p.getHandleSize().height / 2 &&
          pt.y < p.getEdgeOffset() + p.getHandleSize().height)
        return 1;  // shrinking
      return hitRegion;
    }
  }
}
