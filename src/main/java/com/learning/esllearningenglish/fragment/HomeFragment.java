/*
 * Shows the episodes of one category in a swipe-to-refresh list, with the category taken from the
 * "category" argument. fetchEpisodes picks the source. For LOCAL it builds id-only episodes from
 * two preference strings. Otherwise it reads the local database when the category was fetched
 * earlier the same day, or else starts a VolleyEpisodesRequest, which calls back
 * onLoadEpisodesComplete. That callback stores new episodes in the database, binds the list and
 * records today's date under the category key, which is what later makes the database copy count
 * as fresh. Rows come from the inner adapter, whose buttons toggle favourites and delete downloads
 * and whose taps open the detail screen.
 */
package com.learning.esllearningenglish.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.baseclass.VolleyEpisodesRequest;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.FileUtils;
import com.learning.esllearningenglish.interfaces.onDownloadEpisodeComplete;
import com.learning.esllearningenglish.interfaces.onLoadEpisodesComplete;
import com.learning.esllearningenglish.model.Episode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the refresh listener for its own swipe layout and as the callback target for episode
 * loads and downloads. activity, args and category must be set in onCreateView before
 * fetchEpisodes runs, since it dereferences them.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener , onLoadEpisodesComplete , onDownloadEpisodeComplete

