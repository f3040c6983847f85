/*
 * Stands in for the native side of android.graphics.pdf.PdfRenderer (the PDF engine behind
 * PdfProcessor), which Robolectric leaves out. Registered for the whole host in
 * robolectric.properties. It reads the plain PDFs ShadowPdfDocument writes (one Flate RGB image a
 * page) and renders a page by scaling its image to fill the bitmap, as the app's callers ask
 * (no clip, no transform).
 */
package in.lanbemex.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * Matches an image dictionary as ShadowPdfDocument writes it. The groups give width, height
     * and stream length, [^>]* skips the ColorSpace, BitsPerComponent and Filter keys without
     * leaving the dictionary, and the match ends at the first data byte.
     */
    private static final Pattern IMAGE = Pattern.compile(
            "/Subtype /Image /Width (\\d+) /Height (\\d+) [^>]*/Length (\\d+) >>\nstream\n");

    /**
     * For each page in file order: its width and height, and its still-deflated image bytes. Both
     * lists share the page index.
     */
    private final List<int[]> sizes = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();
    private ParcelFileDescriptor input;
    /**
     * The framework renderer this shadow belongs to. It is handed to each Page so that ShadowPage
     * can reach these lists through Shadow.extract.
     */
    @RealObject
    private PdfRenderer realRenderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buffer = new byte[8192];
        // Reads the descriptor to its end into memory; the loop stops when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        byte[] pdf = bytes.toByteArray();
        // One char per byte, so the matcher's end offset is also the byte offset into pdf that
        // arraycopy uses.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Matcher m = IMAGE.matcher(text);
        // Each image match is one page. Page objects themselves are not read, so a file without
        // such an image reports zero pages.
        while (m.find()) {
            sizes.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
            int length = Integer.parseInt(m.group(3));
            byte[] data = new byte[length];
            System.arraycopy(pdf, m.end(), data, 0, length);
            images.add(data);
        }
    }

    @Implementation
    protected int getPageCount() {
        return images.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= images.size()) throw new IllegalArgumentException("Invalid page index");
        // Built by reflection with the PdfRenderer and int signature that ShadowPage's constructor
        // intercepts.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        // Closes only the descriptor that was given to the constructor.
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return document.sizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return document.sizes.get(index)[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int w = getWidth(), h = getHeight();
            byte[] rgb = new byte[w * h * 3];
            Inflater inflater = new Inflater();
            inflater.setInput(document.images.get(index));
            try {
                // inflate may return fewer bytes than asked, so it loops until the buffer is full
                // or the stream ends. A shorter stream leaves the rest zero, which reads as black.
                for (int done = 0; done < rgb.length && !inflater.finished(); ) done += inflater.inflate(rgb, done, rgb.length - done);
            } catch (java.util.zip.DataFormatException e) {
                throw new IllegalStateException(e);
            } finally {
                // Frees the Inflater's native memory on both the normal and the failing path.
                inflater.end();
            }
            int dw = destination.getWidth(), dh = destination.getHeight();
            int[] pixels = new int[dw * dh];
            for (int y = 0; y < dh; y++) {
                for (int x = 0; x < dw; x++) {
                    // Nearest-neighbour scaling by integer division: for a 612-wide page drawn
                    // into a 306-wide bitmap, x=1 reads source column 2, and rows use y*h/dh the
                    // same way.
                    int i = 3 * ((y * h / dh) * w + x * w / dw);
                    // Alpha is forced opaque; the clip, the transform and the render mode are not
                    // used.
                    pixels[y * dw + x] = 0xFF000000 | (rgb[i] & 0xFF) << 16 | (rgb[i + 1] & 0xFF) << 8 | (rgb[i + 2] & 0xFF);
                }
            }
            destination.setPixels(pixels, 0, dw, 0, 0, dw, dh);
        }

        @Implementation
        protected void close() {
        }
    }
}
