/* Working replacement for the checklist library it.feio.android:checklistview, which is not served:
 * lines "[ ] item" and "[x] item" become rows with a checkbox and an editable text, and back. */
package it.feio.android.checklistview.models;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row: a checkbox, its text and a drag handle. The hint row has no checkbox until typed in.
 */
public class CheckListViewItem extends LinearLayout {
    private final CheckBox mCheckBox;
    private final EditText mEditText;
    private final TextView mDrag;
    boolean mHint;

    CheckListViewItem(Context context, String text, boolean checked, boolean hint) {
        super(context);
        mCheckBox = new CheckBox(context);
        mCheckBox.setChecked(checked);
        mEditText = new EditText(context);
        mEditText.setText(text);
        mDrag = new TextView(context);
        mDrag.setText("\u2261");
        addView(mCheckBox);
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mDrag);
        mHint = hint;
        mCheckBox.setVisibility(hint ? View.INVISIBLE : View.VISIBLE);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public boolean isHintItem() {
        return mHint;
    }

    public void setDragVisibility(int visibility) {
        mDrag.setVisibility(visibility);
    }
}
