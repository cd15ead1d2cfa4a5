package indicators;

import blue.util.Util;

import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Диалог, основанный на параметрах
 */
public class BaseDialog2 extends ParameterDialog implements ActionListener {
    /**
     * Компонент-источник
     */
    protected DrawingTool tool;

    /**
     * Панель
     */
    protected JComponent panel;

    /**
     * Listeners
     */
    private WindowAdapter windowListener;

    /**
     * Создает новый BaseDialog box based on items data
     *
     * @param owner - parent
     * @param tool  - источник
     * @param items - список компонентов
     */
    public BaseDialog2(Frame owner, DrawingTool tool, Vector items) {
        super(owner,
                Messages.getProvider().getText(LabelKeys.SETTINGS_TITLE) + Messages.getProvider().getText(Util.getFieldKey(tool.getTypeId())),
                true);
        this.tool = tool;
        this.items = items;
        buildComponents();
        showDialog();
        windowListener = new WindowCloseHandler2(this);

        addWindowListener(windowListener);
    }

    /**
     * Сохраняет embedded items
     *
     * @param items list of items
     */
    @Override
    public void saveItems(Vector items) {
        tool.load(items);
    }

    /**
     * Copy pending to active item descriptor
     *
     * @param items  - collection of active items
     * @param nextOp - item descriptor for storage
     */
    @Override
    public void collectItem(Vector items, ParamDescriptor nextOp) {
        items.add(nextOp.getActive());
    }

    /**
     * Stub
     */
    @Override
    public JComponent createInputPanel() {
        return null;
    }

    /**
     * Free resources
     */
    @Override
    public void dispose() {
        panel = null;

        if (items != null) {
            items.clear();
            items = null;
        }

        removeAll();

        if (windowListener != null) {
            removeWindowListener(windowListener);
            windowListener = null;
        }

        tool = null;
        super.dispose();
    }
}
