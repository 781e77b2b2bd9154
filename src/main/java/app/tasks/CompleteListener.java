/*
 * Callback interface whose onComplete method receives a Task that yields TResult.
 */
package app.tasks;

public interface CompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
