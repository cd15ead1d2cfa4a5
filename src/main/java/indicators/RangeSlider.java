/*
 * Draws a horizontal range selector whose selected span runs from the model value to value plus
 * extent, with a grip on each side of the span and arrow buttons at both ends. Pixel geometry
 * (pixelsPerUnit, thumbLeftX, thumbRightX, spanPixels) is cached in fields and recomputed by
 * paintComponent on resize and by the value, extent, minimum and maximum setters, so a model
 * change reaches the screen through those setters. hitTest reports which grip a point falls on,
 * and SliderMouseHandler2 turns presses and drags into setValue and setExtent calls. The extent is
 * drawn as text centered in the span when it fits.
 */
package indicators;

import blue.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.UIManager;

public class RangeSlider extends BaseSlider {

  /**
   * Part last highlighted through setPartHighlighted; paintThumb compares against it to pick a
   * color.
   */
  private SliderPart activeThumb;

  /**
   * Identity markers returned by hitTest and matched with == in SliderMouseHandler2.
   */
  public static SliderPart LEFT_THUMB = new SliderPart();
  public static SliderPart RIGHT_THUMB = new SliderPart();
  
  public static SliderPart LEFT_SPAN = new SliderPart();
  public static SliderPart RIGHT_SPAN = new SliderPart();

  /**
   * Pixel width of each grip; breadth plus this width is also reserved as a margin on each side
   * when mapping values to pixels.
   */
  private int thumbWidth = 15;

  /**
   * Size seen at the last paint; null forces the first geometry computation, and any later size
   * change triggers a recompute.
   */
  private Dimension size;

  /**
   * Smallest extent setExtent accepts; hitTest also uses it as the smallest pixel span when
   * placing grip hit zones.
   */
  private int minWidth;
  /**
   * Largest extent setExtent accepts, kept equal to the model maximum by setMaximum; zero stops
   * the thumb from painting and makes the mouse handler ignore input.
   */
  private int maxValue;

  /**
   * Cached pixel positions of the span's left and right edges; paint draws from thumbLeftX and
   * spanPixels.
   */
  private int thumbLeftX;
  private int thumbRightX;
  private int spanPixels;

  /**
   * Static, so the 2x2 hatch texture is built once, on the first horizontal paint, and shared by
   * every RangeSlider.
   */
  private static TexturePaint hatchPaint = null;

  /**
   * When set, a horizontal slider prefers a height of 12 and draws its label three points smaller.
   */
  private boolean compact = false;

  public RangeSlider(Orientation orientation) {
    // Defaults: minWidth 1, maximum 100, value 1, extent 10.
    this(orientation, 1, 100, 1, 10);
  }

  public RangeSlider(Orientation orientation, int minWidth, int max, int value, int extent) {
    super(orientation, minWidth, max, value, extent);
    // SliderMouseHandler2 casts the event source to RangeSlider, so it relies on being installed
    // on this class.
    setMouseHandler(new SliderMouseHandler2(this));
    interactive = false;
    this.minWidth = minWidth;
    this.maxValue = max;
  }
  
  @Override
  public Dimension getPreferredSize() {
    if (orientation == HORIZONTAL && compact) {
      return new Dimension(super.getPreferredSize().width, 12);
    }
    return super.getPreferredSize();
  }

