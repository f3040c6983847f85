package app.clinic2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import in.lanbemex.android.helper.LanbeMexException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's file helper. Stored files (documents, images, generated PDFs and exports) live flat in
 * the "documents" folder of the app's files directory and are found by their file name; working
 * copies (camera captures, picked files) live in the "temp" folder of the cache directory, which
 * deleteTempFiles empties.
 */
public class FileManager {

    static final String DOCUMENTS_FOLDER = "documents";
    static final String TEMP_FOLDER = "temp";
    private static final int JPEG_QUALITY = 90;

    private static FileManager instance;
    private final AtomicInteger sequence = new AtomicInteger();

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    File getDocumentsFolder(Context context) {
        return new File(context.getFilesDir(), DOCUMENTS_FOLDER);
    }

    File getTempFolder(Context context) {
        return new File(context.getCacheDir(), TEMP_FOLDER);
    }

    /**
     * Creates the app's folders if they are missing.
     */
    public void init(Context context) {
        getDocumentsFolder(context).mkdirs();
        getTempFolder(context).mkdirs();
    }

    /**
     * Only the last path component of a stored name is used, so every stored file stays inside
     * the documents folder.
     */
    private static String nameOf(String fileName) {
        return new File(fileName).getName();
    }

    public File getFile(Context context, String fileName) {
        return new File(getDocumentsFolder(context), nameOf(fileName));
    }

