/*
 * Static helpers for a Swing application: shared cursors, fonts and time zones built once at class
 * load, number formatting whose decimal precision depends on magnitude, lookup tables that map
 * integer ids to Long keys and period codes to seconds, low-priority image-writing threads, URL
 * and file readers, and recursive key-listener wiring. Built-in text passes through the private
 * xorDecode, which XORs each character with a key that repeats every five positions. Static fields
 * initialize in declaration order, so every field that calls a static method depends on what is
 * declared above it. The ThreadLocal formats give each thread its own NumberFormat instance, which
 * matters because numberFormatFor changes the fraction digits of its format on every call.
 */
package blue.util;

import indicators.LabelKeys;
import indicators.RsaBlockDecoder;
import indicators.RsaKey;
import indicators.ByteData;
import indicators.StringTable;
import indicators.JpegWriterThread;
import indicators.Fraction4Format;
import indicators.Fraction5Format;
import indicators.BmpWriterThread;
import indicators.EncodedWriterThread;
import indicators.PrintThread;
import indicators.DefaultNumberFormat;
import indicators.Fraction0Format;
import indicators.Fraction1Format;
import indicators.Fraction2Format;
import indicators.Fraction3Format;

import com.ixrilio.bean.data.Quote;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.util.TimeZone;

import javax.swing.ImageIcon;

import org.gjt.sp.jedit.jEdit;

public class Util
{

   // must be initialized before customCursor, which loads its image through it
   private static Util instance = new Util();

   public final static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

