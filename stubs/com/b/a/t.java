// Stand-in for an image loader library (called as t.a(context).a(uri).a(placeholder).a(view)); hands on to Picasso 2.5.2.
package com.b.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** A null or blank uri shows only the placeholder (Picasso rejects a blank path). */
    public Request a(String uri) {
        if (uri != null && uri.trim().length() == 0) {
            uri = null;
        }
        return new Request(picasso.load(uri));
    }

    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        public Request a(int placeholderRes) {
            creator.placeholder(placeholderRes);
            return this;
        }

        public void a(ImageView view) {
            creator.into(view);
        }
    }
}
