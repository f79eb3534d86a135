/*
 * Single-method callback through which asynchronous results are handed back.
 */
package alsalio.alsalio2.utils;

public interface CallBack<T> {
    void getResult(T result);
}
