/*
 * Runnable that asks for a target file and writes the series of the currently selected entry's
 * output to it. The mode field selects the chooser and format: 0 uses the open chooser and writes
 * trades through resultHelper, and any other value uses the save chooser and writes
 * sourceFormatter's filled template. Both choosers are stored on the owner window, so they are
 * built once and then reused, keeping the last directory and filter between runs. Write errors are
 * shown in a message dialog parented to dialogOwner.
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

/**
 * Shows a save dialog and writes the output of the selected entry
 * to the chosen file.
 */
class SaveChartAction implements Runnable {
    final int mode;
    final MainWindow dialogOwner;
    final MainWindow owner;

    SaveChartAction(MainWindow owner, int mode, MainWindow dialogOwner) {
        this.owner = owner;
        this.mode = mode;
        this.dialogOwner = dialogOwner;
    }

    public void run() {
        // If either chooser is missing, both are rebuilt together. Only registered extension
        // filters are offered, because the accept-all filter is turned off.
        if (owner.openChooser == null || owner.saveChooser == null) {
            owner.openChooser = new JFileChooser();
            owner.openChooser.setAcceptAllFileFilterUsed(false);
            owner.openChooser.addChoosableFileFilter(
                    new ExtensionFileFilter(
                            decode(""), decode("")));
            owner.openChooser.addChoosableFileFilter(
                    new ExtensionFileFilter(
                            decode(""), decode("")));

            owner.saveChooser = new JFileChooser();
            owner.saveChooser.setAcceptAllFileFilterUsed(false);
            owner.saveChooser.addChoosableFileFilter(
                    new ExtensionFileFilter(
                            decode(""), decode("")));
        }

        JFileChooser chooser = mode == 0 ? owner.openChooser : owner.saveChooser;

        // The save dialog is shown in both modes, so the chosen file may be new.
        if (chooser.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
            BufferedWriter out = null;
            // The output is read before the try block, from the entry that the selector currently
            // points at.
            OrderOverlay output = ((SeriesStrategy) owner.entries.get(owner.selector.getSelectedIndex())).getOutput();

            try {
                File file = chooser.getSelectedFile();
                String filename = file.getAbsolutePath();

                // if no extension specified, append default
                if (file.getName().lastIndexOf('.') == -1) {
                    if (mode == 0) {
                        filename = file.getAbsolutePath() + decode("");
                    } else {
                        filename = file.getAbsolutePath() + decode("");
                    }
                }

                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename)));

                if (mode == 0) {
                    // export
                    if (chooser.getFileFilter().getDescription().indexOf(',') != -1) {
                        out.write(
                                owner.resultHelper.formatTrades(output.getSeries(), "").toString());
                    } else {
                        out.write(
                                owner.resultHelper.formatTrades(output.getSeries(), "").toString());
                    }
                } else {
                    // save
                    out.write(owner.sourceFormatter.fillTemplate(output.getSeries()).toString());
                }
            } catch (FileNotFoundException fnfe) {
                showError(fnfe.getMessage());
            } catch (IOException ioe) {
                showError(ioe.getMessage());
            } finally {
                // The writer is closed in finally so the file handle is released even after a
                // failed write, and an error during close is ignored.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Shows an error dialog.
     * @param dialogTitle message text shown in the dialog.
     */
    private void showError(String dialogTitle) {
        JOptionPane.showMessageDialog(
                dialogOwner, dialogTitle, decode(""),
                JOptionPane.ERROR_MESSAGE);
    }

    // XOR-based decoding of obfuscated strings
    private static String decode(String text) {
        // Same five-key XOR cycle as the other decode methods, with different keys. For example,
        // index 6 gives 6 % 5 = 1 and key 98.
        char[] characterStream = text.toCharArray();

        int i = 0;

        for (int length = characterStream.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 46;
                    break;
            }
            characterStream[i] ^= (char) key;
        }

        return new String(characterStream);
    }
}
