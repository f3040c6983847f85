package lanrolio;

/**
 * The text of one decoded segment, the position where decoding goes on, and optionally one digit
 * left over after the segment's FNC1, which starts the next segment's text.
 */
public final class DecodedSegment {
  private final int nextPosition;
  private final String text;
  private final int symbol;
  private final boolean hasSymbol;

  public DecodedSegment(int nextPosition, String text) {
    this.nextPosition = nextPosition;
    this.text = text;
    this.symbol = 0;
    this.hasSymbol = false;
  }

  public DecodedSegment(int nextPosition, String text, int symbol) {
    this.nextPosition = nextPosition;
    this.text = text;
    this.symbol = symbol;
    this.hasSymbol = true;
  }

  public int getNextPosition() {
    return nextPosition;
  }

  public String getText() {
    return text;
  }

  public boolean hasSymbol() {
    return hasSymbol;
  }

  public int getSymbol() {
    return symbol;
  }
}
