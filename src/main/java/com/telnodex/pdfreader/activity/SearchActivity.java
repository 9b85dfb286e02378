/*
 * Runs a search results panel inside a layout supplied by its owner rather than on its own screen.
 * The owner calls setSearchLayout and setFiles, then initSearchLayout to find the list view and
 * attach a FileAdapter and a click handler, and then show to make the panel visible. Tapping a
 * result opens it in AIReaderNewActivity.
 */
package com.telnodex.pdfreader.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.adapter.FileAdapter;
import com.telnodex.pdfreader.model.PdfFileObject;

import java.io.File;
import java.util.ArrayList;

public class SearchActivity {
    private ListView elvSearch;
    private Context context;
    private ArrayList<PdfFileObject> files;
    private FileAdapter fileAdapter;
    private LinearLayout searchLayout;

    public SearchActivity(Context context) {
        this.context = context;
        if (searchLayout != null)
            searchLayout.setVisibility(View.GONE);
    }

    public void setSearchLayout(LinearLayout searchLayout) {
        this.searchLayout = searchLayout;
    }

    public void setElvSearch(ExpandableListView elvSearch) {
        this.elvSearch = elvSearch;
    }

    public void setFileAdapter(FileAdapter fileAdapter) {
        this.fileAdapter = fileAdapter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public FileAdapter getFileAdapter() {
        return fileAdapter;
    }

    public void setFiles(ArrayList<PdfFileObject> files) {
        this.files = files;
    }

    public void initSearchLayout() {
        if (searchLayout != null) {
            // Without a prior setSearchLayout call this method does nothing, because the list view
            // is looked up inside that layout.
            elvSearch = searchLayout.findViewById(R.id.lvSearch);
            if (elvSearch != null) {
                // setFiles has to come first, since the adapter receives the list reference held
                // at this moment.
                fileAdapter = new FileAdapter(context, files);
                elvSearch.setAdapter(fileAdapter);
                elvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The click position indexes the adapter's shown, possibly filtered list.
                        PdfFileObject item = fileAdapter.getData().get(position);
                        Uri path = Uri.fromFile(new File(item.getFolder() + "/" + item.getName()));
                        Intent intent = new Intent(context, AIReaderNewActivity.class);
                        intent.setAction(
                                Intent.ACTION_VIEW);
                        // Passing the object lets the reader skip rebuilding it from the path and
                        // provider metadata.
                        intent.putExtra("file_reading", item);
                        intent.setData(path);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    public void show() {
        if (searchLayout != null)
            searchLayout.setVisibility(View.VISIBLE);
    }
}
