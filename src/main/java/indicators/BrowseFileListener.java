/*
 * Handles a browse button by showing a file chooser and writing the absolute path of a chosen
 * regular file into the paired text field. The chooser is created on the first click and reused
 * after that. Only its single extension filter is offered, because the accept-all filter is turned
 * off.
 */
package indicators;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * This listener opens a file chooser dialog. It puts the absolute path to the
 * file in the corresponding text field.
 */
class BrowseFileListener implements ActionListener
{
   JFileChooser fileChooser;
   final JButton browseButton;
   final JTextField pathField;
   final PropertyDialog owner;

   BrowseFileListener(PropertyDialog owner, JButton browseButton,
                      JTextField pathField)
   {
      this.owner = owner;
      this.browseButton = browseButton;
      this.pathField = pathField;
      fileChooser = null;
   }

   public void actionPerformed(ActionEvent ae)
   {
      // Building the chooser once per listener lets later clicks reopen it in the directory last
      // visited.
      if (fileChooser == null)
      {
         fileChooser = new JFileChooser();
         fileChooser.setAcceptAllFileFilterUsed(false);
         fileChooser.setFileFilter(new ExtensionFileFilter(xorDecode(""), 
                    xorDecode("")));
      }

      if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(browseButton))
      {
         File f = fileChooser.getSelectedFile();

         // If the user cancels, or picks something that is not a regular file such as a directory,
         // the field is left unchanged.
         if (f.isFile())
         {
            pathField.setText(f.getAbsolutePath());
            pathField.requestFocus();
         }
      }
   }
   
    /**
     * Returns a copy of the input with each character XORed by one of five fixed keys, picked by
     * its index mod 5. For example, index 6 uses the key from case 1.
     */
    private static String xorDecode(String value) {
        char[] chars = value.toCharArray();
        final int L = chars.length;
        for (int i = 0; i < L; i++) {
            int key = 0;
            switch (i % 5) {
                case 0: key = 5; break;
                case 1: key = 56; break;
                case 2: key = 40; break;
                case 3: key = 13; break;
                default: key = 127; break;  
            }
            chars[i] ^= key;
        }
        return new String(chars);
    }
   
}
