// Stand-in written for this project (not the share SDK's code): the chooser screen that
// OnekeyShare.show() opens. Being a screen of its own, the sharing screen pauses behind it and
// resumes when a pick closes it.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

public class ChooserActivity extends Activity {
    static final String DIALOG_MODE = "dialogMode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getIntent().getBooleanExtra(DIALOG_MODE, false) ? android.R.style.Theme_Dialog
                : android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        setTitle("Share");
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        if (OnekeyShare.shown != null) {
            OnekeyShare.shown.fill(this, list);
        }
        setContentView(list);
    }
}
