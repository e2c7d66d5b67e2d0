/* Working replacement for the checklist library it.feio.android:checklistview, which is not served:
 * lines "[ ] item" and "[x] item" become rows with a checkbox and an editable text, and back. */
package it.feio.android.checklistview.interfaces;

public interface Constants {
    String LINES_SEPARATOR = "\n";
    String UNCHECKED_SYM = "[ ] ";
    String CHECKED_SYM = "[x] ";
}
