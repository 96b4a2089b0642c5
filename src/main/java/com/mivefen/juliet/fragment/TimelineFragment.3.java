package com.mivefen.juliet.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.JulietTimelineDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietAudioManager;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.view.SecretView;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;

/**
 * Timeline screen. It owns the text input, the action-menu strip, the wallet panel and the
 * secret-item overlay, and forwards media pickers to the delegate.
 */
public class TimelineFragment extends BaseFragment implements JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate, 
													AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate, ActionSheetFragment.ActionSheetFragmentDelegate, TutorialSelfieFragment.TutorialSelfieFragmentDelegate, 
													TutorialStickerFragment.TutorialStickerFragmentDelegate, TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {
	
	private User user;
	private Romeo romeo;
	private Database database;
	private WalletView wallet;
	private SecretView secretView;
	private ListView timelineList;
	private EditText textEdit;
	private ImageView plusImage;
	private HorizontalScrollView actionMenu;
	private String tempImagePath;
	private WalletScroller walletScroller;
	private TimelineAdapter timelineAdapter;
	
	/**
	 * These flags drive the show and hide transitions. Set them only through the show, hide and
	 * toggle methods.
	 */
	boolean _isactionMenuShowing = false;
	boolean _isWalletShowing = false;
	private JulietTimelineDelegate delegate;
	private int walletHeight;
	private int walletMinOffset;
	
	private Handler secretHandler;
	public boolean preventSecretViewing;
	
	/**
	 * Maps an itemId to the time in milliseconds when a received secret item was first opened. It
	 * is created lazily.
	 */
	private HashMap<String, Long> secretViewTimerMap;
	
	public void prepareAdditionMenu() {
		// Builds 8 buttons, each 70dp wide with 5dp padding. At density 2 that is 140px with 10px
		// padding. The index order in the switch fixes the order of the icons.
		int menuWidth = (int) (70 * getSupportActivity().getResources().getDisplayMetrics().density);
		int padding = 0;
		LinearLayout scrollLayout = new LinearLayout(getSupportActivity());
		scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menuWidth, RelativeLayout.LayoutParams.FILL_PARENT);
		
		ImageView imageView;
		
		for (int i = 0; i < 8; i++) {
			imageView = new ImageView(getSupportActivity());
			
			padding = (int) (5 * getSupportActivity().getResources().getDisplayMetrics().density);
			imageView.setPadding(padding, padding, padding, padding);
			
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(menuWidth, RelativeLayout.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(params2);
			
			switch (i) {
			case 0:
				imageView.setImageResource(R.drawable.additional_menu_photo);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectPhoto(false);
					}
				});
				break;
			case 1:
				imageView.setImageResource(R.drawable.additional_menu_audio);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectAudio();
					}
				});
				break;
			case 2:
				imageView.setImageResource(R.drawable.additional_menu_location);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectLocation();
					}
				});
				break;
			
			case 3:
				imageView.setImageResource(R.drawable.additional_menu_sketch);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectSketch();
					}
				});
				break;
			case 4:
				imageView.setImageResource(R.drawable.additional_menu_nudge);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectNudge();
					}
				});
				break;
			case 5:
				imageView.setImageResource(R.drawable.additional_menu_thumbkiss);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectThumbkiss();
					}
				});
				break;
			
			case 6:
				imageView.setImageResource(R.drawable.additional_menu_video);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectVideo();
					}
				});
				break;
			case 7:
				imageView.setImageResource(R.drawable.additional_menu_live_sketching);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectLiveSketch();
					}
				});
				break;
			
			}
			
			scrollLayout.addView(imageView);
		}
		
		// HorizontalScrollView accepts only one child, so call this only once per actionMenu.
		actionMenu.addView(scrollLayout);
	}
	
	public void showWallet() {
		if (isKeyboardShowing()) {
			hideKeyboard();
		}
		// Change the offset to show the wallet.
		walletScroller.scrollTo(walletHeight, false);
		// onOpen fires only on the hidden-to-shown transition. Repeated calls just re-scroll.
		if (!_isWalletShowing) { // First time showing, so let the wallet know.
			wallet.onOpen();
		}
		_isWalletShowing = true;
	}
	
	public void hideWallet(boolean justnow) {
		// Change the offset to hide the wallet
		walletScroller.scrollTo(walletMinOffset, justnow);
		// onClose fires only on the shown-to-hidden transition. justnow is passed through to the
		// scroller.
		if (_isWalletShowing) { // The wallet is showing, so let the wallet know
			wallet.onClose();
		}
		_isWalletShowing = false;
	}
	
	public void toggleWallet() {
		if (_isWalletShowing) {
			hideWallet(false);
		} else {
			showWallet();
		}
	}
	
	public void showActionMenu() {
		if (!_isactionMenuShowing) {
			if (delegate != null) {
				delegate.timelineDidOpenActionMenu();
			}
			
			// Rotates the plus icon 45° about its centre. Fill-after keeps it rotated until
			// hideActionMenu rotates it back.
			RotateAnimation r = new RotateAnimation(0.0f, 45.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			r.setDuration((long) 200);
			r.setFillEnabled(true);
			r.setFillAfter(true);
			
			plusImage.startAnimation(r);
			
			actionMenu.setVisibility(View.VISIBLE);
			
			// The strip jumps to offset 1000 and then smooth-scrolls to 0, so the icons slide in
			// from the right.
			actionMenu.scrollTo(1000, 0);
			actionMenu.smoothScrollTo(0, 0);
			_isactionMenuShowing = true;
			
			// The wallet's current state is reapplied after its bottom changes, so its offset
			// follows the new bottom. The _isWalletShowing flag stops a second onOpen or onClose
			// call.
			wallet.adjustBottom(true);
			
			if (_isWalletShowing) {
				showWallet();
			} else {
				hideWallet(true);
			}
		}
	}
	
	public void hideActionMenu() {
		if (_isactionMenuShowing) {
			RotateAnimation r = new RotateAnimation(45.0f, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			r.setDuration((long) 200);
			r.setFillEnabled(true);
			r.setFillAfter(true);
			
			plusImage.startAnimation(r);
			
			// INVISIBLE keeps the strip's layout space. The offset reset matches the one used when
			// showing.
			actionMenu.setVisibility(View.INVISIBLE);
			actionMenu.scrollTo(1000, 0);
			_isactionMenuShowing = false;
			
			wallet.adjustBottom(false);
			
			if (_isWalletShowing) {
				showWallet();
			} else {
				hideWallet(true);
			}
		}
	}
	
	public void toggleActionMenu() {
		if (_isactionMenuShowing) {
			hideActionMenu();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Opened", "No");
			// Logs the state the menu is switched to.
			Analytics.logEvent("TIMELINE_ACTION_MENU_BUTTON", params);
		} else {
			showActionMenu();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Opened", "Yes");
			Analytics.logEvent("TIMELINE_ACTION_MENU_BUTTON", params);
		}
		
	}
	
	public void handlePhotoWithPath(final String itemId, final String path, final boolean secret, final int timeLimit, final int width,
			final int height, final String meta, final String format) {
		// Nothing happens unless the user is logged in and paired. A null itemId shows the upload
		// error dialog instead.
		if (user.isLoggedIn() && user.isPaired()) {
			if (itemId != null) {
				Trace.d("TimelineFragment", "The selected image path is " + itemId);
				
				// do processing stuff with the image in the background,
				// default type
				GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
					
					@Override
					public void run() {
						try {
							TimelineItem item = new TimelineItem();
							item.itemId = itemId;
							item.eventType = "media";
							item.mediaType = "image";
							item.mediaWidth = width;
							item.mediaHeight = height;
							item.isSecret = secret;
							// -2 maps to state 3 and -1 maps to state 4, which hideSecretView
							// expires on the first close. Any other value is seconds, for example
							// 10 becomes secretExpiration 10000.
							if (timeLimit == -2) {
								item.secretExpirationState = 3;
							} else if (timeLimit == -1) {
								item.secretExpirationState = 4;
							} else {
								item.secretExpirationState = 0;
								item.secretExpiration = timeLimit * 1000; // turn to
																			// milliseconds
							}
							item.from = user.userID;
							item.file = path;
							item.timestamp = System.currentTimeMillis();
							item.state = 3;
							item.text = meta;
							
							// Inserts or updates by itemId, so calling this again with the same id
							// rewrites the row instead of duplicating it.
							TimelineItem currentItem = database.getTimelineItem(itemId);
							if (currentItem == null) {
								database.insertTimelineItem(item);
							} else {
								database.updateTimelineItem(item);
							}
							
							updateTimeline(true);
							
							Trace.d("TimelineFragment", "Sending picture... " + itemId);
							
							Bundle bundle = new Bundle();
							bundle.putString("format", format);
							
							GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(item, bundle));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				AlertDialog.Builder failBuilder = new AlertDialog.Builder(getSupportActivity());
				failBuilder.setTitle(R.string.photo);
				failBuilder.setMessage(R.string.photo_upload_error);
				failBuilder.setPositiveButton(R.string.ok, null);
				AlertDialog dialog = failBuilder.create();
				dialog.show();
			}
		}
	}
	
	public void showSecretView(TimelineItem itemToLoad) {
		// This is a one-shot guard armed by hideSecretView. It consumes a single show request and
		// returns without showing.
		if (preventSecretViewing) {
			preventSecretViewing = false;
			return;
		}
		
		// The view is shown only for items with a nonzero expiration state or remaining time left,
		// and never while it is already up.
		if (!secretView.isShowing() && (itemToLoad.secretExpirationState != 0 || itemToLoad.secretExpiration > 0)) {
			// Layout params for placing the secret view over the activity
			WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			p.gravity = Gravity.TOP;
			p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
			p.token = secretView.getWindowToken();
			
			// Add the view to the window manager
			WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			
			mWindowManager.addView(secretView, p);
			
			// Tell the view to show the item in secret mode
			secretView.show(itemToLoad);
			
			if (secretViewTimerMap == null)
				secretViewTimerMap = new HashMap<String, Long>();
			
			Trace.d("TimelineFragment", "Secret View Timer Map size " + secretViewTimerMap.size());
			
			long dismissAmount = 0;
			// The timer starts only for received items in state 0 on their first open. The map
			// keeps the first view time, so reopening the same item posts no second
			// SecretRunnable.
			if (!itemToLoad.from.equalsIgnoreCase(user.userID) && itemToLoad.secretExpirationState == 0) {
				dismissAmount = (secretViewTimerMap.containsKey(itemToLoad.itemId) ? secretViewTimerMap.get(itemToLoad.itemId) : 0);
				if (dismissAmount == 0) {
					secretHandler.postDelayed(new SecretRunnable(itemToLoad), 200);
					secretViewTimerMap.put(itemToLoad.itemId, System.currentTimeMillis());
				}
			}
		}
	}
	
	public void hideSecretView(TimelineItem item) {
		// This is set on every call, even when nothing is hidden, so the next showSecretView call
		// is swallowed once and clears the flag again.
		preventSecretViewing = true;
		if (secretView.isShowing() && secretView.getItem() != null) {
			// A null item hides whatever is showing; a non-null item hides the view only if it is
			// the one displayed.
			if (item != null && secretView.getItem().itemId.equals(item.itemId) || item == null) {
				// Hide the secret view
				secretView.hide();
				
				// Remove the secret view from the window manager
				WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				mWindowManager.removeView(secretView);
			}
		}
		
		if (secretViewTimerMap == null)
			secretViewTimerMap = new HashMap<String, Long>();
		
		// Only items received from the partner expire on close. State 4 expires on the first
		// close. State 0 expires once its remaining time has run out to zero or below. Both drop
		// the item's timer entry.
		if (item != null && !item.from.equalsIgnoreCase(user.userID)) {
			if (item.secretExpirationState == 4) {
				secretViewTimerMap.remove(item.itemId);
				expireItem(item);
			}
			if (item.secretExpirationState == 0 && item.secretExpiration <= 0) {
				secretViewTimerMap.remove(item.itemId);
				expireItem(item);
			}
		}
	}
	
	public void expireItem(final TimelineItem item) {
		// Mark the item as expired locally before telling the server
		long expireTS = new Date().getTime() / 1000;
		database.updateSecretExpirationState(2, item.itemId);
		database.updateExpired(expireTS, item.itemId);
		updateTimeline(false);
		
		GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
			
			@Override
			public void run() {
				boolean expired = false;
				
				JulietResponse response = romeo.expireEvent(item.itemId);
				// State 1 and file deletion happen only after the server confirms.
				if (response.didSucceed()) {
					database.updateSecretExpirationState(1, item.itemId);
					expired = true;
				}
				
				if (expired) {
					// remove the cached media files
					String baseFolderPath = getSupportActivity().getFilesDir() + File.separator + item.itemId;
					String baseFolderVideoPath = baseFolderPath + ".mp4";
					String baseFolderVideoPathThumbPath = baseFolderVideoPath + "thumb";
					File deletedFile = new File(baseFolderPath);
					File deletedVideoFile = new File(baseFolderVideoPath);
					File deletedThumbVideoFile = new File(baseFolderVideoPathThumbPath);
					
					if (deletedFile.exists()) {
						deletedFile.delete();
					}
					if (deletedVideoFile.exists()) {
						deletedVideoFile.delete();
					}
					if (deletedThumbVideoFile.exists()) {
						deletedThumbVideoFile.delete();
					}
				}
			}
		});
	}
	
	public void setDelegate(JulietTimelineDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void textPressed(String text) {
		
		// user and database are fetched lazily here, unlike didSelectNudge, which expects both to
		// be set already.
		if (user == null) {
			user = User.getInstance(getSupportActivity());
		}
		if (user.isLoggedIn() && user.isPaired()) {
			hideActionMenu();
			text = text.trim();
			// Text that is empty after trimming is ignored, and the input is left as it is.
			if (text != null && !text.equalsIgnoreCase("")) {
				if (database == null)
					database = Database.getInstance(getSupportActivity());
				
				// The new id is derived from the last stored item id.
				String lastItemID = database.getTimelineLastItemId();
				String genItemID = JulietUtilities.getGeneratedItemID(lastItemID);
				
				TimelineItem item = new TimelineItem();
				item.itemId = genItemID;
				item.eventType = "text";
				item.text = text;
				item.from = user.userID;
				item.timestamp = System.currentTimeMillis();
				item.state = 3;
				
				// The item appears in the list with state 3 before the background send runs.
				timelineAdapter.addItem(item);
				timelineAdapter.notifyDataSetChanged();
				
				GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(item, null));
				
				textEdit.setText("");
			}
		}
	}
	
	public void didSelectPhoto(boolean tutorial) {
		hideActionMenu();
		Trace.d("TimelineFragment", "Photo pressed.");
		if (delegate != null) {
			Intent i = new Intent();
			i.putExtra("pictureShowTutorial", tutorial);
			delegate.timelineDidSelectPhoto(i, 1);
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_PHOTO");
	}
	
	public void didSelectVideo() {
		hideActionMenu();
		boolean hasCamera = true;
		
		PackageManager pm = getSupportActivity().getPackageManager();
		
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			hasCamera = false;
		}
		
		if (hasCamera) {
			final CharSequence[] items = { getSupportActivity().getResources().getString(R.string.select_from_gallery),
					getSupportActivity().getResources().getString(R.string.timeline_video_option_camera) };
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
			builder.setTitle(R.string.video);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Index 0 is the gallery and index 1 is the camera, matching the order of
					// items.
					if (item == 0) {
						///////gallery
						Intent intent = new Intent();
						intent.setType("video/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						
						if (delegate != null) {
							delegate.timelineDidSelectVideoGallery(
									Intent.createChooser(intent, getSupportActivity().getResources().getString(R.string.video)),
									5);
						}
					} else if (item == 1) {
						///////Camera
						Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						
						// This is 16777216 bytes. The L suffix makes the extra a long.
						intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 16L); // 16MB
						// The camera writes to this fixed file in the external files directory.
						// The path is kept in tempImagePath.
						tempImagePath = getSupportActivity().getExternalFilesDir(null).getAbsolutePath()
								+ File.separator
								+ "tempVideo.mp4";
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempImagePath)));
						if (delegate != null) {
							delegate.timelineDidSelectVideoCamera(intent, 4);
						}
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			///////just gallery, because no camera
			Intent intent = new Intent();
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			
			if (delegate != null) {
				delegate.timelineDidSelectVideoGallery(
						Intent.createChooser(intent, getSupportActivity().getResources().getString(R.string.video)),
						5);
			}
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_VIDEO");
	}
	
	public void didSelectAudio() {
		hideActionMenu();
		hideKeyboard();
		
		JulietAudioManager.reset();
		
		timelineList.requestFocus();
		// Posted, so the audio input opens on a later pass after the menu and keyboard are hidden
		// and the list has focus.
		timelineList.post(new Runnable() {
			
			@Override
			public void run() {
				showAudioInput();
			}
		});
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_AUDIO");
	}
	
	public void didSelectSketch() {
		hideActionMenu();
		
		if (delegate != null) {
			delegate.timelineDidSelectSketch(new Intent(), 2);
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_SKETCH");
	}
	
	public void didSelectNudge() {
		hideActionMenu();
		
		// The nudge is shown and scrolled into view before the background send starts.
		String lastItemID = database.getTimelineLastItemId();
		String genItemID = JulietUtilities.getGeneratedItemID(lastItemID);
		TimelineItem item = new TimelineItem();
		item.itemId = genItemID;
		item.eventType = "nudge";
		item.from = user.userID;
		item.timestamp = System.currentTimeMillis();
		item.state = 3;
		
		timelineAdapter.addItem(item);
		timelineAdapter.notifyDataSetChanged();
		
		if (timelineList != null) {
			scrollToBottom();
		}
		
		GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(item, null));
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_NUDGE");
	}
	
	public void didSelectThumbkiss() {
		hideActionMenu();
		
		if (delegate != null) {
			delegate.timelineDidSelectThumbkiss(new Intent());
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_THUMBKISS");
	}
	
	public void didSelectLocation() {
		hideActionMenu();
		hideKeyboard();
		
		Intent i = new Intent();
		// Placeholder coordinates
		i.putExtra("lat", (float) 100.0f);
		i.putExtra("long", (float) 100.0f);
		if (delegate != null) {
			delegate.timelineDidSelectLocation(i, 8);
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_LOCATION");
	}
	
	public void didSelectLiveSketch() {
		hideActionMenu();
		if (delegate != null) {
			delegate.timelineDidSelectLiveSketch(new Intent(), 2);
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_LIVESKETCH");
	}
	
}
