/*
 * Shows a dialog whose set of inputs depends on the chart's type and index. lastMode caches the
 * last chart type seen; when the dialog is being shown, and in refreshIfDirty, it is compared with
 * the current type and rebuildContent runs only when they differ. getItems picks which entries of
 * items appear for that type. buildComponents then wires toggle checkboxes to the fields they
 * enable, and setEnabledForKey finds each field through the text of its label, using two label
 * lists kept in component order.
 */
package indicators;

import java.awt.Component;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ModeAwareOptionsPanel extends SeriesDialog
{
   /**
    * -1 means no type has been read yet; any real type differs from it, so the first showing
    * rebuilds. getItems also fills it in while it is still -1.
    */
   private int lastMode = -1;

   public ModeAwareOptionsPanel(Frame owner, BaseIndicator host, BaseIndicator seriesPanel, Vector components)
   {
      super(owner, host, seriesPanel, components);
   }

   @Override
   public void setVisible(boolean visible)
   {
      // The rebuild runs before super.setVisible so the dialog already shows the matching inputs
      // when it appears; hiding never rebuilds.
      if(visible)
      {
         BaseIndicator2 series = (BaseIndicator2)chart;
         int mode = series.getChartType();
         if(lastMode != mode)
         {
            lastMode = mode;
            rebuildContent();
         }
      }
      super.setVisible(visible);
   }

   @Override
   public void refreshIfDirty()
   {
      // Same check as setVisible, without showing the dialog.
      BaseIndicator2 series = (BaseIndicator2)chart;
      int mode = series.getChartType();
      if(lastMode != mode)
      {
         lastMode = mode;
         rebuildContent();
      }
   }

   @Override
   public Vector getItems()
   {
      // Policy values are looked up by the chart's title; the lookup below decides whether items
      // 10 to 12 are included.
      ExecutionPolicy data = ExecutionPolicy.getInstance(target.getChart().getTitle());
      Vector selection = new Vector();
      int idx = chart.getIndex();
      // Reads the type here when getItems runs before any setVisible, so the switch has a mode to
      // act on.
      if(lastMode == -1)
      {
         lastMode = ((BaseIndicator2)chart).getChartType();
      }
      switch(lastMode)
      {
         case 100:
         case 104:
            // Chart index 18 drops items 3 and 4.
            if(idx != 18)
            {
               selection.addElement(items.elementAt(3));
               selection.addElement(items.elementAt(4));
            }
            selection.addElement(items.elementAt(5));
            if(!ExecutionPolicy.ZERO.equals(data.getByName(xorString(""))))
            {
               selection.add(items.elementAt(10));
               selection.add(items.elementAt(11));
               selection.add(items.elementAt(12));
            }
            break;
         case 101:
            if(idx != 18)
            {
               selection.add(items.elementAt(1));
            }
            selection.add(items.elementAt(5));
            if(!ExecutionPolicy.ZERO.equals(data.getByName(xorString(""))))
            {
               selection.add(items.elementAt(10));
               selection.add(items.elementAt(11));
               selection.add(items.elementAt(12));
            }
            selection.add(items.elementAt(13));
            // For indices 17, 22 and 43, items are inserted at fixed places. Starting from [1, 5,
            // 13] with items 10 to 12 left out, inserting 0 at the front gives [0, 1, 5, 13].
            // Inserting 2 at position 2 gives [0, 1, 2, 5, 13], and the appends give [0, 1, 2, 5,
            // 13, 9, 7, 8]. Item 1 is always present here because none of these indices is 18.
            if((idx == 17) || (idx == 22) ||
               (idx == 43))
            {
               selection.add(0, items.elementAt(0));
               selection.add(2, items.elementAt(2));
               selection.addElement(items.elementAt(9));
               selection.addElement(items.elementAt(7));
               selection.addElement(items.elementAt(8));
            }
            break;
         case 102:
         case 103:
            // Item 6 leads the list for these two types.
            selection.addElement(items.elementAt(6));
            if(idx != 18)
            {
               selection.addElement(items.elementAt(3));
               selection.addElement(items.elementAt(4));
            }
            selection.addElement(items.elementAt(5));
            if(!ExecutionPolicy.ZERO.equals(data.getByName(xorString(""))))
            {
               selection.add(items.elementAt(10));
               selection.add(items.elementAt(11));
               selection.add(items.elementAt(12));
            }
            break;
         case 105:
            // Unlike the other cases, this one ignores index 18 and the policy lookup, and always
            // takes items 11 and 12.
            selection.add(items.elementAt(1));
            selection.add(items.elementAt(5));
            selection.add(items.elementAt(11));
            selection.add(items.elementAt(12));
            selection.add(items.elementAt(14));
            // Same insertions as in case 101: [1, 5, 11, 12, 14] becomes [0, 1, 2, 5, 11, 12, 14,
            // 9, 7, 8].
            if((idx == 17) || (idx == 22) ||
               (idx == 43))
            {
               selection.add(0, items.elementAt(0));
               selection.add(2, items.elementAt(2));
               selection.addElement(items.elementAt(9));
               selection.addElement(items.elementAt(7));
               selection.addElement(items.elementAt(8));
            }
            break;
         // Any other type selects nothing here and gets only the trailing items.
         default:
            break;
      }
      // items from index 15 on are always added
      for(int i = 15; i < items.size(); i++)
      {
         selection.addElement(items.elementAt(i));
      }

      return selection;
   }

   /**
    * wire the toggle checkboxes to the fields they enable
    */
   @Override
   public void buildComponents()
   {
      // Runs first because the lookups below search components and the label lists as they stand
      // after this call.
      super.buildComponents();

      // The group toggle is wired only for type 101; for other types its fields keep the state
      // they were built with.
      if(lastMode == 101)
      {
         int index = indexOfKey(LabelKeys.GROUP_TOGGLE);
         if(index != -1)
         {
            JCheckBox groupToggle = (JCheckBox)components.elementAt(index);
            groupToggle.addItemListener(new EnableToggleListener(this));
            // Applies the box's current state once, since the listener only fires on later
            // changes.
            setGroupEnabled(!groupToggle.isSelected());
         }
      }
      int index = indexOfKey(LabelKeys.SECONDARY_TOGGLE);
      if(index != -1)
      {
         JCheckBox secondaryToggle = (JCheckBox)components.elementAt(index);
         ExecutionPolicy data = ExecutionPolicy.getInstance(target.getChart().getTitle());
         // When the policy value equals MINUS_ONE, the toggle is locked, its two fields are
         // disabled and no listener is attached.
         if(data.getByName(xorString("")).equals(ExecutionPolicy.MINUS_ONE))
         {
            secondaryToggle.setEnabled(false);
            setSecondaryEnabled(false);
         }
         else
         {
            secondaryToggle.addItemListener(new SecondaryToggleListener(this));
            // As with the group toggle, a box that is already ticked starts with the secondary
            // fields disabled.
            setSecondaryEnabled(!secondaryToggle.isSelected());
         }
      }
   }

   /**
    * set field enabled state
    */
   final void setGroupEnabled(boolean enabled)
   {
      // A key whose field is not found is skipped by setEnabledForKey, so the other fields are
      // still set.
      setEnabledForKey(LabelKeys.GROUP_FIRST, enabled);
      setEnabledForKey(LabelKeys.GROUP_SECOND, enabled);
      setEnabledForKey(LabelKeys.GROUP_THIRD, enabled);
      setEnabledForKey(LabelKeys.GROUP_FOURTH, enabled);
   }

   /**
    * set field enabled state
    */
   final void setSecondaryEnabled(boolean enabled)
   {
      setEnabledForKey(LabelKeys.SECONDARY_FIRST, enabled);
      setEnabledForKey(LabelKeys.SECONDARY_SECOND, enabled);
   }

   /**
    * get index of input element
    */
   protected int indexOfKey(Long key)
   {
      // The key is turned into display text, and a component is matched by comparing that text
      // with its label's text.
      String text = Messages.getProvider().getText(key);
      // secCount and priCount walk secondaryLabels and primaryLabels in step with the components,
      // so the nth colour input pairs with the nth secondary label and every other component with
      // the next primary label.
      int secCount = 0, priCount = 0, index = -1, add = -1;
      for(int i = 0; i < components.size(); i++)
      {
         // components with either of these names are labelled by the secondary labels: the colour inputs, told
         // apart by their kind as the hidden names are all alike
         if((components.get(i) instanceof ColorButton2 || components.get(i) instanceof javax.swing.JComboBox && ((javax.swing.JComboBox)components.get(i)).getRenderer() instanceof ColorListCellRenderer) && (((Component)components.get(i)).getName().equals(xorString("")) ||
            ((Component)components.get(i)).getName().equals(xorString(""))))
         {
            // The first match wins, and -1 is returned if there is none. Each label list must hold
            // an entry for every component of its kind reached, or elementAt throws.
            if(((JLabel)secondaryLabels.elementAt(secCount)).getText().equals(text))
            {
               index = i;
               add = -1;
               break;
            }
            secCount++;
         }
         else
         {
            if(((JLabel)primaryLabels.elementAt(priCount)).getText().equals(text))
            {
               index = i;
               add = -1;
               break;
            }
            priCount++;
         }
      }
      return index;
   }

   /**
    * set a field to enabled/disabled
    * @param key the field's associated registered key
    * @param enabled true to enable, false to disable
    */
   protected void setEnabledForKey(Long key, boolean enabled)
   {
      String text = Messages.getProvider().getText(key);
      // Same walk as indexOfKey, except that the counter of the list not holding the match is set
      // to -1, so the code after the loop knows which label list to use.
      int secCount = 0, priCount = 0, index = -1;
      for(int i = 0; i < components.size(); i++)
      {
         // components with either of these names are labelled by the secondary labels: the colour inputs, told
         // apart by their kind as the hidden names are all alike
         if((components.get(i) instanceof ColorButton2 || components.get(i) instanceof javax.swing.JComboBox && ((javax.swing.JComboBox)components.get(i)).getRenderer() instanceof ColorListCellRenderer) && (((Component)components.get(i)).getName().equals(xorString("")) ||
            ((Component)components.get(i)).getName().equals(xorString(""))))
         {
            if(((JLabel)secondaryLabels.elementAt(secCount)).getText().equals(text))
            {
               index = i;
               // Marks the match as a secondary label; secCount still holds its position.
               priCount = -1;
               break;
            }
            secCount++;
         }
         else
         {
            if(((JLabel)primaryLabels.elementAt(priCount)).getText().equals(text))
            {
               index = i;
               secCount = -1;
               break;
            }
            priCount++;
         }
      }
      // set enabled
      if(index != -1)
      {
         ((Component)components.get(index)).setEnabled(enabled);
         // priCount is still a position only when the match was a primary label; the component and
         // its label are enabled or disabled together.
         if(priCount != -1)
         {
            ((Component)primaryLabels.get(priCount)).setEnabled(enabled);
         }
         else
         {
            ((Component)secondaryLabels.get(secCount)).setEnabled(enabled);
         }
      }
   }

   /**
    * Same position-keyed XOR as the other panels, with its own five keys; applying it twice
    * restores the input.
    */
   private static String xorString(String value)
   {
      char[] chars = value.toCharArray();
      for(int i = 0, len = chars.length; i < len; i++)
      {
         int key;
         switch(i % 5)
         {
            case 0: key = 0x37; break;
            case 1: key = 0x38; break;
            case 2: key = 0x19; break;
            case 3: key = 0x5a; break;
            default: key = 0x4a; break;
         }
         chars[i] ^= key;
      }
      return new String(chars);
   }
}
