package segments;

import java.util.Objects;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

/**
 * A segment with a start, an optional end and a summary code.
 */
public final class Segment {

    public final DataCharacter start;
    public final DataCharacter end;
    public final FinderPattern code;

    /**
     * Default constructor for a segment.
     *
     * @param start start point
     * @param end   end point, may be null
     * @param code  summary code of this segment
     *
     */
    public Segment(final DataCharacter start, final DataCharacter end, final FinderPattern code) {
        this.start = start;
        this.end = end;
        this.code = code;
    }

    public FinderPattern getCode() {
        return code;
    }

    /**
     * Return the start of this segment.
     *
     * @return segment start
     */
    public DataCharacter getStart() {
        return start;
    }

    /**
     * Return the end of this segment or null if this is an open-ended segment
     *
     * @return segment end
     */
    public DataCharacter getEnd() {
        return end;
    }

    /**
     * Return true if this segment is an open-ended segment
     *
     * @return true if segment is open-ended
     */
    public boolean isOpenEnded() {
        return end == null;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Segment)) {
            return false;
        }
        final Segment otherSegment = (Segment)o;
        // All three fields take part, so two segments with the same points but different codes are
        // not equal.
        return ( Objects.equals(start, otherSegment.start) &&
                 Objects.equals(end, otherSegment.end) &&
                 Objects.equals(code, otherSegment.code) );
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes; consistent with equals, though swapping start and end gives the
        // same hash.
        return ( Objects.hashCode(start) ^
                 Objects.hashCode(end) ^
                 Objects.hashCode(code) );
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        // The start and end print through their own toString, and a null one prints as "null".
        sb.append(start).append(" , ").append(end).append(" : ").append(( code == null ) ? "null" : code.getValue());
        sb.append(" ]");
        return sb.toString();
    }
}
