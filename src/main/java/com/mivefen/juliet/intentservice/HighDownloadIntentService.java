/*
 * Downloads an item's file into internal storage on a worker thread named "HighPriorityDownload",
 * with the same two-pass retry, progress broadcasts, video thumbnail and redownloadItem URL
 * refresh as DownloadIntentService, then raises a notification for the finished item. It also
 * writes state 0 when it gives up for want of a folder or remote URL. After a successful download
 * the item loaded on the last pass decides the notification: audio items get an audio notification
 * pointing at the downloaded file, while images, videos and locations first have a preview decoded
 * from disk and flattened onto white. onCreate must supply the Database singleton before intents
 * are handled.
 */
package com.mivefen.juliet.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.ImageWorker;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.TimelineItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighDownloadIntentService extends IntentService
{
	private String TAG = "HighDownloadIntentService";
	private Database dbAdapter = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.dbAdapter = Database.getInstance(this.getApplicationContext());
	}

	public HighDownloadIntentService()
	{
		super("HighPriorityDownload");
		Trace.d(this.TAG, "Starting intent service");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		boolean didUpdate = false;
		// Declared outside the loop so the notification step after it can use the item loaded on
		// the last pass.
		TimelineItem item = null;
		if (extras != null)
		{
			String itemID = extras.getString("itemID");

			// Two passes at most; success breaks out, while a failure refreshes the URL through
			// redownloadItem before the item is reloaded.
			for (int tries = 0; tries < 2; tries++)
			{
				item = dbAdapter.getTimelineItem(itemID);

				if (item == null)
					return;

				// Secret items in expiration state 1 or 2 are neither downloaded nor notified.
				if ((item.secretExpirationState == 1) || (item.secretExpirationState == 2))
					return;

				String eventType = item.eventType;
				String mediaType = item.mediaType;
				boolean isVideo = eventType.equalsIgnoreCase("media") && mediaType.equalsIgnoreCase("video");

				File folder = this.getFilesDir();
				File externalFolder = this.getExternalFilesDir(null);
				if (folder == null)
				{
					Trace.d(this.TAG, "No folder");
					// Unlike the two returns above, these early exits reset the item to state 0
					// before leaving.
					this.dbAdapter.updateState(0, item.itemId);
					return;
				}

				String localFileName = folder.getAbsolutePath() + File.separator + itemID;
				if (isVideo)
					localFileName += ".mp4";
				String remoteFileName = item.file;
				if (remoteFileName == null)
				{
					Trace.d(this.TAG, "No remote file " + item);
					this.dbAdapter.updateState(0, item.itemId);
					return;
				}

				boolean needsRedownload = false;
				File localFile = new File(localFileName);
				// A file already on disk skips the download, and didUpdate stays false, so no
				// notification is raised for it.
				if (!localFile.exists())
				{
					Trace.d(this.TAG, "Downloading " + eventType + ", " + itemID + ", " + remoteFileName);
					InputStream in = null;
					FileOutputStream out = null;
					try
					{
						URL url = new URL(remoteFileName);

						URLConnection connection = url.openConnection();
						connection.connect();
						int fileLength = connection.getContentLength();

						// State 4 is written and broadcast before streaming; state 0 follows after
						// the thumbnail step or in the catch.
						this.dbAdapter.updateState(4, item.itemId);

						Intent itemUpdate = new Intent();
						itemUpdate.setAction("com.mivefen.juliet.item_updates");
						itemUpdate.putExtra("action", JulietConfig.ITEM_UPDATED);
						itemUpdate.putExtra("itemID", item.itemId);
						LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(itemUpdate);

						Intent progressUpdate = new Intent();
						progressUpdate.setAction("com.mivefen.juliet.progress_updates");
						progressUpdate.putExtra("action", JulietConfig.DOWNLOAD_PROGRESS);
						progressUpdate.putExtra("itemID", itemID);
						progressUpdate.putExtra("current", 1);
						progressUpdate.putExtra("total", fileLength);

						// download the file
						in = (InputStream) connection.getContent();
						out = new FileOutputStream(localFile);

						byte data[] = new byte[1024];
						int totalBytes = 0;
						int bytesSinceUpdate = 0;
						// An unknown length (-1) makes updateAfter 0, so a progress broadcast
						// follows every chunk; 40000 bytes gives 2000, about one broadcast per
						// 2048 bytes read.
						int updateAfter = fileLength / 20; // update every 5% or so. . .

						int count;
						while ((count = in.read(data)) > 0)
						{
							totalBytes += count;
							bytesSinceUpdate += count;
							out.write(data, 0, count);
							if (bytesSinceUpdate > updateAfter)
							{
								bytesSinceUpdate = 0;
								progressUpdate.putExtra("current", totalBytes);
								progressUpdate.putExtra("total", fileLength);
								LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(progressUpdate);
								out.flush();
							}
						}

						didUpdate = true;

						if (isVideo)
						{
							// create thumbnail
							String thumbFileName = localFileName + "thumb";
							File thumbFile = new File(thumbFileName);
							if (!thumbFile.exists())
							{
								try
								{
									if (localFile.exists())
									{
										FileChannel inChannel = null, outChannel = null;
										String fileForThumb = localFileName;
										File externalFile = null;
										// When external storage exists the video is copied there
										// for thumbnailing, and the copy is deleted after the PNG
										// is saved.
										if (externalFolder != null)
										{

											fileForThumb = externalFolder.getAbsolutePath() + File.separator + itemID;
											if (isVideo)
												fileForThumb += ".mp4";
											externalFile = new File(fileForThumb);
											if (!externalFile.exists())
											{
												try
												{
													inChannel = new FileInputStream(localFile).getChannel();
													outChannel = new FileOutputStream(externalFile).getChannel();
													inChannel.transferTo(0, inChannel.size(), outChannel);
												}
												finally
												{
													if (inChannel != null)
														inChannel.close();
													if (outChannel != null)
														outChannel.close();
												}
											}
										}
										Bitmap thumb = ThumbnailUtils.createVideoThumbnail(fileForThumb, MediaStore.Images.Thumbnails.MINI_KIND);

										if (thumb != null)
										{
											FileOutputStream fos = null;
											try
											{
												fos = new FileOutputStream(thumbFileName);
												thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
												fos.flush();
											}
											finally
											{
												if (fos != null)
													fos.close();
											}
											if (externalFile != null)
												externalFile.delete();
										}
										else
											Trace.d(this.TAG, "Could not create thumb");
									}
								}
								catch (IOException e)
								{
									// Thumbnail I/O errors are only logged; the download still
									// counts and the item still returns to state 0.
									e.printStackTrace();
								}
							}
						}
						this.dbAdapter.updateState(0, item.itemId);

						// Reuses the first item-update Intent to announce the finished state.
						itemUpdate.setAction("com.mivefen.juliet.item_updates");
						itemUpdate.putExtra("action", JulietConfig.ITEM_UPDATED);
						itemUpdate.putExtra("itemID", item.itemId);
						LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(itemUpdate);

						// downloaded successfully, no further attempts
						break;
					}
					catch (Exception e)
					{
						Trace.w(this.TAG, e.getLocalizedMessage());
						// The file is deleted whenever the failure came before the stream ended,
						// leaving no partial file for the next pass to take as finished.
						if (!didUpdate)
							localFile.delete();
						needsRedownload = true;
						// Failure resets the item from 4 back to 0.
						this.dbAdapter.updateState(0, item.itemId);
					}
					finally
					{
						try
						{
							if (in != null)
								in.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						try
						{
							if (out != null)
								out.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					this.dbAdapter.updateState(0, item.itemId);
				}
				if (needsRedownload)
				{
					// Runs after the streams are closed, so the next pass reloads the item with
					// the refreshed URL.
					this.redownloadItem(itemID);
				}
			}
			if (didUpdate)
			{
				Trace.d(this.TAG, "Done downloading " + itemID);
				// item holds whatever the last pass loaded, which after a successful download is
				// the item that was just fetched.
				if (item != null)
				{
					TimelineItem finalItem = item;
					File folder = this.getFilesDir();

					String eventType = finalItem.eventType;
					String mediaType = finalItem.mediaType;

					Bitmap bitmap = null;
					if (eventType.equalsIgnoreCase("media") && mediaType.equalsIgnoreCase("audio"))
					{
						// Audio uses the bare itemID path with no extension, which is where
						// non-video downloads are written.
						String localFileName = folder.getAbsolutePath() + File.separator + itemID;
						Core.getNotificationManager().updateAudioNotification(getApplicationContext(), finalItem.itemId, localFileName, false);
					}
					else if ((eventType.equalsIgnoreCase("location")) || (eventType.equalsIgnoreCase("media") && (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("image"))))
					{
						boolean isVideo = eventType.equalsIgnoreCase("media") && mediaType.equalsIgnoreCase("video");
						// Videos are previewed from their PNG thumbnail, while images and
						// locations are decoded from the downloaded file itself.
						String localFileName = folder.getAbsolutePath() + File.separator + itemID;
						if (isVideo)
							localFileName += ".mp4thumb";

						// Decoded against a 500 by 500 target; a null result skips the rest, so no
						// notification is raised.
						bitmap = ImageWorker.decodeSampledBitmapFromFile(localFileName, 500, 500);
						if (bitmap != null)
						{
							// make any transparency white
							Bitmap b = bitmap;
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							Bitmap.Config config = bitmap.getConfig();
							// A bitmap's config can be null, so RGB_565 is used as the fallback.
							if (config == null)
								config = Bitmap.Config.RGB_565;

							b = Bitmap.createBitmap(w, h, config);
							if (b != null)
							{
								// -1 is opaque white in ARGB, so drawing the original over it
								// fills any transparent pixels with white.
								b.eraseColor(-1);
								Canvas c = new Canvas(b);
								c.drawBitmap(bitmap, 0, 0, null);
								// The original is recycled only when it is a different object from
								// the copy and not already recycled, and the copy then takes its
								// place.
								if ((bitmap.hashCode() != b.hashCode()) && (!bitmap.isRecycled()))
								{
									bitmap.recycle();
								}
								bitmap = b;
							}
							// Secret items get no image notification.
							if ((bitmap != null) && (!finalItem.isSecret))
								Core.getNotificationManager().updateNotification(getApplicationContext(), finalItem);
						}
					}
				}

			}
		}
	}

	/**
	 * Asks Romeo for the event again and, when exactly one object with a "file" key comes back,
	 * stores that URL for itemID; any other outcome is only logged and leaves the database
	 * unchanged.
	 */
	public void redownloadItem(String itemID)
	{
		Trace.d(this.TAG, "Redownloading " + itemID);
		Romeo romeo = Romeo.getInstance(this.getApplicationContext());
		JulietResponse response = romeo.event(itemID);
		if (response.didSucceed())
		{
			JSONArray results = (JSONArray) response.getData();
			if ((results != null) && (results.length() == 1))
			{
				try
				{
					JSONObject item = results.getJSONObject(0);
					if (item.has("file"))
					{
						this.dbAdapter.updateFile(item.getString("file"), itemID);
					}
					else
						Trace.d(this.TAG, "Event response does not have a file");

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
				Trace.d(this.TAG, "Something is wrong with the event response.");
		}
		else
			Trace.d(this.TAG, "Item not found WHAT?????");
	}
}