   public final static Cursor crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);

   public final static Cursor northResizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);

   public final static Cursor eastResizeCursor = new Cursor(Cursor.E_RESIZE_CURSOR);

   public final static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

   public final static Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);

   /**
    * Built during static initialization by loadCustomCursor, so it relies on instance being
    * assigned above it; moving this field above instance would make loadCustomCursor dereference a
    * null instance.
    */
   public final static Cursor customCursor = Util.loadCustomCursor();

   /**
    * These three text constants and every font family and time zone id below are decoded once, at
    * class load, by xorDecode.
    */
   public final static String firstEncodedText = new String(
      Util.xorDecode(""));

   public final static String secondEncodedText = new String(
      Util.xorDecode(""));

   public final static String thirdEncodedText = new String(
      Util.xorDecode(""));

   /**
    * Every font shares the same kind of decoded family name and differs only in style and point
    * size.
    */
   public final static Font smallFont = new Font(Util.xorDecode(""),
                                                 Font.PLAIN, 9);

   public final static Font mediumFont = new Font(Util.xorDecode(""),
                                                  Font.PLAIN, 10);

   public final static Font baseFont = new Font(Util.xorDecode(""),
                                                Font.PLAIN, // font style
                                                11); // font size

   public final static Font boldFont = new Font(Util.xorDecode(""),
                                                Font.BOLD, 11);

   public final static Font boldBaseFont = new Font(Util.xorDecode(""),
                                                    Font.BOLD, 11);

   public final static Font largeFont = new Font(Util.xorDecode(""),
                                                 Font.PLAIN, 12);

   public final static Font headerFont = new Font(Util.xorDecode(""),
                                                  Font.PLAIN, 20);

   public final static Font titleFont = new Font(Util.xorDecode(""),
                                                 Font.PLAIN, 15);

   public final static Font boldTitleFont = new Font(Util.xorDecode(""),
                                                     Font.BOLD, 28);

   public final static Font boldMediumFont = new Font(Util.xorDecode(""),
                                                      Font.BOLD, 12);

   public final static Font plainMediumFont = new Font(Util.xorDecode(""),
                                                       Font.PLAIN, 10);

   /**
    * Caps the digit-counting loop in numberFormatFor. A step such as 0.3333333 never becomes a
    * whole number when multiplied by 10, so the loop stops after 6 digits instead of running on.
    */
   private static int maxFractionDigits = 6;

   private static String cachedText = null;

   /**
    * Number of decimal places computeScaleFactor moves the point. The fractional part of each
    * value becomes a count of millionths, and the chosen factor is moved back the same distance.
    */
   private static int decimalShift = 6;

   /**
    * TimeZone.getTimeZone returns GMT for an id it does not recognize, so a bad decoded id yields
    * GMT rather than an error.
    */
   public final static TimeZone exchangeTimeZone =
      TimeZone.getTimeZone(Util.xorDecode(""));

   public final static TimeZone localTimeZone =
      TimeZone.getTimeZone(Util.xorDecode(""));

   /**
    * Default Number Format
    */
   private static ThreadLocal fractionFormat = new DefaultNumberFormat();

   // Use these one's for formatNumber()
   private static ThreadLocal largeNumberFormat = new Fraction0Format();

   /**
    * formatNumber picks one of these six per-thread formats by the absolute value of its input.
    * numberFormatFor never touches them, so they keep whatever settings their ThreadLocal
    * subclasses give them.
    */
   private static ThreadLocal thousandsFormat = new Fraction1Format();

   private static ThreadLocal hundredsFormat = new Fraction2Format();

   private static ThreadLocal tensFormat = new Fraction3Format();

   private static ThreadLocal onesFormat = new Fraction4Format();

   private static ThreadLocal subunitFormat = new Fraction5Format();

   /**
    * Formats numbers to show whole digits only if the
    * digit is over a certain value.  This way, we only
    * show whole data for the higher valued doubles,
    * and show more decimal precision to the lower
    * doubles.
    */
   public static String formatNumber(double me)
   {
      double original = me;
      boolean isMega = false;

      // Values beyond plus or minus 500000 are divided by a million and later tagged with a
      // decoded suffix. For example, 2500000 becomes 2.5 and uses the ones band, while 600000
      // becomes 0.6 and uses the subunit band.
      if (Math.abs(me) > 500000)
      {
         me = me / (1000 * 1000);
         isMega = true;
      }

      // String represenation
      String rep;

      // necessary for string formatting
      double abs = Math.abs(me);

      // Bands are tested from the largest down, so each value takes the first threshold it
      // reaches: 10000 uses largeNumberFormat and 9999.9 uses thousandsFormat. The band is chosen
      // from the absolute value, but me is formatted with its sign, so -150 prints through
      // hundredsFormat as a negative number.
      if (abs >= 10000)
      {
         rep = ((NumberFormat) largeNumberFormat.get()).format(me);
      }
      else if (abs >= 1000)
      {
         rep = ((NumberFormat) thousandsFormat.get()).format(me);
      }
      else if (abs >= 100)
      {
         rep = ((NumberFormat) hundredsFormat.get()).format(me);
      }
      else if (abs >= 10)
      {
         rep = ((NumberFormat) tensFormat.get()).format(me);
      }
      else if (abs >= 1)
      {
         rep = ((NumberFormat) onesFormat.get()).format(me);
      }
      else
      {
         rep = ((NumberFormat) subunitFormat.get()).format(me);
      }

      // The suffix is appended after formatting, so it never affects which band was chosen.
      if (isMega)
      {
         return rep + Util.xorDecode("");
      }
      else
      {
         return rep;
      }
   }

   /**
    * Rounds me to the nearest multiple of step and prints it with as many fraction digits as step
    * has. For me 3.4 and step 0.25: 3.4 / 0.25 = 13.6, which rounds to 14, and 14 * 0.25 = 3.5.
    * numberFormatFor(0.25) finds 2 digits, so 3.5 prints with two fraction digits.
    */
   public static String formatNumberWithStep(double me, double step)
   {
      double original = me;
      try
      {
         boolean isMega = false;

         // step is scaled by the same factor as me, so the rounding grid stays aligned with the
         // scaled value.
         if (Math.abs(me) > 500000)
         {
            me = me / (1000 * 1000);
            step = step / (1000 * 1000);
            isMega = true;
         }

         // String represenation
         String rep;

         // A zero step would divide by zero in the rounding below, so the value is printed with
         // the ones-band format instead.
         if (step == 0)
         {
            rep = ((NumberFormat) onesFormat.get()).format(me);
         }
         else
         {
            rep = numberFormatFor(step)
                    .format(
               Math.round(me / step) * step);
         }

         if (!isMega)
         {
            return rep;
         }
         else
         {
            return rep + Util.xorDecode("");
         }
      }
      catch(RuntimeException rte)
      {
         return Util.formatNumber(original);
      }
   }

   /**
    * Prints plain digits up to plus or minus 500000 and hands larger magnitudes to formatNumber,
    * which scales them to millions. Math.abs(Long.MIN_VALUE) stays negative, so that single value
    * takes the plain branch.
    */
   public static String formatLong(long me)
   {
      if (Math.abs(me) > 500000)
      {
         return formatNumber(me);
      }
      else
      {
         return String.valueOf(me);
      }
   }

   /**
    * Maps ids 3 through 21 to LabelKeys field keys. Any other id returns null, so callers must
    * check for null.
    */
   public static Long getFieldKey(int id)
   {
      switch (id)
      {
         case 3:
            return LabelKeys.fieldKey3;
         case 4:
            return LabelKeys.fieldKey4;
         case 5:
            return LabelKeys.fieldKey5;
         case 6:
            return LabelKeys.fieldKey6;
         case 7:
            return LabelKeys.fieldKey7;
         case 8:
            return LabelKeys.fieldKey8;
         case 9:
            return LabelKeys.fieldKey9;
         case 10:
            return LabelKeys.fieldKey10;
         case 11:
            return LabelKeys.fieldKey11;
         case 12:
            return LabelKeys.fieldKey12;
         case 13:
            return LabelKeys.fieldKey13;
         case 14:
            return LabelKeys.fieldKey14;
         case 15:
            return LabelKeys.fieldKey15;
         case 16:
            return LabelKeys.fieldKey16;
         case 17:
            return LabelKeys.fieldKey17;
         case 18:
            return LabelKeys.fieldKey18;
         case 19:
            return LabelKeys.fieldKey19;
         case 20:
            return LabelKeys.fieldKey20;
         case 21:
            return LabelKeys.fieldKey21;
         default:
            return null;
      }
   }

   /**
    * Covers ids 0 to 63 except 19, plus 200 to 242 and 300 to 309; every other id returns null.
    * Ids 39, 40 and 41 return a new Long on each call instead of a shared constant, so results
    * must be compared with equals, not ==.
    */
   public static Long getDataKey(int id)
   {
      switch (id)
      {
         case 0:
            return LabelKeys.dataKey0;
         case 1:
            return LabelKeys.dataKey1;
         case 2:
            return LabelKeys.dataKey2;
         case 3:
            return LabelKeys.dataKey3;
         case 4:
            return LabelKeys.dataKey4;
         case 5:
            return LabelKeys.dataKey5;
         case 6:
            return LabelKeys.dataKey6;
         case 7:
            return LabelKeys.dataKey7;
         case 8:
            return LabelKeys.dataKey8;
         case 9:
            return LabelKeys.dataKey9;
         case 10:
            return LabelKeys.dataKey10;
         case 11:
            return LabelKeys.dataKey11;
         case 12:
            return LabelKeys.dataKey12;
         case 13:
            return LabelKeys.dataKey13;
         case 14:
            return LabelKeys.dataKey14;
         case 15:
            return LabelKeys.dataKey15;
         case 16:
            return LabelKeys.dataKey16;
         case 17:
            return LabelKeys.dataKey17;
         case 18:
            return LabelKeys.dataKey18;
         case 20:
            return LabelKeys.dataKey20;
         case 21:
            return LabelKeys.dataKey21;
         case 22:
            return LabelKeys.dataKey22;
         case 23:
            return LabelKeys.dataKey23;
         case 24:
            return LabelKeys.dataKey24;
         case 25:
            return LabelKeys.dataKey25;
         case 26:
            return LabelKeys.dataKey26;
         case 27:
            return LabelKeys.dataKey27;
         case 28:
            return LabelKeys.dataKey28;
         case 29:
            return LabelKeys.dataKey29;
         case 30:
            return LabelKeys.dataKey30;
         case 31:
            return LabelKeys.dataKey31;
         case 32:
            return LabelKeys.dataKey32;
         case 33:
            return LabelKeys.dataKey33;
         case 34:
            return LabelKeys.dataKey34;
         case 35:
            return LabelKeys.dataKey35;
         case 36:
            return LabelKeys.dataKey36;
         case 37:
            return LabelKeys.dataKey37;
         case 38:
            return LabelKeys.dataKey38;
         case 39:
            return new Long(20000000);
         case 40:
            return new Long(20000000);
         case 41:
            return new Long(20000000);
         case 42:
            return LabelKeys.dataKey42;
         case 43:
            return LabelKeys.dataKey43;
         case 44:
            return LabelKeys.dataKey44;
         case 45:
            return LabelKeys.dataKey45;
         case 46:
            return LabelKeys.dataKey46;
         case 47:
            return LabelKeys.dataKey47;
         case 48:
            return LabelKeys.dataKey48;
         case 49:
            return LabelKeys.dataKey49;
         case 50:
            return LabelKeys.dataKey50;
         case 51:
            return LabelKeys.dataKey51;
         case 52:
            return LabelKeys.dataKey52;
         case 53:
            return LabelKeys.dataKey53;
         case 54:
            return LabelKeys.dataKey54;
         case 55:
            return LabelKeys.dataKey45;
         case 56:
            return LabelKeys.dataKey56;
         case 57:
            return LabelKeys.dataKey57;
         case 58:
            return LabelKeys.dataKey58;
         case 59:
            return LabelKeys.dataKey59;
         case 60:
            return LabelKeys.dataKey60;
         case 61:
            return LabelKeys.dataKey61;
         case 62:
            return LabelKeys.dataKey62;
         case 63:
            return LabelKeys.dataKey63;
         case 200:
            return LabelKeys.dataKey200;
         case 201:
            return LabelKeys.dataKey201;
         case 202:
            return LabelKeys.dataKey202;
         case 203:
            return LabelKeys.dataKey203;
         case 204:
            return LabelKeys.dataKey204;
         case 205:
            return LabelKeys.dataKey205;
         case 206:
            return LabelKeys.dataKey206;
         case 207:
            return LabelKeys.dataKey207;
         case 208:
            return LabelKeys.dataKey208;
         case 209:
            return LabelKeys.dataKey209;
         case 210:
            return LabelKeys.dataKey210;
         case 211:
            return LabelKeys.dataKey211;
         case 212:
            return LabelKeys.dataKey212;
         case 213:
            return LabelKeys.dataKey213;
         case 214:
            return LabelKeys.dataKey214;
         case 215:
            return LabelKeys.dataKey215;
         case 216:
            return LabelKeys.dataKey216;
         case 217:
            return LabelKeys.dataKey217;
         case 218:
            return LabelKeys.dataKey218;
         case 219:
            return LabelKeys.dataKey219;
         case 220:
            return LabelKeys.dataKey220;
         case 221:
            return LabelKeys.dataKey221;
         case 222:
            return LabelKeys.dataKey222;
         case 223:
            return LabelKeys.dataKey223;
         case 224:
            return LabelKeys.dataKey224;
         case 225:
            return LabelKeys.dataKey225;
         case 226:
            return LabelKeys.dataKey226;
         case 227:
            return LabelKeys.dataKey227;
         case 228:
            return LabelKeys.dataKey228;
         case 229:
            return LabelKeys.dataKey229;
         case 230:
            return LabelKeys.dataKey230;
         case 231:
            return LabelKeys.dataKey231;
         case 232:
            return LabelKeys.dataKey232;
         case 233:
            return LabelKeys.dataKey233;
         case 234:
            return LabelKeys.dataKey234;
         case 235:
            return LabelKeys.dataKey235;
         case 236:
            return LabelKeys.dataKey236;
         case 237:
            return LabelKeys.dataKey237;
         case 238:
            return LabelKeys.dataKey238;
         case 239:
            return LabelKeys.dataKey239;
         case 240:
            return LabelKeys.dataKey240;
         case 241:
            return LabelKeys.dataKey241;
         case 242:
            return LabelKeys.dataKey242;

         case 300:
            return LabelKeys.dataKey300;
         case 301:
            return LabelKeys.dataKey301;
         case 302:
            return LabelKeys.dataKey302;
         case 303:
            return LabelKeys.dataKey303;
         case 304:
            return LabelKeys.dataKey304;
         case 305:
            return LabelKeys.dataKey305;
         case 306:
            return LabelKeys.dataKey306;
         case 307:
            return LabelKeys.dataKey307;
         case 308:
            return LabelKeys.dataKey308;
         case 309:
            return LabelKeys.dataKey309;

         default:
            return null;
      }
   }

   /**
    * Uses the window's current size, so it should run after the window is sized or packed. A
    * window larger than the screen gets negative coordinates.
    */
   public static void centerWindow(Window w)
   {
      Dimension screenDimension = Toolkit.getDefaultToolkit()
                                         .getScreenSize();
      Dimension componentDimension = w.getSize();
      w.setLocation(
         (screenDimension.width - componentDimension.width) / 2,
         (screenDimension.height - componentDimension.height) / 2);
   }

   /**
    * Starts the writer at minimum priority and returns at once. The file is written later on that
    * thread, the caller gets no result or error back, and the thread holds the same Image
    * reference the caller passed in.
    */
   public static void saveImageThreadA(Image bufferedImage, File file)
   {
      JpegWriterThread t = new JpegWriterThread(Util.xorDecode(""), file,
                                                bufferedImage);
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
   }

   /**
    * Same pattern as saveImageThreadA, using the BMP writer thread.
    */
   public static void saveImageThreadB(Image bufferedImage, File file)
   {
      BmpWriterThread t = new BmpWriterThread(Util.xorDecode(""), file,
                                              bufferedImage);
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
   }

   /**
    * Same pattern as saveImageThreadA, using the encoded writer thread.
    */
   public static void saveImageThreadC(Image bufferedImage, File file)
   {
      EncodedWriterThread t = new EncodedWriterThread(
         Util.xorDecode(""), file, bufferedImage);
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
   }

   /**
    * Hands the image to a PrintThread at minimum priority; the method returns before that thread
    * does its work.
    */
   public static void copyImageThread(Image bufferedImage)
   {
      PrintThread t = new PrintThread(Util.xorDecode(""), bufferedImage);
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
   }

   /**
    * Counts the decimal digits of me by multiplying by 10 until it equals its int truncation,
    * stopping at maxFractionDigits, and sets both the minimum and maximum fraction digits to that
    * count. For 0.25: 0.25, then 2.5, then 25 gives 2 digits. A value outside int range never
    * equals its saturated cast, so it reaches the cap. The format is the calling thread's single
    * instance, so each call overwrites the settings of the last one.
    */
   private static NumberFormat numberFormatFor(double me)
   {
      NumberFormat format = (NumberFormat) fractionFormat.get();
      double copy = me;
      int fractionCount = 0;
      while ((me != (int) me) && (fractionCount < maxFractionDigits))
      {
         ++fractionCount;
         me *= 10;
      }
      format.setMinimumFractionDigits(fractionCount);
      format.setMaximumFractionDigits(fractionCount);
      return format;
   }

   /**
    * Reads the whole response into memory in 1024-byte chunks and returns null on any IOException.
    * The stream is closed in finally, and any failure while closing is ignored.
    */
   public static byte[] readUrlBytes(URL url)
   {
      BufferedInputStream inputStream = null;
      try
      {
         inputStream = new BufferedInputStream(
            url.openConnection().getInputStream());
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte[] buf = new byte[1024];
         int read = -1;
         while ((read = inputStream.read(buf)) > 0)
         {
            baos.write(buf, 0, read);
         }
         return baos.toByteArray();
      }
      catch(IOException ioe)
      {
         return null;
      }
      finally
      {
         if (inputStream != null)
         {
            try
            {
               inputStream.close();
            }
            catch(IOException ioe)
            {
            }
         }
      }
   }

   /**
    * Fetches the entire resource and decodes every block with the given key before the stream is
    * returned, so the result is an in-memory stream over the decoded bytes.
    */
   public static InputStream openDecodedStream(URL url, RsaKey key)
   {
      byte[] bytes = readUrlBytes(url);
      ByteData data = new ByteData(bytes);
      return new ByteArrayInputStream(
         RsaBlockDecoder.decodeBlocks(data, key).getBytes());
   }

   /**
    * Registers kl on c and then, depth first, on every descendant of a Container. A null component
    * ends that branch quietly.
    */
   public static void addKeyListenerRecursive(Component c, KeyListener kl)
   {
      if (c == null)
      {
         return;
      }

      c.addKeyListener(kl);

      if (c instanceof Container)
      {
         Container container = (Container) c;
         for (int num = 0; num < container.getComponentCount(); num++)
         {
            addKeyListenerRecursive(container.getComponent(num), kl);
         }
      }
   }

   /**
    * Walks the same tree as addKeyListenerRecursive. c must be non-null whenever kl is non-null,
    * because removeKeyListener is called on it directly.
    */
   public static void removeKeyListenerRecursive(Component c, KeyListener kl)
   {
      if (kl != null)
      {
         c.removeKeyListener(kl);
      }

      if (c instanceof Container)
      {
         Container container = (Container) c;
         for (int num = 0; num < container.getComponentCount(); num++)
         {
            removeKeyListenerRecursive(container.getComponent(num), kl);
         }
      }
   }

   /**
    * The array must hold at least one element, or array[0] throws. A NaN element never wins a
    * comparison, so it is returned only when it sits at index 0.
    */
   public static double maxDouble(double[] array)
   {
      double max = array[0];
      for (int cnt = 1; cnt < array.length; cnt++)
      {
         max = (array[cnt] > max) ? array[cnt] : max;
      }
      return max;
   }

   /**
    * Reads the whole file and converts it with the platform default charset through
    * ByteArrayOutputStream.toString(). A missing file or any read error returns null instead of
    * text.
    */
   public static String readFileText(String path)
   {
      String text = "";
      BufferedInputStream inputStream = null;
      try
      {
         inputStream = new BufferedInputStream(new FileInputStream(path));
         byte[] bytes = new byte[2048];
         ByteArrayOutputStream bas = new ByteArrayOutputStream();
         int read = -1;
         while ((read = inputStream.read(bytes)) != -1)
         {
            bas.write(bytes, 0, read);
         }
         text = bas.toString();
      }
      catch(FileNotFoundException fnfe)
      {
         return null;
      }
      catch(IOException ioe)
      {
         return null;
      }
      finally
      {
         if (inputStream != null)
         {
            try
            {
               inputStream.close();
            }
            catch(IOException ioe)
            {
            }
         }
      }

      return text;
   }

   /**
    * Maps a bar length in seconds to a period code. Sub-minute lengths map to 100 plus the
    * seconds, and one minute and longer map to 1 through 10. Any unlisted length, such as 45,
    * falls back to 8, the code for 86400, so a round trip through periodCodeToSeconds holds only
    * for the listed values.
    */
   public static int secondsToPeriodCode(int seconds)
   {
      switch (seconds)
      {
         case 0:
            return 0;
         case 1:
            return 101;
         case 5:
            return 105;
         case 10:
            return 110;
         case 15:
            return 115;
         case 30:
            return 130;
         case 60:
            return 1;
         case 180:
            return 2;
         case 300:
            return 3;
         case 600:
            return 4;
         case 900:
            return 5;
         case 1800:
            return 6;
         case 3600:
            return 7;
         case 86400:
            return 8;
         case 604800:
            return 9;
         case 2505600:
            return 10;
      }
      return 8;
   }

   /**
    * Inverse of secondsToPeriodCode; for example, 105 gives 5 and 7 gives 3600. Code -1 returns
    * the compression argument unchanged, and any unknown code returns 0, the same as code 0.
    */
   public static int periodCodeToSeconds(int code, int compression)
   {
      switch (code)
      {
         case -1:
            return compression;
         case 0:
            return 0;
         case 1:
            return 60;
         case 2:
            return 180;
         case 3:
            return 300;
         case 4:
            return 600;
         case 5:
            return 900;
         case 6:
            return 1800;
         case 7:
            return 3600;
         case 8:
            return 86400;
         case 9:
            return 604800;
         case 10:
            return 2505600;
         case 101:
            return 1;
         case 105:
            return 5;
         case 110:
            return 10;
         case 115:
            return 15;
         case 130:
            return 30;
      }

      return 0;
   }

   /**
    * The image is located with Class.getResource relative to Util's class. The cursor hotspot is
    * the image's top-left corner, and the cursor name is decoded text.
    */
   public static Cursor loadCustomCursor()
   {
      ImageIcon icon = new ImageIcon(
         instance.getClass().getResource(Util.xorDecode("")));

      return Toolkit.getDefaultToolkit()
                    .createCustomCursor(
         icon.getImage(), new Point(0, 0),
         Util.xorDecode(""));
   }

   /**
    * Does nothing when the editor has no active view.
    */
   public static void printToEditorConsole(String buf)
   {
      if (jEdit.getActiveView() != null)
      {
         jEdit.getActiveView().onDebug(buf);
      }
   }

   /**
    * Clears the error console and then the debug console of the active view, and does nothing when
    * there is none.
    */
   public static void clearEditorConsoles()
   {
      if (jEdit.getActiveView() != null)
      {
         jEdit.getActiveView().clearErrorConsole();
         jEdit.getActiveView().clearDebugConsole();
      }
   }

   /**
    * Finds the largest entry of commonFactors that evenly divides the fractional part, counted in
    * millionths, of every value, then converts it back to a decimal step. For {1.25, 3.5} the
    * parts are 250000 and 500000, and 250000 is the largest entry dividing both, so the result is
    * 0.25. Whole numbers or empty data leave every factor standing, giving 1.0. If no factor fits,
    * every entry is zeroed and the result is 0.0.
    */
   public static double computeScaleFactor(double[] data)
   {
      int[] commonFactors =
      {
         1000000, 500000, 250000, 100000, 50000, 25000, 10000, 5000, 2500,
         1000, 500, 250, 100, 50, 25, 10, 5, 1
      };
      for (int i = 0; i < data.length; i++)
      {
         // Using floor keeps the fractional part in the range 0 to 1 even for negatives: -1.75
         // minus -2 gives 0.25.
         double rounded = data[i] - (Math.floor(data[i]));
         rounded =
            (new BigDecimal(rounded)).movePointRight(decimalShift)
            .setScale(1,
                      BigDecimal.ROUND_HALF_EVEN)
            .doubleValue();

         for (int q = 0; q < commonFactors.length; q++)
         {
            // A zero marks a factor already ruled out by an earlier value, so it is not tested
            // again.
            if (commonFactors[q] == 0)
            {
               continue;
            }
            if ((rounded % commonFactors[q]) != 0)
            {
               commonFactors[q] = 0;
            }
         }
      }

      // maxInt picks the largest surviving factor, or 0 when none survived, and movePointLeft
      // turns millionths back into a fraction.
      BigDecimal round = new BigDecimal((double) maxInt(commonFactors));

      round = new BigDecimal(round.doubleValue())
              .movePointLeft(decimalShift);

      return round.doubleValue();
   }

   /**
    * Same scan as maxDouble for ints, and it likewise needs a non-empty array. computeScaleFactor
    * always passes its 18-entry table.
    */
   public static int maxInt(int[] array)
   {
      int max = array[0];
      for (int cnt = 1; cnt < array.length; cnt++)
      {
         max = (array[cnt] > max) ? array[cnt] : max;
      }
      return max;
   }

   /**
    * Builds a URL from the class's own resource location, keeps it up to the found position,
    * appends a decoded name, and reads that resource line by line. The first line starting with
    * the decoded tag supplies the version: "2.1 beta 42" gives "2.1 beta" when containsBuildString
    * is set and "2.1" otherwise. A missing tag, a missing space, a missing resource or any
    * exception returns fallbackVersion.
    */
   public static String fetchLatestVersion(Class thisClass,
                                           boolean containsBuildString)
   {
      BufferedReader reader = null;
      try
      {
         String valueTag = Util.xorDecode("");

         String urlString = thisClass.getResource(
            "" +
            thisClass.getName().replace('.', '/') + Util.xorDecode(""))
                     .toString();

         int dot = urlString.lastIndexOf("");
         if (dot == -1)
         {
            return fallbackVersion(containsBuildString);
         }
         else
         {
            urlString = urlString.substring(
               0, dot + 1) + Util.xorDecode("");
         }

         reader = new BufferedReader(
            new InputStreamReader(new URL(urlString).openStream()));

         String line;

         while ((line = reader.readLine()) != null)
         {

            if (line.startsWith(valueTag))
            {

               String value = line.substring(valueTag.length());

               String version = null;

               if (containsBuildString)
               {
                  version = value.substring(0, value.lastIndexOf(' '));
               }
               else
               {
                  version = value.substring(0, value.indexOf(' '));
               }
               return version;
            }
         }

         return fallbackVersion(containsBuildString);
      }
      catch(Exception e)
      {
         return fallbackVersion(containsBuildString);
      }
      finally
      {
         if (reader != null)
         {
            try
            {
               reader.close();
            }
            catch(IOException ioe)
            {
            }
         }
      }
   }

   /**
    * Builds the version from StringTable entries: key900 alone, or key900, then a decoded
    * separator, then key1000 when a build string is wanted.
    */
   private static String fallbackVersion(boolean containsBuildString)
   {
      if (containsBuildString)
      {
         return StringTable.lookup(StringTable.key900) +
            Util.xorDecode("") +
            StringTable.lookup(StringTable.key1000);
      }
      else
      {
         return StringTable.lookup(StringTable.key900);
      }
   }

   /**
    * Centers cmp over by in screen coordinates, and returns quietly if either is null. by must be
    * showing on screen, since getLocationOnScreen throws IllegalComponentStateException otherwise.
    * A cmp larger than by overhangs it equally on each side.
    */
   public static void centerOnComponent(Component cmp, Component by)
   {
      if ((cmp == null) || (by == null))
      {
         return;
      }

      Dimension componentDimension = cmp.getSize();
      Dimension parentDimension = by.getSize();
      Point parentLocation = by.getLocationOnScreen();

      cmp.setLocation(
         parentLocation.x + ((parentDimension.width -
            componentDimension.width) / 2),
         parentLocation.y + ((parentDimension.height -
            componentDimension.height) / 2));
   }

   /**
    * Produces one line: the date as day/month/year, the time as hour:minutes:seconds with the time
    * zone id, then open, high, low, close, volume and cumulative volume, each wrapped in decoded
    * label text. Fields are appended as returned, with no padding, and a null quote throws on the
    * first getter.
    */
   public static String formatQuote(Quote quote)
   {
      StringBuffer buffer = new StringBuffer();

      buffer.append(quote.getDay()).append('/')
         .append(quote.getMonth()).append('/')
         .append(quote.getYear()).append(' ');
      buffer.append(quote.getHour()).append(':')
         .append(quote.getMinutes()).append(':')
         .append(quote.getSeconds()).append(" ")
         .append(quote.getTimeZoneID()).append(Util.xorDecode(""));
      buffer.append(Util.xorDecode("")).append(
         quote.getOpen()).append(Util.xorDecode(""));
      buffer.append(Util.xorDecode("")).append(
         quote.getHigh()).append(Util.xorDecode(""));
      buffer.append(Util.xorDecode("")).append(
         quote.getLow()).append(Util.xorDecode(""));
      buffer.append(Util.xorDecode("")).append(
         quote.getClose()).append(Util.xorDecode(""));
      buffer.append(Util.xorDecode("")).append(
         quote.getVolume()).append(Util.xorDecode(""));
      buffer.append(Util.xorDecode("")).append(
         quote.getCumulativeVolume());

      return buffer.toString();
   }

   /**
    * The output has the same length as the input, and each character's key depends only on its
    * position modulo 5; for example, position 7 uses the key for index 2. Because XOR undoes
    * itself, applying it twice restores the input.
    */
   private static String xorDecode(String text)
   {
      char[] buf = text.toCharArray();
      int i = 0;
      for (int len = buf.length; i < len; i++)
      {
         int index = i;
         int keyIndex = i % 5;
         int key;
         switch (keyIndex)
         { // built-in Mod 5
            case 0:
               key = 49;
               break;
            case 1:
               key = 8;
               break;
            case 2:
               key = 121;
               break;
            case 3:
               key = 103;
               break;
            default:
               key = 4;
         }
         buf[index] ^= key;
      }
      return new String(buf);
   }

}
