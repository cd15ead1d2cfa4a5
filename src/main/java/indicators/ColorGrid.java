package indicators;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

class ColorGrid extends JPanel implements MouseMotionListener {

	private int gridSize = 4;					// Width and height of the color grid
	private int cellSize = 15;					// Size of the grid cells
	private int gap = 2;						// Gap between the cells
	private int previousIndex = 0;				// Previous grid square (used for painting)
	private int currentIndex = 0;				// Current grid square
	private boolean markerDirty = true;			// True if a color square needs updating
	private Color[][] palette = {				// Color array
		{ Color.black, Color.darkGray, Color.gray, Color.lightGray },
		{ new Color(0x000080), new Color(0x3163FF), new Color(0x006600), Color.green },
		{ new Color(0x424573), Color.magenta, Color.red, Color.pink },
		{ new Color(0xF7A200), Color.orange, Color.yellow, Color.white }
	};

	private Image buffer;

	/**
	 * Constructs the ColorGrid.
	 */
	public ColorGrid() {
		super();

		// Set the perferred size
		int width = 1 + (gap + 1) + gridSize * (cellSize+gap);
		int height = 1 + (gap + 1) + gridSize * (cellSize+gap);
		
		setPreferredSize(new Dimension(width, height));

		// Add mouse handlers
		addMouseMotionListener(this);
	}

	/**
	 * Updates this component (without clearing the background)
	 */
	@Override
	public void paintComponent(Graphics g) {
		// Create the buffer
		if (buffer == null) {
			// Get an image to draw into
			buffer = createImage(getSize().width, getSize().height);
			Graphics og = buffer.getGraphics();

			// Fill the background
			og.setColor(Color.black);
			og.fillRect(0, 0, getSize().width - 1, getSize().height - 1);

			// Draw the border
			og.setColor(Color.gray);
			og.drawRect(0, 0, getSize().width - 1, getSize().height - 1);

			// Draw all of the color swatches
			int curX = 1;
			
			for (int row = 0; row < gridSize; row++) {
				curX += gap;
				int curY = 1;
				
				for (int col=0; col<gridSize; col++) {
					curY += gap;
					
					// Fill the swatch
					og.setColor(palette[row][col]);
					og.fillRect(curX, curY, cellSize-1, cellSize-1);

					// Draw the swatch border
					og.setColor(Color.gray);
					og.drawRect(curX, curY, cellSize-1, cellSize-1);

					// Move down to the next swatch
					curY += cellSize;
				}
				
				// Move right to the next column of swatches
				curX += cellSize;
			}
		}
		
		// Redraw the marker
		if (markerDirty == true) {
			// Get the graphics context
			Graphics g_ = buffer.getGraphics();
			
			// Clear the previous marker
			int x = 1 + (cellSize+gap) * ((previousIndex)/gridSize);
			int y = 1 + (cellSize+gap) * ((previousIndex)%gridSize);
			
			g_.setColor(Color.black);
			g_.drawRect(x+1, y+1, cellSize+1, cellSize+1);
			
			// Draw the new marker
			x = 1 + (cellSize+gap) * ((currentIndex)/gridSize);
			y = 1 + (cellSize+gap) * ((currentIndex)%gridSize);
			
			g_.setColor(Color.lightGray);
			g_.drawRect(x+1, y+1, cellSize+1, cellSize+1);
		}
		
		// Paint the image
		g.drawImage(buffer,0,0,null);
	}

	/**
	 * Returns the color at the specified position.
	 */
	public Color colorAt(int x, int y) {
		// Calculate indexes
		x = x - (gap + 1);
		y = y - (gap + 1);
		
		int row = Math.min(Math.max(x / (cellSize+gap), 0), gridSize - 1);
		int col = Math.min(Math.max(y / (cellSize+gap), 0), gridSize - 1);
		
		return palette[row][col];
	}

	/**
	 * Handles mouse dragged events.
	 */
	public void mouseDragged(MouseEvent evt) {
		// Do nothing
	}

	/**
	 * Handles mouse moved events.
	 */
	public void mouseMoved(MouseEvent evt) {
		// Convert coordinate to color square
		int x = (evt.getX() - (gap + 1)) / (cellSize+gap);
		int y = (evt.getY() - (gap + 1)) / (cellSize+gap);
		
		// Update the current square
		markerDirty = false;
		
		if ((x * gridSize) + y != currentIndex) {
			previousIndex = currentIndex;
			currentIndex = (x * gridSize) + y;
			markerDirty = true;
		}
		
		// Repaint
		repaint();
	}
	
}
