/*
 * Reads the shared AppData lists, starting a NotesLoader when they are still null, and rebuilds
 * the grid from them on "notes_loaded" and on every onStart. The chosen display and label id are
 * kept in mDisplay and mLabelId, and the notes picked by a long press in mSelected. Each action on
 * the selection changes the Note objects and AppData lists in place, stores the change through
 * DBManager, posts "backup_required", and ends with endSelection, which clears mSelected and
 * rebuilds the grid.
 */
package note.colornote.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import note.colornote.AppData;
import note.colornote.DBManager;
import note.colornote.MyDecorator;
import note.colornote.NotesLoader;
import note.colornote.R;
import note.colornote.ReminderHelper;
import note.colornote.Utils;
import note.colornote.model.Label;
import note.colornote.model.Note;
import note.colornote.views.SetReminderView;
import note.colornote.views.SideBar;
import note.colornote.views.TopBar;

/**
 * The main screen: a grid of the notes of one display (or of one label), the side bar that
 * switches them, and a second top bar that acts on the notes selected by a long press.
 */
public class MainActivity extends BaseActivity {

    /**
     * The name of the current value goes to NewNoteActivity as the "mode" extra when a note is
     * opened.
     */
    public enum DISPLAY { NOTES, REMINDERS, ARCHIVED, TRASH }