  @Override
  public void paintComponent(Graphics g) {
    if (size == null || !size.equals(getSize())) {
      size = getSize();
      // Usable width excludes breadth plus a grip on each side; e.g. width 270, breadth 20, range
      // 0..100 gives (270 - 70) / 100 = 2.0 pixels per unit.
      pixelsPerUnit = (double) (getSize().width - 2 * (breadth + thumbWidth)) / (model.getMaximum() - model.getMinimum());
      thumbLeftX = valueToPixel(model.getValue());
      thumbRightX = valueToPixel(model.getValue() + model.getExtent());
      spanPixels = lengthToPixels(model.getExtent());
    }
    FontMetrics fm = g.getFontMetrics();
    // Baseline placed so descenders end at the bottom edge.
    int textY = getSize().height - (fm.getDescent());
    
    if (compact) {
      // Compact mode shrinks the font by 3 points and raises the baseline one more pixel.
      g.setFont(new Font(fm.getFont().getName(), fm.getFont().getStyle(), fm.getFont().getSize() - 3));
      fm = g.getFontMetrics();
      textY = getSize().height - (fm.getDescent()) - 1;
    }
    
    // The label shows the extent, not the value.
    String s = Util.formatLong((long) model.getExtent());
    
    if (orientation == HORIZONTAL) {
      if (hatchPaint == null) {
    	// A 2x2 image with two crossing diagonals, tiled by the TexturePaint as a hatch over the
    	// whole background.
    	BufferedImage bi = new BufferedImage(2,2, BufferedImage.TYPE_INT_RGB);
    	Graphics big = bi.getGraphics();
    	big.setColor(UIManager.getColor(xorDecode("")));
    	big.drawLine(0,0, 1, 1);
    	big.setColor(UIManager.getColor(xorDecode("")));
    	big.drawLine(0,1, 1,0);
    	hatchPaint = new TexturePaint(bi, new Rectangle(0,0,2,2));
        bi = null;
        big = null;
      }
      ((Graphics2D) g).setPaint(hatchPaint);
      // Hatch fills the full component before the edges and span are painted over it; the paint is
      // reset afterwards.
      g.fillRect(0,0,size.width,size.height);
      ((Graphics2D) g).setPaint(null);
      
      paintLeftEdge(g);
      
      // currentPart is set by the mouse handler, so a pressed end arrow draws as a triangle and
      // otherwise as a bevel button.
      if (currentPart == START_ARROW) {
        LineDrawer.drawBevelTriangle(g,0,0,breadth,size.height, -1);
      } else {
    	  LineDrawer.drawBevelButton(g, 0,0,breadth,size.height, -1, compact);
      }
      
      paintRightEdge(g);
      if (currentPart == END_ARROW) {
        LineDrawer.drawBevelTriangle(g,size.width - breadth,0,breadth,size.height, +1);
      } else {
        LineDrawer.drawBevelButton(g, size.width - breadth,0,breadth,size.height, +1, compact);
      }
      
      //only paint thumb when max is positive
      if (maxValue > 0 && model.getExtent() <= maxValue) {
	      paintThumb(THUMB, g);
         g.setColor(UIManager.getColor(xorDecode("")));
         // Solid fill over the selected span between the two grips.
         g.fillRect(thumbLeftX,0,spanPixels,size.height - 1);
  	  
  	      paintBeforeThumb(g);
  	      
          g.setColor(foreground);
          // Arrow glyph in the left grip: a 5-pixel vertical tick at thumbLeftX - 7 (thumbWidth /
          // 2 is 7) and a horizontal line across the grip's width.
          g.drawLine(thumbLeftX - thumbWidth/2, size.height/2 - 2, thumbLeftX - thumbWidth/2, size.height/2 + 2); 
          g.drawLine(thumbLeftX - thumbWidth/2, size.height/2, thumbLeftX + thumbWidth/2, size.height/2); 
 
         paintAfterThumb(g);
          
          g.setColor(foreground);
          // Same glyph mirrored in the right grip, centered on thumbLeftX + spanPixels.
          g.drawLine(thumbLeftX + spanPixels + thumbWidth/2, size.height/2 - 2, thumbLeftX + spanPixels + thumbWidth/2, size.height/2 + 2); 
          g.drawLine(thumbLeftX + spanPixels - thumbWidth/2, size.height/2, thumbLeftX + spanPixels + thumbWidth/2, size.height/2); 
          // Drawn only when narrower than the span; e.g. span 50 and text width 20 put it at
          // thumbLeftX + 15.
          if (fm.stringWidth(s) < spanPixels) {
            g.setColor(Color.black);
            g.drawString(s, thumbLeftX + (spanPixels - fm.stringWidth(s))/2, textY);
          }
  	      // One bevel border wraps both grips and the span, so its width is spanPixels + 30.
  	      LineDrawer.drawBevelBorder(g, thumbLeftX - thumbWidth, 0, spanPixels + 2 * thumbWidth, size.height);
      }
    }
  }  
  
  @Override
  public SliderPart hitTest(int x, int y) {
    // The base hit test decides first; anything it finds outside the two grip zones is returned
    // unchanged.
    SliderPart part = super.hitTest(x, y);
    if (part.equals(NO_PART)) return NO_PART;
    int coord;
    if (orientation == HORIZONTAL) {
      coord = x;
    } else {
      coord = y;
    }
    int tlx = valueToPixel(model.getValue());
    int sp = lengthToPixels(model.getExtent());
    // A span narrower than minWidth pixels is widened symmetrically for hit testing; e.g. tlx 85,
    // span 4, minWidth 10 gives tlx 82 and span 10, so the left grip covers x 67..81 and the right
    // grip x 93..107.
    if (sp < minWidth) {
      tlx -= (minWidth - sp) / 2;
      sp = minWidth;
    }
    // The left zone excludes the span's first pixel and the right zone excludes its last, so a
    // point on either edge goes to the base result.
    if (coord < tlx && coord >= tlx - thumbWidth) {
      return LEFT_THUMB;
    } else if (coord > tlx + sp && coord <= tlx + sp + thumbWidth) {
      return RIGHT_THUMB;
    } else {
      return part;
    }
    
  }
  
