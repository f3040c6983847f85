package segments;

import java.util.List;

import com.google.zxing.common.BitArray;

/**
 * Packs the 12-bit values of a list of segments into a bit vector, most significant bit first.
 * <p>
 * The first segment contributes only its end; every following segment contributes its start
 * and, when present, its end.
 */
public final class SegmentEncoder {

    /**
     * Expects a non-empty list whose first segment has an end; an empty list or a missing first
     * end throws before any bit is written.
     */
    public static BitArray encode(final List<Segment> segments) {
        final int startCount = segments.size();
        // Each value takes 12 bits. Example: 3 segments, last open-ended, give 3*2-1-1 = 4 values,
        // so 48 bits.
        final int pointCount = startCount * 2 - 1;

        // one value fewer when the last segment has no end
        final int finalPointCount = ( segments.get(segments.size() - 1).getEnd() != null )? pointCount : pointCount - 1;

        final BitArray bitStream = new BitArray( finalPointCount * 12 );

        int t = 0;

        // first segment: only its end is written
        for ( int b = 11, v = segments.get(0).getEnd().getValue(); b >= 0; b-- ) {
            // Bit 11 is written first, so only the low 12 bits of each value are kept and higher
            // bits are dropped.
            if (( v & (1 << b) ) != 0 ) {
                bitStream.set(t);
            }
            t++;
        }

        // following segments
        for ( int i = 1; i < segments.size(); i++ ) {
            final Segment segment = segments.get(i);

            // write the start of the segment
            for ( int b = 11, v = segment.getStart().getValue(); b >= 0; b-- ) {
                if (( v & (1 << b) ) != 0 ) {
                    bitStream.set(t);
                }
                t++;
            }

            // the end is written only when present
            if (segment.getEnd() != null) {

                for ( int b = 11, v = segment.getEnd().getValue(); b >= 0; b-- ) {
                    if (( v & (1 << b) ) != 0 ) {
                        bitStream.set(t);
                    }
                    t++;
                }
            }
        }

        return bitStream;
    }
}
