package indicators;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel whose preferred size is the default size of the about dialog.
 */
class PreferredSizePanel extends JPanel {
    final AboutDialog dialog;

    PreferredSizePanel(AboutDialog dialog, LayoutManager layout) {
        super(layout);
        this.dialog = dialog;
    }

    public Dimension getPreferredSize() {
        return AboutDialog.DEFAULT_SIZE;
    }
}
