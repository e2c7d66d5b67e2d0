/*
 * Keeps notes and labels in a local SQLite database and schedules the alarm for the next reminder.
 * Notes live in the "notes" table, with a note's label ids joined into one "folderid" string by
 * joinIds and split back by splitIds. Labels live in the "folders" table. Most public methods take
 * the shared instance lock, open a database, do their work and close it again, so calls from
 * different threads run one at a time. The deleted column doubles as a state flag: 0 for a live
 * note, 1 for trash and 2 for archive. The nested comparators sort loaded notes and labels in
 * memory.
 */
package note.colornote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import note.colornote.model.Label;
import note.colornote.model.Note;

/**
 * One instance is shared through getInstance, and every operation opens its own database handle
 * rather than keeping one open.
 */
public class DBManager extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "noteit";
	private static final int DATABASE_VERSION = 1;
	public static final String ACTION_NOTES_CHANGED = "com.gs.note_preview.NOTES_CHANGED";
	public static final String ACTION_NOTES_DELETED = "com.gs.note_preview.NOTES_DELETED";
	public static final String ACTION_NOTES_ADDED = "com.gs.note_preview.NOTES_ADDED";
	public static final String ACTION_NOTES_LOADED = "com.gs.note_preview.NOTES_LOADED";
	public static final String TABLE_NOTES = "notes";
	public static final String TABLE_FOLDERS = "folders";
	
	/**
	 * Holds a note's label ids in the joinIds format, for example "a|b|", not a single folder id.
	 */
	public static final String COLUMN_REAL_FOLDER_ID = "folderid";
	/**
	 * Same column name as COLUMN_NOTE_CONTENT; the folders table reuses "content" for the label
	 * name and COLUMN_NOTE_ID for its "id" key.
	 */
	public static final String COLUMN_FOLDER_NAME = "content";
	public static final String COLUMN_NOTE_ID = "id";
	public static final String COLUMN_NOTE_TITLE = "title";
	public static final String COLUMN_NOTE_CONTENT = "content";
	public static final String COLUMN_NOTE_MODIFIED = "lastmodified";
	public static final String COLUMN_NOTE_REMINDER_TIME = "remindertime";
	public static final String COLUMN_NOTE_REMINDER_ENABLED = "reminderenabled";
	public static final String COLUMN_NOTE_COLOR_ID = "colorid";
	public static final String COLUMN_NOTE_CHECKLIST = "checklist";
	public static final String COLUMN_NOTE_CREATED = "createdtime";
	public static final String COLUMN_NOTE_DELETED = "deleted";
	public static final String COLUMN_NOTE_ATTACHMENTS = "attachments";
	
	/**
	 * Guards every public read and write below except copyModifiedDates and addDummyNote, which
	 * work on a database handed in by the caller.
	 */
	private Object mLock = new Object();
	
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	static DBManager mDBManager;
	
	private DBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * Builds the instance on the first call only; later calls return the same object and ignore
	 * the Context passed in.
	 */
	public static DBManager getInstance(Context c) {
		if(mDBManager == null) {
			mDBManager = new DBManager(c);
		}
		return mDBManager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table notes ("		
				+ "id TEXT PRIMARY KEY, "
				+ "title TEXT, "
				+ "content TEXT, "
				+ "lastmodified LONG, "
				+ "createdtime LONG, "
				+ "remindertime LONG, "
				+ "reminderenabled INTEGER, "
				+ "colorid INTEGER, "
				+ "checklist INTEGER, "
				+ "deleted INTEGER, "
				+ "attachments TEXT, "
				+ "folderid TEXT"
				+ ")");
		db.execSQL("create table folders("
				+ "id TEXT PRIMARY KEY,"
				+ "content TEXT" + ")");
		// Seeds five sample notes. The last argument marks the checklist note, whose content
		// stores one "[ ] " line per item.
		addDummyNote(db, "First Note", "Be more organised", 2, 0);
		addDummyNote(db, "Notes with colors", "Create notes with different colors", 3, 0);
		addDummyNote(db, "Set Reminders", "Create reminders for notes so that you never miss a task", 4, 0);
		addDummyNote(db, "Create checklist", "[ ] Write down your list\n[ ] Finish your task on time\n[ ] It's easy and simple", 5, 1);
		addDummyNote(db, "Cloud backup", "Link your Google Drive and take cloud backup of your notes", 7, 0);
	}

	/**
	 * Uses the db passed from onCreate, because a fresh getWritableDatabase call during creation
	 * would reenter the helper. Each sample gets a random UUID key, no labels (empty folderid),
	 * reminder time -1 with the reminder off, and one timestamp for both created and modified.
	 */
	public void addDummyNote(SQLiteDatabase db, String title, String content, int colorId, int checklist) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOTE_ID, UUID.randomUUID().toString());
		values.put(COLUMN_NOTE_TITLE, title);
		values.put(COLUMN_NOTE_CONTENT, content);
		values.put(COLUMN_REAL_FOLDER_ID, "");
		values.put(COLUMN_NOTE_REMINDER_TIME, -1);
		values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
		values.put(COLUMN_NOTE_COLOR_ID, colorId);
		values.put(COLUMN_NOTE_CHECKLIST, checklist);
		values.put(COLUMN_NOTE_DELETED, 0);
		long time = System.currentTimeMillis();
		values.put(COLUMN_NOTE_MODIFIED, time);
		values.put(COLUMN_NOTE_CREATED, time);
		db.insert(TABLE_NOTES, null, values);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Overwrites every note's created time with its last-modified time, one update per row. It
	 * neither locks nor closes, so the caller owns the db and its lifetime.
	 */
	public void copyModifiedDates(SQLiteDatabase db) {
		String sortOrder = "lastmodified DESC";
		Cursor cursor = db.query(TABLE_NOTES, null, null, null, null, null, sortOrder);
		String id = null;
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		int lastModified = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		ContentValues values;
		String where = COLUMN_NOTE_ID + " = ? ";
		Log.d("", " note_preview count: "+cursor.getCount() );
		if (cursor.moveToFirst()) {
			do {
				id = cursor.getString(idColumn);
				values = new ContentValues();
				values.put(COLUMN_NOTE_ID, id);
				values.put(COLUMN_NOTE_CREATED, cursor.getLong(lastModified));
				db.update(TABLE_NOTES, values, where, new String[] { id + "" });
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Reads every note, including trashed and archived ones, newest created first. A null db makes
	 * the method open a readable database and close it at the end. A db passed in stays open for
	 * the caller.
	 */
	public ArrayList<Note> loadNotes(SQLiteDatabase db) {
		synchronized(mLock) {
		ArrayList<Note> list = new ArrayList<Note>();
		SQLiteDatabase database;
		if(db == null) {
			database = getReadableDatabase();
		} else {
			database = db;
		}
		String sortOrder = COLUMN_NOTE_CREATED + " DESC";		
		Cursor cursor = database.query(TABLE_NOTES, null, null, null, null, null, sortOrder);
		Note n = null;
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		int contentColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
		int titleColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_TITLE);
		int tagColumn = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
		int lastModified = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		int reminderTime = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
		int reminderEnabled = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
		int colorId = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
		int createdTime= cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
		int checklist = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CHECKLIST);
		int deleted = cursor.getColumnIndexOrThrow(COLUMN_NOTE_DELETED);
		Utils.Log(" note_preview count: " + cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				n = new Note();
				n.mNoteId = cursor.getString(idColumn);
				n.mContent = cursor.getString(contentColumn);
				n.mTitle = cursor.getString(titleColumn);
				n.mLastModified = cursor.getLong(lastModified);
				n.mReminderTime = cursor.getLong(reminderTime);
				n.mReminderEnabled = cursor.getInt(reminderEnabled);
				n.mColorId = cursor.getInt(colorId);
				n.mCreatedTime = cursor.getLong(createdTime);
				// An empty or null folderid gives an empty list, so mTagIds is never null for a
				// loaded note.
				n.mTagIds = splitIds(cursor.getString(tagColumn));
				n.mCheckList = cursor.getInt(checklist);
				n.mDeleted = cursor.getInt(deleted);
				list.add(n);
			} while (cursor.moveToNext());
		}
		cursor.close();
		if(db == null) {
			database.close();
		}
	
		return list;
		}
	}
	
	/**
	 * Returns all labels sorted by name, using the same null-db rule as loadNotes for opening and
	 * closing.
	 */
	public ArrayList<Label> loadLabels(SQLiteDatabase db) {
		synchronized(mLock) {
		ArrayList<Label> list = new ArrayList<Label>();
		SQLiteDatabase database;
		if(db == null) {
			database = getReadableDatabase();
		} else {
			database = db;
		}
		String sortOrder = COLUMN_FOLDER_NAME + " ASC";
		Cursor cursor = database.query(TABLE_FOLDERS, null, null, null, null, null, sortOrder);
		// getColumnIndex gives -1 for an unknown column instead of throwing, unlike the note
		// loaders.
		int idColumn = cursor.getColumnIndex(COLUMN_NOTE_ID);
		int contentColumn = cursor
				.getColumnIndex(COLUMN_FOLDER_NAME);
		Label item = null;
		if (cursor.moveToFirst()) {
			do {
				item = new Label(cursor.getString(idColumn), cursor
						.getString(contentColumn));
				list.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		if(db == null) {
			database.close();
		}
		return list;
		}
	}
	
	/**
	 * Inserts a new row and writes the generated id and the resolved timestamps back into the
	 * item, so the caller's Note matches the stored row.
	 */
	public void addNote(Note item) {
		synchronized(mLock) {
		ContentValues values = new ContentValues();
		if (TextUtils.isEmpty(item.mNoteId)) {
			// A null or empty id gets a random UUID, so a caller can add a note without picking a
			// key.
			item.mNoteId = UUID.randomUUID().toString();
		}
		values.put(COLUMN_NOTE_ID, item.mNoteId);
		values.put(COLUMN_NOTE_TITLE, item.mTitle);
		values.put(COLUMN_NOTE_CONTENT, item.mContent);
		values.put(COLUMN_REAL_FOLDER_ID, joinIds(item.mTagIds));
		values.put(COLUMN_NOTE_REMINDER_TIME, item.mReminderTime);
		values.put(COLUMN_NOTE_REMINDER_ENABLED, item.mReminderEnabled);
		values.put(COLUMN_NOTE_COLOR_ID, item.mColorId);
		values.put(COLUMN_NOTE_CHECKLIST, item.mCheckList);
		values.put(COLUMN_NOTE_DELETED, item.mDeleted);
		long time = System.currentTimeMillis();
		// -1 means the time is not set yet
		values.put(COLUMN_NOTE_MODIFIED, item.mLastModified == -1 ? time : item.mLastModified);
		values.put(COLUMN_NOTE_CREATED, item.mCreatedTime == -1 ? time : item.mCreatedTime);
		// For example, mLastModified -1 and mCreatedTime 5000 at time 9000 store and keep modified
		// 9000 and created 5000.
		item.mLastModified = item.mLastModified == -1 ? time : item.mLastModified;
		item.mCreatedTime = item.mCreatedTime == -1 ? time : item.mCreatedTime;
		SQLiteDatabase database = getWritableDatabase();
		long id = database.insert(TABLE_NOTES, null, values);
		// insert returns the new rowid, or -1 if the row was rejected, for example on a duplicate
		// id key.
		Utils.Log("add note : " + (int)id);
		database.close();
		}
	}

	/**
	 * Stores the label under the id the caller already set; no id is generated here. A duplicate
	 * id makes insert return -1 without throwing, and the id is returned either way.
	 */
	public String addTag(Label item) {
		synchronized(mLock) {
		ContentValues values = new ContentValues();
		SQLiteDatabase database = getWritableDatabase();
		values.put(COLUMN_NOTE_ID, item.mId);
		values.put(COLUMN_FOLDER_NAME, item.mName);
		Utils.Log("adding label: " + item.mId);
		database.insert(TABLE_FOLDERS, null, values);
		database.close();
		return item.mId;
		}
	}
	
	/**
	 * Same insert as addTag without the log line, for labels that already carry their ids.
	 */
	public String importTag(Label item) {
		synchronized(mLock) {
		ContentValues values = new ContentValues();
		SQLiteDatabase database = getWritableDatabase();
		values.put(COLUMN_NOTE_ID, item.mId);
		values.put(COLUMN_FOLDER_NAME, item.mName);
		database.insert(TABLE_FOLDERS, null, values);
		database.close();
		return item.mId;
		}
	}

	/**
	 * Renames the label whose id matches. An unknown id updates no row.
	 */
	public void updateTag(Label item) {
		synchronized(mLock) {
		ContentValues values = new ContentValues();
		SQLiteDatabase database = getWritableDatabase();
		values.put(COLUMN_FOLDER_NAME, item.mName);
		String where = COLUMN_NOTE_ID + " = ?";
		database.update(TABLE_FOLDERS, values, where, new String[] { item.mId
				+ "" });
		database.close();
		}
	}

	/**
	 * Deletes the label row, then strips its id from every note while the same handle is still
	 * open. The return value counts only the deleted label rows, not the notes changed.
	 */
	public int deleteTag(Label item) {
		synchronized(mLock) {
		SQLiteDatabase database = getWritableDatabase();
		String where = COLUMN_NOTE_ID + " = ? ";
		int row = database.delete(TABLE_FOLDERS, where, new String[] { item.mId + "" });
		cleanLabelId(item, database);
		database.close();
		return row;
		}
	}
	
	// Removes the label id from every note that carries it.
	private void cleanLabelId(Label label, SQLiteDatabase db) {
		// All rows are read first and the cursor closed before any update, so no write happens
		// while the query is still being read.
		Cursor cursor = db.query(TABLE_NOTES, null, null, null, null, null,
				null);
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		int labelColumn = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
		ArrayList<Note> items = new ArrayList<Note>();
		if (cursor.moveToFirst()) {
			do {
				Note note = new Note();
				note.mNoteId = cursor.getString(idColumn);
				note.mTagIds = splitIds(cursor.getString(labelColumn));
				items.add(note);
			} while (cursor.moveToNext());
		}
		cursor.close();

		ContentValues values;
		String where = COLUMN_NOTE_ID + " = ? ";
		for (Note note : items) {
			// remove drops the first matching id only and reports whether the list changed, so
			// notes without the label are not rewritten. For example, "a|b|" with label "a"
			// becomes "b|".
			if (note.mTagIds.remove(label.mId)) {
				values = new ContentValues();
				values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
				db.update(TABLE_NOTES, values, where, new String[] { note.mNoteId
						+ "" });
			}
		}

	}

	/**
	 * Appends a "|" after each id, so ["a","b"] gives "a|b|" and an empty list gives "", which
	 * splitIds reads back as an empty list.
	 */
	public static String joinIds(ArrayList<String> list) {
		String label = "";
		for (String id : list) {
			label += id + "|";
		}
		return label;
	}

	/**
	 * Splits on a literal "|" (escaped, since split takes a regex) and drops empty pieces. For
	 * example, "a|b|" gives ["a","b"], and null or "" gives an empty list.
	 */
	public static ArrayList<String> splitIds(String label) {
		ArrayList<String> ids = new ArrayList<String>();
		if (label != null) {
			String[] ss = label.split("\\|");
			for (String s : ss) {
				if (TextUtils.isEmpty(s) || TextUtils.equals(s, "|||")){
					continue;
				}
				ids.add(s);
			}
		}
		return ids;
	}

	/**
	 * Rewrites the editable fields of the row matching note.mNoteId and stamps the modified time
	 * on both the row and the object. The id and created time are not written.
	 */
	public void updateNote(Context c, Note note) {
		synchronized(mLock) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOTE_TITLE, note.mTitle);
		values.put(COLUMN_NOTE_CONTENT, note.mContent);
		values.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
		values.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
		values.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
		values.put(COLUMN_NOTE_DELETED, note.mDeleted);
		values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
		Utils.Log("saving labels count : " + note.mTagIds.size());
		Utils.Log("saving labels : " + joinIds(note.mTagIds));
		values.put(COLUMN_NOTE_CHECKLIST, note.mCheckList);
		values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
		note.mLastModified = System.currentTimeMillis();
		SQLiteDatabase database = getWritableDatabase();
		String where = COLUMN_NOTE_ID + " = ? ";
		int id = database.update(TABLE_NOTES, values, where, new String[] {
				note.mNoteId + "" });
		Log.d("", "UN: " + id);
		database.close();
		}
		// Sent after the lock is released, so receivers that reload notes do not wait on this
		// call.
		c.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
	}
	
	/**
	 * Writes only the labels and a new modified time for one note, and sends no broadcast.
	 */
	public void updateNoteTag(Context c, Note note) {
		synchronized(mLock) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
		values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
		note.mLastModified = System.currentTimeMillis();
		SQLiteDatabase database = getWritableDatabase();
		String where = COLUMN_NOTE_ID + " = ? ";
		database.update(TABLE_NOTES, values, where, new String[] {
				note.mNoteId + "" });
		database.close();
		}
	}
	
	/**
	 * Batch form of the label update. All rows go through one open handle, and each note's own
	 * mLastModified is set to match.
	 */
	public void updateNoteTag(ArrayList<Note> items) {
		synchronized(mLock) {
		ContentValues values;
		SQLiteDatabase database = getWritableDatabase();
		String where = COLUMN_NOTE_ID + " = ? ";
		for (Note note : items) {
			values = new ContentValues();
			values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
			values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
			note.mLastModified = System.currentTimeMillis();
			database.update(TABLE_NOTES, values, where, new String[] { note.mNoteId
					+ "" });
		}
		database.close();
		}
	}
	
	/**
	 * Saves only the color and a new modified time for each note in the list.
	 */
	public void updateNoteColors(ArrayList<Note> items) {
		synchronized(mLock) {
		ContentValues values;
		SQLiteDatabase database = getWritableDatabase();
		String where = COLUMN_NOTE_ID + " = ? ";
		for (Note note : items) {
			values = new ContentValues();
			values.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
			values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
			note.mLastModified = System.currentTimeMillis();
			database.update(TABLE_NOTES, values, where, new String[] { note.mNoteId
					+ "" });
		}
		database.close();
		}
	}

	/**
	 * Clears only the enabled flag and keeps the stored reminder time. The alarm already set is
	 * not cancelled here.
	 */
	public void disableReminder(Note note) {
		synchronized(mLock) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
		SQLiteDatabase database = getWritableDatabase();
		String where = COLUMN_NOTE_ID + " = ? ";
		database.update(TABLE_NOTES, values, where, new String[] {
				note.mNoteId + "" });
		database.close();
		}
	}

	/**
	 * Marks each note as trash (deleted 1) and turns off its reminder. The return value is the row
	 * count of the last update only, 0 for an empty list.
	 */
	public int moveToTrash(ArrayList<Note> items) {
		synchronized(mLock) {
		int id = 0;
		ContentValues values;
		SQLiteDatabase database = getWritableDatabase();
		String where = COLUMN_NOTE_ID + " = ? ";
		for (Note note : items) {
			values = new ContentValues();
			values.put(COLUMN_NOTE_DELETED, 1);
			values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
			id = database.update(TABLE_NOTES, values, where, new String[] { note.mNoteId + "" });
		}
		database.close();
		return id;
		}
	}
	
	/**
	 * Like moveToTrash but leaves the reminder fields alone, and returns the last update's row
	 * count.
	 */
	public int archiveNote(ArrayList<Note> items) {
		synchronized (mLock) {
			int id = 0;
			ContentValues values;
			SQLiteDatabase database = getWritableDatabase();
			String where = COLUMN_NOTE_ID + " = ? ";
			for (Note note : items) {
				values = new ContentValues();
				// deleted = 2 marks an archived note
				values.put(COLUMN_NOTE_DELETED, 2);
				id = database.update(TABLE_NOTES, values, where,
						new String[] { note.mNoteId + "" });
			}
			database.close();
			return id;
		}
	}
	
	/**
	 * Copies each note's reminder flag and time to its row. Rescheduling the alarm is left to
	 * updateReminders(Context).
	 */
	public int updateReminders(ArrayList<Note> items) {
		synchronized (mLock) {
			int id = 0;
			ContentValues values;
			SQLiteDatabase database = getWritableDatabase();
			String where = COLUMN_NOTE_ID + " = ? ";
			for (Note note : items) {
				values = new ContentValues();
				values.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
				values.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
				id = database.update(TABLE_NOTES, values, where,
						new String[] { note.mNoteId + "" });
			}
			database.close();
			return id;
		}
	}
	
	/**
	 * Puts each note back to state 0, the same value undeleteNote writes.
	 */
	public int unArchiveNote(ArrayList<Note> items) {
		synchronized (mLock) {
			int id = 0;
			ContentValues values;
			SQLiteDatabase database = getWritableDatabase();
			String where = COLUMN_NOTE_ID + " = ? ";
			for (Note note : items) {
				values = new ContentValues();
				values.put(COLUMN_NOTE_DELETED, 0);
				id = database.update(TABLE_NOTES, values, where,
						new String[] { note.mNoteId + "" });
			}
			database.close();
			return id;
		}
	}
	
	/**
	 * Removes the rows for good, unlike moveToTrash, which only flags them. It returns the last
	 * delete's count.
	 */
	public int deleteTrashNote(ArrayList<Note> items) {
		synchronized (mLock) {
			int id = 0;
			SQLiteDatabase database = getWritableDatabase();
			String where = COLUMN_NOTE_ID + " = ? ";
			for (Note note : items) {
				id = database.delete(TABLE_NOTES, where,
						new String[] { note.mNoteId + "" });
			}
			database.close();
			return id;
		}
	}
	
	/**
	 * Resets one note to state 0 and returns the number of rows changed, 0 if the id is not found.
	 */
	public int undeleteNote(Note note) {
		synchronized (mLock) {
			SQLiteDatabase database = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTE_DELETED, 0);
			String where = COLUMN_NOTE_ID + " = ? ";
			int id = database.update(TABLE_NOTES, values, where,
					new String[] { note.mNoteId + "" });
			database.close();
			return id;
		}
	}
	

	// Schedules an alarm for the earliest enabled reminder that lies in the future.
	public void updateReminders(Context context) {
		synchronized(mLock) {
		SQLiteDatabase database = getReadableDatabase();
		// Only enabled reminders are read, earliest time first, so the first row whose time is
		// after now is the next one due.
		String selection = COLUMN_NOTE_REMINDER_ENABLED + "=?";
		String where[] = { "1" };
		String projection[] = { COLUMN_NOTE_ID, COLUMN_NOTE_REMINDER_TIME };
		String orderBy = COLUMN_NOTE_REMINDER_TIME + " ASC";
		Cursor c = database.query(TABLE_NOTES, projection, selection, where,
				null, null, orderBy);
		Utils.Log("no. of active alerts " + c.getCount());
		if(c != null){
			if (c.moveToFirst()) {
				do {					
					int idColumn = c.getColumnIndex(DBManager.COLUMN_NOTE_ID);
					long time = c.getLong(c.getColumnIndex(DBManager.COLUMN_NOTE_REMINDER_TIME));
					String id = c.getString(idColumn);
					long now = System.currentTimeMillis();
					SharedPreferences sp = context.getSharedPreferences(
							"note_prefs", Context.MODE_PRIVATE);
					// The last scheduled id and time are kept in preferences so that a call with
					// no change skips rescheduling. They default to 0 and "".
					long lastTime = sp.getLong("nextalarmtime", 0);
					String lastId = sp.getString("nextalarmid", "");
					// Past reminders are skipped. For example, with times 100, 500 and 900 and now
					// at 300, the loop passes 100, arms 500 and stops.
					if (now < time) {
						if (!(lastTime == time && TextUtils.equals(lastId, id))) {
							AlarmManager am = (AlarmManager) context
									.getSystemService(Context.ALARM_SERVICE);
							Intent alarmIntent = new Intent(
									"note.colornote.REMINDER_ALERT");
							alarmIntent.setPackage(context.getPackageName());
							alarmIntent.putExtra(DBManager.COLUMN_NOTE_ID, id);
							// The same action, package and request code 0 match the same
							// PendingIntent on every call, so FLAG_CANCEL_CURRENT plus cancel
							// leave at most one reminder alarm pending.
							PendingIntent pendingIntent = PendingIntent
									.getBroadcast(
											context,
											0,
											alarmIntent,
											PendingIntent.FLAG_CANCEL_CURRENT
													| PendingIntent.FLAG_IMMUTABLE);
							am.cancel(pendingIntent);
							// RTC_WAKEUP counts wall-clock milliseconds, the same unit as the
							// stored reminder time, and wakes the device.
							am.set(AlarmManager.RTC_WAKEUP, time,
									pendingIntent);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("nextalarmid", id);
							editor.putLong("nextalarmtime", time);
							// commit writes synchronously, so the saved id and time are in place
							// before the lock is released.
							editor.commit();
							Log.d("DBM", "------> next reminder set at : "
									+ time);
						} else {
							Log.d("DBM", "proper reminder already set");
						}
						// Stops after the first future reminder, whether it was armed or already
						// set.
						break;
					}
				} while (c.moveToNext());
			}
		}
		c.close();
		database.close();
		}
	}

	/**
	 * Returns notes whose content contains the text anywhere, newest created first. A null
	 * argument returns every note. For example, "milk" becomes the LIKE pattern "%milk%". The "%"
	 * and "_" characters in the text act as wildcards.
	 */
	public ArrayList<Note> query(String loadCmd) {
		synchronized(mLock) {
		ArrayList<Note> list = new ArrayList<Note>();
		SQLiteDatabase database = getReadableDatabase();
		String selection = null;
		String[] selectionArgs = null;
		if (loadCmd != null) {
			loadCmd = "%" + loadCmd + "%";
			selection = "content like ?";
			selectionArgs = new String[] { loadCmd };
		}
		String sortOrder = COLUMN_NOTE_CREATED + " DESC";
		Cursor cursor = database.query(TABLE_NOTES, null, selection,
				selectionArgs, null, null, sortOrder);
		Note n = null;
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		int contentColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
		int lastModified = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		int reminderTime = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
		int reminderEnabled = cursor
				.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
		int colorId = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
		int createdTime = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
		Log.d("", " note_preview count: " + cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				// Only id, content, times, reminder fields and color are read. Title, labels,
				// checklist and deleted keep the Note's defaults.
				n = new Note();
				n.mNoteId = cursor.getString(idColumn);
				n.mContent = cursor
						.getString(contentColumn);
				n.mLastModified = cursor.getLong(lastModified);
				n.mReminderTime = cursor.getLong(reminderTime);
				n.mReminderEnabled = cursor.getInt(reminderEnabled);
				n.mColorId = cursor.getInt(colorId);
				n.mCreatedTime = cursor.getLong(createdTime);
				list.add(n);
			} while (cursor.moveToNext());
		}
		cursor.close();
		database.close();
		return list;
		}
	}
	
	/**
	 * Empties both tables but keeps their schema, so the sample notes from onCreate are not added
	 * again.
	 */
	public void deleteAllNotes() {
		synchronized(mLock) {
		SQLiteDatabase database = getWritableDatabase();
		database.delete(TABLE_NOTES, null, null);
		database.delete(TABLE_FOLDERS, null, null);
		database.close();
		}
	}

	/**
	 * An inner class, so it needs a DBManager instance to create. It orders notes by content with
	 * case-sensitive String.compareTo.
	 */
	class AlphaComparator implements Comparator<Note> {
		@Override
		public int compare(Note leftNote, Note rightNote) {
			return leftNote.mContent.compareTo(rightNote.mContent);
		}
	}
	
	/**
	 * Newest first: a larger created time sorts earlier, matching the DESC order of loadNotes.
	 */
	static class CreationDateComparator implements Comparator<Note> {
		@Override
		public int compare(Note leftNote, Note rightNote) {
			if(leftNote.mCreatedTime < rightNote.mCreatedTime)
				return 1;
			else if (leftNote.mCreatedTime > rightNote.mCreatedTime)
				return -1;
			else
				return 0;
		}
	}
	
	/**
	 * Newest first by last-modified time. Compared with < and >, so subtracting the longs cannot
	 * overflow.
	 */
	static class ModifiedDateComparator implements Comparator<Note> {
		@Override
		public int compare(Note leftNote, Note rightNote) {
			if(leftNote.mLastModified < rightNote.mLastModified)
				return 1;
			else if (leftNote.mLastModified > rightNote.mLastModified)
				return -1;
			else
				return 0;
		}
	}
	
	/**
	 * Ascending by color id, so lower ids come first.
	 */
	static class ColorComparator implements Comparator<Note> {
		@Override
		public int compare(Note leftNote, Note rightNote) {
			if (leftNote.mColorId < rightNote.mColorId)
				return -1;
			else if (leftNote.mColorId > rightNote.mColorId)
				return 1;
			else
				return 0;
		}
	}
	
	/**
	 * Orders labels by name with case-sensitive String.compareTo, so "Zoo" sorts before "apple".
	 */
	class TagComparator implements Comparator<Label> {
		@Override
		public int compare(Label leftLabel, Label rightLabel) {
			return leftLabel.mName.compareTo(rightLabel.mName);
		}
	}
}
