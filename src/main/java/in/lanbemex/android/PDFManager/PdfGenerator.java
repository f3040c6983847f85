/*
 * Turns a list of page views into a PDF file and renders a PDF file back into bitmaps. generatePdf
 * draws each view as one page through drawPages, then writeDocument replaces any file at the
 * target path and writes the document out. renderPdfPages is static and does not use the
 * singleton; it reads the file with PdfRenderer.
 */
package in.lanbemex.android.PDFManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;

import in.lanbemex.android.helper.LanbeMexException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to generate the Pdf file.
 * Generates a PDF file as desired using layouts.
 * It provides method to generate PDF and save it to file system.
 */

public class PdfGenerator {


    //Singleton Instance
    public static PdfGenerator instance;

    /**
     * Method to provide the singleton instance of PdfGenerator
     */
    public static PdfGenerator getInstance(){
        // The instance is created on first use and reused after that.
        if(instance == null){
            instance = new PdfGenerator();
        }
        return instance;
    }

    /**
     * Generate PDF
     * Support multiple pages
     */
    public File generatePdf(List<View> views, File generatedPdfFile) throws Exception{
        PdfDocument document = new PdfDocument();
        drawPages(document, views);
        return writeDocument(document, generatedPdfFile);
    }

    /**
     * Makes sure the parent folder exists, removes any old file, then writes the document and
     * closes both the stream and the document.
     */
    public final File writeDocument(PdfDocument document, File file) throws IOException {
        File folder = file.getParentFile();

        if ( ! folder.exists()) {
            boolean result = folder.mkdirs();
            // A folder that cannot be created stops the write with an IllegalStateException, not
            // an IOException.
            if(!result) throw new IllegalStateException("Couldn't create directory: " + folder);
        }

        // clear existing PDF
        boolean needToCreateFile = ! file.exists();
        if( ! needToCreateFile){
            // If the delete fails, needToCreateFile stays false, the condition below passes, and
            // FileOutputStream overwrites the old file.
            needToCreateFile = file.delete();
        }
        FileOutputStream outputStream = null;

        try{
            if( ! needToCreateFile || file.createNewFile()) {
                outputStream = new FileOutputStream(file);
                document.writeTo(outputStream);
                outputStream.close();
                document.close();
            }
        }
        catch (IOException exception){
            exception.printStackTrace();
            if(outputStream != null)
                outputStream.close();

            throw exception;
        }
        return file;
    }

    public final void drawPages(PdfDocument pdfDocument, List<View> views) {
        //Create views for each pages
        for(int i = 0; i < views.size(); ){
            View view = views.get(i);
            PdfDocument.PageInfo pageInfo;
            PdfDocument.Page page;
            Canvas canvas;

            // Every page has the same fixed size of 597 by 842, whatever the view's own size.
            pageInfo = new PdfDocument.PageInfo.Builder(597, 842, ++i).create();
            page = pdfDocument.startPage(pageInfo);

            canvas = page.getCanvas();

            float scaleWidth = 1f;
            float scaleHeight = 1f;
            canvas.scale(scaleWidth, scaleHeight);

            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // EXACTLY specs force each page view to the canvas size, so it fills the whole page
            // whatever its own layout params say.
            int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            view.measure(measureSpecWidth, measureSpecHeight);
            view.layout(0, 0, width, height);
            view.draw(canvas);
            pdfDocument.finishPage(page);
        }
    }

    public interface PdfCallback{
        void onSuccess(File file);
        void onError(Exception exception);
    }

    /**
     * Renders every page of the file to a bitmap at the page's own size. A null or missing file
     * throws IllegalStateException, and any failure while rendering is rethrown as
     * LanbeMexException.
     */
    public static ArrayList<Bitmap> renderPdfPages(File PdfFile) throws LanbeMexException, IllegalStateException {

        File file;
        if ((file = PdfFile) != null && file.exists()) {
            ArrayList<Bitmap> bGroup = new ArrayList<>();
            ParcelFileDescriptor fileDescriptor = null;
            PdfRenderer renderer = null;
            PdfRenderer.Page page = null;
            try {
                fileDescriptor = ParcelFileDescriptor.open(PdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(fileDescriptor);
                int pageCount = renderer.getPageCount();
                for (int i = 0; i < pageCount; i++) {
                    page = renderer.openPage(i);

                    Bitmap bitmap2 = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    PdfRenderer.Page page2 = page;
                    page2.render(bitmap2, null, null, 1);
                    bGroup.add(bitmap2);
                    page.close();
                    // The page is set to null after closing so that the finally block does not
                    // close it a second time.
                    page = null;
                }
                renderer.close();
                renderer = null;
            } catch (Exception e2) {
                e2.printStackTrace();
                throw new LanbeMexException(e2.toString());
            } finally {
                if (page != null) page.close();
                if (renderer != null) renderer.close();
                if (fileDescriptor != null) {
                    try {
                        fileDescriptor.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return bGroup;
        }
        // Reached only when the file is null or does not exist; the message is empty.
        throw new IllegalStateException("");
    }
}
