package indicators;

import java.awt.Container;
import java.awt.Dimension;

public interface Splittable {
  
  // Returns the container of the splittable widget.
  public Container getContainer();
  
  // Returns the positions used to find which divider the mouse is over.
  public int[] getSizes();
  
  // Returns the area (in pixels) around the divider that the mouse
  // must be within for it to be considered as the target of a drag
  // operation.
  public int getHitSpan();
  
  // Returns the offset of the divider handle from the right edge
  // (horizontal orientation) or the top edge (vertical orientation)
  // of the container.
  public int getEdgeOffset();
  
  // Returns the orientation of the Splittable's components: 0 for
  // horizontal, anything else for vertical.
  public int getOrientation();

  // Returns the most recent set of sizes used by the Splittable. See
  // setSizes for a description of a set of sizes.
  public int[] getWorkingSizes();
  
  // Returns the dimensions of the handle. For horizontal
  // orientations, the width is the handle width while for vertical
  // orientations it is the handle height.
  public Dimension getHandleSize();
  
  // Returns whether the components in the Splittable can be
  // resized by dragging the divider.
  public boolean isDraggable();
  
  // Returns whether the user is currently dragging the divider in the
  // Splittable.
  public boolean isDragging();
  
  // Move the specified divider to the given position.
  public void moveDivider(int pos, int whichDivider);
      
  // Sets whether the Splittable is currently being dragged or not.
  public void setDragging(boolean dragging);
  
  // Sets the size of each of the components in the Splittable, one
  // entry per component.
  public void setSizes(int[] sizes);

}
