/*
 * Lays out four components at the corners of a container. The top-left square's side is the larger
 * of the top-right preferred height and the bottom-left preferred width. The top-right and
 * bottom-left strips run to the container's edges, the bottom-right area fills the rest, and hGap
 * and vGap separate the areas. Each slot starts with a Box filler, which addLayoutComponent
 * replaces when given a LayoutConstraint instance or a matching name. Removing a component puts
 * the matching filler back.
 */
package indicators;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.Box;

public class SpacerLayout implements LayoutManager2 {

	/**
	 * Constraints identifying the four areas of the layout.
	 */
	public static final LayoutConstraint TOP_LEFT = new LayoutConstraint();
	/**
	 * Constraints are compared by reference, and only this package can construct LayoutConstraint,
	 * so these four are the only values addLayoutComponent can accept.
	 */
	public static final LayoutConstraint TOP_RIGHT = new LayoutConstraint();
	public static final LayoutConstraint BOTTOM_LEFT = new LayoutConstraint();
	public static final LayoutConstraint BOTTOM_RIGHT = new LayoutConstraint();

	// Defaults will be filled in by the constructor
	private Component topLeft;
	private Component topRight;
	private Component bottomLeft;
	private Component bottomRight;

	/**
	 * The horizontal and vertical gaps between the areas; they also size the default top-left
	 * rigid area.
	 */
	private int hGap;
	private int vGap;

	public SpacerLayout() {
		this(0, 0);
	}

	public SpacerLayout(int hGap, int vGap) {
		this.hGap = hGap;
		this.vGap = vGap;

		// Defaults: a fixed hGap by vGap area at top left, horizontal glue at top right, vertical
		// glue at bottom left and glue in both directions at bottom right.
		topLeft = Box.createRigidArea(new Dimension(hGap, vGap));
		topRight = Box.createHorizontalGlue();
		bottomLeft = Box.createVerticalGlue();
		bottomRight = Box.createGlue();
	}

	/**
	 * Adding to a slot that already holds a component replaces it without notice. An unknown
	 * constraint, including null, throws IllegalArgumentException.
	 */
	public void addLayoutComponent(Component component, Object o) {
		if (o == SpacerLayout.TOP_LEFT) {
			topLeft = component;
		} else if (o == SpacerLayout.TOP_RIGHT) {
			topRight = component;
		} else if (o == SpacerLayout.BOTTOM_LEFT) {
			bottomLeft = component;
		} else if (o == SpacerLayout.BOTTOM_RIGHT) {
			bottomRight = component;
		} else {
			throw new IllegalArgumentException(xorString(""));
		}
	}

