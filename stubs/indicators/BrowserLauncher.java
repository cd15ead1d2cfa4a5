/*
 * Stand-in for the host's web browser (indicators.BrowserLauncher): opens a URL in the desktop's
 * browser where java.awt.Desktop can browse, otherwise prints the URL to the standard output.
 */
package indicators;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openUrl(String url) throws IOException {
        if (url != null && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(url));
                return;
            } catch (URISyntaxException e) {
                throw new IOException(e.getMessage());
            }
        }
        System.out.println("open " + url);
    }
}
