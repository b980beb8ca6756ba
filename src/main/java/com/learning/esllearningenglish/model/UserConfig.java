/*
 * Plain holder for three reader settings: auto-scroll, a text size and a sync source number, all
 * false or zero until set.
 */
package com.learning.esllearningenglish.model;

/**
 * The user's settings as Utils.getUserSettings reads them.
 */
public class UserConfig {
    private boolean autoScroll;
    private int textSize;
    private int syncSource;

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getSyncSource() {
        return syncSource;
    }

    public void setSyncSource(int syncSource) {
        this.syncSource = syncSource;
    }
}
