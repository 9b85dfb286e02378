/*
 * Builds the home screen's tabbed pager and connects its toolbar menu to search and sorting.
 * Expanding the search item creates a SearchActivity over layoutSearch and loads it with the books
 * from DBAIBookProcess. Later query changes are passed to that object's file adapter for
 * filtering. The sort items set a sort type on the shared pager adapter and refresh the pager. The
 * menu callbacks use layoutSearch and pagerAdapter, so onCreate must run before them.
 */
package com.telnodex.pdfreader.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.home.LocalFragment;
import com.telnodex.pdfreader.home.SimpleFragmentPagerAdapter;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;

/**
 * Home screen: the Recent, Local, Collection and Dropbox tabs under a toolbar whose menu searches
 * the known books and sorts the Local tab.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Kept so the sort items can change the sort type of the same adapter that the ViewPager
     * shows.
     */
    private SimpleFragmentPagerAdapter pagerAdapter;
    private LinearLayout layoutSearch;
    /**
     * Null until the search item is first expanded. After a collapse it still holds the last
     * instance.
     */
    private SearchActivity searchActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        layoutSearch = findViewById(R.id.layout_search);
        ViewPager viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page and takes each tab's title from the
        // adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Each expand builds a new SearchActivity and reads the books again, so books
                // added since the last search are included.
                searchActivity = new SearchActivity(HomeActivity.this);
                searchActivity.setSearchLayout(layoutSearch);
                searchActivity.setFiles(new DBAIBookProcess(HomeActivity.this).getBooks());
                searchActivity.initSearchLayout();
                searchActivity.show();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                layoutSearch.setVisibility(View.GONE);
                return true;
            }
        });
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling. Filtering
                // already follows each change to the text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Guards against text events that arrive before the first expand, when no
                // SearchActivity exists yet.
                if (searchActivity != null) {
                    searchActivity.getFileAdapter().filterData(newText);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort_name || item.getItemId() == R.id.action_sort_time) {
            pagerAdapter.setSortType(item.getItemId() == R.id.action_sort_name ? LocalFragment.SORT_BY_NAME : LocalFragment.SORT_BY_TIME);
            // Setting the sort type is not enough on its own. notifyDataSetChanged makes the
            // ViewPager refresh its pages, so the Local tab is shown in the new order.
            pagerAdapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
