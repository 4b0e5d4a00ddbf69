/*
 * Animates a scrolling wave, drawn as a closed quadratic path, whose height follows a level fed in
 * through setLevel. onMeasure builds the point list once the view has a real height. A
 * java.util.Timer then fires MyTimerTask every 10 ms, and the task posts a message to
 * updateHandler while running is set. The handler shifts every point right by SPEED; once the
 * shift reaches one wave width, it calls resetPoints and gives the leftmost wave a new amplitude.
 * onDraw turns the points into the path, and release cancels the timer and drops the list, after
 * which drawing and updates stop.
 */
package com.obrozo.ziyoufang.view.anim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrozo.ziyoufang.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 音波动画实现
 */
public class AudioView extends ImageView {

    private static final String TAG = "audio view";
    private int mViewWidth;
    private int mViewHeight;

    /**
     * 波浪数量
     */
    private int waveNum = 1;

    private Paint mPaint;
    /**
     * Alternating points: even indices are path endpoints on the curve, and odd indices are quadTo
     * control points.
     */
    private List<Point> mPointsList;
    /**
     * Only one task is kept, because start cancels the previous one before scheduling a new one.
     */
    private MyTimerTask mTask;
    private Timer timer;

    /**
     * 波浪平移的速度
     */
    public static final float SPEED = 2.5f;

    /**
     * 波浪的平移距离
     */
    private float mMoveLen;

    /**
     * 多余的两个控制基准点
     */
    private Point oldP;

    /**
     * 波浪的宽度 *
     */
    private float mWaveWidth;

    /**
     * 波浪的高度
     */
    private float mWaveHeight;

    /**
     * 基准线
     */
    private float mLevelLine;

    private Path mWavePath;

    /**
     * 是否开始
     */
    private boolean running = false;

    /**
     * 分贝变化的高度
     */
    private float offsetLevel = 0.0f;

    /**
     * 作为判断是否运行动画的条件
     */
    private boolean isMeasured = false;

    /**
     * 基准线 左边
     */
    private float mLeftSide;

    public AudioView(Context context) {
        this(context, null);
    }

