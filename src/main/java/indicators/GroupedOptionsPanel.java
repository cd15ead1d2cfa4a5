/*
 * Lays out a dialog's input components in up to three labelled column groups plus one flowing row.
 * createInputPanel first counts the checkboxes to size every grid. It then walks the components in
 * order, pairing each with the next label from primaryLabels or, for colour buttons, from
 * secondaryLabels. Groups whose value column stayed empty are left out. The root panel is kept in
 * a field so dispose can empty and release it, and xorString produces the name and
 * layout-constraint strings the panels use.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GroupedOptionsPanel extends SeriesDialog
{
   /**
    * Set by createInputPanel and cleared by dispose, which expects it to have been set.
    */
   private JPanel rootPanel;

   public GroupedOptionsPanel(Frame owner, BaseIndicator host, BaseIndicator seriesPanel, Vector components)
   {
      super(owner, host, seriesPanel, components);
   }

   @Override
   public JComponent createInputPanel()
   {
      // Only switchCount is used below: it fixes the row count of all six grids, so every column
      // has as many rows as there are checkboxes. With no checkboxes the rows argument is zero,
      // which GridLayout reads as "as many rows as needed" in the single column.
      int componentCount = 0, switchCount = 0, colorCount = 0;
      for(int i = 0; i < components.size(); i++)
      {
         Component current = (Component)components.elementAt(i);
         if(current instanceof ColorButton2)
         {
            colorCount++;
         }
         else if(current instanceof JCheckBox)
         {
            switchCount++;
         }
         else
         {
            componentCount++;
         }
      }
      JPanel innerLeft = new JPanel(new GridLayout(switchCount, 1, 10, 10));
      innerLeft.setOpaque(false);
      JPanel leftColumn = new JPanel(new GridLayout(switchCount, 1, 10, 10));
      leftColumn.setOpaque(false);
      JPanel innerCenter = new JPanel(new GridLayout(switchCount, 1, 10, 10));
      innerCenter.setOpaque(false);
      JPanel centerColumn = new JPanel(new GridLayout(switchCount, 1, 10, 10));
      centerColumn.setOpaque(false);
      JPanel innerRight = new JPanel(new GridLayout(switchCount, 1, 10, 10));
      innerRight.setOpaque(false);
      // The colour column uses a 3-pixel gap instead of 10, keeping the buttons closer together.
      JPanel rightColumn = new JPanel(new GridLayout(switchCount, 1, 3, 3));
      rightColumn.setOpaque(false);
      // Each group pairs a label grid with its value grid; both have the same row count, so each
      // label lines up with its field row by row.
      JPanel group1 = new JPanel(new StackingBorderLayout(10, 10));
      group1.setOpaque(false);
      JPanel group2 = new JPanel(new StackingBorderLayout(10, 10));
      group2.setOpaque(false);
      JPanel group3 = new JPanel(new StackingBorderLayout(10, 10));
      group3.setOpaque(false);
      group1.add(innerLeft, xorString(""));
      group1.add(leftColumn, xorString(""));
      group2.add(innerCenter, xorString(""));
      group2.add(centerColumn, xorString(""));
      group3.add(innerRight, xorString(""));
      group3.add(rightColumn, xorString(""));
      // This local shadows the components field, so the loop below reaches the input list through
      // this.components.
      JPanel components = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
      components.setOpaque(false);
      // Separate cursors into primaryLabels and secondaryLabels: labels are taken in the order the
      // components appear, so each vector must be ordered like the components it labels. A
      // component that matches no branch takes no label.
      int labelIndex = 0, colorLabelIndex = 0;
      for(int i = 0; i < this.components.size(); i++)
      {
         Component current = (Component)this.components.elementAt(i);
         String name = current.getName();
         // the kind of component picks the place, as the hidden names are all alike
         if(current instanceof javax.swing.JComboBox && xorString("").equals(name))        // flow row
         {
            components.add(((JLabel)primaryLabels.elementAt(labelIndex++)));
            components.add(current);
         }
         else if(current instanceof ColorButton2 && xorString("").equals(name))  // right column
         {
            innerRight.add((JLabel)secondaryLabels.elementAt(colorLabelIndex++));
            // Wrapping each colour button in a centered FlowLayout keeps it at its preferred size
            // rather than stretched to fill the grid cell.
            JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
            wrapper.setOpaque(false);
            wrapper.add(current);
            rightColumn.add(wrapper);
         }
         else if(current instanceof javax.swing.JTextField && xorString("").equals(name))  // left group with labels
         {
            innerLeft.add(((JLabel)primaryLabels.elementAt(labelIndex++)));
            leftColumn.add(current);
         }
         else if(current instanceof JCheckBox && xorString("").equals(name))  // center group with labels
         {
            innerCenter.add(((JLabel)primaryLabels.elementAt(labelIndex++)));
            centerColumn.add(current);
         }
      }
      JPanel groups = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
      groups.setOpaque(false);
      // A group is added only when its value column received something, so empty groups leave no
      // gap in the centered row.
      if(leftColumn.getComponentCount() > 0)
      {
         groups.add(group1);
      }
      if(centerColumn.getComponentCount() > 0)
      {
         groups.add(group2);
      }
      if(rightColumn.getComponentCount() > 0)
      {
         groups.add(group3);
      }
      // The column groups and the flowing row are stacked into the root panel, which is both
      // returned and kept for dispose.
      rootPanel = new JPanel(new StackingBorderLayout());
      rootPanel.setOpaque(false);
      rootPanel.add(groups, xorString(""));
      rootPanel.add(components, xorString(""));
      rootPanel.setName(xorString(""));
      return rootPanel;
   }

   @Override
   public void dispose()
   {
      // Children are removed before the reference is dropped and the superclass dispose runs.
      rootPanel.removeAll();
      rootPanel = null;
      super.dispose();
   }
   /**
    * XORs each character with one of five fixed keys chosen by its position modulo 5, so positions
    * 0 and 5 share a key; applying it twice returns the input.
    */
   private static String xorString(String value)
   {
      char[] chars = value.toCharArray();
      for(int i = 0, len = chars.length; i < len; i++)
      {
         int key;
         switch(i % 5)
         {
            case 0: key = 0x03; break;
            case 1: key = 0x6e; break;
            case 2: key = 0x63; break;
            case 3: key = 0x2c; break;
            default: key = 0x29; break;
         }
         chars[i] ^= key;
      }
      return new String(chars);
   }
}
