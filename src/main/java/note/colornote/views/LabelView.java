/*
 * Shows one string in two text views, found by R.id.label and R.id.label1 once inflation finishes;
 * setText fails until onFinishInflate has run.
 */
package note.colornote.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import note.colornote.R;

public class LabelView extends RelativeLayout{



    TextView mText1, mText2;



    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText1 = findViewById(R.id.label);
        mText2 = findViewById(R.id.label1);


    }

    public void setText(String s){
        mText1.setText(s);
        mText2.setText(s);
    }
}
