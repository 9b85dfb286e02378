/*
 * Lets the user tick PDF files, grouped by folder, to add them to or remove them from one
 * collection. onCreate reads three extras: the collection, the folder groups and the current
 * members. It marks every folder file whose code matches a member and shows all groups expanded in
 * a checkable adapter. Each tick arrives through onCheckBook, which updates the in-memory member
 * list, writes or deletes the database link at once, and refreshes the count in the title. On back
 * or Up, processBeforeFinish puts the whole member list into the result with RESULT_OK so the
 * caller can rebuild its own list.
 */
package com.telnodex.pdfreader.collecttions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.adapter.ExpanFileAdapter;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.model.PdfFolderObject;
import com.telnodex.pdfreader.sqlite.DBAIBook;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ChooseFileForCollectionActivity extends AppCompatActivity implements ExpanFileAdapter.ListenerCheckBook {
    private ExpanFileAdapter adapter;
    private ArrayList<PdfFolderObject> arrFolders = new ArrayList<>();
    /**
     * Members of the collection as this screen sees them. They start as the caller's list and are
     * changed by each tick. The list is never null once onCreate has run, and it is returned whole
     * as the result.
     */
    private ArrayList<PdfFileObject> arrBooksInCollection;
    private ArrayList<DBAIBook.Books> arrBooks;
    String TAG = "LocalFragment";
    TextView txtNoDocument;
    DBAIBook.Collections collections;
    private ExpandableListView elvFileObject;
    private SortFilesListener sortFilesListener;
    Context mContext;
    private static final int LOAD_FILES_LOCAL = 2;
    private static final int SORT_BY_NAME = 3;
    private static final int SORT_BY_TIME = 4;
    private ProgressBar prgLoadFile;
    private Handler handler;
    ChooseFileForCollectionActivity activity;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_local_layout);
        mContext = this;
        activity = this;
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        Bundle bundle = getIntent().getExtras();

         // The extras must include the collection, because its name and code are read
         // unconditionally later. The folder groups and the member list may be missing.
         collections = (DBAIBook.Collections) bundle.getSerializable("collection");
         arrFolders = (ArrayList<PdfFolderObject>) bundle.getSerializable("FOLDERS");

        arrBooksInCollection = (ArrayList<PdfFileObject>) bundle.getSerializable("bookincollection");
        if (arrBooksInCollection != null) {
            if(arrFolders != null) {
                // Matching is by code, not by object. Inside each folder the break stops at the
                // first match. Example: if member code "A" appears twice in one folder, only the
                // first copy is ticked, but matching copies in other folders are also ticked.
                for (PdfFileObject f : arrBooksInCollection) {
                    for (PdfFolderObject folder : arrFolders) {
                        //update list in folder
                        for (PdfFileObject f2 : folder.getFiles()) {
                            if (f.getCode().equals(f2.getCode())) {
                                f2.setCheck(true);
                                break;
                            }
                        }
                    }

                }
            }
        }
        // The fallback comes after the marking loop, so that loop is simply skipped when no
        // members were passed. It is still needed because onCheckBook adds to, removes from and
        // counts this list.
        if(arrBooksInCollection == null){
            arrBooksInCollection = new ArrayList<PdfFileObject>();
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        elvFileObject = findViewById(R.id.elv_file_object);
        txtNoDocument = findViewById(R.id.txt_no_doc);
        prgLoadFile = findViewById(R.id.prg_load_file);

        elvFileObject.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                return false;
            }
        });

        try {
            sortFilesListener = (SortFilesListener) mContext;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // With no folder groups the adapter gets an empty list, so the view shows nothing rather
        // than failing.
        adapter = new ExpanFileAdapter(mContext, arrFolders != null ? arrFolders : new ArrayList<PdfFolderObject>());
        adapter.setListenerCheckBook(this);
        adapter.setIsAllowCheck(true);
        elvFileObject.setAdapter(adapter);

        // Every group is expanded so all files and their check boxes are visible without tapping
        // the folder headers.
        for (int i = 0; arrFolders != null && i < arrFolders.size(); i++) {
            elvFileObject.expandGroup(i);
        }
        adapter.notifyDataSetChanged();

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The member count is shown only when folder groups were passed, for example "Work (3)".
        // onCheckBook always shows it after the first tick.
        if(arrFolders!=null){
            setTitle(collections.getName()+" ("+arrBooksInCollection.size()+")");
        }else{
            setTitle(collections.getName());
        }
        elvFileObject.requestFocus();
    }


    //Hide keyboard for edittext Name
    public void hideSoftKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before the activity finishes
        processBeforeFinish();
        super.onBackPressed();
        finish();
    }

    private void processBeforeFinish(){
        // The result holds the members that were passed in plus the ticks made here. That includes
        // books the caller sent that were not found in any folder.
        Intent result = new Intent();
        result.putExtra("bookincollection", arrBooksInCollection);
        setResult(RESULT_OK,result);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    public interface SortFilesListener {
        void sort(int typeSort);
    }

    @Override
    public void onCheckBook(PdfFileObject file) {
        if(file.isCheck()) {
            arrBooksInCollection.add(file);
            new DBAIBookProcess(mContext).insertBooksInCollections(file.getCode(),collections.getCode());
        }
        else{
            // The loop walks a clone because removing from the list while iterating it would throw
            // ConcurrentModificationException. Every entry with the unticked code is removed, so
            // duplicate entries go as well.
            for(PdfFileObject f: (ArrayList<PdfFileObject>) arrBooksInCollection.clone()){
                if(f.getCode().equals(file.getCode())){

                    arrBooksInCollection.remove(f);

                }
            }
            new DBAIBookProcess(mContext).deleteBookInCollections(file.getCode(),collections.getCode());
        }
        setTitle(collections.getName()+" ("+arrBooksInCollection.size()+")");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up returns the same result as back before closing, so the caller sees the current member
        // list either way.
        if (item.getItemId() == android.R.id.home) {


            processBeforeFinish();
            finish();

        }
        return super.onOptionsItemSelected(item);
    }
}
