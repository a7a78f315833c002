/*
 * Tests four small helpers: two operators on RxJava `Single`, a `BlockingQueue` that forwards to a
 * delegate, and a Guava `Service` that runs its hooks on its own thread. Each test builds the
 * helper around real RxJava subjects and processors or a real `LinkedBlockingQueue`, then checks
 * the normal path and the failure path. The service test uses `Worker`, which records each hook
 * together with its thread's name, so one list assertion checks both the order of the hooks and
 * the thread they ran on.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Service;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.SingleSubject;

public class RxAndGuavaClassesTest {

    @Test
    public void singleMapMapsAndTurnsNullOrThrowIntoError() {
        // The mapper turns 2 into 2 * 3 = 6, and assertResult also checks that the single
        // completed once and raised no error.
        new SingleMap<Integer, Integer>(Single.just(2), x -> x * 3).test().assertResult(6);
        // A mapper that returns null must not produce a null success value; it ends the single
        // with NullPointerException instead.
        new SingleMap<Integer, Integer>(Single.just(2), x -> null).test()
                .assertError(NullPointerException.class);
        // This lambda compiles only because the mapper's functional method declares a checked
        // exception, and the IOException reaches the observer as onError with its type unchanged.
        new SingleMap<Integer, Integer>(Single.just(2), x -> { throw new IOException("bad"); }).test()
                .assertError(IOException.class);
    }

    @Test
    public void singleTakeUntilSubscribesSourceAfterOtherSignals() {
        SingleSubject<String> source = SingleSubject.create();
        PublishProcessor<Integer> other = PublishProcessor.create();
        TestObserver<String> observer = new SingleTakeUntil<>(source, other).test();
        // Subscription is deferred: the source stays unsubscribed until the other publisher emits.
        assertFalse(source.hasObservers());
        // The first item from other triggers the subscription to the source.
        other.onNext(1);
        assertTrue(source.hasObservers());
        // Once other has signalled, its subscription is cancelled, so later items from it are
        // ignored.
        assertFalse(other.hasSubscribers());
        source.onSuccess("done");
        observer.assertResult("done");

        SingleSubject<String> unused = SingleSubject.create();
        PublishProcessor<Integer> failing = PublishProcessor.create();
        TestObserver<String> failed = new SingleTakeUntil<>(unused, failing).test();
        // An error from other before any item goes straight to the observer.
        failing.onError(new IOException("early"));
        failed.assertError(IOException.class);
        // The source is never subscribed when other fails first.
        assertFalse(unused.hasObservers());
    }

    @Test
    public void forwardingQueuePassesToDelegateAndAllowsOverride() throws Exception {
        final LinkedBlockingQueue<String> delegate = new LinkedBlockingQueue<>();
        // The anonymous subclass supplies the delegate, and overrides only put; super.put forwards
        // the upper-cased element.
        BlockingQueue<String> queue = new ForwardingBlockingQueue<String>() {
            @Override protected BlockingQueue<String> delegate() {
                return delegate;
            }

            @Override public void put(String e) throws InterruptedException {
                super.put(e.toUpperCase());
            }
        };
        queue.put("a");
        queue.put("b");
        queue.put("c");
        // The override acts on the way in, so the delegate stores "A", "B" and "C" in FIFO order.
        assertEquals(Arrays.asList("A", "B", "C"), new ArrayList<>(delegate));
        // take is not overridden, so it passes straight through and returns the head, "A".
        assertEquals("A", queue.take());
        List<String> drained = new ArrayList<>();
        // drainTo is forwarded too, moves the remaining two elements and returns their count.
        assertEquals(2, queue.drainTo(drained));
        assertEquals(Arrays.asList("B", "C"), drained);
        assertTrue(delegate.isEmpty());
    }

    /** Records each hook with the name of the thread it ran on. */
    static class Worker extends AbstractRunnableService {
        /**
         * Synchronized because the hooks append on the service thread, while the test thread reads
         * the list after awaitTerminated.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Null means runService returns normally; otherwise it is thrown from runService.
         */
        final Exception failure;

        Worker(Exception failure) {
            this.failure = failure;
        }

        @Override protected String serviceName() {
            return "worker";
        }

        @Override protected void doStart() {
            calls.add("start@" + Thread.currentThread().getName());
        }

        @Override protected void runService() throws Exception {
            calls.add("run@" + Thread.currentThread().getName());
            // Throwing here is what drives the service to FAILED.
            if (failure != null) throw failure;
        }

        @Override protected void doStop() {
            calls.add("stop@" + Thread.currentThread().getName());
        }
    }

    @Test
    public void runnableServiceRunsHooksInOrderOnItsThread() {
        Worker worker = new Worker(null);
        worker.startAsync();
        worker.awaitTerminated(Duration.ofSeconds(5));
        // All three hooks ran on the thread named "worker", in the order start, run, stop.
        assertEquals(Arrays.asList("start@worker", "run@worker", "stop@worker"), worker.calls);
        assertEquals(Service.State.TERMINATED, worker.state());

        IOException cause = new IOException("run failed");
        Worker failing = new Worker(cause);
        failing.startAsync();
        try {
            failing.awaitTerminated(Duration.ofSeconds(5));
        } catch (IllegalStateException expected) {
            // awaitTerminated reports a FAILED service this way
        }
        assertEquals(Service.State.FAILED, failing.state());
        // failureCause is the very instance thrown from runService, not a wrapper.
        assertSame(cause, failing.failureCause());
        // doStop still runs after runService has thrown.
        assertEquals(Arrays.asList("start@worker", "run@worker", "stop@worker"), failing.calls);
    }
}
