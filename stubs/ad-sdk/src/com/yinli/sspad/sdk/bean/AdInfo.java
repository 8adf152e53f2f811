// Stand-in for the third-party ad SDK: no real ads, placeholders only.
package com.yinli.sspad.sdk.bean;

public class AdInfo {
    private final String adType;
    private final String slotId;

    public AdInfo(String adType, String slotId) {
        this.adType = adType;
        this.slotId = slotId;
    }

    @Override
    public String toString() {
        return "AdInfo{adType=" + adType + ", slotId=" + slotId + "}";
    }
}
