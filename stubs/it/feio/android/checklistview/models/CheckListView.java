/* Working replacement for the checklist library it.feio.android:checklistview, which is not served:
 * lines "[ ] item" and "[x] item" become rows with a checkbox and an editable text, and back. */
package it.feio.android.checklistview.models;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import it.feio.android.checklistview.interfaces.CheckListChangedListener;

import java.lang.ref.WeakReference;

/**
 * The rows of a checklist, the hint row last.
 */
public class CheckListView extends LinearLayout {
    String mHint = "";
    CheckListChangedListener mListener;

    public CheckListView(WeakReference<? extends Context> context) {
        super(context.get());
        setOrientation(VERTICAL);
    }

    public void addItem(String text) {
        addItem(text, false);
    }

    void addItem(String text, boolean checked) {
        CheckListViewItem item = new CheckListViewItem(getContext(), text, checked, false);
        item.getCheckBox().setOnCheckedChangeListener((button, isChecked) -> changed());
        int count = getChildCount();
        addView(item, count > 0 && getChildAt(count - 1).isHintItem() ? count - 1 : count);
    }

    /**
     * Text typed into the hint row makes it a row of its own, and a new hint row follows.
     */
    public void addHintItem() {
        final CheckListViewItem item = new CheckListViewItem(getContext(), "", false, true);
        item.getEditText().setHint(mHint);
        item.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (item.mHint && s.length() > 0) {
                    item.mHint = false;
                    item.getCheckBox().setVisibility(View.VISIBLE);
                    item.getCheckBox().setOnCheckedChangeListener((button, isChecked) -> changed());
                    addHintItem();
                    changed();
                }
            }
        });
        addView(item);
    }

    void changed() {
        if (mListener != null) {
            mListener.onCheckListChanged();
        }
    }

    @Override
    public CheckListViewItem getChildAt(int index) {
        return (CheckListViewItem) super.getChildAt(index);
    }
}
