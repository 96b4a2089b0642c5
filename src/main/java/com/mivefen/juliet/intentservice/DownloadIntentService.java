/*
 * Downloads the media file of one timeline item, named by the "itemID" extra, into the app's
 * internal files folder on the IntentService worker thread. onCreate must run before
 * onHandleIntent because it fetches the Database singleton that every step reads and writes. Each
 * pass reloads the item, streams its URL to disk while sending local broadcasts for item state and
 * progress, and for videos writes a PNG thumbnail beside the file. On a failed download,
 * redownloadItem asks Romeo for the event again and stores its new file URL, so the second pass
 * reads the refreshed item.
 */
package com.mivefen.juliet.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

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

public class DownloadIntentService extends IntentService
{
	private final String TAG = "DownloadIntentService";
	private Database dbAdapter = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.dbAdapter = Database.getInstance(this.getApplicationContext());
	}

	public DownloadIntentService()
	{
		// The name given to the superclass names the worker thread; IntentService hands it intents
		// one at a time.
		super("LowPriorityDownload");
		Trace.d(DownloadIntentService.this.TAG, "Starting intent service");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null extras bundle makes the whole call a no-op.
		Bundle extras = intent.getExtras();
		boolean didUpdate = false;
		if (extras != null)
		{
			String itemID = extras.getString("itemID");

			// At most two passes: a pass that downloads successfully breaks out, and a failed one
			// refreshes the URL so the next pass reloads the item with it.
			for (int tries = 0; tries < 2; tries++)
			{
				TimelineItem item = dbAdapter.getTimelineItem(itemID);

				if (item == null)
					return;

				// Items whose secretExpirationState is 1 or 2 are left without a download.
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
					return;
				}

				// For item "abc" this gives "<filesDir>/abc", or "<filesDir>/abc.mp4" for a video;
				// whether this file exists decides whether to download.
				String localFileName = folder.getAbsolutePath() + File.separator + itemID;
				if (isVideo)
					localFileName += ".mp4";
				String remoteFileName = item.file;
				if (remoteFileName == null)
				{
					Trace.d(this.TAG, "No remote file " + item);
					return;
				}

				boolean needsRedownload = false;
				File localFile = new File(localFileName);
				// An existing file skips the network entirely; the else branch only writes state
				// 0, and the loop then makes its second pass the same way.
				if (!localFile.exists())
				{
					Trace.d(DownloadIntentService.this.TAG, "Downloading " + eventType + ", " + itemID);
					InputStream in = null;
					FileOutputStream out = null;
					try
					{
						URL url = new URL(remoteFileName);

						URLConnection connection = url.openConnection();
						connection.connect();
						int fileLength = connection.getContentLength();

						// State 4 is stored and broadcast before any bytes arrive, and state 0
						// after the thumbnail step, so listeners see the item change at both ends.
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
						// getContentLength gives -1 when no length is sent, so updateAfter becomes
						// 0 and every chunk read triggers a broadcast; for 40000 bytes it is 2000,
						// so with 1024-byte reads one goes out about every 2048 bytes.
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
								// The same Intent object is reused, so each broadcast carries the
								// latest byte count.
								progressUpdate.putExtra("current", totalBytes);
								progressUpdate.putExtra("total", fileLength);
								out.flush();
								LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(progressUpdate);
							}
						}

						// Set once the stream ends, before the thumbnail step; the catch below
						// keeps the file when this is true.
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
										// With external storage available the video is copied
										// there and the thumbnail is taken from the copy, which is
										// deleted once the PNG is written; otherwise the internal
										// file is used directly.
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
												// For item "abc" the PNG lands at
												// "<filesDir>/abc.mp4thumb", the path
												// HighDownloadIntentService decodes for its preview.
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
									// Thumbnail I/O errors are only logged, so the download still
									// counts as done and the item still gets state 0.
									e.printStackTrace();
								}
							}
						}
						this.dbAdapter.updateState(0, item.itemId);

						// Reuses the earlier item-update Intent to announce the finished state.
						itemUpdate.setAction("com.mivefen.juliet.item_updates");
						itemUpdate.putExtra("action", JulietConfig.ITEM_UPDATED);
						itemUpdate.putExtra("itemID", item.itemId);
						LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(itemUpdate);

						// downloaded successfully, no further attempts
						break;
					}
					catch (Exception e)
					{
						if (e.getLocalizedMessage() != null)
							Trace.w(DownloadIntentService.this.TAG, e.getLocalizedMessage());
						// Removing the partial file makes the next pass find no file and download
						// again; a null out means the file was never opened.
						if ((out != null) && !didUpdate)
							localFile.delete();
						needsRedownload = true;
						// State goes back to 0 on failure so the item does not stay at 4.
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
					// Runs after the finally block has closed both streams, and before the next
					// pass reloads the item.
					redownloadItem(itemID);
				}
			}
			if (didUpdate)
				Trace.d(DownloadIntentService.this.TAG, "Done downloading " + itemID);
		}
	}

	/**
	 * Fetches the event again through Romeo and, when the response holds exactly one object with a
	 * "file" key, stores that URL for itemID in the database; every other outcome is only logged
	 * and leaves the database unchanged.
	 */
	public void redownloadItem(String itemID)
	{
		Trace.d(DownloadIntentService.this.TAG, "Redownloading " + itemID);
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
