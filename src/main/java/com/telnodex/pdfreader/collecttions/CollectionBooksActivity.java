/*
 * Edits one collection: its name in a text field and its list of books. Without extras it starts
 * in insert mode with a default name; with an update action it shows the collection and books
 * passed in the intent. storeCollectionName writes the name to the database, inserting once and
 * then updating. It runs when the field loses focus, when the layout or a book is tapped, before
 * the chooser opens, and on back or Up. The add button groups all known books by folder and starts
 * ChooseFileForCollectionActivity for a result, and onActivityResult replaces the shown list with
 * the members it returns. Tapping a book opens it in the reader, after a password dialog if the
 * PDF needs one, or after an interstitial ad if one is loaded.
 */
package com.telnodex.pdfreader.collecttions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.adapter.FileAdapter;
import com.telnodex.pdfreader.cusview.NameEdittext;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.model.PdfFolderObject;
import com.telnodex.pdfreader.sqlite.DBAIBook;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;
import com.telnodex.pdfreader.utils.AIUtil;
import com.artifex.mupdfdemo.MuPDFCore;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionBooksActivity extends AppCompatActivity{
    FileAdapter adapter;
    DBAIBook.Collections collections;
    Context mContext;
    public static final String ACTION_NAME = "action";
    public static final String ACTION_INSERT= "insert";
    public static final String ACTION_UPDATE= "update";
    /**
     * Holds ACTION_INSERT until the first store inserts the row, then ACTION_UPDATE. Every later
     * store therefore updates that row.
     */
    private String sActionCurrent = "";
    ArrayList<PdfFileObject> arr;
    /**
     * The last tapped book and its file URI are kept in fields because onAdClosed opens them
     * later, once the ad has been dismissed.
     */
    PdfFileObject fileObj;
    NameEdittext etCollectionName;
    public static final int REQUEST_CODE_ADD_BOOKS_TO_COLLECTION = 100;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    /**
     * Core for the most recently tapped book. The password dialog authenticates against it, so it
     * must belong to the same file the dialog was opened for.
     */
    MuPDFCore muPDFCore;
    Uri uri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_collectionbooks_layout);
        mContext = this;
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final LinearLayout ll = findViewById(R.id.linearid);
        etCollectionName = findViewById(R.id.et_collectionname);
        Bundle bundle = getIntent().getExtras();
        //Insert a new collection or update the one passed in
        sActionCurrent = ACTION_INSERT;
        if(bundle!=null){
           sActionCurrent = bundle.getString(ACTION_NAME);
        }
        // Any action other than insert takes the update path, which requires a "collection" extra.
        // The "bookincollection" extra may be missing.
        if(sActionCurrent.equals(ACTION_INSERT)) {
            collections = new DBAIBook.Collections();
            collections.setName(getString(R.string.collection_name));
            collections.setCreatedate(AIUtil.getCreateTime());


        }else{
            collections = (DBAIBook.Collections)bundle.getSerializable("collection");
            arr = (ArrayList<PdfFileObject>)bundle.getSerializable("bookincollection");
            etCollectionName.setText(collections.getName());
        }

        final ListView lv = findViewById(R.id.listview);




        // The list is null in insert mode, or when no members were passed. The adapter is always
        // given a list.
        if(arr ==null)
        {
            arr = new ArrayList<PdfFileObject>();
        }

        adapter = new FileAdapter(this,arr);
        lv.setAdapter(adapter);



        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("onlicklayout","true");
                hideKeyboard(view);
                // The name is stored before the book opens, so leaving for the reader does not
                // lose an edit.
                storeCollectionName();
                fileObj = adapter.getItem(position);
                try {
                    // The path is rebuilt as folder + "/" + name, for example "/sdcard/Books" and
                    // "a.pdf" give "/sdcard/Books/a.pdf". Any exception from opening the file or
                    // launching the reader shows the error dialog instead.
                    muPDFCore = new MuPDFCore(mContext,fileObj.getFolder()+"/"+fileObj.getName());
                    if(muPDFCore.needsPassword()){

                        showRequestPasswordDialog(fileObj);
                    }
                    else{
                        uri = Uri.fromFile(new File(fileObj.getFolder()+"/"+fileObj.getName()));
                        // When an ad is ready, the reader is not started here. onAdClosed starts
                        // it from fileObj and uri once the ad has been closed.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            Intent intent = new Intent(mContext,AIReaderNewActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            intent.putExtra("file_reading",fileObj);

                            mContext.startActivity(intent);
                        }

                    }
                }catch (Exception e){
                    new AlertDialog.Builder(mContext).setTitle(R.string.error)
                            .setMessage(R.string.error_open).setPositiveButton(R.string.okay, null).show();
                }
            }
        });

        // The name is saved first, so a new collection has a code for the chooser's links.
        // Groups every known book by folder. Folder names are distinct and sorted, and each folder
        // keeps its files in getBooks order. Example: books in /b, /a, /b give folders [/a, /b],
        // and /b holds two files. Nothing opens when getBooks returns null.
        FloatingActionButton fab = findViewById(R.id.add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                storeCollectionName();
                DBAIBookProcess dbbook = new DBAIBookProcess(mContext);
                ArrayList<PdfFileObject> arrBooks = dbbook.getBooks();
                if(arrBooks!=null){
                    List<String> folders = new ArrayList<String>();
                    for(int i = 0;i<arrBooks.size();i++){
                        String foldername = arrBooks.get(i).getFolder();
                        if(!folders.contains(foldername)){
                            folders.add(foldername);
                        }
                    }
                    Collections.sort(folders);
                    ArrayList<PdfFolderObject> arrFolders = new ArrayList<PdfFolderObject>();


                    for(String f: folders){
                        PdfFolderObject folder = new PdfFolderObject();
                        folder.setFolderName(f);
                        ArrayList<PdfFileObject> files = new ArrayList<PdfFileObject>();
                        for(int i = 0;i<arrBooks.size();i++){
                            if(f.equals(arrBooks.get(i).getFolder()))
                                files.add(arrBooks.get(i));
                        }
                        // This loop only logs whether each file has a thumbnail. It does not
                        // affect which files are grouped or passed on.
                        for(PdfFileObject file : files){
                            if(file.getBitmap() == null)
                                Log.i("PDF_IMAGE","getChild: null");
                            else
                                Log.i("PDF_IMAGE","getChild: not null");

                        }
                        folder.setFiles(files);
                        arrFolders.add(folder);
                    }



                    Intent intent = new Intent(mContext, ChooseFileForCollectionActivity.class);
                    intent.putExtra("collection",collections);
                    intent.putExtra("FOLDERS",arrFolders);
                    // The books shown now are passed as the current members, so the chooser
                    // pre-ticks them and returns them along with any changes.
                    intent.putExtra("bookincollection",adapter.getData());
                    startActivityForResult(intent, REQUEST_CODE_ADD_BOOKS_TO_COLLECTION);
                }
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        //hide soft keyboard for the collection name
        InputMethodManager imm = (InputMethodManager) getSystemService(mContext.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etCollectionName.getWindowToken(), 0);

        // Tapping the background layout hides the keyboard and commits the typed name.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("onlicklayout","true");
                hideKeyboard(v);
                storeCollectionName();
            }
        });
        etCollectionName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action is consumed. Other editor actions return false and are
                // handled by the system.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v);
                    storeCollectionName();
                    return true;
                }
                return false;
            }
        });

        etCollectionName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Log.d("KEYCODE","Key: "+keyCode);
                // The name is stored on the key-down of back only. Returning false still lets the
                // system handle the back key.
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    hideKeyboard(view);
                    storeCollectionName();
                }
                return false;
            }
        });

        // Any key event that NameEdittext reports through this callback drops focus from the field
        // and commits the name.
        etCollectionName.setKeyImeChangeListener(new NameEdittext.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                etCollectionName.clearFocus();
                storeCollectionName();
            }
        });

        // In update mode focus goes to the list, so the keyboard stays hidden. In insert mode the
        // name field takes focus so the default name can be replaced.
        if(sActionCurrent.equals(ACTION_UPDATE)){

            hideKeyboard(etCollectionName);
            etCollectionName.clearFocus();
            lv.requestFocus();
        }
        else {
            etCollectionName.requestFocus();
        }

        // The first ad is requested at creation, and each closed ad requests the next one. The
        // click handler only checks isLoaded and never waits.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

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
                // The next ad is requested before the reader starts, so a later tap can show an ad
                // again.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                Intent intent = new Intent(mContext,AIReaderNewActivity.class);
                intent.putExtra("file_reading",fileObj);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);

                mContext.startActivity(intent);
            }
        });
    }
    /**
     * Called when returning to the activity
     */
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

    @Override
    public void onBackPressed() {
        // The name is stored even when the screen is left with back, and in update mode this
        // updates the existing row.
        super.onBackPressed();
        storeCollectionName();
    }

    /**
     * The first call in insert mode inserts the collection and switches to update mode, so later
     * calls update the same row instead of inserting another. The insert sets the create date to
     * the current time; updates keep it.
     */
    private void storeCollectionName(){

        DBAIBookProcess dbProcess = new DBAIBookProcess(mContext);
        // The field text is stored as typed, so an empty field gives an empty name.
        collections.setName(etCollectionName.getText().toString());
        if(sActionCurrent.equals(ACTION_INSERT)){
            collections.setCreatedate(AIUtil.getCreateTime());
            dbProcess.insertCollections(collections);
            sActionCurrent = ACTION_UPDATE;
            }
        else{
            dbProcess.updateCollections(collections);
        }
    }
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        view.clearFocus();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up commits the name and closes the screen. Other menu items go to the default handling.
        if (item.getItemId() == android.R.id.home) {

            storeCollectionName();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showRequestPasswordDialog(PdfFileObject fileObject){
        // Opens a password prompt for a protected book. It cannot be dismissed by tapping outside,
        // so only OK and Cancel close it.
        final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = this.getLayoutInflater();
        View v = inflater.inflate(R.layout.request_password_dialog_layout,null);

        alert.setView(v);
        alert.setCancelable(false);
        final CheckBox cbSavePassword = v.findViewById(R.id.cb_save_password);
        final TextInputEditText editPassword = v.findViewById(R.id.input_password);

        final SharedPreferences preferences = AIUtil.getAIBookSharedPreferences(mContext);
        // Saved passwords are keyed by full file path, for example "/sdcard/Books/a.pdf". A saved
        // password is filled in for the user to confirm.
        final String password = preferences.getString(fileObject.getFolder()+"/"+fileObject.getName(),null);
        if(password != null){
            editPassword.setText(password);

        }
        cbSavePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking the save box removes the stored password at once, because putting null
                // removes the key in SharedPreferences, even if OK is never pressed.
                if(!isChecked){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(fileObject.getFolder()+"/"+fileObject.getName(),null);
                    editor.commit();
                }
            }
        });

        final AlertDialog alertDialog = alert.create();

        alertDialog.setTitle(R.string.enter_password);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String password = editPassword.getText().toString();

                // A correct password is saved only if the box is ticked, and the reader then
                // opens. A wrong one clears the field and shows a fresh dialog, so the prompt
                // repeats until the password is right or Cancel is pressed.
                if(muPDFCore.authenticatePassword(password)){
                    if(cbSavePassword.isChecked()){
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(fileObject.getFolder()+"/"+fileObject.getName(),password);
                        editor.commit();
                    }

                    hideSoftKeyboard(editPassword);
                    dialog.dismiss();
                    Uri uri = Uri.fromFile(new File(fileObject.getFolder()+"/"+fileObject.getName()));
                    Intent intent = new Intent(mContext, AIReaderNewActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    intent.putExtra("file_reading",fileObject);
                    mContext.startActivity(intent);
                }
                else {
                    editPassword.setText("");
                    showRequestPasswordDialog(fileObject);
                }

            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,  getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyboard(editPassword);
                dialog.dismiss();

            }
        });
        // The keyboard is shown together with the dialog, so the password can be typed without
        // tapping the field.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        editPassword.requestFocus();
        alertDialog.show();

    }
    /**
     * Unlike hideKeyboard, this keeps focus on the view and hides the keyboard unconditionally.
     */
    public void hideSoftKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    public void showSoftKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        Log.d("receiverresult","requestcode: "+requestCode+" resultCode: "+resultCode);
        // The chooser returns RESULT_OK on both back and Up, so any normal return refreshes the
        // list. Example: shown [A, B, C]; in the chooser B is unticked and D is ticked; the result
        // [A, C, D] replaces the list in that order.
        if(resultCode == RESULT_OK) {

            adapter.clear();
            adapter.getData().clear();

            ArrayList<PdfFileObject> arrBookLast = (ArrayList<PdfFileObject>) data.getExtras().getSerializable("bookincollection");
            Log.d("receiverresult", "size: "+arrBookLast.size());

            for(PdfFileObject f: arrBookLast) {
                adapter.add(f);

            }

            adapter.notifyDataSetChanged();
        }
    }

}
