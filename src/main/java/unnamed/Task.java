package unnamed;

/**
 * Work for the timers. check runs once per tick and tells whether the task is finished; by default
 * it runs the one-shot body run and finishes.
 */
public abstract class Task {

    protected void run() {
    }

    public boolean check() {
        run();
        return true;
    }
}
