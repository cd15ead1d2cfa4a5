/*
 * Splits text from a Reader into string tokens with a table-driven automaton whose tables are
 * built when the class loads. Static tables map each character to a class, each state to a base
 * offset into a shared transition array, and each state to flags and an action code; they are
 * expanded from run-length or paired char strings passed through xorDecode. nextToken scans for
 * the longest accepted match, reading more input into a growing buffer as needed. It returns the
 * match text, or a form with its first and last chars stripped, and returns null once input is
 * used up. Unmatched input raises an Error.
 */
package indicators;

import java.io.IOException;
import java.io.Reader;

class ExpressionLexer {
  private Reader input;
  private int lastState;
  private int startState = 0;
  private char[] buffer = new char[16384];
  private static final char[] charClasses =
    buildCharClasses(xorDecode(""));

  private static int[] buildActions() {
    int[] a = new int[14];
    unpackRuns(xorDecode(""), 0, a);
    return a;
  }

  /**
   * Each pair of chars is a repeat count followed by a value, and the value is written count
   * times. Because of the do-while, a count of zero still writes once. Returns the next free
   * index.
   */
  private static int unpackRuns(String s, int offset, int[] buf) {
    int i = 0, k = offset; final int len = s.length();
    while (i < len) {
      int count = s.charAt(i++);
      char value = s.charAt(i++);
      do buf[k++] = value; while (--count > 0);
    }
    return k;
  }

  private static final int[] actions = buildActions();

  private static int[] buildBaseOffsets() {
    int[] a = new int[14];
    unpackPairs(xorDecode(""), 0, a);
    return a;
  }

  /**
   * Each int is built from two chars: the first gives the high 16 bits and the second the low 16
   * bits, so entries may exceed the char range.
   */
  private static int unpackPairs(String s, int offset, int[] buf) {
    int i = 0, k = offset; final int len = s.length();
    while (i < len) {
      int high = s.charAt(i++) << 16;
      buf[k++] = high | s.charAt(i++);
    }
    return k;
  }

  private static final int[] baseOffsets = buildBaseOffsets();

  private static int[] buildTransitions() {
    int[] a = new int[36];
    unpackRunsDecremented(xorDecode(""), 0, a);
    return a;
  }

  /**
   * Uses the same run-length form as unpackRuns, but every value is lowered by one, so a stored
   * zero becomes -1, which scanToken treats as no transition.
   */
  private static int unpackRunsDecremented(String s, int offset, int[] buf) {
    int i = 0, k = offset; final int len = s.length();
    while (i < len) {
      int count = s.charAt(i++);
      int value = s.charAt(i++);
      value--;
      do buf[k++] = value; while (--count > 0);
    }
    return k;
  }

  private static final int[] transitions = buildTransitions();

  private static final String[] errorMessages = {
    xorDecode(""),
    xorDecode(""),
    xorDecode("")  };

  private static int[] buildStateFlags() {
    int[] a = new int[14];
    unpackFlagRuns(xorDecode(""), 0, a);
    return a;
  }

  private static int unpackFlagRuns(String s, int offset, int[] buf) {
    int i = 0, k = offset; final int len = s.length();
    while (i < len) {
      int count = s.charAt(i++);
      char value = s.charAt(i++);
      do buf[k++] = value; while (--count > 0);
    }
    return k;
  }

  private static final int[] stateFlags = buildStateFlags();
  private int markStart, scanEnd, tokenBegin;
  private int bufferLimit;
  private boolean firstRead = true;
  private boolean endReached;

    public String nextToken() throws IOException {
        return scanToken();
    }


