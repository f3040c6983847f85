/*
 * Hands a file at filePath to the Android print framework, which calls onLayout, then onWrite,
 * then onFinish. onLayout describes a document of unknown page count, honouring cancellation
 * first. onWrite streams the file's bytes into the destination descriptor in 16 KiB chunks and
 * checks for cancellation between chunks. onFinish removes the same path, so each instance is used
 * for one print job.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends an existing file to the print framework as-is, with an unknown page count. The file is
 * deleted once printing finishes, whether or not it succeeded.
 */
public class FilePrintAdapter extends PrintDocumentAdapter {
    public Context context = null;
    public String filePath = "";

    public FilePrintAdapter(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle bundle) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(" file name")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
        // Any difference between the old and new attributes is reported as a layout change, even
        // though the copied bytes do not depend on them.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        InputStream input = null;
        OutputStream output = null;
        try {
            final File file = new File(filePath);
            input = new FileInputStream(file);
            output = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[16384];
            int bytesRead;
            // read returns -1 at end of file, which ends the loop. Cancellation is checked after
            // each read, so after a cancel at most the one chunk just read is dropped.
            while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                output.write(buf, 0, bytesRead);
            }
            if (cancellationSignal.isCanceled()) {
                writeResultCallback.onWriteCancelled();
            } else {
                // All pages are reported whatever pageRanges asked for, because the whole file was
                // copied.
                writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {
            // Any exception, such as a missing file when the stream is opened, is reported as a
            // failed write carrying its message.
            writeResultCallback.onWriteFailed(e.getMessage());
            e.getMessage();
        } finally {
            // The streams are closed on every path: success, cancellation and failure.
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
    }

    @Override
    public void onFinish() {
        // The source file is removed once printing finishes, in every outcome.
        new File(filePath).delete();
    }
}
