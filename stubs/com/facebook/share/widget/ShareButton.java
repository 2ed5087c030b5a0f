// Stand-in for a social service's share button: shows "Share" and keeps the content it is given.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {
    private ShareLinkContent shareContent;

    public ShareButton(Context context) {
        super(context);
        setText("Share");
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Share");
    }

    public void setShareContent(ShareLinkContent content) {
        this.shareContent = content;
    }
}
