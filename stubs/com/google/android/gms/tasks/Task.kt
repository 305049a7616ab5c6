/*
 * Stand-in for Play services Tasks (com.google.android.gms.tasks), which no registry here serves.
 * The stand-ins in stubs/ do their work at once, so a Task is complete when it is made: it holds
 * a result or an exception. kotlinx.coroutines.tasks.await reads it through these members.
 */
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(private val value: T?, val exception: Exception? = null) {
    val isComplete: Boolean get() = true
    val isCanceled: Boolean get() = false

    @Suppress("UNCHECKED_CAST")
    val result: T get() = exception?.let { throw RuntimeException(it) } ?: value as T

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}
