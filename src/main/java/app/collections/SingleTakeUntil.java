/*
 * Delays subscribing to a Single until a Publisher signals. The observer first subscribes to
 * other, and the first item or completion from other cancels it and subscribes to source, whose
 * result then reaches the observer. An error from other before that is delivered instead, and
 * source is never subscribed.
 */
package app.collections;

import io.reactivex.FlowableSubscriber;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.ResumeSingleObserver;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

public final class SingleTakeUntil<T, U> extends Single<T> {

	final SingleSource<T> source;
	
	final Publisher<U> other;
	
	public SingleTakeUntil(SingleSource<T> source, Publisher<U> other) {
		this.source = source;
		this.other = other;
	}
	
	@Override
	protected void subscribeActual(SingleObserver<? super T> observer) {
		other.subscribe(new TakeUntilSubscriber<>(observer, source));
		
	}
	
	/**
	 * Extends AtomicReference to hold the source's Disposable, which ResumeSingleObserver stores
	 * here, so that dispose can cancel both stages.
	 */
	static final class TakeUntilSubscriber<T, U> extends AtomicReference<Disposable>
		implements FlowableSubscriber<U>, Disposable {

		private static final long serialVersionUID = -8565274649390031272L;

		final SingleObserver<? super T> downstream;

		final SingleSource<T> source;

		Subscription upstream;

		boolean done;

		TakeUntilSubscriber(SingleObserver<? super T> downstream, SingleSource<T> source) {
			this.downstream = downstream;
			this.source = source;
		}

		@Override
		public void onSubscribe(Subscription s) {
			if (SubscriptionHelper.validate(upstream, s)) {
				upstream = s;
				
				downstream.onSubscribe(this);
				
				// Requests without limit, since only the first signal matters.
				s.request(Long.MAX_VALUE);
			}
		}

		@Override
		public void onNext(U t) {
			upstream.cancel();
			onComplete();
		}

		@Override
		public void onError(Throwable t) {
			// done guards against a second terminal event from other; a late error goes to
			// RxJavaPlugins instead.
			if (done) {
				RxJavaPlugins.onError(t);
				return;
			}
			done = true;
			
			downstream.onError(t);
		}

		@Override
		public void onComplete() {
			if (done) {
				return;
			}
			done = true;

			source.subscribe(new ResumeSingleObserver<>(this, downstream));
		}

		@Override
		public void dispose() {
			// Downstream receives this object only after upstream is set in onSubscribe, so
			// upstream is non-null here.
			upstream.cancel();
			DisposableHelper.dispose(this);
		}

		@Override
		public boolean isDisposed() {
			return DisposableHelper.isDisposed(get());
		}
	}
}
