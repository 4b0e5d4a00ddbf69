package com.obrozo.ziyoufang.fcoretmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obrozo.ziyoufang.fragments.FragmentControl;
import com.obrozo.ziyoufang.fragments.FragmentUser;
import com.obrozo.ziyoufang.fragments.list.Relation.FragmentFans;
import com.obrozo.ziyoufang.fragments.list.user.*;
import com.obrozo.ziyoufang.fragments.list.ppt.FragmentPptFolder;
import com.obrozo.ziyoufang.fragments.play.FragmentPlayWeb;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.other.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FcoreSmokeTest {
    static void pump(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 16) { looper.idleFor(Duration.ofMillis(16)); }
    }

    Activity host(Fragment f) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Fresco.initialize(a);
        FrameLayout root = new FrameLayout(a);
        root.setId(0x7f7f0001);
        a.setContentView(root);
        a.getFragmentManager().beginTransaction().add(0x7f7f0001, f).commit();
        pump(300);
        return a;
    }

    @Test
    public void all() throws Exception {
        Settings.putUserInfo(new SelfBean(new JSONObject("{\"userId\":5,\"nickname\":\"n\",\"headerUrl\":\"http://x/y.png\",\"sex\":1}")));
        String[] names = {"control", "user", "fans", "mynpp", "album", "albumnpp", "collect", "notupload", "folder", "play"};
        for (String n : names) {
            Fragment f;
            switch (n) {
                case "control": f = new FragmentControl(); break;
                case "user": f = new FragmentUser(); break;
                case "fans": f = FragmentFans.newInstance(5); break;
                case "mynpp": f = new FragmentMyNpp(); break;
                case "album": f = FragmentAlbum.newInstance(Settings.getUserInfo()); break;
                case "albumnpp": f = FragmentAlbumNpp.newInstance(null, null); break;
                case "collect": f = new FragmentCollect(); break;
                case "notupload": f = new FragmentNotUpload(); break;
                case "folder": f = FragmentPptFolder.newInstance(null, "main"); break;
                default: FragmentPlayWeb p = new FragmentPlayWeb(); NppBean b = new NppBean(); b.setNppId(3); p.setNpp(b); f = p;
            }
            try {
                host(f);
                View v = f.getView();
                System.out.println("FCORE OK " + n + " view=" + (v == null ? null : v.getClass().getSimpleName()));
            } catch (Throwable t) {
                System.out.println("FCORE FAIL " + n + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
