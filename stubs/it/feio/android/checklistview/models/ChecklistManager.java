/* Working replacement for the checklist library it.feio.android:checklistview, which is not served:
 * lines "[ ] item" and "[x] item" become rows with a checkbox and an editable text, and back. */
package it.feio.android.checklistview.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.feio.android.checklistview.exceptions.ViewNotSupportedException;
import it.feio.android.checklistview.interfaces.CheckListChangedListener;
import it.feio.android.checklistview.interfaces.Constants;

import java.lang.ref.WeakReference;

public class ChecklistManager {
    private final Context mContext;
    private CheckListView mView;
    private String mHint = "";
    private String mSeparator = Constants.LINES_SEPARATOR;
    private boolean mDragEnabled = true, mKeepChecked = true, mShowCheckMarks = true;
    private CheckListChangedListener mListener;

    public ChecklistManager(Context context) {
        mContext = context;
    }

    public ChecklistManager dragEnabled(boolean enabled) {
        mDragEnabled = enabled;
        return this;
    }

    public ChecklistManager newEntryHint(String hint) {
        mHint = hint;
        return this;
    }

    /**
     * Rows keep their order: checked rows are not moved.
     */
    public ChecklistManager moveCheckedOnBottom(int behavior) {
        return this;
    }

    public void setCheckListChangedListener(CheckListChangedListener listener) {
        mListener = listener;
    }

    public ChecklistManager linesSeparator(String separator) {
        mSeparator = separator;
        return this;
    }

    public ChecklistManager keepChecked(boolean keepChecked) {
        mKeepChecked = keepChecked;
        return this;
    }

    public ChecklistManager showCheckMarks(boolean showCheckMarks) {
        mShowCheckMarks = showCheckMarks;
        return this;
    }

    /**
     * Rows have no drag, so there is nothing to vibrate.
     */
    public ChecklistManager dragVibrationEnabled(boolean enabled) {
        return this;
    }

    /**
     * Makes a checklist of the text's lines, a hint row last.
     */
    public View convert(View view) throws ViewNotSupportedException {
        if (!(view instanceof EditText)) {
            throw new ViewNotSupportedException("only text can become a checklist");
        }
        mView = new CheckListView(new WeakReference<>(mContext));
        mView.mHint = mHint;
        mView.mListener = mListener;
        for (String line : ((EditText) view).getText().toString().split(mSeparator)) {
            boolean checked = line.startsWith(Constants.CHECKED_SYM);
            if (checked || line.startsWith(Constants.UNCHECKED_SYM)) {
                line = line.substring(Constants.CHECKED_SYM.length());
            }
            if (line.length() > 0) {
                mView.addItem(line, checked);
            }
        }
        mView.addHintItem();
        for (int i = 0; i < mView.getChildCount(); i++) {
            mView.getChildAt(i).setDragVisibility(mDragEnabled ? View.VISIBLE : View.GONE);
        }
        mView.setLayoutParams(view.getLayoutParams());
        return mView;
    }

    public void replaceViews(View oldView, View newView) {
        ViewGroup parent = (ViewGroup) oldView.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(oldView);
            parent.removeView(oldView);
            parent.addView(newView, index);
        }
    }

    /**
     * The rows with text, one a line, each with its check mark.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mView.getChildCount(); i++) {
            CheckListViewItem item = mView.getChildAt(i);
            if (item.isHintItem() || item.getEditText().length() == 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append(mSeparator);
            }
            if (mShowCheckMarks) {
                boolean checked = mKeepChecked && item.getCheckBox().isChecked();
                text.append(checked ? Constants.CHECKED_SYM : Constants.UNCHECKED_SYM);
            }
            text.append(item.getEditText().getText());
        }
        return text.toString();
    }

    public int getCount() {
        int count = 0;
        for (int i = 0; i < mView.getChildCount(); i++) {
            CheckListViewItem item = mView.getChildAt(i);
            if (!item.isHintItem() && item.getEditText().length() > 0) {
                count++;
            }
        }
        return count;
    }
}
