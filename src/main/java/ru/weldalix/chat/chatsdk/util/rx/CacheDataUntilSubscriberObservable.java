package ru.weldalix.chat.chatsdk.util.rx;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subjects.PublishSubject;

/**
 * Passes lists of items to its subscribers; while there are none it gathers the items of every
 * list pushed and delivers them as one list to the next subscriber.
 */
public class CacheDataUntilSubscriberObservable<T> {

    private final PublishSubject<List<T>> subject = PublishSubject.create();
    private final List<T> cachedItems = new ArrayList<>();

    public static <T> CacheDataUntilSubscriberObservable<T> create() {
        return new CacheDataUntilSubscriberObservable<>();
    }

    public void onNext(List<T> items) {
        if (subject.hasObservers()) {
            subject.onNext(items);
        } else {
            // Lists are flattened: two lists of 2 pushed without subscribers arrive as one list of
            // 4.
            cachedItems.addAll(items);
        }
    }

    public Subscription subscribe(NextSubscriber<List<T>> subscriber) {
        Subscription subscription = subject.subscribe(subscriber);
        // No empty list is sent when nothing was cached.
        if (!cachedItems.isEmpty()) {
            // A copy is sent, so clearing the cache does not empty what the subscriber received.
            List<T> items = new ArrayList<>(cachedItems);
            cachedItems.clear();
            subject.onNext(items);
        }
        return subscription;
    }
}
