/*
 * Gives the settings dialogs shared widget factories and a button bar. Subclasses build their
 * widgets from value objects and add a bar, then override revert, reset and commit, which
 * actionPerformed calls for OK, Cancel and Defaults; Close only hides the dialog. A click is
 * traced back to its role because the bar's buttons are stored by id in buttons. Captions come
 * from the message provider fetched when the dialog is created.
 */
package indicators;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Base of the settings dialogs: builds the labels, check boxes, combo boxes and
 * the button bar of a dialog, and sends the bar's buttons to
 * {@link #commit()}, {@link #revert()} and {@link #reset()}.
 */
public class BaseDialog extends JDialog implements ActionListener {

   /** The buttons of {@link #createButtonBar(int[])} by id: OK, Cancel, Defaults, Close. */
   protected JButton[] buttons = new JButton[4];

   /**
    * Fetched once per dialog; every caption built in this class is looked up through it.
    */
   protected MessageBundle textProvider = Messages.getProvider();

   public BaseDialog(Frame owner) {
      super(owner);
      // Both constructors set the same content-pane layout, so subclasses add components without
      // choosing one.
      getContentPane().setLayout(new StackingBorderLayout());
   }

   public BaseDialog(Frame owner, String title, boolean modal) {
      super(owner, title, modal);
      getContentPane().setLayout(new StackingBorderLayout());
   }

   protected JLabel createLabel(String text, int hAlign) {
      JLabel label = new JLabel(text, hAlign);
      label.setOpaque(false);
      return label;
   }

   protected JCheckBox createCheckBox(BooleanValue value) {
      JCheckBox box = new JCheckBox();
      // Only the starting state is taken from value and nothing here writes it back, so a subclass
      // has to read isSelected() when it commits.
      box.setSelected(value.booleanValue());
      box.setOpaque(false);
      box.setFocusPainted(false);
      return box;
   }

   protected JComboBox createChoiceCombo(ChoiceValue value) {
      JComboBox combo = new JComboBox(value.getLabels());
      // Shows the value's labels with its index preselected; as with the check box, later choices
      // are not written back here.
      combo.setSelectedIndex(value.getIndex());
      return combo;
   }

   /**
    * Builds a row of buttons, one per id: 0 OK, 1 Cancel, 2 Defaults, 3 Close.
    * This dialog listens to them.
    */
   protected JPanel createButtonBar(int[] ids) {
      JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      bar.setOpaque(false);
      for (int i = 0; i < ids.length; i++) {
         JButton button = new JButton(getButtonText(ids[i]));
         // The id is the array slot. An id outside 0 to 3 throws ArrayIndexOutOfBoundsException,
         // and a repeated id replaces the earlier button, so actionPerformed matches only the
         // newest one.
         buttons[ids[i]] = button;
         button.setFocusPainted(false);
         button.addActionListener(this);
         bar.add(button);
      }
      return bar;
   }

   private String getButtonText(int id) {
      switch (id) {
         case 0: return textProvider.getText(LabelKeys.OK_BUTTON);
         case 1: return textProvider.getText(LabelKeys.CANCEL_BUTTON);
         case 2: return textProvider.getText(LabelKeys.DEFAULTS_BUTTON);
         // Any id other than 0, 1 or 2 gets the Close caption.
         default: return textProvider.getText(LabelKeys.CLOSE);
      }
   }

   /**
    * Builds one button per label key, with the matching action command and
    * icon (the icons may be null), each sent to the listener.
    */
   protected JButton[] createButtons(Vector labelKeys, Vector icons, Vector commands, ActionListener listener) {
      // labelKeys sets the count. commands, and icons when given, need at least as many elements,
      // and each key must be a Long. This local array hides the field, so these buttons report
      // only to listener and never to actionPerformed here.
      JButton[] buttons = new JButton[labelKeys.size()];
      for (int i = 0; i < buttons.length; i++) {
         buttons[i] = new JButton(textProvider.getText((Long) labelKeys.elementAt(i)));
         if (icons != null) {
            buttons[i].setIcon((Icon) icons.elementAt(i));
         }
         buttons[i].setActionCommand((String) commands.elementAt(i));
         buttons[i].setFocusPainted(false);
         buttons[i].addActionListener(listener);
      }
      return buttons;
   }

   protected void initTabs(JTabbedPane tabs) {
      ThemeManager.applyTheme(tabs);
   }

   /**
    * Gives the dialogs shown inside this one their own contents back.
    */
   public void restoreDialogs() {
   }

   /** Defaults button. */
   public void commit() {
   }

   /** OK button: closes the dialog. */
   public void revert() {
      setVisible(false);
   }

   /** Cancel button: closes the dialog. */
   public void reset() {
      setVisible(false);
   }

   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      // Sources are compared by identity. Unused slots stay null, and clicks from buttons that are
      // not in the array do nothing.
      if (source == buttons[0]) {
         revert();
      } else if (source == buttons[1]) {
         reset();
      } else if (source == buttons[2]) {
         commit();
      } else if (source == buttons[3]) {
         setVisible(false);
      }
   }
}
