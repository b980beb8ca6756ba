// Stand-in for the Google Mobile Ads SDK, which no registry here serves:
// the reward a finished video would grant.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
