/*
 * Pairs the id that notes store with the name that is shown.
 */
package note.colornote.model;

public class Label {

    public String mId;
    public String mName;

    public Label(String id, String name) {
        mId = id;
        mName = name;
    }
}
