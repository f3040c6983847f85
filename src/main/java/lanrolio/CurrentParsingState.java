package lanrolio;

/**
 * Parsing state of a BitStreamDecoder: the bit position of its cursor and the encodation it is in
 * (numeric, alphanumeric, or the ISO/IEC 646 symbol set). Decoding starts numeric at bit 0.
 */
public final class CurrentParsingState {
  private enum Mode { NUMERIC, ALPHA, SYMBOL }

  private int position;
  private Mode mode = Mode.NUMERIC;

  public int position() {
    return position;
  }

  public void seek(int position) {
    this.position = position;
  }

  public void skip(int numBits) {
    position += numBits;
  }

  public boolean isAlphaMode() {
    return mode == Mode.ALPHA;
  }

  public boolean isSymbolMode() {
    return mode == Mode.SYMBOL;
  }

  // A terminator (three zero bits) in the alphanumeric or symbol set returns to numeric.
  public void flushTerminator() {
    mode = Mode.NUMERIC;
  }

  // The latch 0,0,1,0,0 read in the alphanumeric set moves on to the symbol set.
  public void flushAlphaBits() {
    mode = Mode.SYMBOL;
  }

  // The numeric latch (four zero bits) and the symbol set's latch both lead to alphanumeric.
  public void flushBits() {
    mode = Mode.ALPHA;
  }
}
