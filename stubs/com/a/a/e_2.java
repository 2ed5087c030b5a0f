// Stand-in for an image and GIF loader library (called as e_2.a(fragment).a(resId).a(view)); hands on to Glide 3.7.0.
package com.a.a;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class e_2 {
    private final RequestManager manager;

    private e_2(RequestManager manager) {
        this.manager = manager;
    }

    public static e_2 a(Fragment fragment) {
        return new e_2(Glide.with(fragment));
    }

    public Request a(Integer resId) {
        return new Request(manager.load(resId));
    }

    public static class Request {
        private final DrawableTypeRequest<Integer> request;

        Request(DrawableTypeRequest<Integer> request) {
            this.request = request;
        }

        public void a(ImageView view) {
            request.into(view);
        }
    }
}
