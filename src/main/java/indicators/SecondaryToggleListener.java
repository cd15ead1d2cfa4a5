/*
 * Calls setSecondaryEnabled on the owning panel with the inverse of the checkbox's selection
 * whenever it changes, so ticking the box disables the secondary fields.
 */
package indicators;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class SecondaryToggleListener implements ItemListener
{
   final ModeAwareOptionsPanel owner;

   SecondaryToggleListener(ModeAwareOptionsPanel owner)
   {
      this.owner= owner;
   }

   public void itemStateChanged(ItemEvent event)
   {
      JCheckBox checkBox = (JCheckBox)event.getSource();
      owner.setSecondaryEnabled(!checkBox.isSelected());
   }
}
