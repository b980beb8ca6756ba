package com.learning.esllearningenglish.model;

/**
 * One transcript row: its position, its HTML and the span it is spoken in, in milliseconds.
 */
public class EpisodeRow {
    private int index;
    private String content;
    private long startTime;
    private long endTime;

    public EpisodeRow(int index, String content, long startTime, long endTime) {
        this.index = index;
        this.content = content;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getIndex() {
        return index;
    }

    public String getContent() {
        return content;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
