package app.tasklist;

public class UnfilteredTaskFragment extends TaskListFragment {
    @Override
    public final int status() {
        return -1;
    }
}
