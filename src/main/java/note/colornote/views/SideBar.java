/*
 * Navigation drawer that highlights one entry at a time and passes clicks on to outside listeners.
 * mLastClick tracks the highlighted row: each selection path resets its background to trans_ripple
 * and paints the new row light_gray_ripple. Fixed headers go through mClickListener, which then
 * calls mExternalClickListener. Label rows built by addLabels use a separate listener that calls
 * mLabelClickListener, with the label id in the row's tag. onFinishInflate must run first, since
 * it finds the views and sets the starting highlight.
 */
package note.colornote.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import note.colornote.R;
import note.colornote.model.Label;

public class SideBar extends LinearLayout{

    TextView mNotes,mArchive,mReminder,mTrash,mSettings,mCalendar,mRemoveAds,mLabelHeader;
    /**
     * Holds the highlighted row and is non-null after inflation; it may be a fixed header or a
     * label row.
     */
    View mLastClick;
    LinearLayout mLabelsHolder;
    View mLabelRoot;
    View.OnClickListener mExternalClickListener;
    View.OnClickListener mLabelClickListener;
    /**
     * Static, so all instances share one typeface, created from assets on first inflation.
     */
    static Typeface mAppNameFont;

    View.OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // Only the notes, reminders, archive, trash and calendar headers move the highlight.
            // Settings, remove-ads, rate, the label header controls and labels_root leave it as it
            // is, but all of them still reach the external listener.
            switch(view.getId()){

                case R.id.notes_header:
                    mLastClick.setBackgroundResource(R.drawable.trans_ripple);
                    mLastClick = view;
                    mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);
                    break;
                case R.id.reminders_header:
                    mLastClick.setBackgroundResource(R.drawable.trans_ripple);
                    mLastClick = view;
                    mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);
                    break;
                case R.id.archive_header:
                    mLastClick.setBackgroundResource(R.drawable.trans_ripple);
                    mLastClick = view;
                    mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);
                    break;
                case R.id.trash_header : mLastClick.setBackgroundResource(R.drawable.trans_ripple);
                    mLastClick = view;
                    mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);
                    break;
                case R.id.calendar_header:
                    mLastClick.setBackgroundResource(R.drawable.trans_ripple);
                    mLastClick = view;
                    mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);
                    break;

                case R.id.labels_root:
                    break;

            }

            if(mExternalClickListener!=null){
                // The clicked view is passed as is, so the outside listener tells entries apart by
                // getId.
                mExternalClickListener.onClick(view);
            }
        }
    };


    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mNotes = findViewById(R.id.notes_header);
        // Starting at the notes row gives the first selection a row whose background it can reset.
        mLastClick = mNotes;
        mNotes.setOnClickListener(mClickListener);

        mArchive = findViewById(R.id.archive_header);
        mArchive.setOnClickListener(mClickListener);

        mTrash = findViewById(R.id.trash_header);
        mTrash.setOnClickListener(mClickListener);

        mLabelRoot = findViewById(R.id.labels_root);
        mLabelRoot.setOnClickListener(mClickListener);

        mCalendar = findViewById(R.id.calendar_header);
        mCalendar.setOnClickListener(mClickListener);

        mSettings = findViewById(R.id.settings_header);
        mSettings.setOnClickListener(mClickListener);

        mReminder = findViewById(R.id.reminders_header);
        mReminder.setOnClickListener(mClickListener);

        mRemoveAds = findViewById(R.id.iap_remove_ads);
        mRemoveAds.setOnClickListener(mClickListener);


        mLabelsHolder = findViewById(R.id.labels_holder);

        findViewById(R.id.labels_header_edit).setOnClickListener(mClickListener);
        findViewById(R.id.arrow_indicator).setOnClickListener(mClickListener);
        findViewById(R.id.labels_header).setOnClickListener(mClickListener);
        findViewById(R.id.rate_header).setOnClickListener(mClickListener);

        TextView appName = findViewById(R.id.app_name_side);
        // The typeface is loaded once and kept apart from TopBar's, which uses another face.
        if (mAppNameFont == null) {
            mAppNameFont = Typeface.createFromAsset(getContext().getAssets(), "Dosis-SemiBold.otf");
        }
        appName.setTypeface(mAppNameFont);
    }

    /**
     * Same steps as onNotesSelected: the highlight goes back to the notes row.
     */
    public void reset(){
        mLastClick.setBackgroundResource(R.drawable.trans_ripple);
        mLastClick= mNotes;
        mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);

    }

    public void setClickListener(View.OnClickListener clickListener){
        mExternalClickListener = clickListener;

    }

    public void onNotesSelected(){
        mLastClick.setBackgroundResource(R.drawable.trans_ripple);
        mLastClick = mNotes;
        mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);

    }

    public void onCalendarSelected(){
        mLastClick.setBackgroundResource(R.drawable.trans_ripple);
        // Lets outside code move the highlight to the calendar row without a click, for example
        // after switching screens elsewhere.
        mLastClick = mCalendar;
        mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);

    }

    /**
     * Replaces all label rows each time; an empty list just clears the holder. The listener is
     * kept in a field and is read at click time, so the most recent call's listener handles every
     * row.
     */
    public void addLabels(ArrayList<Label> labels,View.OnClickListener listener){

        mLabelsHolder.removeAllViews();
        mLabelClickListener = listener;
        int size = labels.size();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One listener is shared by every label row; it moves the highlight to the clicked row
        // before forwarding, like the fixed headers.
        View.OnClickListener labelListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                mLastClick.setBackgroundResource(R.drawable.trans_ripple);
                mLastClick = view;
                mLastClick.setBackgroundResource(R.drawable.light_gray_ripple);

                if(mLabelClickListener!=null)
                    mLabelClickListener.onClick(view);
            }
        };

        for(int i=0;i<size;i++){

            // Inflating with a null parent drops the root's layout_ attributes, so addView gives
            // the row default LinearLayout parameters.
            View labelView = inflater.inflate(R.layout.label_item,null);

            Label l = labels.get(i);
            TextView labelName = labelView.findViewById(R.id.name);
            labelName.setText(l.mName);
            // The tag holds the label's id, which the label listener can read from the clicked
            // view.
            labelView.setTag(l.mId);

            mLabelsHolder.addView(labelView);
            labelView.setOnClickListener(labelListener);


        }

    }

    public void removeLabels(){
        // Only the label rows are removed; the fixed headers and the listeners stay as set.
        mLabelsHolder.removeAllViews();
    }

}