  public int getMaxValue() {
    return this.maxValue;
  }
  
  public int getMinWidth() {
    return this.minWidth;
  }
  
  @Override
  public int pixelToValue(int pixel) {
    // A zero scale occurs when the width leaves nothing beyond the two margins; 0 is returned
    // instead of dividing.
    if (pixelsPerUnit == 0) return 0;
    // Inverse of valueToPixel with rounding; with the 2.0 scale and a 35-pixel margin, pixel 91
    // gives round(56 / 2.0) = 28.
    return model.getMinimum() + (int) Math.round((double) (pixel - (breadth + thumbWidth)) / pixelsPerUnit);
  }

  @Override
  public void setPartHighlighted(SliderPart part, boolean hi) {
    if (hi) {
      // Only the part being highlighted is remembered; un-highlighting any part clears it.
      activeThumb = part;
    } else {
      activeThumb = null;
    }
    repaint();
  }

  protected void paintThumb(SliderPart part, Graphics g) {
    // Only chooses a color from whether part is the highlighted one; it draws nothing itself.
    if (part == activeThumb) {
      g.setColor(UIManager.getColor(xorDecode("")));
    } else {
      g.setColor(UIManager.getColor(xorDecode("")));
    }
  }

  @Override
  public void setValueSilently(int value) {
    super.setValueSilently(value);
    thumbLeftX = valueToPixel(model.getValue());
    thumbRightX = valueToPixel(model.getValue() + model.getExtent());
    spanPixels = lengthToPixels(model.getExtent());
    // While the left grip is dragged, the right edge stays at its previous pixel and the span is
    // re-derived from the moved left edge.
    if (currentPart == LEFT_THUMB) {
        thumbRightX = thumbLeftX + spanPixels;
        thumbLeftX = valueToPixel(model.getValue());
        spanPixels = thumbRightX - thumbLeftX;
    } else {
        thumbLeftX = valueToPixel(model.getValue());
        thumbRightX = valueToPixel(model.getValue() + model.getExtent());
    }
  }

  @Override
  public void setValue(int value) {
    super.setValue(value);
    // e.g. thumbLeftX 85 and spanPixels 40 keep the right edge at 125; a new value mapping to 75
    // leaves spanPixels 50.
    if (currentPart == LEFT_THUMB) {
        thumbRightX = thumbLeftX + spanPixels;
        thumbLeftX = valueToPixel(model.getValue());
        spanPixels = thumbRightX - thumbLeftX;
    } else {
        thumbLeftX = valueToPixel(model.getValue());
        thumbRightX = valueToPixel(model.getValue() + model.getExtent());
    }
  }
    
  @Override
  public void setExtentSilently(int extent) {
    super.setExtentSilently(extent);
    thumbLeftX = valueToPixel(model.getValue());
    thumbRightX = valueToPixel(model.getValue() + model.getExtent());
    spanPixels = lengthToPixels(model.getExtent());
    // While the right grip is dragged, all three cached pixels are rebuilt from the model.
    if (currentPart == RIGHT_THUMB) {
        thumbLeftX = valueToPixel(model.getValue());
        thumbRightX = valueToPixel(model.getValue() + model.getExtent());
        spanPixels = lengthToPixels(model.getExtent());
    }
  }

  @Override
  public void setExtent(int extent) {
    // Extent is clamped into [minWidth, maxValue], with minWidth applied last; e.g. 1..100 turns
    // 150 into 100 and 0 into 1.
    super.setExtent(Math.max(Math.min(extent, maxValue), minWidth));
    // Cached pixels are refreshed here only during a right-grip drag; otherwise they stay until
    // the next value change, bound change or resize.
    if (currentPart == RIGHT_THUMB) {
        thumbLeftX = valueToPixel(model.getValue());
        thumbRightX = valueToPixel(model.getValue() + model.getExtent());
        spanPixels = lengthToPixels(model.getExtent());
    }
  }
    
  @Override
  public int valueToPixel(int value) {
    // e.g. breadth 20, scale 2.0, minimum 0: value 25 maps to 20 + 15 + 50 = 85.
    return breadth + thumbWidth + (int) Math.round(pixelsPerUnit * (value - model.getMinimum()));
  }


  @Override
  public void setMaximum(int max) {
    super.setMaximum(max);
    // maxValue follows the model's maximum after the base call, so the extent cap and paint guard
    // track it.
    maxValue = model.getMaximum();
    // Scale and cached pixels are rebuilt from the current size because the value range changed.
    pixelsPerUnit = (double) (getSize().width - 2 * (breadth + thumbWidth)) / (model.getMaximum() - model.getMinimum());
    thumbLeftX = valueToPixel(model.getValue());
    thumbRightX = valueToPixel(model.getValue() + model.getExtent());
    spanPixels = lengthToPixels(model.getExtent());
  }

