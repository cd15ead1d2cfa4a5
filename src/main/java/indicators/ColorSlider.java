/*
 * Base component for the colour pickers. The constructor asks the subclass, in order, for its
 * border, content size and background image, then fixes preferred, minimum and maximum size to the
 * content plus insets. Mouse presses and drags reach handleMouse through MouseHandler2, which
 * moves position and notifies item listeners with the first element of getSelectedObjects. Each
 * slider is also an ItemListener, so sliders can be chained and pass colours along. Painting draws
 * the image inside the insets and lets the subclass overlay its marker.
 */
package indicators;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class ColorSlider extends JPanel implements ItemSelectable, ItemListener {
	protected MouseHandler2 mouseHandler;
	protected Color color;
	/**
	 * Raw list of ItemListener objects; fireItemStateChanged casts each element back.
	 */
	protected List itemListeners;
	protected Dimension size;
	protected Insets insets;
	protected BufferedImage image;
	protected int position;
	/**
	 * True only while handleMouse is firing, so a setColor reached through a listener can tell
	 * that the change came from this slider's own drag.
	 */
	protected boolean adjusting;

	protected abstract Border createBorder();

	protected abstract Dimension computeSize();

	protected abstract BufferedImage createImage();

	protected abstract void paintTrack(Graphics g);

	public ColorSlider(Color initialColor) {
		color = initialColor;
		adjusting = false;
		itemListeners = new ArrayList();
		// These subclass hooks run inside this constructor before subclass field initializers, so
		// they may rely only on the fields set above.
		setBorder(createBorder());
		// Insets are read once here, after the border is set, and reused for all later hit-testing
		// and painting.
		insets = getInsets();
		Dimension content = computeSize();
		setPreferredSize(size = new Dimension(content.width + insets.left + insets.right, content.height + insets.top + insets.bottom));
		setMaximumSize(size);
		setMinimumSize(size);
		image = createImage();
		mouseHandler = new MouseHandler2(this);
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	protected void updateImage() {
		image = createImage();
	}

	protected void handleMouse(MouseEvent e) {
		if (MouseEvent.MOUSE_DRAGGED == e.getID() || MouseEvent.MOUSE_PRESSED == e.getID()) {
			int y = e.getY() - insets.top;
			// Only rows inside the content area are accepted: with a top inset of 5 and 100 rows,
			// y from 5 to 104 maps to positions 0..99.
			if (y >= 0 && y < size.height - insets.top - insets.bottom) {
				position = y;
				repaint();
				adjusting = true;
				fireItemStateChanged();
				adjusting = false;
			}
		}
	}

	public void addItemListener(ItemListener listener) {
		itemListeners.add(listener);
	}

	public void removeItemListener(ItemListener listener) {
		itemListeners.remove(listener);
	}

	protected void fireItemStateChanged() {
		// One event is built and delivered to the listeners in registration order.
		ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this.getSelectedObjects()[0], ItemEvent.SELECTED);

		for(int i = 0; i < itemListeners.size(); ++i) {
			((ItemListener)itemListeners.get(i)).itemStateChanged(event);
		}

	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The image is rebuilt when it is missing or the component was resized; size takes the
		// actual size first so createImage sees the new dimensions.
		if (image == null || !getSize().equals(size)) {
			size = getSize();
			updateImage();
		}

		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
		g.drawImage(image, insets.left, insets.top, null);
		paintTrack(g);
	}
}
