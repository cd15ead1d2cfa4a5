package indicators;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;

import javax.swing.event.DocumentEvent;

/**
 * This listener is similar to the ControlListener except that it is for the
 * property dialog, and it applies the settings of the property dialog to the
 * data source if and only if the autoApply value is set to true.
 */
class DialogSyncListener extends ControlListener
{

   final PropertyDialog owner;
   private PropertyDialog dialog;

   public DialogSyncListener(PropertyDialog owner, ParamDescriptor pd,
                             PropertyDialog dlg)
   {
      super(pd);
      this.owner = owner;
      dialog = dlg;
   }

   @Override
   public void itemStateChanged(ItemEvent ie)
   {
      super.itemStateChanged(ie);
      dialog.syncIfAutoApply();
   }

   @Override
   public void focusGained(FocusEvent fe)
   {
      super.focusGained(fe);
      dialog.syncIfAutoApply();
   }

   @Override
   public void focusLost(FocusEvent fe)
   {
      super.focusLost(fe);
      dialog.syncIfAutoApply();
   }

   @Override
   public void actionPerformed(ActionEvent ae)
   {
      super.actionPerformed(ae);
      dialog.syncIfAutoApply();
   }

   @Override
   protected void updateModel(DocumentEvent de)
   {
      super.updateModel(de);
      dialog.syncIfAutoApply();
   }
}