  @Override
  public void setMinimum(int min) {
    super.setMinimum(min);
    // Same recomputation as setMaximum, since the range width also depends on the minimum.
    pixelsPerUnit = (double) (getSize().width - 2 * (breadth + thumbWidth)) / (model.getMaximum() - model.getMinimum());
    thumbLeftX = valueToPixel(model.getValue());
    thumbRightX = valueToPixel(model.getValue() + model.getExtent());
    spanPixels = lengthToPixels(model.getExtent());
  }
  
  /**
   * Three gradient bands over the left arrow area, drawn only when the UIManager lookup returns a
   * color; the bevel button is painted on top afterwards.
   */
  private void paintLeftEdge(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    if (UIManager.getColor(xorDecode("")) != null) {
       g2d.setPaint(new GradientPaint(2f,0f,UIManager.getColor(xorDecode("")), 13f,0f,UIManager.getColor(xorDecode("")).brighter()));
       g.fillRect(5, 1, 9, size.height - 2);
       g2d.setPaint(new GradientPaint(13f,0f,UIManager.getColor(xorDecode("")).brighter(), 23f,0f,UIManager.getColor(xorDecode(""))));
       g.fillRect(14, 1, 5, size.height - 2);
       g2d.setPaint(new GradientPaint(0f,0f,UIManager.getColor(xorDecode("")).brighter(), 8f,0f,UIManager.getColor(xorDecode(""))));
       g.fillRect(1, 1, 4, size.height - 2);
    }
  }    
  
  /**
   * Mirror of paintLeftEdge, with band offsets measured from size.width - breadth.
   */
  private void paintRightEdge(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    if (UIManager.getColor(xorDecode("")) != null) {
       g2d.setPaint(new GradientPaint(size.width - breadth + 5, 0f,UIManager.getColor(xorDecode("")).brighter(), size.width - breadth + 16, 0f,UIManager.getColor(xorDecode(""))));
       g.fillRect(size.width - breadth + 5, 1, 9, size.height - 2);
       g2d.setPaint(new GradientPaint(size.width - breadth - 5, 0f, UIManager.getColor(xorDecode("")), size.width - breadth + 5, 0f, UIManager.getColor(xorDecode("")).brighter()));
       g.fillRect(size.width - breadth +1, 1, 4, size.height - 2);
       g2d.setPaint(new GradientPaint(size.width - breadth + 10, 0f, UIManager.getColor(xorDecode("")), size.width - breadth + 18, 0f, UIManager.getColor(xorDecode("")).brighter()));
       g.fillRect(size.width - breadth + 14, 1, 5, size.height - 2);
    }
  }    
  
  /**
   * Gradient over the 14 pixels inside the left grip, starting one pixel in from its outer edge.
   */
  private void paintBeforeThumb(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    if (UIManager.getColor(xorDecode("")) != null) {
       g2d.setPaint(new GradientPaint((float)thumbLeftX - thumbWidth,
                                      1f,
                                      UIManager.getColor(xorDecode("")),
                                      (float)  thumbLeftX - thumbWidth + 14,
                                      1f,
                                      UIManager.getColor(xorDecode(""))));
       g.fillRect(thumbLeftX - thumbWidth + 1, 1, 14, size.height - 3);
    }
  }
  
  /**
   * Gradient over the 14 pixels just right of the span, inside the right grip.
   */
  private void paintAfterThumb(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    if (UIManager.getColor(xorDecode("")) != null) {
       g2d.setPaint(new GradientPaint((float) thumbLeftX + spanPixels, 1f, UIManager.getColor(xorDecode("")), (float) thumbLeftX + spanPixels + 14 , 1f, UIManager.getColor(xorDecode(""))));
       g.fillRect(thumbLeftX + spanPixels, 1, 14, size.height - 3);
    }
  }

  public void setCompact(boolean comp) {
    // Invalidated before and revalidated after the flag change so layout asks getPreferredSize
    // again and picks up the compact height.
    invalidate();
    this.compact = comp;
    this.revalidate();
  }
  
  /**
   * XORs each character with a key picked by its position modulo 5 (27, 42, 23, 27, 8), so
   * position 5 reuses the first key; applying it twice returns the input.
   */
  private static String xorDecode(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    
    for (int i = 0; i < len; i++) {
      int index = i;
      char c = chars[index];
      int key;
      switch (i % 5) {
        case 0: key = 27; break;
        case 1: key = 42; break;
        case 2: key = 23; break;
        case 3: key = 27; break;
        default: key = 8 ;
      }
      chars[index] = (char) (c ^ key);
    }
    return new String(chars);
  }
  
}
