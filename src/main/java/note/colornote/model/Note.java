package note.colornote.model;

import java.util.ArrayList;

/**
 * One note as stored in the notes table. Times and the reminder time are -1 until set.
 */
public class Note {

    public String mNoteId;
    public String mTitle;
    public String mContent;
    public long mLastModified = -1;
    public long mCreatedTime = -1;
    public long mReminderTime = -1;
    public int mReminderEnabled;
    public int mColorId;
    public int mCheckList;
    /**
     * 0 active, 1 in trash, 2 archived.
     */
    public int mDeleted;
    public ArrayList<String> mTagIds = new ArrayList<>();

    public Note() {
    }

    /**
     * A copy with its own list of label ids.
     */
    public Note(Note note) {
        mNoteId = note.mNoteId;
        mTitle = note.mTitle;
        mContent = note.mContent;
        mLastModified = note.mLastModified;
        mCreatedTime = note.mCreatedTime;
        mReminderTime = note.mReminderTime;
        mReminderEnabled = note.mReminderEnabled;
        mColorId = note.mColorId;
        mCheckList = note.mCheckList;
        mDeleted = note.mDeleted;
        mTagIds = new ArrayList<>(note.mTagIds);
    }
}
