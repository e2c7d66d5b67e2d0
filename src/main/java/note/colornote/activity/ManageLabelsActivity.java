/*
 * Lets the user add, rename and delete labels, writing each change through DBManager and mirroring
 * it in AppData's shared label list, so other screens see it without a reload. onCreate makes sure
 * AppData is loaded before anything reads its lists, then wires the add button. After each change,
 * showLabels rebuilds every row from the sorted list. In each row, the name opens renameDialog,
 * and the delete button removes the label from the database, from the list and from the label ids
 * of the notes in AppData's three note lists.
 */
package note.colornote.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import note.colornote.AppData;
import note.colornote.DBManager;
import note.colornote.R;
import note.colornote.Utils;
import note.colornote.model.Label;
import note.colornote.model.Note;

/**
 * Adds, renames and deletes labels, keeping AppData's labels and notes in step with the database.
 */
public class ManageLabelsActivity extends BaseActivity {

    AppData mAppData;
    DBManager mDbManager;
    LinearLayout mLabelsList;
    EditText mLabelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_labels);
        mAppData = AppData.getInstance();
        // A null label list means AppData has not loaded yet; every later step reads mLabelList
        // and the note lists, so they must be filled first.
        if (mAppData.mLabelList == null) {
            mAppData.loadData(this);
        }
        mDbManager = DBManager.getInstance(this);
        setTitleText(R.string.labels);
        findViewById(R.id.action_back).setVisibility(View.VISIBLE);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLabelsList = findViewById(R.id.labels_list);
        mLabelName = findViewById(R.id.label_name);
        findViewById(R.id.add_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a name made only of spaces, such as " ", counts as empty and is
                // refused with a toast before anything is stored.
                String name = mLabelName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(ManageLabelsActivity.this, getString(R.string.empty_label), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A random UUID gives the new label its own id; notes refer to labels by this id
                // and not by name, so a rename never has to touch notes.
                Label label = new Label(UUID.randomUUID().toString(), name);
                // The database row is written before the in-memory list changes, and the field is
                // then cleared so the next name starts blank.
                mDbManager.addTag(label);
                mAppData.mLabelList.add(label);
                mLabelName.setText("");
                showLabels();
            }
        });
        showLabels();
    }

    void showLabels() {
        // Sorting AppData's list in place with TagComparator fixes the row order, and any screen
        // that reads the same list afterwards sees that order too.
        Collections.sort(mAppData.mLabelList, new Utils.TagComparator());
        // Rows are rebuilt from scratch, so each change only has to edit the list and call this
        // method again.
        mLabelsList.removeAllViews();
        // Each row's listeners capture their own final label object rather than a position, so a
        // later re-sort cannot point them at the wrong label.
        for (final Label label : mAppData.mLabelList) {
            View row = getLayoutInflater().inflate(R.layout.manage_label_item, mLabelsList, false);
            ((TextView) row.findViewById(R.id.name)).setText(label.mName);
            row.findViewById(R.id.name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renameDialog(label);
                }
            });
            row.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDbManager.deleteTag(label);
                    mAppData.mLabelList.remove(label);
                    // A label id can sit in notes in the active, archive or trash list, so all
                    // three are cleared; remove(Object) drops only the first matching id in each
                    // note.
                    for (ArrayList<Note> notes : new ArrayList[] { mAppData.mNotesList, mAppData.mArchiveList, mAppData.mTrashList }) {
                        for (Note note : notes) {
                            note.mTagIds.remove(label.mId);
                        }
                    }
                    showLabels();
                }
            });
            mLabelsList.addView(row);
        }
    }

    void renameDialog(final Label label) {
        final EditText name = new EditText(this);
        name.setText(label.mName);
        new AlertDialog.Builder(this).setTitle(R.string.rename).setView(name)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new name is trimmed like a new label's; an empty result shows the
                        // toast and leaves the label as it was.
                        String newName = name.getText().toString().trim();
                        if (TextUtils.isEmpty(newName)) {
                            Toast.makeText(ManageLabelsActivity.this, getString(R.string.empty_label), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // This label object is the one held in AppData's list, so renaming it in
                        // place changes what every screen shows; only the label row is updated in
                        // the database, since notes keep just the id.
                        label.mName = newName;
                        mDbManager.updateTag(label);
                        // Re-sorting after a rename can move the row to a new position.
                        showLabels();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
