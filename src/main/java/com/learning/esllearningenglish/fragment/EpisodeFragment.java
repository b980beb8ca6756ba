/*
 * Shows episodes saved on the device as a swipe-to-refresh list, and hands a chosen episode to
 * EpisodeDetailActivity. Loading happens in fetchLocalEpisodes, which reads the database only when
 * the "category" argument is "LOCAL". It runs directly in onCreateView, again from a posted
 * runnable that shows the spinner, and on every swipe refresh. Each load builds a new
 * EpisodeArrayAdapter, which also stores the list on the host MainActivity. Rows toggle a
 * favourite flag, delete a downloaded mp3 and open the detail screen. The back key swaps the
 * content area back to an EpisodeCategoryFragment on the home page.
 */
package com.learning.esllearningenglish.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.FileUtils;
import com.learning.esllearningenglish.model.Episode;

import java.io.File;
import java.util.ArrayList;

public class EpisodeFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener   {

    /**
     * Set in onAttach and, if still null, again in onCreateView; the adapter and the back-key
     * handler both depend on it.
     */
    MainActivity activity;
    View view;
    /**
     * Holds the last exception thrown while loading; it is only stored here.
     */
    Exception mException = null;
    ArrayList<Episode> episodes;
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Placeholder that fetchLocalEpisodes replaces with the argument value on every load; it is
     * later forwarded to the detail screen.
     */
    String category = "6M";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(activity==null) {
            activity = (MainActivity) getActivity();
        }
        view = inflater.inflate(R.layout.fragment_episode, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        //load episodes data
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posting defers this until the view is attached, so the
                                        // refresh spinner can show; fetchLocalEpisodes clears it
                                        // only after a "LOCAL" load or a failure.
                                        swipeRefreshLayout.setRefreshing(true);
                                        fetchLocalEpisodes();
                                    }
                                }
        );
        // The view must be focusable and hold focus, or its OnKeyListener never receives the back
        // key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Reacting only to ACTION_UP makes one back press trigger a single replacement,
                // instead of one on key down and one on key up.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    EpisodeCategoryFragment fragment = new EpisodeCategoryFragment();
                    if(swipeRefreshLayout!=null)
                        swipeRefreshLayout.setRefreshing(false);
                    Bundle bundle = new Bundle();
                    bundle.putString("category", "HomePage");
                    fragment.setArguments(bundle);

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content, fragment );
                    // Allowing state loss lets the swap go through even after the activity has
                    // saved its state, at the cost of it being dropped if that state is restored.
                    fragmentTransaction.commitAllowingStateLoss();
                    // Consuming the event keeps the activity's own back handling from also
                    // running.
                    return true;
                }
                return false;
            }
        });

        // Fills the list at once; the posted runnable above repeats the same load once the view is
        // attached.
        fetchLocalEpisodes();
        return view;
    }
    private final String transcriptPrefix = "TRANSCRIPT_";
    private final String vocabularyPrefix = "VOCABULARY_";
    @Override
        public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a MainActivity makes the cast throw; the exception is swallowed,
        // activity stays null, and onCreateView tries the same cast again.
        try
        {
            this.activity =  (MainActivity)activity;
        } catch (Exception e) {

        }
    }

    @Override
    public void onRefresh() {
        fetchLocalEpisodes();

    }
    /**
     * Without arguments nothing happens; with them, only "LOCAL" loads episodes, and any other
     * value leaves the list and spinner as they were.
     */
    private void fetchLocalEpisodes() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            category = bundle.getString("category");
            try{
                if(category!=null && category.equals("LOCAL")){
                    //get local episodes
                    episodes = AppController.getInstance().getDBHelper().getAllEpisodes(false);
                    // A fresh adapter on every load, whose constructor also republishes the list
                    // on the activity.
                    setListAdapter(new EpisodeArrayAdapter(activity,episodes));
                    swipeRefreshLayout.setRefreshing(false);

                }
            }catch(Exception e){
                // Clearing the spinner on failure keeps the refresh indicator from spinning
                // forever.
                mException = e;
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
    /**
     * Builds each row from a fixed list; the same list is shared with the activity and passed
     * whole to the detail screen.
     */
    public class EpisodeArrayAdapter extends ArrayAdapter<Episode> {
        private final Activity context;
        private final ArrayList<Episode> episodes;


        public EpisodeArrayAdapter(Activity context, ArrayList<Episode> episodeList) {
            super(context, R.layout.row_local, episodeList);
            this.context = context;
            this.episodes = episodeList;
            // Uses the enclosing fragment's activity field rather than the context argument, so
            // the activity's MainEpisodesArray always points at the list being shown.
            activity.MainEpisodesArray =  episodeList;

        }
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final Episode episode = episodes.get(position);

            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on each call; the recycled view passed in is not reused.
            View rowView = inflater.inflate(R.layout.row_local, parent, false);
            TextView textView = rowView.findViewById(R.id.row_title);
            textView.setText(episode.getCategory());
            //working with buttons in download item
            final ImageButton btnfavourite = rowView.findViewById(R.id.btnfavourite);
            final ImageButton btndelete = rowView.findViewById(R.id.btndelete);
            // The icon shows the favourite flag held in the list at bind time, not a fresh
            // database read.
            if(!episode.getFavourite())
                btnfavourite.setImageResource(R.drawable.btnfavourite);
            else {
                btnfavourite.setImageResource(R.drawable.favorited);
            }

            // if episode was downloaded
            boolean isDownloaded = false;
            try {

                // get the app's files directory
                File dirStorage = AppController.getInstance().getContext().getFilesDir();
                // Downloads are looked up as filesDir/ESLLISTENING/<id>.mp3; for id "42" that is
                // ESLLISTENING/42.mp3 under the app's files directory.
                File dirAudio = new File(dirStorage,"ESLLISTENING");
                // create the storage directory if it does not exist
                if (! dirAudio.exists()){
                    // Creating the directory here is a side effect of merely drawing a row.
                    dirAudio.mkdirs();
                }
                File audioFile = new File(dirAudio,episode.getId() + ".mp3");
                isDownloaded = audioFile.exists();
            }catch (Exception ex){
                // Any failure leaves isDownloaded false, so the delete button stays hidden.
                ex.printStackTrace();
            }

            if(isDownloaded){
                btndelete.setVisibility(View.VISIBLE);
            }else
                btndelete.setVisibility(View.GONE);

            btndelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the audio file, hides the button and deletes the episode's database
                    // row; the list on screen keeps the row until the next load.
                    FileUtils.deleteFile(episode.getId() + ".mp3");
                    btndelete.setVisibility(View.GONE);
                    AppController.getInstance().getDBHelper().deleteEpisode(episode.getId());
                }
            });

            btnfavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if episode was saved
                    boolean favourite = false;
                    // Reads the stored record rather than the row's copy, so repeated taps toggle
                    // the current database state.
                    Episode data = AppController.getInstance().getDBHelper().getEpisode(episode.getId());
                    if(data != null){
                        //update favourite status
                        favourite = !data.getFavourite();
                        AppController.getInstance().getDBHelper().setIsFavouriteEpisode(data.getId(), favourite);
                    }
                    else {

                        //save episode to db
                        favourite = true;
                        // An episode missing from the database is saved as a copy of its id,
                        // category, transcript and order, and the tap counts as favouriting it.
                        data = new Episode();
                        data.setId(episode.getId());
                        data.setCategory(episode.getCategory());
                        data.setTranscript(episode.getTranscript());
                        data.setOrder(episode.getOrder());
                        AppController.getInstance().getDBHelper().insertEpisode(data, true, false);
                    }
                    // The icon follows the state just written, not the state the row was drawn
                    // with.
                    if(favourite)
                        btnfavourite.setImageResource(R.drawable.favorited);
                    else
                        btnfavourite.setImageResource(R.drawable.btnfavourite);

                }
            });
            LinearLayout layout_icon = rowView.findViewById(R.id.layout_icon);
            // The icon area is hidden on these rows.
            layout_icon.setVisibility(View.GONE);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up at click time from the adapter's list, which matches the list the
                    // rows were drawn from.
                    String episodeId = episodes.get(position).getId();
                    Intent intent = new Intent(activity, EpisodeDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", episodeId);
                    bundle.putString("category", category);
                    bundle.putString("episodename",episodes.get(position).getCategory());
                    // The whole list goes into the extras, so the Episode elements must be
                    // serializable for the intent to be delivered.
                    bundle.putSerializable("episodes", episodes);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            return rowView;
        }
    }
}
