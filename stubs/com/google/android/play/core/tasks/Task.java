/*
 * Stand-in for Play Core 1.x's Task (not served): the store's stand-in answers at once, so a task
 * is complete when it is made and hands its result to each success listener as it is added.
 */
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        listener.onSuccess(result);
        return this;
    }
}
