/*
 * Callback that receives the episode list once a load has finished.
 */
package com.learning.esllearningenglish.interfaces;

import com.learning.esllearningenglish.model.Episode;

import java.util.ArrayList;

public interface onLoadEpisodesComplete {
    void onLoadEpisodesComplete(ArrayList<Episode> lstEpisodes);
}
