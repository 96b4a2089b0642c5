/*
 * Shares an image to Instagram. It copies the file into the activity's external cache under a
 * random name, sends an ACTION_SEND intent limited to the Instagram package, and deletes the copy
 * 30 seconds later on a background thread.
 */
package com.mivefen.juliet.external;

import android.content.Intent;
import android.net.Uri;

import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.JulietUtilities;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.holoeverywhere.app.Activity;

public class InstagramManager {


	public static final String	INSTAGRAM_PACKAGE	= "com.instagram.android";
	private Activity			activity			= null;

	public InstagramManager(Activity activity) {
		this.activity = activity;
	}

	public void share(String imageURL) {
		try {
			// A random UUID name keeps repeated shares from overwriting each other's copy.
			final String externalUrl = activity.getExternalCacheDir() + "/" + UUID.randomUUID();
			JulietUtilities.copyFile(imageURL, externalUrl);

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			// Points at the cached copy, not at the source path.
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + externalUrl));
			share.putExtra(Intent.EXTRA_TEXT, "Test message");
			share.setPackage(INSTAGRAM_PACKAGE);
			share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			activity.startActivity(share);

			// Remove the temporary copy after 30 seconds.
			GrandCentralDispatch.runInBackgroundLowDelayed(new Dispatchable() {

				@Override
				public void run() {
					// Runs 30,000 ms after scheduling; the exists check skips a copy that is
					// already gone.
					File file = new File(externalUrl);

					if (file.exists()) {
						file.delete();
					}
				}
			}, 30000);

		} catch (IOException e) {
			// If copyFile throws, no intent is sent and no cleanup is scheduled.
			e.printStackTrace();
		}
	}
}
