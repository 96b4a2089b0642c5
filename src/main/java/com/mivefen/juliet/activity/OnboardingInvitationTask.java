/*
 * Downloads a user's invitation video to a caller-given local path on a background thread, then
 * shows a thumbnail of it cropped to a circle on an image view. execute must receive the ImageView
 * and the local path as its first two parameters. The video is fetched on each run. A PNG
 * thumbnail is cached beside it under the path plus "thumb", and when that file already exists it
 * is decoded instead of making a new one. On the UI thread the task toggles the loading label and
 * info text, attaches a click listener that plays the downloaded file, and then calls the
 * activity's proceed.
 */
package com.mivefen.juliet.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.mivefen.juliet.R;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.holoeverywhere.widget.TextView;

/**
 * Onboarding task to download a user's invitation video and load its thumbnail asynchronously.
 */
class OnboardingInvitationTask extends AsyncTask<Object, Void, Bitmap> {
	/**
	 * Package-visible because the click listener uses it to start the video screen.
	 */
	final OnboardingActivity activity;

	// The user whose invitation is being loaded.
	private final User invitation;
	private final TextView infoText;

	private ImageView imageView = null;
	/**
	 * Set in doInBackground and read later by the click listener, which passes it as the video
	 * "url" extra.
	 */
	String localPath = null;
	private TextView invitationLoading = null;

	/**
	 * @param activity The onboarding activity that owns the task.
	 * @param invitation The user whose invitation is being loaded.
	 * @param infoText The message explaining the invitation.
	 */
	OnboardingInvitationTask(
			final OnboardingActivity activity,
			final User invitation,
			final TextView infoText) {
		super();
		this.activity = activity;
		this.invitation = invitation;
		this.infoText = infoText;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Looked up here because onPreExecute runs on the UI thread; it is hidden again in
		// onPostExecute.
		invitationLoading = (TextView) activity.findViewById(R.id.invitationLoading);
		invitationLoading.setVisibility(View.VISIBLE);
	}

	@Override
	protected Bitmap doInBackground(Object... obj) {
		// Parameters are positional: index 0 must be the ImageView and index 1 the local file
		// path, or the casts fail.
		imageView = (ImageView)obj[0];
		localPath = (String)obj[1];

		// download the invitation video to the local path
		String myWebLink = invitation.invitationVideo;
		try {
			// Download errors are only logged, so the thumbnail step below still runs on whatever
			// was written.
			InputStream in = (InputStream) new URL(myWebLink).getContent();
			FileOutputStream fout = new FileOutputStream(localPath);
			byte[] buffer = new byte[1024];
			int length = 0;
			int cnt = 0;
			// Copies in 1 KB chunks until read returns a count that is not positive.
			while((length = in.read(buffer))>0) {
				cnt += length;
				fout.write(buffer, 0, length);
				if(cnt>1024*20) {
					fout.flush();
				}
			}
			fout.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// save thumbnail
		File thumbFile = new File(localPath + "thumb");
		if( !thumbFile.exists() ) {
			try {
				// If no frame can be read from the local file, a second attempt reads directly
				// from the remote URL.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND);
				if (bitmap == null) {
					bitmap = ThumbnailUtils.createVideoThumbnail(myWebLink, MediaStore.Images.Thumbnails.MINI_KIND);
				}
				if(bitmap != null) {
					FileOutputStream out = new FileOutputStream(localPath + "thumb");
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();

			        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			        // Target size is 150 dp converted to pixels, e.g. 300 pixels at a density of
			        // 2.0.
			        final int pixels = (int) (150 * metrics.density);
					return JulietUtilities.getLargestCircleBitmap(bitmap, pixels);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// The thumbnail saved by an earlier run is shown as it is.
			Bitmap bitmap = JulietUtilities.getBitmapFromFile(thumbFile.getPath(), 300);
			if (bitmap != null) {
				// Cached thumbnails get the same 150 dp circle crop as freshly made ones.
				return JulietUtilities.getLargestCircleBitmap(bitmap, (int) (150 * activity.getResources().getDisplayMetrics().density));
			}
		}

		// Null means no thumbnail could be made; onPostExecute then shows the default background
		// and hides the info text.
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			imageView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), result));
			infoText.setVisibility(View.VISIBLE);
		} else {
			// set default background
			imageView.setBackgroundResource(R.drawable.onboard_photo_bg);
			infoText.setVisibility(View.GONE);
		}

		// The listener is attached in both cases, so a tap plays the local file even when no
		// thumbnail was made.
		imageView.setOnClickListener(new OnboardingInvitationClickListener(this));

		invitationLoading.setVisibility(View.GONE);

		super.onPostExecute(result);
		// proceed is called after the UI is updated, whatever the outcome.
		activity.proceed();
	}
}
