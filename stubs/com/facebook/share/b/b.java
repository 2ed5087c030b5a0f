// Stand-in for a social service's share content (link, title, description) and its builder b.a.
package com.facebook.share.b;

import android.net.Uri;

public class b {
    private final String title;
    private final String description;
    private final Uri link;

    b(a builder) {
        this.title = builder.title;
        this.description = builder.description;
        this.link = builder.link;
    }

    public static class a {
        private String title;
        private String description;
        private Uri link;

        /** Title. */
        public a b(String title) {
            this.title = title;
            return this;
        }

        /** Description. */
        public a a(String description) {
            this.description = description;
            return this;
        }

        /** Link. */
        public a a(Uri link) {
            this.link = link;
            return this;
        }

        /** Builds the content. */
        public b a() {
            return new b(this);
        }
    }
}
