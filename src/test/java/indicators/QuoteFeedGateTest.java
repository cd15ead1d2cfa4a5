package indicators;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;

import com.ixrilio.bean.data.Quote;

public class QuoteFeedGateTest {

    private static List published(String sourceName) {
        final List seen = new ArrayList();
        QuoteFeed feed = new QuoteFeed(sourceName);
        feed.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                seen.add(arg);
            }
        });
        feed.setInstrument("SYM", "EXCH", "Name", 2);
        feed.publishQuotes(60, new Quote[0]);
        feed.publishQuote(null);
        return seen;
    }

    @Test
    public void refusedLicenceDropsEveryQuote() {
        assertEquals(0, published("refused-by-licence-server").size());
    }

    @Test
    public void grantedSourcePublishesHistoryAndQuotes() {
        LicenceGrant.grant("quote-feed-test");
        assertEquals(2, published("quote-feed-test").size());
    }
}
