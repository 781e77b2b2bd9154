/*
 * Checks Task's completion, chaining and error handling with an executor that runs work inline, so
 * each call completes before it returns.
 */
package app.tasks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException
import java.util.concurrent.Executor

class TaskTest {

    private val now = Executor { it.run() }

    @Test
    fun listenersAddedAfterCompletionRunAtOnce() {
        var result = 0
        // The task is already complete, so the listener sets result at once and the failure
        // listener never calls fail.
        Task.call(now) { 2 }.addCompleteListener { result = it.result }.addFailureListener { fail() }
        assertEquals(2, result)
    }

    @Test
    fun continuationMapsResultAndFailurePassesOn() {
        assertEquals("4", Task.call(now) { 2 }.continueWith { Task.call(now) { "${it * 2}" } }.result)

        val failure = IOException()
        var reported: Exception? = null
        // The continuation would fail the test if it ran; the same IOException instead reaches the
        // listener and becomes the cause of getResult's TaskException.
        val task = Task.call<Int>(now) { throw failure }.continueWith<Int> { fail(); null }.addFailureListener { reported = it }
        assertSame(failure, reported)
        assertSame(failure, assertThrows(TaskException::class.java) { task.result }.cause)
    }

    @Test
    fun errorIsNotTurnedIntoFailure() {
        // An Error slips past Task's catch and, because the executor runs inline, out of call
        // itself.
        assertThrows(AssertionError::class.java) { Task.call(now) { throw AssertionError() } }
    }
}
