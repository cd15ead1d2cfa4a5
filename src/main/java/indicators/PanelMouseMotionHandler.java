package indicators;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class PanelMouseMotionHandler extends MouseMotionAdapter {
	
	final ChartPanel owner;
	
	PanelMouseMotionHandler(ChartPanel owner) {
		this.owner = owner;
	}
	
	/**
	 * Invoked when the mouse has been moved. The pointer position is stored
	 * and its x coordinate converted to a bar index.
	 * 
	 * @param e
	 */
	
	@Override
	public void mouseMoved(MouseEvent e) {
		
		if (e.getX() == owner.cursorX && e.getY() == owner.cursorY) {
			return;
		}
		owner.updateCursor(e.getPoint());
		owner.markDirty();
		owner.repaint();
	}
}
