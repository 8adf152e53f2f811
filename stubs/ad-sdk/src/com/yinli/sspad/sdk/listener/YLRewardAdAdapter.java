// Stand-in for the third-party ad SDK: no real ads, placeholders only.
package com.yinli.sspad.sdk.listener;

import com.yinli.sspad.sdk.bean.AdInfo;

import java.util.Map;

public class YLRewardAdAdapter extends YLAdLoadAdapter {
    public void onReward(AdInfo info, boolean verified, Map<String, Object> customData) {
    }
}
