/*
 * Text field that takes focus and selects all its text each time it is enabled, so a new value can
 * be typed over the old one.
 */
package indicators;

import javax.swing.JTextField;

class FocusingTextField extends JTextField {
    final IntSettingPanel owner;

    FocusingTextField(IntSettingPanel owner) {
        super();
        this.owner=owner;
        }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        if (flag) {
            requestFocus();
            selectAll();
            }
        }
    }
