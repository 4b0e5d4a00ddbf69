/*
 * Builds one ImageView per tag in TAGS, each showing the drawable "emo_" plus the tag. A tap
 * inserts that tag in square brackets into the EditText given through setEditTextHolder. Until a
 * holder is set, taps do nothing.
 */
package com.obrozo.ziyoufang.fragments.comment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obrozo.ziyoufang.R;

/**
 * Emoji panel of the comment bar. A tap types "[tag]" into the held EditText at the cursor;
 * EmojiTextView later draws that tag with the drawable "emo_tag".
 */
public class FragmentEmoji extends Fragment {

    /**
     * Each tag here adds a button and needs a drawable "emo_<tag>"; getIdentifier returns 0 when
     * no such drawable exists.
     */
    private static final String[] TAGS = {"smile", "laugh", "cry", "angry", "love", "shy"};

    private EditText editText;

    public boolean hasSetEditText() {
        return editText != null;
    }

    public void setEditTextHolder(EditText editText) {
        this.editText = editText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_emoji, container, false);
        LinearLayout emojiContainer = (LinearLayout) root.findViewById(R.id.emoji_container);
        for (final String tag : TAGS) {
            ImageView emoji = (ImageView) inflater.inflate(R.layout.item_emoji, emojiContainer, false);
            emoji.setImageResource(getResources().getIdentifier("emo_" + tag, "drawable", getActivity().getPackageName()));
            emoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editText != null) {
                        // getSelectionStart is -1 when the field has no selection, so Math.max
                        // sends the text to the start. With the cursor after "good", tapping smile
                        // gives "good[smile]".
                        editText.getText().insert(Math.max(editText.getSelectionStart(), 0), "[" + tag + "]");
                    }
                }
            });
            emojiContainer.addView(emoji);
        }
        return root;
    }
}
