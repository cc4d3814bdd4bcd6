/*
 * Task list whose request sends status -1 to the task history call.
 */
package app.tasklist;

public class UnfilteredTaskFragment extends TaskListFragment {
    @Override
    public final int status() {
        return -1;
    }
}
