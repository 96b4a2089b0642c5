package com.mivefen.juliet.core;

/**
 * Outcome of a server or database call: success flag, error text and payload (JSON, text or an
 * HTTP code).
 */
public class JulietResponse {
	private boolean succeeded;
	private String errorMessage;
	private Object data;

	public boolean didSucceed() {
		return succeeded;
	}

	public void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
