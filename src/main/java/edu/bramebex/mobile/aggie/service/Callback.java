/*
 * Receives the outcome of an asynchronous service call: a list, one item, completion or an error.
 */
package edu.bramebex.mobile.aggie.service;

import java.util.List;

public interface Callback<T> {
    void onSuccess(List<T> results);
    void onError();
    void onItem(T result);
    void onComplete();
}
