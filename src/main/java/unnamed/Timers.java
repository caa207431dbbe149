package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Ticks every 50 ms while it has tasks: each task is checked on the UI thread, and dropped once it
 * says it is finished.
 */
public final class Timers implements Runnable {

    public static final Timers INSTANCE = new Timers();

    private final Vector tasks = new Vector();
    private Timer timer;

    public final synchronized void schedule(Task task) {
        if (!tasks.contains(task)) {
            tasks.addElement(task);
        }
        if (timer == null) {
            final Timer ticking = new Timer();
            timer = ticking;
            ticking.schedule(new TimerTask() {
                public void run() {
                    try {
                        ISIMUI.core.UIManager.runSerially(Timers.this);
                    } catch (RuntimeException e) {
                        // The MIDlet has ended and has no display: the next schedule starts a new timer.
                        stop(ticking);
                    }
                }
            }, 50, 50);
        }
    }

    private synchronized void stop(Timer ticking) {
        ticking.cancel();
        if (timer == ticking) {
            timer = null;
        }
    }

    public final synchronized void remove(Task task) {
        tasks.removeElement(task);
    }

    public final void run() {
        Task[] due;
        synchronized (this) {
            due = new Task[tasks.size()];
            tasks.copyInto(due);
        }
        for (int i = 0; i < due.length; i++) {
            boolean finished = true;
            try {
                finished = due[i].check();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (finished) {
                remove(due[i]);
            }
        }
        synchronized (this) {
            if (tasks.isEmpty() && timer != null) {
                stop(timer);
            }
        }
        if (due.length > 0) {
            ISIMUI.core.UIManager.getInstance().refresh();
        }
    }
}
