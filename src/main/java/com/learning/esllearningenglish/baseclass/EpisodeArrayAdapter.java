/*
 * Renders category rows for EpisodeDetailActivity and, on tap, starts loading the matching episode
 * through that activity. The constructor casts its context to EpisodeDetailActivity, so any other
 * activity fails there with a ClassCastException. A tap reads the episode from the activity's
 * mainEpisodesArray at the row's position rather than from the adapter's own list, so both lists
 * must keep the same order.
 */
package com.learning.esllearningenglish.baseclass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.common.AdManager;
import com.learning.esllearningenglish.common.Utils;
import com.learning.esllearningenglish.model.Episode;

import java.util.ArrayList;

public class EpisodeArrayAdapter extends ArrayAdapter<Episode> {
    private final ArrayList<Episode> episodes;
    private EpisodeDetailActivity activity;
    private ProgressDialog mProgressDialog;

    public EpisodeArrayAdapter(Activity context, ArrayList<Episode> episodes) {
        super(context, R.layout.rowlayout, episodes);
        this.episodes = episodes;
        this.activity = (EpisodeDetailActivity) context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Episode episode = episodes.get(position);
        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.rowlayout, parent, false);

            TextView title = rowView.findViewById(R.id.row_title);
            title.setText(episode.getCategory());
            LinearLayout lnlHead = rowView.findViewById(R.id.lnl_head_row);
            // Checks the lowest bit, so rows 0, 2 and 4 get the first colour and rows 1, 3 and 5
            // the second.
            if ((position & 1)==0) {
                lnlHead.setBackgroundColor(Color.parseColor("#6784ec"));
            } else {
                lnlHead.setBackgroundColor(Color.parseColor("#ffa500"));
            }
            ImageButton btnFavourite = rowView.findViewById(R.id.btnfavourite);
            ImageButton btnDelete = rowView.findViewById(R.id.btndelete);
            // Both buttons from the shared row layout are hidden, leaving category rows with only
            // their title.
            btnFavourite.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity != null && activity.mainEpisodesArray != null) {

                        // Ads are requested only when the random draw says yes and an interstitial
                        // is available; either false gives false.
                        boolean showAds = Utils.getRandomShowAds();
                        if(showAds)
                        {
                            showAds = AdManager.getAvailabeInterstitial();
                        }

                        Episode episode = activity.mainEpisodesArray.get(position);
                        // A new dialog replaces whatever the activity's mProgessDialogLoad held
                        // and is shown, without touch-outside cancel, before LoadEpisode starts.
                        activity.mProgessDialogLoad = new ProgressDialog(activity);
                        activity.mProgessDialogLoad.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        activity.mProgessDialogLoad.setMessage("Loading episode.........");
                        activity.mProgessDialogLoad.setCanceledOnTouchOutside(false);
                        activity.mProgessDialogLoad.setIndeterminate(true);
                        activity.mProgessDialogLoad.show();
                        activity.LoadEpisode(episode.getId(), episode.getCategory(), episode.getCategory(), true, showAds);

                    }
                }
            });
        return rowView;
    }
}
