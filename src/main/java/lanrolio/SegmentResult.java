package lanrolio;

/**
 * What one run of a mode reader gave: the finished segment, or no segment when the reader stopped
 * without one.
 */
public final class SegmentResult {
  private final DecodedSegment segment;
  private final boolean finished;

  public SegmentResult() {
    this(null, false);
  }

  public SegmentResult(DecodedSegment segment, boolean finished) {
    this.segment = segment;
    this.finished = finished;
  }

  public DecodedSegment getSegment() {
    return segment;
  }

  public boolean isFinished() {
    return finished;
  }
}
