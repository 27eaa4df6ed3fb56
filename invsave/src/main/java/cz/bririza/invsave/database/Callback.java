package cz.bririza.invsave.database;

/**
 * Result handler for database and lookup tasks. Every method is a no-op, so a caller overrides only
 * the outcomes it cares about. Callbacks may be invoked on an asynchronous thread.
 */
public class Callback<T> {

    public void onSuccess() {
    }

    public void onSuccess(T object) {
    }

    public void onError() {
    }

    public void onError(Exception e) {
    }

    public void onError(T object) {
    }

    /**
     * @param done      items processed so far
     * @param remaining items still to process
     * @param percent   done as a percentage of the total
     */
    public void onProgress(int done, int remaining, int percent) {
    }
}
