/*
 * Drives the main screen end to end, one test per user task, as a user would reach it. Each test
 * uses AppTest's serve to set up the lesson lists for a category before starting MainActivity or
 * triggering a load. It then acts through menu items, list rows, the search view or key events.
 * Loading finishes asynchronously, so every check on a list first waits with waitFor on its row
 * count or on a fragment appearing. Assertions cover views, fragments in the support fragment
 * manager, and the rows that AppController's database helper has stored.
 */
package com.learning.esllearningenglish;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.fragment.EpisodeFragment;
import com.learning.esllearningenglish.fragment.HomeFragment;
import com.learning.esllearningenglish.fragment.SearchResultFragment;
import com.learning.esllearningenglish.model.Episode;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job, each run from the start as a user would. */
public class JobsTest extends AppTest {
    @Test
    public void startShowsTheFirstLevelAndRecentViews() throws Exception {
        // The home screen loads Level1 when it starts, so serving two lessons for it should give
        // two rows in home_list.
        serve("Level1", "a", "b");
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.home_list);
        // Rows arrive asynchronously, so the adapter count is polled before the tabs or any row
        // are read.
        waitFor(() -> count(list) == 2);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Simple present tense", tabs.getTabAt(0).getText());
        assertEquals("Recent views", tabs.getTabAt(1).getText());
        // Row 0 is built through the adapter's getView with no recycled view, and its row_title is
        // expected to read the category code Level1.
        assertEquals("Level1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void aLevelShowsItsTwoTabsAndStoresTheLessons() throws Exception {
        // Level1 is served as well because the home screen loads it at start; the Beginner Plus
        // menu entry should then open Level3.
        serve("Level1", "a");
        serve("Level3", "c", "d");
        serve("Level4", "e");
        MainActivity activity = startMain();
        // clickMenuItem goes through the activity's options-item handling, the same path as a tap
        // on the menu.
        shadowOf(activity).clickMenuItem(R.id.action_beginner_plus);
        // The fragment is found by its category argument and only exists once its transaction has
        // run, hence the wait.
        waitFor(() -> fragment(activity, HomeFragment.class, "Level3") != null);
        HomeFragment level3 = fragment(activity, HomeFragment.class, "Level3");
        ListView list = level3.getView().findViewById(R.id.home_list);
        waitFor(() -> count(list) == 2);
        assertEquals(activity.getString(R.string.level3), ((TextView) level3.getView().findViewById(R.id.txtDescriptionLevel)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // On a level screen the second tab reads "More short essays", where on home it reads
        // "Recent views".
        assertEquals("More short essays", tabs.getTabAt(1).getText());
        // getEpisodesByCategory lists the highest order first, so the first of the two stored
        // Level3 lessons is expected to carry order 2.
        ArrayList<Episode> stored = AppController.getInstance().getDBHelper().getEpisodesByCategory("Level3");
        assertEquals(2, stored.size());
        assertEquals(2, stored.get(0).getOrder());
        // The pages belong to their category screen and leave with it.
        for (Fragment screen : activity.getSupportFragmentManager().getFragments())
            assertFalse(screen instanceof HomeFragment || screen instanceof EpisodeFragment);
    }

    @Test
    public void theSameDayALevelComesFromTheDatabaseAndRefreshAsksTheServer() throws Exception {
        // The first load of Level1 fills the database and records the day it was loaded.
        serve("Level1", "a", "b");
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_beginner);
        waitFor(() -> count(activity.findViewById(R.id.home_list)) == 2);
        // The server now offers three lessons, but reopening Level1 on the same day must still
        // show the two stored ones.
        serve("Level1", "a", "b", "c");
        shadowOf(activity).clickMenuItem(R.id.action_beginner);
        waitFor(() -> fragment(activity, HomeFragment.class, "Level1") != null);
        HomeFragment level1 = fragment(activity, HomeFragment.class, "Level1");
        ListView list = level1.getView().findViewById(R.id.home_list);
        waitFor(() -> count(list) == 2);
        // onRefresh skips the stored copy and asks the server, so the list grows to the three
        // lessons served last.
        level1.onRefresh();
        waitFor(() -> count(list) == 3);
    }

    @Test
    public void aRowsFavouriteButtonTogglesTheFlagAndRecentViewsListsIt() throws Exception {
        serve("Level1", "a", "b");
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.home_list);
        waitFor(() -> count(list) == 2);
        // A fresh view from the adapter carries the row's click listeners, so clicking its button
        // acts like tapping the shown row.
        View row = list.getAdapter().getView(1, null, list);
        ImageButton favourite = row.findViewById(R.id.btnfavourite);
        // The first tap stores the favourite flag for b and swaps the icon to favorited.
        favourite.performClick();
        assertTrue(AppController.getInstance().getDBHelper().getEpisode("b").getFavourite());
        assertEquals(R.drawable.favorited, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        // The home menu item shows an EpisodeFragment; the wait covers both the fragment and its
        // adapter, since the adapter is set after the fragment appears.
        shadowOf(activity).clickMenuItem(R.id.action_home);
        waitFor(() -> fragment(activity, EpisodeFragment.class, null) != null
                && fragment(activity, EpisodeFragment.class, null).getListAdapter() != null);
        ListAdapter recent = fragment(activity, EpisodeFragment.class, null).getListAdapter();
        // Only b is a favourite and nothing is downloaded, so the recent list has exactly one
        // entry.
        assertEquals(1, recent.getCount());
        assertEquals("b", ((Episode) recent.getItem(0)).getId());
        // A second tap on the same button view clears both the flag and the icon, so the button
        // toggles from the stored state rather than always setting it.
        favourite.performClick();
        assertFalse(AppController.getInstance().getDBHelper().getEpisode("b").getFavourite());
        assertEquals(R.drawable.btnfavourite, shadowOf(favourite.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchListsTheMatchingLessonsAndARowOpensOne() throws Exception {
        serve("Level1", "a", "b");
        MainActivity activity = startMain();
        waitFor(() -> count(activity.findViewById(R.id.home_list)) == 2);
        // The search item lives on the toolbar that serves as the action bar, found by appcompat's
        // action_bar id.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("TITLE B", true);
        // Submitting the query puts a SearchResultFragment on screen.
        waitFor(() -> fragment(activity, SearchResultFragment.class, null) != null);
        ListView list = fragment(activity, SearchResultFragment.class, null).getView().findViewById(R.id.home_list);
        // The query "TITLE B" matches only lesson b, which shows that matching ignores letter
        // case.
        waitFor(() -> count(list) == 1);
        // Clicking the result row starts EpisodeDetailActivity with the lesson id in the "id"
        // extra.
        list.getAdapter().getView(0, null, list).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpisodeDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("b", intent.getStringExtra("id"));

        // A downloaded lesson deleted from its row is stored again by a tap on its favourite
        // button once the row is bound again, and the next tap un-favourites it.
        AppController.getInstance().getDBHelper().setIsDownloadEpisode("b", true);
        // Downloaded audio is kept as ESLLISTENING/<id>.mp3 under the app's files directory.
        File audio = new File(AppController.getInstance().getFilesDir(), "ESLLISTENING/b.mp3");
        audio.getParentFile().mkdirs();
        assertTrue(audio.createNewFile());
        // Binding the row again after the downloaded flag is set is what makes its delete button
        // visible.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btndelete).getVisibility());
        // Deleting removes the audio file and the stored row, so the following favourite tap has
        // to store the lesson again before it can set the flag.
        row.findViewById(R.id.btndelete).performClick();
        // A fresh view is taken so the button is bound to the state after the delete.
        ImageButton favourite = list.getAdapter().getView(0, null, list).findViewById(R.id.btnfavourite);
        favourite.performClick();
        assertTrue(AppController.getInstance().getDBHelper().getEpisode("b").getFavourite());
        favourite.performClick();
        assertFalse(AppController.getInstance().getDBHelper().getEpisode("b").getFavourite());
    }

    @Test
    public void backOnAListScreenReturnsHome() throws Exception {
        serve("Level1", "a");
        MainActivity activity = startMain();
        // The Intermediate menu entry opens the Level5 screen.
        shadowOf(activity).clickMenuItem(R.id.action_intermediate);
        waitFor(() -> fragment(activity, HomeFragment.class, "Level5") != null);
        // Both the down and up events of Back are dispatched, as a real key press delivers both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Returning home loads Level1 again, which now has one served lesson.
        waitFor(() -> count(activity.findViewById(R.id.home_list)) == 1);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The fragment in the content container must carry the category argument "HomePage".
        assertEquals("HomePage", content.getArguments().getString("category"));
    }
}
