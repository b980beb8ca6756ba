/*
 * Swaps one screen at a time into R.id.content: a category list for the home page or a level
 * picked in the options menu, the settings screen, or the search results. onCreate asks for remote
 * settings and shows the home page only on a fresh start. Every screen change goes through
 * showFragment, which passes a Bundle as the fragment's arguments. search builds its result list
 * from the database on the main thread and hands it over serialized under "episodes".
 */
package com.learning.esllearningenglish.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.Utils;
import com.learning.esllearningenglish.fragment.EpisodeCategoryFragment;
import com.learning.esllearningenglish.fragment.SearchResultFragment;
import com.learning.esllearningenglish.fragment._SettingFragment;
import com.learning.esllearningenglish.model.Episode;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The launcher: shows the home page's categories in R.id.content, and the levels, the settings
 * and the search from its options menu.
 */
public class MainActivity extends AppCompatActivity {
    public ViewPager viewPager;
    public ArrayList<Episode> MainEpisodesArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.getRemoteConfig(this);
        // After a restore, the fragment manager already puts the last fragment back in
        // R.id.content. Adding the home page again would replace the screen the user was on.
        if (savedInstanceState == null)
            showCategory("HomePage");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The search item's action view must be a support SearchView, or this cast throws
        // ClassCastException.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true tells SearchView the submit was handled, so it does not launch
                // its default search intent.
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone changes nothing here; results are rebuilt only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each level item maps to the category string that EpisodeCategoryFragment gets as its
        // "category" argument. Items not listed here go to the default handling.
        switch (item.getItemId()) {
            case R.id.action_home:
                showCategory("HomePage");
                return true;
            case R.id.action_beginner:
                showCategory("Beginner");
                return true;
            case R.id.action_beginner_plus:
                showCategory("BeginnerPlus");
                return true;
            case R.id.action_intermediate:
                showCategory("Intermediate");
                return true;
            case R.id.action_settings:
                // The settings screen takes no arguments, so setArguments receives null.
                showFragment(new _SettingFragment(), null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCategory(String category) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        showFragment(new EpisodeCategoryFragment(), bundle);
    }

    /**
     * Lists the stored lessons whose title or category holds the query, case ignored.
     */
    private void search(String query) {
        // Locale.ROOT keeps the lower-casing independent of the device language, so a Turkish
        // locale, for example, does not change how "I" matches.
        String text = query.toLowerCase(Locale.ROOT);
        ArrayList<Episode> episodes = new ArrayList<>();
        // Every stored lesson is scanned. The query "ABC" matches the title "abc lesson" or the
        // category "xABCx". An empty query matches every lesson that has a non-null title or
        // category.
        for (Episode episode : AppController.getInstance().getDBHelper().getAllEpisodes(true)) {
            if ((episode.getTitle() != null && episode.getTitle().toLowerCase(Locale.ROOT).contains(text))
                    || (episode.getCategory() != null && episode.getCategory().toLowerCase(Locale.ROOT).contains(text)))
                episodes.add(episode);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("episodes", episodes);
        showFragment(new SearchResultFragment(), bundle);
    }

    private void showFragment(Fragment fragment, Bundle bundle) {
        // Arguments must be set before the fragment is attached. replace drops whatever held
        // R.id.content, and commit only schedules the change for a later main-thread pass. Calling
        // this after the activity has saved its state makes commit throw.
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
