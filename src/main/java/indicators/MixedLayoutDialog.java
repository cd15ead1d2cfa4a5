/*
 * Sorts each parameter's editor into one of three panels by the type of its active value. Choice
 * and color editors go into a two-column GridBag panel with right-aligned labels; a double range
 * followed directly by a boolean is grouped with it as one four-cell row of a grid; everything
 * else flows in a centered row. The flowing panel goes into root first, then a panel holding the
 * GridBag and grid panels. refreshComponents sets the third parameter's choice to index 0 when the
 * second parameter equals DrawingTool.ZERO.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Диалог с горизонтальным layout'ом (параметрами), с вертикальным
 * layout'ом, с параметрами, сгруппированными в четверки
 * (параметр-флажок)
 */
public class MixedLayoutDialog extends BaseDialog2 {
    /**
     * Root component
     */
    private JPanel root;

    /**
     * Создает новый экземпляр MixedLayoutDialog
     *
     * @param owner Parent
     * @param tool  Инструмент
     * @param items Список элементов
     */
    public MixedLayoutDialog(Frame owner, DrawingTool tool, Vector items) {
        super(owner, tool, items);
    }

    /**
     * Создает input panel
     *
     * @return input panel
     */
    @Override
    public JComponent createInputPanel() {
        JPanel finger = new JPanel(new FlowLayout(FlowLayout.CENTER));
        finger.setOpaque(false);

        // Four columns and any number of rows: each row holds range label, range editor, boolean
        // label and boolean checkbox.
        JPanel nail = new JPanel(new GridLayout(0, 4, 10, 10));
        nail.setOpaque(false);

        // gridy starts at GridBagConstraints.RELATIVE, which is -1, so the first increment puts
        // the first choice or color row at 0.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 10, 4, 5);
        constraints.fill = GridBagConstraints.VERTICAL;

        JPanel thumb = new JPanel(new GridBagLayout());
        thumb.setOpaque(false);

        int countNail = 0;

        for (int i = 0; i < items.size(); i++) {
            ValueHolder active = ((ParamDescriptor) items.get(i)).getActive();
            JLabel lab =
                    createLabel(((ParamDescriptor) items.elementAt(i)).getKey(),
                            SwingConstants.RIGHT);

            // Label and editor share row gridy: label anchored east in column 0, editor anchored
            // west in column 1.
            if ((active instanceof ChoiceValue) || (active instanceof ColorProperty)) {
                constraints.gridx = 0;
                constraints.gridy++;
                constraints.weighty = 0.0;
                constraints.anchor = GridBagConstraints.EAST;
                thumb.add(lab, constraints);
                constraints.anchor = GridBagConstraints.WEST;
                constraints.gridx = 1;
                thumb.add((JComponent) components.elementAt(i), constraints);
            } else if (active instanceof DoubleRange) {
                // Если следующий параметр - флажок
                if (i + 1 < items.size() && ((ParamDescriptor) items.get(i + 1)).getActive() instanceof BooleanValue) {
                    // The counter numbers each grouped range label, e.g. the second such pair
                    // shows its key text followed by 2.
                    countNail++;
                    lab.setText(lab.getText() + countNail);
                    nail.add(lab);
                    nail.add((JComponent) components.elementAt(i));
                    lab = createLabel(((ParamDescriptor) items.elementAt(i + 1)).getKey(),
                            SwingConstants.RIGHT);
                    lab.setOpaque(false);
                    nail.add(lab);
                    nail.add((JComponent) components.elementAt(i + 1));
                    // The boolean was just placed with its range, so the loop skips it.
                    i++;
                } else {
                    // A range not followed by a boolean falls back to the flowing panel.
                    finger.add(lab);
                    finger.add((JComponent) components.elementAt(i));
                }
            } else {
                finger.add(lab);
                finger.add((JComponent) components.elementAt(i));
            }
        }

        // Root and hand use StackingBorderLayout with constraint strings from decode for
        // placement.
        root = new JPanel(new StackingBorderLayout(10, 10));
        root.add(finger, decode(""));
        root.setOpaque(false);

        JPanel hand = new JPanel(new StackingBorderLayout(0, 0));
        hand.add(thumb, decode(""));
        hand.add(nail, decode(""));
        hand.setOpaque(false);
        root.add(hand);

        return root;
    }

    /**
     * Сбрасывает выбор, если первый параметр равен нулю, и обновляет компоненты
     */
    @Override
    protected void refreshComponents() {
        // When item 1 equals ZERO, item 2's choice is set to index 0 before the base refresh; the
        // cast requires item 2 to hold a ChoiceValue.
        if (((ParamDescriptor) items.elementAt(1)).getActive().getValue()
                .equals(DrawingTool.ZERO)) {
            ((indicators.ChoiceValue) ((ParamDescriptor) items.elementAt(2)).getActive())
                    .setIndex(new Integer(0));
        }

        super.refreshComponents();
    }

    /**
     * Освобождает занимаемые ресурсы
     */
    @Override
    public void dispose() {
        // Root must already be built; it is emptied before the base class clears items and the
        // tool.
        root.removeAll();
        root = null;
        super.dispose();
    }

    /**
     * Returns a new string in which each char is XORed with one of five fixed values picked by its
     * position mod 5.
     */
    private static String decode(String str) {

        char[] arr = str.toCharArray();

        for (int i = 0, len = arr.length; i < len; i++)
            arr[i] ^= (char) (i % 5 == 0 ? 0x21 : i % 5 == 1 ? 0x15 : i % 5 == 2 ? 0x77 : i % 5 == 3 ? 0x4e : 0x1e);

        return new String(arr);
    }
}
