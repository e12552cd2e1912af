/*
 * Spinner view that redraws on a timer. A one-thread scheduled executor runs refreshJob, which,
 * while the view is attached and visible, messages a Handler that calls invalidate. Each draw
 * advances the rotation by 30 degrees and paints the shared bitmap centered. The scheduler starts
 * on attach at 50 ms and when the view becomes visible at 30 ms. It is shut down on detach or when
 * the view becomes GONE.
 */
package com.selrolin.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.selrolin.android.view.AlphaTaxiApplication;
import com.selrolin.android.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.cysalix.android.common.helper.Logger;

public class LoadingView extends View {

    /**
     * Decoded once, at class load, through the application context, and shared by all instances.
     */
    private static Bitmap LOADING_CIRCLE = BitmapFactory.decodeResource(AlphaTaxiApplication.getContext().getResources(),
            R.drawable.loading_indic);

    private ScheduledExecutorService scheduler;
    /**
     * Rotation in degrees, kept between 0 and 330 in steps of 30.
     */
    private int angle = 0;
    private final String TAG = "LoaderView";
    /**
     * Written on the UI thread and read by refreshJob on the scheduler thread.
     */
    boolean isAttachedToWindow = false;


    public LoadingView(final Context context) {
        super(context);
    }

    public LoadingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        scheduler =
                Executors.newScheduledThreadPool(1);
        // At 50 ms per tick and 30 degrees per draw, a full turn takes 12 ticks, about 600 ms.
        scheduler.scheduleAtFixedRate(refreshJob, 0, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
        // Cancel Job that draw the view
        if (null != scheduler) {
            // Shutdown stops further runs. Nulling the field lets onVisibilityChanged start a new
            // scheduler.
            scheduler.shutdown();
            scheduler = null;
        }
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only GONE stops the timer. INVISIBLE leaves it running, but refreshJob sends nothing.
        if (visibility == GONE && null != scheduler) {
            scheduler.shutdown();
            scheduler = null;
        }
        else if (visibility == VISIBLE && null == scheduler) {
            scheduler =
                    Executors.newScheduledThreadPool(1);
            // This path ticks every 30 ms, so a full turn takes about 360 ms.
            scheduler.scheduleAtFixedRate(refreshJob, 0, 30, TimeUnit.MILLISECONDS);
        }
    }



    // Runs on the scheduler thread; asks the UI thread to redraw the view
    private Runnable refreshJob = () -> {
        try {
            if (isAttachedToWindow && getVisibility() == VISIBLE) {
                this.handler.sendEmptyMessage(0);
            }
        } catch (final Exception e) {
            Logger.instance().v(TAG, "Scheduler-Exc " + e, false);
            e.printStackTrace();
        }
    };

    /**
     * invalidate must run on the UI thread. This handler is created with the view, so it uses the
     * looper of the constructing thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            invalidate();
        }
    };

    @Override
    public int getMinimumHeight() {
        return LOADING_CIRCLE.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return LOADING_CIRCLE.getWidth();
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.save();
        angle += 30;
        // Wraps the angle, for example 330 + 30 = 360 becomes 0.
        angle = (angle >= 360) ? (angle % 360) : angle;
        canvas.rotate(angle, canvas.getWidth() / 2, canvas.getHeight() / 2);
        // Centers the bitmap: a 200 px canvas and a 100 px bitmap give an offset of 50.
        canvas.drawBitmap(LOADING_CIRCLE, (canvas.getWidth() - LOADING_CIRCLE.getWidth()) / 2,
                (canvas.getHeight() - LOADING_CIRCLE.getHeight()) / 2, null);
        // Undoes the rotation so later drawing on the canvas is not rotated.
        canvas.restore();
    }
}
