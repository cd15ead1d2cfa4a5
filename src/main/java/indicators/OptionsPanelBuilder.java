/*
 * Builds a dialog's inputs from a selection of items that depends on the chart's interval.
 * getItems returns one to three interval-specific items followed by items 7 to 10. buildComponents
 * turns each selected parameter into a colour chooser or a checkbox, wires it to its own
 * ControlListener and files its label in secondaryLabels or primaryLabels to match.
 */
package indicators;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class OptionsPanelBuilder extends SeriesDialog
{
   public OptionsPanelBuilder(Frame owner, BaseIndicator host, BaseIndicator seriesPanel, Vector params)
   {
      super(owner, host, seriesPanel, params);
   }

   @Override
   protected void buildComponents()
   {
      // All three vectors are replaced on each build, so components and labels stay aligned by
      // position.
      components = new Vector();
      primaryLabels = new Vector();
      secondaryLabels = new Vector();
      Vector items = getItems();
      for(int i = 0; i < items.size(); i++)
      {
         ParamDescriptor parameter = (ParamDescriptor)items.elementAt(i);
         ControlListener listenerRef = new ControlListener(parameter);
         ValueHolder valueHolder = parameter.getActive();
         // A label is created for every item but kept only for colour and boolean values; any
         // other value type adds neither a control nor a label.
         JLabel fieldLabel = createLabel(parameter.getKey(), SwingConstants.LEFT);
         if(valueHolder instanceof ColorProperty)
         {
            ColorButton2 picker = createColorChooser(((ColorProperty)valueHolder).getColor(), ((ColorProperty)valueHolder).hasAlpha());
            picker.setName(xorString(""));
            picker.addItemListener(listenerRef);
            components.addElement(picker);
            secondaryLabels.addElement(fieldLabel);
         }
         else if(valueHolder instanceof BooleanValue)
         {
            JCheckBox check = createCheckBox(((BooleanValue)valueHolder));
            check.setName(xorString(""));
            check.addItemListener(listenerRef);
            // items.size() is 5 when getItems took a single interval item: interval 2505600 and
            // the default branch each give 1 + 4. In that case every checkbox is locked and its
            // value set to true.
            if(items.size() == 5)
            {
               check.setEnabled(false);
               ((BooleanValue)valueHolder).setValue2(new Boolean(true));
            }
            components.addElement(check);
            primaryLabels.addElement(fieldLabel);
         }
      }
   }

   @Override
   protected Vector getItems()
   {
      Vector selection = new Vector();
      int periodicity = chart.getChart().getInterval();
      // periodicity in seconds
      switch(periodicity)
      {
         // 86400 selects items 3, 4 and 5, seven items in all; 604800 selects 1 and 2, six in all;
         // 2505600 selects only item 0.
         case 86400:
            selection.addElement(items.elementAt(3));
            selection.addElement(items.elementAt(4));
            selection.addElement(items.elementAt(5));
            break;
         case 604800:
            selection.addElement(items.elementAt(1));
            selection.addElement(items.elementAt(2));
            break;
         case 2505600:
            selection.addElement(items.elementAt(0));
            break;
         default:
            selection.addElement(items.elementAt(6));
            break;
      }
      // These four follow whatever the switch chose, so items must hold at least 11 entries.
      selection.addElement(items.elementAt(7));
      selection.addElement(items.elementAt(8));
      selection.addElement(items.elementAt(9));
      selection.addElement(items.elementAt(10));

      return selection;
   }
   /**
    * Position-keyed XOR with five keys; applying it twice restores the input.
    */
   private static String xorString(String value)
   {
      char[] chars = value.toCharArray();
      for(int i = 0, len = chars.length; i < len; i++)
      {
         int key;
         switch(i % 5)
         {
            case 0: key = 0x40; break;
            case 1: key = 0x27; break;
            case 2: key = 0x5a; break;
            case 3: key = 0x4b; break;
            default: key = 0x30; break;
         }
         chars[i] ^= key;
      }
      return new String(chars);
   }
}
