/*
 * Opens a PDF in the MuPDF-based reader, shows a banner and an interstitial ad, and records the
 * document in the recent list when paused. onCreate builds a PdfFileObject from the serialized
 * "file_reading" extra. If that is missing, it builds one from the current document path instead:
 * content URIs get their name and size from the content resolver, and other paths go through
 * FilesFactory. The last page is read from this activity's private preferences, keyed by path.
 * onPause re-reads that page, removes any matching entry from the shared static
 * RecentFragment.RECENT_LIST, inserts or updates the database row, and appends the object to the
 * list. Back navigation shows the interstitial when it has loaded, and closing that ad finishes
 * the activity.
 */
package com.telnodex.pdfreader.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.telnodex.pdfreader.common.FilesFactory;
import com.telnodex.pdfreader.home.RecentFragment;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.DecimalFormat;

public class AIReaderNewActivity extends MuPDFActivity {
    private final static String TAG = "Main2Activity";
    PdfFileObject fileReading = null;
    private Cursor cursor;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole reading session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        AdRequest adRequestIn = new AdRequest.Builder().build();
        mAdView.loadAd(adRequestIn);
        // The banner stays hidden until onAdLoaded shows it, so a failed load leaves no empty
        // strip.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Requests a fresh banner once the user returns from the opened ad.
                AdRequest adRequestIn = new AdRequest.Builder().build();
                mAdView.loadAd(adRequestIn);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // layoutAds is inherited, and the banner is attached only when that container exists.
        if(layoutAds != null)
        layoutAds.addView(mAdView, params);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // The interstitial is loaded once, at creation; the back handlers show it only if loading
        // has finished by then.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Closing the interstitial ends the reader, so a back press that showed the ad
                // still leaves the screen afterwards.
                finish();
            }
        });
        Bundle bundle = getIntent().getExtras();
        try {
            // With no extras, the bundle is null and the throw is swallowed, so the code below
            // builds the object from the path instead.
            fileReading = (PdfFileObject) bundle.getSerializable("file_reading");
        } catch (Exception e) {
        }
        // Any failure here leaves fileReading null, which makes onPause skip saving.
        try {
            if (fileReading == null) {
                String pathCurrent = getPathCurrentDoc();
                if (pathCurrent == null || pathCurrent.equals("")) {
                    // If the intent has no data either, this throws and the outer catch leaves
                    // fileReading null.
                    pathCurrent = getIntent().getData().getPath();
                }

                // Falls back to page 0 when nothing is stored under this path.
                int currentPage = getPreferences(Context.MODE_PRIVATE).getInt(pathCurrent, 0);
                fileReading = new PdfFileObject();
                // Content URIs have no file to inspect, so the name and size come from a provider
                // query.
                if (pathCurrent.startsWith("content://")) {
                    String capacity = null;
                    String nameOfFile = "";
                    Uri returnUri = Uri.parse(pathCurrent);
                    cursor = getContentResolver().query(returnUri, null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        try {
                            nameOfFile = cursor.getString(cursor.getColumnIndex("_display_name"));
                        } catch (Exception e) {
                            // Any failure to read the display name gives "<Unknown>" instead of
                            // aborting the whole setup.
                            nameOfFile = "<Unknown>";
                        }
                        int fileSizeColumn = cursor.getColumnIndex("_size");
                        if (!cursor.isNull(fileSizeColumn)) {
                            DecimalFormat df = new DecimalFormat("###.###");
                            // The size is converted from bytes to Kb and then to Mb, with at most
                            // three decimals. For example, 1,536 bytes becomes "1.5 Kb", and
                            // 2,621,440 bytes gives 2560 Kb, which reaches 1 Mb and so becomes
                            // "2.5 Mb".
                            double sizeInKb = cursor.getDouble(fileSizeColumn) / 1024;
                            double sizeInMb = sizeInKb / 1024;

                            if (sizeInMb < 1)
                                capacity = df.format(sizeInKb) + " Kb";
                            else
                                capacity = df.format(sizeInMb) + " Mb";
                        } else
                            capacity = "Unknown";
                    }
                    // If the query returns no row, the name stays empty and the capacity stays
                    // null.
                    fileReading.setName(nameOfFile);
                    fileReading.setCapacity(capacity);
                    // The URI is stored as the folder, which is what containRecent compares
                    // content entries against.
                    fileReading.setFolder(pathCurrent);
                    fileReading.setCurentPage(currentPage);
                } else {
                    fileReading = FilesFactory.getFileObject(new File(pathCurrent));
                    fileReading.setCurentPage(currentPage);
                }
            }
        } catch (Exception e) {
            // A partly built object is discarded rather than saved with missing fields.
            fileReading = null;
        } finally {
            // Closing in finally releases the cursor on success and after any exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the ad is not ready, the activity leaves at once; otherwise finishing waits for
        // onAdClosed.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else
            finish();
    }

    @Override
    public void OnBackButtonClick(View view) {
        // Routes the layout's back button through the same ad-then-finish path.
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                else
                    finish();
                break;
        }
        // The superclass still sees the item even after finish has been requested.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // A matching entry is removed from the recent list so it can be re-added.
    private boolean containRecent(String path) {
        // Removes at most one entry, the first match, and reports whether one was found.
        Log.i(TAG, "path: " + path);
        // Content entries keep the URI in their folder field, so it is compared directly.
        if (path.startsWith("content://")) {
            for (int i = 0; i < RecentFragment.RECENT_LIST.size(); i++) {
                String itemFolder = RecentFragment.RECENT_LIST.get(i).getFolder();
                if (itemFolder.startsWith("content://"))
                    if (itemFolder.equals(path)) {
                        // Returning right after the removal avoids reading from indexes that have
                        // just shifted.
                        RecentFragment.RECENT_LIST.remove(i);
                        return true;
                    }
            }
        } else
            for (int i = 0; i < RecentFragment.RECENT_LIST.size(); i++) {
                PdfFileObject item = RecentFragment.RECENT_LIST.get(i);
                // A local path matches when the folder and name joined by "/" equal it; for
                // example, "/sdcard/Docs/a.pdf" matches folder "/sdcard/Docs" with name "a.pdf".
                if (path.equals(item.getFolder() + "/" + item.getName())) {
                    RecentFragment.RECENT_LIST.remove(i);
                    return true;
                }
            }


        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fileReading != null) {
            String pathCurrent = getPathCurrentDoc();
            // Re-reads the stored page so the saved record has the value held at pause time rather
            // than at creation.
            int currentPage = getPreferences(Context.MODE_PRIVATE).getInt(pathCurrent, 0);
            fileReading.setCurentPage(currentPage);
            DBAIBookProcess dbProcess = new DBAIBookProcess(this);
            // An unknown path gets a new database row and a known one is updated. Either way the
            // object is appended, so the most recently paused document ends up last in
            // RECENT_LIST.
            if (!containRecent(pathCurrent)) {
                dbProcess.insertRecentBook(fileReading);
            } else
                dbProcess.updateRecentBook(fileReading);
            RecentFragment.RECENT_LIST.add(fileReading);
        }
    }
}
