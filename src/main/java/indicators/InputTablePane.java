/*
 * Titled, scrolling wrapper around an InputTable that reports edits as item events. The table's
 * editor is a borderless text field. When that field loses focus, InputFocusListener stops editing
 * and calls fireItemStateChanged, which sends each registered listener an event whose item is the
 * table's current Input array. getSelectedObjects is always empty, so listeners have to read the
 * item from the event.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;

import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class InputTablePane extends JScrollPane implements ItemSelectable {
    private static final Object[] EMPTY=new Object[0];

    private ArrayList  itemListeners;
    private InputTable table;

    public InputTablePane(Input[] inputs) {
        JTextField      comboInput;
        TitledBorder    tb;
        DefaultCellEditor editor;

        itemListeners=new ArrayList();

        tb=BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Messages.getProvider().getText(LabelKeys.INPUTS_TITLE));
        setBorder(tb);

        comboInput=new JTextField();
        comboInput.addFocusListener(new InputFocusListener(this));
        comboInput.setBorder(BorderFactory.createEmptyBorder());
        editor=new DefaultCellEditor(comboInput);

        table=new InputTable(Input.cloneInputsArray(inputs));
        // The editor is installed for the class of column 2, the expression column, which is the
        // only editable one.
        table.setDefaultEditor(table.getColumnClass(2),editor);

        getViewport().setView(table);
        }

    public Object[] getSelectedObjects() {
        return EMPTY;
        }

    @Override
    public Dimension getPreferredSize() {
        // The width follows the normal layout; the height is pinned to 200 pixels.
        return new Dimension(super.getPreferredSize().width,200);
        }

    public void stopEditing() {
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();
        }

    public void addItemListener(ItemListener listener) {
        itemListeners.add(listener);
        }

    public void removeItemListener(ItemListener listener) {
        itemListeners.remove(listener);
        }

    /**
     * table.getInputs is called once for every listener, so each event carries the array after any
     * pending edit has been stopped.
     */
    final void fireItemStateChanged() {
        ItemEvent event;

        for (int i=0;i<itemListeners.size();i++) {
            event=new ItemEvent(this,ItemEvent.ITEM_STATE_CHANGED,table.getInputs(),ItemEvent.SELECTED);
            ((ItemListener)itemListeners.get(i)).itemStateChanged(event);
            }
        }

    public void setInputs(Input[] inputs) {
        table.setInputs(inputs);
        }
    }
