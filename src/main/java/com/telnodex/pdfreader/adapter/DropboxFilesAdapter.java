package com.telnodex.pdfreader.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.squareup.picasso.Picasso;
import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.utils.FileThumbnailRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rows of one Dropbox folder: the entry's name and an icon (a thumbnail for image files). A tap
 * hands the folder or file to the callback.
 */
public class DropboxFilesAdapter extends RecyclerView.Adapter<DropboxFilesAdapter.MetadataViewHolder> {
    /**
     * Compared with the lowercased text after the last dot, so "Photo.JPG" counts as an image.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

    /**
     * Empty until setFiles is first called, so no rows are shown before the first listing.
     */
    private List<Metadata> mFiles = Collections.emptyList();
    private final Picasso mPicasso;
    private final Callback mCallback;

    public interface Callback {
        void onFolderClicked(FolderMetadata folder);

        void onFileClicked(FileMetadata file);
    }

    public DropboxFilesAdapter(Picasso picasso, Callback callback) {
        mPicasso = picasso;
        mCallback = callback;
    }

    public void setFiles(List<Metadata> files) {
        // Copies the list, so later changes to the caller's list do not change the rows until
        // setFiles is called again.
        mFiles = new ArrayList<>(files);
        notifyDataSetChanged();
    }

    @Override
    public MetadataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dropbox_item_layout, parent, false);
        return new MetadataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MetadataViewHolder holder, int position) {
        holder.bind(mFiles.get(position));
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    public class MetadataViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mTextView;
        private final ImageView mImageView;
        /**
         * Set by bind and replaced each time the holder is recycled for another row, so a tap acts
         * on the entry shown at that moment.
         */
        private Metadata mItem;

        public MetadataViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image);
            mTextView = itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A Metadata that is neither a folder nor a file is ignored on tap.
            if (mItem instanceof FolderMetadata) {
                mCallback.onFolderClicked((FolderMetadata) mItem);
            } else if (mItem instanceof FileMetadata) {
                mCallback.onFileClicked((FileMetadata) mItem);
            }
        }

        public void bind(Metadata item) {
            mItem = item;
            mTextView.setText(item.getName());
            String name = item.getName().toLowerCase();
            // Takes the text after the last dot, so "scan.png" gives "png". For a name with no
            // dot, such as "readme", lastIndexOf returns -1, so the whole name is used and matches
            // no extension.
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if (item instanceof FileMetadata && IMAGE_EXTENSIONS.contains(extension)) {
                Uri uri = new Uri.Builder()
                        .scheme(FileThumbnailRequestHandler.SCHEME)
                        .authority(FileThumbnailRequestHandler.HOST)
                        .path(item.getPathDisplay())
                        .build();
                mPicasso.load(uri)
                        .placeholder(R.mipmap.ic_file)
                        .error(R.mipmap.ic_file)
                        .into(mImageView);
            } else if (item instanceof FolderMetadata) {
                // Cancels any thumbnail load left over from the row's earlier use. Without this, a
                // load that finished later would overwrite the folder icon.
                mPicasso.cancelRequest(mImageView);
                mImageView.setImageResource(R.mipmap.ic_folder);
            } else {
                mPicasso.cancelRequest(mImageView);
                mImageView.setImageResource(R.mipmap.ic_file);
            }
        }
    }
}
