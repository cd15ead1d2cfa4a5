/*
 * Loads a locale-specific template once and produces a filled copy for each ReportEntry. The
 * constructor reads the template from a classpath resource whose name includes the current locale.
 * render copies it and replaces each placeholder with a value, using fallback text for null fields
 * and for a min or max of -1. Dates are written as day, month and year through one calendar set to
 * a fixed time zone.
 */
package indicators;

import blue.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fills a report template with the values of a report entry.
 */
public class ReportTemplateRenderer
{
   /**
    * Null when no resource was found; render then returns null.
    */
   private StringBuffer template;
   private String zoneId = decode("");
   /**
    * One calendar is shared by every formatDate call, and each call sets its time before reading
    * fields. TimeZone.getTimeZone gives GMT for an ID it does not recognise.
    */
   private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneId));

   public ReportTemplateRenderer()
   {
      InputStream stream = null;
      String lang = Messages.getProvider().getLocaleName();
      // a name left empty by its stripped parts would read the package directory's listing, so it reads as no template
      String name = StringTable.lookup(StringTable.key200) + decode("") + lang + decode("");
      stream = name.length() == 0 ? null : this.getClass().getResourceAsStream(name);
      if(stream != null)
      {
         template = new StringBuffer();
         // InputStreamReader decodes with the platform default charset here.
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
         char[] buf = new char[1024];
         int count = 0;
         try
         {
            // Reads in 1024-character chunks; an IOException stops the loop and keeps whatever was
            // read so far.
            while((count = reader.read(buf)) != -1)
            {
               template.append(buf, 0, count);
            }
         }
         catch(IOException ignored){}
         finally
         {
            try
            {
               // The stream is closed in finally whether or not reading failed.
               stream.close();
            }
            catch(IOException ignored){}
         }
      }
   }

   public StringBuffer render(ReportEntry entry)
   {
      if(template == null)
      {
         return null;
      }
      // Works on a copy, so the stored template keeps its placeholders for the next render.
      StringBuffer content = new StringBuffer(template.toString());
      // A min or max of -1 counts as missing and gets the fallback text.
      replacePlaceholder(content, decode(""), entry.getMinValue() != -1 ? Util.formatNumber(entry.getMinValue()) : decode(""));
      replacePlaceholder(content, decode(""), entry.getMaxValue() != -1 ? Util.formatNumber(entry.getMaxValue()) : decode(""));
      replacePlaceholder(content, decode(""), (entry.getDescription() != null ? entry.getDescription() : decode("")));
      replacePlaceholder(content, decode(""), entry.getTitle() != null ? entry.getTitle() : decode(""));
      replacePlaceholder(content, decode(""), entry.getStartDate() != null ? formatDate(entry.getStartDate()) : decode(""));
      replacePlaceholder(content, decode(""), entry.getEndDate() != null ? formatDate(entry.getEndDate()) : decode(""));
      replacePlaceholder(content, decode(""), entry.getFirstDate() != null ? formatDate(entry.getFirstDate()) : decode(""));
      replacePlaceholder(content, decode(""), entry.getSecondDate() != null ? formatDate(entry.getSecondDate()) : decode(""));
      return content;
   }

   private void replacePlaceholder(StringBuffer modify, String key, String value)
   {
      // Any null argument, or an empty key, leaves the buffer unchanged.
      if((modify == null) || (key == null) || (value == null) || ("".equals(key)))
      {
         return;
      }
      int start = 0, index = -1, count = 0;
      String placeholder = decode("") + key + decode("");
      // start moves past the inserted value, so a value that itself contains the placeholder is
      // not replaced again and the loop ends. Example: replacing a 5-character placeholder at
      // index 10 with a 3-character value resumes the search at 13.
      while((index = modify.indexOf(placeholder, start)) != -1)
      {
         modify.replace(index, index + placeholder.length(), value);
         start = index + value.length();
      }
   }

   private String formatDate(Date date)
   {
      // Calendar.MONTH counts from 0, hence the + 1; day and month go through padTwoDigits, but
      // the year does not.
      calendar.setTime(date);
      return padTwoDigits(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))) + "" + padTwoDigits(String.valueOf(calendar.get(Calendar.MONTH) + 1)) + "" +
             String.valueOf(calendar.get(Calendar.YEAR));
   }

   private String padTwoDigits(String input)
   {
      // Values of two or more characters, such as 12, pass through unchanged; shorter ones, such
      // as 7, get the prefix.
      return input.length() >= 2 ? input : "" + input;
   }
   private static String decode(String value)
   {
      char[] chars = value.toCharArray();
      for(int i = 0, len = chars.length; i < len; i++)
      {
         int key;
         switch(i % 5)
         {
            case 0: key = 0x50; break;
            case 1: key = 0x2c; break;
            case 2: key = 0x61; break;
            case 3: key = 0x0c; break;
            default: key = 0x79; break;
         }
         chars[i] ^= key;
      }
      return new String(chars);
   }
}
