/*
 * Table model that shows an Input array as name, type and expression columns. It reads and writes
 * the array directly rather than the DefaultTableModel row storage, and only the expression column
 * can be edited.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;
import com.ixrilio.interpreter.common.InterpreterCommons;

import javax.swing.table.DefaultTableModel;

class InputTableModel extends DefaultTableModel {
    private static final MessageBundle messages=Messages.getProvider();

    private Input[] inputs;

    public InputTableModel(Input[] inputs) {
        // The superclass gets only the headers and a row count; getValueAt supplies the cell
        // values.
        super(new Object[] {messages.getText(LabelKeys.NAME_COLUMN),messages.getText(LabelKeys.TYPE_COLUMN),messages.getText(LabelKeys.EXPRESSION_COLUMN)}, inputs.length);

        this.inputs=inputs;
        }

    public Input[] getInputs() {
        return inputs;
        }

    @Override
    public Object getValueAt(int row,int column) {
        if (column==0)
            return inputs[row].getName();

        if (column==1)
            return InterpreterCommons.getValueOfType(inputs[row].getType());

        return inputs[row].getExpression();
        }

    @Override
    public void setValueAt(Object object,int row,int column) {
        // Edits to other columns are ignored, which matches isCellEditable.
        if (column==2)
            inputs[row].setExpression(object.toString());
        }

    @Override
    public boolean isCellEditable(int row,int column) {
        return column==2;
        }

    /**
     * The row count has to follow the new array length, because getValueAt indexes the array by
     * row; the structure event makes the view reload.
     */
    public void setInputs(Input[] inputs) {
        this.inputs=inputs;
        setRowCount(inputs.length);
        fireTableStructureChanged();
        }
    }
