package app.tasklist;

public class PendingTaskFragment extends TaskListFragment {

    @Override
    public final int status() {
        return 2;
    }
}
