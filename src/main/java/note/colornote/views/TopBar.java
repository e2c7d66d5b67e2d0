/*
 * App bar with a primary bar and a long-press action bar stacked in one layout.
 * showSecondaryBar(int) switches which one is visible with a 300 ms fade. Hiding also runs
 * hideDeleteOptions, undoing the swap that showDeleteOptions makes. The title typeface sits in a
 * static field, so it is loaded once and shared by all instances.
 */
package note.colornote.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import note.colornote.R;

public class TopBar extends RelativeLayout {

    public TextView mTitleText,mSecondaryTitle;
    public View mLongPressBar;
    public View mPrimaryBar;
    public static Typeface mTitleFont;


    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Loaded in the constructor so it is ready when onFinishInflate applies it to the title.
        if(mTitleFont==null)
            mTitleFont = Typeface.createFromAsset(context.getAssets(), "Nexa Bold.otf");
    }

    @Override
    protected void onFinishInflate() {
        mTitleText = findViewById(R.id.title_text);
        mSecondaryTitle = findViewById(R.id.secondary_title_text);
        mTitleText.setTypeface(mTitleFont);
        mLongPressBar = findViewById(R.id.long_press_bar);
        mPrimaryBar = findViewById(R.id.primary_bar);
        super.onFinishInflate();
    }

    public void showSecondaryBar(int visibility){
        // Any value other than VISIBLE, including GONE, takes the hide path.
        if(visibility ==View.VISIBLE){
            mLongPressBar.setVisibility(View.VISIBLE);
            mPrimaryBar.setVisibility(View.INVISIBLE);
            showSecondaryBar();
        }
        else{
            mLongPressBar.setVisibility(View.INVISIBLE);
            // Hiding also restores the color, reminder and label actions, so the bar never stays
            // in its restore layout after selection ends.
            hideSecondaryBar();
            mPrimaryBar.setVisibility(View.VISIBLE);
        }

    }

    void showSecondaryBar(){
        // The fade starts from half opacity, so the bar shows at once instead of from fully
        // transparent.
        AlphaAnimation anim = new AlphaAnimation(0.5f,1);
        anim.setDuration(300);
        mLongPressBar.startAnimation(anim);
    }

    void hideSecondaryBar(){
        // Fades from opaque to transparent over 300 ms; the bar was made INVISIBLE just before
        // this runs.
        AlphaAnimation anim = new AlphaAnimation(1,0);
        anim.setDuration(300);
        mLongPressBar.startAnimation(anim);
        hideDeleteOptions();
    }

    /**
     * Swaps the color, reminder and label actions for restore. hideDeleteOptions() reverses this
     * exactly.
     */
    public void showDeleteOptions(){

        findViewById(R.id.action_color_pick_secondary).setVisibility(View.GONE);
        findViewById(R.id.action_reminder).setVisibility(View.GONE);
        findViewById(R.id.action_labels).setVisibility(View.GONE);
        findViewById(R.id.action_restore_secondary).setVisibility(View.VISIBLE);

    }

    public void hideDeleteOptions(){
        findViewById(R.id.action_color_pick_secondary).setVisibility(View.VISIBLE);
        findViewById(R.id.action_reminder).setVisibility(View.VISIBLE);
        findViewById(R.id.action_labels).setVisibility(View.VISIBLE);
        findViewById(R.id.action_restore_secondary).setVisibility(View.GONE);
    }
}
