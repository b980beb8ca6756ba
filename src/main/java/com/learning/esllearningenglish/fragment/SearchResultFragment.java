/*
 * Shows a list of episodes handed in through the fragment arguments under "episodes", one row per
 * episode, beside a banner ad. Each row's favourite and delete buttons read and write the
 * episode's record through the app's database helper. onCreateView sets up the list right away and
 * again in a posted runnable that first shows the refresh spinner, and every pull-to-refresh
 * rereads the same argument list. Releasing the back key swaps in an EpisodeCategoryFragment for
 * "HomePage". Tapping a row opens EpisodeDetailActivity with that episode's id and the whole list.
 */
package com.learning.esllearningenglish.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.FileUtils;
import com.learning.esllearningenglish.model.Episode;

import java.util.ArrayList;

public class SearchResultFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    View view;
    MainActivity activity;
    private ImageLoader imageLoader;
    ArrayList<Episode> episodes;
    Exception mException = null;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView homelistview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onAttach may already have set activity; getActivity is only the fallback, and either
        // cast throws if the host is not a MainActivity.
        if (activity == null)
            activity = (MainActivity) getActivity();

        view = inflater.inflate(R.layout.home_fragment, container, false);

        imageLoader = AppController.getInstance().getImageLoader();

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        homelistview = view.findViewById(R.id.home_list);

        // Posting defers the work until the layout is attached, so setRefreshing(true) actually
        // shows the spinner before the fetch clears it.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(true);
                fetchSearchResultEpisodes();

            }

        });

        // The root view must be focusable and hold focus to receive key events; without this the
        // back-key listener never fires.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_UP is handled, so one press replaces the fragment once; the matching
                // ACTION_DOWN falls through and returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Fragment fragment = new EpisodeCategoryFragment();

                    if (swipeRefreshLayout != null)
                        swipeRefreshLayout.setRefreshing(false);

                    Bundle bundle = new Bundle();
                    bundle.putString("category", "HomePage");
                    fragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content, fragment);
                    // Allowing state loss lets the replace commit even after the activity saved
                    // its state, at the cost that the change may not survive a restore.
                    fragmentTransaction.commitAllowingStateLoss();
                    return true;
                }
                return false;

            }
        });
        fetchSearchResultEpisodes();
        generateAds(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a MainActivity is ignored here, leaving activity null so onCreateView
        // tries getActivity instead.
        try {
            this.activity = (MainActivity) activity;
        }
        catch (Exception e) {

        }
    }

    /**
     * Builds the banner in code and starts loading it; it is only attached when the inflated
     * layout has an adView container.
     */
    private void generateAds(View view) {

        LinearLayout linearLayout = view.findViewById(R.id.adView);

        AdView adMobView = new AdView(activity);
        adMobView.setAdSize(AdSize.BANNER);
        adMobView.setAdUnitId(getResources().getString(R.string.banner_unit_id));

        AdRequest request = new AdRequest.Builder().build();
        adMobView.loadAd(request);
        if (linearLayout != null)
            linearLayout.addView(adMobView);

    }

    @Override
    public void onRefresh() {
        fetchSearchResultEpisodes();
    }

    /**
     * With no arguments nothing changes, including the spinner. If reading the list or building
     * the adapter throws, the exception is kept in mException and setRefreshing(false) is skipped.
     */
    private void fetchSearchResultEpisodes() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                 episodes = (ArrayList<Episode>) bundle.getSerializable("episodes");
                 EpisodeArrayAdapter adapter = new EpisodeArrayAdapter(activity, episodes);
                 homelistview.setAdapter(adapter);
                 swipeRefreshLayout.setRefreshing(false);
            }
            catch (Exception ex) {
                mException = ex;
            }

        }
    }

    /**
     * Inflates a fresh row on every getView call, ignoring the recycled view, and looks up the
     * episode's database record each time.
     */
    public class EpisodeArrayAdapter extends ArrayAdapter<Episode> {
        private final Activity context;
        private final ArrayList<Episode> episodes;
        private ProgressDialog mProgressDialog;

        public EpisodeArrayAdapter(Activity context, ArrayList<Episode> episodes) {
            super(context, R.layout.rowlayout, episodes);
            this.context = context;
            this.episodes = episodes;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final Episode episode = episodes.get(position);

            LayoutInflater inflater = context.getLayoutInflater();

            View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
            TextView txtTitle = rowView.findViewById(R.id.row_title);
            // The row title shows the episode's category, not its title.
            txtTitle.setText(episode.getCategory());
            LinearLayout layout = rowView.findViewById(R.id.lnl_head_row);

            // Even positions get the first color and odd positions the second, so rows alternate:
            // position 0 and 2 match, 1 and 3 match.
            if ((position & 1) == 0)
                layout.setBackgroundColor(Color.parseColor("#6784ec"));
            else
                layout.setBackgroundColor(Color.parseColor("#ffa500"));

            final ImageButton btnfavourite = rowView.findViewById(R.id.btnfavourite);
            final ImageButton btndelete = rowView.findViewById(R.id.btndelete);
            // The stored record sets the starting button states; null means the episode has no
            // record, so the delete button is hidden.
            final Episode episodeLocal = AppController.getInstance().getDBHelper().getEpisode(episode.getId());
            if (episodeLocal != null) {
                if (episodeLocal.getFavourite())
                    btnfavourite.setImageResource(R.drawable.favorited);
                else
                    btnfavourite.setImageResource(R.drawable.btnfavourite);

                // Delete is shown only when the record is marked downloaded and "<id>.mp3" exists;
                // if it is marked but the file is gone, visibility stays as the layout inflated
                // it.
                if (episodeLocal.getDownLoad())
                {
                    if(FileUtils.checkFileExist(episodeLocal.getId() + ".mp3"))
                       btndelete.setVisibility(View.VISIBLE);
                }
                else
                    btndelete.setVisibility(View.GONE);

            } else
                btndelete.setVisibility(View.GONE);

            btnfavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Boolean isFavourite = false;
                    // A record that an earlier tap inserted is read back, so this tap toggles it.
                    Episode episodeRecord = episodeLocal != null ? episodeLocal : AppController.getInstance().getDBHelper().getEpisode(episode.getId());
                    // Flips the stored flag, writes it, and updates the in-memory record too, so a
                    // second tap flips it back.
                    if (episodeRecord != null) {
                        isFavourite = !episodeRecord.getFavourite();
                        AppController.getInstance().getDBHelper().setIsFavouriteEpisode(episodeRecord.getId(), isFavourite);
                        episodeRecord.setFavourite(isFavourite);
                    } else {

                        // No record yet: a copy of the episode is inserted as a favourite, with
                        // false passed as the third argument.
                        Episode epsd = new Episode();
                        epsd.setId(episode.getId());
                        isFavourite = true;
                        epsd.setTitle(episode.getTitle());
                        epsd.setCategory(episode.getCategory());
                        epsd.setTranscript(episode.getTranscript());
                        epsd.setFileUrl(episode.getFileUrl());
                        epsd.setSecondFileUrl(episode.getSecondFileUrl());
                        AppController.getInstance().getDBHelper().insertEpisode(epsd,isFavourite,false);
                    }

                    if (isFavourite)
                        btnfavourite.setImageResource(R.drawable.favorited);
                    else
                        btnfavourite.setImageResource(R.drawable.btnfavourite);

                }
            });

            btndelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the audio file, hides the button, then asks the helper to delete the
                    // episode by id; the favourite icon is left unchanged.
                    FileUtils.deleteFile(episode.getId() + ".mp3");
                    btndelete.setVisibility(View.GONE);
                    AppController.getInstance().getDBHelper().deleteEpisode(episode.getId());

                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The list goes onto the activity and into the intent. Because episode is
                    // episodes.get(position), "category" and "episodename" get the same value: for
                    // position 3 both hold element 3's category.
                    activity.MainEpisodesArray = episodes;
                    String id = episodes.get(position).getId();
                    Intent episodedetailIntent = new Intent(activity, EpisodeDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", id);
                    bundle.putString("category", episode.getCategory());
                    bundle.putString("episodename", episodes.get(position).getCategory());
                    bundle.putSerializable("episodes", episodes);
                    episodedetailIntent.putExtras(bundle);
                    startActivity(episodedetailIntent);
                }
            });

            return rowView;
        }
    }
}
