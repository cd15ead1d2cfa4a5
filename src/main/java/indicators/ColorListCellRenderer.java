/*
 * Renders list cells as color swatches. It builds one ColorSwatch per distinct String value,
 * reuses it from a cache on later calls, and shades its background gray when selected and white
 * otherwise.
 */
package indicators;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ColorListCellRenderer extends JComponent implements ListCellRenderer
{
    /**
     * Keyed by the cell's String value; entries are never removed, so the map grows with each
     * distinct value rendered.
     */
    private HashMap componentCache = new HashMap();

    public ColorListCellRenderer()
    {
    }

    public Component getListCellRendererComponent(JList list, Object o, int i, boolean isSelected, boolean cellHasFocus)
    {
        JComponent result = null;

        if (o instanceof String)
        {
            if( componentCache.containsKey(o) )
            {
                result = (JComponent)componentCache.get(o);
            }
            else
            {
                result = new ColorSwatch((String)o);
                componentCache.put(o, result);
            }
        }

        // The cached component is shared, so the background set here stays until the same value is
        // rendered again.
        if (isSelected)
        {
            result.setBackground(Color.gray);
        }
        else
        {
            result.setBackground(Color.white);
        }

        return result;
    }
}
