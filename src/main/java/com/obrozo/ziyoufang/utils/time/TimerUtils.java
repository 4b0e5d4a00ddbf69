/*
 * Counts up on a java.util.Timer, keeping mTime as elapsed ticks of mPeriod milliseconds. start
 * schedules a CountTask that, while running is true, increments the count on each run. It then
 * reports the elapsed milliseconds to the Listener, and shows the formatted seconds on a TimeView
 * on ticks that land on a multiple of mDoPeriod. pause and resume only flip running, while clear
 * cancels the timer and drops it.
 */
package com.obrozo.ziyoufang.utils.time;

import com.obrozo.ziyoufang.utils.TimeView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtils {
    private long mTime;
    private Timer timer;
    private CountTask task;
    private boolean running;
    private TimeView mView;
    private int mPeriod = 1000;
    private int mDoPeriod = 1000;
    private int mDelay;
    private Listener listener;

    private static final int Second = 1000;

    public TimerUtils() {
        this(Second);
    }

    public TimerUtils(int period) {
        this(period, 0);
    }

    public TimerUtils(int period, int delay) {
        mDelay = delay;
        mPeriod = period;
    }

    public void setTimeView(TimeView view) {
        mView = view;
    }

    public void setDoPeriod(int doPeriod) {
        mDoPeriod = doPeriod;
    }


    public void start() {
        // mTime is not reset here, so start after clear continues from the last count unless
        // setTime is called first. A Timer left from a pause is cancelled first, so only one
        // task counts.
        if (!running) {
            running = true;
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            task = new CountTask();
            timer.schedule(task, mDelay, mPeriod);

        }
    }


    /**
     * 恢复计时
     */
    public void resume() {
        running = true;
    }

    /**
     * 暂停计时
     */
    public void pause() {
        running = false;
    }

    /**
     * 根据计时对象的计时速度设置时间（慎用）
     *
     * @param second 正的Int数
     */
    public void setTime(int second) {
        // For example, setTime(90) at the default 1000 ms period gives 90 ticks, so counting
        // continues from 90 seconds.
        mTime = second * Second / mPeriod;
    }

    /**
     * 根据计时对象的计时速度设置时间（慎用）
     *
     * @param millSecond 正的long数
     */
    public void setTime(long millSecond) {
        mTime = millSecond / mPeriod;
    }

    /**
     * 格式化已计时间
     *
     * @return 格式化后的时间
     */
    public String formatCountTime() {
        return TimeUtils.format(mTime * mPeriod / Second);
    }

    /**
     * @return 已计时间 (秒)
     */
    public int getSecond() {
        return (int) (mTime * mPeriod / Second);
    }

    /**
     * @return 已计时间 (毫秒)
     */
    public long getMillSecond() {
        return mTime * mPeriod;
    }

    /**
     * 清除计时器
     */
    public void clear() {
        running = false;
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        task = null;
        timer = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * This runs on the Timer's own thread, so the listener and the TimeView are called from there.
     */
    private class CountTask extends TimerTask {
        @Override
        public void run() {

            if (!running) {
                return;
            }
            // The count is incremented before reporting, so the first run from a count of 0
            // reports mPeriod milliseconds, such as 1000.
            mTime++;
            if (listener != null) {
                listener.onTime(mTime * mPeriod);
            }

            // For example, mPeriod 250 with mDoPeriod 1000 updates the view on every fourth tick,
            // at 1, 2, 3 seconds and so on.
            if ((mTime * mPeriod) % mDoPeriod == 0) {
                if (mView != null && running) {
                    mView.showTime(TimeUtils.format(mTime * mPeriod / Second));
                }
            }
        }
    }

    public interface Listener {
        void onTime(long millSeconds);
    }

}
