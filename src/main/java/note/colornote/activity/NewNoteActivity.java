/*
 * Edits one note, either a new one or an existing one found by id in the shared in-memory lists
 * held by AppData. onCreate calls init, which wires the views and then loads the note through
 * findNote. If those lists are not loaded yet, findNote starts a NotesLoader and returns, and the
 * "notes_loaded" event that arrives through EventBus runs the lookup again. Title, body, color,
 * label and reminder edits collect in mTempNote and mModified. onPause and onBackPressed save them
 * through updateNote for a stored note or addNote for a new one, and report to the caller through
 * setResult extras. Popup menu actions move the note between the notes, archive and trash lists,
 * in AppData and in DBManager.
 */
package note.colornote.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import it.feio.android.checklistview.exceptions.ViewNotSupportedException;
import it.feio.android.checklistview.interfaces.CheckListChangedListener;
import it.feio.android.checklistview.interfaces.Constants;
import it.feio.android.checklistview.models.CheckListView;
import it.feio.android.checklistview.models.CheckListViewItem;
import it.feio.android.checklistview.models.ChecklistManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import note.colornote.AppData;
import note.colornote.DBManager;
import note.colornote.NotesLoader;
import note.colornote.R;
import note.colornote.ReminderHelper;
import note.colornote.Utils;
import note.colornote.activity.MainActivity.DISPLAY;
import note.colornote.model.Label;
import note.colornote.model.Note;
import note.colornote.views.LabelView;
import note.colornote.views.SetReminderView;

