/*
 * Builds small HTML snippets for bold, font color and anchor markup with String.format, and turns
 * them into Spanned text through Html.fromHtml. setOnClickListener then replaces every URLSpan in
 * such text with a span that draws colored, bold and without underline. Instead of opening the
 * link, that span hands the link's href to an OnTextClickListener. Int colors are converted to
 * six-digit RRGGBB hex, dropping alpha.
 */
package com.obrozo.ziyoufang.utils.display;

import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class TextViewUtils {
    /**
     * Format arguments are the href first, then the visible text.
     */
    private static final String ClickableText = "<a href=\"%s\">%s</a>";
    private static final String ColorText = "<font color=\"#%s\">%s</font>";
    private static final String BoldText = "<b>%s</b>";
    public static String setBoldString(String text)
    {
        return String.format(BoldText,text);
    }

    public static String setBoldColorString(String text,int colorHex)
    {
        // Nests the bold markup inside the font tag, e.g. "Hi" with 0xFFFF0000 gives <font
        // color="#ff0000"><b>Hi</b></font>.
        return String.format(ColorText, hexColorToString(colorHex), setBoldString(text));
    }

    public static Spanned setColor(String text,int color)
    {
        return Html.fromHtml(setColorString(text,color));
    }
    public static String setColorString(String text,int color)
    {
        return setColorString(text,hexColorToString(color));
    }

    public static Spanned setColor(String text,String color)
    {
        return Html.fromHtml(setColorString(text,color));
    }
    /**
     * The color is inserted right after '#', so it must be bare hex digits such as "00ff00".
     */
    public static String setColorString(String text,String color)
    {
        return String.format(ColorText,color,text);
    }

    public static Spanned setClickable(String linkText,String targetText)
    {
        return Html.fromHtml(setClickableString(linkText,targetText));
    }
    /**
     * Arguments are swapped relative to the format: targetText fills the href and linkText is what
     * gets shown.
     */
    public static String setClickableString(String linkText,String targetText)
    {
        return String.format(ClickableText,targetText,linkText);
    }

    public static String setClickableString(String linkAndTarget)
    {
        return String.format(ClickableText,linkAndTarget ,linkAndTarget);
    }

    public static Spanned setClickable(String linkAndTarget)
    {
        return setClickable(linkAndTarget,linkAndTarget);
    }

    public static Spannable setOnClickListener(Spanned text,OnTextClickListener listener,int color)
    {
        // Copying into a builder leaves the input unchanged.
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        URLSpan[] targetURLSpans = spannable.getSpans(0,spannable.length(),URLSpan.class);
        for (URLSpan url:targetURLSpans)
        {
            spannable.removeSpan(url);
            NoLineClickSpan newSpan = new NoLineClickSpan(url.getURL(), listener,color);
            // Start, end and flags are read from the original text because the span was just
            // removed from the builder, which no longer reports its position.
            spannable.setSpan(newSpan, text.getSpanStart(url),
                    text.getSpanEnd(url), text.getSpanFlags(url));
        }
        return spannable;
    }


    /**
     * The stored text is the replaced URLSpan's URL, and it is passed back on click.
     */
    private static class NoLineClickSpan extends ClickableSpan {
        String text;
        int color;

        OnTextClickListener listener;
        /**
         * The two-argument form defaults the color to blue.
         */
        public NoLineClickSpan(String text,OnTextClickListener l)
        {
            this(text,l, Color.BLUE);
        }
        public NoLineClickSpan(String text,OnTextClickListener l,int color) {
            this.text = text;
            listener=l;
            this.color = color;

        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
            ds.setFakeBoldText(true);
        }

        @Override
        public void onClick(View widget) {
            // With a null listener a click does nothing.
            if (listener != null) {
                listener.onClick(widget,text);
            }
        }
    }

    public interface OnTextClickListener
    {
        public void onClick(View widget,String text);
    }

    /**
     * Each 0–255 channel is padded to two hex digits, e.g. 0x0A0B0C gives "0a", "0b", "0c", joined
     * as "0a0b0c".
     */
    private static String hexColorToString(int color)
    {
        String red = formatHexString(Integer.toHexString(Color.red(color)));
        String green = formatHexString(Integer.toHexString(Color.green(color)));
        String blue = formatHexString(Integer.toHexString(Color.blue(color)));
        return red+green+blue;
    }
    private static String formatHexString(String str)
    {
        if (str.length()==1)
            return "0"+str;
        return str;
    }
}
