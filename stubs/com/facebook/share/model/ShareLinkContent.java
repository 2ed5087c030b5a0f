// Stand-in for a social service's share content (link, title, description) and its builder.
package com.facebook.share.model;

import android.net.Uri;

/**
 * This stub only stores its values; the Facebook SDK class also returns them through getters.
 */
public class ShareLinkContent {
    private final String title;
    private final String description;
    private final Uri link;

    ShareLinkContent(Builder builder) {
        this.title = builder.title;
        this.description = builder.description;
        this.link = builder.link;
    }

    public static class Builder {
        private String title;
        private String description;
        private Uri link;

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setContentUrl(Uri link) {
            this.link = link;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
