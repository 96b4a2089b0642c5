// Stand-in for the Facebook SDK 3.x Request (not available here): with no Graph service, every request completes locally with an error.
package com.facebook;

import java.io.File;
import java.io.FileNotFoundException;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {
	private final String graphPath;
	private Bundle parameters;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	/**
	 * This stub ignores the session and the HTTP method, unlike the SDK, which sends the request
	 * with both.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		Bundle parameters = new Bundle();
		// The SDK attaches the opened file here; this stub stores only the file's path.
		parameters.putString("picture", file.getPath());
		return new Request(session, "me/photos", parameters, HttpMethod.POST, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		executeBatchAsync(this);
	}

	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					if (request.callback != null) {
						request.callback.onCompleted(new Response(new Exception("Facebook is not available here: " + request.graphPath)));
					}
				}
			}
		});
	}
}
