/*
 * Listens for incoming SMS broadcasts, joins the parts of each message and copies the first
 * code-like number into codeText. sendTime gates this: while it is 0 every message is ignored, so
 * setSendTime needs a non-zero value once a code is requested.
 */
package com.obrozo.ziyoufang.niupp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts the code of an incoming verification SMS into the given field. It registers itself on the
 * activity when built; the activity unregisters it in onDestroy. Messages are read only once a
 * code was requested, i.e. after setSendTime.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    // The first run of 6 to 8 digits that is not part of a longer number (such as a phone number).
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6,8}(?!\\d)");

    private final EditText codeText;
    private long sendTime;

    public SmsReceiver(Activity activity, EditText codeText) {
        this.codeText = codeText;
        activity.registerReceiver(this, new IntentFilter(SMS_RECEIVED));
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // "pdus" holds the raw message parts; a broadcast with no extras or no parts is skipped.
        Object[] pdus = intent.getExtras() == null ? null : (Object[]) intent.getExtras().get("pdus");
        if (sendTime == 0 || pdus == null) {
            return;
        }
        // A long message comes as several parts: join their bodies.
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            // "format" tells createFromPdu whether the parts are 3GPP or 3GPP2.
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"));
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        Matcher matcher = CODE.matcher(body);
        if (matcher.find()) {
            codeText.setText(matcher.group());
        }
    }
}
