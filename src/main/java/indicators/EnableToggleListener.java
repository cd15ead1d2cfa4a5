/*
 * Reacts to each state change of a checkbox by calling setGroupEnabled on the owning panel with
 * the inverse of its selection, so ticking the box disables the group.
 */
package indicators;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class EnableToggleListener implements ItemListener
{
   final ModeAwareOptionsPanel owner;

   EnableToggleListener(ModeAwareOptionsPanel owner)
   {
      this.owner = owner;
   }

   public void itemStateChanged(ItemEvent event)
   {
      JCheckBox checkBox = (JCheckBox)event.getSource();
      owner.setGroupEnabled(!checkBox.isSelected());
   }
}
