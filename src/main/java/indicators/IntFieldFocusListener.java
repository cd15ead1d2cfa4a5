/*
 * Focus handler that makes the owning panel check its custom number field whenever that field
 * loses focus.
 */
package indicators;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class IntFieldFocusListener extends FocusAdapter {
    final IntSettingPanel owner;

    IntFieldFocusListener(IntSettingPanel owner) {
        super();
        this.owner=owner;
        }

    @Override
    public void focusLost(FocusEvent e) {
        super.focusLost(e);
        owner.validateCustomField();
        }
    }
