/*
 * Uses String.compareTo on titles, so the order is case-sensitive, by UTF-16 character value.
 */
package note.colornote;

import java.util.Comparator;

import note.colornote.model.Note;

/**
 * Alphabetical by title.
 */
public class TitleComparator implements Comparator<Note> {
    @Override
    public int compare(Note leftNote, Note rightNote) {
        return leftNote.mTitle.compareTo(rightNote.mTitle);
    }
}