    public AudioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        mPointsList = new ArrayList<Point>();
        timer = new Timer();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        Paint.Style paintStyle = Paint.Style.FILL;
        int color = Color.WHITE;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioView);
            int paintStyleInt = a.getInt(R.styleable.AudioView_paintStyle, 0);
            // The paintStyle attribute is an index into Paint.Style.values(), and its default 0 is
            // FILL.
            paintStyle = Paint.Style.values()[paintStyleInt];
            color = a.getColor(R.styleable.AudioView_paintColor, Color.WHITE);
            a.recycle();

        }

        //默认填充
        mPaint.setStyle(paintStyle);

        //颜色默认白色
        mPaint.setColor(color);
        mWavePath = new Path();

    }

    /**
     * 设置波浪的高度 （分贝大小）
     *
     * @param l 0--100
     */
    public void setLevel(int l) {
        if (l > 100) {
            l = 100;
        }
        if (l < 0) {
            l = 0;
        }
        // The offset is at most half the height: with height 100 and level 60 it is 30. Before
        // measuring, mViewHeight is 0, so the level has no effect. The value is only read when a
        // wave wraps and is then cleared, so only the latest call before each wrap counts.
        offsetLevel = (mViewHeight * l) / 200.0f;
    }

    /**
     * 开始
     */
    public void startWave() {
        // Before the first measure, running stays false but the task is still scheduled; onMeasure
        // sets running once the height is known, and messages begin then.
        if (isMeasured) {
            running = true;
        }
        start();

    }

    /**
     * 暂停
     */
    public void pause() {
        // Stops message posting only; the timer keeps firing and the points keep their positions.
        running = false;
    }

    /**
     * 恢复
     */
    public void resume() {
        running = true;
    }

    public void startOrResume() {
        // A non-null task means the timer was started before, so only running needs to be set.
        if (mTask != null) {
            resume();
        } else {
            startWave();
        }
    }

    /**
     * 释放
     */
    public void release() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mPointsList != null) {
            mPointsList.clear();
        }
        mPointsList = null;
    }

    /**
     * 设置颜色
     *
     * @param color
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * 设置样式
     *
     * @param style
     */
    public void setStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }

    /**
     * 每10毫秒刷新一次
     */
    private void start() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        mTask = new MyTimerTask(updateHandler);
        // Zero delay and a 10 ms period; the task runs on the timer's own thread, not on the UI
        // thread.
        timer.schedule(mTask, 0, 10);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();
        // Setup runs only once, on the first pass with a height above 1 pixel, so later measures
        // with a new size keep the old points.
        if (!isMeasured && measuredHeight > 1) {
            running = true;
            isMeasured = true;
            mViewHeight = measuredHeight;
            mViewWidth = getMeasuredWidth();
            mLevelLine = mViewHeight * 0.5f;
            mWaveHeight = 0.1f;
            mWaveWidth = mViewWidth * waveNum;
            mLeftSide = -mWaveWidth;

            // 计算坐标系数据
            for (int i = 0; i < Math.round(waveNum * 2) * 4 + 1; i++) {
                float x, y;
                // With waveNum 1 this makes 9 points spaced a quarter wave apart: for width 200, x
                // runs -200, -150, … 200, all on the level line, so the wave starts flat.
                x = (mWaveWidth / 4f) * i - mWaveWidth;
                y = mLevelLine;
                mPointsList.add(new Point(x, y));

            }
            oldP = new Point(0f, 0f);
            oldP.setX(mPointsList.get(0).getX());
            oldP.setY(mPointsList.get(1).getX());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // release() nulls the list, so a redraw after it draws no wave.
        if (mPointsList == null) {
            return;
        }
        mWavePath.reset();
        int i = 0;
        mWavePath.moveTo(mPointsList.get(0).getX(), mPointsList.get(0).getY());
        // Each quadTo consumes one control point and one endpoint, so i ends at the last even
        // index (8 with nine points).
        for (i = 0; i < mPointsList.size() - 2; i = i + 2) {
            mWavePath.quadTo(mPointsList.get(i + 1).getX(), mPointsList.get(i + 1)
                            .getY(), mPointsList.get(i + 2).getX(),
                    mPointsList.get(i + 2).getY());

        }
        // Drops to the bottom edge and runs back along it to x 0, closing the area under the curve
        // so that FILL paints it.
        mWavePath.lineTo(mPointsList.get(i).getX(), mViewHeight);
        mWavePath.lineTo(0, mViewHeight);
        mWavePath.close();
        canvas.drawPath(mWavePath, mPaint);

    }

    /**
     * Created with no Looper argument, so it handles messages on the thread that constructed the
     * view.
     */
    Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            mMoveLen += SPEED;
            if (mPointsList == null) {
                return;
            }
            // Every point moves right 2.5 px per tick, so for a 200 px wave the wrap below comes
            // after 80 ticks.
            for (int i = 0; i < mPointsList.size(); i++) {
                mPointsList.get(i).setX(
                        mPointsList.get(i).getX() + SPEED);
            }
            if (mMoveLen >= mWaveWidth) {

                //将各个波浪位置恢复
                resetPoints();
            }
            // Point 1 keeps its side of the level line (the line itself counts with the smaller-y
            // side) and point 3 goes to the other side, both offset by the latest level.
            // offsetLevel is then cleared, so a level must be set again for each wave.
            if (mMoveLen >= mWaveWidth) {

                //根据剩余的两个位置， 确定其位置
                Point p = mPointsList.get(1);
                Point oldp = mPointsList.get(3);


                float tempY = p.getY();
                float up = mLevelLine + offsetLevel;
                float down = mLevelLine - offsetLevel;
                if (tempY > mLevelLine) {
                    p.setY(up);
                    oldp.setY(down);
                } else {
                    p.setY(down);
                    oldp.setY(up);
                }
                offsetLevel = 0.0f;

                mMoveLen = 0;

            }
            invalidate();

        }
    };

    /**
     * 恢复各个波浪位置
     */
    private void resetPoints() {


        // With waveNum 1, i = 2 copies points 0–4 onto points 4–8, moving the first wave's shape
        // into the second slot, and then i = 1 shifts points 0–3 left by one wave width. The copy
        // must come before the shift. After 80 ticks of 2.5 px at width 200, this puts every x
        // back where onMeasure placed it.
        for (int i = waveNum + 1; i > 0; i--) {
            if (i > 1) {
                // Counting down writes the higher indices first, so point 4 is still read as a
                // source before it is overwritten.
                for (int j = i * 4; j >= (i - 1) * 4; j--) {
                    Point p1 = mPointsList.get(j);
                    Point p2 = mPointsList.get(j - 4);
                    p1.setX(p2.getX());
                    p1.setY(p2.getY());
                }
                //后面波浪的点取前一个波浪对应点的坐标
            } else if (i == 1) {

                //如果是第一个，那么不需要从其他坐标进行设置
                for (int j = 3; j >= 0; j--) {
                    Point p = mPointsList.get(j);
                    p.setX(p.getX() + mLeftSide);
                }
            }

        }
    }

    /**
     * Mutable coordinate pair that the handler and resetPoints change in place.
     */
    class Point {

        private float x, y;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "[" + x + "," + y + "]";
        }

    }

    /**
     * 平移任务
     */
    class MyTimerTask extends TimerTask {

        Handler handler;

        public MyTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // run executes on the Timer thread, and posting a message hands the point updates to
            // updateHandler's thread; while the view is paused, ticks are skipped rather than
            // queued.
            if (running) {
                handler.sendMessage(handler.obtainMessage());
            }

        }

    }

}
