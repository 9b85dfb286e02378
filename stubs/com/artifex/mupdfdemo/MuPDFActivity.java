package com.artifex.mupdfdemo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the MuPDF viewer activity (a renderer, not rebuilt here). It shows the opened
 * document's path instead of its pages, gives subclasses a layoutAds container, and keeps the
 * current page in getPreferences(MODE_PRIVATE) under the document path, as the viewer does.
 */
public class MuPDFActivity extends AppCompatActivity {
    protected RelativeLayout layoutAds;
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout root = new RelativeLayout(this);
        TextView documentView = new TextView(this);
        documentView.setText(getPathCurrentDoc());
        root.addView(documentView);
        layoutAds = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(layoutAds, params);
        setContentView(root);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        currentPage = getPreferences(Context.MODE_PRIVATE).getInt(getPathCurrentDoc(), 0);
    }

    /**
     * The opened document: the file path for a file: URI, the whole URI string otherwise.
     */
    public String getPathCurrentDoc() {
        Uri uri = getIntent().getData();
        if (uri == null) {
            return null;
        }
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    public void OnBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getPathCurrentDoc() != null) {
            getPreferences(Context.MODE_PRIVATE).edit().putInt(getPathCurrentDoc(), currentPage).commit();
        }
    }
}
