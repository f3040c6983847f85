package segments;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of segments together with a count.
 */
public final class SegmentRun {

    public final List<Segment> segments;
    public final int           count;

    public SegmentRun(final List<Segment> segments, final int count) {
        // The list is copied, so later changes to the caller's list do not reach this run.
        this.segments = new ArrayList<Segment>(segments);
        this.count = count;
    }

    /**
     * Return the sequence of segments.
     *
     * @return sequence of segments.
     */
    public List<Segment> getSegments() {
        // Returns the internal copy itself, so callers can still change it.
        return segments;
    }

    /**
     * Returns the count.
     *
     * @return the count given at construction.
     */
    public int getCount() {
        return count;
    }

    /**
     * A comparison method between the internal sequence of segments and the provided one
     *
     * @return true if the segments are the same.
     */
    public boolean hasSegments(final List<Segment> segments) {
        return this.segments.equals(segments);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SegmentRun)) {
            return false;
        }

        final SegmentRun otherSegmentRun = (SegmentRun)o;
        // Only the segments are compared and hashed; the count takes no part, so runs differing
        // only in count are equal.
        return this.segments.equals(otherSegmentRun.segments);
    }

    @Override
    public int hashCode() {
        return this.segments.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{ ").append(segments).append(" }");
        return sb.toString();
    }
}
