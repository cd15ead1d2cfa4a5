/*
 * Menu item that hosts a JButton instead of painting itself. The item has no border, and a
 * StackingBorderLayout places the button inside it. The button carries the given label, action
 * command and listener, so clicks reach the listener as button actions with that command.
 * getButton exposes the button for further setup by callers.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;

public class ButtonMenuItem extends JMenuItem {
    private JButton button;

    public ButtonMenuItem(String label, String command, ActionListener l) {
        super(label);
        setBorder(BorderFactory.createEmptyBorder());
        setBorderPainted(false);
        setLayout(new StackingBorderLayout());

        button = new JButton(label);
        button.setActionCommand(command);
        button.addActionListener(l);
        // The layout constraint is produced by decrypt at run time and is handed to
        // StackingBorderLayout together with the button.
        add(button, decrypt(""));
    }

    public JButton getButton() {
        return button;
    }

    /**
     * Each character is XORed with a key chosen by its index mod 5, so a second call with the
     * result restores the text.
     */
    private static String decrypt(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            int index = i;
            char c = chars[i];
            int key;
            switch(i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 88;
            }

            chars[index] = (char)(c ^ key);
        }

        return new String(chars);
    }
}
