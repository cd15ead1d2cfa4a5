/*
 * Loads a locale-specific report template from the class path once, when the object is built, and
 * fills copies of it with trade statistics. fillTemplate builds three TradeStatistics for the
 * strategy, one per direction value. fillStats then replaces each placeholder key, built from a
 * direction prefix, a statistic name and a suffix, with that statistic formatted by the shared
 * DecimalFormat. replaceAll does each substitution in place, and unscramble produces the key
 * fragments. The template and number format are set together in the constructor and stay null when
 * the resource is not found, which fillTemplate checks before any filling.
 */
package indicators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

/**
 * ReportTemplate - handles loading and filling report templates with trade statistics
 */
public class ReportTemplate {
    
    /**
     * Raw template text as read; fillTemplate only copies it, so one instance can fill any number
     * of reports.
     */
    private StringBuffer template;
    /**
     * Shared formatter for every statistic except the two bar averages; it is created only
     * alongside template, so it is null exactly when template is.
     */
    private DecimalFormat decimalFormat;
    
    public ReportTemplate() {
        // The locale name becomes part of the resource path, so each language reads its own
        // template file.
        String localeName = Messages.getProvider().getLocaleName();
        
        // Load template from resource file; a name left empty by its stripped parts would read the
        // package directory's listing, so it reads as no template
        String name = StringTable.lookup(StringTable.key200) + unscramble("") + localeName + unscramble("");
        InputStream is = name.length() == 0 ? null : getClass().getResourceAsStream(name);
        
        if (is != null) {
            // Read template content
            template = new StringBuffer();
            decimalFormat = new DecimalFormat(unscramble(""));
            
            // InputStreamReader without a charset decodes with the platform default, so the
            // template bytes must be in that encoding to read correctly.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            char[] chunk = new char[1024];
            int read;
            
            try {
                // Reads up to 1024 chars per call and appends only the count actually read, so a
                // short final chunk adds no stale characters from the previous pass.
                while ((read = reader.read(chunk)) != -1) {
                    template.append(chunk, 0, read);
                }
            } catch (IOException e) {
                // Ignore
            } finally {
                // On a read error the text appended so far is kept as the template; the stream is
                // closed in every case.
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * Fill template with statistics for a strategy
     */
    public StringBuffer fillTemplate(StrategyBase strategy) {
        // No template was loaded: an empty buffer is returned and no statistics are computed.
        if (template == null) {
            return new StringBuffer();
        }
        
        // Works on a copy so the placeholders in the stored template survive for later calls.
        StringBuffer result = new StringBuffer(template.toString());
        
        // Create statistics for each direction filter (0, -1, 1)
        TradeStatistics allStats = new TradeStatistics(strategy, (byte)0);
        TradeStatistics shortStats = new TradeStatistics(strategy, (byte)-1);
        TradeStatistics longStats = new TradeStatistics(strategy, (byte)1);
        
        // Fill in statistics
        fillStats(result, allStats, 0);
        // The three passes run in sequence on the same buffer; a key replaced by an earlier pass
        // is no longer there for a later one.
        fillStats(result, shortStats, -1);
        fillStats(result, longStats, 1);
        
        return result;
    }
    
    /**
     * Fill statistics for a specific direction
     */
    private void fillStats(StringBuffer sb, TradeStatistics stats, int direction) {
        // The key is built in one reused buffer: direction prefix, then statistic name, then the
        // shared suffix.
        StringBuffer prefix = new StringBuffer(unscramble(""));
        String suffix = unscramble("");
        
        // Direction prefix based on trade direction
        switch (direction) {
            // 1 and -1 pick their own prefixes; 0 and any other value fall to the default.
            case 1:
                prefix.append(unscramble(""));
                break;
            case -1:
                prefix.append(unscramble(""));
                break;
            default:
                prefix.append(unscramble(""));
                break;
        }
        
        // Length after the direction part; each block below truncates back to it, so the next
        // statistic name starts right after the prefix instead of after the previous key.
        int prefixLen = prefix.length();
        
        // Fill all statistics
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getNetProfit()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getGrossProfit()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getOpenProfit()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getGrossLoss()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getTradeCount()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getWinCount()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getWinRate()) + "");
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getLossCount()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getMaxProfit()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getAverageWin()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getPayoffRatio()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getMaxLoss()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getAverageLoss()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getAverageTrade()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getMaxConsecutiveWins()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        // Average bars held is rounded to a whole number with Math.round instead of going through
        // the shared DecimalFormat, e.g. 3.5 becomes 4 and 3.4 becomes 3.
        replaceAll(sb, prefix.toString(), String.valueOf(Math.round(stats.getAverageWinBars())));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getMaxConsecutiveLosses()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        // Same rounding as the average win bars above.
        replaceAll(sb, prefix.toString(), String.valueOf(Math.round(stats.getAverageLossBars())));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getMaxDrawdown()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getMaxDrawdownAbs()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getExpectancyRatio()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getMaxQuantity()));
        prefix.setLength(prefixLen);
        
        prefix.append(unscramble(""));
        prefix.append(suffix);
        // Last statistic, so the buffer is not truncated again; it is dropped when the method
        // returns.
        replaceAll(sb, prefix.toString(), decimalFormat.format(stats.getCumulativeNetPercent()) + "");
    }
    
    /**
     * Replace all occurrences of old with new in StringBuffer
     */
    public void replaceAll(StringBuffer sb, String old, String new_) {
        // An empty search string would match at every position, and with an empty replacement the
        // loop below would never end, so it is rejected up front.
        if (sb == null || old == null || new_ == null || "".equals(old)) {
            return;
        }
        
        int index;
        int start = 0;
        // Example: "a{X}b{X}" with old "{X}" and new "1": first match at 1 gives "a1b{X}" and
        // start 2, next match at 3 gives "a1b1" and start 4, then indexOf returns -1.
        while ((index = sb.indexOf(old, start)) != -1) {
            sb.replace(index, index + old.length(), new_);
            // Searching resumes after the inserted text, so a replacement that contains the search
            // string, such as x replaced by xx, is not matched again and cannot loop.
            start = index + new_.length();
        }
    }
    
    /**
     * Decode obfuscated string
     */
    private static String unscramble(String str) {
        // XORs each char with one of five fixed keys chosen by its position modulo 5; XOR is its
        // own inverse, so passing the output through again restores the input, and the result
        // always has the input's length.
        char[] chars = str.toCharArray();
        int len = chars.length;
        
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            char xorKey;
            
            switch (i % 5) {
                case 0:
                    xorKey = 'B';
                    break;
                case 1:
                    xorKey = 'M';
                    break;
                case 2:
                    xorKey = '=';
                    break;
                case 3:
                    xorKey = 0x04;
                    break;
                default:
                    xorKey = ';';
                    break;
            }
            
            chars[i] = (char)(c ^ xorKey);
        }
        
        return new String(chars);
    }
}
