/*
 * A one-shot asynchronous result. call runs work on an executor and completes the task with either
 * the value or the exception. Listeners added before completion wait in a list that complete runs
 * once. Listeners added later run at once on the adding thread. The lock guards the completion
 * fields and that list, but listeners are always invoked outside it. continueWith chains a fresh
 * task that completes with the outcome of the task the continuation returns, so both results and
 * failures travel down the chain.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Completes once, with a result or an exception. Listeners run on the thread that completes it,
 * or at once when added after that.
 */
public class Task<TResult> {
    /**
     * Only filled while complete is false; complete reads it after setting the flag under the same
     * lock, so every listener stored here runs on completion.
     */
    private final List<CompleteListener<TResult>> completeListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Runs work on the executor; an exception fails the task, an Error is not caught. */
    public static <T> Task<T> call(Executor executor, Callable<T> work) {
        Task<T> task = new Task<>();
        executor.execute(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                task.complete(null, e);
                return;
            }
            task.complete(result, null);
        });
        return task;
    }

    /**
     * The outcome is published under the lock before any listener runs, so a listener calling
     * isSuccessful or getResult sees final values; listeners run on the completing thread, such as
     * the executor's.
     */
    private void complete(TResult result, Exception exception) {
        synchronized (this) {
            complete = true;
            this.result = result;
            this.exception = exception;
        }
        // No listener is added once complete is set
        for (CompleteListener<TResult> listener : completeListeners) listener.onComplete(this);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /** Throws TaskException, with the failure as its cause, for a failed task. */
    public synchronized TResult getResult() {
        if (exception != null) throw new TaskException(exception);
        return result;
    }

    public Task<TResult> addCompleteListener(CompleteListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                completeListeners.add(listener);
                return this;
            }
        }
        // Runs outside the lock, so a listener that blocks or re-enters this task does not hold
        // it.
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addFailureListener(FailureListener listener) {
        return addCompleteListener(task -> {
            // A successful task never calls the failure listener, since exception stays null.
            if (task.exception != null) listener.onFailure(task.exception);
        });
    }

    /** The task that the continuation maps the result to; a failure passes on without calling it. */
    public <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
        Task<R> next = new Task<>();
        addCompleteListener(task -> {
            // The listener closes over this task, which is the completed one by now, so result and
            // exception are final here.
            if (exception != null) {
                next.complete(null, exception);
                return;
            }
            Task<R> mapped;
            try {
                mapped = continuation.continueWith(result);
            } catch (Exception e) {
                next.complete(null, e);
                return;
            }
            // next completes only when the continuation's own task does: 2 mapped to a task
            // yielding "4" completes next with "4" at that point.
            mapped.addCompleteListener(done -> next.complete(done.result, done.exception));
        });
        return next;
    }
}
