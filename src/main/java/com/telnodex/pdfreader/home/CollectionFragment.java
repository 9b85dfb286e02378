/*
 * Lists the collections stored by DBAIBookProcess and sends taps to CollectionBooksActivity.
 * Tapping a row opens it in update mode with the chosen collection and the books found for that
 * collection's code. The add button opens it in insert mode with only the action extra. onResume
 * rebuilds arrCollections and the list adapter together, so each row position matches an
 * arrCollections index.
 */
package com.telnodex.pdfreader.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.collecttions.CollectionBooksActivity;
import com.telnodex.pdfreader.sqlite.DBAIBook;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;

import java.util.ArrayList;

/**
 * Home tab listing the collections by name. The add button creates one, and a tap opens one in
 * CollectionBooksActivity.
 */
public class CollectionFragment extends Fragment {
    private ListView lvCollection;
    /**
     * Runs parallel to the names shown in lvCollection: row n of the list is element n here.
     */
    private ArrayList<DBAIBook.Collections> arrCollections = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_layout, container, false);
        lvCollection = view.findViewById(R.id.lv_collection);
        lvCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Depends on onResume having filled arrCollections in the same order as the
                // displayed names.
                DBAIBook.Collections collections = arrCollections.get(position);
                Intent intent = new Intent(getContext(), CollectionBooksActivity.class);
                intent.putExtra(CollectionBooksActivity.ACTION_NAME, CollectionBooksActivity.ACTION_UPDATE);
                intent.putExtra("collection", collections);
                // The collection's books are read from the database when the row is tapped, not
                // taken from the list.
                intent.putExtra("bookincollection", new DBAIBookProcess(getContext()).getBookInCollection(collections.getCode()));
                startActivity(intent);
            }
        });
        view.findViewById(R.id.btn_add_collection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CollectionBooksActivity.class);
                intent.putExtra(CollectionBooksActivity.ACTION_NAME, CollectionBooksActivity.ACTION_INSERT);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so collections created or renamed while away are shown.
        arrCollections = new DBAIBookProcess(getContext()).getCollections();
        ArrayList<String> names = new ArrayList<>();
        for (DBAIBook.Collections collections : arrCollections) {
            names.add(collections.getName());
        }
        // Each resume installs a new ArrayAdapter. onCreateView has already assigned lvCollection
        // by this point.
        lvCollection.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }
}
