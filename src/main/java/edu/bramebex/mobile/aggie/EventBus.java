package edu.bramebex.mobile.aggie;

import android.util.SparseArray;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public final class EventBus {

    /**
     * One subject per event type, created on first use and never removed, so every subscriber of a
     * type shares it.
     */
    private static SparseArray<PublishSubject<Object>> sSubjectMap = new SparseArray<PublishSubject<Object>>();
    /**
     * Grouped by the subscriber's equals/hashCode, so equal subscribers share one holder.
     */
    private static Map<Object, CompositeDisposable> sSubscriptionsMap = new HashMap<>();

    private static CompositeDisposable getSubscriptions(Object subscriber) {
        CompositeDisposable subscriptions = sSubscriptionsMap.get(subscriber);
        if (subscriptions == null) { // no subscription holder found for this subscriber
            subscriptions = new CompositeDisposable();
            sSubscriptionsMap.put(subscriber, subscriptions);
        }

        return subscriptions;
    }

    /**
     * Posting to a type nobody has subscribed to yet still creates and keeps its subject.
     */
    private static PublishSubject<Object> getSubject(int type) {
        PublishSubject<Object> subject = sSubjectMap.get(type);
        if (subject == null) { // no subject found for this event type
            subject = PublishSubject.create();
            subject.subscribeOn(AndroidSchedulers.mainThread());
            sSubjectMap.put(type, subject);
        }

        return subject;
    }

    /**
     * Publish an event to all subscribers
     * @param type  event type to publish
     * @param event event to publish to subscribers
     */
    public static void post(int type, Object event) {
        getSubject(type).onNext(event);
    }

    /**
     * Subscribe to an event
     * @param type         event type that consumer would like to be notified about
     * @param subscriber   object to associate subscriptions with
     * @param onNext       what the consumer should do with each event
     */
    public static void subscribe(int type, Object subscriber, Consumer<Object> onNext) {
        // Get disposable for which consumer should be subscribed to
        Disposable disposable = getSubject(type).subscribe(onNext);

        // Add disposable to subscriber subscriptions
        CompositeDisposable subscriptions = getSubscriptions(subscriber);
        subscriptions.add(disposable);
    }

    /**
     * Unsubscribe from all events
     * @param subscriber subscriber to unsubscribe from all events
     */
    public static void unsubscribe(Object subscriber) {
        // Remove subscriptions and dispose subscriptions
        CompositeDisposable subscriptions = sSubscriptionsMap.remove(subscriber);
        if (subscriptions != null) {
            subscriptions.dispose();
        }
    }
}