	/**
	 * Places no upper bound on the container's size.
	 */
	public Dimension maximumLayoutSize(Container container) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Both alignments are centered.
	 */
	public float getLayoutAlignmentX(Container component) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container component) {
		return 0.5f;
	}

	public void invalidateLayout(Container container) {
		// Nothing to do...
	}

	public void addLayoutComponent(String s, Component component) {
		// Names go through lookupConstraint. An unrecognised name gives null, which falls through
		// to the IllegalArgumentException branch.
		addLayoutComponent(component, lookupConstraint(s));
	}

	/**
	 * A component found in no slot is ignored. Only the first matching slot is reset to its
	 * filler.
	 */
	public void removeLayoutComponent(Component component) {
		// The spacer is used as a default component if none has been added...
		if (topLeft == component) {
			topLeft = Box.createRigidArea(new Dimension(hGap, vGap));
		} else if (topRight == component) {
			topRight = Box.createHorizontalGlue();
		} else if (bottomLeft == component) {
			bottomLeft = Box.createVerticalGlue();
		} else if (bottomRight == component) {
			bottomRight = Box.createGlue();
		}
	}

	/**
	 * Example: with zero insets, gaps of 2, a top-right preferred size of 100x20 and a bottom-left
	 * of 30x80, the corner is max(20, 30) = 30. The width is 30 + 2 + 100 = 132 and the height is
	 * 30 + 2 + 80 = 112.
	 */
	public Dimension preferredLayoutSize(Container container) {
		Insets insets = container.getInsets();
		Dimension result = new Dimension();

		// Calculate the preferred size of the container
		// Base it on the Top-Right & Bottom-Left components
		Dimension preferredTopRight = topRight.getPreferredSize();
		Dimension preferredBottomLeft = bottomLeft.getPreferredSize();
		int cornerSize = Math.max(preferredTopRight.height,
				preferredBottomLeft.width);

		result.width = insets.left + cornerSize + hGap + preferredTopRight.width + insets.right;
		result.height = insets.top + cornerSize + vGap + preferredBottomLeft.height + insets.bottom;

		return result;
	}

	/**
	 * Same formula as preferredLayoutSize but with minimum sizes, although layoutContainer itself
	 * places components by their preferred sizes.
	 */
	public Dimension minimumLayoutSize(Container container) {
		Insets insets = container.getInsets();
		Dimension result = new Dimension();

		// Calculate the minimum size of the container
		// Base it on the Top-Right & Bottom-Left components
		Dimension minimumTopRight = topRight.getMinimumSize();
		Dimension minimumBottomLeft = bottomLeft.getMinimumSize();
		int cornerSize = Math.max(minimumTopRight.height,
				minimumBottomLeft.width);

		result.width = insets.left + cornerSize + hGap + minimumTopRight.width + insets.right;
		result.height = insets.top + cornerSize + vGap + minimumBottomLeft.height + insets.bottom;

		return result;
	}

	/**
	 * Uses the preferred sizes of the top-right and bottom-left components whatever the
	 * container's actual size; the top-left and bottom-right sizes are never read.
	 */
	public void layoutContainer(Container container) {
		Insets insets = container.getInsets();

		// First calculate the size of the corner (square top, left value)
		int topHeight = topRight.getPreferredSize().height;
		int leftWidth = bottomLeft.getPreferredSize().width;
		int corner = Math.max(leftWidth, topHeight);

		// Do the layout
		topLeft.setBounds(insets.left,  // x
				insets.top, // y
				corner, corner); // width, height

		// Takes all the width left after the corner and gap. It goes negative if the container is
		// narrower than that.
		topRight.setBounds(insets.left + corner + hGap, // x
				insets.top,  // y
				container.getWidth() - (insets.left + corner + hGap + insets.right), // width
				topHeight); // height

		// Takes all the height left below the corner and gap.
		bottomLeft.setBounds(insets.left, // x
				insets.top + corner + vGap, // y
				leftWidth, // width
				container.getHeight() - (insets.top + corner + vGap + insets.bottom)); // height

		// Offset by leftWidth and topHeight rather than by the corner. With the numbers above in a
		// 200x150 container, it starts at (32, 22) with size 168x128, while the bottom-left strip
		// starts at y = 32.
		bottomRight.setBounds(insets.left + leftWidth + hGap, // x
				insets.top + topHeight + vGap, // y
				container.getWidth() - (insets.left + leftWidth + hGap + insets.right), // width
				container.getHeight() - (insets.top + topHeight + vGap + insets.bottom)); // height
	}

	/**
	 * Maps each of four slots to two accepted names, checked in slot order, and returns null for
	 * anything else. The names are rebuilt on every call.
	 */
	private LayoutConstraint lookupConstraint(String name) {
		if (xorString("").equals(name) || xorString("").equals(name)) return SpacerLayout.TOP_LEFT;
		if (xorString("").equals(name) || xorString("").equals(name)) return SpacerLayout.TOP_RIGHT;
		if (xorString("").equals(name) || xorString("").equals(name)) return SpacerLayout.BOTTOM_LEFT;
		if (xorString("").equals(name) || xorString("").equals(name)) return SpacerLayout.BOTTOM_RIGHT;
		return null;
	}
	
	/**
	 * Same per-position XOR over five keys as in the other classes, but with different key values.
	 */
	private static String xorString(String str) {
		char[] chars = str.toCharArray();
		final int mod = chars.length;
	
		for (int i=0; i<mod; i++) {
			char newChar = chars[i];
	
			switch (i % 5) {
				case 0:
					newChar ^= 13;
					break;
				
				case 1:
					newChar ^= 106;
					break;
				
				case 2:
					newChar ^= 81;
					break;
				
				case 3:
					newChar ^= 28;
					break;
				
				default:
					newChar ^= 5;
					break;
			}
	
			chars[i] = newChar;
		}
	
		return new String(chars);
	}

}
