package datamatrix;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import java.util.List;
import java.util.Map;

import ua.a_2;
import ua.c_2;
import ua.d_2;
import ua.i_2;
import ua.j_2;
import ua.k_2;
import ua.l_2;

import ya.b_2;
import ya.e_2;
import ya.g_2;

/**
 * This implementation can detect and decode Data Matrix codes in an image.
 */
public final class DataMatrixReader implements i_2 {

    /**
     * A single shared empty array, returned as the result points of every pure-barcode decode.
     */
    public static final l_2[] NO_POINTS = new l_2[0];

    public final cb.d_2 decoder = new cb.d_2();

    /**
     * Locates and decodes a Data Matrix code in an image.
     */
    @Override
    public j_2 a(c_2 image) throws NotFoundException, ChecksumException, FormatException {
        return b(image, null);
    }

    @Override
    public j_2 b(c_2 image, Map<d_2, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        e_2 decoderResult;
        l_2[] points;
        // Only the presence of the PURE_BARCODE key matters; its value is ignored. A null hints
        // map always takes the detector path.
        if (hints != null && hints.containsKey(d_2.PURE_BARCODE)) {
            b_2 bits = extractPureBits(image.a());
            decoderResult = decoder.b(bits);
            points = NO_POINTS;
        } else {
            g_2 detectorResult = new db.a_2(image.a()).b();
            decoderResult = decoder.b(detectorResult.a());
            // Only the detector path reports result points.
            points = detectorResult.b();
        }

        j_2 result = new j_2(decoderResult.k(),
                decoderResult.g(),
                points,
                a_2.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.a();
        // Byte segments and the error-correction level are attached only when present.
        // ERRORS_CORRECTED is always attached.
        if (byteSegments != null) {
            result.h(k_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(k_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        result.h(k_2.ERRORS_CORRECTED, decoderResult.d());
        // The symbology identifier always starts with "]d".
        result.h(k_2.SYMBOLOGY_IDENTIFIER, "]d" + decoderResult.j());
        return result;
    }

    /**
     * This implementation does not examine the image for barcodes, but assumes that the entire image
     * is pure black/white, and that it contains exactly one Data Matrix barcode.
     */
    public static b_2 extractPureBits(b_2 image) throws NotFoundException {
        int[] leftTopBlack = image.n();
        int[] rightBottomBlack = image.i();
        // If either corner array is null, no symbol is found.
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.a();
        }

        int moduleSize = countModuleSize(leftTopBlack, image);

        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];

        // Integer division drops any partial module. Example: left 10, right 109, moduleSize 5
        // gives (109 - 10 + 1) / 5 = 20 columns.
        int matrixWidth = (right - left + 1) / moduleSize;
        int matrixHeight = (bottom - top + 1) / moduleSize;
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.a();
        }

        // Sampling moves half a module inward, so each read lands mid-module; with moduleSize 5
        // the offset is 2.
        int nudge = moduleSize / 2;
        top += nudge;
        left += nudge;

        b_2 bits = new b_2(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            int iOffset = top + y * moduleSize;
            for (int x = 0; x < matrixWidth; x++) {
                if (image.h(left + x * moduleSize, iOffset)) {
                    bits.s(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * The module size is the length of the run, starting at leftTopBlack, along its row where
     * image.h is true.
     */
    public static int countModuleSize(int[] leftTopBlack, b_2 image) throws NotFoundException {
        int width = image.o();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        while (x < width && image.h(x, y)) {
            x++;
        }
        // A run that reaches the right edge gives no usable module size.
        if (x == width) {
            throw NotFoundException.a();
        }

        int moduleSize = x - leftTopBlack[0];
        // A zero-length run, where image.h is false at the start point, is rejected.
        if (moduleSize == 0) {
            throw NotFoundException.a();
        }
        return moduleSize;
    }

}
