/*
 * Stands in for the native side of android.graphics.pdf.PdfDocument (Skia's PDF backend), which
 * Robolectric leaves out. Registered for the whole host in robolectric.properties. Each page gets
 * a Canvas over a page-sized bitmap (one pixel a point); writeTo writes a plain PDF 1.4 with each
 * finished page as one Flate-compressed RGB image.
 */
package in.lanbemex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Finished pages are kept in two parallel lists, where index i of pages and of bitmaps is the same
 * page. currentPage and currentBitmap are set only between startPage and finishPage, and
 * startPage, writeTo and close refuse to run while a page is open.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    /**
     * Filled in step with pages by finishPage. close clears only this list, so getPages still
     * lists the finished pages afterwards.
     */
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Current page not finished!");
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        // One pixel per point, so a 595 by 842 PageInfo gives a 595 by 842 canvas. A new ARGB_8888
        // bitmap starts transparent and rgb drops alpha, so without the white fill any unpainted
        // area would come out black in the PDF.
        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        // The framework Page is built by reflection from this Canvas and PageInfo. The two
        // parameter types must match its constructor exactly, or the lookup fails.
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(currentBitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        // An identity check: only the object the last startPage returned is accepted. A second
        // finishPage of the same page fails too, because currentPage is null by then.
        if (page != currentPage) throw new IllegalStateException("invalid page");
        pages.add(page.getInfo());
        bitmaps.add(currentBitmap);
        currentPage = null;
        currentBitmap = null;
        // The real Page's own finish runs last, after its info and bitmap are recorded and the
        // current-page fields are cleared.
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Current page not finished!");
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        PdfWriter pdf = new PdfWriter();
        // objects 1 and 2 are the catalog and the page tree; each page takes three more
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        // Page i is object 3+3i, its content stream 4+3i and its image 5+3i. With two pages, Kids
        // reads 3 0 R 6 0 R and the file holds objects 1 to 8.
        for (int i = 0; i < bitmaps.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        pdf.object(2, "<< /Type /Pages /Kids [ " + kids + "] /Count " + bitmaps.size() + " >>");
        // Objects must be written in ascending number with no gaps, because PdfWriter.finish maps
        // the k-th recorded offset to object k+1.
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            int w = bitmap.getWidth(), h = bitmap.getHeight(), n = 3 + 3 * i;
            pdf.object(n, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                    + " /Resources << /XObject << /Im0 " + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>");
            // cm scales the unit image square to w by h points at the origin, so the image fills
            // the whole MediaBox. The empty dictionary leaves Length as the only key.
            pdf.stream(n + 1, "", ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
            // ShadowPdfRenderer finds pages by matching exactly this key order, from Subtype
            // through Width and Height to the Length that stream appends, so reordering these keys
            // stops the file being read back.
            pdf.stream(n + 2, "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb(bitmap));
        }
        out.write(pdf.finish(1));
        out.flush();
    }

    @Implementation
    protected void close() {
        // Checked before closed is set, so a refused close leaves the document usable.
        if (currentPage != null) throw new IllegalStateException("Current page not finished!");
        closed = true;
        bitmaps.clear();
    }

    /** The number of pages in a PDF file, as its page objects count them; fails on a file that is no PDF. */
    public static int pageCount(java.io.InputStream in) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the binary image streams decode without error.
        // The stream is closed here once read.
        String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        in.close();
        if (!text.startsWith("%PDF-")) throw new IllegalStateException("not a PDF file");
        // The lookahead skips the /Type /Pages tree node, and limit -1 keeps trailing empty pieces
        // so a match at the very end still counts. A one-page file splits into 2 pieces, giving 1.
        return text.split("/Type\\s*/Page(?!s)", -1).length - 1;
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    /** The bitmap's pixels, top row first, as deflated RGB bytes. */
    private static byte[] rgb(Bitmap bitmap) throws IOException {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // One row at a time, so memory holds one row of ints and one of bytes rather than the
        // whole page.
        int[] row = new int[w];
        byte[] line = new byte[w * 3];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format that FlateDecode and Inflater's default mode
        // expect. Closing it at the end of the block writes the final compressed bytes, which
        // toByteArray would otherwise miss.
        try (DeflaterOutputStream deflated = new DeflaterOutputStream(bytes)) {
            for (int y = 0; y < h; y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    // The shifts take red, green and blue from the packed ARGB int, the byte cast
                    // keeps the low 8 bits, and alpha is dropped: 0xFF336699 becomes 0x33 0x66
                    // 0x99.
                    line[3 * x] = (byte) (row[x] >> 16);
                    line[3 * x + 1] = (byte) (row[x] >> 8);
                    line[3 * x + 2] = (byte) row[x];
                }
                deflated.write(line);
            }
        }
        return bytes.toByteArray();
    }

    /** Numbered objects in order, then the cross-reference table and trailer. */
    private static final class PdfWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        PdfWriter() {
            ascii("%PDF-1.4\n");
        }

        void object(int number, String body) {
            offsets.add(out.size());
            ascii(number + " 0 obj\n" + body + "\nendobj\n");
        }

        void stream(int number, String dictionary, byte[] data) {
            offsets.add(out.size());
            ascii(number + " 0 obj\n<< " + dictionary + " /Length " + data.length + " >>\nstream\n");
            out.write(data, 0, data.length);
            ascii("\nendstream\nendobj\n");
        }

        byte[] finish(int root) {
            int xref = out.size();
            // Entry 0 is the head of the free list, with generation 65535. Size is the object
            // count plus one, so 8 objects give 0 9 and Size 9.
            StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            // Each entry is exactly 20 bytes: ten digits, a space, five digits, a space, n, a
            // space and a newline. Locale.ROOT keeps the digits ASCII.
            for (int offset : offsets) table.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
            // startxref gives the offset taken before the table was appended, which points at the
            // xref keyword.
            ascii(table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root " + root + " 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            return out.toByteArray();
        }

        private void ascii(String text) {
            byte[] b = text.getBytes(StandardCharsets.US_ASCII);
            out.write(b, 0, b.length);
        }
    }
}
