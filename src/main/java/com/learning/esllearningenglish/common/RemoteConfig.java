package com.learning.esllearningenglish.common;

/**
 * The remote settings that Utils.getRemoteConfig reads at start, kept for the whole app.
 */
public class RemoteConfig {
    private static RemoteConfig instance;
    private String adsType = "";
    private String api = "";

    public static synchronized RemoteConfig getInstance() {
        if (instance == null)
            instance = new RemoteConfig();
        return instance;
    }

    public String getAdsType() {
        return adsType;
    }

    public void setAdsType(String adsType) {
        this.adsType = adsType;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }
}
