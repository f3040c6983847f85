/*
 * Decodes a ZXing BitArray into text by reading variable-width bit codes in three modes, numeric,
 * alphanumeric and symbol, selected by the cursor state. decodeSegments drives the work: each
 * decodeSegment call clears the shared result buffer, seeks the shared cursor and runs
 * readSegment, and the segment text goes through ByteDecoder.decode before being appended.
 * readSegment dispatches to the segment reader for the current mode; each reader consumes
 * characters while its canRead test holds, then checks for a terminator or latch and calls a
 * cursor flush method. Calls on one instance share and overwrite cursor and result.
 */
package lanrolio;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

public final class BitStreamDecoder {
  /**
   * Holds the read position and mode for all read methods; decodeSegment seeks it to each
   * segment's start.
   */
  public final CurrentParsingState cursor = new CurrentParsingState();
  /**
   * Scratch text for the current segment; decodeSegment empties it first so an earlier segment's
   * characters never reach the next one.
   */
  public final StringBuilder result = new StringBuilder();
  public final BitArray bits;

  public BitStreamDecoder(BitArray bits) {
    this.bits = bits;
  }

  // Reads numBits bits starting at start as a big-endian unsigned value.
  public static int readBitsFrom(BitArray bits, int start, int numBits) {
    int result = 0;
    // For bits 1,0,1 with numBits 3, bit i sets 1 << (2 - i), giving 4 + 1 = 5.
    for (int i = 0; i < numBits; i++) {
      if (bits.get(start + i)) {
        result |= 1 << (numBits - i - 1);
      }
    }
    return result;
  }

  /**
   * The result parameter is the caller's builder and hides the field of the same name, which
   * decodeSegment reuses per segment. A symbol returned by one segment is put in front of the next
   * segment's text. The loop ends when a segment leaves the position where it started, so a
   * segment that consumes nothing stops it; that last segment still goes through ByteDecoder with
   * any carried symbol.
   */
  public String decodeSegments(StringBuilder result, int currentPosition) throws NotFoundException, FormatException {
    String symbol = null;
    while (true) {
      DecodedSegment info = decodeSegment(currentPosition, symbol);
      String parsedFNC1 = ByteDecoder.decode(info.getText());
      if (parsedFNC1 != null) {
        result.append(parsedFNC1);
      }

      symbol = info.hasSymbol() ? String.valueOf(info.getSymbol()) : null;

      if (currentPosition == info.getNextPosition()) {
        break;
      }
      currentPosition = info.getNextPosition();
    }
    return result.toString();
  }

  /**
   * Tries a 5-bit code first: 15 is '$' and 5 to 14 are digits, so 7 gives '2'. Otherwise it
   * rereads 6 bits: 32 to 57 plus 33 give 'A' to 'Z', so 32 gives 'A', and 58 to 62 are five
   * punctuation marks. Other values throw IllegalStateException, which canReadAlpha rules out
   * beforehand.
   */
  public final DecodedChar readAlphaChar(int position) {
    int v = readBits(position, 5);
    int ch;
    if (v == 15) {
      return new DecodedChar(position + 5, '$');
    }
    if (v >= 5 && v < 15) {
      return new DecodedChar(position + 5, (char)('0' + v - 5));
    }
    v = readBits(position, 6);
    if (v >= 32 && v < 58) {
      return new DecodedChar(position + 6, (char)(v + 33));
    }
    switch (v) {
      case 58:
        ch = '*';
        break;
      case 59:
        ch = ',';
        break;
      case 60:
        ch = '-';
        break;
      case 61:
        ch = '.';
        break;
      case 62:
        ch = '/';
        break;
      default:
        throw new IllegalStateException("Decoding invalid alphanumeric value: " + v);
    }
    return new DecodedChar(position + 6, (char)ch);
  }

  public int readBits(int start, int numBits) {
    return readBitsFrom(bits, start, numBits);
  }

  /**
   * Returns the cursor position after reading and the buffered text, plus the symbol only when
   * readSegment produced a segment that has one; a null segment yields one without a symbol.
   */
  public DecodedSegment decodeSegment(int startingPosition, String symbol) throws FormatException {
    result.setLength(0);
    if (symbol != null) {
      result.append(symbol);
    }

    cursor.seek(startingPosition);

    DecodedSegment info = readSegment();
    if (info != null && info.hasSymbol()) {
      return new DecodedSegment(cursor.position(), result.toString(), info.getSymbol());
    }
    return new DecodedSegment(cursor.position(), result.toString());
  }

