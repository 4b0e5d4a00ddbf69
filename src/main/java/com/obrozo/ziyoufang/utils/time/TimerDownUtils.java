/*
 * Counts down on a java.util.Timer. mTime holds the remaining ticks, not seconds, where one tick
 * is mPeriod milliseconds. start, restart and a fresh multiplexStart load mStart seconds as ticks.
 * On each run, CountTask may show the remaining seconds on a TimeView, then decrements, and at
 * zero calls the listener and then pauses or clears. pause and resume only flip the running flag
 * that the task checks, so the Timer keeps firing while paused. getMultiplexInstance lazily
 * creates one shared instance for reuse.
 */
package com.obrozo.ziyoufang.utils.time;

import com.obrozo.ziyoufang.utils.TimeView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 倒计时器
 * 变量为秒
 */

public class TimerDownUtils {
    /**
     * The field is volatile so that the double-checked locking in getMultiplexInstance publishes a
     * fully constructed object.
     */
    private volatile static TimerDownUtils multiplexInstance;
    private long mTime;
    private Timer timer;
    private CountTask task;
    private CountDownListener listener;
    private boolean clearWhenTimeUp;
    private boolean running;
    private TimeView mView;
    private int mPeriod = 1000;
    /**
     * Display interval in milliseconds: the time is shown only on ticks where the remaining
     * milliseconds are a multiple of this value.
     */
    private int mDoPeriod = 1000;
    private int mDelay;
    private int mStart;


    public void setTimeView(TimeView view) {
        mView = view;
    }

    private static final int Second = 1000;

    public static TimerDownUtils getMultiplexInstance() {
        if (multiplexInstance == null) {
            synchronized (TimerDownUtils.class) {
                if (multiplexInstance == null) {
                    multiplexInstance = new TimerDownUtils(0);
                }
            }
        }
        return multiplexInstance;
    }

    public TimerDownUtils(int startTime) {
        this(startTime, Second);
    }

    public TimerDownUtils(int startTime, int period) {
        this(startTime, period, 0);
    }

    public TimerDownUtils(int start, int period, int delay) {
        mDelay = delay;
        mPeriod = period;
        mStart = start;
    }

    public void setClearWhenTimeUp(boolean clearWhenTimeUp) {
        this.clearWhenTimeUp = clearWhenTimeUp;
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void setDoPeriod(int doPeriod) {
        mDoPeriod = doPeriod;
    }

    /**
     * 从头开始循环倒计时
     */
    public void start() {
        // A new Timer is scheduled only when not running; a running countdown is left untouched.
        // A Timer left from a pause or a time-up is cancelled first, so only one task counts down.
        if (!running) {
            // Converts seconds to ticks: mStart 10 with mPeriod 500 gives 20. Integer division
            // drops any remainder.
            mTime = mStart * Second / mPeriod;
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
     * 这个方法会重置定时器时间，与start和multiplexStart的不同在于：一个是重新建立定时器，一个是只重置时间，让其依然在timer列表中，一般是定时器未走到0但是需要重设时间并重启定时器的时候使用
     */
    public void restart() {
        // This reuses the task already scheduled, so after clear, when timer and task are null, it
        // sets the count but nothing decrements it.
        mTime = mStart * Second / mPeriod;
        running = true;
    }

    /**
     * 复用上次倒计时开始，一般只能用在单例对象使用
     */
    public void multiplexStart() {
        // A timer is built only when none exists; otherwise mTime is kept and only running is set,
        // so counting continues where it stopped.
        if (timer == null || task == null) {
            mTime = mStart * Second / mPeriod;
            running = true;
            timer = new Timer();
            task = new CountTask();
            timer.schedule(task, mDelay, mPeriod);
        } else {
            if (!running) {
                running=true;
            }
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
        // For example, setTime(3) with mPeriod 500 gives 6 ticks. The product is computed in int
        // before the division.
        mTime = second * Second / mPeriod;
    }

    /**
     * 根据计时对象的计时速度设置时间（慎用）
     *
     * @param millSecond 正的long数
     */
    public void setTime(long millSecond) {
        // The result is truncated to whole ticks: 2500 ms at mPeriod 1000 gives 2.
        mTime = millSecond / mPeriod;
    }

    /**
     * 格式化剩余时间
     *
     * @return 格式化后的时间
     */
    public String formatCountTime() {
        return TimeUtils.format(mTime * mPeriod / Second);
    }

    /**
     * @return 剩余时间 (秒)
     */
    public int getSecond() {
        return (int) (mTime * mPeriod / Second);
    }

    /**
     * @return 剩余时间 (毫秒)
     */
    public long getMillSecond() {
        return mTime * mPeriod;
    }

    /**
     * 清除计时器
     */
    public void clear() {
        running = false;

        // The task and the timer are both cancelled and set to null, so multiplexStart will
        // schedule a fresh pair.
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        task = null;
        timer = null;
        // Clearing the shared instance also drops it, so the next getMultiplexInstance builds a
        // new one. Clearing any other instance leaves the shared one in place.
        if (multiplexInstance == this) {
            multiplexInstance = null;
        }
    }

    /**
     * This runs on the Timer's own thread, so showTime and timeUp are called there, not on the
     * thread that started the countdown.
     */
    private class CountTask extends TimerTask {
        @Override
        public void run() {

            if (!running) {
                return;
            }
            // The value shown is the one from before this tick's decrement. With mPeriod 500 and
            // mDoPeriod 1000, every second tick is shown, so 20 ticks display 10, 9 and so on down
            // to 1.
            if ((mTime * mPeriod) % mDoPeriod == 0) {
                if (mView != null && running) {
                    mView.showTime(mTime * mPeriod / Second + "");
                }
            }
            mTime--;
            if (mTime <= 0) {
                if (listener != null) {
                    listener.timeUp();
                }
                // The shared instance only pauses at zero, which keeps its timer for
                // multiplexStart; other instances pause or clear according to clearWhenTimeUp.
                if (TimerDownUtils.this == multiplexInstance) {
                    pause();
                } else {
                    if (clearWhenTimeUp) {
                        clear();
                    } else {
                        pause();
                    }
                }
            }
        }
    }

    public interface CountDownListener {
        void timeUp();
    }
}