    /**
     * The request codes are only passed to startActivityForResult; onActivityResult looks at the
     * "reload" extra, not at the code.
     */
    public static final int ACTIVITY_NEW_NOTE = 1;
    public static final int ACTIVITY_VIEW_NOTE = 2;
    public static final int ACTIVITY_SEARCH = 3;
    /**
     * A view's position in this array is the colour index stored in Note.mColorId, so reordering
     * it changes the colour of saved notes.
     */
    static final int[] COLOR_IDS = { R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5,
            R.id.color6, R.id.color7, R.id.color8 };
    /**
     * Banners load while this is true.
     */
    public static boolean mLoadAd = Utils.AD_ENABLED;
    AppData mAppData;
    DBManager mDbManager;
    TopBar mTopBar;
    SideBar mSideBar;
    RecyclerView mNotesGrid;
    /**
     * Created with the activity so setGridView can attach it; showNotes replaces its list rather
     * than the adapter.
     */
    NotesAdapter mNoteAdapter = new NotesAdapter();
    DISPLAY mDisplay = DISPLAY.NOTES;
    /**
     * The label whose notes show, or null for the whole display.
     */
    String mLabelId;
    /**
     * Empty means no selection is active; a tap on a note toggles its membership instead of
     * opening it while this holds anything.
     */
    ArrayList<Note> mSelected = new ArrayList<>();
    /**
     * The value from Utils.calculateItemsWidth, applied as each item's height in
     * onCreateViewHolder.
     */
    float mItemHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAppData = AppData.getInstance();
        mDbManager = DBManager.getInstance(this);
        mTopBar = findViewById(R.id.top_bar);
        mSideBar = findViewById(R.id.side_bar);
        mNotesGrid = findViewById(R.id.recyclerview);
        // The grid and its adapter are set before the loader starts, so the "notes_loaded" event
        // always finds an adapter to fill.
        setGridView();
        setupBars();
        if (mLoadAd) {
            setAdHolder(findViewById(R.id.ad_holder));
        }
        // AppData is a process-wide singleton, so the notes are loaded only once and later
        // launches reuse the lists.
        if (mAppData.mNotesList == null) {
            NotesLoader loader = new NotesLoader();
            loader.mContext = new WeakReference<>(getApplicationContext());
            loader.execute();
        }
        new FetchCrosspromoTask().execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; a "notes_loaded" posted while
        // stopped is missed, but the next onStart draws the grid because the lists are no longer
        // null.
        EventBus.getDefault().register(this);
        // Screens started from here change AppData in place, so the grid is rebuilt on return.
        if (mAppData.mNotesList != null) {
            showNotes();
            showLabels();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mForceRedirect) {
            redirectPrompt();
        }
    }

    /**
     * EventBus delivers every posted String here, including this screen's own "backup_required",
     * which is ignored.
     */
    public void onEvent(String event) {
        if ("notes_loaded".equals(event)) {
            showNotes();
            showLabels();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A note stored while AppData was not loaded is read back from the database.
        if (data != null && data.getBooleanExtra("reload", false)) {
            NotesLoader loader = new NotesLoader();
            loader.mContext = new WeakReference<>(getApplicationContext());
            loader.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first ends a selection, then closes the side bar, and only then leaves the screen.
        if (!mSelected.isEmpty()) {
            endSelection();
        } else if (mSideBar.getVisibility() == View.VISIBLE) {
            mSideBar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    void setGridView() {
        int width = (int) getResources().getDimension(R.dimen.small_grid_width);
        // The decoration below is given the same column count as the layout manager, so its
        // spacing matches the grid; each call adds another decoration, so this runs once per
        // activity.
        int columnCount = Utils.calculateColumnCount(this, width);
        mItemHeight = Utils.calculateItemsWidth(this, width);
        mNotesGrid.setLayoutManager(new GridLayoutManager(this, columnCount));
        mNotesGrid.addItemDecoration(new MyDecorator(columnCount, getResources().getDimensionPixelSize(R.dimen.small_grid_padding)));
        mNotesGrid.setAdapter(mNoteAdapter);
    }

    void setupBars() {
        // A single listener serves the top bar, the new note buttons and the selection bar, told
        // apart by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.action_side_bar:
                        mSideBar.setVisibility(mSideBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        break;
                    case R.id.action_search:
                        startActivityForResult(new Intent(MainActivity.this, SearchActivity.class), ACTIVITY_SEARCH);
                        break;
                    case R.id.new_note:
                        startActivityForResult(new Intent(MainActivity.this, NewNoteActivity.class), ACTIVITY_NEW_NOTE);
                        break;
                    case R.id.new_checklist:
                        startActivityForResult(new Intent(MainActivity.this, NewNoteActivity.class)
                                .putExtra("checklist", true), ACTIVITY_NEW_NOTE);
                        break;
                    case R.id.action_close_selection:
                        endSelection();
                        break;
                    case R.id.action_color_pick_secondary:
                        colorDialog();
                        break;
                    case R.id.action_reminder:
                        reminderDialog();
                        break;
                    case R.id.action_labels:
                        labelsDialog();
                        break;
                    case R.id.action_restore_secondary:
                        restoreSelected();
                        break;
                    case R.id.action_delete_selected:
                        deleteSelected();
                        break;
                }
            }
        };
        // Each id must exist in the layout, since findViewById is called on each one without a
        // null check.
        int[] ids = { R.id.action_side_bar, R.id.action_search, R.id.new_note, R.id.new_checklist,
                R.id.action_close_selection, R.id.action_color_pick_secondary, R.id.action_reminder,
                R.id.action_labels, R.id.action_restore_secondary, R.id.action_delete_selected };
        for (int id : ids) {
            findViewById(id).setOnClickListener(listener);
        }
        mSideBar.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.notes_header:
                        setDisplay(DISPLAY.NOTES, getString(R.string.notes), null);
                        break;
                    case R.id.reminders_header:
                        setDisplay(DISPLAY.REMINDERS, getString(R.string.reminders), null);
                        break;
                    case R.id.archive_header:
                        setDisplay(DISPLAY.ARCHIVED, getString(R.string.archive), null);
                        break;
                    case R.id.trash_header:
                        setDisplay(DISPLAY.TRASH, getString(R.string.trash), null);
                        break;
                    case R.id.labels_header:
                    case R.id.arrow_indicator:
                        View labels = findViewById(R.id.labels_holder);
                        labels.setVisibility(labels.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        break;
                    case R.id.labels_header_edit:
                        startActivity(new Intent(MainActivity.this, ManageLabelsActivity.class));
                        break;
                    case R.id.settings_header:
                        startActivity(new Intent(MainActivity.this, NewGoogleDriveBackupActivity.class));
                        break;
                    case R.id.rate_header:
                        // With no app to open the store page, the exception is caught and only
                        // logged.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Shows a display, or with a label id the active notes that carry that label.
     */
    void setDisplay(DISPLAY display, String title, String labelId) {
        // The grid is not redrawn here directly; endSelection clears any selection and calls
        // showNotes once the lists are loaded.
        mDisplay = display;
        mLabelId = labelId;
        mTopBar.mTitleText.setText(title);
        mSideBar.setVisibility(View.GONE);
        endSelection();
    }

    /**
     * Fills the grid with the notes of the current display, or of the chosen label, in the
     * user's sort order.
     */
    void showNotes() {
        // ARCHIVED and TRASH read their own lists; NOTES, REMINDERS and any label view all read
        // the active list, so a label view never shows archived or trashed notes.
        ArrayList<Note> source = mDisplay == DISPLAY.ARCHIVED ? mAppData.mArchiveList
                : mDisplay == DISPLAY.TRASH ? mAppData.mTrashList : mAppData.mNotesList;
        ArrayList<Note> notes = new ArrayList<>();
        // The source is null before loading, so callers call this only once mNotesList has been
        // set.
        for (Note note : source) {
            // REMINDERS keeps every active note with its reminder enabled, past times included;
            // with a label id, only notes whose mTagIds contain it are kept.
            if ((mDisplay != DISPLAY.REMINDERS || note.mReminderEnabled == 1)
                    && (mLabelId == null || note.mTagIds.contains(mLabelId))) {
                notes.add(note);
            }
        }
        // AppData sorts the active list only when loading, and later changes append to it, so each
        // rebuild sorts a fresh copy.
        Collections.sort(notes, Utils.getComparator(this));
        mNoteAdapter.mNotes = notes;
        mNoteAdapter.notifyDataSetChanged();
    }

    void showLabels() {
        // Each label view carries its label id as its tag and shows the label name, which becomes
        // the top bar title.
        mSideBar.addLabels(mAppData.mLabelList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDisplay(DISPLAY.NOTES, ((TextView) v.findViewById(R.id.name)).getText().toString(), (String) v.getTag());
            }
        });
    }

    void sendBackupMessage() {
        // App turns this event into a unique delayed Drive backup when the user is signed in with
        // write permission.
        EventBus.getDefault().post("backup_required");
    }

    /* ---------------------- Selection: the top bar's second bar ---------------------- */

    void toggleSelection(Note note) {
        // List.remove returns false when the note was not selected, so one call toggles it.
        if (!mSelected.remove(note)) {
            mSelected.add(note);
        }
        // Deselecting the last note closes the selection bar and redraws the grid.
        if (mSelected.isEmpty()) {
            endSelection();
            return;
        }
        // The secondary bar and, in trash, its delete options are set up only when the first note
        // is selected.
        if (mTopBar.mLongPressBar.getVisibility() != View.VISIBLE) {
            mTopBar.showSecondaryBar(View.VISIBLE);
            if (mDisplay == DISPLAY.TRASH) {
                mTopBar.showDeleteOptions();
            }
        }
        mTopBar.mSecondaryTitle.setText(String.valueOf(mSelected.size()));
        // A full rebind updates every item's ripple, which marks whether it is selected.
        mNoteAdapter.notifyDataSetChanged();
    }

    void endSelection() {
        mSelected.clear();
        // The bar is hidden with INVISIBLE, so the layout keeps its space.
        if (mTopBar.mLongPressBar.getVisibility() == View.VISIBLE) {
            mTopBar.showSecondaryBar(View.INVISIBLE);
        }
        // setDisplay can call this before the lists are loaded, so the grid is redrawn only when
        // they exist.
        if (mAppData.mNotesList != null) {
            showNotes();
        }
    }

    void colorDialog() {
        View view = getLayoutInflater().inflate(R.layout.color_pick_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the clicked view's position in COLOR_IDS and gives that index to every
                // selected note; the third button, for example, sets mColorId to 2.
                for (int i = 0; i < COLOR_IDS.length; i++) {
                    if (COLOR_IDS[i] == v.getId()) {
                        for (Note note : mSelected) {
                            note.mColorId = i;
                        }
                    }
                }
                // The colour is stored and a backup asked for before endSelection clears the
                // selection that holds the changed notes.
                mDbManager.updateNoteColors(mSelected);
                sendBackupMessage();
                dialog.dismiss();
                endSelection();
            }
        };
        for (int id : COLOR_IDS) {
            view.findViewById(id).setOnClickListener(listener);
        }
        dialog.show();
    }

    void reminderDialog() {
        // Without alarm permission the user is told and no dialog opens; when
        // requestNotificationPermission returns true the dialog is not opened either, so the
        // button must be tapped again.
        if (!canScheduleAlarms()) {
            informRemindersPermission();
            return;
        }
        if (requestNotificationPermission()) {
            return;
        }
        final SetReminderView view = (SetReminderView) getLayoutInflater().inflate(R.layout.activity_set_reminder, null);
        // The dialog starts one hour from now with the reminder switched on.
        view.updateDisplay(System.currentTimeMillis() + Utils.ONE_HOUR, true);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // Each picker opens on the date or time the view currently holds and writes the choice
        // back through the view's callback.
        view.mDate.setOnClickListener(v -> new DatePickerDialog(this, R.style.DialogTheme, view::onDateSet,
                view.mYear, view.mMonth, view.mDay).show());
        view.mTime.setOnClickListener(v -> new TimePickerDialog(this, R.style.DialogTheme, view::onTimeSet,
                view.mHour, view.mMinute, false).show());
        view.mCancel.setOnClickListener(v -> dialog.dismiss());
        view.mSave.setOnClickListener(v -> {
            long time = view.getTime();
            // Every selected note gets the same time and on/off state; both branches store the
            // reminder and reschedule the pending alarm.
            for (Note note : mSelected) {
                note.mReminderTime = time;
                note.mReminderEnabled = view.mOnOff.isChecked() ? 1 : 0;
                if (note.mReminderEnabled == 1) {
                    ReminderHelper.addReminder(this, note);
                } else {
                    ReminderHelper.removeReminder(this, note);
                }
            }
            sendBackupMessage();
            dialog.dismiss();
            endSelection();
        });
        dialog.show();
    }

    /**
     * A label shows checked when every selected note carries it; a change applies to all of them
     * and is stored however the dialog closes.
     */
    void labelsDialog() {
        int count = mAppData.mLabelList.size();
        String[] names = new String[count];
        boolean[] used = new boolean[count];
        // A label starts checked and is unchecked by any selected note that lacks it: with two
        // notes where only one carries it, the box shows empty.
        for (int i = 0; i < count; i++) {
            Label label = mAppData.mLabelList.get(i);
            names[i] = label.mName;
            used[i] = true;
            for (Note note : mSelected) {
                used[i] &= note.mTagIds.contains(label.mId);
            }
        }
        new AlertDialog.Builder(this).setTitle(R.string.labels)
                .setMultiChoiceItems(names, used, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Removing before adding keeps an id from being listed twice when a note
                        // already carried it; unchecking leaves it removed from all the selected
                        // notes.
                        String id = mAppData.mLabelList.get(which).mId;
                        for (Note note : mSelected) {
                            note.mTagIds.remove(id);
                            if (isChecked) {
                                note.mTagIds.add(id);
                            }
                        }
                    }
                }).setPositiveButton(R.string.done, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Each click has already changed the notes in memory, so the store here
                        // writes the final state once.
                        mDbManager.updateNoteTag(mSelected);
                        sendBackupMessage();
                        endSelection();
                    }
                }).show();
    }

    /**
     * In trash the notes go for good after a confirm; elsewhere they go to trash, reminders off.
     */
    void deleteSelected() {
        if (mDisplay == DISPLAY.TRASH) {
            // Cancel leaves the selection as it is; confirm deletes the notes from the database
            // and the trash list.
            showError(null, getString(R.string.confirm_delete_forever), getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDbManager.deleteTrashNote(mSelected);
                            mAppData.mTrashList.removeAll(mSelected);
                            sendBackupMessage();
                            endSelection();
                        }
                    }, getString(R.string.cancel), null);
            return;
        }
        // Reminders are removed before the note goes to trash so the pending alarm moves on to the
        // next note; mDeleted 1 is the state AppData files under trash.
        for (Note note : mSelected) {
            if (note.mReminderEnabled == 1) {
                ReminderHelper.removeReminder(this, note);
            }
            note.mReminderEnabled = 0;
            note.mDeleted = 1;
        }
        // Outside trash the notes come from the archive list in ARCHIVED and from the active list
        // in every other display, so only that list gives them up.
        mDbManager.moveToTrash(mSelected);
        (mDisplay == DISPLAY.ARCHIVED ? mAppData.mArchiveList : mAppData.mNotesList).removeAll(mSelected);
        mAppData.mTrashList.addAll(mSelected);
        sendBackupMessage();
        endSelection();
    }

    void restoreSelected() {
        // mDeleted 0 is the state AppData reads as active; restored notes are appended and take
        // their sorted place in showNotes.
        for (Note note : mSelected) {
            mDbManager.undeleteNote(note);
            note.mDeleted = 0;
        }
        mAppData.mTrashList.removeAll(mSelected);
        mAppData.mNotesList.addAll(mSelected);
        sendBackupMessage();
        endSelection();
    }

    /* ---------------------- Grid ---------------------- */

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public View mRoot, mRipple, mReminder;
        public ImageView mImage;
        public TextView mTitle, mBody;

        public ItemHolder(View view) {
            super(view);
            mRoot = view;
            mImage = view.findViewById(R.id.image);
            mRipple = view.findViewById(R.id.ripple);
            mTitle = view.findViewById(R.id.title);
            mBody = view.findViewById(R.id.body);
            mReminder = view.findViewById(R.id.reminder);
        }

        /**
         * Shows the note's colour, title, body and reminder icon, and tags the item with its
         * position for the click listeners. The ripple is left to the adapter.
         */
        public void bind(Note note, int position) {
            // mutate gives this item its own drawable state, so its tint does not carry over to
            // other items built from the same resource.
            Drawable bg = mRoot.getResources().getDrawable(R.drawable.tags_rounded_corners).mutate();
            // mColorId is used as a row index into NewNoteActivity.COLORS, so it must fall within
            // that table.
            bg.setTint(mRoot.getResources().getColor(NewNoteActivity.COLORS[note.mColorId][0]));
            mImage.setImageDrawable(bg);
            mTitle.setText(note.mTitle);
            // An mCheckList of 0 marks a plain note, whose content is shown as it is.
            if (note.mCheckList == 0) {
                mBody.setText(note.mContent);
            } else {
                // Checklist items become bullets; checked ones are struck through
                String content = note.mContent.replace("[ ]", "\u2022").replace("[x]", "\u2022<s>").replace("\n", "</s><br/>");
                // For "[x] eggs\n[ ] milk" the markup is "•<s> eggs</s><br/>• milk".
                mBody.setText(Html.fromHtml(content));
            }
            // The click listeners set in onCreateViewHolder read this tag to find the note, so
            // each rebind refreshes it for a reused view.
            mRoot.setTag(position);
            // The reminder icon is shown only for an enabled reminder that is still in the future.
            // INVISIBLE keeps its space in the layout.
            if (note.mReminderEnabled == 1 && note.mReminderTime > System.currentTimeMillis()) {
                mReminder.setVisibility(View.VISIBLE);
            } else {
                mReminder.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Binds a note as SearchActivity's results do; a tap opens it with this display's mode, a long
     * press starts a selection.
     */
    class NotesAdapter extends RecyclerView.Adapter<ItemHolder> {

        /**
         * Replaced by showNotes with a new filtered, sorted list.
         */
        ArrayList<Note> mNotes = new ArrayList<>();

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note, parent, false);
            // Every item gets the same fixed height, whatever its content.
            view.getLayoutParams().height = (int) mItemHeight;
            ItemHolder holder = new ItemHolder(view);
            holder.mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag set in bind, so it always refers to the note
                    // last bound to this view.
                    Note note = mNotes.get((int) v.getTag());
                    if (!mSelected.isEmpty()) {
                        toggleSelection(note);
                        return;
                    }
                    Intent intent = new Intent(MainActivity.this, NewNoteActivity.class);
                    intent.putExtra("id", note.mNoteId);
                    // For example a note opened from the trash gets the mode "TRASH".
                    intent.putExtra("mode", mDisplay.name());
                    startActivityForResult(intent, ACTIVITY_VIEW_NOTE);
                }
            });
            holder.mRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press selects or deselects even while no selection is active, which
                    // starts one.
                    toggleSelection(mNotes.get((int) v.getTag()));
                    return true;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            Note note = mNotes.get(position);
            holder.bind(note, position);
            // Reused holders keep their old background, so the ripple is set again on each bind
            // from the note's selection state.
            holder.mRipple.setBackgroundResource(mSelected.contains(note) ? R.drawable.light_gray_ripple : R.drawable.round_ripple);
        }

        @Override
        public int getItemCount() {
            return mNotes.size();
        }
    }
}
