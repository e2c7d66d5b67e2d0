/*
 * Provides a reminder editor panel that holds one moment as separate year, month, day, hour and
 * minute fields. updateDisplay splits a millisecond time into those fields, sets the switch and
 * wires the save and cancel buttons. onDateSet and onTimeSet take picker results from outside,
 * overwrite the fields and refresh the labels. getTime rebuilds the millisecond value, and every
 * display or check goes through a fresh Calendar built from the fields.
 */
package note.colornote.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import note.colornote.R;

public class SetReminderView extends RelativeLayout{

    public TextView mDate,mTime,mDatePassedAlert;
    public View mSave,mCancel;
    public Switch mOnOff;
    public int mDay;
    /**
     * mMonth is zero-based as in Calendar.MONTH and DatePicker, so 0 means January.
     */
    public int mMonth,mYear,mHour,mMinute;



    public SetReminderView(Context context, AttributeSet attr) {
        super(context, attr);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }


    void init() {
        mOnOff = findViewById(R.id.on_off);
        mTime = findViewById(R.id.time);
        mDate = findViewById(R.id.date);
        mDatePassedAlert = findViewById(R.id.date_passed);
        mSave = findViewById(R.id.save);
        mCancel = findViewById(R.id.cancel);

    }

    /**
     * Must follow inflation, since it uses views found in init. Example: a time of 14:07:30 in
     * March gives mMonth 2, mHour 14 and mMinute 7, and the 30 seconds are dropped.
     */
    public void updateDisplay(long time,boolean checked){

        mOnOff.setChecked(checked);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mMonth = cal.get(Calendar.MONTH);
        mYear = cal.get(Calendar.YEAR);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        mSave.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        returnResult();
                    }
                });
        mCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        updateDate();
        updateTime();




    }




    void returnResult() {
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, this.mMonth, mDay, mHour, mMinute);
        cal.set(Calendar.SECOND, 0);

        long time = cal.getTimeInMillis();
        Intent i = new Intent();
        i.putExtra("enabled", this.mOnOff.isChecked());
        i.putExtra("time", time);
    }

    public long getTime(){
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance starts at the current moment and set leaves the milliseconds alone,
        // so only the seconds are zeroed and the result keeps the current 0 to 999 ms.
        cal.set(mYear, mMonth, mDay, mHour, mMinute);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
        mYear = year;
        mMonth = month;
        mDay = dayOfMonth;
        updateDate();
    }

    public void onTimeSet(TimePicker picker, int hour, int minute) {
        mHour = hour;
        mMinute = minute;
        updateTime();
        // updateTime does not check for a past time, so the alert is refreshed here; onDateSet
        // gets the same check through updateDate.
        if (isDatePassed())
            mDatePassedAlert.setVisibility(View.VISIBLE);
        else
            mDatePassedAlert.setVisibility(View.GONE);
    }

    private void updateDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(this.mYear, this.mMonth, mDay, mHour, mMinute);
        Date date = cal.getTime();
        // The default locale supplies the month abbreviation; the two-digit day follows and the
        // year is appended after a space.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd");
        mDate.setText(format.format(date) + " " + this.mYear);
        if (isDatePassed())
            mDatePassedAlert.setVisibility(View.VISIBLE);
        else
            mDatePassedAlert.setVisibility(View.GONE);
    }

    private void updateTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth, mDay, mHour, mMinute);
        Date dateSource = cal.getTime();
        // This is 12-hour format, so mHour 14 with mMinute 7 shows as 2:07 PM in an English
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("h:mm a");
        mTime.setText(format.format(dateSource));
    }

    private boolean isDatePassed() {
        Calendar cal = Calendar.getInstance();
        // The seconds and milliseconds are not set and keep the current values, so a reminder set
        // to the current minute already counts as passed.
        cal.set(mYear, mMonth, mDay, mHour, mMinute);
        return cal.getTimeInMillis() < System.currentTimeMillis();
    }
}
