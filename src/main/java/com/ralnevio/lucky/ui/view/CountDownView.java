/*
 * Shows a countdown as optional hour, minute, second and hundredth-of-a-second blocks and reports
 * when it reaches zero. start hands the remaining time to a CountDownTimer that ticks every 10 ms.
 * Each tick and the finish post the time left through uiHandler, which stores it in mFutureTime,
 * fires the finished callback at zero and redraws the digits with updateUI. stop cancels the timer
 * and posts zero, so it also ends in the finished callback. The remaining time and the running
 * flag can be saved to a Bundle and restored from it, which restarts a countdown that was running.
 */
package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.utils.RLog;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CountDownView extends RelativeLayout {
    // Timer Constants
    private static final long HOUR = 1000 * 60 * 60;
    /**
     * Both fields are static and so shared by every instance; the UTC calendar only splits a
     * duration into minute, second and millisecond fields, with no time-zone offset added.
     */
    private static final Calendar mTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private static final DecimalFormat mFormatter = new DecimalFormat("00");
    private TextView mHours;
    private TextView mMinutes;
    private TextView mSeconds;
    private TextView mMilliseconds;
    private View mHourLayout;
    private Intent mTimerIntent;
    private boolean mIsTimerRunning = false;
    private CountDownTimer mTimer;
    /**
     * Milliseconds left, not a clock time: start passes it straight to the timer as its duration,
     * and each tick overwrites it.
     */
    private long mFutureTime;

    private OnCountDownFinishedListener mCountDownFinishedListener;

    public interface OnCountDownFinishedListener {
        void onCountDownFinished();
    }

    public void setOnCountDownFinishedListener(OnCountDownFinishedListener countDownFinishedListener) {
        mCountDownFinishedListener = countDownFinishedListener;
    }

    /**
     * Runs on the handler's thread when zero arrives, and directly when a stopped timer is
     * restored.
     */
    private void onCountDownFinished() {
        RLog.d("callback  ");
        mIsTimerRunning = false;
        if (mCountDownFinishedListener != null) {
            mCountDownFinishedListener.onCountDownFinished();
        }
    }

    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        LayoutInflater.from(context).inflate(
                R.layout.countdownview_main, this, true);
        final TypedArray values = context.obtainStyledAttributes(attrs,
                R.styleable.CountDownView);

        // number color
        int numColor = values.getColor(R.styleable.CountDownView_digitColor,
                Color.BLACK);
        // unit color

        int unitColor = values.getColor(R.styleable.CountDownView_digitLabelColor,
                Color.BLACK);

        // text size of numbers
        int size = (int) values.getDimension(R.styleable.CountDownView_digitSize, 23);

        // background of number
        int bg = values.getResourceId(R.styleable.CountDownView_digitTile,
                R.drawable.bg_countdown_number_transparent);

        // getDimension returns pixels while setTextSize takes sp, so dividing by density gives a
        // density-independent size; the default of 23 px at density 2 becomes 11.
        size = (int) (size / dm.density);

        RLog.d("text size " + size);

        // display hours
        if (values.getBoolean(R.styleable.CountDownView_countHours, true)) {
            // Each block is inflated from its stub only when its attribute is true (all default to
            // true); a skipped block leaves its fields null, which updateUI checks before use.
            mHourLayout = ((ViewStub) findViewById(R.id.hours_stub)).inflate();
            mHours = (TextView) mHourLayout.findViewById(R.id.hours);
            TextView unit = (TextView)mHourLayout.findViewById(R.id.hours_unit);
            unit.setTextColor(unitColor);
            mHours.setTextColor(numColor);
            mHours.setTextSize(size);
            mHours.setBackgroundResource(bg);
        }
        // display minutes
        if (values.getBoolean(R.styleable.CountDownView_countMinutes, true)) {
            View minLayout = ((ViewStub) findViewById(R.id.minutes_stub))
                    .inflate();

            mMinutes = (TextView) minLayout.findViewById(R.id.minutes);

            TextView unit = (TextView)minLayout.findViewById(R.id.minutes_unit);
            unit.setTextColor(unitColor);
            mMinutes.setTextColor(numColor);
            mMinutes.setTextSize(size);
            mMinutes.setBackgroundResource(bg);
        }
        // display seconds
        if (values.getBoolean(R.styleable.CountDownView_countSeconds, true)) {
            View secLayout = ((ViewStub) findViewById(R.id.seconds_stub))
                    .inflate();
            mSeconds = (TextView) secLayout.findViewById(R.id.seconds);
            TextView unit = (TextView)secLayout.findViewById(R.id.seconds_unit);
            unit.setTextColor(unitColor);
            mSeconds.setTextColor(numColor);
            mSeconds.setTextSize(size);
            mSeconds.setBackgroundResource(bg);
        }

        // display milliseconds
        if (values.getBoolean(R.styleable.CountDownView_countTenMillis,
                true)) {
            View milliLayout = ((ViewStub) findViewById(R.id.milliseconds_stub))
                    .inflate();
            // The milliseconds block has no unit label to color.
            mMilliseconds = (TextView) milliLayout
                    .findViewById(R.id.milliseconds);
            mMilliseconds.setTextColor(numColor);
            mMilliseconds.setTextSize(size);
            mMilliseconds.setBackgroundResource(bg);
        }

        // The TypedArray is recycled only after every attribute has been read.
        values.recycle();
    }

    /**
     * Splits the remaining time for display: 3,725,430 ms gives hours 01 from the division,
     * minutes 02, seconds 05, and 430 / 10 = 43 in the hundredths block.
     */
    private void updateUI(long millisInFuture) {
        mTime.setTimeInMillis(millisInFuture);
        // Under one hour the hour block goes GONE; an hour or more shows it again.
        if ((mHours != null) && displayHour(millisInFuture)) {
            mHourLayout.setVisibility(View.VISIBLE);
            mHours.setText(getHour(millisInFuture));
        } else if (mHourLayout != null) {
            mHourLayout.setVisibility(View.GONE);
        }
        if (mMinutes != null) {
            mMinutes.setText(mFormatter.format(mTime.get(Calendar.MINUTE)));
        }
        if (mSeconds != null) {
            mSeconds.setText(mFormatter.format(mTime.get(Calendar.SECOND)));
        }
        if (mMilliseconds != null) {
            mMilliseconds.setText(mFormatter.format(mTime
                    .get(Calendar.MILLISECOND) / 10));
        }
    }

    /**
     * get hour in String, "00" if less than one hour left
     *
     * @param millisInFuture left time to count down in millis seconds
     * @return hour in String
     */
    private CharSequence getHour(long millisInFuture) {
        final String hour;
        if (HOUR > millisInFuture) {
            hour = "00";
        } else {
            // With the formatter capped at two integer digits, 125 hours shows as 25.
            int iHour = (int) (millisInFuture / HOUR);
            hour = mFormatter.format(iHour);
        }
        return hour;
    }

    /**
     * if hour need to be displayed
     */
    private boolean displayHour(long millisInFuture) {
        return millisInFuture >= HOUR;
    }

    /**
     * Starts over each time: a running timer is canceled first, so only one timer posts ticks.
     */
    public void start(long futureTime) {
        mFutureTime = futureTime;
        mIsTimerRunning = true;
        if (mTimer != null) {
            mTimer.cancel();
        }
        // show at most two digits
        mFormatter.setMaximumIntegerDigits(2);

        // Ticks every 10 ms, the step of the hundredths digits.
        mTimer = new ViewCountDownTimer(mFutureTime, 10);
        mTimer.start();
    }

    public void stop() {
        mIsTimerRunning = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        this.clearAnimation();

        // Zero goes through uiHandler, so the display is zeroed and the finished callback fires
        // when that message is handled, not within this call.
        postTime(0L);
    }

    public void reset() {

        stop();
        updateUI(mFutureTime);
    }

    public boolean isTimerRunning() {
        return mIsTimerRunning;
    }

    /**
     * A Handler made without a looper argument uses the looper of the thread that builds the view,
     * so display updates and the finished callback run on that thread.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the boxed long set by postTime.
            mFutureTime = (Long) msg.obj;
            if (mFutureTime == 0) {
                onCountDownFinished();
            }
            updateUI(mFutureTime);
        }
    };

    public void onSaveInstanceState(Bundle state) {

        // The time left is saved whether or not the timer runs, so a running timer counts on
        // from it after the restore.
        state.putLong("currentMillis", mFutureTime);
        state.putBoolean("isTimerRunning", mIsTimerRunning);
    }

    public void onRestoreSavedInstanceState(Bundle inState) {

        // A running timer restarts from the saved time left; a stopped one fires the finished
        // callback instead.
        mIsTimerRunning = inState.getBoolean("isTimerRunning");
        mFutureTime = inState.getLong("currentMillis");

        if (mIsTimerRunning) {
            start(mFutureTime);
        }
        if (!mIsTimerRunning) {
            onCountDownFinished();
        }
    }

    private void postTime(long timeInMillis) {

        // obtainMessage returns a pooled Message already targeted at uiHandler.
        Message m = uiHandler.obtainMessage();
        m.obj = timeInMillis;
        m.sendToTarget();
    }

    private class ViewCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to start() until the
         *                          countdown is done and onFinish() is called.
         * @param countDownInterval The interval along the way to receive onTick(long) callbacks.
         */

        public ViewCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            postTime(0);
            RLog.d("countdown finish ");
            // Clearing the field leaves stop and start nothing to cancel once the countdown has
            // ended.
            mTimer = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Storing the time here as well as in the handler keeps mFutureTime current for
            // onSaveInstanceState before the posted message is handled.
            mFutureTime = millisUntilFinished;
            postTime(mFutureTime);
        }
    }
}
