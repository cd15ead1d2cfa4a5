/*
 * Two-choice panel for an integer setting held in an IntPair. The fixed option sets second equal
 * to first; the custom option takes second from a numeric text field whose value must be greater
 * than first. Button selections and text insertions both call fireItemStateChanged, which reads
 * the value through getValue and passes it to listeners. The IntPair given in is the one updated
 * and returned.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IntSettingPanel extends JPanel implements ItemListener,DocumentListener {
    private static final MessageBundle messages=Messages.getProvider();

    private JRadioButton fixedButton;
    private JRadioButton customButton;
    private JTextField   customField;

    private ArrayList    listeners;
    private IntPair      value;
    private int          lastCustom;

    public IntSettingPanel(IntPair value) {
        super(new GridLayout(1,2));

        setBorder(BorderFactory.createTitledBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(0,0,5,5)),messages.getText(LabelKeys.VALUE_TITLE)));

        listeners=new ArrayList();

        fixedButton=new JRadioButton(messages.getText(LabelKeys.FIXED_OPTION));
        add(fixedButton);

        JPanel panel=new JPanel(new StackingBorderLayout());
        customButton=new JRadioButton(messages.getText(LabelKeys.CUSTOM_OPTION));
        panel.add(customButton,decode(""));
        customField=new FocusingTextField(this);
        panel.add(customField,decode(""));
        add(panel);
        
        ButtonGroup buttonGroup=new ButtonGroup();
        buttonGroup.add(fixedButton);
        buttonGroup.add(customButton);

        // NumericDocument blocks letters and a minus sign but can still accept a decimal
        // separator, which validateCustomField later rejects as unparseable.
        NumericDocument document=new NumericDocument();
        customField.setDocument(document);
        customField.setText(decode(""));
        customField.setEnabled(customButton.isSelected());
        customField.addFocusListener(new IntFieldFocusListener(this));
        document.addDocumentListener(this);

        fixedButton.addItemListener(this);
        customButton.addItemListener(this);

        setValue(value);
        }

    public void itemStateChanged(ItemEvent e) {
        // Switching buttons in a ButtonGroup also fires DESELECTED on the other button, so
        // handling only SELECTED gives one notification per switch.
        if (e.getStateChange()==ItemEvent.SELECTED) {
            customField.setEnabled(e.getSource()==customButton && e.getStateChange()==ItemEvent.SELECTED);
            fireItemStateChanged();
            }
        }

    public void insertUpdate(DocumentEvent e) {
        fireItemStateChanged();
        }

    public void removeUpdate(DocumentEvent e) {
        }

    public void changedUpdate(DocumentEvent e) {
        fireItemStateChanged();
        }

    /**
     * The panel's own listeners are detached while the value loads, so loading notifies nobody.
     * When second equals first, the fixed option is selected, lastCustom starts at 25 and the
     * field text is left unchanged. Otherwise second becomes both the field text and lastCustom.
     */
    public void setValue(IntPair value) {
        fixedButton.removeItemListener(this);
        customButton.removeItemListener(this);
        customField.getDocument().removeDocumentListener(this);

        this.value=value;

        if (value.getSecond()==value.getFirst()) {
            lastCustom=25;
            customField.setEnabled(false);
            fixedButton.setSelected(true);
            }
        else {
            lastCustom=value.getSecond();
            customButton.setSelected(true);
            customField.setEnabled(true);
            customField.setText(""+lastCustom);
            }

        fixedButton.addItemListener(this);
        customButton.addItemListener(this);
        customField.getDocument().addDocumentListener(this);
        }

    /**
     * Writes the current choice into the shared value before returning it; in custom mode the
     * field is validated first, so parseInt sees either a number above first or lastCustom.
     */
    public IntPair getValue() {
        if (fixedButton.isSelected())
            value.setSecond(value.getFirst());
        else {
            validateCustomField();
            value.setSecond(Integer.parseInt(customField.getText()));
            }

        return value;
        }

    /**
     * Text that is below first+1 or cannot be parsed is replaced by lastCustom. For example, with
     * first 10 and a fixed value loaded, typing 8 or clearing the field restores 25.
     */
    final void validateCustomField() {
        try {
            if (Integer.parseInt(customField.getText())<value.getFirst()+1)
                customField.setText(""+lastCustom);
            }
        catch (Exception e2) {
            customField.setText(""+lastCustom);
            }
        }

    /**
     * The field text is reset before fixed is selected, and both changes reach the listeners
     * because they stay attached here.
     */
    public void selectFixed() {
        customField.setText(""+lastCustom);
        fixedButton.setSelected(true);
        }

    public void addItemListener(ItemListener listener) {
        listeners.add(listener);
        }

    public void removeItemListener(ItemListener listener) {
        listeners.remove(listener);
        }

    /**
     * A new event is built for each listener, with the currently selected button as its source and
     * the shared IntPair as its item.
     */
    private void fireItemStateChanged() {
        IntPair value=getValue();
        JRadioButton button=(fixedButton.isSelected())?fixedButton:customButton;
        ItemEvent event;

        for (int i=0;i<listeners.size();i++) {
            event=new ItemEvent(button,ItemEvent.ITEM_STATE_CHANGED,value,ItemEvent.SELECTED);
            ((ItemListener)listeners.get(i)).itemStateChanged(event);
            }
        }

private static String decode(String s){char[] chars=s.toCharArray();
for(int i=0,length=chars.length;i<length;i++)switch(i%5){case 0:chars[i]^=0x11;break;case 1:chars[i]^=0x4F;break;case 2:chars[i]^=0x48;break;case 3:chars[i]^=0x12;break;default:chars[i]^=0x49;break;}return new String(chars);}}
