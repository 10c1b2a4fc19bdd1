package edu.bramebex.mobile.aggie;

import android.util.SparseArray;

import c.a.f.b_2;
import c.a.h.c_2;

import java.util.HashMap;
import java.util.Map;

public final class EventBus {

    /**
     * One subject per event type, created on first use and never removed, so every subscriber of a
     * type shares it.
     */
    private static SparseArray<c.a.k.a_2<Object>> sSubjectMap = new SparseArray<c.a.k.a_2<Object>>();
    /**
     * Grouped by the subscriber's equals/hashCode, so equal subscribers share one holder.
     */
    private static Map<Object, c.a.f.a_2> sSubscriptionsMap = new HashMap<>();

    private static c.a.f.a_2 getSubscriptions(Object subscriber) {
        c.a.f.a_2 subscriptions = sSubscriptionsMap.get(subscriber);
        if (subscriptions == null) { // no subscription holder found for this subscriber
            subscriptions = new c.a.f.a_2();
            sSubscriptionsMap.put(subscriber, subscriptions);
        }

        return subscriptions;
    }

    /**
     * Posting to a type nobody has subscribed to yet still creates and keeps its subject.
     */
    private static c.a.k.a_2<Object> getSubject(int type) {
        c.a.k.a_2<Object> subject = sSubjectMap.get(type);
        if (subject == null) { // no subject found for this event type
            subject = c.a.k.a_2.k();
            subject.i(c.a.e.b.a_2.a());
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
        getSubject(type).d(event);
    }

    /**
     * Subscribe to an event
     * @param type         event type that consumer would like to be notified about
     * @param subscriber   object to associate subscriptions with
     * @param onNext       what the consumer should do with each event
     */
    public static void subscribe(int type, Object subscriber, c_2<Object> onNext) {
        // Get disposable for which consumer should be subscribed to
        b_2 disposable = getSubject(type).e(onNext);

        // Add disposable to subscriber subscriptions
        c.a.f.a_2 subscriptions = getSubscriptions(subscriber);
        subscriptions.c(disposable);
    }

    /**
     * Unsubscribe from all events
     * @param subscriber subscriber to unsubscribe from all events
     */
    public static void unsubscribe(Object subscriber) {
        // Remove subscriptions and dispose subscriptions
        c.a.f.a_2 subscriptions = sSubscriptionsMap.remove(subscriber);
        if (subscriptions != null) {
            subscriptions.e();
        }
    }
}
