/*
 * Shows one album's contents. It reads an AlbumBean and a UserBean from the launching intent,
 * titles the action bar with the album title, and hosts a FragmentAlbumNpp built from both beans
 * in R.id.container. The back arrow only calls onBackPressed.
 */
package com.obrozo.ziyoufang.niupp.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.user.FragmentAlbumNpp;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.beans.AlbumBean;
import com.obrozo.ziyoufang.utils.beans.UserBean;

public class ActivityAlbumNpp extends BaseActivity {

     private AlbumBean albumBean;
     private UserBean userBean;

     @Override
     public String getActivityName() {
       return "ActivityAlbumNpp";
     }

     @Override
     protected void onCreate(Bundle savedInstance) {
          super.onCreate(savedInstance);
          // Fresco is initialized before setContentView, because Fresco must be set up before any
          // of its views in the layout are inflated.
          Fresco.initialize(this);
          setContentView(R.layout.activity_album_npp);

          Intent intent = getIntent();
          if (intent != null) {
               albumBean = intent.getParcelableExtra(AlbumBean.getBeanKey());
               userBean = intent.getParcelableExtra(UserBean.getBeanKey());
          }

          setLeftImageVisible(true);
          setLeftOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                 onBackPressed();
               }
          });

          // Without the extras, both beans stay null. The title is then null and the fragment
          // receives the nulls as they are.
          setCenterText(albumBean != null ? albumBean.getTitle() : null);

          FragmentAlbumNpp fragmentAlbumNpp = FragmentAlbumNpp.newInstance(albumBean, userBean);
          getFragmentManager().beginTransaction()
                          .add(R.id.container, fragmentAlbumNpp).commit();
     }
}
