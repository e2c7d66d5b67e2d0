/*
 * Empty marker class with no fields, identified only by its type.
 */
package note.colornote.bus;

public class NotesAddedEvent
{

    public NotesAddedEvent()
    {
        super();
    }
}
