/*
 * Shared base for the vertical sliders. It fixes a 14x100 content area inside 5-pixel top and
 * bottom margins and 2-pixel side margins. The track is painted as a small arrow at the current
 * position, drawn over the strip image that ColorSlider paints.
 */
package indicators;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public abstract class ArrowSlider extends ColorSlider {
	/**
	 * Triangle with its tip at the origin pointing left, 7 wide and 6 tall; drawArrow translates
	 * it to the marker spot.
	 */
	protected static final Polygon arrow = new Polygon(new int[]{0, 7, 7}, new int[]{0, -3, 3}, 3);

	public ArrowSlider(Color initialColor) {
		super(initialColor);
	}

	@Override
	protected Border createBorder() {
		return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 2, 5, 2), BorderFactory.createEmptyBorder());
	}

	@Override
	protected Dimension computeSize() {
		return new Dimension(14, 100);
	}

	@Override
	protected void paintTrack(Graphics g) {
		this.drawArrow(g);
	}

	private void drawArrow(Graphics g) {
		// The strip is 10 wide from insets.left, so the tip lands 4 pixels inside its right edge
		// and the body extends into the remaining margin.
		int x = this.insets.left + 10 - 4;
		int y = this.position + this.insets.top;
		g.setColor(Color.white);
		g.translate(x, y);
		g.fillPolygon(arrow);
		g.setColor(Color.black);
		g.drawPolygon(arrow);
		// Undoing the translation keeps later painting with the same Graphics from being offset.
		g.translate(-x, -y);
	}
}
