/*
 * Presents a ReportEntry as formatted text in a read-only editor pane inside a scroll pane. The
 * constructor sets up the dialog and creates one ReportTemplateRenderer, which loads its template
 * once. showReport then renders each entry with that renderer and shows the result from the top.
 */
package indicators;

import blue.util.Util;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * A modal, fixed-size dialog that shows a rendered report.
 */
public class ReportDialog extends JDialog
{
   /**
    * Size in pixels, applied in the constructor with resizing turned off.
    */
   private int width = 280;
   private int height = 198;
   private JEditorPane editorPane;
   private ReportTemplateRenderer formatter;

   public ReportDialog(Frame frame)
   {
      super(frame, true);
      setModal(true);
      // Closing hides the dialog rather than disposing it, so it can be shown again with another
      // report.
      setDefaultCloseOperation(HIDE_ON_CLOSE);
      setSize(width, height);
      setResizable(false);
      editorPane = new JEditorPane();
      editorPane.setEditable(false);
      editorPane.setContentType(decode(""));
      editorPane.setAutoscrolls(false);
      JScrollPane scroller = new JScrollPane(editorPane);
      scroller.setAutoscrolls(false);
      getContentPane().add(scroller);
      formatter = new ReportTemplateRenderer();
      // Centering runs after setSize, so it uses the final dimensions.
      Util.centerWindow(this);
   }

   public void showReport(ReportEntry entry)
   {
      StringBuffer buffer = formatter.render(entry);
      // without its (hidden) template the renderer gives no text
      editorPane.setText(buffer == null ? "" : buffer.toString());
      // Moving the caret to the start makes a long report open scrolled to the top.
      editorPane.setCaretPosition(0);
   }
   /**
    * XORs characters with a five-key cycle chosen by position; applying it twice restores the
    * input.
    */
   private static String decode(String value)
   {
      char[] chars = value.toCharArray();
      for(int i = 0, len = chars.length; i < len; i++)
      {
         int key;
         switch(i % 5)
         {
            case 0: key = 0x5d; break;
            case 1: key = 0x23; break;
            case 2: key = 0x6c; break;
            case 3: key = 0x5b; break;
            default: key = 0x4d; break;
         }
         chars[i] ^= key;
      }
      return new String(chars);
   }
}
