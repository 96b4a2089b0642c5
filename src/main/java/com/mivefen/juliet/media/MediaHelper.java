package com.mivefen.juliet.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.mivefen.juliet.GrandCentralDispatch;
import com.mivefen.juliet.JulietDBAdapter;
import com.mivefen.juliet.JulietNotificationManager;
import com.mivefen.juliet.JulietResponse;
import com.mivefen.juliet.JulietUtilities;
import com.mivefen.juliet.Romeo;
import com.mivefen.juliet.Trace;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.model.TimelineItem;
import com.mivefen.juliet.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaHelper {

	private static final String TAG = "MediaHelper";

	/**
	 * File-type codes passed to getFileUriForItemId. Only VIDEO and VIDEO_THUMB change the file
	 * name; the other codes map to the bare item ID.
	 */
	public static final int IMAGE = 0, AUDIO = 1, LOCATION = 2, VIDEO = 3, VIDEO_THUMB = 4;

	public static String getFileUriForItemId(Context ctx, String itemId, int type) {
		return "file://" + ctx.getFilesDir() + File.separator + itemId + ((type == VIDEO) ? ".mp4" : (type == VIDEO_THUMB) ? ".mp4thumb" : "");
	}

	public static String getFileUriForUserProfilePicture(Context ctx, String userId) {
		return "file://" + ctx.getFilesDir() + File.separator + userId;
	}

	/**
	 * Sticker packs get their own subfolder per pack ID, ending in a separator so callers can
	 * append file names. deleteAllUserMedia leaves these subfolders in place because it only
	 * deletes regular files.
	 */
	public static String getFileUriForStickerPack(Context ctx, int id) {
		return "file://" + ctx.getFilesDir() + File.separator + "stickers" + File.separator + id + File.separator;
	}

	/**
	 * Fetches remoteUri into localUri on a background thread and reports to the listener on the UI
	 * thread. The local URI is the key in downloadingUriSet, so a second call for the same target
	 * while the first is running starts nothing.
	 */
	public static void downloadToFile(final Context ctx, final String localUri, final String remoteUri, final boolean forceDownload, final DownloadListener listener) {
		String local = (localUri.startsWith("file://")) ? localUri.substring(7) : localUri;
		// A download starts only if this URI is not already in flight and either forceDownload is
		// set or the file is missing.
		if (!downloadingUriSet.contains(localUri) && (forceDownload || !new File(local).exists())) {
			downloadingUriSet.add(localUri);

			final String localPath = local;
			GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
				@Override
				public void run() {
					BufferedInputStream in = null;
					BufferedOutputStream out = null;
					Exception error = null;
					try {
						// Creates the parent folders first, so targets inside new subfolders such
						// as a sticker pack folder can be opened for writing.
						new File(localPath.substring(0, localPath.lastIndexOf(File.separatorChar))).mkdirs();
						in = new BufferedInputStream(new URL(remoteUri).openConnection().getInputStream());
						byte[] buffer = new byte[2048];
						out = new BufferedOutputStream(new FileOutputStream(localPath), buffer.length);
						int n = 0;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
						out.flush();
						out.close();
					} catch (Exception e) {
						error = e;
						e.printStackTrace();
					} finally {
						try { in.close(); } catch (Exception e){}
						try { out.close(); } catch (Exception e){}
						// Removing the key in finally lets a later call try again after either
						// success or failure.
						downloadingUriSet.remove(localUri);
					}
					
					// The error is copied into a final local so the UI-thread Runnable can capture
					// it; the listener gets exactly one of onSuccess or onError.
					if (listener != null) {
						final Exception err = error;
						GrandCentralDispatch.dispatchOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (err == null) {
									listener.onSuccess(localUri);
								} else {
									listener.onError(err);
								}
							}
						});
					}
				}
			});
		} else {
			// Skipped downloads report success at once, on the calling thread, with the local URI.
			// This includes the case where another call is still downloading the same file.
			if (listener != null) {
				listener.onSuccess(localUri);
			}
		}
	}

	/**
	 * Shared by every download method here and by code in this package. downloadToFile stores
	 * local URIs in it, while the timeline path stores item IDs. The synchronized wrapper makes
	 * single calls thread-safe across worker threads.
	 */
	static final Set<String> downloadingUriSet = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Declared synchronized so two callers cannot both pass the contains check for one item before
	 * either adds it.
	 */
	public static synchronized void downloadTimelineItem(final Context ctx, final String itemID, boolean isHighPriority, final boolean forceDownload) {
		final JulietDBAdapter dbAdapter = JulietDBAdapter.GetInstance(ctx);
		if (!downloadingUriSet.contains(itemID)) {
			final TimelineItem item = dbAdapter.getItem(itemID);

			// Items whose secret expiration state is 1 or 2 are never fetched, and neither are IDs
			// missing from the database.
			if (item == null || item.getSecretExpirationState() == 1 || item.getSecretExpirationState() == 2) {
				return;
			}

			boolean isVideo = (item.getEventType().equalsIgnoreCase("media") && item.getMediaType().equalsIgnoreCase("video"));
			// For videos, the presence of the thumbnail decides whether work is needed, because
			// the thumbnail is made only after the video itself has finished downloading.
			int fileType = (isVideo) ? VIDEO_THUMB : IMAGE;

			if (forceDownload || !new File(getFileUriForItemId(ctx, itemID, fileType)).exists()) {
				downloadingUriSet.add(itemID);

				// Videos always go to their own intent service. Images and audio run directly on a
				// background thread when high priority, and otherwise go to the image/audio intent
				// service, which handles one intent at a time.
				if (isVideo) {
					ctx.startService(new Intent(ctx, VideoDownloaderIntentService.class).putExtra("itemID", itemID).putExtra("forceDownload", forceDownload));
				} else if (isHighPriority) {
					GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
						@Override
						public void run() {
							// The application context is passed because the Runnable can outlive
							// the caller's context.
							MediaHelper.downloadTimelineItemInternal(ctx.getApplicationContext(), item, forceDownload);
						}
					});
				} else {
					ctx.startService(new Intent(ctx, ImageAudioDownloaderIntentService.class).putExtra("itemID", itemID).putExtra("forceDownload", forceDownload));
				}
			}


		}
	}

	/**
	 * Does the actual fetch for one item, normally on a worker thread. It makes up to two passes:
	 * if a pass fails, redownloadItem asks the server for a fresh file URL and stores it, and the
	 * second pass reads that URL back from the database. On every exit the item ID is removed from
	 * downloadingUriSet and the state is reset to 0.
	 */
	static void downloadTimelineItemInternal(final Context ctx, final TimelineItem item, final boolean forceDownload) {
		if (item == null) {
			return;
		}

		final JulietDBAdapter dbAdapter = JulietDBAdapter.GetInstance(ctx);

		LocalBroadcastManager manager;

		String itemID = item.getItemID();

		boolean succeeded = false;

		boolean isVideo = (item.getEventType().equalsIgnoreCase("media") && item.getMediaType().equalsIgnoreCase("video"));

		for (int count = 0; count < 2; count++) {
			File folder = ctx.getFilesDir();
			// The external files directory is used only as a scratch location for the video copy
			// that the thumbnailer reads; it may be null, and then the private copy is used.
			File cacheDirFolder = ctx.getExternalFilesDir(null);
			if (folder != null) {
				String localPath = folder.getAbsolutePath() + File.separator + itemID;
				if (isVideo) {
					localPath += ".mp4";
				}

				// The first pass uses the item as given; the second re-reads it so a file URL
				// updated by redownloadItem is used.
				TimelineItem refreshed = (count > 0) ? dbAdapter.getItem(itemID) : null;
				String file = (refreshed != null) ? refreshed.getFile() : item.getFile();
				// With no remote URL there is nothing to fetch, so the item is cleared from the
				// in-flight set and its state reset before returning.
				if (file == null) {
					Trace.d(TAG, "No remote file " + item);
					dbAdapter.updateState(0, item.getItemID());
					downloadingUriSet.remove(itemID);
					return;
				}

				File localFile = new File(localPath);
				if (forceDownload || !localFile.exists()) {
					Trace.d(TAG, "Downloading " + item.getEventType() + ", " + itemID + ", " + file);

					boolean err = false;
					URL url;
					// Starts at 1 so the first progress broadcast never carries a zero total
					// before the real length is known.
					int length = 1;

					InputStream is = null;
					FileOutputStream os = null;

					try {
						url = new URL(file);
						URLConnection conn = url.openConnection();
						conn.connect();
						length = conn.getContentLength();

						// The item is set to state 4 and an ITEM_UPDATED broadcast is sent so
						// listeners re-read it before any bytes arrive.
						dbAdapter.updateState(4, item.getItemID());
						Intent metaIntent = new Intent();
						metaIntent.setAction("com.mivefen.juliet.item_updates");
						metaIntent.putExtra("action", JulietConfig.ITEM_UPDATED);
						metaIntent.putExtra("itemID", item.getItemID());
						manager = LocalBroadcastManager.getInstance(ctx);
						manager.sendBroadcast(metaIntent);

						Intent progressIntent = new Intent();
						progressIntent.setAction("com.mivefen.juliet.progress_updates");
						progressIntent.putExtra("action", JulietConfig.DOWNLOAD_PROGRESS);
						progressIntent.putExtra("itemID", itemID);
						progressIntent.putExtra("current", 1);
						progressIntent.putExtra("total", length);

						is = (InputStream) conn.getContent();
						os = new FileOutputStream(localFile);
						byte buffer[] = new byte[1024];
						int read;

						int total = 0;
						int prev = 0;
						// Progress is broadcast about every 5% of the content length: for 100000
						// bytes, tolerance is 5000, so a broadcast follows each time more than
						// 5000 new bytes have been written. When the server sends no length (-1),
						// the integer division gives 0, so every read triggers a broadcast.
						int tolerance = length / 20;

						while ((read = is.read(buffer)) > 0) {
							total += read;
							prev += read;
							os.write(buffer, 0, read);
							if (prev > tolerance) {
								prev = 0;
								progressIntent.putExtra("current", total);
								progressIntent.putExtra("total", length);
								// The stream is flushed before each progress broadcast, so the
								// bytes it reports are already in the file.
								os.flush();
								manager.sendBroadcast(progressIntent);
							}
						}
						os.flush();
						succeeded = true;

						if (isVideo) {
							//Generate thumb
							String thumbPath = localPath + "thumb";
							File thumbFile = new File(thumbPath);
							if (!thumbFile.exists()) {
								try {
									if (localFile.exists()) {
										String videoPath = localPath;
										File externalVideoPath = null;
										// The video is copied to the external files directory
										// once, the thumbnail is made from that copy, and the copy
										// is deleted after the thumbnail is saved. If no thumbnail
										// can be made, the copy stays.
										if (cacheDirFolder != null) {
											videoPath = cacheDirFolder.getAbsolutePath() + File.separator + itemID;
											if (isVideo) {
												videoPath += ".mp4";
											}
											externalVideoPath = new File(videoPath);
											if (!externalVideoPath.exists()) {
												FileChannel src = null;
												FileChannel dst = null;
												try {
													src = new FileInputStream(localFile).getChannel();
													dst = new FileOutputStream(externalVideoPath).getChannel();
													src.transferTo(0, src.size(), dst);
												} finally {
													if (src != null) {
														src.close();
													}
													if (dst != null) {
														dst.close();
													}
												}
											}
										}

										// MINI_KIND asks for the smaller of the platform's two
										// standard thumbnail sizes; null means the frame could not
										// be read, which is logged and skips writing.
										Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
										if (thumb != null) {
											FileOutputStream out = null;
											try {
												out = new FileOutputStream(thumbPath);
												// PNG ignores the quality argument, so 100 has no
												// effect on the output.
												thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
												out.flush();
											} finally {
												if (out != null) {
													out.close();
												}
											}
											if (externalVideoPath != null) {
												externalVideoPath.delete();
											}
										} else {
											Trace.d(TAG, "Could not create thumb");
										}
									}
								} catch (IOException e) {
									// Thumbnail failures are caught here so they do not undo a
									// finished video download; the item still counts as succeeded.
									e.printStackTrace();
								}
							}
						}

						// Back to state 0 with another ITEM_UPDATED broadcast; the same Intent
						// object is reused and its extras already hold these values.
						dbAdapter.updateState(0, item.getItemID());

						metaIntent.setAction("com.mivefen.juliet.item_updates");
						metaIntent.putExtra("action", JulietConfig.ITEM_UPDATED);
						metaIntent.putExtra("itemID", item.getItemID());
						manager.sendBroadcast(metaIntent);
						// Leaving the loop after success prevents the second pass from downloading
						// again.
						break;
					} catch (Exception e) {
						// Any failure in the fetch, including a bad URL or a stream error, resets
						// the state to 0 and marks the pass as failed so a new URL is requested.
						err = true;
						Trace.w(TAG, e.toString());
						dbAdapter.updateState(0, item.getItemID());
					} finally {
						try { is.close(); } catch (Exception e) {}
						try { os.close(); } catch (Exception e) {}
					}

					if (err) {
						redownloadItem(ctx, itemID);
					}
				} else {
					// The file is already present and not forced, so only the state is reset; the
					// loop then runs its second pass, which takes this same branch.
					dbAdapter.updateState(0, item.getItemID());
				}
			} else {
				Trace.d(TAG, "No folder");
				dbAdapter.updateState(0, item.getItemID());
				downloadingUriSet.remove(itemID);
				return;
			}
		}

		downloadingUriSet.remove(itemID);

		// Only a completed download refreshes the notification; skipped or failed items do not.
		if (succeeded) {
			Trace.d(TAG, "Done downloading " + itemID);
			updateNotification(ctx, item);
		}

	}

	/**
	 * Asks the server for the item's event and, if the reply is an array with exactly one object
	 * containing "file", stores that URL for the item. Every error is logged and swallowed, so the
	 * caller's loop always goes on to its next pass.
	 */
	private static void redownloadItem(final Context ctx, final String itemID) {
		final JulietDBAdapter dbAdapter = JulietDBAdapter.GetInstance(ctx);
		try {
			Trace.d(TAG, "Redownloading " + itemID);
			final JulietResponse response = Romeo.getInstance(ctx).event(itemID);
			if (response.didSucceed()) {
				final JSONArray data = (JSONArray)response.getData();
				if (data != null && data.length() == 1) {
					try {
						JSONObject obj = data.getJSONObject(0);
						if (obj.has("file")) {
							dbAdapter.updateFile(obj.getString("file"), itemID);
						} else {
							Trace.d(TAG, "Event response does not have a file");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Trace.d(TAG, "Something is wrong with the event response.");
				}
			} else {
				Trace.d(TAG, "Item not found WHAT?????");
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a background thread because Picasso.get() blocks. Audio items update the audio
	 * notification with the file URI; location, image and video items load their image or
	 * thumbnail, at most 500 by 500, and update the image notification. Other types do nothing.
	 */
	private static void updateNotification(final Context ctx, final TimelineItem item) {
		if (item != null) {
			GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
				@Override
				public void run() {
					String id = item.getItemID();
					String type = item.getEventType();
					String subType = item.getMediaType();
					if (type.equalsIgnoreCase("media") && subType.equalsIgnoreCase("audio")) {
						String uri = MediaHelper.getFileUriForItemId(ctx, id, AUDIO);
						JulietNotificationManager.updateAudioNotification(ctx, item.getItemID(), uri, false);
					} else if (type.equalsIgnoreCase("location") || (type.equalsIgnoreCase("media") && (subType.equalsIgnoreCase("video") || subType.equalsIgnoreCase("image")))) {
						boolean isVideo = (type.equalsIgnoreCase("media") && subType.equalsIgnoreCase("video"));
						int fileType = (isVideo) ? VIDEO_THUMB : IMAGE;
						String uri = MediaHelper.getFileUriForItemId(ctx, id, fileType);
						Bitmap image = null;
						try {
							image = Picasso.with(ctx).load(uri).resize(500, 500, true).get();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (image != null) {
							int width = image.getWidth();
							int height = image.getHeight();
							Bitmap.Config config = image.getConfig();
							if(config == null) {
								config = Bitmap.Config.RGB_565;
							}

							// The image is drawn onto a white bitmap of the same size and config,
							// so transparent areas appear white in the notification; RGB_565 is
							// used when the source reports no config.
							Bitmap newImage = Bitmap.createBitmap(width, height, config);
							if (newImage != null){
								newImage.eraseColor(Color.WHITE);
								Canvas canvas = new Canvas(newImage);
								canvas.drawBitmap(image, 0f, 0f, null);
								int textureInt = image.hashCode();
								int textureInt2 = newImage.hashCode();
								// The source is recycled only when the copy is a different object,
								// so the bitmap passed on is never the recycled one.
								if (textureInt != textureInt2) {
									if (!image.isRecycled()) {
										image.recycle();
									}
								}
							} else {
								newImage = image;
							}

							// Secret items never get an image notification.
							if (newImage != null && !item.isSecret()) {
								JulietNotificationManager.updateImageNotification(ctx, item, newImage);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Abstract class rather than interface so callers need only implement onSuccess; onError does
	 * nothing unless overridden.
	 */
	public static abstract class DownloadListener {
		public abstract void onSuccess(String uri);
		public void onError(Exception e) {}
	}

	/**
	 * Deletes every regular file directly in the private files directory, which covers downloaded
	 * items, thumbnails and profile pictures, but not subfolders such as stickers.
	 */
	public static void deleteAllUserMedia(Context ctx) {
		File[] downloadedFiles = ctx.getFilesDir().listFiles();
		for(int x = 0; x < downloadedFiles.length; x++){
			if(downloadedFiles[x].isFile()){
				downloadedFiles[x].delete();
			}
		}
	}

	public static void deleteProfilePhoto(Context context, User user) {

		// Clears Picasso's memory cache so the removed picture is not still shown from a cached
		// bitmap.
		Picasso.with(context).clearCache();

		String localUri = getFileUriForUserProfilePicture(context, user.getUserID());
		new File(localUri.substring(7)).delete();
	}

	/**
	 * Downloads the user's photo to its local path via downloadToFile, then on success prefetches
	 * a 100-pixel circle crop and broadcasts USER_PICTURE_UPDATED so screens reload it.
	 */
	public static void refreshProfilePhoto(final Context context, User user, boolean forceDownload) {
		String remoteUri = user.getPhotoURL();
		String localUri = getFileUriForUserProfilePicture(context, user.getUserID());

		MediaHelper.downloadToFile(context, localUri, remoteUri, forceDownload, new MediaHelper.DownloadListener() {
			@Override
			public void onSuccess(String uri) {
				Picasso.with(context).clearCache();
				// The fixed key "profileCircle" names this transformation in Picasso's cache key,
				// which also includes the URI, so the same source with another transform is cached
				// apart.
				Picasso.with(context).load(uri).transform(new Transformation() {
					@Override
					public Bitmap transform(Bitmap source) {
						Bitmap newBitmap = JulietUtilities.getLargestCircleBitmap(source, 100);
						// The source is recycled here, so the circle helper must return a new
						// bitmap rather than the source itself.
						source.recycle();
						return newBitmap;
					}

					@Override
					public String key() {
						return "profileCircle";
					}
				}).fetch();

				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mivefen.juliet.action.USER_PICTURE_UPDATED"));
			}
		});
	}

	/**
	 * Exports an item's downloaded image as a PNG into Pictures/Couple and returns whether the
	 * file was written.
	 */
	public static boolean saveImageToGallery(Context ctx, String itemID) {
		boolean saved = false;
		File folder = ctx.getFilesDir();
		if (folder != null) {
			JulietDBAdapter dbAdapter = JulietDBAdapter.GetInstance(ctx);
			TimelineItem item = dbAdapter.getItem(itemID);

			File imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (imagePath != null) {
				File newFolder = new File(imagePath, "Couple");
				if (!newFolder.exists()) {
					newFolder.mkdirs();
				}
				int i = 1;
				User user = User.GetInstance(ctx);
				String userName = user.getName();
				// The file is named after whoever sent the item: the current user's name if they
				// are the sender, otherwise the other person's name.
				if(!(user.getUserID()).equalsIgnoreCase(item.getFrom())) {
					userName = user.getOther().getName();
				}

				String fileStart = "IMG_" + userName + "_";
				// Finds the first free number: if IMG_Ann_1.png and IMG_Ann_2.png exist, the loop
				// stops at IMG_Ann_3.png and writes there, then breaks.
				while (true) {
					File file = new File(newFolder, fileStart + (i++) + ".png");
					if (!file.exists()) {
						String fullImagePath = file.getAbsolutePath();

						DisplayMetrics metrics = new DisplayMetrics();
						WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
						Display display = windowManager.getDefaultDisplay();
						display.getMetrics(metrics);

						Bitmap newBitmap = null;

						try {
							newBitmap = Picasso.with(ctx).load(MediaHelper.getFileUriForItemId(ctx, item.getItemID(), MediaHelper.IMAGE)).skipMemoryCache().get();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (newBitmap == null) {
							return false;
						}

						int w = newBitmap.getWidth();
						int h = newBitmap.getHeight();

						// The image is flattened onto an opaque white RGB_565 bitmap, so
						// transparent pixels become white in the saved file.
						Bitmap bw = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
						if (bw == null) {
							if (!newBitmap.isRecycled()) {
								newBitmap.recycle();
							}
							return false;
						}
						bw.eraseColor(Color.WHITE);
						Canvas canvas = new Canvas(bw);
						canvas.drawBitmap(newBitmap, 0f, 0f, null);

						Trace.d(TAG, "Writing file to " + fullImagePath);
						if (JulietUtilities.writeBitmapToFile(ctx, bw, fullImagePath) != null) {
							String fullPicturesScanPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
							String fullImagescanPath = "file://" + fullImagePath;
							String imageRemovePath = "file://" + fullPicturesScanPath;
							// The scan broadcast asks the media scanner to index the new file so
							// galleries show it.
							ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fullImagescanPath)));
							ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(imageRemovePath)));
							saved = true;
						}

						if (!newBitmap.isRecycled()) {
							newBitmap.recycle();
						}

						if (!bw.isRecycled()) {
							bw.recycle();
						}
						break;
					}
				}

			}
			Trace.d(TAG, "The path is " + imagePath);
		}
		return saved;
	}

	/**
	 * Copies the downloaded <id>.mp4 into Movies/Couple as VIDEO_<name>_<n>.mp4, numbering like
	 * saveImageToGallery but always with the current user's name; true only if the copy succeeds.
	 */
	public static boolean saveVideoToGallery(Context ctx, String itemID) {
		boolean saved = false;
		File folder = ctx.getFilesDir();
		if (folder != null) {
			File fullSizeVideo = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + itemID + ".mp4");

			File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			if (moviesDir != null) {
				File newFolder = new File(moviesDir, "Couple");
				if (!newFolder.exists()) {
					newFolder.mkdirs();
				}
				int i = 1;
				User user = User.GetInstance(ctx);
				String userName = user.getName();
				String fileStart = "VIDEO_" + userName + "_";
				while (true) {
					File file = new File(newFolder, fileStart + (i++) + ".mp4");
					if (!file.exists()) {
						String fullImagePath = file.getAbsolutePath();
						if(fullImagePath != null) {
							try {
								JulietUtilities.copyFile(fullSizeVideo.getAbsolutePath(), fullImagePath);
								String fullMoviesScanPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
								String fullImagescanPath = "file://" + fullImagePath;
								String imageRemovePath = "file://" + fullMoviesScanPath;
								ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fullImagescanPath)));
								ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(imageRemovePath)));
								saved = true;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}

			}
			Trace.d(TAG, "The path is " + moviesDir);
		}
		return saved;
	}

	/**
	 * Copies the extensionless audio file <id> into Music/Couple as AUDIO_<name>_<n>.mp4, using
	 * the current user's name and the same numbering as the other save methods.
	 */
	public static boolean saveAudioToMusic(Context ctx, String itemID) {
		boolean saved = false;
		File folder = ctx.getFilesDir();
		if (folder != null) {
			File audioFile = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + itemID);

			File audioPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			if (audioPath != null) {
				File newFolder = new File(audioPath, "Couple");
				if (!newFolder.exists()) {
					newFolder.mkdirs();
				}
				int i = 1;
				User user = User.GetInstance(ctx);
				String userName = user.getName();
				String fileStart = "AUDIO_" + userName + "_";
				while (true) {
					File file = new File(newFolder, fileStart + (i++) + ".mp4");
					if (!file.exists()) {
						String fullAudioPath = file.getAbsolutePath();
						if(fullAudioPath != null) {
							try {
								JulietUtilities.copyFile(audioFile.getAbsolutePath(), fullAudioPath);
								String fullMusicScanPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
								String fullImagescanPath = "file://" + fullAudioPath;
								String imageRemovePath = "file://" + fullMusicScanPath;
								ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fullImagescanPath)));
								ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(imageRemovePath)));
								saved = true;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}

			}
			Trace.d(TAG, "The path is " + audioPath);
		}
		return saved;
	}
}
