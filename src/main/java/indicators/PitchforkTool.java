/*
 * Derives five horizontal level values from the price range between the first two points and pins
 * both points' prices to the middle level. An extended flag chooses between two formulas. The flag
 * is edited in the settings dialog, read back by restoreState and saved with the colors, and each
 * change recomputes the levels.
 */
package indicators;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Vector;

public class PitchforkTool extends LevelLinesBase {
        /**
         * True selects the third-based levels in updateLevels; false selects the pivot formula
         * that uses the last close.
         */
        private boolean extended = true;
        private SplitLayoutDialog settingsDialog;

        public PitchforkTool(BaseIndicator chart,int pointCount) {
                super(chart,pointCount);
        }

        @Override
        public int getTypeId() {
                return 12;
        }

        @Override
        public void setColor(Color c) {
                if (settingsDialog == null) {
                        Container cnt = chart;
                        while (!(cnt instanceof Frame) && cnt != null) {
                                cnt = cnt.getParent();
                        }
                        // The dialog is built once from createLevelProperties and reused
                        // afterward.
                        settingsDialog = new SplitLayoutDialog((Frame) cnt,this,createLevelProperties());
                }
                settingsDialog.setBackground(c);
                settingsDialog.setVisible(true);
        }

        @Override
        protected void updateLevels() {
                // levelValues needs at least five entries. range[0] and range[1] are the two ends
                // of the range returned for the first two bars.
                double[] range = priceRange(barIndexes[0],barIndexes[1]);
                // Example with range 90 and 120: levels 0 and 1 become 110, level 2 and both point
                // prices become 105, and levels 3 and 4 become 100.
                if (extended) {
                        levelValues[0] = levelValues[1] = range[1] - (range[1] - range[0]) / 3;
                        prices[1] = prices[0] = levelValues[2] = range[0] + (range[1] - range[0]) / 2;
                        levelValues[3] = levelValues[4] = range[0] + (range[1] - range[0]) / 3;
                } else {
                        // Pivot form: with range 90 and 120 and a last close of 105, level 2 is
                        // 105, level 0 is 135, level 1 is 120, level 3 is 90 and level 4 is 75.
                        levelValues[2] = (range[0] + range[1] + chart.getQuote(chart.getCount() - 1).getClose()) / 3;
                        prices[1] = prices[0] = levelValues[2];
                        levelValues[0] = levelValues[2] + (range[1] - range[0]);
                        levelValues[1] = 2 * levelValues[2] - range[0];
                        levelValues[3] = 2 * levelValues[2] - range[1];
                        levelValues[4] = levelValues[2] - (range[1] - range[0]);
                }
        }

        @Override
        public void restoreState(Vector properties) {
                // The indexes follow createLevelProperties: 0 is the style, 1 the color, 2 and 3
                // the extend flags, and 4 the inserted extended choice.
                extendLeft = ((BooleanValue)(properties.elementAt(2))).booleanValue();
                extendRight = ((BooleanValue)properties.elementAt(3)).booleanValue();
                extended = ((Boolean)((ChoiceValue)(properties.elementAt(4))).getValue()).booleanValue();
                lineStyle = (Byte) ((ChoiceValue)(properties.elementAt(0))).getValue();
                colors[0] = ((ColorProperty)properties.elementAt(1)).getColor();
                // The levels are recomputed before the repaint so the new mode shows at once.
                updateLevels();
                chart.repaint();
        }

        @Override
        protected Vector createLevelProperties() {
                Vector v = super.createLevelProperties();
                Vector lbls = new Vector();
                lbls.addElement(settings.getText(LabelKeys.onLabel));
                lbls.addElement(settings.getText(LabelKeys.offLabel));
                Vector vals = new Vector();
                vals.addElement(Boolean.TRUE);
                vals.addElement(Boolean.FALSE);
                // Inserted at index 4, after the parent's first four entries. The choice maps on
                // to true and off to false, defaults to on, and takes its current value from
                // extended.
                v.add(4,new ParamDescriptor(settings.getText(LabelKeys.extendedLabel),
                                                                       new ChoiceValue(lbls,vals,0),
                                                                       new ChoiceValue(lbls,vals,extended ? 0 : 1)));
                return v;
        }

        @Override
        protected HashMap saveColors() {
                HashMap data = super.saveColors();
                // Stored as a Byte, 1 or 0, next to the colors; restoreColors reads this entry
                // back.
                data.put(ChartKeys.settingCode213,new Byte((byte)(extended ? 1 : 0)));
                return data;
        }

        @Override
        public void restoreColors(HashMap data) {
                // The flag is restored and the levels recomputed before the parent copies the
                // colors.
                extended = ((Byte) data.get(ChartKeys.settingCode213)).intValue() == 1;
                updateLevels();
                super.restoreColors(data);
        }
}
