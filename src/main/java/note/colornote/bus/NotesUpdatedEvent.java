/*
 * Stateless marker class; only its type distinguishes it from others.
 */
package note.colornote.bus;

public class NotesUpdatedEvent
{

    public NotesUpdatedEvent()
    {
        super();
    }
}
