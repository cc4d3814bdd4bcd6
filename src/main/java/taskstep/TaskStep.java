package taskstep;

/**
 * Maps GYProgressButton's status codes to the cases its switches use.
 */
public abstract class TaskStep {

    /**
     * STATUS_READY_DOWNLOAD..STATUS_INSTALL (1..8) give 0..7; any other status gives -1.
     */
    public static int ordinal(int status) {
        return status >= 1 && status <= 8 ? status - 1 : -1;
    }
}
