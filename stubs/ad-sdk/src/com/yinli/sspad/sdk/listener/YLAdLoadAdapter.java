// Stand-in for the third-party ad SDK: no real ads, placeholders only.
package com.yinli.sspad.sdk.listener;

import com.yinli.sspad.sdk.bean.AdInfo;

public class YLAdLoadAdapter {
    public void onAdShow(AdInfo info) {
    }

    public void onAdClick(AdInfo info) {
    }

    public void onAdClose(AdInfo info) {
    }

    public void onError(int code, String msg) {
    }
}
