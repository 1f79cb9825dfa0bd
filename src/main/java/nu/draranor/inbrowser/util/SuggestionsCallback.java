/*
 * A one-method hook through which the data of one suggestions query is delivered.
 */
package nu.draranor.inbrowser.util;

/**
 * Receives the suggestions of one query on the main thread.
 */
public interface SuggestionsCallback<T> {
    void call(T data);
}
