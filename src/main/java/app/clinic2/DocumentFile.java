/*
 * Carries one document file with its preview file, size, source type, owner and a retry counter,
 * and can be passed between components as a Parcelable. The public constructor strips the
 * extension from the given name. The Parcel constructor restores fields in the exact order
 * writeToParcel wrote them, so the two must always be changed together.
 */
package app.clinic2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DocumentFile implements Parcelable {
    public File file;
    public File previewFile;
    public String baseName;
    public long size;
    public final FileManager.DocumentType source;
    public FileManager.FileOwner owner;
    /**
     * Starts at 0 for new objects; only setRetryCount or the parcel path changes it.
     */
    public int retryCount = 0;

    public static final Creator<DocumentFile> CREATOR = new Creator<DocumentFile>() {
        @Override
        public DocumentFile createFromParcel(Parcel in) {
            return new DocumentFile(in);
        }

        @Override
        public DocumentFile[] newArray(int size) {
            return new DocumentFile[size];
        }
    };

    public DocumentFile(File file, File previewFile, String baseName, long size, FileManager.DocumentType source, FileManager.FileOwner owner) {
        this.file = file;
        this.previewFile = previewFile;
        // Removes only the last extension and only when the dot is not the first character:
        // "scan.v2.pdf" becomes "scan.v2", ".nomedia" stays whole, and a name without a dot is
        // kept as is. baseName must not be null.
        this.baseName = baseName.lastIndexOf(".") > 0 ? baseName.substring(0, baseName.lastIndexOf(".")) : baseName;
        this.size = size;
        this.source = source;
        this.owner = owner;

    }

    public int getRetryCount() {
        return retryCount;
    }

    public File getFile() {
        return file;
    }

    public FileManager.FileOwner getOwner() {
        return owner;
    }

    public Uri getFileUri() {
        return Uri.fromFile(file);
    }

    public long getSize() {
        return size;
    }

    public String getBaseName() {
        return baseName;
    }

    public FileManager.DocumentType getSource() {
        return source;
    }

    public File getPreviewFile() {
        return previewFile;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setOwner(FileManager.FileOwner owner) {
        this.owner = owner;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPreviewFile(File previewFile) {
        this.previewFile = previewFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // File is Serializable, so both files travel by Java serialization; a null preview is
        // written and read back as null.
        dest.writeSerializable(file);
        dest.writeSerializable(previewFile);
        dest.writeString(baseName);
        dest.writeLong(size);
        dest.writeValue(source);
        dest.writeValue(owner);
        dest.writeInt(retryCount);
    }

    public DocumentFile(Parcel in) {
        file = (File) in.readSerializable();
        previewFile = (File) in.readSerializable();
        baseName = in.readString();
        size = in.readLong();
        // source is final, so it is set only here or in the public constructor; each enum is read
        // with its own class loader to match the writeValue calls.
        source = (FileManager.DocumentType) in.readValue(FileManager.DocumentType.class.getClassLoader());
        owner = (FileManager.FileOwner) in.readValue(FileManager.FileOwner.class.getClassLoader());
        retryCount = in.readInt();
    }
}
