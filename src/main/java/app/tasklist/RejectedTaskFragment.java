package app.tasklist;

public class RejectedTaskFragment extends TaskListFragment {
    @Override
    public final int status() {
        return 4;
    }
}
