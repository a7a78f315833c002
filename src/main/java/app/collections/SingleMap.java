/*
 * Transforms the single value of a Single with a mapper function. Each subscription wraps the
 * observer in MapSubscriber, which applies the mapper on success and passes errors and the
 * Disposable through unchanged.
 */
package app.collections;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;

public final class SingleMap<T, R> extends Single<R> {

	final SingleSource<? extends T> source;
	
	final Function<? super T, ? extends R> mapper;
	
	public SingleMap(SingleSource<? extends T> source, Function<? super T, ? extends R> mapper) {
		this.source = source;
		this.mapper = mapper;
	}
	
	@Override
	protected void subscribeActual(SingleObserver<? super R> observer) {
		source.subscribe(new MapSubscriber<>(observer, mapper));
	}
	
	static final class MapSubscriber<T, R> implements SingleObserver<T> {

		final SingleObserver<? super R> downstream;
		
		final Function<? super T, ? extends R> mapper;
		
		MapSubscriber(SingleObserver<? super R> downstream, Function<? super T, ? extends R> mapper) {
			this.downstream = downstream;
			this.mapper = mapper;
		}

		@Override
		public void onSubscribe(Disposable d) {
			// The upstream Disposable goes straight down, since mapping holds no resources of its
			// own to cancel.
			downstream.onSubscribe(d);
		}

		@Override
		public void onSuccess(T t) {
			
			R v;
			
			try {
				// A null result becomes a NullPointerException delivered through onError.
				// throwIfFatal rethrows fatal errors instead of delivering them, and the return
				// keeps onSuccess from also firing.
				v = ObjectHelper.requireNonNull(mapper.apply(t), "The mapper function returned a null value.");
			} catch (Throwable ex) {
				Exceptions.throwIfFatal(ex);
				onError(ex);
				return;
			}
			
			downstream.onSuccess(v);
		}

		@Override
		public void onError(Throwable e) {
			downstream.onError(e);
		}
	}
}
