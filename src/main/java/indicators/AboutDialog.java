/*
 * Builds the modal About dialog: a single image label fills a panel that is fixed at 350 by 300
 * pixels, with a centred version line placed at absolute coordinates on top of it. A polygon
 * hotspot over the image's bottom strip is handed to LinkHoverHandler together with the configured
 * footer text. Every literal text goes through decode, which XORs each character with a key that
 * repeats every five characters.
 */
package indicators;

import blue.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Polygon;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutDialog extends BaseDialog {

    // default dialog size for this dialog
    static final Dimension DEFAULT_SIZE = new Dimension(350, 300);
    // font style of the version label
    private static final Font labelFont = new Font(decode(""), Font.BOLD, 11);
    // target of the link area on the image
    private static final String footerText = AppConfig.getInstance().getProperty(decode(""));

    /**
     * Constructor
     */
    public AboutDialog(Frame owner) {
        // The dialog is created modal, with an empty title.
        super(owner, "", true);

        // setup content pane
        this.setContentPane(createContentPanel());
        // pack sizes the dialog from the content panel, and PreferredSizePanel always reports
        // DEFAULT_SIZE, so the window is 350 by 300 before it is centred.
        this.pack();
        Util.centerWindow(this);
    }

    /**
     * Create content panel and associated components.
     */
    private JPanel createContentPanel() {
        String imagePath = StringTable.lookup(StringTable.IMAGE_PATH);
        JPanel mainPanel = new PreferredSizePanel(this, new StackingBorderLayout());
        JLabel imageLabel = new JLabel(new ImageIcon(
                getClass().getResource(imagePath + decode(""))));
        // A null layout lets the version label keep the absolute bounds given to it below.
        imageLabel.setLayout(null);

        // The rectangle spans the full 350 pixel width from y 257 to 300, the bottom 43 pixels of
        // the image, and the same handler gets both click and motion events.
        LinkHoverHandler linkHandler = new LinkHoverHandler(
                new Polygon(new int[]{0, 350, 350, 0}, new int[]{257, 257, 300, 300}, 4), footerText);
        imageLabel.addMouseListener(linkHandler);
        imageLabel.addMouseMotionListener(linkHandler);

        // show version info
        String version =
                decode("") +
                        Util.fetchLatestVersion(getClass(), false);
        JLabel versionLabel = new JLabel(version);
        versionLabel.setFont(labelFont);
        versionLabel.setForeground(new Color(0x61, 0x61, 0x61));
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        versionLabel.setVerticalAlignment(SwingConstants.CENTER);
        // The label runs from y 237 to 257, so it ends exactly where the link area starts.
        versionLabel.setBounds(0, 237, 350, 20);
        imageLabel.add(versionLabel);

        // add image label
        mainPanel.add(imageLabel, decode(""));

        return mainPanel;
    }

    /**
     * XOR-based, simple decoding method.
     *
     * @param text The cryptograph.
     * @return String The plaintext.
     */
    private static String decode(String text) {
        char[] characterStream = text.toCharArray();

        int i = 0;

        // The key is chosen by index modulo 5. For example, index 7 gives 7 % 5 = 2 and key 28.
        // Because XOR undoes itself, decoding the result again restores the input.
        for (int length = characterStream.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 27;
                    break;
            }
            characterStream[i] ^= (char) key;
        }

        return new String(characterStream);
    }


}
