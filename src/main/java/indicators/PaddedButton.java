/*
 * Button whose insets are always 1 pixel at the top, 10 on each side and 3 at the bottom, whatever
 * its border.
 */
package indicators;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Button with fixed padding around its label.
 */
class PaddedButton extends JButton
{
   final PropertyDialog owner;

   PaddedButton(PropertyDialog owner, String label)
   {
      super(label);
      this.owner = owner;
   }

   @Override
   public Insets getInsets()
   {
      return new Insets(1, 10, 3, 10);
   }
}
