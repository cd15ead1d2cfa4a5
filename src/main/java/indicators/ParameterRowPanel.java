/*
 * Builds one editable row for an optimization parameter: a checkbox, two bound inputs and a step
 * field in four grid cells. Text fields or combo boxes report back through the panel's own
 * listeners, which keep firstValue, secondValue and step as the last accepted numbers and restore
 * a field's text when its input is rejected. Ticking the checkbox enables the inputs in the row,
 * and getMinValue, getMaxValue and getStep expose the range a caller can sweep, whichever order
 * the two bounds were typed in.
 */
package indicators;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ParameterRowPanel extends JPanel implements ActionListener, FocusListener, ItemListener {

    /**
     * Mirrors the checkbox; only itemStateChanged and setCheckBoxSelected change it.
     */
    private boolean enabled;
    /**
     * Both bounds start at the parameter's current value and hold a combo box's selected index
     * when the parameter is a ChoiceValue.
     */
    private double firstValue;
    private double secondValue;
    /**
     * Starts at 0.1 for Double values and 1 otherwise; applyValue only accepts positive
     * replacements.
     */
    private double step;
    private ParamDescriptor parameter;
    private Component firstComponent;
    private Component secondComponent;
    private JTextField stepTxt;
    /**
     * US symbols give a '.' decimal separator, matching what Double.parseDouble reads back in
     * applyValue.
     */
    private static NumberFormat numberFormat = new DecimalFormat(decrypt(""), new DecimalFormatSymbols(Locale.US));

    /**
     * Constructor for ParameterRowPanel.
     */
    public ParameterRowPanel(ParamDescriptor param, ItemListener listener) {
        super();
        this.parameter = param;
        // Parsed from the value's text, so the active value must print as a number.
        firstValue = Double.parseDouble(param.getActive().getValue().toString());
        secondValue = Double.parseDouble(param.getActive().getValue().toString());
        step = (param.getActive().getValue() instanceof Double) ? 0.1d : 1.0d;
        buildRow(parameter, listener);
    }

    public void setCheckBoxSelected(boolean enabled) {
        this.enabled = enabled;
        // Relies on the checkbox being the first child added by buildRow; setSelected fires an
        // item event when the state changes, which enables or disables the inputs and also reaches
        // the outside listener.
        JCheckBox checkbox = (JCheckBox) this.getComponent(0);
        checkbox.setSelected(enabled);
    }

    private void buildRow(ParamDescriptor param, ItemListener listener) {

        Dimension size = new Dimension(100, 20);
        Border border = BorderFactory.createMatteBorder(0, 1, 1, 1, Color.darkGray);
        JCheckBox checkbox = null;

        this.setBorder(border);
        this.setLayout(new GridLayout(1, 4));

        checkbox = new JCheckBox(param.getKey());
        checkbox.setSelected(false);
        // The caller's listener hears checkbox changes too, so it can follow which rows are
        // active.
        checkbox.addItemListener(listener);
        checkbox.addItemListener(this);
        this.add(checkbox);

        // first value.
        if (param.getActive() instanceof ChoiceValue) {
            ChoiceValue choiceParam = (ChoiceValue) (param.getActive());
            firstComponent = (Component) createComboBox(choiceParam);
        } else {
            firstComponent = createTextField(param.getActive());
            ((JTextField) firstComponent).setActionCommand(decrypt(""));
        }

        firstComponent.setName(decrypt(""));
        // Each input is wrapped in its own JPanel; itemStateChanged depends on every cell after
        // the checkbox having its input as child 0.
        JPanel firstPanel = new JPanel();
        firstPanel.add(firstComponent);
        this.add(firstPanel);

        // second value.
        if (param.getActive() instanceof ChoiceValue) {
            secondComponent = (Component) createComboBox((ChoiceValue) (param.getActive()));
        } else {
            secondComponent = createTextField(param.getActive());
            ((JTextField) secondComponent).setActionCommand(decrypt(""));
        }

        secondComponent.setName(decrypt(""));
        JPanel secondPanel = new JPanel();
        secondPanel.add(secondComponent);
        this.add(secondPanel);

        stepTxt = new JTextField((param.getActive().getValue() instanceof Double) ? decrypt("") : "");
        stepTxt.addFocusListener(this);
        stepTxt.setActionCommand(decrypt(""));
        stepTxt.setName(decrypt(""));
        stepTxt.addActionListener(this);
        // All inputs start disabled until the checkbox is ticked.
        stepTxt.setEnabled(false);
        stepTxt.setPreferredSize(size);
        JPanel stepPanel = new JPanel();
        stepPanel.add(stepTxt);
        this.add(stepPanel);
    }

    private Component createTextField(ValueHolder value) {
        JTextField textField = new JTextField(value.getValue().toString());
        textField.setPreferredSize(new Dimension(100, 20));
        textField.addFocusListener(this);
        textField.addActionListener(this);
        textField.setEnabled(false);
        return textField;
    }

    private JComboBox createComboBox(ChoiceValue param) {
        JComboBox comboBox = new JComboBox();
        for (Enumeration e = param.getLabels().elements(); e.hasMoreElements();) {
            comboBox.addItem(e.nextElement());
        }
        // Preselects from the row's parameter field rather than the argument; the constructor
        // passes that same active value for both.
        comboBox.setSelectedIndex(((ChoiceValue) parameter.getActive()).getIndex());
        comboBox.setPreferredSize(new Dimension(100, 20));
        comboBox.addItemListener(this);
        comboBox.setEnabled(false);
        return comboBox;
    }

    /**
     * Combo events store the selected index as the bound, so choice parameters sweep indices; any
     * other source is the checkbox, whose state enables or disables the inputs in cells 1 to 3.
     */
    public void itemStateChanged(java.awt.event.ItemEvent e) {
        if (e.getSource() instanceof JComboBox) {
            JComboBox comboBox = (JComboBox) e.getSource();
            if (comboBox == firstComponent) {
                firstValue = ((JComboBox) (e.getSource())).getSelectedIndex();
            } else if (comboBox == secondComponent) {
                secondValue = ((JComboBox) (e.getSource())).getSelectedIndex();
            }
        } else {
            enabled = (e.getStateChange() == ItemEvent.SELECTED);
            for (int i = 1; i < this.getComponentCount(); i++) {
                Container inner = ((Container) (this.getComponent(i)));
                Component component = inner.getComponent(0);
                component.setEnabled(enabled);
            }
        }
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
        // Only text fields register this panel as an action listener, so the cast holds.
        JTextField textField = (JTextField) (e.getSource());
        applyValue(textField);
    }

    public void focusGained(java.awt.event.FocusEvent e) {
        if (e.getSource() instanceof JTextField) {
            JTextField src = (JTextField) e.getSource();
            // Moving the caret to the end and then selecting all leaves the whole text selected,
            // so typing replaces it.
            src.setCaretPosition(src.getText().length());
            src.selectAll();
        }
    }

    public void focusLost(java.awt.event.FocusEvent e) {
        if (e.getSource() instanceof JTextField) {
            applyValue((JTextField) e.getSource());
        }
    }

    private void applyValue(JTextField tfield) {

        // The text is first offered to the parameter's active value, and a null result counts as
        // rejection. If the active value accepts 0 typed in the step field, the positive check
        // below still puts the previous step back.
        Object field = parameter.getActive().setValue(tfield.getText());
        if (field != null) {
            double value = Double.parseDouble(tfield.getText());
            if (tfield == firstComponent) {
                this.firstValue = value;
            } else if (tfield == secondComponent) {
                this.secondValue = value;
            } else if (tfield == stepTxt) {
                if (value > 0)
                    this.step = value;
                else
                    tfield.setText(numberFormat.format(step));
            }
        } else {
            // On rejection the field shows the last accepted number again, so the text matches the
            // stored value.
            if (tfield == firstComponent) {
                tfield.setText(numberFormat.format(firstValue));
            } else if (tfield == secondComponent) {
                tfield.setText(numberFormat.format(secondValue));
            } else {
                tfield.setText(numberFormat.format(step));
            }
        }
    }

    public boolean isActive() {
        return enabled;
    }

    /**
     * Order-independent: bounds typed as 10 then 2 give a max of 10 and a min of 2.
     */
    public double getMaxValue() {
        return (firstValue > secondValue) ? firstValue : secondValue;
    }

    public double getStep() {
        return step;
    }

    public ParamDescriptor getParameter() {
        return parameter;
    }

    public double getMinValue() {
        return (firstValue > secondValue) ? secondValue : firstValue;
    }

    /**
     * Same XOR scheme as in the export action, with a different five-character key.
     */
    private static String decrypt(String text) {
        char[] textCharacters = text.toCharArray();
        char[] keyCharacters = new char[]{56, 23, 47, 103, 15};
        // UNDO XOR LOOP
        for (int i = 0, l = textCharacters.length; i < l; i++) textCharacters[i] = (char) (textCharacters[i] ^ keyCharacters[i % keyCharacters.length]);
        String result = new String(textCharacters);
        return result;
    }
}
