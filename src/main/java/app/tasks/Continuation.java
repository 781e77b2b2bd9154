/*
 * Turns a TResult value into a new Task that yields TContinuationResult.
 */
package app.tasks;

public interface Continuation<TResult, TContinuationResult> {
    Task<TContinuationResult> continueWith(TResult result);
}
