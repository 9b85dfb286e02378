/*
 * Shows the PDF files found on the device, grouped by folder, in an expandable list whose groups
 * are folders and whose children are files. Loading runs on background threads that read cached
 * books from DBAIBookProcess and scan storage with FilesFactory. The results reach the UI thread
 * through a Handler message, which replaces FOLDERS and builds a new ExpanFileAdapter. A long
 * press starts a modal action mode whose menu can delete, share or rename the checked rows through
 * the adapter. Tapping a file either shows an interstitial ad, which opens the reader once it is
 * closed, or opens AIReaderNewActivity directly.
 */
package com.telnodex.pdfreader.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.adapter.ExpanFileAdapter;
import com.telnodex.pdfreader.common.AIConfig;
import com.telnodex.pdfreader.common.FilesFactory;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.model.PdfFolderObject;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    public static final int LOAD_FILES_LOCAL = 2;
    public static final int SORT_BY_NAME = 3;
    public static final int SORT_BY_TIME = 4;
    private ActionMode mActionMode;
    /**
     * Holds the packed position type (group or child) of the first row checked in action mode.
     * onCreateActionMode resets it to CHOICE_MODE_NONE, and the group and child click handlers
     * read it to decide whether a tap toggles a row.
     */
    int expandableListSelectionType = ExpandableListView.CHOICE_MODE_MULTIPLE;
    private AdView mAdView;

    /**
     * Shared by every instance and replaced by the background loaders while they hold the
     * LocalFragment class lock. The folder lists are built from whatever it holds at that moment.
     */
    public static ArrayList<PdfFileObject> FILES_LOCAL = new ArrayList<PdfFileObject>();
    /**
     * Assigned only in the handler on the UI thread, from the folder list a loader sends, and
     * passed to each new adapter.
     */
    public static ArrayList<PdfFolderObject> FOLDERS = new ArrayList<PdfFolderObject>();

    Context mContext;
    private InterstitialAd mInterstitialAd;

    private Handler handler;
    private ExpandableListView elvFileObject;
    private ProgressBar prgLoadFile;
    private ExpanFileAdapter adapter;
    /**
     * Rebuilt on every action item click from the checked rows, one entry per checked row, and
     * read by the delete, share and rename branches.
     */
    private ArrayList<ItemPosition> positions;
    private Map<Integer, ArrayList<Integer>> mapPositions;
    String TAG = "LocalFragment";
    /**
     * The file chosen in onChildClick, kept in a field so that onAdClosed can open it after the
     * interstitial is dismissed.
     */
    PdfFileObject fileObj;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_layout, container, false);
        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mContext = getContext();

        elvFileObject = view.findViewById(R.id.elv_file_object);
        // In modal multiple choice mode a long press checks a row and starts an action mode driven
        // by the listener below, so every check change goes through onItemCheckedStateChanged.
        elvFileObject.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        elvFileObject.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                int nr = elvFileObject.getCheckedItemCount();
                if (nr == 1) {
                    // Records the type only when the first row is checked:
                    // getExpandableListPosition turns the flat index into a packed position, and
                    // its type is 0 for a group or 1 for a child.
                    expandableListSelectionType = ExpandableListView.getPackedPositionType(elvFileObject.getExpandableListPosition(position));
                    mode.getMenu().findItem(R.id.action_rename).setVisible(true);

                } else mode.getMenu().findItem(R.id.action_rename).setVisible(false);

                // Produces titles such as "2 select" when two rows are checked.
                mode.setTitle(nr + " select");

                configureMenu(mode.getMenu(), nr);
            }
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                expandableListSelectionType = ExpandableListView.CHOICE_MODE_NONE;
                // Stores the mode so the click listeners can tell that selection is active;
                // onDestroyActionMode clears it.
                getActivity().getMenuInflater().inflate(R.menu.context, menu);
                mActionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                int nr = elvFileObject.getCheckedItemCount();
                configureMenu(menu, nr);
                // Returning false tells the framework that this call did not change the menu, even
                // after configureMenu has run.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();
                // Each key is a flat list position and each value says whether it is still
                // checked. Positions that were unchecked can stay in the array with false, which
                // is why valueAt is tested.
                final SparseBooleanArray checkedItemPositions = elvFileObject.getCheckedItemPositions();
                int checkedItemCount = checkedItemPositions.size();
                List<String> items = new ArrayList<String>();

                positions = new ArrayList<>();
                mapPositions = new HashMap<>();
                if (checkedItemPositions != null) {
                    for (int i = 0; i < checkedItemCount; ++i) {
                        if (checkedItemPositions.valueAt(i)) {
                            int position = checkedItemPositions.keyAt(i);

                            long packedPosition = elvFileObject.getExpandableListPosition(position);
                            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                            ItemPosition iPosition = new ItemPosition();
                            // A group row stores only its group index, so its childPos keeps the
                            // default 0, and it also gets an empty entry in mapPositions.
                            if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                                items.add("Group " + groupPosition);
                                iPosition.setGroupPos(groupPosition);
                                mapPositions.put(groupPosition, new ArrayList<Integer>());
                            } else {
                                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                                items.add("Child " + childPosition + " in group " + groupPosition);
                                iPosition.setGroupPos(groupPosition);
                                iPosition.setChildPos(childPosition);
                            }
                            positions.add(iPosition);
                        }
                    }

                }
                switch (itemId) {
                    case R.id.action_delete:
                        AlertDialog alert = new AlertDialog.Builder(getContext()).create();
                        alert.setMessage(getString(R.string.delete_item_message));
                        alert.setTitle(R.string.delete_item);
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // With one checked row the adapter removes by group and child
                                // index, so a checked group is passed with child 0. Several rows
                                // go to the list overload in a single call.
                                if (positions.size() == 1) {

                                    if (adapter != null) {
                                        adapter.remove(positions.get(0).getGroupPos(), positions.get(0).getChildPos());
                                    }
                                } else {
                                    if (adapter != null) {
                                        adapter.remove(positions);
                                    }

                                }
                                // Ends selection only after the user confirms. Cancel just
                                // dismisses the dialog and leaves the rows checked.
                                mode.finish();
                            }
                        });
                        alert.show();
                        break;
                    case R.id.action_share:

                        // Example: two checked files give positions of size 2 and a single
                        // shareMultiple call, while one checked file goes to share with its group
                        // and child.
                        if (positions.size() > 1) {
                            if (adapter != null) {
                                adapter.shareMultiple(positions);
                                mode.finish();
                            }

                        } else {
                            ItemPosition iPos = positions.get(0);
                            if (adapter != null) {
                                adapter.share(iPos.getGroupPos(), iPos.getChildPos());
                                mode.finish();
                            }
                        }
                        break;
                    case R.id.action_rename:
                        // Rename acts on the first collected position. The rename item is made
                        // visible only while exactly one row is checked.
                        ItemPosition iRename = positions.get(0);
                        if (adapter != null) {
                            adapter.rename(iRename.getGroupPos(), iRename.getChildPos());
                            mode.finish();
                        }
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
                // Makes the activity's app bar visible again whenever selection ends, whether by
                // finish() or by the user.
                getActivity().findViewById(R.id.appbar).setVisibility(View.VISIBLE);
            }
        });
        elvFileObject.setOnGroupClickListener(this);
        elvFileObject.setOnChildClickListener(this);

        TextView txtNoDocument = view.findViewById(R.id.txt_no_doc);
        prgLoadFile = view.findViewById(R.id.prg_load_file);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs a full storage scan; the handler stops the refresh spinner when the
                // result arrives.
                refeshLocalFile();
            }
        });

        // Created on the UI thread during onCreateView, so handleMessage runs there and may touch
        // views even though the loaders post from background threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.arg1 == LOAD_FILES_LOCAL) {
                    // A message without a list keeps the previous FOLDERS, but the spinners are
                    // still hidden and the list is rebuilt from it.
                    if (msg.obj != null) {
                        FOLDERS = (ArrayList<PdfFolderObject>) msg.obj;
                    }

                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);

                    }

                    prgLoadFile.setVisibility(View.GONE);

                    if (FOLDERS.size() == 0) {
                        txtNoDocument.setVisibility(View.VISIBLE);
                        elvFileObject.setVisibility(View.GONE);
                    } else {
                        txtNoDocument.setVisibility(View.GONE);
                        elvFileObject.setVisibility(View.VISIBLE);
                        // A new adapter is built for every load instead of updating the old one,
                        // and every group is then expanded so all files show without a tap.
                        adapter = new ExpanFileAdapter(getContext(), FOLDERS);

                        elvFileObject.setAdapter(adapter);
                        for (int i = 0; i < FOLDERS.size(); i++) {
                            elvFileObject.expandGroup(i);
                        }
                        adapter.notifyDataSetChanged();
                        adapter.refesh();
                    }
                }
            }
        };
        // Must come after the handler and the views are assigned, because the loader sets view
        // visibility at once and its thread calls handler.obtainMessage.
        loadFileInLocal();

        // interstitial ad; the chosen file is opened once it is closed
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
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

            // Loads the next ad before opening the file chosen in onChildClick, so a later tap can
            // show an ad again.
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                Intent intent = new Intent(getActivity(), AIReaderNewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                // The path joins folder and name with a slash, for example folder "/sdcard/Docs"
                // and name "a.pdf" give "/sdcard/Docs/a.pdf".
                intent.setData(Uri.fromFile(new File(fileObj.getFolder() + "/" + fileObj.getName())));
                intent.putExtra("file_reading", fileObj);
                getContext().startActivity(intent);
            }
        });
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
        // The ad is paused before the fragment's own pause and destroyed before super.onDestroy,
        // so it stops before the fragment does.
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
     * Joins the strings with the separator only between elements, for example {"a","b","c"} with
     * "," gives "a,b,c". An empty array gives an empty string.
     */
    private String strJoin(String[] aArr, String sSep) {
        StringBuilder sbStr = new StringBuilder();
        for (int i = 0, il = aArr.length; i < il; i++) {
            if (i > 0)
                sbStr.append(sSep);
            sbStr.append(aArr[i]);
        }
        return sbStr.toString();
    }

    public void refesh(int key) {
        Log.i(TAG, "refesh: ");
        // Sorting runs only with an adapter. It reorders the files inside each folder, never the
        // folders themselves, and any other key only notifies the adapter.
        if (adapter != null && FOLDERS != null) {
            if (key == SORT_BY_NAME) {
                for (PdfFolderObject folderObject : FOLDERS) {
                    List<PdfFileObject> files = folderObject.getFiles();
                    // Collections.sort reorders the list that getFiles returned, and setFiles
                    // hands that same list back to the folder.
                    Collections.sort(files, PdfFileObject.NameComparator);
                    folderObject.setFiles(files);
                }
            } else if (key == SORT_BY_TIME) {
                for (PdfFolderObject folderObject : FOLDERS) {
                    List<PdfFileObject> files = folderObject.getFiles();
                    Collections.sort(files, PdfFileObject.TimeComparator);
                    folderObject.setFiles(files);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs in two phases on a background thread. First it shows books cached in the database, then
     * it scans storage and saves every PDF it finds.
     */
    public void loadFileInLocal() {
        prgLoadFile.setVisibility(View.VISIBLE);
        elvFileObject.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both loaders replace FILES_LOCAL, so they lock the class, not the list.
                synchronized (LocalFragment.class) {
                    FILES_LOCAL.clear();
                    // One message per run. The two sendMessage calls sit in mutually exclusive
                    // branches of isQuetFolder, so it is sent at most once.
                    Message msg = handler.obtainMessage();
                    msg.arg1 = LOAD_FILES_LOCAL;

                    DBAIBookProcess data = new DBAIBookProcess(mContext);

                    List<PdfFileObject> lsFileBooks = data.getBooks();
                    for (PdfFileObject objF : lsFileBooks) {

                        // Check xem file con ton tai hay khong
                        String strPath = objF.getFolder() + "/" + objF.getName();

                        // Books whose file no longer exists on disk are deleted from the database
                        // and left out of FILES_LOCAL.
                        if (!new File(strPath).exists()) {
                            // khong ton ta xoa
                            data.deleteBook(objF.getCode());
                        } else {
                            FILES_LOCAL.add(objF);
                        }
                    }

                    List<String> lsFolders = new ArrayList<String>();
                    ArrayList<PdfFolderObject> folders = new ArrayList<PdfFolderObject>();

                    // Build ra folders
                    boolean isQuetFolder = false;
                    if (FILES_LOCAL == null || FILES_LOCAL.size() <= 0)
                        isQuetFolder = true;

                    // With cached books present, the database result is posted at once. The scan
                    // below still updates FILES_LOCAL and the database, but the list shows the
                    // scan result only after a later load or a swipe refresh.
                    if (!isQuetFolder) {
                        for (PdfFileObject fileObj : FILES_LOCAL) {
                            if (!lsFolders.contains(fileObj.getFolder())) {
                                lsFolders.add(fileObj.getFolder());
                            }
                        }

                        // Groups keep the order in which each folder is first seen. For example
                        // /a/x.pdf, /b/y.pdf, /a/z.pdf give folder /a with x and z, then /b with
                        // y.
                        for (int i = 0; i < lsFolders.size(); i++) {
                            ArrayList<PdfFileObject> files = new ArrayList<PdfFileObject>();
                            for (int k = 0; k < FILES_LOCAL.size(); k++) {
                                if (FILES_LOCAL.get(k).getFolder().equals(lsFolders.get(i))) {
                                    files.add(FILES_LOCAL.get(k));
                                }
                            }

                            PdfFolderObject folderObj = new PdfFolderObject();
                            folderObj.setFiles(files);
                            folderObj.setFolderName(lsFolders.get(i));

                            folders.add(folderObj);
                        }

                        msg.obj = folders;
                        handler.sendMessage(msg);
                    }
                    // Quet tong truy cap

                    FilesFactory filesFactory = new FilesFactory();
                    filesFactory.setPattern(AIConfig.PDF_PATTERN);
                    if (FILES_LOCAL == null) {
                        FILES_LOCAL = new ArrayList<>();
                    }
                    // Scans the shared external storage root when it is readable, otherwise the
                    // app's own files directory.
                    if (filesFactory.isExternalStorageReadable()) {
                        File f = Environment.getExternalStorageDirectory();
                        filesFactory.loadFile(f);
                    } else {
                        File f = mContext.getFilesDir();
                        filesFactory.loadFile(f);
                    }

                    // Replaces the list reference with the scan result, so FILES_LOCAL now holds
                    // only the files found on disk, not the cached books.
                    FILES_LOCAL = (ArrayList<PdfFileObject>) filesFactory.getListFileObject();

                    List<String> lstFolders = new ArrayList<String>();

                    // Build ra folders
                    if (FILES_LOCAL.size() > 0) {
                        for (int i = 0; i < FILES_LOCAL.size(); i++) {

                            // Luu file pdf vao database
                            data = new DBAIBookProcess(mContext);
                            // Every scanned file is handed to saverBook, so the next load can show
                            // it from the database without waiting for a scan.
                            data.saverBook(FILES_LOCAL.get(i));

                            String folder = FILES_LOCAL.get(i).getFolder();
                            if (!lstFolders.contains(folder)) {
                                lstFolders.add(folder);
                            }
                        }
                    }

                    folders = new ArrayList<PdfFolderObject>();
                    for (String folder : lstFolders) {
                        PdfFolderObject folderObj = new PdfFolderObject();
                        folderObj.setFolderName(folder);
                        ArrayList<PdfFileObject> files = new ArrayList<PdfFileObject>();
                        for (int k = 0; k < FILES_LOCAL.size(); k++) {
                            if (folder.equals(FILES_LOCAL.get(k).getFolder())) {
                                files.add(FILES_LOCAL.get(k));
                            }
                        }
                        folderObj.setFiles(files);
                        folders.add(folderObj);
                    }
                    // Only when the database gave no books is the scan result what the user first
                    // sees.
                    if (isQuetFolder) {
                        msg.obj = folders;
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * refresh danh sách file local
     */
    public void refeshLocalFile() {
        // Does the same scan as the second phase of loadFileInLocal but skips the database read,
        // and always posts the result. The class lock keeps it from running alongside a load.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LocalFragment.class) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = LOAD_FILES_LOCAL;

                    // Quet tong truy cap
                    FilesFactory filesFactory = new FilesFactory();
                    filesFactory.setPattern(AIConfig.PDF_PATTERN);
                    if (FILES_LOCAL == null) {
                        FILES_LOCAL = new ArrayList<>();
                    }
                    if (filesFactory.isExternalStorageReadable()) {
                        File f = Environment.getExternalStorageDirectory();
                        filesFactory.loadFile(f);
                    } else {
                        File f = mContext.getFilesDir();
                        filesFactory.loadFile(f);
                    }

                    FILES_LOCAL = (ArrayList<PdfFileObject>) filesFactory.getListFileObject();
                    ArrayList<PdfFolderObject> folders;

                    ArrayList<String> lstFolder = new ArrayList<>();
                    DBAIBookProcess data = new DBAIBookProcess(mContext);
                    for (int i = 0; i < FILES_LOCAL.size(); i++) {
                        data.saverBook(FILES_LOCAL.get(i));
                        if (!lstFolder.contains(FILES_LOCAL.get(i).getFolder())) {
                            lstFolder.add(FILES_LOCAL.get(i).getFolder());
                        }
                    }
                    folders = new ArrayList<>();
                    for (int i = 0; i < lstFolder.size(); i++) {
                        PdfFolderObject folder = new PdfFolderObject();
                        folder.setFolderName(lstFolder.get(i));
                        ArrayList<PdfFileObject> files = new ArrayList<>();
                        for (int j = 0; j < FILES_LOCAL.size(); j++) {
                            String nameFileFolder = FILES_LOCAL.get(j).getFolder();
                            if (lstFolder.get(i).equals(nameFileFolder)) {
                                files.add(FILES_LOCAL.get(j));
                            }
                        }

                        folder.setFiles(files);

                        folders.add(folder);
                    }

                    msg.obj = folders;
                    handler.sendMessage(msg);
                }
            }
        }).start();
        // Runs right after the thread is started, not after the scan finishes.
        System.gc();
    }


    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Handles group taps only during selection and only while the stored type equals
        // CHOICE_MODE_NONE, the value set when action mode starts. Returning true stops the list
        // from collapsing or expanding the group.
        if (mActionMode != null && expandableListSelectionType == ExpandableListView.CHOICE_MODE_NONE) {
            // not in the middle of choosing a child; select the entire group
            long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
            // setItemChecked needs the flat index, so the packed group position is converted
            // first. The check toggles, so a second tap unchecks the group.
            int position = parent.getFlatListPosition(packedPosition);
            parent.setItemChecked(position, !parent.isItemChecked(position));
            return true;
        }
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // in selection mode a click toggles the child instead of opening it
        if (mActionMode != null) {
            if (expandableListSelectionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                int position = parent.getFlatListPosition(packedPosition);
                parent.setItemChecked(position, !parent.isItemChecked(position));
            }
            return true;
        }
        // The group and child counts are checked before getChild is read.
        if (adapter.getGroupCount() > 0) {
            if (adapter.getChildrenCount(groupPosition) > 0) {
                fileObj = (PdfFileObject) adapter.getChild(groupPosition, childPosition);

                // Opens the file through the interstitial when an ad is ready, with the file kept
                // in fileObj for onAdClosed; otherwise it opens the reader at once.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Intent intent = new Intent(getActivity(), AIReaderNewActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.fromFile(new File(fileObj.getFolder() + "/" + fileObj.getName())));
                    intent.putExtra("file_reading", fileObj);
                    getContext().startActivity(intent);
                }
            }
        }
        // Returns false after opening a file, so the list's own child click handling still runs.
        return false;
    }

    /**
     * Called with the checked row count, both on each check change and when the action mode
     * prepares its menu.
     */
    protected void configureMenu(Menu menu, int nr) {
        Log.i(TAG, "configureMenu: count = " + nr);
        if (nr > 0) {
        } else if (nr > 1) {
            menu.getItem(R.id.action_rename).setVisible(false);
            menu.findItem(R.id.action_rename).setVisible(false);
        } else if (nr == 1) {
            menu.getItem(R.id.action_rename).setVisible(true);
            menu.findItem(R.id.action_rename).setVisible(true);
        }

    }

    /**
     * One checked row as group and child indexes. For a group row childPos stays 0 because it is
     * never set.
     */
    public class ItemPosition {
        private int childPos;
        private int groupPos;

        public int getChildPos() {
            return childPos;
        }

        public void setChildPos(int childPos) {
            this.childPos = childPos;
        }

        public int getGroupPos() {
            return groupPos;
        }

        public void setGroupPos(int groupPos) {
            this.groupPos = groupPos;
        }
    }

    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Takes the window token from the given view, so the view must be attached to a window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view actually takes focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
