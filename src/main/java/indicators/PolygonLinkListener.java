/*
 * Makes a polygonal region of a component act as a link: inside the region the cursor turns into a
 * hand, and a click there opens the stored URL through BrowserLauncher. Register it as both mouse
 * listener and motion listener, because the cursor changes only come from mouseMoved.
 */
package indicators;

import blue.util.Util;

import java.awt.Component;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

class PolygonLinkListener extends MouseAdapter implements MouseMotionListener {

  private Polygon area;
  private String url;

  public PolygonLinkListener(Polygon area, String url) {
    this.area = area;
    this.url = url;
  }

  @Override
  public void mouseDragged(MouseEvent ev) {
    // empty
  }

  @Override
  public void mouseClicked(MouseEvent ev) {
    if (area.contains(ev.getPoint())) {
      try {
        // An IOException is swallowed here, so a failed open leaves no visible trace.
        BrowserLauncher.openUrl(url);
      } catch (IOException e) {
        // ignore it
      }
    }
  }

  @Override
  public void mouseMoved(MouseEvent ev) {
    // The event point is in the source component's coordinates, so the polygon must use the same
    // coordinates.
    if (area.contains(ev.getPoint())) {
      ((Component) ev.getSource()).setCursor(Util.handCursor);
    } else {
      ((Component) ev.getSource()).setCursor(Util.defaultCursor);
    }
  }

}
