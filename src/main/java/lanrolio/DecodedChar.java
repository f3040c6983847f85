package lanrolio;

/**
 * One character read from the bit stream and the position just after it. '$' stands for FNC1,
 * which ends the segment.
 */
public final class DecodedChar {
  public static final char FNC1 = '$';

  private final int nextPosition;
  private final char value;

  public DecodedChar(int nextPosition, char value) {
    this.nextPosition = nextPosition;
    this.value = value;
  }

  public int getNextPosition() {
    return nextPosition;
  }

  public char getValue() {
    return value;
  }

  public boolean isEnd() {
    return value == FNC1;
  }
}
