package com.learning.esllearningenglish.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.annotations.Nullable;
import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.baseclass.CustomMediaPlayer;
import com.learning.esllearningenglish.baseclass.DownloadTask;
import com.learning.esllearningenglish.baseclass.EpisodeArrayAdapter;
import com.learning.esllearningenglish.baseclass.EpisodeRowArrayAdapter;
import com.learning.esllearningenglish.common.AdManager;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.Enumaration;
import com.learning.esllearningenglish.common.FileUtils;
import com.learning.esllearningenglish.common.LayoutUtils;
import com.learning.esllearningenglish.common.MediaPlayerService;
import com.learning.esllearningenglish.common.RemoteConfig;
import com.learning.esllearningenglish.common.StorageUtils;
import com.learning.esllearningenglish.common.StringUtils;
import com.learning.esllearningenglish.common.Utils;
import com.learning.esllearningenglish.database.DBHelper;
import com.learning.esllearningenglish.interfaces.onDownloadEpisodeComplete;
import com.learning.esllearningenglish.model.Episode;
import com.learning.esllearningenglish.model.EpisodeRow;
import com.learning.esllearningenglish.model.UserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class EpisodeDetailActivity extends AppCompatActivity  implements onDownloadEpisodeComplete {

    /**
     * Action strings sent with sendBroadcast for play, next, back and pause; each send in this
     * class comes right after a storeEpisodeIndex call, so the stored index is written before the
     * broadcast leaves.
     */
    public static final String Broadcast_PLAY_NEW_AUDIO = "com.learning.esllearning.audioplayer.Play";
    public static final String Broadcast_NEXT_AUDIO = "com.learning.esllearning.audioplayer.Next";
    public static final String Broadcast_BACK_AUDIO = "com.learning.esllearning.audioplayer.Back";
    public static final String Broadcast_PAUSE_AUDIO = "com.learning.esllearning.audioplayer.Pause";
    public String EpisodeId;
    public Episode currentEpisode;
    /**
     * Set to true by the seek bar loop once elapsed time passes a third of the duration, for
     * example after 100 s of a 300 s episode; nothing in this class sets it back to false.
     */
    public boolean isReplay = false;
    public boolean isDownload = false;
    /**
     * Ordered episode list from the "episodes" extra; next, previous, auto-advance and
     * getEpisodePosition all index into it, and shuffle reorders it in place.
     */
    public ArrayList<Episode> mainEpisodesArray;
    EpisodeDetailActivity episodeDetailActivity;
    Context context;
    Toolbar toolbar;
    WizardPagerAdapter pagerAdapter;
    ProgressBar playProgress;
    public ListView episodeRowListView, episodeSpeakListView;
    public Dialog speechDialog;
    public ArrayList<EpisodeRow> episodeRowArrayList;
    public int position;
    /**
     * Static, so every instance of the activity shares these references; each onCreate reassigns
     * them to its own views, and the listeners and the receiver use whichever were assigned last.
     */
    static ImageButton btnPlay, btnFavourite, btnDownload, btnDelete, btnRewind, btnForward, btnRepeat, btnshuffle;
    public TextView txtEpisodeName, txtduration;
    public ViewPager viewPager;
    public ProgressDialog mProgessDialogLoad, mProgressDialogDownload;
    DBHelper dbHelper;
    private UserConfig userConfig;
    private String category = "";
    private String episodeName = "";
    /**
     * Id of the episode on screen; LoadEpisode replaces it, and it names the downloaded file (id
     * plus ".mp3") and keys every database lookup and list search.
     */
    private String episodeId = "";
    private SeekBar seekbar;
    /**
     * Created while the activity is constructed on the main thread, so updateSeekBarTime runs on
     * that thread's looper and may touch views directly.
     */
    private Handler durationHandler = new Handler();
    /**
     * Page 0 is the episode list and page 1 the transcript; this count sizes both the radio
     * indicator row and the pager adapter.
     */
    public int NUM_PAGES = 2;
    /**
     * Both in milliseconds: finalTime comes from getDuration in onPrepared, and timeElapsed from
     * getCurrentPosition on each tick.
     */
    private double timeElapsed = 0, finalTime = 0;
    /**
     * Holds milliseconds, not a percentage: onBufferingUpdate scales the duration by the reported
     * percent before storing it.
     */
    private int bufferingPercent;
    private RewardedVideoAd mRewardedVideoAd;
    private MediaPlayerService player;
    /**
     * Set to true in OnPlay right after bindService, before onServiceConnected arrives, so it
     * marks a binding that has begun rather than one that has connected.
     */
    boolean serviceBound = false;

    /**
     * onServiceConnected casts the binder to MediaPlayerService.LocalBinder and keeps the service
     * so onDestroy can stop it; onServiceDisconnected only clears the flag and leaves player as it
     * was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
            Toast.makeText(EpisodeDetailActivity.this, "Service Bound", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Toggles playback from the shared player's state: in Play it pauses, stores the index and
     * broadcasts pause; in Pause it resumes in place; any other state loads the file again through
     * OnPlay.
     */
    private View.OnClickListener btnPlayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The icon changes to play before isPlaying is checked, so a player in Play state that
            // is not actually playing only has its icon changed, with no pause and no broadcast.
            if(AppController.getInstance().getMediaPlayer().getMediaState() == CustomMediaPlayer.MediaState.Play){
                btnPlay.setImageResource(R.drawable.play);
                if(AppController.getInstance().getMediaPlayer() != null) {
                
                    if(AppController.getInstance().getMediaPlayer().isPlaying()){
                        AppController.getInstance().getMediaPlayer().pause();
                        StorageUtils storage = new StorageUtils(getApplicationContext());
                        storage.storeEpisodeIndex(getEpisodePosition(currentEpisode.getId()));
    
                        Intent setIntent = new Intent(Broadcast_PAUSE_AUDIO);
                        sendBroadcast(setIntent);
                	}
                }
            }else{
                // Any exception while reading the state or resuming falls to the catch, which also
                // calls OnPlay, and OnPlay renews the player before loading.
                try {
                    if(AppController.getInstance().getMediaPlayer().getMediaState() == CustomMediaPlayer.MediaState.Pause){
                        AppController.getInstance().getMediaPlayer().start();
                        btnPlay.setImageResource(R.drawable.pause);
                    }else{
                        OnPlay();
                    }
                } catch (Exception e) {
                    OnPlay();
                }
            }
        }
    };

    /**
     * Moves to the next list entry only when the current id is found and is not last: with 5
     * episodes, index 3 loads index 4, index 4 does nothing, and an id missing from the list gives
     * -1 and does nothing.
     */
    private View.OnClickListener btnForwardOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Integer currentEpi = getEpisodePosition(episodeId);
            if(mainEpisodesArray != null && currentEpi >=0 && currentEpi <mainEpisodesArray.size()-1){
                stopSeekbarUpdate();
                Episode nextEpisode = mainEpisodesArray.get(currentEpi+1);

                // LoadEpisode dismisses and rebuilds this dialog, and onLoadEpisodeComplete
                // dismisses it again once the views are refreshed, all before LoadEpisode returns.
                mProgessDialogLoad = Utils.getProgressDialog(context, mProgessDialogLoad, "CHASINGDOTS", "Loading episode. Please wait!!!");
                mProgessDialogLoad.show();
                LoadEpisode(nextEpisode.getId(), nextEpisode.getCategory(), nextEpisode.getCategory(), true, false);
                // For an entry flagged as downloaded, the three views are refreshed again after
                // the load has already refreshed them once.
                if (nextEpisode.getDownLoad() == true) {
                    UpdateUIAfterLoaded();
                }

                // The index stored here is the one computed before LoadEpisode ran, and the next
                // action is broadcast after the new episode has been loaded in this activity.
                StorageUtils storage = new StorageUtils(getApplicationContext());
                storage.storeEpisodeIndex(currentEpi);
                
                Intent setIntent = new Intent(Broadcast_NEXT_AUDIO);
                sendBroadcast(setIntent);
            }
        }
    };

    /**
     * Moves to the previous entry only when the current index is at least 1: index 2 loads index
     * 1, while index 0 or an id missing from the list (-1) does nothing.
     */
    private View.OnClickListener btnRewindOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Integer currentEpi = getEpisodePosition(episodeId);
            if(mainEpisodesArray != null && currentEpi >=1 && currentEpi <=mainEpisodesArray.size()){
                stopSeekbarUpdate();
                Episode previousEpisode = mainEpisodesArray.get(currentEpi-1);
                mProgessDialogLoad = Utils.getProgressDialog(context, mProgessDialogLoad, "CHASINGDOTS", "Loading episode. Please wait!!!");
                mProgessDialogLoad.show();
                LoadEpisode(previousEpisode.getId(), previousEpisode.getCategory(), previousEpisode.getCategory(), true, false);
                if (previousEpisode.getDownLoad() == true) {
                    UpdateUIAfterLoaded();
                }
                StorageUtils storage = new StorageUtils(getApplicationContext());
                storage.storeEpisodeIndex(currentEpi);
                
                Intent setIntent = new Intent(Broadcast_BACK_AUDIO);
                sendBroadcast(setIntent);
            }
        }
    };

    /**
     * Cycles the repeat mode None, RepeatOne, RepeatAll, then back to None; the mode lives in
     * AppController, so it outlasts this screen, and only the icon is kept here.
     */
    private View.OnClickListener btnRepeatOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton btnRepeat = findViewById(R.id.btnRepeat);
            if(AppController.getInstance().getRepreatType() == Enumaration.RepreatType.None){
                AppController.getInstance().setRepreatType(Enumaration.RepreatType.RepeatOne);
                btnRepeat.setImageResource(R.drawable.repeatone);
            }else if(AppController.getInstance().getRepreatType() == Enumaration.RepreatType.RepeatOne){
                AppController.getInstance().setRepreatType(Enumaration.RepreatType.RepeatAll);
                btnRepeat.setImageResource(R.drawable.repeatall);
            }else if(AppController.getInstance().getRepreatType() == Enumaration.RepreatType.RepeatAll){
                AppController.getInstance().setRepreatType(Enumaration.RepreatType.None);
                btnRepeat.setImageResource(R.drawable.unrepeat);
            }
        }
    };

    /**
     * Only flips the shared flag and its icon; the list is actually reordered in updateSeekBarTime
     * when an episode reaches its end.
     */
    private View.OnClickListener btnShuffleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton btnShuffle = findViewById(R.id.btnshuffle);
            if(!AppController.getInstance().isShuffle()){
                AppController.getInstance().setShuffle(true);
                btnShuffle.setImageResource(R.drawable.shuffle);
            }else{
                AppController.getInstance().setShuffle(false);
                btnShuffle.setImageResource(R.drawable.unshuffle);
            }
        }
    };

    /**
     * With a database row, the favourite flag is flipped; without one, a row is built from
     * currentEpisode and inserted as favourite and not downloaded. With neither a row nor a
     * current episode, isFavourite stays false and the icon shows unfavourited.
     */
    private View.OnClickListener btnFavouriteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Episode favEpisode = AppController.getInstance().getDBHelper().getEpisode(episodeId);
            Boolean isFavourite = false;
            if(favEpisode != null){
                isFavourite = !favEpisode.getFavourite();
                AppController.getInstance().getDBHelper().setIsFavouriteEpisode(favEpisode.getId(),isFavourite);
            }
            else{
                if(currentEpisode != null){
                    Episode episode = new Episode();
			        episode.setId(episodeId);
                    isFavourite = true;
                    episode.setTitle(currentEpisode.getTitle());
                    episode.setTranscript(currentEpisode.getTranscript());
                    episode.setCategory(currentEpisode.getCategory());
                    episode.setOrder(currentEpisode.getOrder()); 
                    episode.setSecondFileUrl(currentEpisode.getSecondFileUrl());
                    AppController.getInstance().getDBHelper().insertEpisode(episode, isFavourite, false);
                }
            }

            if(isFavourite){
                btnFavourite.setImageResource(R.drawable.favorited);
            }else{
                btnFavourite.setImageResource(R.drawable.btnfavourite);
            }
        }
    };

    /**
     * The interstitial is shown only when loaded, and the download starts either way, also when
     * the ad code throws, so the download runs while the ad is on screen.
     */
    private View.OnClickListener btnDownloadOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if (AdManager.getInterstitialAd() != null && AdManager.getInterstitialAd().isLoaded()) {
                    AdManager.getInterstitialAd().show();
                }
                onDownLoad();
            } catch (Exception e) {
                onDownLoad();
            }
        }
    };

    /**
     * Removes the file named by the id plus ".mp3" through FileUtils, swaps the delete button back
     * to download, and deletes the episode's database row by id.
     */
    private View.OnClickListener btnDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FileUtils.deleteFile(episodeId + ".mp3");
            btnDelete.setVisibility(View.GONE);
            btnDownload.setVisibility(View.VISIBLE);
            AppController.getInstance().getDBHelper().deleteEpisode(episodeId);
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.episode_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        episodeDetailActivity = this;

        generateAds();

        // A missing or empty id calls finish(), but onCreate keeps running; the id check before
        // LoadEpisode then keeps the empty id from loading. With no extras at all, episodeId keeps
        // its "" default and mainEpisodesArray stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            episodeId = extras.containsKey("id") ? extras.getString("id") : "";
            if (episodeId.equals("")) {
                finish();
            }
            category = extras.containsKey("category") ? extras.getString("category") : "";
            episodeName = extras.containsKey("episodename") ? extras.getString("episodename") : "";
            // Unchecked cast of the serialized extra; when the key is absent the list is empty
            // rather than null.
            mainEpisodesArray = extras.containsKey("episodes") ? (ArrayList<Episode>) extras.getSerializable("episodes") : new ArrayList<Episode>();
        }

        // Read once here, so the auto-scroll setting checked on each seek bar tick comes from this
        // snapshot.
        userConfig = Utils.getUserSettings();
        dbHelper = AppController.getInstance().getDBHelper();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
       
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Leaving through the toolbar arrow resets and releases the shared player before
        // finishing, so audio stops; any exception during the release is ignored and finish still
        // runs.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppController.getInstance().getMediaPlayer() != null) {
                        AppController.getInstance().resetMediaPlayer();
                        AppController.getInstance().releaseMediaPlayer();
                    }
                } catch (Exception e) {
                }
                finish();
            }
        });


        btnPlay = findViewById(R.id.media_play);
        btnFavourite = findViewById(R.id.favourite);
        btnDownload = findViewById(R.id.download);
        btnDelete = findViewById(R.id.delete);

        btnRewind = findViewById(R.id.btnRewind);
        btnForward = findViewById(R.id.btnForward);
        btnRepeat = findViewById(R.id.btnRepeat);
        btnshuffle = findViewById(R.id.btnshuffle);
        playProgress = findViewById(R.id.playProgress);

        btnDelete.setOnClickListener(btnDeleteOnClickListener);
        btnPlay.setOnClickListener(btnPlayOnClickListener);
        btnFavourite.setOnClickListener(btnFavouriteOnClickListener);
        btnDownload.setOnClickListener(btnDownloadOnClickListener);
        btnRewind.setOnClickListener(btnRewindOnClickListener);
        btnForward.setOnClickListener(btnForwardOnClickListener);
        btnRepeat.setOnClickListener(btnRepeatOnClickListener);
        btnshuffle.setOnClickListener(btnShuffleOnClickListener);


        // Only RepeatAll restores its icon here, and the shuffle icon is restored only when
        // repeat-all is on; every other combination keeps the icons from the layout.
        if(AppController.getInstance().getRepreatType() == Enumaration.RepreatType.RepeatAll){
            btnRepeat.setImageResource(R.drawable.repeatall);
            if(AppController.getInstance().isShuffle()){
                btnshuffle.setImageResource(R.drawable.shuffle);
            }
        }  

        txtEpisodeName = findViewById(R.id.episodeName);
        txtEpisodeName.setText(episodeName);

        txtduration = findViewById(R.id.episodeDuration);

        seekbar = findViewById(R.id.seekBar);
        // The seek bar works in milliseconds, since onPrepared sets its max to the duration, so a
        // drag seeks straight to progress; setProgress calls from code report fromUser as false
        // and are ignored here.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && AppController.getInstance().getMediaPlayer() != null) {
                    AppController.getInstance().getMediaPlayer().seekTo(progress);
                    seekBar.setProgress(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final RadioGroup radioGroup = findViewById(R.id.radiogroup);

        // Five dp are converted to pixels with the display metrics and used both as each dot's
        // width and height and as the gap between dots.
        int dpValue = 5; // margin in dips
        final int margin = LayoutUtils.getDPI(dpValue, LayoutUtils.getDisplayMetrics(this));

        // One dot per page, tagged with its page index so onPageSelected can find it with
        // findViewWithTag; every dot but the last gets a right margin, and dot 1 starts checked to
        // match the pager opening on page 1.
        for (int i = 0; i < NUM_PAGES; i++) {
            final RadioButton radioButton = new RadioButton(this);
            radioButton.setWidth(margin);
            radioButton.setHeight(margin);
            radioButton.setTag(i);
            radioButton.setBackgroundResource(R.drawable.custom_radio_style);
            if (i != (NUM_PAGES - 1)) {
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, margin, 0);
                radioButton.setLayoutParams(params);
            }

            radioGroup.addView(radioButton);
            if (i == 1) {
                radioButton.setChecked(true);
            }
        }

        // The position field is reset to 0 here.
        position = 0;
        viewPager = findViewById(R.id.detail_view_pager);
        pagerAdapter = new WizardPagerAdapter();// Setup ViewPager
        viewPager.setAdapter(pagerAdapter);
        // Opens on page 1, the transcript.
        viewPager.setCurrentItem(1, true);
        // Keeps the dot row in step with swipes: the selected page index is the tag of the dot to
        // check.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                View radioButton;
                switch (position) {

                case 0:
                    radioButton = radioGroup.findViewWithTag(0);
                    radioGroup.check(radioButton.getId());
                    break;
                case 1:
                    radioButton = radioGroup.findViewWithTag(1);
                    radioGroup.check(radioButton.getId());
                    break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The first load does not autoplay but may show an interstitial; later loads from next,
        // previous and auto-advance pass false for the ad.
        if (episodeId != null && !episodeId.equals("")) {
            LoadEpisode(episodeId, episodeName, category, false, true);

        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(AppController.getInstance().getMediaPlayer() != null){
            if (isFinishing()) {
                try {
                    AppController.getInstance().getMediaPlayer().stop();
                    AppController.getInstance().resetMediaPlayer();
                } catch (Exception e) {

                }

            }
        }          
        // Rewarded video is paused unless the remote ads type, uppercased, equals the compared
        // value; a null RemoteConfig skips this, and exceptions from the ad call are ignored.
        if(RemoteConfig.getInstance()!= null && !RemoteConfig.getInstance().getAdsType().toUpperCase().equals("STARTAPP")){
            try {
                if(mRewardedVideoAd != null){
                    mRewardedVideoAd.pause(this);
                }   
            } catch (Exception e) {
            }        
        }

    }

    @Override
    protected void onDestroy() {
       super.onDestroy();

       // The receiver is registered in the same branch that binds the service, so both are undone
       // together, and only when bound. The service is stopped once it has connected.
       if (serviceBound) {
            unbindService(serviceConnection);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            if (player != null)
                player.stopSelf();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
       
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The bound flag is saved, but the binding ends with this instance: onDestroy unbinds it.
        savedInstanceState.putBoolean("ServiceState", serviceBound);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A recreated screen holds no binding of its own, so its first play binds again.
        serviceBound = false;
    }


    /**
     * Flushes pending fragment transactions, then refreshes the main buttons, the list page and
     * the transcript page, in that order; the transcript step dereferences currentEpisode.
     */
    private void UpdateUIAfterLoaded() {
        try {
            getFragmentManager().executePendingTransactions();
        } catch (Exception e) {
        }
        UpdateMainView();
        UpdateListEpisodePage();
        UpdateTranscriptPage();
    }

    /**
     * The favourite icon follows currentEpisode. Delete replaces download only when the episode is
     * flagged as downloaded and a file is found on disk; when it is flagged but no file is found,
     * both buttons stay as they were.
     */
    public void UpdateMainView() {
        if (currentEpisode != null) {
            if (currentEpisode.getFavourite()) {
                btnFavourite.setImageResource(R.drawable.favorited);
            } else {
                btnFavourite.setImageResource(R.drawable.btnfavourite);
            }
            if (currentEpisode.getDownLoad()) {
                if (checkEpisodeDownloaded()) {
                    btnDownload.setVisibility(View.GONE);
                    btnDelete.setVisibility(View.VISIBLE);
                }
            } else {
                btnDelete.setVisibility(View.GONE);
                btnDownload.setVisibility(View.VISIBLE);
            }
        } else {
            btnDelete.setVisibility(View.GONE);
            btnDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new adapter over mainEpisodesArray on each call; a null or empty list leaves
     * whatever adapter the list view already had.
     */
    public void UpdateListEpisodePage() {

        ListView episodesListView = findViewById(R.id.episodesListview);
        if(mainEpisodesArray != null && mainEpisodesArray.size() > 0){
            EpisodeArrayAdapter episodeArrayAdapter = new EpisodeArrayAdapter(this, mainEpisodesArray);
            episodesListView.setAdapter(episodeArrayAdapter);
        }
        
    }

    /**
     * Rows are parsed from the transcript by LayoutUtils into episodeRowArrayList, which the seek
     * bar loop scans for auto-scroll. Each call adds another pre-draw listener that stays
     * registered and returns true, so every later draw of the list also dismisses any loading
     * dialog still showing.
     */
    public void UpdateTranscriptPage() {
        if (currentEpisode.getTranscript() != null) {
            episodeRowListView = findViewById(R.id.episoderowListview);
            episodeRowListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (mProgessDialogLoad != null && mProgessDialogLoad.isShowing())
                        mProgessDialogLoad.dismiss();
                    return true;
                }
            });
            episodeRowArrayList = LayoutUtils.getEpisodeRow(currentEpisode.getTranscript());
            EpisodeRowArrayAdapter appEpisodeRowArrayAdapter = new EpisodeRowArrayAdapter(this, episodeRowArrayList);
            appEpisodeRowArrayAdapter.notifyDataSetChanged();
            episodeRowListView.setAdapter(appEpisodeRowArrayAdapter);            

        }
    }

    /**
     * Reads the episode from the database by id, so the id must already have a row; the result is
     * dereferenced at once.
     */
    public void onLoadEpisodeComplete(String episodeId, Boolean autoPlay, Boolean Ads) {
        currentEpisode = AppController.getInstance().getDBHelper().getEpisode(episodeId);
        String cateName = currentEpisode.getCategory();
        // Replaces the name LoadEpisode just wrote with the stored category.
        txtEpisodeName.setText(cateName);
        UpdateUIAfterLoaded();

        if (mProgessDialogLoad != null && mProgessDialogLoad.isShowing())
            mProgessDialogLoad.dismiss();

        // Shows a loaded interstitial only when Ads is true, which in this class happens only on
        // the first load from onCreate.
        if(Ads && AdManager.getInterstitialAd()!=null && AdManager.getInterstitialAd().isLoaded()){
            AdManager.getInterstitialAd().show();
        }
        // With autoplay, OnPlay dismisses the dialog and prepares the file; without it, the button
        // shows play.
        if (autoPlay) {
            OnPlay();
        } else {
            btnPlay.setImageResource(R.drawable.play);
        }
    }

    @Override
    public void onDownloadEpisodeComplete(Boolean isSuccess) {
        if (isSuccess) {
            btnDownload.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
            
            // With sync source 1 and writable external storage that has permission, the file is
            // looked for in the external ESLLISTENING folder; every other case looks in
            // ESLLISTENING under the app's internal files directory.
            if(Utils.getUserSettings().getSyncSource() == 1){
                if(FileUtils.isExternalStorageWritable() && FileUtils.isStoragePermissionGranted(context)){
                    File sdCard = Environment.getExternalStorageDirectory();
                    String folderPath = new File(sdCard.getAbsolutePath() + "/ESLLISTENING").getAbsolutePath();
                    // For an id of "42" the path is the external storage root, then
                    // /ESLLISTENING/42.mp3; the file URL is replaced only when that file exists.
                    String filePath = folderPath + "/" + episodeId + ".mp3";
                    File downloadedFile = new File(filePath);
                    if(downloadedFile.exists()){
                        if(currentEpisode != null){
                            currentEpisode.setFileUrl(filePath);
                        }
                    }
                }
                else{
                    File internalFolder = AppController.getInstance().getContext().getFilesDir();
                    String filePath = new File(internalFolder , "ESLLISTENING").getAbsolutePath() + "/" + episodeId + ".mp3";
                    File downloadedFile = new File(filePath);
                    if (downloadedFile.exists()) {
                        if(currentEpisode != null){
                            currentEpisode.setFileUrl(filePath);
                        }
                    }
                }
            }
            else{
                File internalFolder = AppController.getInstance().getContext().getFilesDir();
                String filePath = new File(internalFolder , "ESLLISTENING").getAbsolutePath() + "/" + episodeId + ".mp3";
                File downloadedFile = new File(filePath);
                if (downloadedFile.exists()) {
                    if(currentEpisode != null){
                        currentEpisode.setFileUrl(filePath);
                    }
                }
            }

            // An existing row takes the transcript and any non-empty file URLs from currentEpisode
            // and is updated as downloaded, keeping its favourite flag; without a row, a new row
            // is inserted as not favourite and downloaded.
            Episode currentEpi = AppController.getInstance().getDBHelper().getEpisode(episodeId);            
           
            if(currentEpi != null && currentEpisode != null){
                currentEpi.setTranscript(currentEpisode.getTranscript());
                if(currentEpisode.getFileUrl() != null && !currentEpisode.getFileUrl().isEmpty()){
                    currentEpi.setFileUrl(currentEpisode.getFileUrl());
                }
                if(currentEpisode.getSecondFileUrl() != null && !currentEpisode.getSecondFileUrl().isEmpty()){
                    currentEpi.setSecondFileUrl(currentEpisode.getSecondFileUrl());
                }
                 AppController.getInstance().getDBHelper().updateEpisode(currentEpi,currentEpi.getFavourite(),true);
            }
            else{
                if(currentEpisode != null){
                    Episode epi = new Episode();
                    epi.setId(episodeId);
                    epi.setTitle(currentEpisode.getTitle());  
                    epi.setCategory(currentEpisode.getCategory()); 
                    epi.setTranscript(currentEpisode.getTranscript()); 
                    epi.setFileUrl(currentEpisode.getFileUrl()); 
                    epi.setSecondFileUrl(currentEpisode.getSecondFileUrl());        
                    AppController.getInstance().getDBHelper().insertEpisode(epi, false, true);     
                }
            }   

            Toast.makeText(this, "File downloaded", Toast.LENGTH_SHORT).show();
            // When the id is not in the list, the index is -1, get throws, and the catch leaves
            // the list unchanged.
            try {
                int episodePosition = getEpisodePosition(episodeId);                
                Episode epi = mainEpisodesArray.get(episodePosition);
                epi.setDownLoad(true);
            } catch (Exception e) {
            }           
           
        } else {
            // Only reached when isSuccess is false, so the toast text ends with "false".
            Toast.makeText(this, "Download error: " + isSuccess, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            if (AppController.getInstance().getMediaPlayer() != null) {
                AppController.getInstance().resetMediaPlayer();
                AppController.getInstance().releaseMediaPlayer();
            }
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Renews the shared player unless it exists and is playing, then resets it either way before
     * loading the main file URL; a 10 s timer falls back to the second URL when nothing is playing
     * by then.
     */
    private void OnPlay() {
        if (mProgessDialogLoad != null && mProgessDialogLoad.isShowing())
            mProgessDialogLoad.dismiss();
        if (AppController.getInstance().getMediaPlayer() == null
                || !AppController.getInstance().getMediaPlayer().isPlaying())
            AppController.getInstance().renewMediaPlayer();


        try {
            // Shows the spinner and disables the button until onPrepared re-enables it and
            // switches the icon to pause.
            btnPlay.setImageResource(R.drawable.play);
            playProgress.setVisibility(View.VISIBLE);
            btnPlay.setEnabled(false);
            AppController.getInstance().resetMediaPlayer();

            OnPlay(currentEpisode.getFileUrl());

            //If the main file url is not playing after 10 seconds, play the second file url
            try {
                // 10 000 ms in total with 1 000 ms ticks that do nothing; onFinish checks only
                // whether the player is playing at that moment, so any not-playing state then
                // triggers the reset and the second URL.
                CountDownTimer downloadTimer = new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        try {
                            if (AppController.getInstance().getMediaPlayer() != null && ! AppController.getInstance().getMediaPlayer().isPlaying())
                            {
                                AppController.getInstance().resetMediaPlayer();
                                OnPlay(currentEpisode.getSecondFileUrl());
                            }
                        } catch (Exception ex) {

                        }

                    }
                }.start();
            } catch (Exception e) {
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // The first play writes the episode list and index to storage before starting and binding
        // the service, then registers for local "action" broadcasts. Once the binding has begun,
        // later plays only update the stored index and broadcast Broadcast_PLAY_NEW_AUDIO.
        if (serviceBound == false) {
            StorageUtils storage = new StorageUtils(getApplicationContext());
            storage.storeEpisodes(mainEpisodesArray);
            storage.storeEpisodeIndex(getEpisodePosition(currentEpisode.getId()));

            Intent  playerIntent = new Intent(this, MediaPlayerService.class);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
            new IntentFilter("action"));
    
        } else {
            //Store the current episode index
            StorageUtils storage = new StorageUtils(getApplicationContext());
            storage.storeEpisodeIndex(getEpisodePosition(currentEpisode.getId()));

            Intent setIntent = new Intent(Broadcast_PLAY_NEW_AUDIO);
            sendBroadcast(setIntent);
        }
    }

    /**
     * Registers the prepared and buffering listeners before prepareAsync so neither callback is
     * missed, then hands the player the given path plus the second URL and prepares in the
     * background.
     */
    private void OnPlay(String filePath) {
        AppController.getInstance().getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // When the activity is finishing by the time preparation ends, the player is reset
                // and released instead of started.
                if (context == null || ((EpisodeDetailActivity) context).isFinishing()) {
                    try {
                        if (AppController.getInstance().getMediaPlayer() != null) {
                            AppController.getInstance().resetMediaPlayer();
                            AppController.getInstance().releaseMediaPlayer();
                        }
                    } catch (Exception e) {
                    }
                    return;
                }

                AppController.getInstance().getMediaPlayer().start();
                playProgress.setVisibility(View.INVISIBLE);
                btnPlay.setEnabled(true);
                btnPlay.setImageResource(R.drawable.pause);
                // The duration becomes the seek bar's max, the current position its progress, and
                // the update loop starts 100 ms later.
                finalTime = AppController.getInstance().getMediaPlayer().getDuration();
                seekbar.setMax((int) finalTime);
                timeElapsed = AppController.getInstance().getMediaPlayer().getCurrentPosition();
                seekbar.setProgress((int) timeElapsed);
                durationHandler.postDelayed(updateSeekBarTime, 100);
            }
        });

        AppController.getInstance().getMediaPlayer().setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Converts the percent to a position on the seek bar's millisecond scale: a 200
                // 000 ms episode at 25 % gives 50 000.
                bufferingPercent = (int) (mp.getDuration() * (percent / 100.0));
                seekbar.setSecondaryProgress(bufferingPercent);
            }
        });
        AppController.getInstance().getMediaPlayer().setDataSources(filePath, currentEpisode.getSecondFileUrl());
        AppController.getInstance().getMediaPlayer().prepareAsync();

      
    }

    /**
     * Builds an indeterminate, cancellable, horizontal progress dialog, passes it to a
     * DownloadTask fetching the main and second file URLs, and cancelling the dialog cancels the
     * task with interruption allowed.
     */
    public void onDownLoad() {
        mProgressDialogDownload = new ProgressDialog(context);
        mProgressDialogDownload.setMessage("Downloading...");
        mProgressDialogDownload.setIndeterminate(true);
        mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialogDownload.setCancelable(true);

        if (context != null) {
            if (episodeDetailActivity != null) {
                final DownloadTask downloadTask = new DownloadTask(context, episodeDetailActivity, episodeId, mProgressDialogDownload);
                downloadTask.execute(currentEpisode.getFileUrl(), currentEpisode.getSecondFileUrl());

                mProgressDialogDownload.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadTask.cancel(true);
                    }
                });
            }
        }


    }
    
    /**
     * Linear scan by id that returns the first match, or -1 when the id is absent or the list is
     * null: for ids a, b, c, "b" gives 1.
     */
    private int getEpisodePosition(String id) {
        int position = -1;
        if (mainEpisodesArray != null) {
            for (int i = 0; i < mainEpisodesArray.size(); i++) {
                if (mainEpisodesArray.get(i).getId().equals(id)) {
                    position = i;
                    break;
                }
            }
        }


        return position;
    }

    /**
     * Stops the seek bar loop and releases the shared player before switching episodeId, so no
     * tick or callback reads the old episode against the new id; a fresh loading dialog is shown,
     * then the toolbar title is taken from the category name.
     */
    public void LoadEpisode(String epiId, String epiName, String epiCategory, Boolean autoPlay, Boolean isInterstitialAdRequest) {
        
        stopSeekbarUpdate();
        if(AppController.getInstance().getMediaPlayer() != null){
            AppController.getInstance().resetMediaPlayer();
            AppController.getInstance().releaseMediaPlayer();
        }

        episodeId = epiId;
        if (mProgessDialogLoad != null && mProgessDialogLoad.isShowing())
            mProgessDialogLoad.dismiss();
        mProgessDialogLoad = Utils.getProgressDialog(context, mProgessDialogLoad, "CHASINGDOTS", "Loading episode. Please wait!!!");
        mProgessDialogLoad.show();

        if (getSupportActionBar() != null && epiCategory != null) {
            String cateName = StringUtils.getCategoryName(epiCategory);
            getSupportActionBar().setTitle(cateName);
        }

        txtEpisodeName.setText(epiName);
        // Runs synchronously, so the database read, view refresh and any autoplay happen before
        // this method returns; OnPlay renews the player released above.
        onLoadEpisodeComplete(epiId, autoPlay, isInterstitialAdRequest);

        // Only when no list arrived with the intent: a one-item list of the current episode keeps
        // next, previous and the service working.
        if(mainEpisodesArray == null){
            mainEpisodesArray = new ArrayList<>();
            if(currentEpisode != null){
                mainEpisodesArray.add(currentEpisode);
            }
        }

    }

    /**
     * Looks for the id plus ".mp3" in ESLLISTENING on external storage, creating that folder when
     * it is missing, then in ESLLISTENING under the internal files directory; any exception
     * returns false.
     */
    private Boolean checkEpisodeDownloaded() {
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            File folder = new File(sdCard, "ESLLISTENING");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File fileSDCard = new File(folder, episodeId + ".mp3");
            if (fileSDCard.exists()) {
                return true;
            }
            else{
                File internalFolder = AppController.getInstance().getContext().getFilesDir();
                File internalStorageFolder = new File(internalFolder , "ESLLISTENING");
                File fileInternalStorage = new File(internalStorageFolder.getAbsolutePath() + "/" + episodeId + ".mp3");
                return fileInternalStorage.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives local broadcasts with action "action", registered on the first play; message 1
     * shows pause, 2 shows play, 3 loads the next entry and 4 the previous one, and a missing
     * message gives -1 and does nothing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            int action = intent.getIntExtra("message", -1);
            Boolean isInterstitialAdRequest = false;

            switch (action) {
                case 1:
                btnPlay.setImageResource(R.drawable.pause);
                playProgress.setVisibility(View.INVISIBLE);
                break;
                case 2:
                btnPlay.setImageResource(R.drawable.play);
                playProgress.setVisibility(View.INVISIBLE);
                break;
                case 3:
                // Same bounds as the forward button: the next entry loads only for an index from 0
                // to size minus 2.
                Integer nextCode = getEpisodePosition(episodeId);
                if(mainEpisodesArray != null && nextCode >= 0 && nextCode < (mainEpisodesArray.size() - 1)){
                    stopSeekbarUpdate();
                    Episode nextEpisode = mainEpisodesArray.get(nextCode + 1);
                    mProgessDialogLoad = Utils.getProgressDialog(context, mProgessDialogLoad, "CHASINGDOTS", "Loading episode. Please wait!!!");
                    mProgessDialogLoad.show();
                    LoadEpisode(nextEpisode.getId(), nextEpisode.getCategory(), nextEpisode.getCategory(), true, isInterstitialAdRequest);
                    if (nextEpisode.getDownLoad() == true) {
                        UpdateUIAfterLoaded();
                    }

                    //Sending notification
                    StorageUtils storage = new StorageUtils(getApplicationContext());
                    // The index stored is the one computed before the load, as in the forward
                    // button.
                    storage.storeEpisodeIndex(nextCode);

                    Intent setIntent = new Intent(Broadcast_NEXT_AUDIO);
                    sendBroadcast(setIntent);
                }       
                break;

                case 4:
                // Same bounds as the rewind button: the previous entry loads only for an index of
                // at least 1.
                Integer backCode = getEpisodePosition(episodeId);
                if (mainEpisodesArray != null && backCode >= 1 && backCode <= mainEpisodesArray.size()) {
                    stopSeekbarUpdate();
                    Episode preEpisode = mainEpisodesArray.get(backCode - 1);

                    mProgessDialogLoad = Utils.getProgressDialog(context, mProgessDialogLoad, "CHASINGDOTS", "Loading episode. Please wait!!!");
                    mProgessDialogLoad.show();
                    LoadEpisode(preEpisode.getId(), preEpisode.getCategory(), preEpisode.getCategory(), true, isInterstitialAdRequest);
                    if (preEpisode.getDownLoad() == true) {
                        UpdateUIAfterLoaded();
                    }

                    //Sending notification
                    StorageUtils storage = new StorageUtils(getApplicationContext());
                    storage.storeEpisodeIndex(backCode);

                    Intent setIntent = new Intent(Broadcast_BACK_AUDIO);
                    sendBroadcast(setIntent);
                }
                break;
            }
        }
    };

    /**
     * Indexes of the highlighted transcript row and of the row highlighted before it; the
     * auto-scroll step compares against currentPosition so each row is highlighted once per entry.
     */
    int oldPosition = 0;
    int currentPosition = 0;

    /**
     * Runs every 100 ms while playing: updates the elapsed time, handles the end of the track by
     * repeat mode, moves the seek bar, writes the remaining time, and highlights the transcript
     * row for the current time.
     */
    private Runnable updateSeekBarTime = new Runnable() {

        public void run() {


            //get current position
            if (AppController.getInstance().getMediaPlayer() != null) {
                try {
                    timeElapsed = AppController.getInstance().getMediaPlayer().getCurrentPosition();
                    if (!isReplay) {
                        // Flags the episode once more than a third has played: with finalTime 300
                        // 000 ms, from 100 001 ms on.
                        if (timeElapsed > (finalTime / 3)) {
                            isReplay = true;
                        }
                    }

                    //Repeat media
                    if (Math.abs(finalTime - timeElapsed) < 1000) {
                        // With no repeat, the list may be shuffled after the current index was
                        // found, and the entry after that index loads; on the last entry nothing
                        // loads and the loop carries on.
                        if (AppController.getInstance().getRepreatType() == Enumaration.RepreatType.None) {
                            Integer currenPosition = getEpisodePosition(episodeId);
                            if (mainEpisodesArray != null) {
                                if (AppController.getInstance().isShuffle()) {
                                    Collections.shuffle(mainEpisodesArray);
                                }
                                if (currenPosition >= 0 && currenPosition < (mainEpisodesArray.size() - 1)) {
                                    Utils.getRandomShowAds();
                                    Episode nextEpisode = mainEpisodesArray.get(currenPosition + 1);

                                    mProgessDialogLoad = Utils.getProgressDialog(context, mProgessDialogLoad, "CHASINGDOTS", "Loading episode. Please wait!!!");
                                    mProgessDialogLoad.show();

                                    LoadEpisode(nextEpisode.getId(), nextEpisode.getCategory(), nextEpisode.getCategory(), true, false);
                                    return;
                                }
                            }
                        } else if (AppController.getInstance().getRepreatType() == Enumaration.RepreatType.RepeatOne) {
                            // RepeatOne calls start while within the last second of the track.
                            AppController.getInstance().getMediaPlayer().start();
                        } else if (AppController.getInstance().getRepreatType() == Enumaration.RepreatType.RepeatAll) {
                            Integer currenPosition = getEpisodePosition(episodeId);
                            // RepeatAll wraps from the last entry to index 0; any other index may
                            // shuffle and then loads the entry after the index found before the
                            // shuffle.
                            if(currenPosition == (mainEpisodesArray.size()-1)){
                                //back to the first episode
                                Episode nextEpisode = mainEpisodesArray.get(0);

                                mProgessDialogLoad = Utils.getProgressDialog(context, mProgessDialogLoad, "CHASINGDOTS", "Loading episode. Please wait!!!");
                                mProgessDialogLoad.show();
                                LoadEpisode(nextEpisode.getId(), nextEpisode.getCategory(), nextEpisode.getCategory(), true, false);
                                return;
                            }
                            else{
                                if(AppController.getInstance().isShuffle()){
                                    Collections.shuffle(mainEpisodesArray);
                                }
                                Episode nextEpisode = mainEpisodesArray.get(currenPosition + 1);
                                mProgessDialogLoad = Utils.getProgressDialog(context, mProgessDialogLoad, "CHASINGDOTS", "Loading episode. Please wait!!!");
                                mProgessDialogLoad.show();
                                LoadEpisode(nextEpisode.getId(), nextEpisode.getCategory(), nextEpisode.getCategory(), true, false);
                                return;
                            }              
                        }
                    }

                    seekbar.setProgress((int) timeElapsed);
                    // Remaining time as whole minutes plus leftover seconds: 125 400 ms gives 2
                    // minutes, and 125 minus 120 gives 5, shown as "2 min, 5 sec".
                    double timeRemaining = finalTime - timeElapsed;

                    txtduration.setText(String.format("%d min, %d sec"
                            ,TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining)
                            ,TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining)-
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))
                    ));

                    // Picks a row whose start and end times enclose the elapsed time and which is
                    // not already highlighted; the list only scrolls to rows with index above 1,
                    // so the opening rows never jump.
                    if (userConfig != null && userConfig.isAutoScroll()) {
                        if (episodeRowListView != null) {
                            for (EpisodeRow episodeRow : episodeRowArrayList) {
                                if (timeElapsed > episodeRow.getStartTime() && timeElapsed < episodeRow.getEndTime() && currentPosition != episodeRow.getIndex()) {
                                    oldPosition = currentPosition;
                                    currentPosition = episodeRow.getIndex();
                                    if (currentPosition > 1) {
                                        episodeRowListView.setSelection(currentPosition);
                                    }

                                    // Colours the new row and clears the previous one; for a row
                                    // off screen, getViewColorByPosition returns a detached view,
                                    // so that change is not seen.
                                    getViewColorByPosition(currentPosition, episodeRowListView).setBackgroundColor(Color.parseColor("#d3dae0"));
                                    getViewColorByPosition(oldPosition, episodeRowListView).setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                        }
                    }
                    // The repost sits inside the try, so any exception above ends the update loop
                    // until the next onPrepared posts it again. A load above returns first, as the
                    // new episode's onPrepared starts the loop again.
                    durationHandler.postDelayed(this, 100);
                } catch (Exception ex) {
                }
            }
        }

    };

    /**
     * The two pages are views already in the activity layout, found by id rather than inflated;
     * destroyItem does nothing, so both stay in the layout, and isViewFromObject compares by
     * identity.
     */
    public class WizardPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View collection, int position, Object view) {
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            int resId = 0;

            switch (position) {
                case 0:
                    resId = R.id.page_list_episode;

                    break;
                case 1:
                    resId = R.id.page_transcript;

                    break;
            }
            return EpisodeDetailActivity.this.findViewById(resId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Clears the container first so calling this again does not stack banners, adds a smart
     * banner, then initialises the mobile ads SDK and sets up a rewarded video whose reward starts
     * a download; if any step throws, the catch builds and adds a banner again.
     */
    private void generateAds() {
        LinearLayout linearLayout = findViewById(R.id.adView);

        if (linearLayout != null) {
            linearLayout.removeAllViews();

            try {
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
			    adView.setAdUnitId(getResources().getString(R.string.banner_unit_id));				    			
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                linearLayout.addView(adView);

                // Initialize the Mobile Ads SDK.
                MobileAds.initialize(this, getResources().getString(R.string.app_id));
                mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
                mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        
                    }
    
                    @Override
                    public void onRewardedVideoAdOpened() {
                        
                    }
    
                    @Override
                    public void onRewardedVideoStarted() {

                    }
    
                    @Override
                    public void onRewardedVideoAdClosed() {
                        // A closed rewarded video loads the next one unless the remote ads type,
                        // uppercased, equals the compared value.
                        if(RemoteConfig.getInstance()!= null && !RemoteConfig.getInstance().getAdsType().toUpperCase().equals("STARTAPP")){
                            loadRewardedVideoAd();
                        }
                    }
    
                    @Override
                    public void onRewarded(RewardItem rewardItem) {
                       onDownLoad();
                    }
    
                    @Override
                    public void onRewardedVideoAdLeftApplication() {
    
                    }
    
                    @Override
                    public void onRewardedVideoAdFailedToLoad(int i) {
    
                    }

                    @Override
                    public void onRewardedVideoCompleted() {

                    }
                });

                loadRewardedVideoAd();
            } catch (Exception ex) {
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(getResources().getString(R.string.banner_unit_id));
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                if(linearLayout != null){
                    linearLayout.addView(adView);
                }
            }
        }
    }

    /**
     * Removes pending posts of the update runnable; a run already in progress can still post
     * itself again at its end.
     */
    private void stopSeekbarUpdate() {
        try {
            if (durationHandler != null)
                durationHandler.removeCallbacks(updateSeekBarTime);
        } catch (Exception ex) {
        }
    }

    /**
     * Maps an adapter position to a row view: with the first visible row at 10 and 6 children,
     * positions 10 to 15 are on screen, so 12 returns child 2, while 20 returns a new view built
     * by the adapter with no convertView.
     */
    public View getViewColorByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Needs mRewardedVideoAd, which generateAds sets; the request uses the reward unit id from
     * resources.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getResources().getString(R.string.reward_unit_id),
                new AdRequest.Builder().build());
    }
}
