/*
 * Coalesces requests to run a Runnable through a flag that is true while no run is queued:
 * schedule clears it, while cancel and the run itself set it. Each public action is wrapped in a
 * lambda and passed to the controller's postAfterFrame, which runs it at once on the controller's
 * own thread and posts it otherwise. The deferrer runs runner, which wraps the Runnable with error
 * logging.
 */
package app.eventloop;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.TimeUtils;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.dispatch.Deferrer;

/**
 * Runs a Runnable on request, at most once per request.
 * schedule() queues a run on the controller's deferrer, execute() runs a queued run at once
 * and cancel() drops it.
 * All work is posted to the thread controller.
 */
public final class Notifier {
    private Runnable function;
    private final Function0<Unit> runner;
    private Controller threadController;
    private Deferrer dispatcher;
    /**
     * Starts true, so the first schedule() queues a run.
     */
    private boolean active;
    private final String name;

    public Notifier(Runnable validate, String myName) {
        this(validate, myName, null);
    }

    public Notifier(Runnable function, String myName, Controller controller) {
        class RunAction extends Lambda<Unit> implements Function0<Unit> {
            private void perform() {
                // The flag is set before the Runnable runs, so a schedule() from inside it queues
                // a fresh run.
                Notifier.this.active = true;
                try {
                    Notifier.this.function.run();
                } catch (Exception e) {
                    // With tracing on, the exception propagates to the caller; otherwise it is
                    // recorded with the notifier's name as a key and swallowed.
                    if (Debug2.isTracing) {
                        throw e;
                    }
                    ErrorLogger.instance.setStringKey("name", Notifier.this.name);
                    ErrorLogger.instance.recordException(e);
                }
            }

            @Override
            public Unit invoke() {
                perform();
                return Unit.INSTANCE;
            }

            RunAction() {
                super(0);
            }
        }

        this.function = function;

        this.name = myName;
        this.runner = new RunAction();
        // Without a controller, TimeUtils.getClock() is used; if that is null too, a
        // NullPointerException is thrown.
        if (controller == null) {
            controller = TimeUtils.getClock();
        }
        if (controller == null) {
            throw new NullPointerException("Current threadController is null");
        }

        this.threadController = controller;
        this.active = true;
        this.dispatcher = this.threadController.getDeferrer();
    }

    /**
     * Runs the queued run at once, if there is one
     */
    public final void execute() {
        class ExecuteAction extends Lambda<Unit> implements Function0<Unit> {
            private void perform() {
                // With nothing queued there is nothing to run; execute() never runs the Runnable
                // on its own.
                if (Notifier.this.isActive()) {
                    return;
                }
                // The queued deferrer run is dropped first, so the Runnable does not run a second
                // time when the deferrer fires.
                Notifier.this.cancel();
                Notifier.this.runner.invoke();
            }

            @Override
            public Unit invoke() {
                perform();
                return Unit.INSTANCE;
            }

            ExecuteAction() {
                super(0);
            }
        }

        this.threadController.postAfterFrame(new ExecuteAction());
    }

    /**
     * Drops the queued run
     */
    public final void cancel() {
        class ScheduleAction extends Lambda<Unit> implements Function0<Unit> {
            private void perform() {
                if (Notifier.this.isActive()) {
                    return;
                }

                Notifier.this.active = true;
                Notifier.this.dispatcher.cancel(Notifier.this.runner);
            }

            @Override
            public Unit invoke() {
                perform();
                return Unit.INSTANCE;
            }

            ScheduleAction() {
                super(0);
            }
        }

        this.threadController.postAfterFrame(new ScheduleAction());
    }

    public final void reset() {
    }

    /**
     * Queues a run on the deferrer, unless one is already queued
     */
    public final void schedule() {
        class CancelAction extends Lambda<Unit> implements Function0<Unit> {
            private void perform() {
                // A second schedule() while one is queued does nothing, so many calls before the
                // deferrer fires give one run.
                if (!Notifier.this.isActive() && Notifier.this.dispatcher.isQueued(Notifier.this.runner)) {
                    return;
                }

                Notifier.this.active = false;

                // On a disposed controller the flag is still cleared, but nothing is queued.
                if (Notifier.this.threadController.isDisposed()) {
                    return;
                }

                Notifier.this.dispatcher.enqueue(Notifier.this.runner, Notifier.this.name);
            }

            @Override
            public Unit invoke() {
                perform();
                return Unit.INSTANCE;
            }

            CancelAction() {
                super(0);
            }
        }

        this.threadController.postAfterFrame(new CancelAction());
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Queues a run, like schedule()
     */
    public final void invalidate() {
        // The changed mark stays set until validate() reads it, whether or not the run happened.
        invalid = true;
        schedule();
    }

    private boolean invalid;

    /**
     * Clears the changed mark; true when it was set.
     */
    public final boolean validate() {
        boolean result = invalid;
        invalid = false;
        return result;
    }

    public final void apply() {
        execute();
    }

    public final void flush() {
        execute();
    }

    public final void notifyNow() {
        execute();
    }

    /**
     * Drops the queued run; the notifier is not used after this.
     */
    public final void dispose() {
        cancel();
    }
}
