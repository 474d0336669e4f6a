/*
 * Takes the result of one finished background task.
 */
package com.syvetro.os;

/**
 * Receives the result of a background task on the main thread.
 */
public interface AsyncCallback<T> {
	void run(T result);
}
