/*
 * Callback interface whose onFailure method receives an Exception.
 */
package app.tasks;

public interface FailureListener {
    void onFailure(Exception exception);
}
