/*
 * Turns each transcript row's HTML-like content into views inside EpisodeDetailActivity. Content
 * starting with <TABLE>, in any letter case, becomes a grid of equal-width cells built from the
 * rows and cells that LayoutUtils extracts. Any other content is split on line breaks into
 * selectable text views with clickable links, and these non-table rows with a positive start time
 * get a button that seeks the shared media player. Either way the placeholder rowContent view is
 * removed from its parent and the built view is added in its place.
 */
package com.learning.esllearningenglish.baseclass;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.LayoutUtils;
import com.learning.esllearningenglish.common.Utils;
import com.learning.esllearningenglish.model.EpisodeRow;

import java.util.ArrayList;
import java.util.Arrays;

public class EpisodeRowArrayAdapter extends ArrayAdapter<EpisodeRow> {
    private final ArrayList<EpisodeRow> episodes;
    private final EpisodeDetailActivity activity;

    public EpisodeRowArrayAdapter(Activity context, ArrayList<EpisodeRow> episodes) {
        super(context, R.layout.row_episode, episodes);
        // The cast means this adapter only works when created from EpisodeDetailActivity.
        this.activity = (EpisodeDetailActivity) context;
        this.episodes = episodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EpisodeRow episodeRow = episodes.get(position);
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.row_episode, parent, false);

        TextView txtContent = rowView.findViewById(R.id.rowContent);

        if (episodeRow.getContent().toUpperCase().startsWith("<TABLE>")) {
            TableLayout myTable = new TableLayout(activity);
            myTable.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            myTable.setPadding(0,0,5,0);

            ArrayList<String> arrRowLine = LayoutUtils.getRowsValues(episodeRow.getContent());

            for (int i = 0; i < arrRowLine.size(); i++) {
                String rowLine = arrRowLine.get(i);
                TableRow row = new TableRow(activity);
                row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                ArrayList<String> contentValues = LayoutUtils.getContentRowsValues(rowLine);
                // Each cell has width 0 and weight 1, so with weightSum equal to the cell count a
                // row of three cells splits the width into thirds.
                row.setWeightSum(contentValues.size());

                for (int j = 0; j < contentValues.size(); j++) {
                    String txtValue = contentValues.get(j);
                    TextView labelView = new TextView(activity);
                    labelView.setBackgroundResource(R.drawable.table_border);
                    labelView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1));
                    labelView.setPadding(5, 5, 5, 5);
                    labelView.setTextIsSelectable(true);
                    labelView.setText(Html.fromHtml(txtValue));
                    labelView.setTextSize(12);
                    // Rows of four or more cells drop from text size 12 to 10.
                    if (contentValues.size() >= 4) {
                        labelView.setTextSize(10);
                    }
                    row.addView(labelView);
                }

                myTable.addView(row);
            }

            ViewGroup vgTemp = (ViewGroup) txtContent.getParent();
            vgTemp.removeView(txtContent);
            // The table is appended to the placeholder's former parent, after any siblings, not at
            // the placeholder's old index.
            vgTemp.addView( myTable );
        } else {
            ViewGroup vgTemp = (ViewGroup) txtContent.getParent();
            vgTemp.removeView(txtContent);

            LinearLayout myLayout = new LinearLayout(activity);
            myLayout.setOrientation(LinearLayout.VERTICAL);
            myLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Splits on the exact text "<br />" only; other spellings such as "<br>" stay inside
            // one piece and are rendered by Html.fromHtml within it.
            String[] arrValues = episodeRow.getContent().split("<br />");
            ArrayList<String> arrLine = new ArrayList<String>(Arrays.asList(arrValues));

            for (int j = 0; j < arrLine.size(); j++) {
                String txtValue = arrLine.get(j);
                TextView txtview = new TextView(activity);
                txtview.setTextIsSelectable(true);
                txtview.setText(Html.fromHtml(txtValue), TextView.BufferType.SPANNABLE);
                // LinkMovementMethod makes links in the HTML respond to taps.
                txtview.setMovementMethod(LinkMovementMethod.getInstance());
                txtview.setTextSize(Utils.getUserSettings().getTextSize());
                myLayout.addView(txtview);


                // The same play button is looked up and configured on each pass, so the outcome
                // depends only on the row's start time.
                ImageButton btnPlayOrPause = rowView.findViewById(R.id.play_row);

                if (episodeRow.getStartTime() > 0){
                    btnPlayOrPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AppController.getInstance().getMediaPlayer() != null) {
                                // Cast to int for seekTo, which takes milliseconds; nothing
                                // happens while no shared player exists.
                                AppController.getInstance().getMediaPlayer().seekTo((int) episodeRow.getStartTime());
                            }
                        }
                    });
                }else {
                    // Rows with a start time of 0 or less keep no play button.
                    btnPlayOrPause.setVisibility(View.GONE);
                }
            }

            vgTemp.addView(myLayout);
        }
      return rowView;
    }
}
