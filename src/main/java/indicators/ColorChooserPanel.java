/*
 * Lays the chooser out in three rows (caption, colour bars, value row) and wires the bars as a
 * listener chain: the saturation field notifies the hue bar, which notifies the alpha bar when
 * there is one, and the last bar in the chain notifies the hex fields and the preview. setColor
 * instead pushes one colour to every part directly, bypassing the chain; ColorButton2 reads the
 * result from the preview's background after OK.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Colour chooser of a colour button's popup: a hue/saturation field, a
 * brightness bar, an optional alpha bar, the hex value fields, a preview and
 * an OK button. A colour picked on the field passes through the bars to the
 * fields and the preview.
 */
public class ColorChooserPanel extends JComponent {

   private JLabel captionLabel;
   private JPanel mainPanel;
   private SaturationBrightnessPanel saturationBar;
   private HueSlider hueBar;
   private AlphaSlider alphaBar;
   private HexColorInput valueFields;
   private JPanel buttonPanel;
   private JLabel spacerLabel;
   private ColorSwatch2 preview;
   private JButton okButton;

   public ColorChooserPanel(Color initial, String title, boolean hasAlpha) {
      setLayout(new BorderLayout(0, 4));

      captionLabel = new JLabel(title);
      saturationBar = new SaturationBrightnessPanel(initial);
      hueBar = new HueSlider(initial);
      valueFields = new HexColorInput(this, hasAlpha);
      preview = new ColorSwatch2(initial, hasAlpha);
      spacerLabel = new JLabel(" ");
      // The text comes from the look-and-feel defaults, so it matches the OK text of standard
      // option panes.
      okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
      okButton.setFocusPainted(false);

      mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
      mainPanel.add(saturationBar);
      mainPanel.add(hueBar);

      // The end of the chain depends on hasAlpha: with alpha, the fields and preview listen to the
      // alpha bar so its value is included; without it they listen to the hue bar.
      saturationBar.addItemListener(hueBar);
      if (hasAlpha) {
         alphaBar = new AlphaSlider(initial);
         mainPanel.add(alphaBar);
         hueBar.addItemListener(alphaBar);
         alphaBar.addItemListener(valueFields);
         alphaBar.addItemListener(preview);
      } else {
         hueBar.addItemListener(valueFields);
         hueBar.addItemListener(preview);
      }

      buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
      buttonPanel.add(valueFields.getHexField());
      if (hasAlpha) {
         buttonPanel.add(valueFields.getAlphaField());
      }
      buttonPanel.add(preview);
      buttonPanel.add(spacerLabel);
      buttonPanel.add(okButton);

      add(captionLabel, BorderLayout.NORTH);
      add(mainPanel, BorderLayout.CENTER);
      add(buttonPanel, BorderLayout.SOUTH);

      // Runs last, once every part exists, so the hex fields show the initial colour too.
      setColor(initial);
   }

   /**
    * Shows the colour on every part of the chooser.
    */
   public void setColor(Color c) {
      valueFields.setColor(c);
      saturationBar.setColor(c);
      hueBar.setColor(c);
      // alphaBar exists only when the panel was built with hasAlpha.
      if (alphaBar != null) {
         alphaBar.setColor(c);
      }
      preview.setBackground(c);
   }

   public JComponent getMainPanel() {
      return mainPanel;
   }

   public JComponent getHueBar() {
      return hueBar;
   }

   public JComponent getSaturationBar() {
      return saturationBar;
   }

   /**
    * Returns null when the panel was built without alpha.
    */
   public JComponent getAlphaBar() {
      return alphaBar;
   }

   public JLabel getCaptionLabel() {
      return captionLabel;
   }

   public JLabel getSpacerLabel() {
      return spacerLabel;
   }

   public HexColorInput getValueFields() {
      return valueFields;
   }

   public JComponent getButtonPanel() {
      return buttonPanel;
   }

   public JLabel getPreview() {
      return preview;
   }

   public JButton getOkButton() {
      return okButton;
   }
}
