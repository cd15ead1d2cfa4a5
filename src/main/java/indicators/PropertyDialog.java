/*
 * Modal, non-resizable dialog that builds one Swing control per parameter descriptor, lays the
 * controls out under execution policies looked up by the data source's title, and sends edits to a
 * chart context. Descriptors, controls and handlers sit in three vectors that share one index, and
 * every build, refresh, load and dispose loop depends on that alignment. Edits reach the
 * descriptors through per-control listeners and are applied at once only while auto apply is on.
 * The sub-item vectors of all row nodes and the detail view are snapshotted in a map, so reset,
 * and turning auto apply off, can put them back.
 */
package indicators;

import blue.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Dialog for editing a list of parameters.
 */
public class PropertyDialog extends BaseDialog
   implements ActionListener, ItemListener
{
   /**
    * The first eleven descriptors fill the left grid columns and the next three fill the right
    * columns. Every descriptor from index 14 onward follows in the right columns under one shared
    * policy.
    */
   private static int primaryCount = 11;
   private static int secondaryCount = 3;

   /**
    * For any i, components.elementAt(i) and handlers.get(i) belong to properties.elementAt(i).
    */
   protected Vector properties;
   protected Vector components;
   protected Vector handlers;
   protected ChartContext dataSource;
   /**
    * Starts true so the first setVisible loads values from the data source; loading clears it and
    * markStale sets it again.
    */
   protected boolean dirty = true;
   /**
    * Only the auto-apply check box listener changes this, and setVisible suspends it while values
    * reload.
    */
   boolean autoApply;
   /**
    * Keyed by indicator node and holding the sub-item vector read at the last snapshot. The linked
    * map keeps insertion order, so restores follow the row walk order.
    */
   private HashMap nodeValues;
   
   /**
    * Constructs a new <code>PropertyDialog</code> instance using the specified
    * parameters.
    * 
    * @param parent The parent of this dialog.
    * @param properties A collection of <code>ParamDescriptor</code> instances
    * for this dialog, in the appropriate order for layout.
    * @param dataSource A reference to the object that should accept changes
    * from this dialog.
    */
   public PropertyDialog(Frame parent, Vector properties, ChartContext dataSource)
   {
      super(parent);

      // The caller's descriptors are copied into a new vector, so the clear in dispose does not
      // empty the caller's list.
      this.properties = new Vector();
      handlers = new Vector();
      nodeValues = new LinkedHashMap();
      for (int i = 0; i < properties.size(); i++)
         this.properties.addElement(properties.elementAt(i));

      this.dataSource = dataSource;

      // Components must exist before buildLayout, because createGridPanel reads them by index
      // alongside the descriptors.
      buildComponents();
      buildLayout();

      setResizable(false);
      setModal(true);
      pack();
      setTitle(Messages.getProvider().getText(LabelKeys.DIALOG_TITLE));

      Util.centerWindow(this);

      // Pushes each descriptor's active value into its control once the dialog is packed and
      // centred.
      refreshComponents();
   }

   /**
    * Resets the properties to their default values and passes them to the
    * datasource.
    */
   @Override
   public void commit()
   {
      // Every descriptor is reset to its default before the whole list is sent. This path passes
      // true to applySettings, whereas revert, reset and the auto-apply sync pass false.
      Vector outgoing = new Vector();

      for (int i = 0; i < properties.size(); i++)
      {
         ParamDescriptor pd = (ParamDescriptor)properties.elementAt(i);
         pd.resetToDefault();

         outgoing.addElement(pd);
      }

      dataSource.applySettings(outgoing, true);

      refreshComponents();
      
      // The snapshot is retaken after the defaults are applied, so a later restore returns the
      // post-default sub-items.
      rebuildNodeMap();
      
      dataSource.repaint();
   }

   /**
    * Passes the pending values of the properties on to the datasource.
    */
   @Override
   public void revert()
   {
      Vector outgoing = new Vector();

      for (int i = 0; i < properties.size(); i++)
      {
         ParamDescriptor pd = (ParamDescriptor)properties.elementAt(i);
         // commitPending runs on every descriptor before any of them is applied, so the data
         // source receives the full set together.
         pd.commitPending();

         outgoing.addElement(pd);
      }

      dataSource.applySettings(outgoing, false);
      
      repaint();
      dataSource.repaint();
      super.revert();
   }

   /**
    * Discards any pending changes to the parameters and restores the saved
    * node values.
    */
   @Override
   public void reset()
   {
      // Pending edits are dropped, the controls are refreshed and the remaining values are
      // reapplied. saveNodeValues then restores the snapshotted sub-items and takes a new
      // snapshot.
      Enumeration enumerator = properties.elements();

      while (enumerator.hasMoreElements())
         ((ParamDescriptor)enumerator.nextElement()).discardPending();

      refreshComponents();
      dataSource.applySettings(properties, false);
      
      saveNodeValues();
      
      dataSource.repaint();

      super.reset();
   }

   /**
    * Sets the current values of all the parameters. Used by a datasource to
    * pass its values into the property dialog.
    * 
    * <p>
    * <b>NOTE:</b> This method assumes that the Vector M and the current list of
    * components are properly coordinated. In other words, order counts.
    * </p>
    * 
    * @param M A list of new (and presumably current) values for the list of
    * parameters.
    */
   public void loadValues(Vector M)
   {
      // Copies entries by position, for M.size() entries only. If M is shorter, the later
      // descriptors keep their values; if it is longer, elementAt throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < M.size(); i++)
         ((ParamDescriptor)properties.elementAt(i))
                                       .setCurrent(((ParamDescriptor)M.elementAt(i)).getActive());

      // Ensure that a dynamically filled combo box holds all current labels.
      for (int i = 0; i < properties.size(); i++)
      {
         ValueHolder vh = ((ParamDescriptor)properties.elementAt(i)).getActive();

         if (vh instanceof ChoiceValue && components.elementAt(i) instanceof JComboBox)
         {
            JComboBox jcb = (JComboBox)components.elementAt(i);
            Vector v1 = ((ChoiceValue)vh).getLabels();
            
            // Only the item counts are compared. A label list of the same length leaves the combo
            // untouched, while a different length refills it in label order before the selection
            // is refreshed below.
            if (jcb.getItemCount() != v1.size())
            {
               jcb.removeAllItems();

               for (int j = 0; j < v1.size(); j++)
                  jcb.addItem(v1.get(j));
            } 
         }
      }

      refreshComponents();
   }

   private void buildLayout()
   {
      // The parameter grid goes into the master panel, and a bottom panel holds the optional
      // auto-apply check box above or beside the button bar.
      JPanel master = new JPanel();
      master.setLayout(new StackingBorderLayout());
      master.setOpaque(true);

      master.add(createGridPanel(), xorDecode(""));

      JPanel bottom = new JPanel(new StackingBorderLayout());
      // Under this policy, ZERO omits the check box, ONE shows it enabled, and any other value
      // shows it disabled.
      Integer property = ExecutionPolicy.getInstance(dataSource.getTitle()).getByName(xorDecode(""));

      if (!ExecutionPolicy.ZERO.equals(property))
      {
         JPanel southwest = new JPanel(new FlowLayout(FlowLayout.RIGHT));
         JCheckBox jcbAutoApply = new JCheckBox(textProvider.getText(LabelKeys.AUTO_APPLY));
         jcbAutoApply.setEnabled(ExecutionPolicy.ONE.equals(property));
         jcbAutoApply.setHorizontalTextPosition(SwingConstants.LEFT);
         jcbAutoApply.setFocusPainted(false);
         // The box starts unselected, matching autoApply's initial false, so nothing is applied
         // live until the user ticks it.
         jcbAutoApply.addItemListener(new AutoApplyListener(this));
         southwest.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
         southwest.add(jcbAutoApply);
         bottom.add(southwest, xorDecode(""));
      }

      bottom.add(createButtonBar(new int[] { 2, 0, 1 }), xorDecode(""));
      master.add(bottom, xorDecode(""));

      setContentPane(master);
   }

   protected void buildComponents()
   {
      // Exactly one control and one handler are created per descriptor, in descriptor order, which
      // keeps the three vectors index-aligned. The control's type follows the class of the active
      // value.
      components = new Vector();

      for (int i = 0; i < properties.size(); i++)
      {
         ControlListener handler = null;
         ParamDescriptor pd = (ParamDescriptor)properties.elementAt(i);

         // When the policy equals ONE the handler is a DialogSyncListener, which calls
         // syncIfAutoApply after each event it forwards. Any other value falls back to a plain
         // ControlListener.
         ExecutionPolicy ep = ExecutionPolicy.getInstance(dataSource.getTitle());
         Object p2 = ep.getByName(xorDecode(""));

         if (ExecutionPolicy.ONE.equals(p2))
         {
            handler = new DialogSyncListener(this, pd, this);
         }

         if (handler == null) handler = new ControlListener(pd);
         // A handler is stored even for the colour-scheme combo, which listens through the dialog
         // instead, so dispose can still pair handlers.get(i) with index i.
         handlers.add(handler);

         ValueHolder vh = pd.getActive();

         if (vh instanceof ChoiceValue)
         {
            JComboBox combo = createChoiceCombo((ChoiceValue)vh);
            combo.setSelectedIndex(((ChoiceValue)vh).getIndex());

            // The colour-scheme combo is wired to this dialog's itemStateChanged rather than its
            // handler, so picking a scheme rewrites the colour descriptors that follow it.
            if (Messages.getProvider().getText(LabelKeys.COLOR_SCHEME)
                .equals(((ParamDescriptor)properties.elementAt(i)).getKey()))
            {
               combo.addItemListener(this);
               components.addElement(combo);
            }
            else
            {
               combo.addItemListener(handler);
               components.addElement(combo);
            }
         }
         else if (vh instanceof ColorProperty)
         {
            // Only the descriptor whose key equals the transparent-colour label gets a button that
            // offers transparency.
            boolean transparent = Messages.getProvider().getText(LabelKeys.TRANSPARENT_COLOR)
                                          .equals(pd.getKey());

            // pass transparent option to button
            ColorButton2 cb = new ColorButton2(((ColorProperty)vh).getColor(),
                                               Messages.getProvider().getText(LabelKeys.COLOR_CHOOSER),
                                               transparent);
            ThemeManager.applyThemeRecursively(cb.getPopup());

            cb.addItemListener(handler);
            components.addElement(cb);
         }
         else if (vh instanceof BooleanValue)
         {
            JCheckBox box = createCheckBox((BooleanValue)vh);
            box.addItemListener(handler);
            components.addElement(box);
         }
         else if (vh instanceof LocationValue)
         {
            // Text field with a button that opens a file chooser
            JTextField field = new JTextField(vh.toString(), 10);
            // Location fields report edits through their document, so the handler hears every
            // insert and removal instead of action or focus events.
            field.getDocument().addDocumentListener(handler);
            // The wrapper's child 0 is the field and child 1 is the browse button;
            // refreshComponents and dispose both read those positions.
            JPanel wrapper = new JPanel(new StackingBorderLayout(5, 0));
            wrapper.add(field);

            JButton button = new PaddedButton(this, xorDecode(""));
            button.setFocusPainted(false);
            button.addActionListener(new BrowseFileListener(this, button, field));
            wrapper.add(button, xorDecode(""));

            components.addElement(wrapper);
         }
         else
         {
            // Every other value type is edited in a ten-column text field, and the handler is told
            // on Enter and on focus changes.
            JTextField field = new JTextField(vh.toString(), 10);
            field.addActionListener(handler);
            field.addFocusListener(handler);
            components.addElement(field);
         }
      }
   }

   protected Component createGridPanel()
   {
      // One policy per layout slot: eleven primary slots, three secondary slots, and slot 14
      // shared by all trailing descriptors.
      ExecutionPolicy ep = ExecutionPolicy.getInstance(dataSource.getTitle());

      Integer[] policies = new Integer[15];
      policies[0] = ep.getByName(xorDecode(""));
      policies[1] = ep.getByName(xorDecode(""));
      policies[2] = ep.getByName(xorDecode(""));
      policies[3] = ep.getByName(xorDecode(""));
      policies[4] = ep.getByName(xorDecode(""));
      policies[5] = ep.getByName(xorDecode(""));
      policies[6] = ep.getByName(xorDecode(""));
      policies[7] = ep.getByName(xorDecode(""));
      // Slots 7 and 8 share one policy, so those two rows are always shown, hidden or disabled
      // together.
      policies[8] = policies[7];
      policies[9] = ep.getByName(xorDecode(""));
      policies[10] = ep.getByName(xorDecode(""));
      policies[11] = ep.getByName(xorDecode(""));
      policies[12] = ep.getByName(xorDecode(""));
      policies[13] = ep.getByName(xorDecode(""));
      policies[14] = ep.getByName(xorDecode(""));

      JPanel panel = new JPanel(new GridBagLayout());
      panel.setName(xorDecode(""));

      GridBagConstraints gbc = new GridBagConstraints();
      // The row counter advances only for rows actually placed, so hidden rows leave no gap in the
      // grid.
      int seriesY = 0;

      for (int i = 0; i < primaryCount; i++)
      {
         Component ctrl = (Component)components.elementAt(i);
         ParamDescriptor pd = (ParamDescriptor)properties.elementAt(i);

         // Skip if invisible.
         if (policies[i].equals(ExecutionPolicy.ZERO)) continue;

         gbc.anchor = GridBagConstraints.WEST;
         gbc.gridy = seriesY;
         gbc.gridx = 0;
         gbc.insets = new Insets(5, 10, 10, 0);

         // For i = 6 the label takes one column and the control starts at column 1 spanning two.
         // Every other primary label spans two columns, and its control sits in column 2.
         if (i == primaryCount - 5) gbc.gridwidth = 1;
         else
            gbc.gridwidth = 2;

         JLabel label = createLabel(pd.getKey(), SwingConstants.LEFT);
         panel.add(label, gbc);

         // Honor policy for labels and controls.
         gbc.anchor = GridBagConstraints.EAST;
         gbc.insets = new Insets(5, 5, 10, 15);

         if (i == primaryCount - 5)
         {
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            panel.add(ctrl, gbc);
         }
         else if (i == primaryCount - 3)
         {
            // For i = 8 the control moves to its own row under its label, spans columns 0 to 2 and
            // stretches horizontally. Fill is reset to NONE afterwards so later rows are not
            // stretched.
            seriesY++;
            gbc.gridy = seriesY;
            gbc.insets = new Insets(0, 5, 10, 15);
            gbc.gridx = 0;
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(ctrl, gbc);
            gbc.fill = GridBagConstraints.NONE;
         }
         else
         {
            gbc.gridx = 2;
            gbc.gridwidth = 1;
            panel.add(ctrl, gbc);
         }

         // MINUS_ONE keeps the row visible but disables both the label and the control; any other
         // value that is not ZERO leaves them enabled.
         if (policies[i].equals(ExecutionPolicy.MINUS_ONE))
         {
            // Disable control and label should we be configured correctly.
            ctrl.setEnabled(false);
            label.setEnabled(false);
         }

         seriesY += 1;
      }

      gbc.gridwidth = 1;
      // The secondary column restarts at row 0, so its rows sit beside the first primary rows,
      // with labels in column 4 and controls in column 5.
      seriesY = 0;

      for (int i = primaryCount; i < primaryCount + secondaryCount; i++)
      {
         Component ctrl = (Component)components.elementAt(i);
         ParamDescriptor pd = (ParamDescriptor)properties.elementAt(i);

         if (policies[i].equals(ExecutionPolicy.ZERO)) continue; // Invisible.

         gbc.gridy = seriesY;
         // Fill and anchor are set on every pass because the control step below changes both.
         gbc.fill = GridBagConstraints.NONE;
         gbc.anchor = GridBagConstraints.WEST;
         gbc.gridx = 4;
         gbc.insets = new Insets(5, 10, 10, 0);
         JLabel label2 = createLabel(pd.getKey(), SwingConstants.LEFT);
         panel.add(label2, gbc);

         // Adjust for next set of components.
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.anchor = GridBagConstraints.EAST;
         gbc.gridx = 5;
         gbc.insets = new Insets(5, 5, 10, 15);

         // Honor policy for labels and controls.
         boolean enabled = policies[i].equals(ExecutionPolicy.MINUS_ONE) ? false
                                                                         : true;

         if (!enabled)
         {
            ctrl.setEnabled(false);
            label2.setEnabled(false);
         }

         panel.add(ctrl, gbc);
         seriesY++;
      }

      // put remaining components on second column

      Integer extPolicy = policies[primaryCount + secondaryCount];

      // Slot 14's policy governs every descriptor from index 14 to the end; when it is ZERO, none
      // of them is laid out.
      if (ExecutionPolicy.ZERO.equals(extPolicy)) return panel; // Invisible ext
                                                                // component.

      for (int i = primaryCount + secondaryCount; i < components.size(); i++)
      {
         Component ctrl = (Component)components.elementAt(i);
         ParamDescriptor pd = (ParamDescriptor)properties.elementAt(i);

         // seriesY carries on from the secondary loop, so these rows stack below the three
         // secondary rows.
         gbc.gridy = seriesY;
         gbc.fill = GridBagConstraints.NONE;
         gbc.anchor = GridBagConstraints.WEST;
         gbc.gridx = 4;
         gbc.insets = new Insets(5, 10, 10, 0);
         JLabel label2 = createLabel(pd.getKey(), SwingConstants.LEFT);
         panel.add(label2, gbc);

         // Adjust for next set of components.
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.anchor = GridBagConstraints.EAST;
         gbc.gridx = 5;
         gbc.insets = new Insets(5, 5, 10, 15);

         // Honor policy for labels and controls.
         if (extPolicy == ExecutionPolicy.MINUS_ONE)
         {
            ctrl.setEnabled(false);
            label2.setEnabled(false);
         }

         panel.add(ctrl, gbc);
         seriesY++;
      }

      return panel;
   }

   /**
    * Applies the current values to the data source immediately when auto
    * apply is on.
    */
   final void syncIfAutoApply()
   {
      // When auto apply is off, control edits stay in the descriptors and nothing reaches the data
      // source from here.
      if (autoApply)
      {
         dataSource.applySettings(properties, false);
         dataSource.repaint();
      }
   }

   protected void refreshComponents()
   {
      // Each control is cast according to its active value's type, so a descriptor whose value
      // type changed since buildComponents would throw ClassCastException here.
      for (int i = 0; i < properties.size(); i++)
      {
         ValueHolder vh = ((ParamDescriptor)properties.elementAt(i)).getActive();

         if (vh instanceof ChoiceValue)
         {
            JComboBox combo = (JComboBox)components.elementAt(i);
            combo.setSelectedIndex(((ChoiceValue)vh).getIndex());
         }
         else if (vh instanceof ColorProperty)
         {
            Color value = ((ColorProperty)vh).getColor();
            ColorButton2 cb = (ColorButton2)components.elementAt(i);
            cb.setSelectedColor(value);
         }
         else if (vh instanceof BooleanValue)
         {
            JCheckBox box = (JCheckBox)components.elementAt(i);
            boolean value = ((BooleanValue)vh).booleanValue();
            box.setSelected(value);
         }
         else if (vh instanceof LocationValue)
         {
            // For a location value, the text lives in the wrapper's first child.
            JTextField field = (JTextField)((Container)components.elementAt(i)).getComponent(0);
            field.setText(vh.toString());
         }
         else
         {
            JTextField field = (JTextField)components.elementAt(i);
            field.setText(vh.toString());
         }
      }
   }

   /**
    * Marks this dialog so that it reloads its values from the data source on
    * the next call of {@code setVisible}.
    */
   public void markStale()
   {
      dirty = true;
   }

   @Override
   public void setVisible(boolean visible)
   {
      // Auto apply is suspended during the reload so that selection and text changes fired by
      // loadValues cannot trigger syncIfAutoApply. The saved flag is restored afterwards.
      boolean defer = autoApply;
      autoApply = false;
      
      // A reload happens when the dialog is marked stale or the data source reports it needs
      // layout, on both show and hide.
      if (dataSource != null && (dirty || dataSource.isNeedsLayout()))
      {
          loadValues(dataSource.buildSettings());
          dirty = false;
      }

      if (visible)
      {
          // The snapshot is retaken only when showing, so a later restore returns what the nodes
          // held when the dialog opened, or at the latest commit or save.
          rebuildNodeMap();
      }

      autoApply = defer;

      super.setVisible(visible);
   }
   
   private void rebuildNodeMap()
   {
      // Clearing first drops nodes that are no longer among the rows.
      nodeValues.clear();

      // Walks every row, and recursively its children, then adds the detail view if present. A
      // node reached twice keeps the sub-item vector from its last visit.
      for (int i = 0; i < dataSource.getRowCount(); i++)
         collectNode(dataSource.getRow(i));

      BaseIndicator detail = dataSource.getDetailView();

      if (detail != null)
         nodeValues.put(detail, detail.getSubItems());
   }

   private void collectNode(BaseIndicator node)
   {
      // Each node is stored before its children, giving a depth-first, parent-first order in the
      // linked map.
      nodeValues.put(node, node.getSubItems());

      for (int i = 0, count = node.getChildren().size(); i < count; i++)
         collectNode(node.getChildAt(i));
   }

   final void saveNodeValues()
   {
      // Each stored vector is written back into its node through refreshItems, in snapshot order,
      // and the map is then rebuilt from the nodes' new state.
      Iterator it = nodeValues.entrySet().iterator();
      Map.Entry mapEntry;

      while (it.hasNext())
      {
         mapEntry = (Map.Entry)it.next();
         ((BaseIndicator)mapEntry.getKey()).refreshItems((Vector)mapEntry.getValue());
      }

      rebuildNodeMap();
   }

   public void itemStateChanged(ItemEvent ie)
   {
      // A combo change fires DESELECTED for the old item and SELECTED for the new one, and only
      // the new item is acted on.
      if (ItemEvent.DESELECTED == ie.getStateChange()) return; // disregard
                                                               // Deselect

      try
      {
         // The colour-scheme descriptor is taken to be at index 14, with six colour descriptors at
         // indices 15 to 20 in the order filled below. Any exception, such as a non-string item,
         // is swallowed, and the steps already done stay in effect.
         ParamDescriptor pd = null;
         int begin = primaryCount + secondaryCount;
         pd = (ParamDescriptor)properties.elementAt(begin);
         pd.parseAndSet((String)ie.getItem());

         // Preserve the color settings so that the dialog does not reset them.
         String oldSchemeName = dataSource.getThemeName();
         // Seven theme colours are held because loadScheme below replaces the live theme. The new
         // scheme is loaded only so its colours can be read, and then the old state is put back.
         Color[] hold = new Color[] { 
                                       dataSource.getColor((short)4), 
                                       dataSource.getColor((short)3), 
                                       dataSource.getColor((short)1), 
                                       dataSource.getColor((short)51), 
                                       dataSource.getColor((short)102), 
                                       dataSource.getColor((short)10), 
                                       dataSource.getColor((short)109) };
         dataSource.getTheme().loadScheme((String)ie.getItem());
         begin++;

         pd = (ParamDescriptor)properties.elementAt(begin);
         // Each colour descriptor receives the new scheme's colour as a pending value, and its
         // button shows that colour. Nothing reaches the data source at this point.
         pd.setPending(new ColorProperty(dataSource.getColor((short)4)));
         ColorButton2 cb = (ColorButton2)components.elementAt(begin);
         cb.setSelectedColor(dataSource.getColor((short)4));
         begin++;

         pd = (ParamDescriptor)properties.elementAt(begin);
         pd.setPending(new ColorProperty(dataSource.getColor((short)3)));
         cb = (ColorButton2)components.elementAt(begin);
         cb.setSelectedColor(dataSource.getColor((short)3));
         begin++;

         pd = (ParamDescriptor)properties.elementAt(begin);
         pd.setPending(new ColorProperty(dataSource.getColor((short)1)));
         cb = (ColorButton2)components.elementAt(begin);
         cb.setSelectedColor(dataSource.getColor((short)1));
         begin++;

         pd = (ParamDescriptor)properties.elementAt(begin);
         pd.setPending(new ColorProperty(dataSource.getColor((short)51)));
         cb = (ColorButton2)components.elementAt(begin);
         cb.setSelectedColor(dataSource.getColor((short)51));
         begin++;

         pd = (ParamDescriptor)properties.elementAt(begin);
         Color transparent = dataSource.getColor((short)102);
         pd.setPending(new ColorProperty(transparent));
         cb = (ColorButton2)components.elementAt(begin);
         cb.setSelectedColor(transparent);
         begin++;

         pd = (ParamDescriptor)properties.elementAt(begin);
         pd.setPending(new ColorProperty(dataSource.getColor((short)10)));
         cb = (ColorButton2)components.elementAt(begin);
         cb.setSelectedColor(dataSource.getColor((short)10));

         // Return the theme to its original state.
         dataSource.getTheme().loadScheme(oldSchemeName);

         // The held colours are written back after the old scheme is reloaded, so the theme ends
         // with exactly the values read before the switch, including slot 109, which has no
         // descriptor.
         this.dataSource.getTheme().setColor((short)4, hold[0]);
         this.dataSource.getTheme().setColor((short)3, hold[1]);
         this.dataSource.getTheme().setColor((short)1, hold[2]);
         this.dataSource.getTheme().setColor((short)51, hold[3]);
         this.dataSource.getTheme().setColor((short)102, hold[4]);
         this.dataSource.getTheme().setColor((short)10, hold[5]);
         this.dataSource.getTheme().setColor((short)109, hold[6]);

         ExecutionPolicy ep = ExecutionPolicy.getInstance(dataSource.getTitle());

         Object p2 = ep.getByName(xorDecode(""));

         // Sync is tried only under policy ONE, the same test buildComponents uses to choose
         // DialogSyncListener.
         if (ExecutionPolicy.ONE.equals(p2)) syncIfAutoApply();
      }
      catch (Exception ee)
      {
         // Ignore.
      }
   }

   @Override
   public void dispose()
   {
      // Remove property change listeners.
      for (int i = 0; i < properties.size(); i++)
      {
         // Listeners are detached by the same value-type rules buildComponents used to attach
         // them, with the index-aligned handler. The handler is then disposed and the control
         // removed from the dialog.
         ControlListener handler = (ControlListener)handlers.get(i);
         ValueHolder vh = ((ParamDescriptor)properties.elementAt(i)).getActive();

         if (vh instanceof ChoiceValue)
         {
            if (Messages.getProvider().getText(LabelKeys.COLOR_SCHEME)
                        .equals(((ParamDescriptor)properties.elementAt(i)).getKey()))
            {
               ((JComboBox)components.get(i)).removeItemListener(this);
            }
            else
            {
               ((JComboBox)components.get(i)).removeItemListener(handler);
            }
         }
         else if (vh instanceof ColorProperty)
         {
            ((ColorButton2)components.get(i)).removeItemListener(handler);
         }
         else if (vh instanceof BooleanValue)
         {
            ((JCheckBox)components.get(i)).removeItemListener(handler);
         }
         else if (vh instanceof LocationValue)
         {
            // The wrapper holds the field as child 0 and the browse button as child 1.
            JTextField field = (JTextField)((JPanel)components.get(i)).getComponents()[0];
            field.removeActionListener(handler);
            field.removeFocusListener(handler);
            JButton b = (JButton)((JPanel)components.get(i)).getComponents()[1];
            // The first action listener is the BrowseFileListener, the only one that
            // buildComponents adds to this button.
            b.removeActionListener(b.getActionListeners()[0]); // Browse Listener
         }
         else
         {
            ((JTextField)components.get(i)).removeActionListener(handler);
            ((JTextField)components.get(i)).removeFocusListener(handler);
         }

         // Remove control listener.
         handler.dispose();

         // Then remove the component from the panel.
         remove((Component)components.get(i));
      }

      // Finally Dispose of other components.
      components.clear();
      properties.clear();
      handlers.clear();
      // With dataSource null, setVisible skips its reload branch.
      dataSource = null;
      super.dispose();
   }
   
    /**
     * Applies the same position-cycled XOR as the browse listener's helper, but with its own five
     * keys. Output length equals input length, and index 5 reuses the key from case 0.
     */
    private static String xorDecode(String value) {
        char[] chars = value.toCharArray();
        final int L = chars.length;
        for (int i = 0; i < L; i++) {
            int key = 0;
            switch (i % 5) {
                case 0: key = 110; break;
                case 1: key = 72; break;
                case 2: key = 82; break;
                case 3: key = 53; break;
                default: key = 49; break;
            }
            chars[i] ^= key;
        }
        return new String(chars);
    }
}
