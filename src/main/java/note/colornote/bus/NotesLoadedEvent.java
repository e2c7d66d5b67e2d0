/*
 * Fieldless marker class whose instances differ only by class, nothing more.
 */
package note.colornote.bus;

public class NotesLoadedEvent
{

    public NotesLoadedEvent()
    {
        super();
    }
}
