/*
 * Helpers for running tasks on threads with chosen names. renamingDecorator wraps an existing
 * executor so that each task briefly renames whatever thread runs it. newThread makes a named
 * thread that the caller must start.
 */
package app.collections;

import java.util.concurrent.Executor;

import com.google.common.base.Supplier;

/**
 * Thread helpers for {@link AbstractRunnableService}, which Guava keeps package-private.
 */
final class MoreExecutors {

    private MoreExecutors() {}

    /**
     * Wraps executor so that each task runs on a thread named nameSupplier.get(); the thread's
     * former name comes back when the task ends.
     */
    static Executor renamingDecorator(final Executor executor, final Supplier<String> nameSupplier) {
        return new Executor() {
            @Override public void execute(final Runnable command) {
                executor.execute(new Runnable() {
                    @Override public void run() {
                        Thread thread = Thread.currentThread();
                        String oldName = thread.getName();
                        // The supplier is called on the worker thread each time a task runs, so a
                        // name that changes over time is picked up per task.
                        thread.setName(nameSupplier.get());
                        try {
                            command.run();
                        } finally {
                            // The finally restores the old name even when the task throws, so a
                            // pooled thread does not keep one task's name for later tasks.
                            thread.setName(oldName);
                        }
                    }
                });
            }
        };
    }

    /**
     * A new, not yet started thread named name that runs runnable.
     */
    static Thread newThread(String name, Runnable runnable) {
        return new Thread(runnable, name);
    }
}
