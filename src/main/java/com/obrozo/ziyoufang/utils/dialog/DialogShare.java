/*
 * Shows an address and an optional key in a centred dialog and copies them to the clipboard. The
 * dialog opens with a spinner and its content hidden, and it switches to the content once
 * setAddressAndKey has given values. That call may come before the view exists, in which case
 * createChildView shows the values, or after it. Label texts and clipboard prefixes are supplied
 * as string arrays, where index 0 is for the address and index 1 is for the key.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;

public class DialogShare extends DialogCenter {

    private View loadingView;
    private ViewGroup mViewGroup;
    private TextView shareAddress, shareKey;
    private TextView addressText, keyText;
    private TextView copyButton;
    private String mAddress;
    private String mKey;
    private String[] showStrings, copyStrings;

    @Override
    protected View createChildView() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share, null);
        loadingView = view.findViewById(R.id.progress_circular);
        mViewGroup = (ViewGroup) view.findViewById(R.id.share_container);
        addressText = (TextView) view.findViewById(R.id.share_address);
        keyText = (TextView) view.findViewById(R.id.share_key);
        copyButton = (TextView) view.findViewById(R.id.share_copy);
        shareAddress = (TextView) view.findViewById(R.id.share_live_address);
        shareKey = (TextView) view.findViewById(R.id.share_live_key);

        loadingView.setVisibility(View.VISIBLE);
        copyButton.setOnClickListener(onClickListener);
        mViewGroup.setVisibility(View.GONE);
        // Covers the case where setAddressAndKey ran before this view was built.
        if (mAddress != null || mKey != null)
            showAddressAndKey();
        return view;
    }

    @Override
    protected ViewGroup.LayoutParams getChildLayoutParams() {
        return null;
    }

    @Override
    protected boolean fullscreen() {
        return false;
    }

    public void setAddressAndKey(String address, String key) {
        mAddress = address;
        mKey = key;
        // A non-null addressText means the view already exists, so it is updated at once.
        // Otherwise createChildView shows the values later.
        if (addressText != null)
            showAddressAndKey();
    }

    /**
     * 设置显示text的字符串
     *
     * @param string 0- 地址，1 - 秘钥
     */
    public void setShowString(String... string) {
        showStrings = new String[string.length];
        for (int i = 0; i < string.length; i++)
            showStrings[i] = string[i];
    }

    /**
     * Prefixes placed before the address (index 0) and the key (index 1) in the copied text. The
     * click handler reads index 0 unconditionally.
     */
    public void setCopyString(String... string) {
        copyStrings = new String[string.length];
        for (int i = 0; i < string.length; i++)
            copyStrings[i] = string[i];
    }


    private void showAddressAndKey() {
        mViewGroup.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        // A non-null address is shown even when it is empty, but the key needs to be non-empty. A
        // label keeps its layout text when showStrings is too short.
        if (mAddress != null) {
            addressText.setText(mAddress);
            addressText.setVisibility(View.VISIBLE);
            if (showStrings != null && showStrings.length > 0)
                shareAddress.setText(showStrings[0]);
            shareAddress.setVisibility(View.VISIBLE);
        }
        if (mKey != null && !mKey.isEmpty()) {
            keyText.setText(mKey);
            keyText.setVisibility(View.VISIBLE);
            if (showStrings != null && showStrings.length > 1)
                shareKey.setText(showStrings[1]);
            shareKey.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StringBuilder copyString = new StringBuilder();
            // Copies the displayed text, not the stored fields. For example, copyStrings {"Addr:
            // ", "Key: "}, address "a1" and key "k9" give "Addr: a1\nKey: k9". The key line is
            // added only when mKey is non-null and there are exactly two prefixes.
            copyString.append(DialogShare.this.copyStrings[0]).append(DialogShare.this.addressText.getText());
            if (mKey != null && DialogShare.this.copyStrings.length == 2) {
                copyString.append("\n").append(DialogShare.this.copyStrings[1]).append(DialogShare.this.keyText.getText());
            }
            // Gets a handle to the clipboard service.
            ClipboardManager clipboard = (ClipboardManager)
                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("share address and key", copyString.toString());

            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);

            ActivityUITool.makeToast(getActivity(), getString(R.string.already_copy));
            dismiss();
        }
    };
}
