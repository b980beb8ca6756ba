/*
 * Plain data holder for one lesson: id, title, category, two file URLs, the transcript, an order
 * number, and favourite and downloaded flags. It has no logic, and each field stays null, zero or
 * false until its setter runs. Changing its fields changes the serialized form, so a list saved
 * earlier by StorageUtils may then load as null.
 */
package com.learning.esllearningenglish.model;

import java.io.Serializable;

/**
 * One lesson. Lists of it travel in Bundles and in StorageUtils, so it stays Serializable.
 */
public class Episode implements Serializable {
    private String id;
    private String title;
    private String category;
    private String fileUrl;
    private String secondFileUrl;
    /**
     * Holds the transcript as raw JSON text, the form LayoutUtils.getEpisodeRow parses into rows.
     */
    private String transcript;
    private int order;
    private boolean favourite;
    private boolean downLoad;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getSecondFileUrl() {
        return secondFileUrl;
    }

    public void setSecondFileUrl(String secondFileUrl) {
        this.secondFileUrl = secondFileUrl;
    }

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean getFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean getDownLoad() {
        return downLoad;
    }

    public void setDownLoad(boolean downLoad) {
        this.downLoad = downLoad;
    }
}
