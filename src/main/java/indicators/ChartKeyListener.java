/*
 * Handles key presses on an indicator chart. A key code of 127, the AWT Delete key, triggers
 * redrawCells, but only when isPermitted allows it. Every key press, whatever its code, then
 * clears the mouse selection and repaints the chart.
 */
package indicators;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class ChartKeyListener extends KeyAdapter {
    final BaseIndicator chart;

    protected ChartKeyListener(BaseIndicator chart) {
        super();
        this.chart = chart;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // The permission check runs only when the key code is 127, because && stops after the
        // first false test.
        if (e.getKeyCode() == 127 && this.chart.chart.isPermitted(xorDecode(""))) {
            this.chart.chart.redrawCells();
        }
        // remove highlight
        this.chart.mouseHandler.clearSelection();
        this.chart.chart.repaint();
    }

    /**
     * XORs each character with the five-entry key, cycling through the key by position; running
     * the result through again gives back the input.
     */
    private static String xorDecode(String encoded) {
        char[] key = {59, 120, 33, 110, 21};
        char[] res = encoded.toCharArray();
        int len = res.length;
        for (int i = 0; i < len; i++) {
            res[i] = (char) (res[i] ^ key[i % key.length]);
        }
        return new String(res);
    }
}