    /**
     * @throws FileNotFoundException when the file is not on this device (not downloaded yet)
     */
    public String getFilePath(Context context, String fileName) throws FileNotFoundException {
        File file = getFile(context, fileName);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getName());
        }
        return file.getAbsolutePath();
    }

    /**
     * @throws LanbeMexException when no file of that name has been stored
     */
    public File getSavedFile(Context context, String fileName) throws LanbeMexException {
        File file = getFile(context, fileName);
        if (!file.exists()) {
            throw new LanbeMexException("File not found: " + file.getName())
                    .setErrorType(LanbeMexException.ErrorType.FILE_NOT_AVAILABLE);
        }
        return file;
    }

    /**
     * Returns a new file handle in the documents folder, or in the temp folder when temporary. A
     * name with a dot is used as given ("prescription.html"); a bare word is taken as an
     * extension and a unique name is made for it ("png" gives "1700000000000-3.png").
     */
    public File createFile(Context context, String name, boolean temporary) {
        File folder = temporary ? getTempFolder(context) : getDocumentsFolder(context);
        folder.mkdirs();
        String fileName = nameOf(name);
        if (fileName.indexOf('.') < 0) {
            fileName = System.currentTimeMillis() + "-" + sequence.incrementAndGet() + "." + fileName;
        }
        return new File(folder, fileName);
    }

    public void deleteTempFiles(Context context) {
        File[] files = getTempFolder(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Formats a size given in KB: "512 KB", "5.0 MB", "1.5 GB".
     */
    public String formatSize(long sizeInKb) {
        if (sizeInKb < 1024) {
            return sizeInKb + " KB";
        }
        if (sizeInKb < 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1f MB", sizeInKb / 1024f);
        }
        return String.format(Locale.ENGLISH, "%.1f GB", sizeInKb / (1024f * 1024f));
    }

    /**
     * Lower-case extension without the dot, or "" when the name has none.
     */
    public String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
    }

    /**
     * The file's name without its extension.
     */
    public String getBaseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getMimeType(Context context, File file) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file));
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
        }
        return mimeType;
    }

    /**
     * The name the provider shows for a content Uri, else the Uri's last path segment.
     */
    public String getFileName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * A file Uri gives its file; any other Uri is copied into the temp folder under its display
     * name. Returns null when the content cannot be read.
     */
    public File resolveFile(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String name = getFileName(context, uri);
        File target = createFile(context, name != null ? name : "tmp", true);
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return null;
            copy(inputStream, target);
            return target;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void copy(InputStream inputStream, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream outputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
    }

    private File saveStreamIn(File folder, InputStream inputStream, String fileName, boolean overwrite,
                              boolean closeStream) throws LanbeMexException, IOException {
        File target = new File(folder, nameOf(fileName));
        try {
            if (target.exists() && !overwrite) {
                throw new LanbeMexException("File already exists: " + target.getName());
            }
            copy(inputStream, target);
            return target;
        } finally {
            if (closeStream) inputStream.close();
        }
    }

    /**
     * Writes the stream into the documents folder under the file's name.
     *
     * @throws LanbeMexException when the file exists and overwrite is false
     */
    public File saveFile(Context context, InputStream inputStream, String fileName, boolean overwrite,
                         boolean closeStream) throws LanbeMexException, IOException {
        return saveStreamIn(getDocumentsFolder(context), inputStream, fileName, overwrite, closeStream);
    }

    /**
     * Writes the stream into the temp folder under the file's name and closes it.
     */
    public File saveStream(Context context, InputStream inputStream, String fileName, boolean overwrite)
            throws LanbeMexException, IOException {
        return saveStreamIn(getTempFolder(context), inputStream, fileName, overwrite, true);
    }

    /**
     * Copies a picked document into the documents folder (or the app's Downloads folder) as
     * fileName, keeping the source's extension.
     *
     * @throws LanbeMexException when a file of that name already exists
     */
    public DocumentFile saveDocumentFile(Context context, DocumentFile document, String fileName,
                                         boolean saveInDownloads) throws LanbeMexException, IOException {
        File folder = saveInDownloads ? context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) : null;
        if (folder == null) folder = getDocumentsFolder(context);
        String extension = getFileExtension(document.getFile());
        String name = nameOf(fileName);
        if (name.indexOf('.') < 0 && !extension.isEmpty()) {
            name = name + "." + extension;
        }
        File target = new File(folder, name);
        if (target.exists()) {
            throw new LanbeMexException("File already exists: " + name);
        }
        try (InputStream inputStream = new FileInputStream(document.getFile())) {
            copy(inputStream, target);
        }
        File preview = document.getFile().equals(document.getPreviewFile()) ? target : document.getPreviewFile();
        return new DocumentFile(target, preview, name, target.length() / 1024, document.getSource(), document.getOwner());
    }

    /**
     * Compresses the bitmap into the file. When overwrite is false and the file already holds
     * data, a new file with a unique name is written next to it instead; the file written is
     * returned.
     */
    public File saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, boolean overwrite)
            throws LanbeMexException, IOException {
        if (bitmap == null) {
            throw new LanbeMexException("Bitmap cannot be null");
        }
        File target = file;
        if (!overwrite && target.exists() && target.length() > 0) {
            String extension = getFileExtension(file);
            target = new File(file.getParentFile(), System.currentTimeMillis() + "-" + sequence.incrementAndGet()
                    + (extension.isEmpty() ? "" : "." + extension));
        }
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream outputStream = new FileOutputStream(target)) {
            if (!bitmap.compress(format, JPEG_QUALITY, outputStream)) {
                throw new LanbeMexException("Image could not be saved");
            }
        }
        return target;
    }

    public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A copy of the bitmap with every visible pixel painted in the given color.
     */
    public Bitmap tintBitmap(Bitmap bitmap, int color) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    public String readFile(File file) throws LanbeMexException {
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0, read;
            while (offset < data.length && (read = inputStream.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LanbeMexException(e.getMessage());
        }
    }

    public File writeFile(File file, String text) throws LanbeMexException {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(text.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            throw new LanbeMexException(e.getMessage());
        }
    }

    public enum DocumentType {
        IMAGE(2),
        PDF(1),
        DOC(1),
        XLS(1),
        PPT(1),
        VIDEO(0),
        PHOTOS(2),
        AVATAR(2),
        DOCTOR_AVATAR(3),
        CLINIC_LOGO(3),
        DOCTOR_SIGN(3),
        PAYMENT_QR(3),
        HEADER_IMAGE(3);

        /**
         * Restore order (higher first): the images printed on every document, then photos, then
         * office files and PDFs, videos last.
         */
        private final int priority;

        DocumentType(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * Image quality of a scanned page: the smallest side it is decoded down to, 0 for full size.
     */
    public enum FileOwner {
        LOW(720),
        MID(1280),
        HIGH(0);

        private final int size;

        FileOwner(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }
}
