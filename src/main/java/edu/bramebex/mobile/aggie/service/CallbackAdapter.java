package edu.bramebex.mobile.aggie.service;

import java.util.List;

/**
 * A Callback implementation for which many of the methods have an empty implementation.
 * @param <T> the type of object returned by the callback
 */
public abstract class CallbackAdapter<T> implements Callback<T> {

    /**
     * No-op defaults, so subclasses override only the events they use. onError is not implemented
     * here and must come from each subclass.
     */
    @Override
    public void onSuccess(List<T> response) {

    }

    @Override
    public void onItem(T response) {

    }

    @Override
    public void onComplete() {

    }
}
