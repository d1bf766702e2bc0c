package com.garrovik.garrovik.search;

/**
 * The request is asked for on the search thread, when the search starts. A null request runs no
 * search.
 */
public interface ObjectSearchCallback<T> {
    ObjectSearchRequest<T> getObjectSearchRequest();

    void onObjectFound(ObjectSearch<T> objectSearch);

    void onComplete(ObjectSearch<T> objectSearch);
}
