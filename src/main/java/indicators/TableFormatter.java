package indicators;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * TableFormatter - formats data tables with proper decimal separators
 * Uses locale-appropriate decimal separator (Italian comma vs US period)
 */
public class TableFormatter {
    private NumberFormat italianFormat; // Italian locale format (comma decimal separator)
    private NumberFormat usFormat;      // US locale format (period decimal separator)
    
    /**
     * Constructor initializes number formats for different locales
     */
    public TableFormatter() {
        italianFormat = new DecimalFormat(unscramble(""), 
            new DecimalFormatSymbols(Locale.ITALY));
        usFormat = new DecimalFormat(unscramble(""), 
            new DecimalFormatSymbols(Locale.US));
            
        // Disable grouping separators for all formatters
        italianFormat.setGroupingUsed(false);
        usFormat.setGroupingUsed(false);
    }
    
    /**
     * Format table data into a StringBuffer with proper separators
     * Uses locale-specific decimal separators
     */
    public StringBuffer formatTable(SweepRunner sweep, String language) {
        String separator = "";
        NumberFormat formatter;
        
        // Select formatter based on language
        if ("".equals(language)) {
            formatter = italianFormat;
            separator = "";
        } else {
            formatter = usFormat;
            separator = "";
        }
        
        Vector rows = sweep.getResults();
        Vector headers = sweep.getHeaders();
        
        StringBuffer buffer = new StringBuffer();
        
        // Add headers
        for (int i = 0; i < headers.size(); i++) {
            buffer.append((String)headers.get(i)).append(separator);
        }
        buffer.append(unscramble(""));
        
        // Add data rows
        for (int row = 0; row < rows.size(); row++) {
            Vector rowData = (Vector)rows.get(row);
            for (int col = 0; col < rowData.size(); col++) {
                Object value = rowData.get(col);
                if (value instanceof String) {
                    buffer.append(value).append(separator);
                } else {
                    buffer.append(formatter.format(value)).append(separator);
                }
            }
            buffer.append(unscramble(""));
        }
        
        return buffer;
    }
    
    /**
     * Decode obfuscated string
     */
    private static String unscramble(String str) {
        char[] chars = str.toCharArray();
        int len = chars.length;
        
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            char xorKey;
            
            switch (i % 5) {
                case 0:
                    xorKey = 'x';
                    break;
                case 1:
                    xorKey = 'V';
                    break;
                case 2:
                    xorKey = 'x';
                    break;
                case 3:
                    xorKey = 0x1d; // 29
                    break;
                default:
                    xorKey = 'N';
                    break;
            }
            
            chars[i] = (char)(c ^ xorKey);
        }
        
        return new String(chars);
    }
}