public class NewNoteActivity extends BaseActivity implements CheckListChangedListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Request code that onActivityResult handles; its result carries "time" and "enabled" extras
	 * for the reminder.
	 */
	public static final int ACTIVITY_REMINDER = 1;
	/**
	 * One row per color index 0 to 7, which is the range of mNoteColor and of Note.mColorId.
	 * updateColor uses column 0 for the page background, column 1 for the primary bar and column 2
	 * for the status bar. Any index outside 0 to 7 throws ArrayIndexOutOfBoundsException there.
	 */
	public static int[][] COLORS = { { R.color.color_1, R.color.color_1_title, R.color.color_1_status },
			{ R.color.color_2, R.color.color_2_title, R.color.color_2_status },
			{ R.color.color_3, R.color.color_3_title, R.color.color_3_status },
			{ R.color.color_4, R.color.color_4_title, R.color.color_4_status },
			{ R.color.color_5, R.color.color_5_title, R.color.color_5_status },
			{ R.color.color_6, R.color.color_6_title, R.color.color_6_status },
			{ R.color.color_7, R.color.color_7_title, R.color.color_7_status },
			{ R.color.color_8, R.color.color_8_title, R.color.color_8_status },};
	public static int[] COLOR_PICK_BG = { R.drawable.color_pick_round_1, R.drawable.color_pick_round_2,
			R.drawable.color_pick_round_3, R.drawable.color_pick_round_4, R.drawable.color_pick_round_5,
			R.drawable.color_pick_round_6, R.drawable.color_pick_round_7, R.drawable.color_pick_round_8,};
	/**
	 * Whether the content currently lives in the checklist manager rather than the EditText.
	 * toggleCheckList flips it, and share, add and update read it to pick where the text comes
	 * from.
	 */
	boolean isChecklist;
	AdView mAdView;
	AppData mAppData;
	View mBg;
	/**
	 * Requested checklist mode, taken from the intent for a new note or from the stored note. The
	 * title's Next action reads it to choose the focus target.
	 */
	boolean mCheckList;
	/**
	 * Set by toggleCheckList to the converted view. It stays null while the note is plain text.
	 */
	CheckListView mCheckListView;
	ChecklistManager mChecklistManager;
	View mColorPickBg;
	ImageView mColorPicker;
	View.OnClickListener mColorSelectionListener;
	/**
	 * The AppData list the edited note was found in. updateNote re-sorts it after a save.
	 */
	ArrayList<Note> mDataSource;
	DatePickerDialog mDatePickerDialog;
	DBManager mDbManager;
	FlexboxLayout mLabelsHolder;
	TextView mLastModified;
	View mMoreButton;
	LinearLayout mNativeAdHolder;
	EditText mNoteContent;
	PopupMenu mPopUp;
	AdView mRectBanner;
	AlertDialog mReminderDialog;
	TextView mReminderTime;
	SetReminderView mRemindersView;
	View mRestore;
	SharedPreferences mSp;
	/**
	 * The note being edited. It stays null for a new note until a reminder, a label or addNote
	 * creates it. A note with an empty mNoteId counts as unsaved, so onPause and onBackPressed
	 * send it to addNote.
	 */
	Note mTempNote;
	TimePickerDialog mTimePickerDialog;
	EditText mTitle;
	/**
	 * The view that currently holds the content. It starts as mNoteContent and becomes the
	 * checklist view after conversion, so toggleCheckList always converts whatever is shown.
	 */
	View switchView;
	boolean mCheckMode = false;
	/**
	 * Index into COLORS. A new note starts from the last pick stored under "color" in note_prefs.
	 */
	int mNoteColor = 0;
	/**
	 * Which list the note belongs to. It decides the popup menu resource, the list searched in
	 * findNote and deleteNote, and whether editing is disabled.
	 */
	MainActivity.DISPLAY mDisplay = MainActivity.DISPLAY.NOTES;
	/**
	 * Forces updateNote to save even when title and content are unchanged. Color, label and
	 * reminder changes and any EventBus string other than "notes_loaded" set it. It is also
	 * returned as the "modified" extra.
	 */
	boolean mModified = false;
	/**
	 * Default shared preferences, read only for the checklist settings. mSp is the separate
	 * "note_prefs" file that stores the last color.
	 */
	private SharedPreferences prefs;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only reminder results are handled. mModified is set because the reminder fields are not
		// part of the text comparison in updateNote.
		if (requestCode == ACTIVITY_REMINDER) {
			if (resultCode == RESULT_OK) {
				long time = data.getLongExtra("time", 0);
				boolean enabled = data.getBooleanExtra("enabled", false);
				mModified = true;
				updateReminder(enabled, time);
				updateReminderDisplay();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An id extra means an existing note is opened, so the keyboard starts hidden. A new note
		// lets it show for typing.
		if (getIntent().getStringExtra("id") != null) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		setContentView(R.layout.activity_new_note);
		// The shared-element transition waits until findNote has filled in the views and calls
		// supportStartPostponedEnterTransition.
		supportPostponeEnterTransition();
		// prefs must be assigned before init, because init can reach toggleCheckList, which reads
		// it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		init();
	}

	@Override
	protected void onResume() {
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// greenrobot EventBus registration with priority 1, delivering String posts to onEvent. It
		// is undone in onStop, so events posted while the activity is stopped are not received.
		EventBus.getDefault().register(this, 1);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void init() {
		// Runs first because it assigns mColorPicker and mRestore, which findNote later shows or
		// hides.
		setupMenu();
		mAppData = AppData.getInstance();
		mTitle = findViewById(R.id.title_bar);
		mNoteContent = findViewById(R.id.body);
		// Both EditTexts must already be assigned here, since the watcher is attached to each of
		// them.
		setupTextListener();
		mColorPickBg = findViewById(R.id.color_pick_bg);
		mMoreButton = findViewById(R.id.action_menu_more);
		mLabelsHolder = findViewById(R.id.labels_holder);
		mReminderTime = findViewById(R.id.reminder_time);
		mLastModified = findViewById(R.id.last_modified);
		findViewById(R.id.body_checklist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNoteContent.isAttachedToWindow()) {
					mNoteContent.requestFocus();
				}
			}
		});
		mMoreButton.setVisibility(View.VISIBLE);
		mBg = findViewById(R.id.bg);
		// Must be set before toggleCheckList runs below, because that method converts switchView.
		switchView = mNoteContent;
		mDbManager = DBManager.getInstance(this);
		mSp = getSharedPreferences("note_prefs", MODE_PRIVATE);
		String id = getIntent().getStringExtra("id");
		// Set when the activity is opened from a reminder notification. That notification is
		// cancelled so it does not stay in the shade.
		int notificationId = getIntent().getIntExtra("requestid", -1);
		if (notificationId != -1) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		}
		// An empty or missing id means a new note. Its color comes from the last pick, and its
		// checklist mode from the "checklist" extra.
		if (!TextUtils.isEmpty(id)) {
			findNote(id);
		} else {
			mCheckList = getIntent().getBooleanExtra("checklist", false);
			mNoteColor = mSp.getInt("color", 0);
			if (mCheckList) {
				toggleCheckList();
			} else {
				mNoteContent.setVisibility(View.VISIBLE);
			}
			updateColor(mNoteColor);
		}
		// If the notes are not loaded yet, mTempNote is still null here and the menu is built
		// trimmed. onEvent rebuilds it once the note is found.
		inflatePopupMenu();
		CheckListView checkListView = new CheckListView(new WeakReference<NewNoteActivity>(this));
		checkListView.setBackgroundColor(Color.GRAY);
		checkListView.addItem("");
		checkListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Tapping the scrim around the palette closes the color picker.
		mColorPickBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideColorPicker();
			}
		});
		findViewById(R.id.alarm_indicator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Notes opened from the trash cannot get a reminder.
				if (mDisplay != DISPLAY.TRASH) {
					showReminderDialog();
				}
			}
		});
		mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// "Next" on the title moves focus to the first checklist row or to the body.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if (mCheckList) {
						if (mCheckListView != null) {
							CheckListViewItem item = ((CheckListViewItem)mCheckListView.getChildAt(0));
							if (item != null && item.getEditText() != null) {
								item.getEditText().requestFocus();
								Utils.Log("requesting focus : ");
							}
						} else {
							Utils.Log("check list is null");
						}
					} else {
						mNoteContent.requestFocus();
					}
					return true;
				} else {
					return false;
				}
			}
		});
		mMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopUp.show();
			}
		});
		setupColorPicker();
		loadBannerAd();
	}

	/**
	 * The dialog opens on the stored reminder time when there is one. A note that does not exist
	 * yet gets a dialog set one hour ahead and switched on.
	 */
	void showReminderDialog() {
		if (mTempNote != null) {
			// -1 marks a note without a reminder time. The dialog then proposes one hour from now.
			if (mTempNote.mReminderTime != -1) {
				dateDialog(mTempNote.mReminderTime, mTempNote.mReminderEnabled == 1);
			} else {
				// The switch still reflects the note's own enabled flag.
				dateDialog(System.currentTimeMillis() + Utils.ONE_HOUR, mTempNote.mReminderEnabled == 1);
			}
		} else {
			dateDialog(System.currentTimeMillis() + Utils.ONE_HOUR, true);
		}
	}

	/**
	 * Rebuilt from scratch whenever mDisplay or the note's saved state changes, as after load,
	 * unarchive and restore.
	 */
	void inflatePopupMenu() {
		mPopUp = new PopupMenu(this, mMoreButton);
		showForceIcons(mPopUp);
		Utils.Log("display : " + mDisplay.name());
		if (mDisplay == DISPLAY.NOTES || mDisplay == DISPLAY.REMINDERS) {
			mPopUp.inflate(R.menu.menu_new_note);
		} else if (mDisplay == DISPLAY.ARCHIVED) {
			mPopUp.inflate(R.menu.menu_archive_note);
		} else if (mDisplay == DISPLAY.TRASH) {
			mPopUp.inflate(R.menu.menu_trash_note);
		}
		// Every action except sharing posts a backup request first. Returning false leaves the
		// event unconsumed.
		mPopUp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_labels:
						sendBackupMessage();
						labelsDialog();
						break;
					case R.id.action_send:
						shareNote();
						break;
					case R.id.action_reminder:
						sendBackupMessage();
						showReminderDialog();
						break;
					case R.id.action_restore:
						sendBackupMessage();
						restoreNote();
						break;
					case R.id.action_delete:
						sendBackupMessage();
						deleteNote();
						break;
					case R.id.action_delete_forever:
						sendBackupMessage();
						confirmPermanentDelete();
						break;
					case R.id.action_duplicate:
						sendBackupMessage();
						duplicateNote();
						break;
					case R.id.action_archive:
						sendBackupMessage();
						archiveNote();
						break;
					case R.id.action_unarchive:
						sendBackupMessage();
						unarchiveNote();
						break;
				}
				return false;
			}
		});

		// A note without an id is not stored yet, so actions that need a stored note are removed.
		// These are archive, delete, delete forever, share and duplicate.
		if (mTempNote == null || TextUtils.isEmpty(mTempNote.mNoteId)) {
			Menu menu = mPopUp.getMenu();
			menu.removeItem(R.id.action_archive);
			menu.removeItem(R.id.action_delete_forever);
			menu.removeItem(R.id.action_delete);
			menu.removeItem(R.id.action_send);
			menu.removeItem(R.id.action_duplicate);
		}
	}

	void sendBackupMessage() {
		// This activity is itself subscribed to String events. While it is registered, its own
		// onEvent receives this post and sets mModified, so any backup request also forces the
		// next updateNote to save.
		EventBus.getDefault().post("backup_required");
	}

	public static void showForceIcons(PopupMenu popupMenu) {
		// Looks for the PopupMenu field named "mPopup" by reflection and calls
		// setForceShowIcon(true) on the object it holds. Any exception is printed and ignored, and
		// the menu then shows without icons.
		try {
			// Reflection apis to enforce show icons
			Field[] fields = popupMenu.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popupMenu);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadBannerAd() {
		// The banner is set up only when MainActivity.mLoadAd allows it.
		if (MainActivity.mLoadAd) {
			LinearLayout adHolder = findViewById(R.id.ad_holder);
			setAdHolder(adHolder);
		}
	}

	void confirmPermanentDelete() {
		// Only the positive button deletes. The cancel button has no listener and just closes the
		// dialog.
		showError(null, getString(R.string.confirm_delete_forever), getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteForever();
					}
				}, getString(R.string.cancel), null);
	}

	/**
	 * Removes the note from the trash list and the database. It returns "deleted_id" so the caller
	 * can drop the note from its display, then closes the editor.
	 */
	void deleteForever() {
		mAppData.mTrashList.remove(mTempNote);
		ArrayList<Note> list = new ArrayList<>();
		list.add(mTempNote);
		mDbManager.deleteTrashNote(list);
		Intent intent = new Intent();
		intent.putExtra("modified", true);
		intent.putExtra("deleted_id", mTempNote.mNoteId);
		setResult(RESULT_OK, intent);
		Toast.makeText(this, getString(R.string.note_deleted), Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * mDeleted codes follow findNote: 0 is active, 1 is trash, 2 is archive. The editor stays
	 * open, with the menu rebuilt for the NOTES display.
	 */
	void unarchiveNote() {
		mTempNote.mDeleted = 0;
		mAppData.mArchiveList.remove(mTempNote);
		mAppData.mNotesList.add(mTempNote);
		Collections.sort(mAppData.mNotesList, Utils.getComparator(this));
		ArrayList<Note> list = new ArrayList<>();
		list.add(mTempNote);
		mDbManager.unArchiveNote(list);
		mDisplay = DISPLAY.NOTES;
		setResult(RESULT_OK);
		inflatePopupMenu();
		Toast.makeText(this, getString(R.string.note_unarchived), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Moves the note from trash back to the notes list and saves it. It re-enables editing, which
	 * also adds the checklist hint row back, and swaps the restore button out.
	 */
	void restoreNote() {
		mTempNote.mDeleted = 0;
		mAppData.mTrashList.remove(mTempNote);
		mAppData.mNotesList.add(mTempNote);
		Collections.sort(mAppData.mNotesList, Utils.getComparator(this));
		mDbManager.updateNote(this, mTempNote);
		mDisplay = DISPLAY.NOTES;
		enableEditing();
		mRestore.setVisibility(View.GONE);
		setResult(RESULT_OK);
		inflatePopupMenu();
		Toast.makeText(this, getString(R.string.note_restored), Toast.LENGTH_SHORT).show();

	}

	/**
	 * Later edits apply to a copy made with the Note copy constructor. Clearing the id makes
	 * onPause and onBackPressed treat the copy as new, so addNote gives it a fresh UUID. The
	 * original note remains in its list unchanged.
	 */
	void duplicateNote() {
		mTempNote = new Note(mTempNote);
		mTempNote.mNoteId = null;
		mTempNote.mLastModified = System.currentTimeMillis();
		mTempNote.mCreatedTime = System.currentTimeMillis();
		Utils.Log("size : " + mTempNote.mNoteId);
		Utils.Log("size : " + mAppData.mNotesList.size());
		// addNote stores the copy and adds it to the list when the editor is left.
		Collections.sort(mAppData.mNotesList, Utils.getComparator(this));
		Utils.Log("after adding size : " + mAppData.mNotesList.size());
		Toast.makeText(this, getString(R.string.note_duplicated), Toast.LENGTH_SHORT).show();
	}

	void archiveNote() {
		// 2 marks an archived note, the same value findNote maps to ARCHIVED.
		mTempNote.mDeleted = 2;
		mAppData.mNotesList.remove(mTempNote);
		mAppData.mArchiveList.add(mTempNote);
		ArrayList<Note> list = new ArrayList<>();
		list.add(mTempNote);
		mDbManager.archiveNote(list);
		Intent intent = new Intent();
		intent.putExtra("modified", true);
		intent.putExtra("deleted_id", mTempNote.mNoteId);
		setResult(RESULT_OK, intent);
		Toast.makeText(this, getString(R.string.note_archived), Toast.LENGTH_SHORT).show();
		// finish leads to onPause, which passes the note through updateNote. That writes it again
		// only when text changed or mModified is set.
		finish();
	}

	void deleteNote() {
		// 1 marks a trashed note, which findNote maps to TRASH and which hides the color picker.
		mTempNote.mDeleted = 1;
		String deletedId = mTempNote.mNoteId;
		ArrayList<Note> notesToFind;
		Utils.Log("display  : " + mDisplay.name());
		// Notes and reminders share the notes list. Any other display searches the archive list.
		if (mDisplay == DISPLAY.NOTES || mDisplay == DISPLAY.REMINDERS) {
			notesToFind = mAppData.mNotesList;
		} else {
			notesToFind = mAppData.mArchiveList;
		}
		// Removes the first note with a matching id. The break is needed because continuing a
		// for-each after remove throws ConcurrentModificationException.
		for (Note note :
				notesToFind) {
			if (TextUtils.equals(note.mNoteId, deletedId)) {
				notesToFind.remove(note);
				break;
			}
		}
		ArrayList<Note> list = new ArrayList<>();
		list.add(mTempNote);
		// Cancels any scheduled reminder, then clears the flag before the note is passed to
		// moveToTrash and added to the trash list.
		if (mTempNote.mReminderEnabled == 1) {
			ReminderHelper.removeReminder(this, mTempNote);
		}
		mTempNote.mReminderEnabled = 0;
		mDbManager.moveToTrash(list);
		mAppData.mTrashList.add(mTempNote);
		Intent intent = new Intent();
		intent.putExtra("modified", true);
		intent.putExtra("deleted_id", mTempNote.mNoteId);
		setResult(RESULT_OK, intent);
		Toast.makeText(this, getString(R.string.note_trashed), Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Shows the alarm indicator only for an enabled reminder that is still in the future.
	 */
	private void updateReminderDisplay() {
		if (mTempNote != null) {
			if (mTempNote.mReminderEnabled == 1 && mTempNote.mReminderTime > System.currentTimeMillis()) {
				findViewById(R.id.alarm_indicator).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.alarm_indicator).setVisibility(View.GONE);
			}
			long time = mTempNote.mReminderTime;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			Date date = cal.getTime();
			// Formats as hour:minute with AM/PM, then the month abbreviation and day.
			SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, MMM dd");
			mReminderTime.setText(sdf.format(date));
			// A past time (including the -1 used when no reminder exists) or a disabled reminder
			// replaces that text with the "add reminder" label.
			if (time < System.currentTimeMillis() || mTempNote.mReminderEnabled == 0) {
				mReminderTime.setText(R.string.add_reminder);
			}
		} else {
			findViewById(R.id.alarm_indicator).setVisibility(View.GONE);
		}
	}

	/**
	 * Shares the body, or the checklist as text, through a chooser, with the title as subject. An
	 * empty body only shows a toast.
	 */
	void shareNote() {
		String text;
		if (isChecklist) {
			text = mChecklistManager.getText();
		} else {
			text = mNoteContent.getText().toString();
		}
		if (!TextUtils.isEmpty(text)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_SUBJECT, mTitle.getText().toString());
			startActivity(Intent.createChooser(intent, getText(R.string.share_using)));
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Creates the note object for a new note so the reminder survives until addNote. It stores the
	 * flag as 1 or 0 and schedules nothing itself.
	 */
	void updateReminder(boolean isEnabled, long time) {
		if (mTempNote == null) {
			mTempNote = new Note();
		}
		mTempNote.mReminderTime = time;
		mTempNote.mReminderEnabled = isEnabled ? 1 : 0;
	}

	void setupColorPicker() {
		mColorSelectionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps each palette view to its COLORS index 0 to 7.
				switch (v.getId()) {
					case R.id.color1:
						mNoteColor = 0;
						break;
					case R.id.color2:
						mNoteColor = 1;
						break;
					case R.id.color3:
						mNoteColor = 2;
						break;
					case R.id.color4:
						mNoteColor = 3;
						break;
					case R.id.color5:
						mNoteColor = 4;
						break;
					case R.id.color6:
						mNoteColor = 5;
						break;
					case R.id.color7:
						mNoteColor = 6;
						break;
					case R.id.color8:
						mNoteColor = 7;
						break;
				}
				sendBackupMessage();
				hideColorPicker();
				// commit writes synchronously, so the next new note opens with this color.
				// mModified is needed because mColorId is written only inside updateNote and
				// addNote.
				mSp.edit().putInt("color", mNoteColor).commit();
				updateColor(mNoteColor);
				mModified = true;
			}
		};
		findViewById(R.id.color1).setOnClickListener(mColorSelectionListener);
		findViewById(R.id.color2).setOnClickListener(mColorSelectionListener);
		findViewById(R.id.color3).setOnClickListener(mColorSelectionListener);
		findViewById(R.id.color4).setOnClickListener(mColorSelectionListener);
		findViewById(R.id.color5).setOnClickListener(mColorSelectionListener);
		findViewById(R.id.color6).setOnClickListener(mColorSelectionListener);
		findViewById(R.id.color7).setOnClickListener(mColorSelectionListener);
		findViewById(R.id.color8).setOnClickListener(mColorSelectionListener);

	}

	void setupMenu() {
		findViewById(R.id.action_back).setVisibility(View.VISIBLE);
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through onBackPressed so the note is saved before leaving.
				onBackPressed();
			}
		});
		mColorPicker = findViewById(R.id.action_color_pick);
		mRestore = findViewById(R.id.action_restore_primary);
		mRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreNote();
			}
		});
		mColorPicker.setVisibility(View.VISIBLE);
		mColorPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scrim's visibility tracks the picker state. hideScrim leaves it INVISIBLE,
				// which this check reads as closed.
				if (mColorPickBg.getVisibility() == View.INVISIBLE) {
					showColorPicker();
				} else {
					hideColorPicker();
				}
			}
		});
	}

	/**
	 * Called by EventBus for every posted String, including this activity's own "backup_required".
	 */
	public void onEvent(String event) {
		Utils.Log("notes loaded : " + (mAppData.mNotesList == null ? 0 : mAppData.mNotesList.size()));
		if ("notes_loaded".equals(event)) {
			// Retries the lookup that findNote deferred while NotesLoader was running.
			findNote(getIntent().getStringExtra("id"));
			// The menu built in init had no note yet; it now follows the note's display.
			inflatePopupMenu();
		} else {
			mModified = true;
		}
	}

	void findNote(String id) {
		// Any missing list starts a background NotesLoader on the application context and returns.
		// The lookup resumes in onEvent when "notes_loaded" arrives.
		if (mAppData == null || mAppData.mNotesList == null || mAppData.mLabelList == null
				|| mAppData.mArchiveList == null) {
			NotesLoader loader = new NotesLoader();
			loader.mContext = new WeakReference<Context>(getApplicationContext());
			loader.execute();
			return;
		}
		// "mode" holds a DISPLAY name, and valueOf throws IllegalArgumentException for an unknown
		// name.
		String display = getIntent().getStringExtra("mode");
		String transitionName = getIntent().getStringExtra("transition");
		int deleted = getIntent().getIntExtra("deleted", -1);
		if (display != null) {
			mDisplay = DISPLAY.valueOf(display);
		} else {
			// Without "mode", the "deleted" code picks the display: 0 for notes, 1 for trash,
			// anything else for archived. With no code at all it falls back to NOTES.
			if (deleted != -1) {
				if (deleted == 0) {
					mDisplay = DISPLAY.NOTES;
				} else if (deleted == 1) {
					mDisplay = DISPLAY.TRASH;
				} else {
					mDisplay = DISPLAY.ARCHIVED;
				}
			} else {
				display = DISPLAY.NOTES.name();
				mDisplay = DISPLAY.valueOf(display);
			}
		}
		// Uses the transition name passed by the caller, so the shared-element animation pairs
		// with the tapped item.
		findViewById(R.id.root).setTransitionName(transitionName);
		Utils.Log("mode : " + display + " " + mDisplay.name());
		if (mDisplay == DISPLAY.NOTES) {
			mDataSource = mAppData.mNotesList;
		} else if (mDisplay == DISPLAY.TRASH) {
			mDataSource = mAppData.mTrashList;
		} else if (mDisplay == DISPLAY.REMINDERS) {
			mDataSource = mAppData.mNotesList;
		} else if (mDisplay == DISPLAY.ARCHIVED) {
			mDataSource = mAppData.mArchiveList;
		}
		// Linear search by id. If nothing matches, mTempNote stays null and the editor closes with
		// a toast.
		for (Note note : mDataSource) {
			if (TextUtils.equals(note.mNoteId, id)) {
				mTempNote = note;
				break;
			}
		}
		if (mTempNote != null) {
			mTitle.setText(mTempNote.mTitle);
			mNoteContent.setText(mTempNote.mContent);
			// The stored text is placed in the EditText first, so converting it lets the checklist
			// manager build the rows from it. Drag handles are then shown on every row.
			if (mTempNote.mCheckList == 1) {
				mCheckList = mTempNote.mCheckList == 1;
				toggleCheckList();
				Utils.Log("brand : " + Build.BRAND);
				int count = mCheckListView.getChildCount();
				for (int i = 0; i < count; i++) {
					mCheckListView.getChildAt(i).setDragVisibility(View.VISIBLE);
				}
			} else {
				mNoteContent.setVisibility(View.VISIBLE);
			}
			Utils.Log("color : " + mTempNote.mColorId);
			mNoteColor = mTempNote.mColorId;
			isChecklist = mTempNote.mCheckList == 1;
			// The views are filled, so the transition postponed in onCreate can start.
			supportStartPostponedEnterTransition();
			updateColor(mTempNote.mColorId);
			updateReminderDisplay();
			addAllTags(mTempNote.mTagIds);
			// Notes viewed in the trash are read-only.
			if (mDisplay == DISPLAY.TRASH) {
				disableEditing();
			}
			// A trashed note shows the restore button instead of the color picker.
			if (mTempNote.mDeleted == 1) {
				mColorPicker.setVisibility(View.GONE);
				mRestore.setVisibility(View.VISIBLE);
			} else {
				mColorPicker.setVisibility(View.VISIBLE);
				mRestore.setVisibility(View.GONE);
			}
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mTempNote.mLastModified);
			SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, MMM dd");
			mLastModified.setText(sdf.format(cal.getTime()));
			mLastModified.setVisibility(View.VISIBLE);
		} else {
			finish();
			Toast.makeText(this, "Please try again!", Toast.LENGTH_SHORT).show();
		}
	}

	void updateColor(int index) {
		// Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
		// setStatusBarColor take effect.
		mBg.setBackgroundColor(getResources().getColor(COLORS[index][0]));
		findViewById(R.id.primary_bar).setBackgroundColor(getResources().getColor(COLORS[index][1]));
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(getResources().getColor(COLORS[index][2]));
	}

	/**
	 * Makes the note read-only for the trash view. In checklist mode it turns off dragging,
	 * checkboxes and row text, and removes the hint row.
	 */
	void disableEditing() {
		//Title
		mTitle.setEnabled(false);
		//Title ends
		//Content
		mNoteContent.setEnabled(false);
		//Content ends
		//Colors
		mColorPicker.setVisibility(View.GONE);
		//Color ends
		//Checklist mode
		if (isChecklist) {
			// Stops rows from being reordered while the note is read-only.
			mChecklistManager.dragEnabled(false);
			int count = mCheckListView.getChildCount();
			for (int i = 0; i < count; i++) {
				CheckListViewItem child = (CheckListViewItem)mCheckListView.getChildAt(i);
				// The hint row is the empty entry for typing a new item. It is removed so nothing
				// can be added.
				if (child.isHintItem()) {
					mCheckListView.removeView(child);
				}
				child.getEditText().setEnabled(false);
				child.getCheckBox().setEnabled(false);
				child.setDragVisibility(View.GONE);
			}
		}
		//Checklist mode ends
	}

	/**
	 * Reverses disableEditing after a restore.
	 */
	void enableEditing() {
		//Title
		mTitle.setEnabled(true);
		//Title ends
		//Content
		mNoteContent.setEnabled(true);
		//Content ends
		//Colors
		mColorPicker.setVisibility(View.VISIBLE);
		//Color ends
		//Checklist mode
		if (isChecklist) {
			mChecklistManager.dragEnabled(true);
			int count = mCheckListView.getChildCount();
			for (int i = 0; i < count; i++) {
				CheckListViewItem child = (CheckListViewItem)mCheckListView.getChildAt(i);
				child.getEditText().setEnabled(true);
				child.getCheckBox().setEnabled(true);

			}
			// Puts back the hint row that disableEditing removed.
			mCheckListView.addHintItem();
		}
		//Checklist mode ends
	}

	/**
	 * Adds a chip for each stored label id that matches a known label, in the note's tag order.
	 * Ids with no matching label are skipped.
	 */
	void addAllTags(ArrayList<String> labelIds) {
		for (String id : labelIds) {
			for (Label label : mAppData.mLabelList) {
				if (TextUtils.equals(label.mId, id)) {
					addLabelView(label);
				}
			}
		}
	}

	/**
	 * Grows the white circle with a circular reveal and fades the scrim in over 300 ms.
	 */
	void showColorPicker() {
		enterReveal();
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mColorPickBg.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mColorPickBg.startAnimation(animation);
	}

	void hideColorPicker() {
		// exitReveal also fades out the scrim
		exitReveal();
	}

	/**
	 * Fades the scrim out over 300 ms. At the end it is INVISIBLE, the state the color button
	 * tests for closed, and white_round is set back to VISIBLE.
	 */
	void hideScrim() {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mColorPickBg.setVisibility(View.INVISIBLE);
				findViewById(R.id.white_round).setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mColorPickBg.startAnimation(animation);
	}

	/**
	 * The center and radius are relative to white_round itself. A 200×120 view gives center (100,
	 * 60) and radius max(200, 120) / 2 = 100, grown from 0.
	 */
	void enterReveal() {
		// previously invisible view
		View myView = mColorPickBg;
		View whiteRound = findViewById(R.id.white_round);

		// get the center for the clipping circle
		int cx = whiteRound.getMeasuredWidth() / 2;
		int cy = whiteRound.getMeasuredHeight() / 2;
		Utils.Log("cx : " + cx + " cy : " + cy);

		// get the final radius for the clipping circle
		int finalRadius = Math.max(whiteRound.getWidth(), whiteRound.getHeight()) / 2;

		// create the animator for the round view (start radius is zero)
		Animator anim =
				ViewAnimationUtils.createCircularReveal(whiteRound, cx, cy, 0, finalRadius);

		// make myView visible and start the animation
		myView.setVisibility(View.VISIBLE);
		anim.start();
	}

	/**
	 * Shrinks white_round from half its width to 0 and hides it when done, while hideScrim fades
	 * the scrim in parallel.
	 */
	void exitReveal() {
		// previously visible myView
		final View myView = findViewById(R.id.white_round);

		// get the center for the clipping circle
		int cx = myView.getMeasuredWidth() / 2;
		int cy = myView.getMeasuredHeight() / 2;

		// get the initial radius for the clipping circle
		int initialRadius = myView.getWidth() / 2;

		// create the animation
		Animator anim =
				ViewAnimationUtils.createCircularReveal(myView, cx, cy, initialRadius, 0);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				myView.setVisibility(View.INVISIBLE);
			}
		});
		anim.start();
		hideScrim();
	}

	/**
	 * Reuses one ChecklistManager and applies the user's checklist settings from the default
	 * preferences, then converts switchView into the other form.
	 */
	private void toggleCheckList() {
		try {
			mChecklistManager = mChecklistManager != null ? mChecklistManager
					: new ChecklistManager(getApplicationContext());
			mChecklistManager.dragEnabled(true);
			/*** Items hint */
			mChecklistManager.newEntryHint(prefs.getString("settings_hint", getString(R.string.list_item)));
			/** Checked items behavior */
			mChecklistManager.moveCheckedOnBottom(Integer.valueOf(prefs.getString(
					"settings_checked_items_behavior", String.valueOf(0))));
			mChecklistManager.setCheckListChangedListener(this);
			/*** Lines separators */
			mChecklistManager.linesSeparator(prefs.getString("settings_lines_separator", Constants.LINES_SEPARATOR));
			/*** Allows to decide when to keep checked items status when converting from checklist to text */
			mChecklistManager.keepChecked(true).showCheckMarks(true);
			// Vibration
			mChecklistManager.dragVibrationEnabled(true);

			// Converting the text view yields the CheckListView, which is swapped into the layout
			// in its place. switchView then points at the new view so the next call converts back
			// from it.
			View newView = mChecklistManager.convert(switchView);
			mCheckListView = ((CheckListView)newView);
			mChecklistManager.replaceViews(switchView, newView);
			switchView = newView;

			// Flipped only after a successful conversion, so a ViewNotSupportedException leaves
			// the mode unchanged.
			isChecklist = !isChecklist;
		} catch (ViewNotSupportedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		// Saves on every pause, including the one after finish. addNote gives a new note an id, so
		// later pauses update it instead of adding it again. An empty new note shows the discarded
		// toast on each pause.
		if (mTempNote != null && !TextUtils.isEmpty(mTempNote.mNoteId)) {
			updateNote();
		} else {
			addNote();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	Intent updateNote() {
		String title = mTitle.getText().toString();
		String content;
		if (isChecklist) {
			content = mChecklistManager.getText();
		} else {
			content = mNoteContent.getText().toString();
		}
		//Check for equality of old and new data
		Intent result = null;
		// Saves only when something changed. For example, untouched text with a new color still
		// saves, because the color pick set mModified.
		if (!TextUtils.equals(mTempNote.mTitle, title)
				|| !TextUtils.equals(mTempNote.mContent, content) || mModified) {
			Utils.Log("update note : " + mTempNote.mNoteId);
			mTempNote.mTitle = title;
			mTempNote.mColorId = mNoteColor;
			mTempNote.mContent = content;
			mDbManager.updateNote(this, mTempNote);
			String id = getIntent().getStringExtra("id");
			result = new Intent();
			// for duplicated and newly added notes store duplicate id key
			if (TextUtils.equals(id, mTempNote.mNoteId)) {
				result.putExtra("id", mTempNote.mNoteId);
			} else {
				result.putExtra("dup_id", mTempNote.mNoteId);
			}
			result.putExtra("modified", mModified);
			setResult(RESULT_OK, result);
			// Re-sorts the source list so it stays in comparator order after the change.
			if (mDataSource != null) {
				Collections.sort(mDataSource, Utils.getComparator(this));
			}
		} else {
			Utils.Log("display note not modified");
		}
		// Null means nothing was saved, which onBackPressed treats as a plain back.
		return result;
	}

	@Override
	public void onBackPressed() {
		Intent result = null;
		// Saves first, then finishes with the save result. When nothing was saved it falls back to
		// the default back behavior.
		if (mTempNote != null && !TextUtils.isEmpty(mTempNote.mNoteId)) {
			result = updateNote();
		} else {
			result = addNote();
		}
		if (result != null) {
			setResult(RESULT_OK, result);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	Intent addNote() {
		Utils.Log("add note");
		Intent result = null;
		String tempContent = mNoteContent.getText().toString();
		// A note is kept if it has checklist items, non-empty body text or a non-empty title. With
		// all three empty it is discarded with a toast and null is returned.
		if ((isChecklist && mChecklistManager.getCount() > 0) || (!isChecklist && !TextUtils.isEmpty(tempContent))
				|| !TextUtils.isEmpty(mTitle.getText().toString())) {
			// Reuses a note already created by a reminder, label or duplicate, so those settings
			// are kept.
			if (mTempNote == null) {
				mTempNote = new Note();
			}
			Note note = mTempNote;
			note.mNoteId = UUID.randomUUID().toString();
			note.mCheckList = isChecklist ? 1 : 0;
			note.mContent = isChecklist ? mChecklistManager.getText() : tempContent;
			note.mTitle = mTitle.getText().toString();
			note.mColorId = mNoteColor;
			result = new Intent();
			// Without a loaded notes list the note is not added in memory. "reload" tells the
			// caller to load again instead.
			if (mAppData == null || mAppData.mNotesList == null) {
				result.putExtra("reload", true);
			} else {
				mAppData.mNotesList.add(note);
				Collections.sort(mAppData.mNotesList, Utils.getComparator(this));
			}
			mDbManager.addNote(note);
			// A reminder picked before the first save is scheduled now, since the Save button only
			// schedules reminders for notes that have an id.
			if (note.mReminderEnabled == 1) {
				ReminderHelper.addReminder(this, note);
			}
			result.putExtra("added_id", note.mNoteId);
			result.putExtra("modified", mModified);
			setResult(RESULT_OK, result);
		} else {
			Toast.makeText(this, getString(R.string.empty_note_discarded), Toast.LENGTH_SHORT).show();
			Utils.Log("Empty note");
		}
		return result;
	}

	@Override
	public void onCheckListChanged() {

	}

	/**
	 * Shows the chip and records the label id, creating the note object for a new note.
	 */
	void addNoteTag(Label label) {
		addLabelView(label);
		if (mTempNote == null) {
			mTempNote = new Note();
		}
		Utils.Log("adding label : " + label.mId);
		mTempNote.mTagIds.add(label.mId);
	}

	void addLabelView(Label label) {
		LabelView view = (LabelView)getLayoutInflater().inflate(R.layout.label_indicator, null);
		view.setText(label.mName);
		mLabelsHolder.addView(view);
	}

	/**
	 * Removes the id, then rebuilds every chip from the remaining ids, since chips do not keep
	 * their label id.
	 */
	void removeNoteTag(Label label) {
		Utils.Log("removing label : " + label.mId);
		mTempNote.mTagIds.remove(label.mId);
		mLabelsHolder.removeAllViews();
		View tagView;
		if (mTempNote == null) {
			mTempNote = new Note();
		}
		for (String id :
				mTempNote.mTagIds) {
			label = getLabel(id);
			tagView = getLayoutInflater().inflate(R.layout.label_indicator, null);
			((TextView)tagView.findViewById(R.id.label)).setText(label.mName);
			mLabelsHolder.addView(tagView);
		}
	}

	void setupTextListener() {
		// One watcher serves both title and body. Each change posts a backup request, which also
		// sets mModified while the activity is registered.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				sendBackupMessage();
			}
		};
		mTitle.addTextChangedListener(textWatcher);
		mNoteContent.addTextChangedListener(textWatcher);
	}

	/**
	 * Linear search of the label list, returning null when no label has this id.
	 */
	Label getLabel(String id) {
		for (Label label : mAppData.mLabelList) {
			if (TextUtils.equals(label.mId, id)) {
				return label;
			}
		}
		return null;
	}

	void launchNewLabel() {
		startActivity(new Intent(this, ManageLabelsActivity.class));
	}

	/**
	 * Builds parallel arrays of label names and checked states from the note's tag ids. For
	 * example, labels [Work, Home] on a note tagged Home give [false, true]. Each tap applies at
	 * once, so Done needs no action of its own.
	 */
	private void labelsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int count = mAppData.mLabelList.size();
		String[] labels = new String[count];
		boolean[] used = new boolean[count];
		for (int i = 0; i < count; i++) {
			Label label = mAppData.mLabelList.get(i);
			labels[i] = label.mName;
			used[i] = false;
			if (mTempNote != null) {
				for (String id :
						mTempNote.mTagIds) {
					if (TextUtils.equals(id, label.mId)) {
						used[i] = true;
						break;
					}
				}
			}
		}
		builder.setTitle(R.string.labels).setCancelable(true)
				.setMultiChoiceItems(labels, used, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mModified = true;
						Label label = mAppData.mLabelList.get(which);
						if (isChecked) {
							addNoteTag(label);
						} else {
							removeNoteTag(label);
						}
					}
				}).setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setNegativeButton(R.string.add_new_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				launchNewLabel();
			}
		}).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
	}

	void dateDialog(long time, boolean alarmSet) {
		// Stops when alarms cannot be scheduled or when requestNotificationPermission returns
		// true.
		if (!canScheduleAlarms()) {
			informRemindersPermission();
			return;
		}
		if (requestNotificationPermission()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mRemindersView = ((SetReminderView)getLayoutInflater().inflate(R.layout.activity_set_reminder, null));
		final SetReminderView setReminderView = mRemindersView;
		// The reminder view is seeded with the time and switch state and exposes the fields the
		// pickers start from. Both pickers report back to this activity, which forwards the choice
		// to mRemindersView.
		setReminderView.updateDisplay(time, alarmSet);
		mDatePickerDialog =
				new DatePickerDialog(this, R.style.DialogTheme, this, setReminderView.mYear, setReminderView.mMonth,
						setReminderView.mDay);
		mTimePickerDialog =
				new TimePickerDialog(this, R.style.DialogTheme, this, setReminderView.mHour, setReminderView.mMinute,
						false);
		setReminderView.mTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTimePickerDialog.show();
			}
		});
		setReminderView.mDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDatePickerDialog.show();
			}
		});
		setReminderView.mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReminderDialog.dismiss();
			}
		});
		setReminderView.mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean alarmSet = mRemindersView.mOnOff.isChecked();
				long time = mRemindersView.getTime();
				mModified = true;
				// updateReminder guarantees mTempNote is not null by the next check. Only a note
				// that already has an id is scheduled here; a new note is scheduled in addNote.
				updateReminder(alarmSet, time);
				updateReminderDisplay();
				mReminderDialog.dismiss();
				if (!TextUtils.isEmpty(mTempNote.mNoteId)) {
					ReminderHelper.addReminder(NewNoteActivity.this, mTempNote);
				}
			}
		});
		Typeface type = Typeface.createFromAsset(this.getAssets(), "Nexa Bold.otf");
		TextView titleText = setReminderView.findViewById(R.id.title_text);
		titleText.setTypeface(type);
		builder.setView(setReminderView);
		mReminderDialog = builder.create();
		mReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mReminderDialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Forwards to the reminder view built by the most recent dateDialog call.
		mRemindersView.onDateSet(view, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mRemindersView.onTimeSet(view, hourOfDay, minute);
	}

	/**
	 * A DialogFragment that shows color_pick_layout in an AlertDialog with a transparent window.
	 * It adds a title and a negative button only when their text is set.
	 */
	public static class ColorDialog extends DialogFragment {
		WeakReference<NewNoteActivity> mActivity;
		String mMessage;
		String mNegText;
		String mPosText;
		String mTitle;
		DialogInterface.OnClickListener mClickListener = null;
		DialogInterface.OnClickListener mNegClickListener = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			BaseActivity activity = mActivity.get();
			// The activity is held weakly. Once it is gone, the default DialogFragment dialog is
			// returned instead.
			if (activity != null) {
				LayoutInflater li = activity.getLayoutInflater();
				View view = li.inflate(R.layout.color_pick_layout, null);
				if (TextUtils.isEmpty(mPosText)) {
					mPosText = getString(android.R.string.ok);
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setView(view);
				if (!TextUtils.isEmpty(mTitle)) {
					dialog.setTitle(mTitle);
				}
				if (!TextUtils.isEmpty(mNegText)) {
					dialog.setNegativeButton(mNegText, mNegClickListener);
				}
				Dialog alert = dialog.create();
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				return alert;
			}
			return super.onCreateDialog(savedInstanceState);
		}

	}

}
