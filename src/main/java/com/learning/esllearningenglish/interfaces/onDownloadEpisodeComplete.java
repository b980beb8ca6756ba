/*
 * Callback run when an episode download ends, saying whether it succeeded.
 */
package com.learning.esllearningenglish.interfaces;

public interface onDownloadEpisodeComplete {
    void onDownloadEpisodeComplete(Boolean isSuccess);
}
