package note.colornote;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import note.colornote.model.Label;
import note.colornote.model.Note;

/**
 * The notes and labels shared by every screen. The lists stay null until loadData has run.
 */
public class AppData {

    static AppData mAppData;
    public ArrayList<Note> mNotesList, mArchiveList, mTrashList;
    public ArrayList<Label> mLabelList;

    public static AppData getInstance() {
        if (mAppData == null) {
            mAppData = new AppData();
        }
        return mAppData;
    }

    /**
     * Splits the stored notes by their deleted state: 0 active, 1 trash, 2 archived.
     */
    public void loadData(Context context) {
        DBManager dbManager = DBManager.getInstance(context);
        ArrayList<Note> notes = new ArrayList<>(), archive = new ArrayList<>(), trash = new ArrayList<>();
        for (Note note : dbManager.loadNotes(null)) {
            if (note.mDeleted == 0) notes.add(note);
            else if (note.mDeleted == 1) trash.add(note);
            else archive.add(note);
        }
        Collections.sort(notes, Utils.getComparator(context));
        mLabelList = dbManager.loadLabels(null);
        mArchiveList = archive;
        mTrashList = trash;
        mNotesList = notes;
    }
}
