/*
 * Single-selection table over an InputTableModel with a fixed column order, which hands back the
 * edited Input array.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class InputTable extends JTable {
    InputTableModel model;

    public InputTable(Input[] inputs) {
        model=new InputTableModel(inputs);

        setModel(model);
        getTableHeader().setReorderingAllowed(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

    /**
     * Any active cell edit is stopped first, so a value still being typed is written into the
     * array before the array is returned.
     */
    public Input[] getInputs() {
        if (getCellEditor()!=null)
            getCellEditor().stopCellEditing();

        return model.getInputs();
        }

    public void setInputs(Input[] inputs) {
        model.setInputs(inputs);
        }
    }
