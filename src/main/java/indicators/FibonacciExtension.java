/*
 * A Fibonacci tool whose level ratios are 33.3, 66.6 and 100, which clears hovered after every hit
 * test and edits its style, width and color in a settings dialog.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.util.Vector;

public class FibonacciExtension extends FibRetracementBase {
        private SplitLayoutDialog settingsDialog;

        public FibonacciExtension(BaseIndicator chart,int pointCount, double weight) {
                super(chart,pointCount, weight);
                hovered = false;
                // Starts with no levels. The ratios come from initLevels.
                levels = new double[0];
        }

        @Override
        public int getTypeId() {
                return 18;
        }

        @Override
        public int hitTestPoint(int x,int y) {
                // The parent hit test sets selectedIndex; hovered is then forced back to false.
                super.hitTestPoint(x,y);
                hovered = false;
                return selectedIndex;
        }

        @Override
        public void setColor(Color c) {
                // The dialog is created on the first call and reused. Later calls only set its
                // background and show it.
                if (settingsDialog == null) {
                        Container cnt = chart;
                        // Walks up from the chart to the nearest enclosing Frame. If there is
                        // none, cnt ends as null and the dialog gets a null owner.
                        while (!(cnt instanceof Frame) && cnt != null) {
                                cnt = cnt.getParent();
                        }
                        settingsDialog = new SplitLayoutDialog((Frame) cnt,this,createProperties());
                }
                settingsDialog.setBackground(c);
                settingsDialog.setVisible(true);
        }

        @Override
        public Vector createProperties() {
                Vector v = super.createProperties();
                // The parent's first property is dropped, so restoreState reads the rest of the
                // list from index 0.
                v.remove(0);
                return v;
        }

        @Override
        public void restoreState(Vector properties) {
                lineStyle = (Byte) ((ChoiceValue)(properties.elementAt(0))).getValue();
                // The width is read only for the outline style; any other style falls back to 1.
                if (lineStyle.equals(OUTLINE_STYLE)) {
                        lineWidth = ((Byte)((ChoiceValue)(properties.elementAt(1))).getValue()).intValue();
                } else {
                        lineWidth = FILL_STYLE.intValue();
                }
                colors[0] = ((ColorProperty)properties.elementAt(2)).getColor();
                chart.repaint();
        }

        @Override
        protected void initLevels() {
                ratios = new double[] {
                        33.3,
                        66.6,
                        100.0
                };
        }
}
