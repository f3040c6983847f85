/*
 * Shows a patient's documents as thumbnail tiles and reports taps back to a listener by position.
 * Image documents are decoded from their stored file into the main image view. PDF, DOC, XLS and
 * PPT documents hide that view and show a type icon with the title in the empty layout. When a
 * LanbeMexException is thrown while a tile is being prepared, the tile instead offers a download if
 * the document has a content or Google resource id, or says it is not available. Dirty documents
 * show the selected marker, and documents not pending sync are drawn at 0.8 alpha.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clinic2.FileManager;
import app.clinic3.Document;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PatientDocumentAdapter extends RecyclerView.Adapter<PatientDocumentAdapter.DocumentViewHolder> {

    public final String TAG = PatientDocumentAdapter.class.getSimpleName();

    public final android.content.Context context;
    /**
     * Read by position in getDocument and getItemCount; the constructor stores this reference as
     * given.
     */
    public final RealmList<Document> documents;
    /**
     * May be null, in which case taps do nothing.
     */
    public final DocumentClickListener clickListener;

    public PatientDocumentAdapter(android.content.Context context, RealmList<Document> documents, DocumentClickListener clickListener) {
        this.context = context;
        this.documents = documents;
        this.clickListener = clickListener;
    }

    @Override
    public PatientDocumentAdapter.DocumentViewHolder onCreateViewHolder(ViewGroup parent,
                                                                        int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_view_patient_document, parent, false);
        return new PatientDocumentAdapter.DocumentViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final PatientDocumentAdapter.DocumentViewHolder holder, int position) {
        // The listener is set again on every bind because holders are reused. The position is read
        // from the holder when the tile is tapped, not captured now.
        holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));
        Document document = getDocument(position);
        FileManager fileManager = FileManager.getInstance();
        try {
            if (document.getFileTypeEnum() == FileManager.DocumentType.IMAGE) {
                if (holder.imageView.getVisibility() != android.view.View.VISIBLE) {
                    holder.imageView.setVisibility(android.view.View.VISIBLE);
                }
                if (holder.emptyLayout.getVisibility() != android.view.View.GONE) {
                    holder.emptyLayout.setVisibility(android.view.View.GONE);
                }
                String imageFilePath = fileManager.getFilePath(this.context, document.getFileName());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four and has no alpha, which halves
                // the bitmap's memory.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // The file is read from the path FileManager gives for the document's file name
                // and decoded without downscaling.
                FileInputStream fs = new FileInputStream(imageFilePath);
                Bitmap pplImage = BitmapFactory.decodeStream(fs, null, options);
                fs.close();
                holder.imageView.setImageBitmap(pplImage);
            } else {
                // Other document types get a bundled icon chosen by file type.
                Bitmap bitmap = null;
                if (document.getFileTypeEnum() == FileManager.DocumentType.PDF) {
                    bitmap = android.graphics.BitmapFactory.decodeResource(this.context.getResources(), R.drawable.pdf);
                    holder.emptyImage.setImageBitmap(bitmap);
                } else if (document.getFileTypeEnum() == FileManager.DocumentType.DOC) {
                    bitmap = android.graphics.BitmapFactory.decodeResource(this.context.getResources(), R.drawable.doc);
                    holder.emptyImage.setImageBitmap(bitmap);
                } else if (document.getFileTypeEnum() == FileManager.DocumentType.XLS) {
                    bitmap = android.graphics.BitmapFactory.decodeResource(this.context.getResources(), R.drawable.xls);
                    holder.emptyImage.setImageBitmap(bitmap);
                } else if (document.getFileTypeEnum() == FileManager.DocumentType.PPT) {
                    bitmap = android.graphics.BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ppt);
                    holder.emptyImage.setImageBitmap(bitmap);
                }

                if (holder.imageView.getVisibility() != android.view.View.GONE) {
                    holder.imageView.setVisibility(android.view.View.GONE);
                }

                if (holder.emptyLayout.getVisibility() != android.view.View.VISIBLE) {
                    holder.emptyLayout.setVisibility(android.view.View.VISIBLE);
                }
                holder.emptyImage.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.colorWhite));
                // Padding is 20 pixels on each side, so the icon sits inset in the tile.
                holder.emptyImage.setPadding(20, 20, 20, 20);
                holder.emptyTitle.setText(document.getTitle());
            }

            holder.imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        } catch (FileNotFoundException e) {
            if (holder.imageView.getVisibility() != android.view.View.GONE) {
                holder.imageView.setVisibility(android.view.View.GONE);
            }

            if (holder.emptyLayout.getVisibility() != android.view.View.VISIBLE) {
                holder.emptyLayout.setVisibility(android.view.View.VISIBLE);
            }
            // Either id being non-null and non-empty is enough to offer a download; with neither,
            // the tile shows not available.
            if ((document.getContentId() != null && !document.getContentId().isEmpty()) || (document.getGoogleResourceId() != null && !document.getGoogleResourceId().isEmpty())) {
                holder.emptyImage.setImageResource(R.drawable.ic_expand_more_white);
                holder.emptyTitle.setText(R.string.action_download);
            } else {
                holder.emptyImage.setImageResource(R.drawable.ic_image_gallery_white);
                holder.emptyTitle.setText(R.string.label_not_available);
            }
        } catch (IOException e) {
            holder.imageView.setImageResource(R.drawable.ic_image_gallery_white);
            e.printStackTrace();
        }

        // The marker follows the document's dirty flag on every bind.
        if (document.isDirty()) {
            holder.selectedImage.setVisibility(android.view.View.VISIBLE);
        } else {
            holder.selectedImage.setVisibility(android.view.View.GONE);
        }

        // This also runs after either catch, so every tile gets an alpha: full opacity when
        // pending sync, 0.8 otherwise.
        if (document.isPendingSync()) {
            holder.itemView.setAlpha(1.0f);
        } else {
            holder.itemView.setAlpha(0.8f);
        }
    }

    @Override
    public int getItemCount() {
        return this.documents.size();
    }

    /**
     * view is not used; the position comes from the holder at tap time.
     */
    private void onItemClicked(DocumentViewHolder viewHolder, View view) {
        if (this.clickListener != null) {
            this.clickListener.onDocumentSelected(viewHolder.getAdapterPosition());
        }
    }

    public final Document getDocument(int position) {
        return this.documents.get(position);
    }


    /**
     * The views are found once per holder and reused on every bind.
     */
    public static class DocumentViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public LinearLayout emptyLayout;
        public ImageView emptyImage;
        public TextView emptyTitle;
        public ImageView selectedImage;

        public DocumentViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.imageViewPatientDocumentItem);
            this.emptyLayout = itemView.findViewById(R.id.layoutItemPatientDocumentEmptyView);
            this.emptyImage = itemView.findViewById(R.id.imageItemPatientDocumentEmptyView);
            this.emptyTitle = itemView.findViewById(R.id.textItemPatientDocumentEmptyViewTitle);
            this.selectedImage = itemView.findViewById(R.id.imageViewPatientDocumentSelected);
        }
    }

    public interface DocumentClickListener {
        void onDocumentSelected(int position);
    }
}
