package com.pelverel.areddit.util;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action1;
import rx.observables.ConnectableObservable;

public class ObservableUtils {

    private ObservableUtils() {
    }

    /**
     * Only emit the object after the service call is complete.
     * If the service call is successful, then emit the object. If the service
     * call has an error, onError is called and the error is delegated.
     *
     * @param object      to be emitted
     * @param serviceCall to be executed
     * @param onResult    to be called with each result of the service call,
     *                    may be null
     * @param <T>         type of object
     * @param <R>         type of result of service call
     * @return an observable that emits the object once the service call
     * completes, or errors if the service call fails
     */
    public static <T, R> Observable<T> justObjectAfterCall(
            final T object, Observable<R> serviceCall,
            final Action1<R> onResult) {
        // Both sources are connectable, and only the one matching the call's outcome is ever
        // connected. They replay, so a caller that subscribes after a fast call still gets it.
        final ErrorOnSubscribe<T> errorOnSubscribe = new ErrorOnSubscribe<T>();
        final ConnectableObservable<T> reloadObs =
                Observable.just(object).replay();
        final ConnectableObservable<T> errorObs =
                Observable.create(errorOnSubscribe).replay();

        // The service call is subscribed right away, not when the caller subscribes.
        serviceCall.subscribe(new Observer<R>() {
            @Override
            public void onCompleted() {
                reloadObs.connect();
            }

            @Override
            public void onError(Throwable e) {
                // toThrow must be set before connect, because connecting runs the subscriber that
                // throws it.
                errorOnSubscribe.toThrow = e;
                errorObs.connect();
            }

            @Override
            public void onNext(R result) {
                if (onResult != null) onResult.call(result);
            }
        });

        // amb mirrors whichever source emits first, which is the only one ever connected.
        return Observable.amb(reloadObs, errorObs);
    }

    private static class ErrorOnSubscribe<T> implements Observable.OnSubscribe<T> {

        public Throwable toThrow;

        @Override
        public void call(Subscriber<? super T> subscriber) {
            // The failure reaches observers wrapped in a RuntimeException, with the original as
            // its cause.
            throw new RuntimeException(toThrow);
        }
    }

}
