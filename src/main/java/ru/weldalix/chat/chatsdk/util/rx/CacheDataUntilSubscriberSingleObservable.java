package ru.weldalix.chat.chatsdk.util.rx;

import rx.Subscription;
import rx.subjects.PublishSubject;

/**
 * Passes events to its subscribers; while there are none it keeps only the latest event and
 * delivers it to the next subscriber.
 */
public class CacheDataUntilSubscriberSingleObservable<T> {

    private final PublishSubject<T> subject = PublishSubject.create();
    private T cachedEvent;
    /**
     * A separate flag, so a cached null event is still delivered.
     */
    private boolean hasCachedEvent = false;

    public static <T> CacheDataUntilSubscriberSingleObservable<T> create() {
        return new CacheDataUntilSubscriberSingleObservable<>();
    }

    public void pushEvent(T event) {
        if (subject.hasObservers()) {
            subject.onNext(event);
        } else {
            // Overwrites any earlier waiting event; only the latest is kept.
            cachedEvent = event;
            hasCachedEvent = true;
        }
    }

    public Subscription subscribe(NextSubscriber<T> subscriber) {
        Subscription subscription = subject.subscribe(subscriber);
        if (hasCachedEvent) {
            T event = cachedEvent;
            cachedEvent = null;
            // Cleared before delivery, so a subscription made during onNext does not get it again.
            hasCachedEvent = false;
            subject.onNext(event);
        }
        return subscription;
    }
}
