/*
 * Splits the parameters into a leading group and the rest, each shown as a label column beside an
 * editor column, with the rest in panel main added to root ahead of the leading group in panel
 * top. With more than three items the split index is 2, or 3 when item 2 holds a color, or 4 when
 * items 2 and 3 both do; with three or fewer it stays 0 and every item goes to main.
 * refreshComponents sets item 1's choice to index 0 when item 0 equals DrawingTool.ZERO, but only
 * if item 1 holds a ChoiceValue.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Диалог, разделенный на 2 части (по 2 колонки)
 */
public class SplitLayoutDialog extends BaseDialog2 {
    /**
     * Root
     */
    private JPanel root;

    /**
     * Создает новый экземпляр SplitLayoutDialog
     *
     * @param owner Parent
     * @param tool  Инструмент
     * @param items Список элементов
     */
    public SplitLayoutDialog(Frame owner, DrawingTool tool, Vector items) {
        super(owner, tool, items);
    }

    /**
     * Создает input panel
     *
     * @return input panel
     */
    @Override
    public JComponent createInputPanel() {
        root = new JPanel();
        root.setOpaque(false);

        JPanel main = new JPanel(new StackingBorderLayout(10, 10));
        main.setOpaque(false);

        // Example: six items with colors at 2 and 3 give 4, so items 0-3 go to top and items 4-5
        // go to main.
        int firstBoolIndex = 0;

        if (items.size() > 3) {
            if (((ParamDescriptor) items.elementAt(2)).getActive() instanceof ColorProperty) {
                firstBoolIndex = 3;

                if (((ParamDescriptor) items.elementAt(3)).getActive() instanceof ColorProperty) {
                    firstBoolIndex++;
                }
            } else {
                firstBoolIndex = 2;
            }
        }

        // One row per item after the split, so labels in left and editors in right line up row by
        // row.
        JPanel left = new JPanel(new GridLayout(items.size() - firstBoolIndex, 1));
        left.setOpaque(false);

        JPanel right = new JPanel(new GridLayout(items.size() - firstBoolIndex, 1));
        right.setOpaque(false);

        for (int i = firstBoolIndex; i < items.size(); i++) {
            JLabel lab =
                    createLabel(((ParamDescriptor) items.elementAt(i)).getKey(),
                            SwingConstants.RIGHT);
            lab.setOpaque(false);
            left.add(lab);

            // Each editor sits in a left-aligned flow panel so it keeps its preferred width inside
            // the grid cell.
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            p.setOpaque(false);

            p.add((JComponent) components.elementAt(i));
            right.add(p);
        }

        main.add(left, decode(""));
        main.add(right, decode(""));

        JPanel top = new JPanel(new StackingBorderLayout(10, 10));
        top.setOpaque(false);

        // With a split index of 0 the rows argument is 0, which GridLayout accepts with one
        // column, and the loop below adds nothing.
        JPanel leftBool = new JPanel(new GridLayout(firstBoolIndex, 1));
        leftBool.setOpaque(false);

        JPanel rightBool = new JPanel(new GridLayout(firstBoolIndex, 1));
        rightBool.setOpaque(false);

        for (int i = 0; i < firstBoolIndex; i++) {
            JLabel lab =
                    createLabel(((ParamDescriptor) items.elementAt(i)).getKey(),
                            SwingConstants.RIGHT);
            lab.setOpaque(false);
            leftBool.add(lab);

            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            p.setOpaque(false);

            p.add((JComponent) components.elementAt(i));
            rightBool.add(p);
        }

        top.add(leftBool, decode(""));
        top.add(rightBool, decode(""));

        // Root keeps JPanel's default FlowLayout, so main and top are laid out in add order.
        root.add(main);
        root.add(top);

        return root;
    }

    /**
     * Сбрасывает выбор, если первый параметр равен нулю, и обновляет компоненты
     */
    @Override
    protected void refreshComponents() {
        // The type check keeps the reset from casting a non-choice item 1.
        if (((ParamDescriptor) items.elementAt(1)).getActive() instanceof indicators.ChoiceValue) {
            if (((ParamDescriptor) items.elementAt(0)).getActive().getValue()
                    .equals(DrawingTool.ZERO)) {
                ((ChoiceValue) ((ParamDescriptor) items.elementAt(1)).getActive())
                        .setIndex(new Integer(0));
            }
        }

        super.refreshComponents();
    }

    /**
     * Очищает занимаемые ресурсы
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
            arr[i] ^= (char) (i % 5 == 0 ? 0x5b : i % 5 == 1 ? 0x41 : i % 5 == 2 ? 0x67 : i % 5 == 3 ? 0x2f : 0x3a);

        return new String(arr);
    }
}
