/*
 * Holds the switch and identifiers for five ad placements. Each placement is an AdItem with an
 * enabled flag, a media id and a slot id. Every member is a plain getter or setter with no
 * validation, so any placement stays null until it is set.
 */
package com.myapp.model;

public class AdConfig {
    private AdItem splash;
    private AdItem interstitial;
    private AdItem banner;
    private AdItem feed;
    private AdItem reward;

    public AdItem getSplash() {
        return splash;
    }

    public void setSplash(AdItem splash) {
        this.splash = splash;
    }

    public AdItem getInterstitial() {
        return interstitial;
    }

    public void setInterstitial(AdItem interstitial) {
        this.interstitial = interstitial;
    }

    public AdItem getBanner() {
        return banner;
    }

    public void setBanner(AdItem banner) {
        this.banner = banner;
    }

    public AdItem getFeed() {
        return feed;
    }

    public void setFeed(AdItem feed) {
        this.feed = feed;
    }

    public AdItem getReward() {
        return reward;
    }

    public void setReward(AdItem reward) {
        this.reward = reward;
    }

    /**
     * One placement's settings: enabled is false and both ids are null until a setter or a
     * field-based mapper fills them.
     */
    public static class AdItem {
        private boolean enabled;
        /**
         * The field names keep snake_case while the accessors use camelCase, so a mapper that
         * reads fields directly sees media_id and slot_id.
         */
        private String media_id;
        private String slot_id;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getMediaId() {
            return media_id;
        }

        public void setMediaId(String media_id) {
            this.media_id = media_id;
        }

        public String getSlotId() {
            return slot_id;
        }

        public void setSlotId(String slot_id) {
            this.slot_id = slot_id;
        }
    }
}