    /**
     * Drops each backslash and keeps the char after it literally, so two backslashes in a row
     * yield one backslash, and a backslash before a letter yields just that letter.
     */
    private static String unescape(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\\' && i < s.length()) i++;
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  ExpressionLexer(Reader r) {
    input = r;
  }

  private static char[] buildCharClasses(String s) {
    char[] a = new char[65536];
    int i = 0, k = 0; final int len = 26;
    while (i < len) {
      int count = s.charAt(i++);
      char value = s.charAt(i++);
      do a[k++] = value; while (--count > 0);
    }
    return a;
  }

  private int tokenStart;

  /**
   * Moves the unconsumed text starting at tokenBegin to the front and shifts every position field
   * by the same amount, so the offsets scanToken holds stay valid. The buffer doubles only once
   * scanEnd has reached its end. Returns true when the Reader reports end of stream, leaving
   * bufferLimit unchanged.
   */
  private boolean fillBuffer() throws IOException {
    if (tokenBegin > 0) {
      System.arraycopy(buffer, tokenBegin, buffer, 0, bufferLimit - tokenBegin);
      bufferLimit -= tokenBegin;
      scanEnd -= tokenBegin;
      tokenStart -= tokenBegin;
      markStart -= tokenBegin;
      tokenBegin = 0;
    }
    if (scanEnd >= buffer.length) {
      char[] newBuffer = new char[scanEnd * 2];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      buffer = newBuffer;
    }
    int numRead = input.read(buffer, bufferLimit, buffer.length - bufferLimit);
    if (numRead < 0) return true;
    bufferLimit += numRead;
    return false;
  }

  private final String tokenText() {
    return new String(buffer, tokenBegin, tokenStart - tokenBegin);
  }

  /**
   * Codes outside the message table fall back to the first message. The method always throws, so
   * the statement after any call to it never runs.
   */
  private void reportError(int errorCode){
    String message;
    try {
      message = errorMessages[errorCode];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      message = errorMessages[0];
    }
    throw new Error(message);
  }

  // Table-driven scanner: follows state transitions and keeps the longest accepted match.
  private String scanToken() throws IOException {
    int initial_bufferLimit = bufferLimit;
    char[] buffer = this.buffer;
    char[] charClasses = this.charClasses;
    int[] transitions = this.transitions;
    int[] baseOffsets = this.baseOffsets;
    int[] stateFlags = this.stateFlags;
    while (true) {
      int start_tokenStart = tokenStart;
      // anchor keeps the last accepting state seen; -1 means no state has accepted yet.
      int anchor = -1;
      tokenBegin = start_tokenStart;
      scanEnd = start_tokenStart;
      int currentPosition = start_tokenStart;
      lastState = startState;
      int inputChar;
      while (true) {
        if (currentPosition < initial_bufferLimit) {
          inputChar = buffer[currentPosition++];
        }
        else if (endReached) {
          inputChar = -1;
          break;
        }
        else {
          // The positions and the cached buffer and limit are saved before the refill and reloaded
          // after it, because fillBuffer can shift text and replace the buffer array.
          scanEnd = currentPosition;
          tokenStart = start_tokenStart;
          boolean eof = fillBuffer();
          currentPosition = scanEnd;
          start_tokenStart = tokenStart;
          buffer = this.buffer;
          initial_bufferLimit = bufferLimit;
          if (eof) {
            inputChar = -1;
            break;
          }
          inputChar = buffer[currentPosition++];
        }
        // A state's row begins at its base offset and is indexed by the character's class. A
        // result of -1 ends the scan.
        int nextState = transitions[baseOffsets[lastState] + charClasses[inputChar]];
        if (nextState == -1) break;
        lastState = nextState;
        int stateFlag = stateFlags[lastState];
        // Flag bit 1 marks an accepting state, so its position is recorded as the token end. Bit 8
        // also stops scanning at once.
        if ((stateFlag & 1) == 1) {
          anchor = lastState;
          start_tokenStart = currentPosition;
          if ((stateFlag & 8) == 8) break;
        }
      }
      // Input read past the last accepting position is handed back by resetting tokenStart to that
      // end.
      tokenStart = start_tokenStart;
      switch (anchor < 0 ? anchor : actions[anchor]) {
        case 1:
          return unescape(tokenText());
        case 2:
        case 4:
        case 5:
        case 6:
          // These actions discard the match and scan again from its end.
          continue;
        case 3:
          // Strips the first and last char of the match before unescaping; for example, a
          // five-char match yields its middle three.
          return unescape(tokenText().substring(1, tokenText().length() - 1));
        default:
          // When input ends with no char consumed, the stream is done. endReached then makes every
          // later call return null at once.
          if (inputChar == -1 && tokenBegin == scanEnd) {
            endReached = true;
            return null;
          }
          reportError(1);
          continue;
      }
    }
  }

  // Unmasks a string constant with a repeating five-character XOR key.
  private static String xorDecode(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    for (int i = 0; i < len; i++) {
      int m;
      // The key repeats every five positions, so applying this function twice restores the input.
      switch (i % 5) {
        case 1: m = 'l'; break;
        case 2: m = '\f'; break;
        case 3: m = '/'; break;
        case 4: m = 'T'; break;
        default: m = 'l'; break;
      }
      chars[i] = (char)(chars[i] ^ m);
    }
    return new String(chars);
  }
}
