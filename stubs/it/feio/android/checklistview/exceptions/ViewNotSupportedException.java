/* Working replacement for the checklist library it.feio.android:checklistview, which is not served:
 * lines "[ ] item" and "[x] item" become rows with a checkbox and an editable text, and back. */
package it.feio.android.checklistview.exceptions;

public class ViewNotSupportedException extends Exception {
    public ViewNotSupportedException(String message) {
        super(message);
    }
}