  /**
   * True only for three zero bits at pos; with fewer than three bits left it returns false even if
   * every remaining bit is zero.
   */
  public final boolean isTerminator(int pos) {
    int endPos = pos + 3;
    if (endPos > bits.getSize()) {
      return false;
    }
    for (int i = pos; i < endPos; i++) {
      if (bits.get(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tests the pattern 0,0,1,0,0 from pos but stops at the array end, so with two bits left, 0,0
   * passes although the 1 is never seen.
   */
  public final boolean isPunctLatch(int pos) {
    if (pos + 1 > bits.getSize()) {
      return false;
    }
    for (int i = 0; i < 5; i++) {
      if (i + pos >= bits.getSize()) {
        break;
      }
      if (i == 2) {
        if (!bits.get(pos + 2)) {
          return false;
        }
      } else if (bits.get(i + pos)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Four zero bits from pos, cut short at the array end the same way: a single remaining zero bit
   * is enough.
   */
  public final boolean isByteLatch(int pos) {
    if (pos + 1 > bits.getSize()) {
      return false;
    }
    for (int i = 0; i < 4; i++) {
      if (i + pos >= bits.getSize()) {
        break;
      }
      if (bits.get(i + pos)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Matches what readAlphaChar decodes: 5-bit 5 to 15, or 6-bit values up to 62; 6-bit values
   * below 32 have already matched as 5-bit codes, so in effect 32 to 62.
   */
  public final boolean canReadAlpha(int pos) {
    if (pos + 5 > bits.getSize()) {
      return false;
    }
    int v = readBits(pos, 5);
    if (v >= 5 && v < 16) {
      return true;
    }
    if (pos + 6 > bits.getSize()) {
      return false;
    }
    v = readBits(pos, 6);
    return v >= 16 && v < 63;
  }

  /**
   * Mirrors readSymbolChar's widths of 5, 7 and 8 bits, checking each only when enough bits
   * remain: 7-bit 64 to 115 and 8-bit 232 to 252 pass.
   */
  public final boolean canReadSymbol(int pos) {
    if (pos + 5 > bits.getSize()) {
      return false;
    }
    int v = readBits(pos, 5);
    if (v >= 5 && v < 16) {
      return true;
    }
    if (pos + 7 > bits.getSize()) {
      return false;
    }
    v = readBits(pos, 7);
    if (v >= 64 && v < 116) {
      return true;
    }
    if (pos + 8 > bits.getSize()) {
      return false;
    }
    v = readBits(pos, 8);
    return v >= 232 && v < 253;
  }

  /**
   * Needs a 1 in the first four bits of a 7-bit group, which keeps the raw value at least 8 so
   * readNumericGroup's subtraction stays non-negative; when fewer than 7 bits remain, four present
   * bits suffice.
   */
  public final boolean canReadNumeric(int pos) {
    if (pos + 7 > bits.getSize()) {
      return pos + 4 <= bits.getSize();
    }
    for (int i = pos; i < pos + 3; ++i) {
      if (bits.get(i)) {
        return true;
      }
    }
    return bits.get(pos + 3);
  }

  public final SegmentResult readAlphaSegment() {
    while (canReadAlpha(cursor.position())) {
      DecodedChar v = readAlphaChar(cursor.position());
      cursor.seek(v.getNextPosition());
      if (v.isEnd()) {
        DecodedSegment info = new DecodedSegment(cursor.position(), result.toString());
        return new SegmentResult(info, true);
      }
      result.append(v.getValue());
    }
    // A terminator has its three bits consumed before flushTerminator runs.
    if (isTerminator(cursor.position())) {
      cursor.skip(3);
      cursor.flushTerminator();
    } else if (isPunctLatch(cursor.position())) {
      // Clamps to the end when fewer than six bits remain, so the cursor never passes bits.getSize().
      if (cursor.position() + 5 < bits.getSize()) {
        cursor.skip(5);
      } else {
        cursor.seek(bits.getSize());
      }
      cursor.flushAlphaBits();
    }
    return new SegmentResult();
  }

  // Decodes in the current mode until a segment is finished or no bits were consumed.
  public final DecodedSegment readSegment() throws FormatException {
    SegmentResult info;
    boolean finished = false;
    do {
      int pastPosition = cursor.position();
      if (cursor.isAlphaMode()) {
        info = readAlphaSegment();
        finished = info.isFinished();
      } else if (cursor.isSymbolMode()) {
        info = readSymbolSegment();
        finished = info.isFinished();
      } else {
        info = readNumericSegment();
        finished = info.isFinished();
      }
      // Despite its name, this is true when this pass moved the cursor. The loop repeats only then
      // and only while unfinished, so a pass that consumes nothing ends it and returns that
      // reader's segment.
      boolean isEndOfSegment = pastPosition != cursor.position();

      if (isEndOfSegment && !finished) {
        continue;
      }

      break;
    } while (true);

    return info.getSegment();
  }

  /**
   * Shares the 5-bit digits and '$' with the alpha reader. 7-bit 64 to 89 plus 1 give 'A' to 'Z',
   * and 90 to 115 plus 7 give 'a' to 'z', so 90 gives 'a'. 8-bit 232 to 252 map one by one to
   * punctuation and space; other values throw FormatException.
   */
  public final DecodedChar readSymbolChar(int position) throws FormatException {
    int v = readBits(position, 5);
    int ch;
    if (v == 15) {
      return new DecodedChar(position + 5, '$');
    }
    if (v >= 5 && v < 15) {
      return new DecodedChar(position + 5, (char)('0' + v - 5));
    }
    v = readBits(position, 7);
    if (v >= 64 && v < 90) {
      return new DecodedChar(position + 7, (char)(v + 1));
    }
    if (v >= 90 && v < 116) {
      return new DecodedChar(position + 7, (char)(v + 7));
    }
    v = readBits(position, 8);
    switch (v) {
      case 232:
        ch = '!';
        break;
      case 233:
        ch = '"';
        break;
      case 234:
        ch = '%';
        break;
      case 235:
        ch = '&';
        break;
      case 236:
        ch = '\'';
        break;
      case 237:
        ch = '(';
        break;
      case 238:
        ch = ')';
        break;
      case 239:
        ch = '*';
        break;
      case 240:
        ch = '+';
        break;
      case 241:
        ch = ',';
        break;
      case 242:
        ch = '-';
        break;
      case 243:
        ch = '.';
        break;
      case 244:
        ch = '/';
        break;
      case 245:
        ch = ':';
        break;
      case 246:
        ch = ';';
        break;
      case 247:
        ch = '<';
        break;
      case 248:
        ch = '=';
        break;
      case 249:
        ch = '>';
        break;
      case 250:
        ch = '?';
        break;
      case 251:
        ch = '_';
        break;
      case 252:
        ch = ' ';
        break;
      default:
        throw FormatException.getFormatInstance();
    }
    return new DecodedChar(position + 8, (char)ch);
  }

  /**
   * Same shape as readAlphaSegment, but calls flushBits after a punctuation latch where the alpha
   * reader calls flushAlphaBits.
   */
  public final SegmentResult readSymbolSegment() throws FormatException {
    while (canReadSymbol(cursor.position())) {
      DecodedChar v = readSymbolChar(cursor.position());
      cursor.seek(v.getNextPosition());
      if (v.isEnd()) {
        DecodedSegment info =
            new DecodedSegment(cursor.position(), result.toString());
        return new SegmentResult(info, true);
      }
      result.append(v.getValue());
    }

    if (isTerminator(cursor.position())) {
      cursor.skip(3);
      cursor.flushTerminator();
    } else if (isPunctLatch(cursor.position())) {
      if (cursor.position() + 5 < bits.getSize()) {
        cursor.skip(5);
      } else {
        cursor.seek(bits.getSize());
      }
      cursor.flushBits();
    }
    return new SegmentResult();
  }

  public final NumericGroup readNumericGroup(int position) throws FormatException {
    int bp = position + 7;
    // With fewer than 7 bits left, only 4 are read and the group ends at bits.getSize(). A value of 0
    // gives 10 and 10; any other v gives v - 1 and 10.
    if (bp > bits.getSize()) {
      int v = readBits(position, 4);
      if (v == 0) {
        return new NumericGroup(bits.getSize(), 10, 10);
      }
      return new NumericGroup(bits.getSize(), v - 1, 10);
    }
    // Seven bits minus 8 split into two values from 0 to 10: raw 22 gives 14, so 1 and 3; raw 127
    // gives 119, so 10 and 9.
    int v = readBits(position, 7) - 8;
    int v1 = v / 11;
    int v2 = v % 11;
    return new NumericGroup(bp, v1, v2);
  }

  /**
   * Appends each group's text and then its symbol. A final group ends the segment, attaching the
   * symbol unless the group is end of text, and an end-of-text group ends it after its text. When
   * no group can be read, a byte latch flushes the cursor and then skips its four bits.
   */
  public final SegmentResult readNumericSegment() throws FormatException {
    while (canReadNumeric(cursor.position())) {
      NumericGroup info = readNumericGroup(cursor.position());
      cursor.seek(info.getNextPosition());

      if (info.isFinal()) {
        DecodedSegment r = info.isEndOfText() ?
            new DecodedSegment(cursor.position(), result.toString()) :
            new DecodedSegment(cursor.position(), result.toString(), info.getSymbol());
        return new SegmentResult(r, true);
      }
      result.append(info.getText());

      if (info.isEndOfText()) {
        DecodedSegment r = new DecodedSegment(cursor.position(), result.toString());
        return new SegmentResult(r, true);
      }
      result.append(info.getSymbol());
    }
    if (isByteLatch(cursor.position())) {
      cursor.flushBits();
      cursor.skip(4);
    }
    return new SegmentResult();
  }
}
