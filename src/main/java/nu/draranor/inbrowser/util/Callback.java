/*
 * A one-method hook that hands a single value of type T back.
 */
package nu.draranor.inbrowser.util;

public interface Callback<T> {
    void call(T arg);
}
