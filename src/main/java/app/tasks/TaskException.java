/*
 * Unchecked exception that wraps any Throwable as its cause, so methods throwing it need no throws
 * clause.
 */
package app.tasks;

public class TaskException extends RuntimeException{
    public TaskException(Throwable cause) {
        super(cause);
    }
}
