/*
 * Provides a panel whose first child can be shrunk to zero size and restored by pressing anywhere
 * on the panel, with a small arrow tab painted in the gap beside it. The side passed to the
 * constructor fixes the axis. The axis decides whether the textured strip, divider line and arrow
 * are drawn horizontally or vertically, and which way each arrow points. A press calls toggle,
 * which swaps the content's preferred size between a saved value and zero, flips the collapsed
 * flag and revalidates so the layout rereads the size. Painting reads child positions, and for
 * LEFT or TOP it reads child 1, so that child must exist before the panel paints.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class CollapseBar extends JPanel implements MouseListener {
  /**
   * Content's preferred size captured just before it is shrunk, given back on the next toggle.
   */
  private Dimension savedSize;
  /**
   * Size given to the content while shrunk; set to 0 by 0 in the constructor.
   */
  private Dimension collapsedSize;
  /**
   * Starts true, so the first toggle is the one that shrinks the content.
   */
  private boolean collapsed = true;
  private Axis axis;
  private Side side;
  /**
   * Used both as the layout's horizontal and vertical spacing and as the thickness of the arrow
   * tab painted in paintBar.
   */
  private int gap;

  private Color lightColor = Color.white;
  private Color dividerColor = new Color(4210752);
  private Color arrowColor = new Color(128);
  private Color hoverColor = new Color(11454959);
  private Color highlightColor = lightColor;
  private Color outlineColor = Color.black;
  private int barLength = 14;

  // Set whenever the bar state is toggled.
  private boolean changed = false;

  private boolean hovered = false;
  private JComponent content;
  private Component secondComponent;
  
  /**
   * Axis and Side have package-private constructors, so these constants act as identity tokens and
   * are compared with ==.
   */
  public static final Axis HORIZONTAL = new Axis();
  public static final Axis VERTICAL = new Axis();
  public static final Side LEFT = new Side();
  public static final Side RIGHT = new Side();
  public static final Side TOP = new Side();
  public static final Side BOTTOM = new Side();

  /**
   * Shared by every instance and built once on first paint, using the background of whichever bar
   * paints first.
   */
  private static BufferedImage texture = null;

  public CollapseBar() {
    this(LEFT, 10);
  }
  
  /**
   * Create a CollapseBar, with the collapse bar component pinned to the
   * given side, and with the specified gap between the bar component
   * and the following component.
   * @param s the Side the CollapseBar is on
   * @param gap the size of the gap between the bar component and the
   *            content component
   */
  public CollapseBar(Side s, int gap) {
    this.side = s;
    this.gap = gap;
    
    collapsedSize = new Dimension(0, 0);

    updateAxis();
    setLayout(new StackingBorderLayout(this.gap, this.gap));
    addMouseListener(this);
    setOpaque(true);
  }

  /**
   * Replaces whatever sits at index 0, including the empty panel setSecondComponent may have
   * inserted; if side matches none of the four constants the content is stored but not added.
   */
  public void setContent(JComponent invisible) {
    this.content = invisible;
    if (getComponentCount() != 0)
      remove(0);
    
    if (side == LEFT)
      add(this.content, decodeString(""), 0);
    else if (side == RIGHT)
      add(this.content, decodeString(""), 0);
    else if (side == TOP)
      add(this.content, decodeString(""), 0);
    else if (side == BOTTOM)
      add(this.content, decodeString(""), 0);
  }

  /**
   * When there are no children yet, an empty zero-size panel is put at index 0 so the second
   * component lands at index 1, leaving slot 0 for a later setContent.
   */
  public void setSecondComponent(Component comp) {
    this.secondComponent = comp;    
    if (getComponentCount() == 0) {
      JPanel panel = new JPanel();
      panel.setPreferredSize(new Dimension(0, 0));
      add(panel, 0);
    }
    add(this.secondComponent, decodeString(""), 1);
  }

  @Override
  public void paintComponent(Graphics g) {
    int x = 0, y = 0;

    if (texture == null) {      
      texture = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
      Graphics gr = texture.getGraphics();
      paintTexture(gr,
                   UIManager.getColor(decodeString("")),
                   UIManager.getColor(decodeString("")));
      gr.dispose();
    }

    if (axis == HORIZONTAL) {
      TexturePaint texPaint = new TexturePaint(texture, new Rectangle(0, getHeight()-6, 4, 5));
      ((Graphics2D)g).setPaint(texPaint);
      g.fillRect(0, getHeight() - 6, getWidth(), 5);
      // Centres the tab along the width: a width of 100 gives (100 - 14) / 2 = 43.
      x = (getWidth() - barLength) / 2;
      // The tab is placed gap pixels above the child that follows the gap: child 1 when pinned to
      // TOP, otherwise child 0.
      if (this.side == TOP)
        y = getComponent(1).getY() - gap;
      else
        y = getComponent(0).getY() - gap;

      g.setColor(dividerColor);
      // The divider sits one pixel above that child's top edge, on the last row of the gap.
      g.drawLine(0, y + gap - 1, getWidth(), y + gap - 1);
    } else {
      TexturePaint texPaint = new TexturePaint(texture, new Rectangle(getWidth() - 6, 0, 5, 4));
      ((Graphics2D)g).setPaint(texPaint);      
      if (this.side == RIGHT)
        g.fillRect(0, 0, 5, getHeight());
      else
        g.fillRect(getWidth() - 6, 0, 5, getHeight());
      ((Graphics2D)g).setPaint(null);
      // Mirrors the horizontal case: child 1 follows the gap when pinned to LEFT, otherwise child
      // 0.
      if (this.side == LEFT)
        x = getComponent(1).getX() - gap;
      else
        x = getComponent(0).getX() - gap;
      y = (getHeight() - barLength) / 2;

      g.setColor(dividerColor);
      g.drawLine(x + gap - 1, 0, x + gap - 1, getHeight());
    }

    paintBar(g, x, y);
  }

  public boolean isExpanded() {
    return !collapsed;
  }

  /**
   * changed is cleared first so that afterwards it tells whether this call toggled.
   */
  public void setExpanded(boolean expand) {
    changed = false;
    if (collapsed != expand) {
      collapsed = !expand;
      toggle();
    }
  }

  public void mouseClicked(MouseEvent e) { }

  /**
   * Toggles on press rather than on click, and anywhere in the panel.
   */
  public void mousePressed(MouseEvent e) {
    toggle();
  }

  public void mouseReleased(MouseEvent e) { }

  /**
   * hovered only switches the arrow fill colour, so a repaint is enough.
   */
  public void mouseEntered(MouseEvent e) {
    hovered = true;
    repaint();
  }

  public void mouseExited(MouseEvent e) {
    hovered = false;
    repaint();
  }

  /**
   * Fills the 5 by 5 tile with the background, then sets single bright and dark pixels; a drawLine
   * whose two ends coincide draws one pixel.
   */
  private void paintTexture(Graphics g, Color bright, Color dark) {
    g.setColor(getBackground());
    g.fillRect(0, 0, 5, 5);
    g.setColor(bright);
    g.drawLine(2, 0, 2, 0);
    g.drawLine(0, 2, 0, 2);
    g.drawLine(4, 2, 4, 2);
    g.drawLine(2, 4, 2, 4);
    g.setColor(dark);
    g.drawLine(1, 3, 1, 3);
    g.drawLine(3, 1, 3, 1);
  }
    
  /**
   * Clears a barLength by gap rectangle, then offsets the 7-pixel arrow within it: with gap 10,
   * (10 - 7) / 2 - 1 = 0 across the gap, plus 2 along the bar.
   */
  private void paintBar(Graphics g, int x, int y) {
    // use knowledge of the fact that we are 7x7 to draw arrows.
    if (axis == HORIZONTAL) {
      // Paint the background over the gap
      g.setColor(getBackground());
      g.fillRect(x, y, barLength, gap);
      x += 2;
      y += (gap - 7) / 2 - 1;
      // When side is TOP or BOTTOM exactly one of the two tests holds, and the arrow direction
      // flips with collapsed.
      if (side == TOP && collapsed || side == BOTTOM && !collapsed)
        paintUpArrow(g, x, y);
      if (side == TOP && !collapsed || side == BOTTOM && collapsed)
        paintDownArrow(g, x, y);
    } else {
      // Paint the background over the gap
      g.setColor(getBackground());
      g.fillRect(x, y, gap, barLength);
      x += (gap - 7) / 2 - 1;
      y += 2;
      if (side == LEFT && collapsed || side == RIGHT && !collapsed)
        paintLeftArrow(g, x, y);
      if (side == LEFT && !collapsed || side == RIGHT && collapsed)
        paintRightArrow(g, x, y);
    }
  }

  /**
   * Draws a highlight edge, three fill columns in hover or arrow colour, then a dark outline on
   * the pointed side; offsets are relative to the corner computed in paintBar.
   */
  private void paintLeftArrow(Graphics g, int x, int y) {
    g.setColor(highlightColor);
    g.drawLine(x + 6, y + 2, x + 6, y + 9);
    if (hovered)
      g.setColor(hoverColor);
    else
      g.setColor(arrowColor);
    g.drawLine(x + 3, y + 4, x + 3, y + 6);
    g.drawLine(x + 4, y + 3, x + 4, y + 7);
    g.drawLine(x + 5, y + 2, x + 5, y + 8);
    g.setColor(outlineColor);
    g.drawLine(x + 2, y + 4, x + 2, y + 5);
    g.drawLine(x + 3, y + 3, x + 3, y + 3);
    g.drawLine(x + 4, y + 2, x + 4, y + 2);
    g.drawLine(x + 5, y + 1, x + 5, y + 1);
  }

  private void paintRightArrow(Graphics g, int x, int y) {
    g.setColor(outlineColor);
    g.drawLine(x + 2, y + 1, x + 2, y + 8);
    if (hovered)
      g.setColor(hoverColor);
    else
      g.setColor(arrowColor);
    g.drawLine(x + 3, y + 2, x + 3, y + 7);
    g.drawLine(x + 4, y + 3, x + 4, y + 6);
    g.drawLine(x + 5, y + 4, x + 5, y + 5);
    g.setColor(highlightColor);
    g.drawLine(x + 6, y + 5, x + 6, y + 5);
    g.drawLine(x + 5, y + 6, x + 5, y + 6);
    g.drawLine(x + 4, y + 7, x + 4, y + 7);
    g.drawLine(x + 3, y + 8, x + 3, y + 8);
  }

  /**
   * Same scheme as paintLeftArrow, using rows instead of columns.
   */
  private void paintUpArrow(Graphics g, int x, int y) {
    g.setColor(highlightColor);
    g.drawLine(x + 2, y + 6, x + 9, y + 6);
    if (hovered)
      g.setColor(hoverColor);
    else
      g.setColor(arrowColor);
    g.drawLine(x + 4, y + 3, x + 6, y + 3);
    g.drawLine(x + 3, y + 4, x + 7, y + 4);
    g.drawLine(x + 2, y + 5, x + 8, y + 5);
    g.setColor(outlineColor);
    g.drawLine(x + 4, y + 2, x + 5, y + 2);
    g.drawLine(x + 3, y + 3, x + 3, y + 3);
    g.drawLine(x + 2, y + 4, x + 2, y + 4);
    g.drawLine(x + 1, y + 5, x + 1, y + 5);
  }
    
  private void paintDownArrow(Graphics g, int x, int y) {
    g.setColor(outlineColor);
    g.drawLine(x + 1, y + 2, x + 8, y + 2);
    if (hovered)
      g.setColor(hoverColor);
    else
      g.setColor(arrowColor);
    g.drawLine(x + 2, y + 3, x + 7, y + 3);
    g.drawLine(x + 3, y + 4, x + 6, y + 4);
    g.drawLine(x + 4, y + 5, x + 5, y + 5);
    g.setColor(highlightColor);
    g.drawLine(x + 5, y + 6, x + 5, y + 6);
    g.drawLine(x + 6, y + 5, x + 6, y + 5);
    g.drawLine(x + 7, y + 4, x + 7, y + 4);
    g.drawLine(x + 8, y + 3, x + 8, y + 3);
  }
    
  /**
   * Any side other than LEFT or RIGHT, including null, gives HORIZONTAL.
   */
  private void updateAxis() {
    if (side == LEFT || side == RIGHT)
      this.axis = VERTICAL;
    else
      this.axis = HORIZONTAL;
  }

  /**
   * Requires setContent to have run, since content is dereferenced, and at least one child, since
   * getComponent(0) is read first.
   */
  private void toggle() {
    JComponent c = (JComponent)getComponent(0);

    if (collapsed) {
      savedSize = content.getPreferredSize();
      content.setPreferredSize(collapsedSize);
      content.validate();
    } else {
      content.setPreferredSize(savedSize);
    }
    collapsed = !collapsed;
    // revalidate makes the layout re-read the changed preferred size.
    revalidate();
    changed = true;
  }
  
  /**
   * XORs each character with the character at the same position modulo 5 in a fixed key string, so
   * output length equals input length and applying it twice returns the input.
   */
  private static String decodeString(String s) {
    char[] a = s.toCharArray();
    for (int i = 0, alen = a.length; i < alen; i++)
      a[i]=(char)((a[i])^(".Z\n[w".charAt(i%5)));
    return new String(a);
  }
}
