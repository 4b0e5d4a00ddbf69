/*
 * Lists the followers of one user in a FragmentFans hosted in R.id.container. The user id and
 * nickname come from the intent. The title reads as the viewer's own fans when no nickname is
 * given, and as the named person's fans otherwise.
 */
package com.obrozo.ziyoufang.niupp.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.Relation.FragmentFans;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.other.Settings;

public class ActivityFans extends BaseActivity {

     @Override
     public String getActivityName() {
       return "ActivityFans";
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          Fresco.initialize(this);
          setContentView(R.layout.activity_fans_people);

          Intent intent = getIntent();
          long userId = intent.getLongExtra("userId", 0L);
          // 0 is the getLongExtra default, so a missing or zero userId falls back to the signed-in
          // user's id from Settings.
          if (userId == 0L) {
               userId = Settings.getUserInfo().getUserId();
          }
          String nickname = intent.getStringExtra("nickname");

          setLeftImageVisible(true);
          // A null or empty nickname picks the own-list title. Otherwise the nickname fills the
          // person_fans format string.
          if (nickname == null || nickname.isEmpty()) {
               setCenterText(getString(R.string.my_fans));
          } else {
               setCenterText(String.format(getString(R.string.person_fans), nickname));
          }

          setLeftOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                 onBackPressed();
               }
          });

          FragmentFans fragmentFans = FragmentFans.newInstance(userId);
          getFragmentManager().beginTransaction().add(R.id.container, fragmentFans).commit();
     }
}
