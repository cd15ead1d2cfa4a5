/*
 * Turns a polygon area into a clickable link on the component it listens to. Moving inside the
 * polygon shows a hand cursor, moving outside restores the default cursor, and clicking inside
 * opens the stored URL.
 */
package indicators;

import blue.util.Util;

import java.awt.Component;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

/**
 * Mouse adapter that opens a link when its hotspot is clicked.
 *
 */
class LinkHoverHandler extends MouseAdapter implements MouseMotionListener {
    private Polygon hotspot;
    private String url;

    /**
     * Creates a new instance.
     */
    public LinkHoverHandler(Polygon hotspot, String url) {
        this.hotspot = hotspot;
        this.url = url;
    }

    @Override
    public void mouseDragged(MouseEvent e){
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A click counts only when its point lies in the hotspot. An IOException from opening the
        // URL is swallowed, so a failed launch is silent.
        if(hotspot.contains(e.getPoint())){
           //launch browser
           try{
              BrowserLauncher.openUrl(this.url);
           } catch(IOException ex){}
        }
    }

    @Override
    public void mouseMoved(MouseEvent e){
        // The event source is cast to Component, so this handler must be registered on an AWT
        // component.
        if(hotspot.contains(e.getPoint())){
            ((Component)e.getSource()).setCursor(Util.handCursor);
        } else {
            ((Component)e.getSource()).setCursor(Util.defaultCursor);
        }
    }
}
