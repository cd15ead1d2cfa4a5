/*
 * Toggles the owning dialog's auto-apply flag from a check box and marks every parameter
 * overridden to match. It then pushes all parameters to the data source, restores the saved node
 * values when the box is cleared, and repaints.
 */
package indicators;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener for the 'auto apply' check box.
 */
class AutoApplyListener implements ItemListener
{
   final PropertyDialog owner;

   AutoApplyListener(PropertyDialog owner)
   {
      this.owner = owner;
   }

   public void itemStateChanged(ItemEvent ie)
   {
      owner.autoApply = (ie.getStateChange() == ItemEvent.SELECTED ? true
                                                                   : false);

      for (int i = 0; i < owner.properties.size(); i++)
         ((ParamDescriptor)owner.properties.get(i)).setOverridden(owner.autoApply);

      owner.dataSource.applySettings(owner.properties, false);
      
      if (owner.autoApply == false)
         owner.saveNodeValues();
         
      owner.dataSource.repaint();
   }
}
