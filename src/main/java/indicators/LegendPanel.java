/*
 * Draws a translucent legend of PlotPoint entries, one text row per label, and sizes itself to fit
 * them. setLines stores the list and computes the height by walking each point and then its
 * annotations, the same order paintComponent draws them in, so the two loops must stay in step.
 * The panel starts hidden.
 */
package indicators;

import blue.util.Util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JPanel;

//         Features:
//         - This panel is used to render the legend panel
//         - Each entry is drawn as a label in the first color followed
//           by its value in the color that belongs to that row
//         - The height follows the number of entries
//         - The fixed width is 105 pixels


public class LegendPanel extends JPanel{
  private int width = 105;
  /**
   * Starting height only; setLines replaces it.
   */
  private int height = 200;
  private FontMetrics fontMetrics;
  /**
   * Taken from the font metrics once in the constructor; every label row advances y by this
   * amount.
   */
  private int lineHeight;
  private List lines;

  public LegendPanel(){
    setBackground(Color.gray);
    setFont(Util.mediumFont);
    fontMetrics = getFontMetrics(getFont());
    lineHeight = fontMetrics.getHeight();
    setSize(width, height);
    setVisible(false);;
  }

  public void paintComponent(Graphics g){
    super.paintComponent(g);
    int x = 3;
    // Drawing starts one row down because drawString places text on its baseline.
    int y = lineHeight;

    if (lines != null){
      for (int i=0; i < lines.size(); i++){
        PlotPoint p = (PlotPoint)lines.get(i);
        if (p != null){
          y = drawEntry(g, p, x, y);

          List annotations = p.getAnnotations();
          for (int j=0; j < annotations.size(); j++){
            y = drawEntry(g, (PlotPoint)annotations.get(j), x, y);
          }
        }
      }
    }

    g.dispose();
  }

  private int drawEntry(Graphics g, PlotPoint item, int x, int y){
    String[] labels = item.getLabels();
    String[] values = item.getValues();
    Color[] colors = item.getColors();
    for (int i=0; i < labels.length; i++){
      // Labels always use colors[0], and row i's value uses colors[i+1], so colors needs one more
      // entry than labels.
      g.setColor(colors[0]);
      g.drawString(labels[i], x, y);
      g.setColor(colors[i+1]);
      // The value starts right after the label's pixel width; rows without a value draw only the
      // label.
      if (i < values.length && i < labels.length){
        g.drawString(values[i], x + fontMetrics.stringWidth(labels[i]), y);
      }
      y += lineHeight;
    }
    return y;
  }

  public void setLines(List lines){
    this.lines = lines;
    int count = 0;
    for (int i=0; i < lines.size(); i++){
      PlotPoint p = (PlotPoint)lines.get(i);
      if (p != null){
        count += p.getLabels().length;
        List annotations = p.getAnnotations();
        for (int j=0; j < annotations.size(); j++){
          count += ((PlotPoint)annotations.get(j)).getLabels().length;
        }
      }
    }
    // Example: two points with 2 and 1 labels and a 15-pixel line height give 3 + 3 * 15 = 48
    // pixels of height.
    setSize(width, 3 + count * lineHeight);
  }

  public void setBackground(Color color){
    // Every background color is forced to alpha 140, including the gray set in the constructor, so
    // what lies behind the panel stays partly visible.
    super.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), 140));
  }

}
