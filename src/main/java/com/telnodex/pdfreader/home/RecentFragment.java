/*
 * Shows the books opened recently. On first run it copies a bundled Getting Started PDF into app
 * storage and records it as a recent book. On each resume, a worker thread reads the recent books
 * from the database, drops local entries whose file is gone, and posts the result to a UI-thread
 * handler that fills the list. Tapping a row stores the book, its URI and a page of -1 in fields,
 * then either shows a loaded interstitial ad, whose close callback reads those fields, or opens at
 * once. A readable URI opens in the reader activity; an unreadable one launches a document picker
 * with request code 98, whose result onActivityResult opens.
 */
package com.telnodex.pdfreader.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.adapter.FileAdapter;
import com.telnodex.pdfreader.common.FilesFactory;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;
import com.telnodex.pdfreader.utils.AIUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class RecentFragment extends Fragment {
    private LinearLayout recentLayout;
    private TextView txtBookTitle, txtBookAuthor, txtBookSize, txtProgress;
    private ProgressBar prgReading, prgLoadRecentFile, prgLoadLastRecent;
    private ListView lvRecentBook;
    /**
     * Tag the worker in loadRecentFile puts in Message.arg1; the handler acts only on messages
     * whose arg1 equals it.
     */
    private final static int LOAD_RECENT_LIST = 1;
    private final static int LOAD_LAST_RECENT = -1;
    FileAdapter adapter;
    /**
     * Static, so every instance of this fragment shares one list; loadRecentFile clears it and the
     * handler then replaces it with the worker's filtered list.
     */
    public static ArrayList<PdfFileObject> RECENT_LIST = new ArrayList<>();
    private PdfFileObject AIBookGetStarted;
    /**
     * The tapped book, its URI and the start page are kept in fields because onAdClosed runs later
     * and must open the same book the tap chose.
     */
    private PdfFileObject fileObj;
    private int width = 384;
    private int height = 543;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    Uri uri = null;
    private Handler handler;
    int currentPage = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.recent_layout, container, false);
        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        SharedPreferences sharedPreferences = AIUtil.getAIBookSharedPreferences(getContext());
        // The flag stays false until the guide copy and database insert succeed, so after an
        // IOException the copy is tried again the next time the view is created.
        boolean isReader = sharedPreferences.getBoolean("AI_IS_READER", false);
        if (!isReader) {
            try {
                AssetManager assetManager = getContext().getAssets();
                File file = new File(getContext().getFilesDir().getPath(), "Getting Started.pdf");
                // Both streams are closed by try-with-resources; read returns -1 at end of stream,
                // so the loop copies the asset in chunks of up to 1024 bytes.
                try (InputStream in = assetManager.open("Getting Started.pdf");
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                AIBookGetStarted = FilesFactory.getFileObject(file);
                DBAIBookProcess db = new DBAIBookProcess(getContext());
                // The guide is inserted before the flag is written, so the first resume already
                // finds it among the recent books.
                db.insertRecentBook(AIBookGetStarted);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("AI_IS_READER", true);
                // commit writes the preference synchronously before the view setup continues.
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // init must run before control, because the handler built there uses the views that init
        // looks up.
        if (view != null) {
            init(view);
            control(view);
        }

        // One interstitial is created per view creation and reused for every tap on the list.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adInter = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adInter);
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // The next ad is requested as soon as this one closes, so a later tap can show an
                // ad again.
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                // Same branch as the direct path in the item click listener, run here because
                // opening waits for the ad to close.
                if (isOpenDocument(uri)) {
                    Intent intent = new Intent(getActivity(), AIReaderNewActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    intent.putExtra("file_reading", fileObj);
                    intent.putExtra("current_page", currentPage);
                    getContext().startActivity(intent);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("application/pdf");
                        String[] mimetypes = {"application/epub+zip", "application/pdf"};
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                        // Request code 98 is the one onActivityResult checks before opening the
                        // picked document.
                        startActivityForResult(intent, 98);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("application/pdf");
                        String[] mimetypes = {"application/epub+zip", "application/pdf"};
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                        startActivityForResult(intent, 98);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLoaded() {

            }


        });
        return view;
    }

    private boolean isOpenDocument(Uri uri) {
        boolean errorOpenFile = false;
        // Only content URIs are probed; file URIs skip the try, leave the flag false and count as
        // openable. A content URI is probed by reading available() bytes, and any Exception marks
        // it unopenable, while an OutOfMemoryError is logged and still counts as openable.
        if (uri.toString().startsWith("content://")) {
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer, 0, size);
                errorOpenFile = false;
            } catch (java.lang.OutOfMemoryError e) {
                Log.i("MUPDFFActivity", e.getMessage());
                errorOpenFile = false;
            } catch (Exception e) {
                errorOpenFile = true;
            }
        }
        return !errorOpenFile;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so books opened from other screens show up on
        // return.
        loadRecentFile();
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

    private void init(View view) {
        recentLayout = view.findViewById(R.id.recent_layout);
        txtBookTitle = view.findViewById(R.id.txt_book_title);
        txtBookAuthor = view.findViewById(R.id.txt_author);
        txtBookSize = view.findViewById(R.id.txt_size);
        txtProgress = view.findViewById(R.id.txt_progress);
        prgReading = view.findViewById(R.id.prg_reading);
        lvRecentBook = view.findViewById(R.id.lv_recent_book);
        prgLoadRecentFile = view.findViewById(R.id.prg_load_recent_file);
        prgLoadLastRecent = view.findViewById(R.id.prg_load_last_recent);
    }

    private void control(View view) {

        // The handler is created on the thread running control, the UI thread here, so
        // handleMessage can touch views safely from messages sent by the worker.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.arg1 == LOAD_RECENT_LIST) {
                    RECENT_LIST = (ArrayList<PdfFileObject>) msg.obj;
                    // Load recent files list to lv_recent_book
                    prgLoadRecentFile.setVisibility(View.GONE);
                    // An empty result hides the whole recent section rather than showing an empty
                    // list.
                    if (RECENT_LIST.size() == 0) {
                        recentLayout.setVisibility(View.GONE);
                    } else {
                        recentLayout.setVisibility(View.VISIBLE);
                        // A new adapter over the fresh RECENT_LIST is set on each load.
                        adapter = new FileAdapter(getContext(), RECENT_LIST);
                        lvRecentBook.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        lvRecentBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                fileObj = adapter.getItem(position);
                                // Every tap resets the page to -1, which is passed to the reader
                                // as the current_page extra.
                                currentPage = -1;
                                // The folder field holds either a full content URI or a directory
                                // path, which is joined with the file name to build a file URI.
                                if (fileObj.getFolder().startsWith("content://")) {
                                    uri = Uri.parse(fileObj.getFolder());
                                } else {
                                    uri = Uri.fromFile(new File(fileObj.getFolder() + "/" + fileObj.getName()));
                                }
                                if (uri != null) {
                                    // With an ad ready, opening is deferred to onAdClosed;
                                    // otherwise the same open-or-pick choice is made immediately.
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    } else {
                                        if (isOpenDocument(uri)) {
                                            Intent intent = new Intent(getActivity(), AIReaderNewActivity.class);
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setData(uri);
                                            intent.putExtra("file_reading", fileObj);
                                            intent.putExtra("current_page", currentPage);
                                            getContext().startActivity(intent);
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                                intent.setType("application/pdf");
                                                String[] mimetypes = {"application/epub+zip", "application/pdf"};
                                                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                                                startActivityForResult(intent, 98);
                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                                intent.setType("application/pdf");
                                                String[] mimetypes = {"application/epub+zip", "application/pdf"};
                                                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                                                startActivityForResult(intent, 98);
                                            }
                                        }
                                    }

                                }


                            }
                        });
                    }
                }
            }
        };

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The document picked in place of an unreadable recent opens in the reader.
        if (requestCode == 98 && resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(getActivity(), AIReaderNewActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(data.getData());
            getContext().startActivity(intent);
        }
    }

    /**
     * Local entries are kept only if the file exists at folder plus name, for example folder
     * /sdcard/Books and name a.pdf gives /sdcard/Books/a.pdf. Content URI entries are kept
     * unchecked, since File cannot test them.
     */
    private boolean checkRecent(PdfFileObject fObj) {
        boolean check;
        if (!fObj.getFolder().startsWith("content://")) {
            String path = fObj.getFolder() + "/" + fObj.getName();
            File file = new File(path);
            check = file.exists();
        } else {
            check = true;
        }
        return check;
    }

    private void loadRecentFile() {
        // The spinner shows and the section hides until the handler receives the worker's result.
        RECENT_LIST.clear();
        prgLoadRecentFile.setVisibility(View.VISIBLE);
        recentLayout.setVisibility(View.GONE);
        // The context is captured on the UI thread so the worker can open the database with it.
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker fills a list of its own. The handler then assigns it to RECENT_LIST
                // from msg.obj on the UI thread.
                ArrayList<PdfFileObject> recentList = new ArrayList<>();
                // obtainMessage targets this handler, so sendMessage below delivers the list on
                // the UI thread.
                Message msg = handler.obtainMessage();
                msg.arg1 = LOAD_RECENT_LIST;
                DBAIBookProcess db = new DBAIBookProcess(context);
                ArrayList<PdfFileObject> list = db.getRecentBooks();

                // Database order is kept; entries failing checkRecent are skipped.
                for (int i = 0; i < list.size(); i++) {
                    PdfFileObject pdfFileObject = list.get(i);
                    if (checkRecent(pdfFileObject)) {
                        recentList.add(pdfFileObject);
                    }
                }
                Log.i("Main2Activity", "run: " + new Gson().toJson(recentList));
                msg.obj = recentList;
                handler.sendMessage(msg);
            }
        }).start();
    }

}
