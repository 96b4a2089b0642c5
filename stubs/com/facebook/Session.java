// Stand-in for the Facebook SDK 3.x Session (not available here): opening and permission requests complete locally, with no login screen.
package com.facebook;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {
	private static Session activeSession;
	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private final List<String> permissions = new CopyOnWriteArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final SessionState getState() {
		return state;
	}

	/** The permissions granted so far: those asked for at opening and by later requests. */
	public final List<String> getPermissions() {
		return permissions;
	}

	/**
	 * Unlike the SDK, which passes through OPENING and shows a login activity, this stub switches
	 * straight to OPENED and grants every requested permission.
	 */
	public final void openForRead(OpenRequest request) {
		if (request.callback != null) {
			callbacks.add(request.callback);
		}
		permissions.addAll(request.permissions);
		setState(SessionState.OPENED);
	}

	/**
	 * This stub grants the permissions at once with no prompt, where the SDK first asks the user
	 * to approve them.
	 */
	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public final void closeAndClearTokenInformation() {
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** No login screen is started here, so no result belongs to the session. */
	public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void setState(final SessionState newState) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	@Override
	public String toString() {
		return "Session{app " + applicationId + ", " + state + "}";
	}

	public static final class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static final class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = Arrays.asList();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions = Arrays.asList(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}
	}
}
