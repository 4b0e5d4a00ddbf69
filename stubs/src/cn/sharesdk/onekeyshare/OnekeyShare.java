// Stand-in written for this project (not the share SDK's code). show() opens a plain chooser
// screen (ChooserActivity) that lists the platforms; picking one builds its ShareParams through the
// callback and reports the share as complete to the platform's listener, as there is no share
// service behind it.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {
    private ShareContentCustomizeCallback callback;
    private boolean dialogMode;
    private boolean ssoDisabled;
    private Bitmap customerLogo;
    private String customerLabel;
    private View.OnClickListener customerListener;

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.callback = callback;
    }

    /** The chooser shows as a dialog rather than full screen. */
    public void setDialogMode() {
        dialogMode = true;
    }

    /** Kept for the platforms' authorization, which this stand-in never performs. */
    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    /** Adds an own entry after the platforms; its listener runs when the user picks it. */
    public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label,
            View.OnClickListener listener) {
        customerLogo = enableLogo;
        customerLabel = label;
        customerListener = listener;
    }

    /** The share that the chooser screen shows: the last one shown. */
    static OnekeyShare shown;

    public void show(Context context) {
        shown = this;
        context.startActivity(new Intent(context, ChooserActivity.class)
                .putExtra(ChooserActivity.DIALOG_MODE, dialogMode));
    }

    /** Fills the chooser's list; a pick closes the chooser, then shares. */
    void fill(final Activity chooser, LinearLayout list) {
        // A fixed five targets, where the SDK's chooser lists the platforms set up for the app.
        Platform[] platforms = {new Wechat(), new WechatMoments(), new WechatFavorite(),
                new Email(), new ShortMessage()};
        for (final Platform platform : platforms) {
            addEntry(list, platform.getName(), null).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooser.finish();
                    share(platform);
                }
            });
        }
        if (customerLabel != null) {
            addEntry(list, customerLabel, customerLogo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooser.finish();
                    if (customerListener != null) {
                        customerListener.onClick(v);
                    }
                }
            });
        }
    }

    private void share(Platform platform) {
        Platform.ShareParams params = new Platform.ShareParams();
        if (callback != null) {
            callback.onShare(platform, params);
        }
        // Each fill makes new platforms, so only a listener set in the callback hears anything.
        // Completion comes at once, with the share's own parameters as the result, where the SDK
        // reports the platform's response; onError and onCancel are never called.
        if (platform.getPlatformActionListener() != null) {
            platform.getPlatformActionListener().onComplete(platform, Platform.ACTION_SHARE,
                    params.toMap());
        }
    }

    private static TextView addEntry(LinearLayout list, String label, Bitmap logo) {
        Context context = list.getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView entry = new TextView(context);
        entry.setText(label);
        entry.setTextSize(16);
        entry.setPadding(padding, padding, padding, padding);
        if (logo != null) {
            entry.setCompoundDrawablesWithIntrinsicBounds(
                    new BitmapDrawable(context.getResources(), logo), null, null, null);
            entry.setCompoundDrawablePadding(padding);
        }
        list.addView(entry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return entry;
    }
}
