package ru.weldalix.chat.chatsdk.util.rx;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.subjects.PublishSubject;

/**
 * Passes events to its subscribers; while there are none it keeps each distinct event once, in
 * the order first pushed, and delivers them to the next subscriber.
 */
public class CacheDataUntilSubscriberDistinctObservable<T> {

    private final PublishSubject<T> subject = PublishSubject.create();
    private final Set<T> cachedEvents = new LinkedHashSet<>();

    public static <T> CacheDataUntilSubscriberDistinctObservable<T> create() {
        return new CacheDataUntilSubscriberDistinctObservable<>();
    }

    public void pushEvent(T event) {
        if (subject.hasObservers()) {
            subject.onNext(event);
        } else {
            // A set, so an event pushed again while waiting is kept once, at its first position.
            cachedEvents.add(event);
        }
    }

    public Subscription subscribe(NextSubscriber<T> subscriber) {
        // Subscribed first, so the replay below reaches this subscriber.
        Subscription subscription = subject.subscribe(subscriber);
        // Copied and cleared before replay; events pushed meanwhile go straight to the subject.
        List<T> events = new ArrayList<>(cachedEvents);
        cachedEvents.clear();
        for (T event : events) {
            subject.onNext(event);
        }
        return subscription;
    }
}
