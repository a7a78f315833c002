package app.collections;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.common.annotations.Beta;
import com.google.common.annotations.GwtIncompatible;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.Service;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

/**
 * Base class for services whose work runs on a thread of its own: {@link #doStart},
 * {@link #runService} and {@link #doStop} are called there in turn.
 */
@Beta
@GwtIncompatible
public abstract class AbstractRunnableService implements Service {

    /**
     * Holds the whole state machine. Every public Service method of this class forwards to it.
     */
    private final Service delegate = new AbstractService() {
        @Override 
        protected final void doStart() {
            // The service thread is renamed from serviceName() while it runs the task.
            MoreExecutors.renamingDecorator(executor(), new Supplier<String>() {
                @Override public String get() {
                    return serviceName();
                }
            }).execute(new Runnable() {
                @Override public void run() {
                    try {
                        AbstractRunnableService.this.doStart();
                        notifyStarted();
                        // runService is skipped when the service is no longer running after
                        // notifyStarted, for example if a stop was requested in between. doStop
                        // and notifyStopped still run.
                        if (isRunning()) {
                            try {
                                runService();
                            } catch (Throwable t) {
                                // After a runService failure doStop is still tried. Its own
                                // exception is only logged, so the run failure t is the cause that
                                // gets reported.
                                try {
                                    AbstractRunnableService.this.doStop();
                                } catch (Exception ignored) {
                                    // The shutdown failure is only logged; the run failure is reported
                                    logger.log(Level.WARNING,
                                        "Error while attempting to shut down the service after failure.",
                                        ignored);
                                }
                                notifyFailed(t);
                                return;
                            }
                        }
                        AbstractRunnableService.this.doStop();
                        notifyStopped();
                    } catch (Throwable t) {
                        notifyFailed(t);
                    }
                }
            });
        }

        @Override 
        protected void doStop() {
            onStarting();
        }

        @Override 
        public String toString() {
            return AbstractRunnableService.this.toString();
        }
    };

    /**
     * Constructor for use by subclasses.
     */
    protected AbstractRunnableService() {}

    /**
     * Runs the service on its background thread, after {@link #doStart}. When this
     * method returns, {@link #doStop} is called and the service stops.
     *
     * @throws Exception if the service fails while running.
     */
    protected abstract void runService() throws Exception;

    /**
     * Hook called by the delegate service. The default implementation does nothing.
     */
    protected void onStarting() {}

    /**
     * Called on the service thread before {@link #runService}. The default implementation does nothing.
     */
    protected void doStart() throws Exception {}

    /**
     * Called on the service thread after {@link #runService}. The default implementation does nothing.
     */
    protected void doStop() throws Exception {}

    /**
     * The executor that starts the service thread; each task gets a new thread named after
     * {@link #serviceName}.
     */
    protected Executor executor() {
        // Each execute starts a fresh named thread; there is no pool.
        return new Executor() {
            @Override public void execute(Runnable command) {
                MoreExecutors.newThread(serviceName(), command).start();
            }
        };
    }

    @Override public String toString() {
        return serviceName() + " [" + state() + "]";
    }

    @Override public final boolean isRunning() {
        return delegate.isRunning();
    }

    @Override public final Service.State state() {
        return delegate.state();
    }

    @Override
    public final Throwable failureCause() {
        return delegate.failureCause();
    }

    @CanIgnoreReturnValue
    @Override
    public final Service startAsync() {
        delegate.startAsync();
        return this;
    }

    @CanIgnoreReturnValue
    @Override
    public final Service stopAsync() {
        delegate.stopAsync();
        return this;
    }
    
    @Override public final void awaitRunning() {
        delegate.awaitRunning();
    }

    @Override public final void awaitTerminated() {
        delegate.awaitTerminated();
    }
    
    @Override public final void awaitRunning(long timeout, TimeUnit unit)
        throws TimeoutException {
        delegate.awaitRunning(timeout, unit);
    }

    @Override public final void awaitTerminated(long timeout, TimeUnit unit)
        throws TimeoutException {
        delegate.awaitTerminated(timeout, unit);
    }

    @Override public final void addListener(Service.Listener runnable, Executor executor) {
        delegate.addListener(runnable, executor);
    }

    /**
     * The name of this {@link Service}, defaults to the class name.
     */
    protected String serviceName() {
        return getClass().getSimpleName();
    }

    /**
     * Any Throwable, including a checked TimeoutException, is rethrown as-is, even though this
     * method declares none.
     */
    @Override public void awaitRunning(Duration timeout) {
        try {
        	ServiceTimeouts.awaitRunning(this, timeout);
        } catch (Throwable e) {
            throw toRuntimeException(e);
        }
    }

    @Override public void awaitTerminated(Duration timeout) {
        try {
            ServiceTimeouts.awaitTerminated(this, timeout);
        } catch (Throwable e) {
            throw toRuntimeException(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        // The cast to T is erased, so no check happens at runtime and the original throwable
        // escapes unchanged.
        throw (T) e;
    }

    private static RuntimeException toRuntimeException(Throwable e) {
        return AbstractRunnableService.<RuntimeException>rethrowUnchecked(e);
    }

    private static final Logger logger = Logger.getLogger(AbstractRunnableService.class.getName());
}
