package ru.weldalix.chat.chatsdk.util.rx;

import rx.Subscriber;
import rx.exceptions.OnErrorNotImplementedException;
import rx.functions.Action1;

/**
 * A subscriber that only handles values. Completion is ignored; an error is thrown on, as
 * Observable.subscribe(Action1) does.
 */
public class NextSubscriber<T> extends Subscriber<T> {

    private final Action1<T> onNext;

    private NextSubscriber(Action1<T> onNext) {
        this.onNext = onNext;
    }

    public static <T> NextSubscriber<T> create(Action1<T> onNext) {
        return new NextSubscriber<>(onNext);
    }

    @Override
    public void onNext(T value) {
        onNext.call(value);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Wrapping the error in OnErrorNotImplementedException makes it surface where it was
        // emitted, as Observable.subscribe(Action1) does, instead of being lost.
        throw new OnErrorNotImplementedException(e);
    }
}
