/*
 * Converts a Duration to nanoseconds and passes it to Guava's Service await methods, which throw
 * TimeoutException if the service does not reach the state in time.
 */
package app.collections;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.common.util.concurrent.Service;

/**
 * Waits on a {@link Service} for a {@link Duration}, through its nanosecond await methods.
 */
final class ServiceTimeouts {

    private ServiceTimeouts() {}

    static void awaitRunning(Service service, Duration timeout) throws TimeoutException {
        service.awaitRunning(toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }

    static void awaitTerminated(Service service, Duration timeout) throws TimeoutException {
        service.awaitTerminated(toNanosSaturated(timeout), TimeUnit.NANOSECONDS);
    }

    /** The duration in nanoseconds, held at Long.MIN_VALUE / MAX_VALUE where it does not fit. */
    private static long toNanosSaturated(Duration duration) {
        try {
            return duration.toNanos();
        } catch (ArithmeticException overflow) {
            // A Duration longer than about 292 years overflows toNanos. Clamping turns it into an
            // effectively unbounded wait instead of an exception.
            return duration.isNegative() ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
    }
}
