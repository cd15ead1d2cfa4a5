package indicators;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class ColorSwatch extends JComponent
{
    private int preferredWidth = 90;
    private int preferredHeight = 18;
    // 0 - no gradient, 1 - 1 way gradient, 2 - reversed gradient, 3 - two gradients meeting in the middle
    private int style;

    private Color startColor;
    private Color endColor;

    public ColorSwatch( String value)
    {
        String[] valueAsArray = value.split(",");

        int rgb = Integer.valueOf(valueAsArray[0]);
        // without the hidden separator the value holds no style part, which reads as style 0
        style = valueAsArray.length > 1 ? Integer.valueOf(valueAsArray[1]) : 0;

        startColor = new Color(rgb);

        int endRgb = 0xFFFFFF;
        endRgb ^= rgb;
        endColor = new Color(endRgb);
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(preferredWidth, preferredHeight);
    }

    // The square that represents the color is in the centre of this component
    // It uses the height and width to define the square so we know how
    // many colored squares we can have on a row.
    public void paintComponent(Graphics g)
    {
        preferredHeight = getHeight();
        preferredWidth = getWidth();

        g.setColor(getBackground());
        g.fillRect(0, 0, preferredWidth, preferredHeight);

        int colorWidth = ( preferredWidth - 6 ) / 2;

        Rectangle2D.Float rect;
        GradientPaint gradient;
        Graphics2D g2d;

        switch (style)
        {
            case 0:
                g.setColor(endColor);
                g.fillRect( 3, 3, preferredWidth-6-1, preferredHeight-6-1);
                break;
            case 1:
                // Create 1 way gradient
                rect = new Rectangle2D.Float(3,3, preferredWidth-6, preferredHeight-6-1);
                gradient = new GradientPaint( 3, 3, startColor,
                                                    colorWidth, 3, endColor);
                g2d = (Graphics2D)g;
                g2d.setPaint(gradient);
                g2d.fill(rect);
                break;
            case 2:
                rect = new Rectangle2D.Float(3,3, preferredWidth-6, preferredHeight-6-1);
                gradient = new GradientPaint( preferredWidth-3-colorWidth+1, 3, endColor,
                                                  preferredWidth-3-1, 3, startColor);
                g2d = (Graphics2D)g;
                g2d.setPaint(gradient);
                g2d.fill(rect);
                break;
            case 3:
                //Create 2 1 way gradients they meet in the middle
                rect = new Rectangle2D.Float(3,3, (preferredWidth-6)/2, preferredHeight-6);
                gradient = new GradientPaint( 3, 3, startColor,
                                                   colorWidth, 3, endColor);
                g2d = (Graphics2D)g;
                g2d.setPaint(gradient);
                g2d.fill(rect);

                rect = new Rectangle2D.Float(3+(preferredWidth-6)/2,3, (preferredWidth-6)/2, preferredHeight-6);
                gradient = new GradientPaint( preferredWidth-3-colorWidth+1, 3, endColor,
                                                  preferredWidth-3-1, 3, startColor);
                g2d.setPaint(gradient);
                g2d.fill(rect);
            break;
        }

        // Draw a box around the colour
        g.setColor(startColor);
        g.drawRect( 3, 3, preferredWidth-6-1, preferredHeight-6-1);
    }
}
