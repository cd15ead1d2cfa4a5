/*
 * Builds the settings dialog for a GannFan tool: createInputPanel puts the checkbox components in
 * a grid, three to a row, and places the first three parameters' labels and editors in a separate
 * panel. Items and components are parallel lists, so label i, descriptor i and component i always
 * refer to the same parameter. refreshComponents forces the second parameter's choice back to its
 * first entry whenever the first parameter equals DrawingTool.ZERO, then defers to the base
 * refresh. dispose empties the root panel before the base class releases items, listener and tool.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Диалог с сеткой из флажков
 */
public class CheckboxGridDialog extends BaseDialog2 {
    /**
     * Compoennt
     */
    private JComponent checkboxes;

    /**
     * Компонент с надписями
     */
    private JComponent labelsPanel;

    /**
     * Outer panel returned by createInputPanel, kept so dispose can empty it; dispose therefore
     * expects createInputPanel to have run first.
     */
    private JPanel root;

    /**
     * Create new CheckboxGridDialog
     *
     * @param owner - parent
     * @param tool  - source
     * @param items - item descriptors
     */
    public CheckboxGridDialog(Frame owner, GannFan tool, Vector items) {
        // Everything is delegated to the base dialog; the GannFan is passed on as the drawing
        // tool, so the title and the saved items go through it.
        super(owner, tool, items);
    }

    /**
     * Build components
     */
    @Override
    public JComponent createInputPanel() {
        // One label per item, built from each descriptor's key, so labels line up with components
        // by index.
        JLabel[] labels = new JLabel[items.size()];

        for (int cnt = 0; cnt < labels.length; cnt++) {
            labels[cnt] =
                    createLabel(((ParamDescriptor) items.elementAt(cnt)).getKey(),
                            JLabel.LEFT);
        }

        root = new JPanel(new StackingBorderLayout());
        root.setOpaque(false);

        JPanel checkboxes = new JPanel(new GridBagLayout());
        checkboxes.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridy = 0;
        constraints.gridwidth = 1;

        // Starts at index 3 because items 0 to 2 go to the lower panel; each pass takes three
        // consecutive components, e.g. 3, 4, 5 on row 0 and 6, 7, 8 on row 1, so the count after
        // the first three has to be a multiple of three.
        for (int cnt = 3; cnt < components.size(); cnt += 3) {
            ((JCheckBox) components.elementAt(cnt)).setText(labels[cnt].getText());
            // The checkbox carries the label text itself instead of a separate label, and gridx
            // stays RELATIVE, so each add lands to the right of the previous one on the current
            // row.
            checkboxes.add((JComponent) components.elementAt(cnt), constraints);
            // A fixed 60-pixel strut keeps neighbouring checkboxes apart within the row.
            checkboxes.add(Box.createHorizontalStrut(60), constraints);
            ((JCheckBox) components.elementAt(cnt + 1)).setText(labels[cnt + 1].getText());
            checkboxes.add((JComponent) components.elementAt(cnt + 1), constraints);
            checkboxes.add(Box.createHorizontalStrut(60), constraints);
            ((JCheckBox) components.elementAt(cnt + 2)).setText(labels[cnt + 2].getText());
            checkboxes.add((JComponent) components.elementAt(cnt + 2), constraints);
            // The next triple starts a new row.
            constraints.gridy++;
        }

        JPanel others = new JPanel(new GridBagLayout());
        others.setOpaque(false);

        // Fresh constraints, so the grid's settings above do not carry over into this panel.
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        // Row 0: label 0 spans columns 0-1, component 0 spans 2-4, label 1 spans 5-6 and component
        // 1 starts at 7, also two wide.
        others.add(labels[0], constraints);
        constraints.gridx = 2;
        constraints.gridwidth = 3;
        others.add((JComponent) components.elementAt(0), constraints);
        constraints.gridx = 5;
        constraints.gridwidth = 2;
        others.add(labels[1], constraints);
        constraints.gridx = 7;
        others.add((JComponent) components.elementAt(1), constraints);
        constraints.gridy++;
        constraints.gridx = 0;
        others.add(labels[2], constraints);
        // Component 2 keeps its preferred size and sits at the left of its cells instead of
        // stretching.
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 2;
        others.add((JComponent) components.elementAt(2), constraints);
        root.add(checkboxes, decode(""));
        root.add(others, decode(""));
        // The local panel shadows the field of the same name, so the field is assigned explicitly
        // here.
        this.checkboxes = checkboxes;
        labelsPanel = others;

        return root;
    }

    /**
     * Resets the choice when the first parameter is zero and refreshes components
     */
    @Override
    protected void refreshComponents() {
        // When the first parameter is zero, the second parameter's choice is set back to index 0
        // before the base refresh, so the components show the reset; the cast requires item 1 to
        // hold a ChoiceValue.
        boolean isGannFan =
                ((ParamDescriptor) items.elementAt(0)).getActive().getValue()
                        .equals(DrawingTool.ZERO);

        if (isGannFan) {
            ((ChoiceValue) ((ParamDescriptor) items.elementAt(1)).getActive())
                    .setIndex(new Integer(0));
        }

        super.refreshComponents();
    }

    /**
     * Free resources
     */
    @Override
    public void dispose() {
        // Root is emptied before the base dispose, which clears items and the tool; root must
        // still be set at this point.
        root.removeAll();
        root = null;
        super.dispose();
    }

    /**
     * Returns a new string in which each char is XORed with one of five fixed values picked by its
     * position mod 5; applying it twice gives the input back.
     */
    private static String decode(String str) {

        char[] arr = str.toCharArray();

        for (int i = 0, len = arr.length; i < len; i++)
            arr[i] ^= (char) (i % 5 == 0 ? 0x5d : i % 5 == 1 ? 0x05 : i % 5 == 2 ? 0x70 : i % 5 == 3 ? 0x1e : 0x20);

        return new String(arr);
    }
}