{

    /**
     * Holds the last exception swallowed by fetchEpisodes; nothing else reads it here.
     */
    Exception mException = null;


    /**
     * Filled from the "category" argument, and stays empty when the fragment has no arguments.
     */
    String category = "";



    private ListView homeListView;

    private View view;

    TextView txtDescriptionLevel;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set in onAttach and again in onCreateView if still null. All preference reads and adapters
     * go through it, and its MainEpisodesArray is kept in step with the list shown.
     */
    MainActivity activity;
    Bundle args;
    LayoutInflater mInflater;
    private ImageLoader imageLoader;

    /**
     * The list currently bound; each load replaces it, and onDownloadEpisodeComplete indexes into
     * it.
     */
    ArrayList<Episode>  episodes;
    /**
     * Index into episodes that onDownloadEpisodeComplete treats as the downloaded item.
     */
    private int iPosition = 0;

    /**
     * Self reference handed to VolleyEpisodesRequest so the load result comes back to
     * onLoadEpisodesComplete.
     */
    HomeFragment homeFragment;





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        mInflater = inflater;
        // onAttach may have failed its cast without reporting it, so the activity is read again
        // here.
        if (activity == null)
            activity = (MainActivity) getActivity();

        homeFragment =this;





        // A null bundle leaves category empty and makes fetchEpisodes do nothing, so the list
        // stays unbound.
        this.args = this.getArguments();

       if(args != null) {

            this.category = args.getString("category");
       }

         imageLoader = AppController.getInstance().getImageLoader();



        view = inflater.inflate(R.layout.home_fragment, container, false);



        // Back always returns to the home page category list. commitAllowingStateLoss lets the
        // replace go through even after the activity has saved its state. The root view takes
        // focus, or its key listener never receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener() {
            public boolean onKey(View ve, int keyCode, KeyEvent keyEvent) {
                // Only the key-up event is handled, so one press causes one replacement; other
                // keys return false and pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {

                    // back key returns to the category list of the home page
                    Fragment fragment = new EpisodeCategoryFragment();
                    Bundle args = new Bundle();
                    args.putString("category", "HomePage");
                    fragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.content, fragment);
                    fragmentTransaction.commitAllowingStateLoss();

                    return true;
                }
                return false;
            }
        });


        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);


        homeListView = view.findViewById(R.id.home_list);


         txtDescriptionLevel = view.findViewById(R.id.txtDescriptionLevel);
         // The description view may be absent from the layout, so it is null-checked. Any category
         // other than Level1 to Level6, such as HomePage or LOCAL, shows the Level1 text.
         if(txtDescriptionLevel != null)
         {
             switch (category) {
                 case "Level1":
                 {
                     txtDescriptionLevel.setText(getResources().getString(R.string.level1));

                     break;
                 }
                 case "Level2":{
                     txtDescriptionLevel.setText(getResources().getString(R.string.level2));


                     break;
                 }
                 case "Level3":{
                     txtDescriptionLevel.setText(getResources().getString(R.string.level3));


                     break;
                 }
                 case "Level4":{
                     txtDescriptionLevel.setText(getResources().getString(R.string.level4));


                     break;
                 }
                 case "Level5":{
                     txtDescriptionLevel.setText(getResources().getString(R.string.level5));


                     break;
                 }
                 case "Level6":{
                     txtDescriptionLevel.setText(getResources().getString(R.string.level6));


                     break;
                 }
                 default:{ txtDescriptionLevel.setText(getResources().getString(R.string.level1));
                 }

                     break;
             }

         }

        // showing refresh animation before making http call
        swipeRefreshLayout.setRefreshing(true);

        // Not forced, so a same-day database copy is used if one exists.
        fetchEpisodes(false);








        return view;


    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is swallowed, leaving activity null for onCreateView to retry.
            this.activity = (MainActivity) getActivity();



        }catch (Exception ex)
        {

        }
    }



    @Override
    public void onRefresh() {

        // A forced fetch skips the same-day database copy and goes to the server. LOCAL ignores
        // the flag and simply rereads its preferences.
        fetchEpisodes(true);

    }


    /**
     * Either binds at once or starts a server request whose result arrives in
     * onLoadEpisodesComplete; any exception is kept in mException.
     */
    private void fetchEpisodes(Boolean isForceRefresh) {


        try {


            if(args != null) {
                if (category != null) {

                    if(category.equals("LOCAL")) {
                        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                        String stringlistDownload = sharedPref.getString(getString(R.string.episode_download), "");



                        // Entries are separated by ';', and each is split on '_', with the part
                        // before the first '_' kept as the id. An entry that does not split into
                        // at least two parts is skipped, and that includes the single empty entry
                        // an empty preference string produces. For example "a_x;b_y" yields ids a
                        // and b.
                        ArrayList<String> listDownload =  new ArrayList<String>(Arrays.asList(stringlistDownload.split(";")));
                        episodes = new ArrayList<>();
                        for (int i =0;i< listDownload.size();i++)
                        {
                            String[] items = listDownload.get(i).split("_");

                            if(items.length>=2)
                            {
                                Episode episode = new Episode();
                                episode.setId(items[0]);
                                episodes.add(episode);

                            }
                        }

                        String stringlistFavourite = sharedPref.getString(getString(R.string.episode_favourite), "");


                        ArrayList<String> listFavourite =  new ArrayList<String>(Arrays.asList(stringlistFavourite.split(";")));

                        // Favourites are appended after the downloads, and an id already taken
                        // from the download list is not added twice.
                        for (int i =0;i< listFavourite.size();i++){
                            String[] items = listFavourite.get(i).split("_");

                            if(items.length>=2){
                                Boolean bExist = false;
                                for(Episode e: episodes){
                                    if(e.getId().equals(items[0])){
                                        bExist = true;
                                    }
                                }

                                if(bExist == false){
                                    Episode episode = new Episode();
                                    episode.setId(items[0]);
                                    episodes.add(episode);
                                }
                            }
                        }

                        // These episodes carry only an id; the adapter looks each one up in the
                        // database to set its buttons.
                        EpisodeArrayAdapter adapter = new EpisodeArrayAdapter(activity, episodes);
                        homeListView.setAdapter(adapter);
                        swipeRefreshLayout.setRefreshing(false);
                    }





                    // A LOCAL category is built from the stored lists above only.
                    else if(category.equals("HomePage")){
                                // HomePage reads its cached list from the database's top episodes,
                                // but its server fetch requests "Level1". The date is still
                                // stamped under the HomePage key.
                                episodes = getEpisodesFromApplication(category);
                        // A null result means the stored date is missing, stale or unparseable, so
                        // the server is asked instead.
                        if (episodes != null && isForceRefresh == false) {
                            activity.MainEpisodesArray = episodes;
                            BindListView(episodes);
                        } else {
                        // get episodes from server
                        new VolleyEpisodesRequest(getContext(),homeFragment).execute("Level1");

                        }
                    }
                    else {

                        episodes = getEpisodesFromApplication(category);

                        // Here null also covers a database with no rows for this category.
                        if (episodes != null && isForceRefresh == false) {

                            // The activity's MainEpisodesArray always follows the list being
                            // bound.
                            activity.MainEpisodesArray = episodes;
                            BindListView(episodes);
                        } else {

                            // get episodes from server
                            new VolleyEpisodesRequest(getContext(),homeFragment).execute(category);

                        }


                    }
                    }

                }
        }catch (Exception ex)
        {
            mException = ex;

        }

    }

    @Override
    public void  onLoadEpisodesComplete(ArrayList<Episode> lstEpisodes)
    {
        // A null or empty result only stops the spinner, leaving the previous list and the stored
        // date unchanged.
        if(lstEpisodes != null && lstEpisodes.size() > 0)
        {
            episodes = lstEpisodes;

            activity.MainEpisodesArray = episodes;


            // Only ids absent from the database are inserted, with both flags false. Existing
            // rows, with their favourite and download state, are not touched here.
            for (Episode episode: episodes)
            {
                Episode episodeDB = AppController.getInstance().getDBHelper().getEpisode(episode.getId());
                if(episodeDB ==null) {
                    Episode itemInsert = new Episode();
                    itemInsert.setId(episode.getId());
                    itemInsert.setFileUrl(episode.getFileUrl());
                    itemInsert.setCategory(episode.getCategory());
                    itemInsert.setSecondFileUrl(episode.getSecondFileUrl());
                    itemInsert.setTranscript(episode.getTranscript());
                    itemInsert.setTitle(episode.getTitle());
                    itemInsert.setOrder(episode.getOrder());
                    AppController.getInstance().getDBHelper().insertEpisode(itemInsert, false, false);
                }
            }


            if(activity != null) {
                BindListView(episodes);
            }


            // Only the date is stored. The episodes themselves live in the database rows written
            // above, which getEpisodesFromApplication reads back on the same day.
            setEpisodesToApplication(category, episodes);


        }else
        {
            swipeRefreshLayout.setRefreshing(false);
        }


    }

    /**
     * Puts a new adapter over the given list and stops the refresh spinner.
     */
    public void BindListView(ArrayList<Episode> episodes)
    {
        EpisodeArrayAdapter adapter = new EpisodeArrayAdapter(activity, episodes);
        homeListView.setAdapter(adapter);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns a same-day database copy for category, or null to tell the caller to fetch. The
     * preference key is the category name, and its value is the fetch day as yyyy-MM-dd. The
     * HomePage list is returned even when empty, while other categories return null when no rows
     * match.
     */
    public ArrayList<Episode> getEpisodesFromApplication(String category)
    {
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);

        String oldDate =  sharedPreferences.getString(category, "");

        if(oldDate != "")
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            try {

                Date dateOld =getEndOfDay(simpleDateFormat.parse(oldDate));

                Date today = new Date();

                // cached episodes are only valid until the end of the day they were stored
                if(today.after(dateOld)){
                    return null;
                }else
                {
                    if(category.equals("HomePage")){
                        ArrayList<Episode> episodesData = AppController.getInstance().getDBHelper().getTopEpisodes();
                        return  episodesData;
                    }

                    // A category such as "A_B" is looked up by the trimmed parts A and B; any
                    // further parts are ignored.
                    if(category.contains("_"))
                    {

                        String[] items = category.split("_");
                        ArrayList<Episode> episodesData = AppController.getInstance().getDBHelper().getEpisodesByCategoryAndYear(items[0].trim(), items[1].trim());
                        if(episodesData.size() > 0)
                        {
                            return  episodesData;

                        }

                        else
                        {
                            return  null;

                        }
                    }
                    else{
                        ArrayList<Episode> episodesData = AppController.getInstance().getDBHelper().getEpisodesByCategory(category);
                        if(episodesData.size() > 0)
                        {
                            return  episodesData;

                        }

                        else
                        {
                            return  null;

                        }
                    }

                }
            } catch (ParseException pe) {
                // A stored date that cannot be parsed counts as stale.
                return  null;
            }

        }else
        {
            return  null;

        }


    }

    /**
     * Moves a date to the last millisecond of its day in the default time zone. A date stamped on
     * day D therefore expires at D 23:59:59.999, and today.after returns true from the next day
     * on.
     */
    private Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Stamps category with today's date; commit writes before returning. The episodes parameter is
     * not stored.
     */
    public void setEpisodesToApplication(String category, ArrayList<Episode> episodes){
        String currentDateStr =  new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(category, currentDateStr);
        editor.commit();

    }




    /**
     * Returns the on-screen row for pos when it is visible, otherwise a fresh detached view built
     * by the adapter. With first visible position 10 and 5 children the visible range is 10 to 14,
     * so pos 12 maps to child 2 and pos 20 gets a new view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }





    /**
     * Builds each row from the episode list and from that id's database row. Taps on the row and
     * its two buttons act on the database, the mp3 files and the activity.
     */
    public class EpisodeArrayAdapter extends ArrayAdapter<Episode> {
        private final Activity context;
        private ProgressDialog mProgressDialog;

        private final ArrayList<Episode> episodes;

        public EpisodeArrayAdapter(Activity context, ArrayList<Episode> episodes)
        {
            super(context, R.layout.rowlayout, episodes);
            this.context = context;
            this.episodes = episodes;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Episode episode = episodes.get(position);
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call rather than reusing the recycled view, so the
            // listeners below are attached to a fresh view each time.
            View rowView = inflater.inflate(R.layout.rowlayout, parent, false);



            TextView textTitleView = rowView.findViewById(R.id.row_title);

            // The title line shows the episode's category value.
            textTitleView.setText(episode.getCategory());



            LinearLayout linearLayoutHead = rowView.findViewById(R.id.lnl_head_row);
            // Bit 0 gives parity: even positions 0, 2, 4 get the first colour and odd positions
            // the second.
            if((position & 1) == 0 )
            {
                linearLayoutHead.setBackgroundColor(Color.parseColor("#eb3d3d"));

            }else
            {
                linearLayoutHead.setBackgroundColor(Color.parseColor("#31d673"));

            }

            final ImageButton imageButtonFavorite = rowView.findViewById(R.id.btnfavourite);

            final ImageButton btnDelete = rowView.findViewById(R.id.btndelete);

            // The stored row drives the icon and the delete button. An episode with no stored row
            // keeps the layout's favourite icon and hides delete.
            final Episode episodeDB = AppController.getInstance().getDBHelper().getEpisode(episode.getId());

            if(episodeDB != null )
            {
                if(episodeDB.getFavourite() == true)
                {
                    imageButtonFavorite.setImageResource(R.drawable.favorited);
                }else
                {
                    imageButtonFavorite.setImageResource(R.drawable.btnfavourite);
                }

                // Delete becomes visible only when the row is marked downloaded and the id plus
                // ".mp3" file exists.
                if(episodeDB.getDownLoad()  == true )
                {
                    if(FileUtils.checkFileExist(episodeDB.getId() + ".mp3") == true) {
                        btnDelete.setVisibility(View.VISIBLE);
                    }
                }


                else
                {
                    btnDelete.setVisibility(View.GONE);
                }

            }else
            {
                btnDelete.setVisibility(View.GONE);
            }



            imageButtonFavorite.setOnClickListener(view1 -> {
                Boolean bIsFavorite =false;
                // A row that an earlier tap inserted is read back, so this tap toggles it.
                Episode episodeRow = episodeDB != null ? episodeDB : AppController.getInstance().getDBHelper().getEpisode(episode.getId());
                if(episodeRow != null ) {

                    // This toggles the stored flag and the row's record. The icon is then set from
                    // the new value rather than by reading the row again.
                    bIsFavorite = !episodeRow.getFavourite();

                    AppController.getInstance().getDBHelper().setIsFavouriteEpisode(episodeRow.getId(), bIsFavorite);
                    episodeRow.setFavourite(bIsFavorite);

                }else
                {
                    // With no stored row, the first tap inserts one already marked favourite and
                    // not downloaded.
                    bIsFavorite = true;
                    Episode newEpisode = new Episode();
                    newEpisode.setId(episode.getId());
                    newEpisode.setTitle(episode.getTitle());
                    newEpisode.setCategory(episode.getCategory());
                    newEpisode.setTranscript(episode.getTranscript());

                    newEpisode.setOrder(episode.getOrder());
                    newEpisode.setFileUrl(episode.getFileUrl());
                    newEpisode.setSecondFileUrl(episode.getSecondFileUrl());


                    AppController.getInstance().getDBHelper().insertEpisode(newEpisode, bIsFavorite, false);

                }

                if(bIsFavorite)
                {
                    imageButtonFavorite.setImageResource(R.drawable.favorited);
                }else
                {
                    imageButtonFavorite.setImageResource(R.drawable.btnfavourite);
                }
            });



            // Removes the file, hides the button and deletes the whole database row, so the
            // favourite flag goes with it.
            btnDelete.setOnClickListener(v -> {
                         FileUtils.deleteFile(episode.getId() + ".mp3");
                        btnDelete.setVisibility(View.GONE);
                        AppController.getInstance().getDBHelper().deleteEpisode(episode.getId());

            });


            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {

                    // Both branches do the same thing: they set the activity's MainEpisodesArray
                    // from the same-day copy when that copy is non-empty. The 6M, TEWS and LGH
                    // branch also swallows any exception from that read.
                    if(!category.equals("6M") && !category.equals("TEWS") && !category.equals("LGH"))
                    {

                         ArrayList<Episode> episodesLevel = getEpisodesFromApplication(category);

                         if(episodesLevel != null)
                         {
                             if(episodesLevel.size() > 0) {
                                 activity.MainEpisodesArray = episodesLevel;
                             }
                         }


                        }else
                        {
                           try {

                                ArrayList<Episode> episodesCurrent =  getEpisodesFromApplication(category);
                               if(episodesCurrent != null) {
                                   if (episodesCurrent.size() > 0) {
                                       activity.MainEpisodesArray = episodesCurrent;
                                   }
                               }
                            }catch(Exception ex){

                           }
                        }



                        // The id and name come from the list bound at creation. The bundle's
                        // category is the episode's own, not the fragment's, and the whole list is
                        // passed as a Serializable.
                        String id = episodes.get(position).getId();
                        Intent intent = new Intent(activity,
                                EpisodeDetailActivity.class);


                        // Creating Bundle object
                        Bundle bundle = new Bundle();

                        bundle.putString("id", id);
                        bundle.putString("category", episode.getCategory());
                        bundle.putString("episodename", episodes.get(position).getCategory());
                        bundle.putSerializable("episodes", episodes);

                        // Adding bundle to intent
                        intent.putExtras(bundle);

                        // open the episode detail screen
                        startActivity(intent);
                    }

            });


            return rowView;
        }





    }


    /**
     * Acts on the episode at iPosition. An existing row gets its download flag set; otherwise a
     * new row is inserted marked downloaded but not favourite.
     */
    @Override
    public void onDownloadEpisodeComplete(Boolean bDownloadSuccess)
    {
       if(bDownloadSuccess == true)
        {



             Episode episodePost = episodes.get(iPosition);


                 Episode episodeInfo = AppController.getInstance().getDBHelper().getEpisode(episodePost.getId());
                 if (episodeInfo != null) {
                     AppController.getInstance().getDBHelper().setIsDownloadEpisode(episodeInfo.getId(), true);
                 } else
                 {

                     Episode newEpisode = new Episode();
                     newEpisode.setId(episodePost.getId());
                     newEpisode.setTitle(episodePost.getTitle());
                     newEpisode.setTranscript(episodePost.getTranscript());
                     newEpisode.setCategory(episodePost.getCategory());
                     newEpisode.setOrder(episodePost.getOrder());
                     newEpisode.setFileUrl(episodePost.getFileUrl());
                     newEpisode.setSecondFileUrl(episodePost.getSecondFileUrl());
                     AppController.getInstance().getDBHelper().insertEpisode(newEpisode, false, true);


                 }



                 Toast.makeText(activity, "File downloaded",  Toast.LENGTH_SHORT).show();


        }
       else
       {
           // The failure toast appends the flag's value as text.
           Toast.makeText(activity, "Download error: " + bDownloadSuccess,  Toast.LENGTH_LONG).show();

       }

    }





}
