/*
 * Shows text in which bracketed tags such as "[smile]" become inline images, with optional
 * clickable phrases and optional leading spaces on the first line. setEmojiText turns tags into
 * HTML img elements through convertTag and parses the result with Html.fromHtml. The emojiGetter
 * field then resolves each image to a drawable sized to the text. setFirstLinePaddingLeft measures
 * a gap once and stores a space string, which convertTag prepends to every later text, so it must
 * be called before setEmojiText to have an effect.
 */
package com.obrozo.ziyoufang.view.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.display.TextViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiTextView extends TextView implements ActivityString {

    private Context context;
    /**
     * A value of -1 means not yet set. The first non-empty setEmojiText call sets it to the text
     * size in pixels, and it keeps that value afterwards, so every emoji is drawn as a square of
     * that side.
     */
    private int emojiWidth = -1;
    /**
     * Stays null until setFirstLinePaddingLeft finds a positive gap.
     */
    private String paddingString = null;

    public EmojiTextView(Context context) {
        this(context, null);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private Html.ImageGetter emojiGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable emoji = null;
            if (source != null) {
                // Looks up a drawable whose name is exactly the img source in this app's package.
                // An id of 0 means there is none, and the getter then returns null.
                int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
                if (id != 0) {
                    emoji = getResources().getDrawable(id);
                    if (emoji != null) emoji.setBounds(0, 0, emojiWidth, emojiWidth);
                }
            }
            return emoji;
        }
    };

    public void setEmojiText(String s, TextViewUtils.OnTextClickListener listener, String... clickableText) {
        if (s == null || s.isEmpty()) {
            setText("");
        } else {
            Spanned spanned;
            String replaceStr = convertTag(s);
            int emojiSize = (int) getTextSize();
            if (emojiWidth <= 0) emojiWidth = emojiSize;
            // Each clickable phrase is replaced with TextViewUtils' markup before HTML parsing.
            // LinkMovementMethod is what lets the view pass taps on to the resulting clickable
            // spans.
            if (clickableText != null && clickableText.length > 0) {
                for (String temp : clickableText) {
                    replaceStr = replaceStr.replace(temp, TextViewUtils.setClickableString(temp));
                }
                spanned = TextViewUtils.setOnClickListener(Html.fromHtml(replaceStr, emojiGetter, null), listener, Color.BLUE);
                setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                spanned = Html.fromHtml(replaceStr, emojiGetter, null);
            }
            setText(spanned);
        }
    }

    public void setEmojiText(String s) {
        // Passes a null listener and an empty clickableText array, so only the plain HTML branch
        // runs.
        setEmojiText(s, null);
    }

    /**
     * Needs both views laid out, since it uses getX and the measured width. Example: a view at
     * x=10 with width 50 against this view at x=20 leaves a 40 px gap, and spaces are added,
     * starting from one, until their measured width reaches 40. A zero or negative gap keeps any
     * earlier padding.
     */
    public void setFirstLinePaddingLeft(View view) {
        int firstX = ((int) view.getX()) + view.getMeasuredWidth();
        int paddingX = firstX - ((int) getX());
        if (paddingX > 0) {
            TextPaint paint = getPaint();
            StringBuilder sb = new StringBuilder(" ");
            while (paint.measureText(sb.toString()) < paddingX) {
                sb.append(" ");
            }
            paddingString = sb.toString();
        }
    }

    private String convertTag(String s) {
        // Turns "[smile]" into "<img src='emo_smile'/>". A bracket whose first inner character is
        // a colon is not matched.
        Pattern pattern = Pattern.compile("\\[([^:].*?)\\]");
        Matcher matcher = pattern.matcher(s);
        String str = s;
        while (matcher.find()) {
            String temp = matcher.group(1);
            // literal replacement, tag text may contain regex metacharacters
            str = str.replace("[" + temp + "]", "<img src='emo_" + temp + "'/>");
        }
        if (paddingString != null) str = paddingString + str;
        return str;
    }
}
