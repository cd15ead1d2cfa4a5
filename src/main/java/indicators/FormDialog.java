/*
 * Lays out five parameters of a drawing tool in one GridBag panel: a text field on the first row,
 * a wide editor on the second, two label-editor pairs on the third and a left-anchored editor on
 * the fourth. setText lets callers put new text into the first parameter and then refreshes the
 * components. dispose empties the root panel before the base dialog releases items and the tool.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Диалог, с компонентом text field
 */
public class FormDialog extends BaseDialog2 {
    /**
     * Root
     */
    private JPanel root;

    /**
     * Создает новый экземпляр FormDialog
     *
     * @param owner Parent
     * @param tool  Source
     * @param items Collection of items
     */
    public FormDialog(Frame owner, DrawingTool tool, Vector items) {
        super(owner, tool, items);
    }

    /**
     * Замещает ввод в text field
     *
     * @param text Замещанный текст
     */
    public void setText(String text) {
        ((ParamDescriptor) items.elementAt(0)).setCurrent(new TextValue(text));
        // Refresh after changing the descriptor so the dialog components are updated from it.
        refreshComponents();
    }

    /**
     * Создает представление пользовательского интерфейса
     *
     * @return Component (input panel)
     */
    @Override
    public JComponent createInputPanel() {
        // One label per item, built from each descriptor's key, so label i belongs to component i.
        JLabel[] labels = new JLabel[items.size()];

        for (int cnt = 0; cnt < labels.length; cnt++) {
            labels[cnt] =
                    createLabel(((ParamDescriptor) items.elementAt(cnt)).getKey(),
                            JLabel.LEFT);
        }

        root = new JPanel(new GridBagLayout());
        root.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridy = 0;

        // Надпись
        constraints.gridwidth = 1;
        // gridx is left RELATIVE throughout, so each add is placed right of the previous one on
        // the current row.
        root.add(labels[0], constraints);

        // Text field
        constraints.gridwidth = 3;

        // The text field gets its own panel, which fills the three-column cell, and is added to it
        // under the constraint string from decode.
        JPanel textFieldPanel = new JPanel(new StackingBorderLayout());
        textFieldPanel.setOpaque(false);

        JComponent textField = (JComponent) components.elementAt(0);
        textFieldPanel.add(textField, decode(""));
        root.add(textFieldPanel, constraints);

        // second line
        constraints.gridy = 1;
        // Width goes back to 1 for the label, then 3 for editor 1 so it lines up with the text
        // field above.
        constraints.gridwidth = 1;
        root.add(labels[1], constraints);
        constraints.gridwidth = 3;
        root.add((JComponent) components.elementAt(1), constraints);

        // third line
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        // Row 2 packs four single-column cells: label 2, editor 2, label 3, editor 3.
        root.add(labels[2], constraints);
        root.add((JComponent) components.elementAt(2), constraints);
        root.add(labels[3], constraints);
        root.add((JComponent) components.elementAt(3), constraints);

        // fourth line
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        root.add(labels[4], constraints);
        // Editor 4 keeps its preferred size, anchored left, instead of stretching across its cell.
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = 1;
        root.add((JComponent) components.elementAt(4), constraints);

        return root;
    }

    /**
     * Высвобождает ресурсы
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
            arr[i] ^= (char) (i % 5 == 0 ? 0x52 : i % 5 == 1 ? 0x5e : i % 5 == 2 ? 0x6c : i % 5 == 3 ? 0x24 : 0x45);

        return new String(arr);
    }
}
