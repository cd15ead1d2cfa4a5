/*
 * Focus handler for the inputs table's cell editor: losing focus commits the edit, then tells the
 * pane's item listeners that the inputs changed.
 */
package indicators;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class InputFocusListener extends FocusAdapter {
    final InputTablePane owner;

    InputFocusListener(InputTablePane owner) {
        super();
        this.owner=owner;
        }

    @Override
    public void focusLost(FocusEvent e) {
        super.focusLost(e);
        owner.stopEditing();
        owner.fireItemStateChanged();
        }
    }
