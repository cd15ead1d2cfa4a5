/*
 * Binds Swing controls to one ParamDescriptor, either parsing their text into it with parseAndSet
 * or storing a built value with setPending. Text fields commit on Enter, on focus loss or on each
 * document change; check boxes, radio buttons, combo boxes and color controls commit through item
 * events. When a text field's entry fails to parse, the field is rewritten from model.toText(), so
 * it shows the model's text again. Item events with a null item run the other way and push the
 * model's value back into the control. After dispose the model reference is null, so only
 * focusGained can still run without it.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class ControlListener implements ActionListener, FocusListener, ItemListener, DocumentListener{
  /**
   * The one descriptor every event writes into; it is held until dispose clears it and sets it to
   * null.
   */
  private ParamDescriptor model;

  public ControlListener(ParamDescriptor model){
    this.model = model;
  }

  public void focusGained(FocusEvent e){
    // Selecting all text on entry lets the first keystroke replace the whole value; other sources
    // are ignored here.
    if (e.getSource() instanceof JTextField){
      ((JTextField)e.getSource()).selectAll();
    }
  }

  /**
   * Unlike focusGained, this casts without checking, so it must only be registered on a
   * JTextField; the selection is cleared before the text is committed.
   */
  public void focusLost(FocusEvent e){
    ((JTextField)e.getSource()).select(0, 0);
    String value = ((JTextField)e.getSource()).getText();
    // A failed parse rewrites the field from the model, so the invalid entry is replaced on screen
    // and the model keeps its value.
    try{
      model.parseAndSet(value);
    }catch(ParameterException pe){
      ((JTextField)e.getSource()).setText(model.toText());
    }
  }

  /**
   * Branches are tried in a fixed order: check box, then the DESELECTED return, then the active
   * value's type, then radio button, Color item, ColorButton2, and finally the JComboBox case.
   * Because check boxes are handled first, unchecking one still reaches the model, while every
   * later branch sees only SELECTED events.
   */
  public void itemStateChanged(ItemEvent e){
    if (e.getSource() instanceof JCheckBox){
      //item present: take the check box state
      if (e.getItem()!=null){
        // Check box changes are stored with setPending as a BooleanValue, not parsed through
        // parseAndSet.
        model.setPending(BooleanValue.of(((JCheckBox)e.getSource()).isSelected()));
      }
      //no item: restore the check box from the model
      else{
        ((JCheckBox)e.getSource()).setSelected(((BooleanValue)model.getPendingOrCurrent()).booleanValue());
      }
    }

    else if (e.getStateChange() == ItemEvent.DESELECTED){
      // Radio groups and combo boxes also report the entry that lost selection; returning here
      // keeps those events away from the model.
      return;
    }
    else if (model.getActive() instanceof ChoiceColorValue){
      // The pending value, when present, is the base, so edits to different parts accumulate; each
      // branch builds a new ChoiceColorValue with exactly one of its three parts replaced.
      ChoiceColorValue p = (ChoiceColorValue)model.getPendingOrCurrent();
      if (e.getSource() instanceof Component){
        String name = ((Component)e.getSource()).getName();
        // The part that changes is chosen by the source component's name, and the first comparison
        // that matches wins.
        if (decodeText("").equals(name)){
          model.setPending(new ChoiceColorValue((ChoiceValue)p.getChoice().setValue((String)e.getItem()), p.getColor(), p.getFallback()));
        }
        else if (decodeText("").equals(name)){
          model.setPending(new ChoiceColorValue(p.getChoice(), (ColorProperty)p.getColor().setValue((Color)e.getItem()), p.getFallback()));
        }
        else if (decodeText("").equals(name)){
          model.setPending(new ChoiceColorValue(p.getChoice(), p.getColor(), (ChoiceValue)p.getFallback().setValue((String)e.getItem())));
        }
      }
    }
    else if (model.getActive() instanceof InputsValue){
      // Only an Input[] item updates the model; any other item is dropped.
      Object tmp = e.getItem();
      if (tmp instanceof Input[]){
        model.setPending(new InputsValue((Input[])tmp));
      }
    }
    else if (e.getSource() instanceof JRadioButton){
      if (e.getItem() != null){
        try{
          // The button's component name is the text parsed into the model; a parse error is
          // ignored and the model keeps its value.
          model.parseAndSet(((JRadioButton)e.getSource()).getName());
        }catch(ParameterException pe){}
      }
      else{
        // With a null item the button is reselected only when its name equals the label at the
        // model's index. Example: labels [a, b, c] with index 1 selects only the button named b.
        Vector v = ((ChoiceValue)model.getActive()).getLabels();
        int index = ((ChoiceValue)model.getPendingOrCurrent()).getIndex();
        JRadioButton o = (JRadioButton)e.getSource();
        if (o.getName().equals(v.get(index))){
          o.setSelected(true);
        }
      }
    }
    else if (e.getItem() instanceof Color){
      // The alpha flag is copied from an active ColorProperty; any other active type gets the
      // one-argument constructor.
      if (model.getActive() instanceof ColorProperty){
        model.setPending(new ColorProperty((Color)e.getItem(), ((ColorProperty)model.getActive()).hasAlpha()));
      }
      else model.setPending(new ColorProperty((Color)e.getItem()));
    }
    else if (e.getSource() instanceof ColorButton2){
      // Same rule as the Color-item branch, but the color is read from the button itself.
      if (model.getActive() instanceof ColorProperty){
        model.setPending(new ColorProperty(((ColorButton2)e.getSource()).getColor(), ((ColorProperty)model.getActive()).hasAlpha()));
      }
      else model.setPending(new ColorProperty(((ColorButton2)e.getSource()).getColor()));
    }
    else{
      // Any source reaching this branch is cast to JComboBox; a null item restores the selection
      // from the active choice index, not the pending one.
      if (e.getItem() == null){
        // no item: reselect the active choice
        ((JComboBox)e.getSource()).setSelectedIndex(((ChoiceValue)model.getActive()).getIndex());
      }
      else{
        try{
          // Parse errors are ignored here and the model keeps its previous value.
          model.parseAndSet((String)e.getItem());
        }catch(ParameterException pe){}
      }
    }
  }

  /**
   * Enter commits the same way focusLost does, including restoring the model's text when parsing
   * fails.
   */
  public void actionPerformed(ActionEvent e){
    String value = ((JTextField)e.getSource()).getText();
    try{
      model.parseAndSet(value);
    }catch(ParameterException pe){
      ((JTextField)e.getSource()).setText(model.toText());
    }
  }

  /**
   * Clears the descriptor and drops the reference; listener methods that use the model must not
   * run after this.
   */
  public void dispose(){
    model.clear();
    model = null;
  }

  /********************************************************
   *
   *   DocumentListener implementation
   *
   ********************************************************/
  protected void updateModel(DocumentEvent e){
    // The whole document text is reparsed on every change, not just the changed range, and all
    // three callbacks route here, so attribute-only changes reparse as well. Parse and position
    // errors are ignored until the text parses.
    try{model.parseAndSet(e.getDocument().getText(0, e.getDocument().getLength()));}
    catch(ParameterException pe){}
    catch(BadLocationException ble){}
  }
  public void insertUpdate(DocumentEvent e){
    updateModel(e);
  }
  public void removeUpdate(DocumentEvent e){
    updateModel(e);
  }
  public void changedUpdate(DocumentEvent e){
    updateModel(e);
  }

  /**
   * Returns a string of the same length in which each character is XORed with one of five fixed
   * characters, chosen by its position modulo 5; applying it twice gives back the input.
   */
  private static String decodeText(String text){
    char[] chars = text.toCharArray();
    for (int i=0, length = chars.length; i < length; i++){
      char shift = 0;
      switch (i % 5){
        case 0: shift = 'T'; break;
        case 1: shift = 'M'; break;
        case 2: shift = ':'; break;
        case 3: shift = '5'; break;
        default: shift = (char) 19; break;
      }
      chars[i] = (char)(chars[i] ^ shift);
    }
    return new String(chars);
  }
}
