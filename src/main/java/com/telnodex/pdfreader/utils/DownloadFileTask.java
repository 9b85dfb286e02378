/*
 * Downloads one Dropbox file into the public Downloads folder while a modal dialog shows percent
 * progress. onPreExecute builds the dialog on the UI thread, and doInBackground streams the file
 * over HTTPS using the token in BaseDropboxFragment.TOKEN. onProgressUpdate feeds the bar and
 * label. onPostExecute closes the dialog and reports either the file or the recorded exception to
 * the Callback. The dialog fields are set only in showDownloadDialog, so AsyncTask must run
 * onPreExecute before the other callbacks touch them.
 */
package com.telnodex.pdfreader.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnodex.pdfreader.R;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadFileTask extends AsyncTask<FileMetadata, Integer, File> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set by doInBackground on an I/O failure and read on the UI thread in onPostExecute to choose
     * onError over onDownloadComplete.
     */
    private Exception mException;
    private ProgressBar prgDownloadFile;
    private TextView txtProgressDownload;
    private AlertDialog alert;

    private static final String URL_DOWNLOAD = "https://content.dropboxapi.com/2/files/download";

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    public DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        showDownloadDialog();
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);

        alert.dismiss();

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(file);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {

        // Only the first metadata argument is downloaded, and its size is the denominator for
        // progress.
        FileMetadata metadata = params[0];
        long metaDataSize = metadata.getSize();
        HttpsURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {

            URL url;

            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);

            File file = new File(path, metadata.getName());
            // Canonical paths resolve ".." segments, so a name such as "../x.pdf" lands outside
            // Downloads, fails the prefix test and ends the download as an IOException. The
            // trailing separator stops a sibling folder such as "Downloads2" from passing the
            // test.
            String basePath = path.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + metadata.getName());
            }

            url = new URL(URL_DOWNLOAD);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + BaseDropboxFragment.TOKEN);
            // The endpoint takes its arguments as JSON in this header, so path and revision are
            // escaped to keep the JSON valid when names hold quotes or backslashes.
            connection.setRequestProperty("Dropbox-API-Arg", "{\"path\":\"" + escapeJson(metadata.getPathDisplay()) + "\",\"rev\":\"" + escapeJson(metadata.getRev()) + "\"}");
            connection.setRequestProperty("User-Agent", "api-explorer-client");
            connection.setRequestProperty("Content-Type", "");

            connection.connect();
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(file);

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            long downloaded = 0;

            while (!isCancelled() && (len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                downloaded = downloaded + len;
                // Example: after 524288 of 2097152 bytes the bar shows 25.
                publishProgress((int)(downloaded * 100 / metaDataSize));
            }
            // A cancelled download leaves a partial file, so it is removed here. AsyncTask then
            // calls onCancelled rather than onPostExecute, so neither callback runs.
            if (isCancelled()) {
                file.delete();
            }
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            mException = e;
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();
        }
        // Reached only after an IOException, so onPostExecute sees null together with mException.
        return null;
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped. In the reverse order, a"b would
        // become a\"b and then a\\"b, doubling the backslash just added. A null value becomes the
        // text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        int result = values[0];
        prgDownloadFile.setProgress(result);
        txtProgressDownload.setText(result + "%");
    }

    private void showDownloadDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        View v = View.inflate(mContext, R.layout.download_dialog_layout, null);
        alertDialogBuilder.setView(v);
        // The back key and outside touches do not close the dialog, so the positive button is the
        // only way for the user to stop early.
        alertDialogBuilder.setCancelable(false);

        prgDownloadFile = v.findViewById(R.id.prg_download_file);
        txtProgressDownload = v.findViewById(R.id.txt_progress_download);

        alert = alertDialogBuilder.create();

        alert.setTitle(R.string.title_dialog_download);

        alert.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling with interruption sets isCancelled, which ends the read loop in
                // doInBackground.
                cancel(true);
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
