package lanrolio;

import com.google.zxing.FormatException;

/**
 * Two digits read from one numeric group and the position just after it. A digit of 10 stands for
 * FNC1: as the first digit it ends the segment before either digit is added (isFinal), as the
 * second it ends the segment after the first (isEndOfText).
 */
public final class NumericGroup {
  public static final int FNC1 = 10;

  private final int nextPosition;
  private final int first;
  private final int second;

  public NumericGroup(int nextPosition, int first, int second) throws FormatException {
    if (first < 0 || first > FNC1 || second < 0 || second > FNC1) {
      throw FormatException.getFormatInstance();
    }
    this.nextPosition = nextPosition;
    this.first = first;
    this.second = second;
  }

  public int getNextPosition() {
    return nextPosition;
  }

  // The first digit.
  public int getText() {
    return first;
  }

  // The second digit.
  public int getSymbol() {
    return second;
  }

  public boolean isFinal() {
    return first == FNC1;
  }

  public boolean isEndOfText() {
    return second == FNC1;
  }
}
