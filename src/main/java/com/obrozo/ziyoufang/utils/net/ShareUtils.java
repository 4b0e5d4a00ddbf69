/*
 * Collects share content through chained setters and shows a one-key share dialog from the
 * ShareSDK onekeyshare library. The image and the share id arrive asynchronously, from an image
 * load and a logging request, so they are used only if they have landed by the time a platform is
 * picked. share fills in a default url and text, then showShare builds the dialog once and reuses
 * it. ShareCallback then fills the parameters per platform: the Wechat platforms get a webpage
 * link, and email and SMS get a rebuilt text. release frees the image and drops the activity.
 */
package com.obrozo.ziyoufang.utils.net;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.NppImageLoader;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareUtils implements ActivityString {
  private Activity activity;
  /**
   * Set by the image load callbacks; null until loading completes, and null again after a failure
   * or cancel.
   */
  private Bitmap image;
  private OnekeyShare oks;
  private String text;
  private String url;
  private String[] textDescribe;
  private String mKey;
  private boolean showKey;
  private boolean showUrl;
  /**
   * Defaults to true, so email and SMS texts include the share text unless this is turned off.
   */
  private boolean showTextInMSM = true;
  private int nppId;
  private boolean html;
  private String title;
  /**
   * Filled from the response to the request sent by setNeedShareId, and appended to url when a
   * platform is picked.
   */
  private String shareId;
  private String moreLable;
  private View.OnClickListener moreClickListener;

  public ShareUtils( Activity activity ) {
    this.activity = activity;
  }

  public ShareUtils setIsHtml( boolean html ) {
    this.html = html;
    return this;
  }

  public ShareUtils setNppId( int nppId ) {
    this.nppId = nppId;
    return this;
  }

  public ShareUtils setImageUrl( String url ) {
    if( url.startsWith( "//s" ) && !url.contains( "http:" ) ) {
      url = "http:" + url;
    }
    // Loading is asynchronous and the method returns at once, so image is attached to a share only
    // if loading finished before the platform was picked.
    NppImageLoader.getInstance().loadImage( url, new ImageLoadingListener() {
      @Override
      public void onLoadingStarted( String imageUri, View view ) {

      }

      @Override
      public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
        image = null;
      }

      @Override
      public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
        image = loadedImage;
      }

      @Override
      public void onLoadingCancelled( String imageUri, View view ) {
        image = null;
      }
    } );
    return this;
  }

  public ShareUtils setKey( String key ) {
    mKey = key;
    return this;
  }

  public ShareUtils setTitle( String title ) {
    this.title = title;
    return this;
  }

  public ShareUtils setText( String text ) {
    this.text = text;
    return this;
  }

  public ShareUtils setUrl( String url ) {
    this.url = url;
    return this;
  }

  /**
   * [0] is put before the url, [1] before the key
   */
  public ShareUtils setTextDescribe( String... text ) {
    textDescribe = text;
    return this;
  }

  public ShareUtils setShowKeyInWeiXin( boolean show ) {
    showKey = show;
    return this;
  }

  public ShareUtils setShowUrlInWeiXin( boolean show ) {
    showUrl = show;
    return this;
  }

  public ShareUtils setShowTextInMSM( boolean show ) {
    showTextInMSM = show;
    return this;
  }

  /**
   * Reads nppId, so setNppId must be called first. With an id of 0 or less, only an error is
   * logged and no request is made.
   */
  public ShareUtils setNeedShareId( boolean need ) {
    if( need ) {
      if( nppId <= 0 ) {
        Log.e( "xfy", "npp id is not valid , npp id:" + nppId );
      } else {
        HashMap<String, String> param = new HashMap<>();
        param.put( "nppId", "" + nppId );
        NIUHttpRequest.post( "http://api.share-app.example/api/npp/logShare", param, new NIUHttpRequest.RequestListener() {

          @Override
          public void requestSuccess( Object obj ) {
            if( obj instanceof JSONObject ) {
              JSONObject jo = ( JSONObject ) obj;
              // A response without shareId leaves the field null. A response that is not a
              // JSONObject leaves it unchanged.
              shareId = jo.optString( "shareId", null );
              return;
            }
          }

          @Override
          public void requestFail( ErrorInfo info ) {
            shareId = null;
          }
        } );
      }
    }
    return this;
  }

  public ShareUtils setMoreLable( String lable, View.OnClickListener listener ) {
    moreLable = lable;
    moreClickListener = listener;
    return this;
  }

  /**
   * Writes url and text into the fields themselves, so a second call on the same object reuses the
   * values built by the first.
   */
  public void share() {
    // init url
    if( url == null ) {
      if( html ) {
        url = ApplicationNiupp.getInstance().getHtmlShareUrl();
      } else {
        url = ApplicationNiupp.getInstance().getImageShareUrl();
      }
      // The application's template is formatted with String.format, so an integer placeholder in
      // it receives nppId.
      url = String.format( url, nppId );
    }
    // init text if user not set text
    if( text == null ) {
      StringBuilder sBuilder = new StringBuilder();
      // Example: with textDescribe {"Link: ", "Key: "}, showUrl true and showKey false, text
      // becomes "Link: " followed by the url. With neither flag set it is the empty string, which
      // onShare does not attach.
      if( showUrl && url != null && textDescribe != null && ( textDescribe.length > 0 && textDescribe[0] != null ) ) {
        sBuilder.append( textDescribe[0] ).append( url );
      }
      if( showKey && mKey != null && textDescribe != null && ( textDescribe.length > 1 && textDescribe[1] != null ) ) {
        sBuilder.append( textDescribe[1] ).append( mKey );
      }
      text = sBuilder.toString();
    }
    showShare( getTitle() );
  }

  /**
   * After release, activity is null, so share and the error toast must not be used again on this
   * object.
   */
  public void release() {
    activity = null;
    if( image != null ) {
      image.recycle();
    }
    image = null;
  }

  // ------------------------private method-----------------------//
  private void showShare( String title ) {
    // The dialog and its ShareCallback are built only on the first call, so the title and the more
    // entry as they were then stay fixed for later calls.
    if( oks == null ) {
      // init
      oks = new OnekeyShare();
      // set callback
      oks.setShareContentCustomizeCallback( new ShareCallback( title ) );
      oks.setDialogMode();
      oks.disableSSOWhenAuthorize();
      // The more entry uses the share_more drawable for both logo states. It is added only when
      // setMoreLable was called before the first show.
      if( moreLable != null ) {
        Bitmap bitmap = BitmapFactory.decodeResource( activity.getResources(), R.drawable.share_more );
        oks.setCustomerLogo( bitmap, bitmap, moreLable, moreClickListener );
      }
    }
    // show share dialog
    oks.show( activity );
  }

  /**
   * Falls back to the share_title string resource when title is null or empty.
   */
  private String getTitle() {
    StringBuilder t = new StringBuilder();
    if( title != null && !title.isEmpty() ) {
      t.append( title );
    } else {
      t.append( activity.getString( R.string.share_title ) );
    }
    return t.toString();
  }

  // ------------------------private class-----------------------//
  private class ShareCallback implements ShareContentCustomizeCallback {
    private String title;

    public ShareCallback( String title ) {
      this.title = title;
    }

    /**
     * Called for each platform the user picks, before sharing, so it sees the image, text and
     * shareId as they are at that moment.
     */
    public void onShare( Platform platform, Platform.ShareParams paramsToShare ) {
      // -------------resolve shareId-------------
      if( shareId != null && !shareId.isEmpty() && !url.contains( "shareId" ) ) {
        url = url + "&shareId=" + shareId;
      }
      // -------------end resolve shareId-------------
      // ---------------------------
      // set if error make a toast
      platform.setPlatformActionListener( new PlatformActionListener() {
        @Override
        public void onError( Platform arg0, int arg1, Throwable arg2 ) {
          ActivityUITool.makeToast( activity, activity.getString( R.string.share_fail ) );
          Map<String, String> params = new HashMap<>();
          params.put( "content", "share error,not crash :\n" + arg2.toString() );
          params.put( "type", "CRASH" );
          params.put( "platform", Settings.getPlatform() );
          params.put( "version", Settings.getVersionName() );
          NIUHttpRequest.post( "http://api.share-app.example/api/user/feedback", params, null );
        }

        @Override
        public void onComplete( Platform arg0, int arg1, HashMap<String, Object> arg2 ) {
          // nothing to do
        }

        @Override
        public void onCancel( Platform arg0, int arg1 ) {
          // nothing to do
        }
      } );

      // ---------------------------
      paramsToShare.setTitle( title );
      // set image
      if( image != null ) {
        paramsToShare.setImageData( image );
      }
      // set text
      if( text != null && !text.isEmpty() ) {
        paramsToShare.setText( text );
      }
      // set url on weixin need
      if( platform.getName().equals( Wechat.NAME ) || platform.getName().equals( WechatFavorite.NAME ) || platform.getName().equals( WechatMoments.NAME ) ) {
        paramsToShare.setShareType( Platform.SHARE_WEBPAGE );
        paramsToShare.setUrl( url );
      } else if( platform.getName().equals( Email.NAME ) || platform.getName().equals( ShortMessage.NAME ) ) {
        int length = 0;
        if( textDescribe != null ) {
          length = textDescribe.length;
        }
        // The whole text is rebuilt for email and SMS. Example: title T, text hi, textDescribe
        // {"Url: ", "Key: "} and key k give "T\nhi\nUrl: <url>\nKey: k".
        StringBuilder sb = new StringBuilder( title ).append( '\n' );
        if( showTextInMSM ) {
          sb.append( text ).append( '\n' );
        }
        // Unlike in share, the url and key lines here ignore showUrl and showKey. They depend only
        // on how many descriptions were given and, for the key, on it being non-empty.
        if( length > 0 ) {
          sb.append( textDescribe[0] ).append( url ).append( '\n' );
        }
        if( length > 1 && mKey != null && !mKey.isEmpty() ) {
          sb.append( textDescribe[1] ).append( mKey );
        }
        paramsToShare.setText( sb.toString() );
      }
    }
  }
}
