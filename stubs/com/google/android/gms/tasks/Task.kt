// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which no registry here
// serves: only what the OCR code calls. The task is already finished when it is handed out, and
// each listener runs on the given Executor.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(
    private val result: T?,
    private val exception: Exception?,
) {
    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) executor.execute { listener.onSuccess(result as T) }
        return this
    }

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<T> {
        if (exception != null) executor.execute { listener.onFailure(exception) }
        return this
    }

    companion object {
        // Runs the work now and keeps its result or its failure.
        internal fun <T> of(work: () -> T): Task<T> =
            try {
                Task(work(), null)
            } catch (error: Exception) {
                Task(null, error)
            }
    }
}
