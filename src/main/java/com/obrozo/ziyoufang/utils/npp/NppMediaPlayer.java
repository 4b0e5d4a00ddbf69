/*
 * Wraps an Android MediaPlayer and keeps a SeekBar in step with it. A Timer fires once a second on
 * its own thread and posts to the Handler, which scales the current position onto the bar's range.
 * It posts only while the player exists, the caller has marked it prepared through setPrepare,
 * playback is started and not paused, and the bar is not being pressed. Buffering updates fill the
 * bar's secondary progress. Callers load a source with playUrl, then use play, pause and resume,
 * and finish with stop, which releases the player and cancels the timer; the isStart and isPause
 * flags these methods set are what gate the timer.
 */
package com.obrozo.ziyoufang.utils.npp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

import com.obrozo.ziyoufang.utils.ActivityString;

import java.util.Timer;
import java.util.TimerTask;

public class NppMediaPlayer implements MediaPlayer.OnBufferingUpdateListener, ActivityString {
    public MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private Timer mTimer = new Timer();
    private boolean isStart = false;
    private boolean isPause = false;
    private boolean prepare = false;
    /**
     * Runs on the Timer's thread, so it never touches the SeekBar progress itself and instead
     * hands off to handler, which runs on the Looper that was current when this object was built.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if(mediaPlayer!=null && prepare) {
                if (isStart && !isPause) {
                    // Skipping the update while the bar is pressed keeps the timer from moving the
                    // thumb under the user's finger.
                    if (seekBar.isPressed()) { // 与timer不同步处理
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }
    };
    Handler handler = new Handler() {
        public void handleMessage(Message msg) { // handle message
            if (mediaPlayer != null) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                if (duration > 0) {
                    // The cast to long comes before the multiply so a long track times a large max
                    // cannot overflow int. For example, max 100, position 30000 ms and duration
                    // 120000 ms give 100 * 30000 / 120000 = 25.
                    long pos = (long) seekBar.getMax() * position / duration;
                    seekBar.setProgress((int) pos);
                }
            }
        }
    };

    private OnPlayerPreparedListener onPlayerPreparedListener;

    /**
     * Any exception while building the player is printed and swallowed, and the timer is scheduled
     * either way.
     */
    public NppMediaPlayer(SeekBar seekBar) {
        this.seekBar = seekBar;
        try {
            mediaPlayer = new MediaPlayer();
            // 设置播放类型
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 设置监听
            mediaPlayer.setOnBufferingUpdateListener(this);

            // The listener field is read when the callback fires, so setOnPlayerPreparedListener
            // may be called after construction.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if(onPlayerPreparedListener != null) {
                        onPlayerPreparedListener.onPrepared(mp);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts at once and repeats every 1000 ms until stop() cancels it.
        mTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * reset returns the player to idle so a new source can be set after an earlier one. prepare
     * blocks until loading ends. Afterwards isPause is true, so the timer posts nothing until play
     * or resume clears it. Failures go to onPrepareFailed; with no listener set they are dropped
     * and the flags stay unchanged.
     */
    public void playUrl(String url) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);// 设置播放文件的路径
            mediaPlayer.prepare();// 装载流媒体中的信息,执行此方法时Prepared is called
            isStart = true;
            isPause = true;
        } catch (Exception e) {
            if(onPlayerPreparedListener != null) {
                onPlayerPreparedListener.onPrepareFailed(e);
            }
        }

    }

    public void play() {
        mediaPlayer.start();
        isStart = true;
        isPause = false;
    }

    public boolean getIsStart() {
        return isStart;
    }

    public boolean getIsPause() {
        return isPause;
    }

    public boolean getPrepare() {
        return prepare;
    }

    /**
     * Nothing in this class sets prepare, so the timer drives the bar only after a caller passes
     * true here.
     */
    public void setPrepare(boolean prepare) {
        this.prepare = prepare;
    }

    public void pause() {
        mediaPlayer.pause();
        isPause = true;
    }

    // 当音乐播放完了，会调用此函数
    public void complete() {
        isPause = true;
    }

    /**
     * Releases the player and sets it to null, and cancels the timer. The handler checks for null,
     * so it stops updating.
     */
    public void stop() {
        mTimer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPause = false;
        isStart = false;
    }

    /**
     * Same effect as play, except that isStart is left as it is.
     */
    public void resume() {
        isPause = false;
        mediaPlayer.start();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mediaPlayer.setOnCompletionListener(onCompletionListener);
    }

    /**
     * Replaces the forwarding listener installed in the constructor, so
     * onPlayerPreparedListener.onPrepared stops being called.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        mediaPlayer.setOnPreparedListener(onPreparedListener);
    }

    public void setOnPlayerPreparedListener(OnPlayerPreparedListener onPlayerPreparedListener) {
        this.onPlayerPreparedListener = onPlayerPreparedListener;
    }

    @Override //seekbar second
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int bufferingProgress) {
        // The buffering percentage of 0 to 100 is scaled onto the bar; with max 1000, 40 percent
        // gives 400.
        seekBar.setSecondaryProgress(seekBar.getMax() * bufferingProgress / 100);
    }

    public interface OnPlayerPreparedListener{
        void onPrepared(MediaPlayer mp);
        void onPrepareFailed(Exception e);
    }
}
