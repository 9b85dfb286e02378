/*
 * Browses a Dropbox account and opens chosen documents in the reader. Creating the view loads a
 * banner ad, shows the connect panel unless isConnect reports a connection, and wires a button
 * that starts OAuth. loadData, an override of the base class, fetches the account, hides the
 * connect panel and lists the root path "". Each listing runs ListFolderTask behind a modal
 * spinner, then updates the path label, the back row and the adapter; clicking a folder lists it,
 * and clicking a file with a document suffix downloads it and opens the local copy in the reader.
 */
package com.telnodex.pdfreader.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.adapter.DropboxFilesAdapter;
import com.telnodex.pdfreader.common.AIConfig;
import com.telnodex.pdfreader.common.FilesFactory;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.utils.BaseDropboxFragment;
import com.telnodex.pdfreader.utils.DownloadFileTask;
import com.telnodex.pdfreader.utils.DropboxClientFactory;
import com.telnodex.pdfreader.utils.ListFolderTask;
import com.telnodex.pdfreader.utils.PicassoClient;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class DropboxFragment extends BaseDropboxFragment {
    private static final String TAG = "DropboxFragment";
    private DropboxFilesAdapter mFilesAdapter;
    private Button btnConnect;
    private LinearLayout layoutConnectDropbox;
    private TextView txtFolder, txtNoDocument;
    private ProgressDialog dialog;
    private RecyclerView rvFile;
    private RelativeLayout layoutBack;
    /**
     * Written only by the back handler, which derives it from the path label rather than tracking
     * it across loads.
     */
    private String folderPath;
    private AdView mAdView;
    /**
     * Captured in onCreateView; the download callback starts the reader through this saved context
     * instead of calling getContext when the download finishes.
     */
    Context mContext;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mContext = getContext();
        View view = inflater.inflate(R.layout.dropbox_layout, container, false);
        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        btnConnect = view.findViewById(R.id.btn_connect);
        layoutConnectDropbox = view.findViewById(R.id.layout_connect_dropbox);
        txtNoDocument = view.findViewById(R.id.txt_no_doc);
        rvFile = view.findViewById(R.id.rv_file_in_dropbox);
        layoutBack = view.findViewById(R.id.layout_back);
        txtFolder = view.findViewById(R.id.txt_folder);
        // One spinner shared by every listing: load shows it, and both ListFolderTask callbacks
        // dismiss it, so the screen stays blocked until a result or error arrives.
        dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Loading");
        // The connect panel covers the file list only while there is no connection; loadData hides
        // it again after the account lookup succeeds.
        if (isConnect()) {
            Log.i(TAG, "onCreateView: connect");
            layoutConnectDropbox.setVisibility(View.GONE);
        } else {
            Log.i(TAG, "onCreateView: no connect");
            layoutConnectDropbox.setVisibility(View.VISIBLE);
        }
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Auth.startOAuth2Authentication(getContext(), getString(R.string.dropbox_app_key));
            }
        });
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Derives the parent from the label, e.g. "/a/b/c" splits into "", "a", "b", "c",
                // and the loop keeps indexes 1 to 2, giving "/a/b". For "/a" the loop does not
                // run, so the path becomes "" and the root is listed with the back row hidden.
                folderPath = String.valueOf(txtFolder.getText());
                String folder = "";
                String[] folderSplit = folderPath.split("/");
                for (int i = 1; i < folderSplit.length - 1; i++) {
                    folder += "/" + folderSplit[i];
                }
                folderPath = folder;
                load(folderPath);
            }
        });
        // Picasso must be set up with the Dropbox client before getPicasso is handed to the
        // adapter.
        PicassoClient.init(getContext(), DropboxClientFactory.getClient());
        mFilesAdapter = new DropboxFilesAdapter(PicassoClient.getPicasso(), new DropboxFilesAdapter.Callback() {
            @Override
            public void onFolderClicked(FolderMetadata folder) {
                // Lists the folder by its lower-case path, which then becomes the text in the path
                // label.
                load(folder.getPathLower());
            }

            @Override
            public void onFileClicked(FileMetadata file) {
                String name = file.getName();
                // The match is case-sensitive, so only all-lower or all-upper suffixes are
                // accepted, e.g. "a.pdf" and "a.PDF" download but "a.Pdf" does not. No name can
                // end with two of these suffixes, so a click starts at most one download.
                for (String pattern : AIConfig.PDF_PATTERN) {
                    if (name.endsWith(pattern))
                        download(file);
                }
            }
        });
        rvFile.setLayoutManager(new LinearLayoutManager(getContext()));
        rvFile.setAdapter(mFilesAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * An empty path stands for the account root; the spinner stays up until one of the callbacks
     * runs.
     */
    private void load(final String path) {
        dialog.show();
        new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                dialog.dismiss();
                // The back row shows only below the root, where a parent exists to go to.
                if (path.length() == 0) {
                    layoutBack.setVisibility(View.GONE);
                } else {
                    layoutBack.setVisibility(View.VISIBLE);
                }
                txtFolder.setText(path);
                // Replaces the adapter's contents with this folder's entries and reveals the list,
                // which is hidden until the first listing succeeds.
                mFilesAdapter.setFiles(result.getEntries());
                rvFile.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                // On failure the spinner is dismissed, the label and list keep their previous
                // contents, and the error is only logged.
                dialog.dismiss();
                Log.i(TAG, "Failed to list folder.", e);
            }
        }).execute(path);
    }

    @Override
    protected void loadData() {
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                Log.i(TAG, "result: complete");
                // A successful account lookup shows the stored connection works, so the connect
                // panel is hidden and the root is listed.
                layoutConnectDropbox.setVisibility(View.GONE);
                load("");
            }

            @Override
            public void onError(Exception e) {
                Log.i(TAG, "Failed to get account details.", e);
            }
        }).execute();
    }

    private void download(FileMetadata file) {
        DownloadFileTask downloadFileTask = new DownloadFileTask(getContext(), DropboxClientFactory.getClient(), new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                // The downloaded local file is wrapped as a PdfFileObject, and the reader URI is
                // rebuilt from its folder and name, the same way the password dialog builds it.
                PdfFileObject fileObject = FilesFactory.getFileObject(result);
                android.net.Uri uri = android.net.Uri.fromFile(new File(fileObject.getFolder() + "/" + fileObject.getName()));
                Intent intent = new Intent(mContext, AIReaderNewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.putExtra("file_reading", fileObject);
                mContext.startActivity(intent);
            }

            @Override
            public void onError(Exception e) {
                // A failed download is only logged; no message is shown to the user and the reader
                // is not started.
                Log.e(TAG, "Failed to download file.", e);
            }
        });
        downloadFileTask.execute(file);
    }


    private AlertDialog alert;
    private ProgressBar prgDownloadFile;
    private TextView txtProgressDownload;

    /**
     * Builds a non-cancelable download dialog and keeps its progress bar and label in fields so
     * they can be updated while it is open.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.download_dialog_layout, null);
        builder.setView(layout);
        builder.setCancelable(false);
        prgDownloadFile = layout.findViewById(R.id.prg_download_file);
        txtProgressDownload = layout.findViewById(R.id.txt_progress_download);
        alert = builder.create();
        alert.setTitle(R.string.title_dialog_download);
        // The positive button carries the Cancel label and only dismisses this dialog.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
