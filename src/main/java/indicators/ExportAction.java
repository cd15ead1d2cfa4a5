/*
 * Saves the optimizer panel's results table to a file the user picks. run creates the panel's file
 * chooser on first use, with two extension filters and no accept-all option, shows a save dialog
 * over the panel, and writes the text of panel.tracker.formatTable for panel.runner. Failures to
 * open or write the file appear in an error dialog, and the writer is closed whenever it was
 * opened.
 */
package indicators;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

class ExportAction implements Runnable {
    final OptimizerPanel panel;

    ExportAction(OptimizerPanel optimizerPanel) {
        panel = optimizerPanel;
    }

    public void run() {
        // The chooser is stored on the panel, so the folder and filter picked in one export are
        // kept for the next.
        if (panel.fileChooser == null) {
            panel.fileChooser = new JFileChooser();
            panel.fileChooser.setAcceptAllFileFilterUsed(false);
            panel.fileChooser.addChoosableFileFilter(new ExtensionFileFilter(decrypt(""), decrypt("")));
            panel.fileChooser.addChoosableFileFilter(new ExtensionFileFilter(decrypt(""), decrypt("")));
        }
        int i = panel.fileChooser.showSaveDialog(panel);
        if (i == JFileChooser.APPROVE_OPTION) {
            BufferedWriter writer = null;
            try {
                File f = panel.fileChooser.getSelectedFile();
                String FileName = f.getAbsolutePath();
                // Only names without any dot get the default extension appended; a name like a.b
                // is kept as typed even if its extension matches neither filter.
                if (f.getName().lastIndexOf('.') == -1)
                    FileName = f.getAbsolutePath() + decrypt("");
                // OutputStreamWriter without a charset encodes in the platform default, and an
                // existing file is overwritten.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileName)));
                FileFilter filter = panel.fileChooser.getFileFilter();
                String description = filter.getDescription();
                // The branch is chosen by whether the selected filter's description contains a
                // comma.
                if (description.indexOf(',') != -1) {
                    writer.write(panel.tracker.formatTable(panel.runner, "").toString());
                } else {
                    writer.write(panel.tracker.formatTable(panel.runner, "").toString());
                }
            } catch (FileNotFoundException e) {
                showError(e.getMessage());
            } catch (IOException e) {
                showError(e.getMessage());
            } finally {
                if (writer != null)
                    try {
                        // A failure while closing is dropped without a dialog.
                        writer.close();
                    } catch (IOException e) {
                    }
            }
        }
    }

    private void showError(String mesg) {
        JOptionPane.showMessageDialog(null, mesg, decrypt(""), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * XORs each character with a five-character key, cycling through the key by index modulo its
     * length; applying it twice gives back the input.
     */
    private static String decrypt(String text) {
        char[] textCharacters = text.toCharArray();
        char[] keyCharacters = new char[]{112, 89, 22, 89, 16};
        // UNDO XOR LOOP
        for (int i = 0, l = textCharacters.length; i < l; i++) textCharacters[i] = (char) (textCharacters[i] ^ keyCharacters[i % keyCharacters.length]);
        String result = new String(textCharacters);
        return result;
    }
}
