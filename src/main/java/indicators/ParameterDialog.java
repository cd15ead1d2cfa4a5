/*
 * Builds a modal dialog with one editing control per ParamDescriptor, choosing the kind of control
 * from the type of each descriptor's active value, and keeps controls and values in step.
 * buildComponents must run first: its components list is indexed like the items, and
 * refreshComponents and dispose rely on that. Subclasses lay the controls out in createInputPanel
 * and decide in collectItem and saveItems what is kept. Each button commits, resets or discards
 * pending values, and refreshComponents then pushes the resulting values back into the controls;
 * dispose detaches the listeners recorded per control before clearing every list.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.interpreter.common.Input;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class ParameterDialog extends BaseDialog {

  /**
   * ParamDescriptor entries. buildComponents and refreshComponents read them through getItems, but
   * actionPerformed walks this field directly, so an override of getItems must return the same
   * items.
   */
  protected Vector items;
  protected Color labelColor = new Color(0xCCCCCC);

  /**
   * Gets labels for choice, boolean and text controls, and null for the panel-style controls;
   * color and CsvIntValue labels go to secondaryLabels instead, so neither list lines up
   * index-for-index with components.
   */
  protected Vector primaryLabels;
  protected Vector secondaryLabels;

  /**
   * One control per item, in item order; refreshComponents casts element i by the type of item i,
   * so both orders must match.
   */
  protected Vector components;
  protected JPanel buttonPanel;
  private Container container;

  /**
   * Maps each control to the exact ControlListener it was given, so dispose can remove that same
   * instance.
   */
  private Map listeners = new HashMap();
  /**
   * Holds only the listener made for the last item built.
   */
  private ControlListener listener;

  public ParameterDialog(Frame owner) {
	super(owner);
  }

  public ParameterDialog(Frame parent, String title, boolean modal) {
	super(parent,title,modal);
  }

  protected void buildComponents() {

    components = new Vector();
    primaryLabels = new Vector();
    secondaryLabels = new Vector();
    Vector vector = getItems();

    for (int i=0; i<vector.size(); i++) {
      // A fresh listener per item, bound to that item's descriptor, so edits in a control reach
      // only its own parameter.
      listener = new ControlListener((ParamDescriptor) vector.elementAt(i));
      ParamDescriptor param = (ParamDescriptor) vector.elementAt(i);
      ValueHolder value = param.getActive();
      // Built for every item; the ChoiceColorValue, DeviceValue and InputsValue branches don't use
      // it and add null to primaryLabels instead.
      JLabel label = createLabel(param.getKey(), JLabel.RIGHT);

      // The first matching type wins; any value type not tested below falls through to a
      // four-column text field seeded with toString().
      if (value instanceof ChoiceValue) {
        JComboBox jcb = createChoiceCombo((ChoiceValue)value);
        jcb.setOpaque(false);
        jcb.setName(xorString(""));
        jcb.addItemListener(listener);
        components.addElement(jcb);
        primaryLabels.addElement(label);
        listeners.put(jcb, listener);
      } else if (value instanceof ColorProperty) {
        ColorButton2 cb = createColorChooser(((Color)((ColorProperty) value).getValue()), ((ColorProperty) value).hasAlpha());
        cb.setName(xorString(""));
        cb.addItemListener(listener);
        components.addElement(cb);
        secondaryLabels.addElement(label);
        listeners.put(cb, listener);
      } else if (value instanceof CsvIntValue) {
	    JComboBox jcb = createColorCombo();
	    jcb.setName(xorString(""));
	    // The stored Integer is used as the index into the four entries from createColorCombo, so
	    // it must lie in -1..3; any other value makes setSelectedIndex throw
	    // IllegalArgumentException.
	    jcb.setSelectedIndex(((Integer)((CsvIntValue) value).getValue()).intValue());
	    jcb.addItemListener(listener);
	    components.addElement(jcb);
	    secondaryLabels.addElement(label);
	    listeners.put(jcb, listener);
      } else if (value instanceof BooleanValue) {
        JCheckBox checkBox = createCheckBox((BooleanValue)value);
        checkBox.setName(xorString(""));
        checkBox.addItemListener(listener);
        components.addElement(checkBox);
        primaryLabels.addElement(label);
        listeners.put(checkBox, listener);
	  } else if (value instanceof ChoiceColorValue) {
		// Groups the choice, color and fallback controls in one titled panel. All three share this
		// item's listener, and only the panel goes into components, with a null label.
		JPanel  panel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
		panel.setBorder(BorderFactory.createTitledBorder(param.getKey()));
		panel.setName(xorString(""));
		ChoiceColorValue cc = (ChoiceColorValue) value;

		JComboBox choices = createChoiceCombo(cc.getChoice());
		choices.setName(xorString(""));

		ColorProperty cv = cc.getColor();
		ColorButton2 colorback = createColorChooser(cv.getColor(), cv.hasAlpha());
		colorback.setName(xorString(""));

		JComboBox choices2 = createChoiceCombo(cc.getFallback());
		choices2.setName(xorString(""));

		panel.add(new JLabel(textProvider.getText(LabelKeys.CHOICE_LABEL)));
		panel.add(choices);
		panel.add(new JLabel(textProvider.getText(LabelKeys.COLOR_LABEL)));
		panel.add(colorback);
		panel.add(new JLabel(textProvider.getText(LabelKeys.FALLBACK_LABEL)));
		panel.add(choices2);
		choices.addItemListener(listener);
		colorback.addItemListener(listener);
		choices2.addItemListener(listener);

		listeners.put(choices, listener);
		listeners.put(colorback, listener);
		listeners.put(choices2, listener);

		components.addElement(panel);
		primaryLabels.addElement(null);

      } else if (value instanceof DeviceValue) {

		// The control is seeded from the value's IntPair and is replaced wholesale in
		// refreshComponents through setValue.
		IntSettingPanel isp = new IntSettingPanel((IntPair)((DeviceValue) value).getValue());
		isp.setName(xorString(""));
		isp.addItemListener(listener);
		components.addElement(isp);
		primaryLabels.addElement(null);

		listeners.put(isp, listener);
      } else if (value instanceof InputsValue) {

		InputTablePane itp = new InputTablePane((Input[]) ((InputsValue) value).getValue());
		itp.setName(xorString(""));
		itp.addItemListener(listener);
		components.addElement(itp);
		primaryLabels.addElement(null);

		listeners.put(itp, listener);
      } else {
        // Enter fires the ActionListener and leaving the field fires the FocusListener; both are
        // the same listener, so either event reaches this item.
        JTextField field = new JTextField(value.toString(), 4);
        field.setName(xorString(""));
        field.addActionListener(listener);
        field.addFocusListener(listener);
        components.addElement(field);
        primaryLabels.addElement(label);
        listeners.put(field, listener);
      }

    }

  }

  /**
   * Pushes each item's active value back into its control, casting components element i by the
   * same type tests buildComponents used. If the two lists fall out of step, a cast throws
   * ClassCastException.
   */
  protected void refreshComponents() {
    Vector vector = getItems();
    for (int i=0; i<vector.size(); i++) {
      ParamDescriptor param = (ParamDescriptor) vector.elementAt(i);
      ValueHolder value = param.getActive();

      if (value instanceof ChoiceColorValue) {
		ChoiceColorValue cc = (ChoiceColorValue) value;
		JPanel panel = (JPanel) components.elementAt(i);
		// Walks the panel's children and picks each sub-control by its name; the plain labels in
		// the panel have no name set and match none of the tests.
		for (int j=0; j<panel.getComponentCount(); j++) {
		  Component comp = (Component) panel.getComponent(j);
		  String name = comp.getName();
		  if (xorString("").equals(name)) {
			((JComboBox)comp).setSelectedIndex(cc.getChoice().getIndex());
		  } else if (xorString("").equals(name)) {
			((ColorButton2) comp).setSelectedColor(cc.getColor().getColor());
		  } else if (xorString("").equals(name)) {
			((JComboBox)comp).setSelectedIndex(cc.getFallback().getIndex());
		  }
		}
      } else if (value instanceof DeviceValue) {

		DeviceValue dev = (DeviceValue) value;
		IntSettingPanel isp = (IntSettingPanel) components.elementAt(i);
		isp.setValue((IntPair) dev.getValue());
      } else if (value instanceof InputsValue) {

		InputsValue itv = (InputsValue) value;
		InputTablePane itp = (InputTablePane) components.elementAt(i);
		// Passes the result of Input.cloneInputsArray to the pane, not the held array itself.
		itp.setInputs(Input.cloneInputsArray((Input[]) itv.getValue()));
      } else if (value instanceof ChoiceValue) {
        ((JComboBox)components.elementAt(i)).setSelectedIndex(((ChoiceValue) value).getIndex());
      } else if (value instanceof ColorProperty) {
        ((ColorButton2) components.elementAt(i)).setSelectedColor(((Color)((ColorProperty) value).getValue()));
      } else if (value instanceof BooleanValue) {
		((JCheckBox)components.elementAt(i)).setSelected(((BooleanValue) value).booleanValue());
      } else if (value instanceof CsvIntValue) {
		((JComboBox)components.elementAt(i)).setSelectedIndex(((Integer)((CsvIntValue) value).getValue()).intValue());
      } else {
        ((JTextField)components.elementAt(i)).setText(value.toString());
      }
    }
  }

  /**
   * Packs and centers the dialog but leaves it hidden, so a later setVisible(true) shows it at its
   * final size and place. Being modal, that call then blocks its caller until the dialog is hidden
   * again.
   */
  protected void showDialog() {
	JPanel contentPane = new JPanel(new StackingBorderLayout(10,20));
	contentPane.setOpaque(false);
    buttonPanel = new JPanel(new StackingBorderLayout());
	buttonPanel.setOpaque(false);

    buttonPanel.add(createButtonBar(new int[]{2, 0, 1, 3}),xorString(""));

    contentPane.add(createInputPanel(),xorString(""));
    contentPane.add(buttonPanel,xorString(""));
    setContentPane(contentPane);
    pack();
    setResizable(false);
    setModal(true);

    Util.centerWindow(this);
    setVisible(false);

  }

  public abstract JComponent createInputPanel();


  protected ColorButton2 createColorChooser(Color defaultColor, boolean hasAlpha) {
	ColorButton2 cb =
	  new ColorButton2(defaultColor,Messages.getProvider().getText(LabelKeys.COLOR_CHOOSER_TITLE), hasAlpha);
    ThemeManager.applyThemeRecursively(cb.getPopup());

    return cb;
  }

  /**
   * Adds four entries, each the text of black's RGB int followed by the index; with getRGB() equal
   * to -16777216, index 2 gives "-167772162".
   */
  protected JComboBox createColorCombo() {
	JComboBox jcb = new JComboBox();
	jcb.setRenderer(new ColorListCellRenderer());

	for (int i=0; i<4; i++) {
	  jcb.addItem(String.valueOf(Color.black.getRGB())+""+String.valueOf(i));
	}

    return jcb;
  }

  protected Vector getItems() {
	return items;
  }

  /**
   * Every button press that doesn't return early ends in refreshComponents, so controls show the
   * values left after commit, reset or discard. A source matching no button still triggers that
   * refresh.
   */
  @Override
  public void actionPerformed(ActionEvent ev) {
    String cmd = ev.getActionCommand();

    if (xorString("").equals(cmd)) {
      return;
    }

    if (ev.getSource() == buttons[0]) {
      java.util.Vector valuesVector = new java.util.Vector();
      Enumeration e = items.elements();
      ParamDescriptor parameter;

      while (e.hasMoreElements()) {
        parameter = (ParamDescriptor) e.nextElement();
        // Pending edits are committed before collectItem runs, so the vector passed to saveItems
        // holds the committed values.
        parameter.commitPending();
        collectItem(valuesVector, parameter);
      }

      saveItems(valuesVector);

      setVisible(false);
    }

    // Resets every item to its default and saves, but leaves the dialog open; the final refresh
    // then shows the defaults.
    if (ev.getSource() == buttons[2]) {
      java.util.Vector valuesVector = new java.util.Vector();

      Enumeration e = items.elements();
      ParamDescriptor parameter;

      while (e.hasMoreElements()) {
        parameter = (ParamDescriptor) e.nextElement();
        parameter.resetToDefault();
        collectItem(valuesVector, parameter);
      }

      saveItems(valuesVector);
    }

    if (ev.getSource() == buttons[3]) {
      Vector valueVector = new Vector();
      Enumeration e = items.elements();
      ParamDescriptor parameter;

      while (e.hasMoreElements()) {
        parameter = (ParamDescriptor) e.nextElement();
        parameter.commitPending();
        collectItem(valueVector, parameter);
      }

      saveItems(valueVector);
      setVisible(false);
    }

    // Drops pending edits without saving, so the items keep their last committed values.
    if (ev.getSource() == buttons[1]) {
      java.util.Enumeration e = items.elements();
      while (e.hasMoreElements()) {
        ParamDescriptor parameter = (ParamDescriptor) e.nextElement();
        parameter.discardPending();
      }
      setVisible(false);
    }

    refreshComponents();
  }

  public abstract void saveItems(Vector valueVector);

  public abstract void collectItem(Vector valueVector, ParamDescriptor parameter);

  @Override
  public void dispose() {

	// Each removal looks up the listener stored under that control, the same instance added in
	// buildComponents.
	if (components!=null) {
	  for (int count = 0; count<components.size(); count++) {
		if (components.get(count) instanceof JComboBox) {
		  final JComboBox jcb = (JComboBox) components.get(count);
		  jcb.removeItemListener((ItemListener)listeners.get(jcb));
		} else if (components.get(count) instanceof JCheckBox) {
		  final JCheckBox cb = (JCheckBox) components.get(count);
		  cb.removeItemListener((ItemListener)listeners.get(cb));
		} else if (components.get(count) instanceof ColorButton2) {
		  final ColorButton2 cb = (ColorButton2) components.get(count);
		  cb.removeItemListener((ItemListener)listeners.get(cb));
		} else if (components.get(count) instanceof JTextField) {
		  final JTextField jtf = (JTextField) components.get(count);
		  jtf.removeActionListener((ActionListener)listeners.get(jtf));
		  jtf.removeFocusListener((FocusListener) listeners.get(jtf));
		} else if (components.get(count) instanceof IntSettingPanel) {
		  final IntSettingPanel isp = (IntSettingPanel) components.get(count);
		  isp.removeItemListener((ItemListener)listeners.get(isp));
		} else if (components.get(count) instanceof InputTablePane) {
		  final InputTablePane itp = (InputTablePane) components.get(count);
		  itp.removeItemListener((ItemListener)listeners.get(itp));
		}
	  }
	  components.clear();
	}
	// After dispose these lists are null, so refreshComponents and the button handler can no
	// longer run on this instance.
	components = null;

	if (items != null) {
	  items.clear();
	}
	items = null;

	if (listeners != null) {
	  listeners.clear();
	}
	listeners = null;

	if (container != null) {
	  container.removeAll();
	  container = null;
	}

	if (primaryLabels != null) {
	  primaryLabels.clear();
	}
	primaryLabels = null;

	if (secondaryLabels != null) {
	  secondaryLabels.clear();
	}
	secondaryLabels = null;

	listener = null;

	// Detaches all child components before the window's own dispose.
	removeAll();
	super.dispose();
  }

  /**
   * XORs each character with a key that repeats every five positions, so position 6 uses the same
   * key as position 1 because 6 % 5 == 1. The output has the input's length, and applying the
   * function twice restores the input.
   */
  private static String xorString(String str) {
	final char [] chars = str.toCharArray();
	final int size = chars.length;
	for (int count = 0; count<size; count++) {
	  final int k;
	  switch (count % 5) {
		case 0 : k = 'r'; break;
		case 1 : k = '@'; break;
		case 2 : k = 0x0b; break;
		case 3 : k = 0x07; break;
		default : k = '!'; break;
	  }
	  chars[count] = (char) (chars[count] ^ k);
	}
	return new String(chars);
  }
}
