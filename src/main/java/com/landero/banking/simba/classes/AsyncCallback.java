package com.landero.banking.simba.classes;

/**
 * Receives the life cycle of an async task on the UI thread. Every method does nothing, so callers
 * override only the ones they need.
 */
public class AsyncCallback<T> {

	public void OnCallback(T result) {
	}

	public void OnProgressStart() {
	}

	public void OnProgressEnd() {
	}

	public void OnCancelled() {
	}
}
