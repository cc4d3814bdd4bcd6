package app.tasklist;

public class ApprovedTaskFragment extends TaskListFragment {

    @Override
    public final int status() {
        return 3;
    }
}
