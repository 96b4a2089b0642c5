/*
 * Shows a bottom action sheet for the timeline items named in the "itemIDs" argument and offers
 * sharing, saving, deleting, copying, and profile or wallet photo changes for them. onCreateView
 * loads the items from the Database into the shared items list. It then wires a listener to each
 * row and picks which rows to show from the single item's event and media type. Most row actions
 * run only when exactly one item was found. Every action path ends in onBackPressed, which pops
 * the sheet and reports actionSheetFragmentDidCancel, and the matching delegate callback then
 * tells the host what happened.
 */
package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.camera.PictureDescriptor;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietAudioManager;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.FacebookManager;
import com.mivefen.juliet.external.InstagramManager;
import com.mivefen.juliet.view.FacebookPostDialog;
import com.mivefen.juliet.view.TwitterPostDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ActionSheetFragment extends BaseFragment implements TwitterPostDialog.TwitterPostDelegate, FacebookPostDialog.FacebookPostDelegate {

	/**
	 * Root dimming layer and sliding panel; onCreateAnimation fades the first and moves the
	 * second, so onCreateView must set both before any transition runs.
	 */
	private View background;
	private View content;
	
	/**
	 * Filled once in onCreateView and never replaced: the same list object is handed to
	 * DeleteListener and read by every row listener.
	 */
	private ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
	
	private RelativeLayout twitterLayout;
	private RelativeLayout facebookLayout;
	private RelativeLayout instagramLayout;
	
	private RelativeLayout saveLayout;
	private RelativeLayout deleteLayout;
	private RelativeLayout copyLayout;
	private RelativeLayout profileLayout;
	private RelativeLayout walletLayout;
	
	private FrameLayout helpLayout;
	private ImageView help;
	private View titleDivider;
	
	private ActionSheetFragmentDelegate delegate;
	
	private FrameLayout topMenu;
	
    private TextView title;
    
	/**
	 * Request codes for the camera launches; onActivityResult compares against them to pick the
	 * profile or the wallet branch, so the two must stay distinct.
	 */
	private static final int PROFILE_CHANGE = 101;
	private static final int WALLET_CHANGE = 102;

	/**
	 * onActivityResult forwards results to it only when it is non-null.
	 */
	private FacebookManager facebookManager = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		boolean multiple = false;
		
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			
			ArrayList<String> itemIDs = bundle.getStringArrayList("itemIDs");
			
			if (itemIDs != null) {
				
				// Counted from the IDs passed, before the lookups. For example, two IDs with one
				// missing from the database give one item but multiple true. No type-specific rows
				// are then shown, yet single-item actions still run because items.size() is 1.
				multiple = (itemIDs != null && itemIDs.size() > 1);
				Database database = Database.getInstance(getSupportActivity());
				
				// Cleared before refilling so a second onCreateView on the same instance does not
				// append duplicate items.
				items.clear();
				
				for (int i=0; i < itemIDs.size(); i++) {
					
					TimelineItem item = database.getTimelineItem(itemIDs.get(i));
					
					// IDs with no database row are skipped silently.
					if (item != null) {
						items.add(item);
					}
					
				}
				
			}
			
		}
		
		// With nothing to act on, the sheet pops itself and returns no view.
		if (items == null || items.size() == 0) {
			
			onBackPressed();
			return null;
		}
		
		View view = inflater.inflate(R.layout.action_sheet, container, false);
		// A press on the root outside the panel dismisses the sheet; returning true for
		// ACTION_DOWN claims the gesture.
		view.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				boolean didHandle = false;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					onBackPressed();
					
					didHandle = true;
				}
				
				return didHandle;
			}
			
		});
		
		background = view.findViewById(R.id.background);
		
		content = view.findViewById(R.id.content);
		// The panel's no-op click listener consumes taps inside it so they do not fall through to
		// the root's dismiss handler, and disabling sound effects keeps those swallowed taps
		// silent.
		content.setSoundEffectsEnabled(false);
		content.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				// Ignore
			}
		});
		
		help = (ImageView)view.findViewById(R.id.help);
		facebookLayout = (RelativeLayout)view.findViewById(R.id.facebookLayout);
		twitterLayout = (RelativeLayout)view.findViewById(R.id.twitterLayout);
		instagramLayout = (RelativeLayout)view.findViewById(R.id.instagramLayout);
		titleDivider = (View)view.findViewById(R.id.titleDivider);
		
		copyLayout = (RelativeLayout)view.findViewById(R.id.copyLayout);
		saveLayout = (RelativeLayout)view.findViewById(R.id.saveLayout);
		deleteLayout = (RelativeLayout)view.findViewById(R.id.deleteLayout);
		profileLayout = (RelativeLayout)view.findViewById(R.id.profileLayout);
		walletLayout = (RelativeLayout)view.findViewById(R.id.walletLayout);
		
		helpLayout = (FrameLayout)view.findViewById(R.id.helpLayout);
		
		title = (TextView)view.findViewById(R.id.title);
		topMenu = (FrameLayout)view.findViewById(R.id.topMenu);
		
		help.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				toggleHelp();
			}
			
		});
		
		// Opens the Facebook post dialog for the single item with this fragment as its delegate;
		// facebookPostSucceded or facebookPostFailed later dismisses the sheet.
		View.OnClickListener facebookListener = new View.OnClickListener() {
			
			public void onClick(View arg0) {

				if (items == null || items.size() != 1) {
					return;
				}

				TimelineItem item = items.get(0);
				
				String itemID = item.itemId;
				
				FragmentManager fm = getSupportActivity().getSupportFragmentManager();
				FacebookPostDialog dialog = new FacebookPostDialog();
				dialog.setDelegate(ActionSheetFragment.this);
				
				Bundle params = new Bundle();
				params.putString("itemID", itemID);

				dialog.setArguments(params);
				
				dialog.show(fm);

			}
		};
		
		facebookLayout.setOnClickListener(facebookListener);
		
		// Same flow as the Facebook row, but the dialog reports back through twitterPostSucceded
		// or twitterPostFailed.
		View.OnClickListener twitterListener = new View.OnClickListener() {
		
			public void onClick(View view) {
				
				if (items == null || items.size() != 1) {
					return;
				}

				TimelineItem item = items.get(0);
				
				String itemID = item.itemId;
				
				TwitterPostDialog dialog = new TwitterPostDialog();
				dialog.setDelegate(ActionSheetFragment.this);
				
				Bundle params = new Bundle();
				params.putString("itemID", itemID);

				dialog.setArguments(params);

				FragmentManager fm = getSupportActivity().getSupportFragmentManager();
				dialog.show(fm);
				
			}
			
		};
		
		twitterLayout.setOnClickListener(twitterListener);
		
		
		View.OnClickListener instagramListener = new View.OnClickListener() {
		
			public void onClick(View view) {
				
				if (items == null || items.size() != 1) {
					return;
				}

				TimelineItem item = items.get(0);
				
				// Shares the item's image file path. The sheet is dismissed and the delegate
				// notified only when a delegate is set, so without one the sheet stays open.
				InstagramManager instagramManager = new InstagramManager(getSupportActivity());
				instagramManager.share(MediaHelper.getFilePathForItemId(getSupportActivity(), item.itemId, MediaHelper.IMAGE));
				
				if (delegate != null) {
					onBackPressed();
					delegate.actionSheetFragmentDidShareInstagram();
				}
				
			}
			
		};
		
		instagramLayout.setOnClickListener(instagramListener);
		
		
		// Save and delete act on every loaded item, unlike the single-item rows, and use their own
		// listener classes defined below.
		View.OnClickListener saveListener = new SaveListener();

		saveLayout.setOnClickListener(saveListener);
		
		View.OnClickListener deleteListener = new DeleteListener(items);

		deleteLayout.setOnClickListener(deleteListener);
		
		// Launches CameraActivity with the item ID and a target URI; the PROFILE_CHANGE request
		// code routes the result to the profile branch of onActivityResult.
		View.OnClickListener profileListener = new View.OnClickListener() {

			public void onClick(View arg0) {
				
				if (items == null || items.size() != 1) {
					return;
				}

				TimelineItem item = items.get(0);
				
				String itemID = item.itemId;
				
				Intent cameraIntent = new Intent();
				cameraIntent.putExtra("itemID", itemID);
				cameraIntent.putExtra("photoUri", Uri.parse(MediaHelper.getFileUriForUserProfilePicture(getSupportActivity(),itemID)));
				cameraIntent.setClass(getSupportActivity(), CameraActivity.class);
				((BaseActivity)getSupportActivity()).customStartActivityForResult(cameraIntent,PROFILE_CHANGE);
				
			}
			
		};
		
		profileLayout.setOnClickListener(profileListener);
		
		// Same launch as the profile row, including the profile picture URI, but tagged
		// WALLET_CHANGE so the result is stored and uploaded as the wallet photo.
		View.OnClickListener walletListener = new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				if (items == null || items.size() != 1) {
					return;
				}
				
				TimelineItem item = items.get(0);
				
				String itemID = item.itemId;
				
				Intent cameraIntent = new Intent();
				cameraIntent.putExtra("itemID", itemID);
				cameraIntent.putExtra("photoUri", Uri.parse(MediaHelper.getFileUriForUserProfilePicture(getSupportActivity(),itemID)));
				cameraIntent.setClass(getSupportActivity(), CameraActivity.class);
				((BaseActivity)getSupportActivity()).customStartActivityForResult(cameraIntent,WALLET_CHANGE);
				
			}
		};
		
		walletLayout.setOnClickListener(walletListener);
		
		
		// Copies only for a single item, but dismisses the sheet in every case.
		View.OnClickListener copyListener = new View.OnClickListener() {

			public void onClick(View v) {
				
				if (items != null && items.size() == 1) {
				
					ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					
					TimelineItem item = items.get(0);

					clipboard.setText(item.text);
					
					Toast.makeText(getSupportActivity(), R.string.action_sheet_copied_to_clipboard, Toast.LENGTH_SHORT).show();
				}

				onBackPressed();
			}
			
		};
		
		copyLayout.setOnClickListener(copyListener);
		
		// Every optional row starts hidden and the block below re-shows rows for the one item.
		// Rows not touched here, such as delete, keep their layout visibility.
		hideTopMenu();
		hidePhotoMenu();
		hideSaveMenu();
		hideCopyMenu();
		
		title.setText(this.getSupportActivity().getResources().getString(R.string.export));
		
		// A non-secret image gets the sharing, photo and save rows, and a non-secret video gets
		// save. Audio, location, sticker and nudge only change the title, and text gets copy.
		// Secret media matches none of the branches, so it keeps every optional row hidden and the
		// export title.
		if (multiple == false && items != null) {
			
    		TimelineItem item = items.get(0);
			
			String eventType = item.eventType;
			
			if ("media".equalsIgnoreCase(eventType) && item.isSecret == false) {
				String mediaType = item.mediaType;
				
				if ("image".equalsIgnoreCase(mediaType)) {
					
					showTopMenu();
					showPhotoMenu();
					showSaveMenu();

				}
				else if("video".equalsIgnoreCase(mediaType)) {
					
					showSaveMenu();
				}
				else if("audio".equalsIgnoreCase(mediaType)) {
					
					title.setText(this.getSupportActivity().getResources().getString(R.string.actions));
				}
			
			}
			else if("location".equalsIgnoreCase(eventType) || "sticker".equalsIgnoreCase(eventType) || "nudge".equalsIgnoreCase(eventType)) {
				
				title.setText(this.getSupportActivity().getResources().getString(R.string.actions));
			}
			else if("text".equalsIgnoreCase(eventType)) {
				
				showCopyMenu();
			}
			
		}
		
		// INVISIBLE rather than GONE keeps the Instagram slot's space, so the sharing row keeps
		// its layout when the app is absent.
		if(!JulietUtilities.isPackageExisted(getSupportActivity(), "com.instagram.android")) {
			instagramLayout.setVisibility(View.INVISIBLE);
		}
		
		// Help starts closed, with the matching help icon.
		hideHelp();
		
		return view;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * Several actions skip dismissal or notification when no delegate is set, so hosts that want
	 * callbacks must call this before the sheet is used.
	 */
	public void setDelegate(ActionSheetFragmentDelegate d) {
		
		delegate = d;
	}
	
	/**
	 * Shows the sharing row with its divider and help button; onCreateView calls it only for a
	 * non-secret image.
	 */
	public void showTopMenu() {
		
		topMenu.setVisibility(View.VISIBLE);
		titleDivider.setVisibility(View.VISIBLE);
		help.setVisibility(View.VISIBLE);
	}
	
	public void hideTopMenu() {
		
		topMenu.setVisibility(View.GONE);
		titleDivider.setVisibility(View.GONE);
		help.setVisibility(View.GONE);
	}
	
	/**
	 * Profile and wallet rows are toggled together since both turn the image into a photo.
	 */
	public void showPhotoMenu() {
		
		profileLayout.setVisibility(View.VISIBLE);
		walletLayout.setVisibility(View.VISIBLE);
	}
	
	public void hidePhotoMenu() {
		
		profileLayout.setVisibility(View.GONE);
		walletLayout.setVisibility(View.GONE);
	}
	
	public void showSaveMenu() {
		
		saveLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideSaveMenu() {
		
		saveLayout.setVisibility(View.GONE);
	}
	
	public void showCopyMenu() {
		
		copyLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideCopyMenu() {
		
		copyLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Chooses by the overlay's current visibility; showHelp and hideHelp also swap the icon to
	 * match.
	 */
	public void toggleHelp() {
		
		if (helpLayout.getVisibility() == View.VISIBLE) {
			
			hideHelp();
		}
		else {

			showHelp();
		}
	}
	
	public void showHelp() {
		
		helpLayout.setVisibility(View.VISIBLE);
		help.setImageResource(R.drawable.ic_help_close);
	}
	
	/**
	 * INVISIBLE keeps the overlay's space reserved, so opening help does not shift the rest of the
	 * panel.
	 */
	public void hideHelp() {
		
		helpLayout.setVisibility(View.INVISIBLE);
		help.setImageResource(R.drawable.ic_help);
	}
	
	/**
	 * Drives the transition with nineoldandroids animators. Entering fades the background in and
	 * slides the panel up from 352 pixels below. Leaving fades it out and slides the panel down by
	 * its own height. Below API 11 the duration is 0, so the sheet appears and disappears at once.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		Animation result = null;
		
		final int duration = (Build.VERSION.SDK_INT >= 11) ? 200 : 0;

		AnimatorSet set = new AnimatorSet();
	    
		if (enter) {
	    	
			set.playTogether(
	    			ObjectAnimator.ofFloat(background, "alpha", 0, 1),
	    			ObjectAnimator.ofFloat(content, "translationY", 352, 0)
	    		);
		}
		else {
	    	
			set.playTogether(
		    			ObjectAnimator.ofFloat(background, "alpha", 1, 0),
		    			ObjectAnimator.ofFloat(content, "translationY", 0, content.getHeight())
		    		);
	    	
	    	// An alpha of 1 to 1 changes nothing visible but lasts twice the animator duration
	    	// (400 ms on API 11 and up), keeping the fragment's view on screen until the slide-out
	    	// finishes. On enter, null is returned and the view shows at once.
	    	result = new AlphaAnimation(1, 1);
	    	result.setDuration(duration * 2);
	    	
		}
		
		set.setDuration(duration).start();
		
		return result;
	}
	
	/**
	 * Every action calls this, so a successful share reports actionSheetFragmentDidCancel first
	 * and its own callback second. The IllegalStateException that popBackStack throws once state
	 * is saved is logged instead of propagating.
	 */
	public void onBackPressed() {
		
        try {
        	getSupportFragmentManager().popBackStack();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        
		if (delegate != null) {
			delegate.actionSheetFragmentDidCancel();
		}        
	}
	
	/**
	 * Every result goes first to the Facebook session and manager, then any RESULT_OK grants
	 * passcode access, and only then are the two camera request codes handled; other codes stop
	 * after the forwarding.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		PictureDescriptor pictureDescriptor = null;
		final org.holoeverywhere.app.Activity activity = getSupportActivity();
		
		Trace.d("ActionSheet","On Activity Result " + requestCode + ", " + resultCode);
		
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(getSupportActivity(), requestCode, resultCode, data);
		}
		
		if(facebookManager != null){
			facebookManager.onActivityResult(requestCode, resultCode, data);
		}
		
		if(resultCode == Activity.RESULT_OK) {
			((BaseActivity)getSupportActivity()).grantPasscodeAccess();
		}
		
		if (requestCode == PROFILE_CHANGE && resultCode == Activity.RESULT_OK) {
			
			if (data != null) {
				pictureDescriptor = (PictureDescriptor)data.getParcelableExtra("pictureDescriptor");
			}
			
			// Dismissal is posted to the UI thread before the upload starts, so the sheet closes
			// without waiting for the network.
			GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
				
				public void run() {
					onBackPressed();
				}
			});
			
			// Copied into a final local for the background task. If data was null this stays null
			// and descriptor.getPath() throws inside the try, which shows the error dialog.
			final PictureDescriptor descriptor = pictureDescriptor;
			
			GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {

				public void run() {
					
					try {
						
						User user = User.getInstance(activity);
						
						// The size argument is 200 density-independent pixels in pixels, e.g. 400
						// at density 2.0.
						Bitmap rotationAdjustedBitmap = JulietUtilities.getRotationAdjustedImage(
								activity,
								Uri.fromFile(new File(descriptor.getPath())),
								(int)(200 * activity.getResources().getDisplayMetrics().density)
								);
						
						// Delete the temporary file
						new File(descriptor.getPath()).delete();
						
						// Written under the user's ID; the upload uses this returned path, so the
						// bitmap can be recycled right after.
						String rotationAdjustedImagePath = JulietUtilities.writeBitmapToID(activity, rotationAdjustedBitmap, user.userID);
						
						rotationAdjustedBitmap.recycle();
						
						Romeo romeo = Romeo.getInstance(activity);
						
						JulietResponse response  = romeo.sendProfilePhoto(rotationAdjustedImagePath);
						// A failed response is turned into an exception so it reaches the same
						// catch and error dialog as local failures.
						if (response.didSucceed() == false) {
							
							throw new Exception(response.getErrorMessage());
						}
						
						HashMap<String,String> params = new HashMap<String,String>();
						params.put("Source", "Sidemenu");
						Analytics.logEvent("PROFILE_PHOTO_CHANGE", params);
						
						// Notify the delegate
						GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
							
							public void run() {
								
								if (delegate != null) {
									delegate.actionSheetFragmentDidSelectProfilePhoto();
								}
							}
						});
					}
					catch (Exception e) {
						
						// The error dialog is shown on the UI thread because this code runs on a
						// background thread.
						GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
							
							public void run() {
							
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(R.string.profile_photo);
								builder.setMessage(R.string.profile_photo_change_error);
								builder.setPositiveButton(R.string.ok, null);
								builder.create().show();
							}
						});
						
						e.printStackTrace();
					}
					
				}

			}); // runInBackground
		}
		else if(requestCode == WALLET_CHANGE && resultCode == Activity.RESULT_OK) {
			
			if (data != null) {
				pictureDescriptor = (PictureDescriptor)data.getParcelableExtra("pictureDescriptor");
			}
			
			GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
				
				public void run() {
					onBackPressed();
				}
			});
			
			final PictureDescriptor descriptor = pictureDescriptor;
			
			GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {

				public void run() {
					
					try {
						
						User user = User.getInstance(activity);
						
						// Wallet images use 500 density-independent pixels, e.g. 750 pixels at
						// density 1.5, larger than the profile image.
						Bitmap rotationAdjustedBitmap = JulietUtilities.getRotationAdjustedImage(
								activity,
								Uri.fromFile(new File(descriptor.getPath())),
								(int)(500 * activity.getResources().getDisplayMetrics().density)
								);
						
						// Delete the temporary file
						new File(descriptor.getPath()).delete();
						
						String fileUri = MediaHelper.getFileUriForUserWalletPicture(activity, user.userID);
						
						String rotationAdjustedImagePath = JulietUtilities.writeBitmapToFile(activity, rotationAdjustedBitmap, fileUri.substring(7));
						rotationAdjustedBitmap.recycle();
						
						Romeo romeo = Romeo.getInstance(activity);
						
						JulietResponse response = romeo.sendWalletPhoto(rotationAdjustedImagePath);

						if (response.didSucceed() == false) {
							
							throw new Exception(response.getErrorMessage());
						}

                        // The wallet event is logged with an empty parameter map, unlike the
                        // profile event with its Source entry.
                        HashMap<String,String> params = new HashMap<String,String>();
                        Analytics.logEvent("PROFILE_WALLET_CHANGE", params);
						
						// Notify the delegate
						GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
							
							public void run() {
								
								if (delegate != null) {
									delegate.actionSheetFragmentDidSelectWalletPhoto();
								}
								
							}
						});
					}
					catch (Exception e) {
						
						GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
							
							public void run() {
							
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								
								builder.setTitle(R.string.wallet_photo);
								builder.setMessage(R.string.wallet_photo_change_error);
								builder.setPositiveButton(R.string.ok, null);
								builder.create().show();
							}
						});
						
						e.printStackTrace();
					}
					
				}

			}); // runInBackground
		}
	}

	/**
	 * The sheet closes only when a delegate is set; the interface has no failure callback, so the
	 * host hears only actionSheetFragmentDidCancel.
	 */
	public void twitterPostFailed() {
		
		if (delegate != null) {
			
			onBackPressed();
		}
	}

	/**
	 * On success the host gets actionSheetFragmentDidCancel from onBackPressed, followed by
	 * actionSheetFragmentDidShareTwitter.
	 */
	public void twitterPostSucceded() {

		if (delegate != null) {

			try {
				onBackPressed();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			delegate.actionSheetFragmentDidShareTwitter();
		}
		
	}

	/**
	 * Same as the Twitter failure path: the sheet closes only when a delegate is set, and the host
	 * sees only the cancel callback.
	 */
	public void facebookPostFailed() {

		if (delegate != null) {
			
			onBackPressed();
		}		
	}

	/**
	 * Reports cancel through onBackPressed, then actionSheetFragmentDidShareFacebook.
	 */
	public void facebookPostSucceded() {

		if (delegate != null) {

			try {
				onBackPressed();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			delegate.actionSheetFragmentDidShareFacebook();
		}
		
	}
	
	/**
	 * Callbacks carry no arguments, so the host must track which items it opened the sheet for.
	 */
	public interface ActionSheetFragmentDelegate {
		
		void actionSheetFragmentDidCancel();
		void actionSheetFragmentDidShareTwitter();
		void actionSheetFragmentDidShareFacebook();
		void actionSheetFragmentDidShareInstagram();
		void actionSheetFragmentDidSave();
		void actionSheetFragmentDidDelete();
		void actionSheetFragmentDidSelectProfilePhoto();
		void actionSheetFragmentDidSelectWalletPhoto();
	}

	/**
	 * Holds the fragment's own items list rather than a copy, so it sees the items that
	 * onCreateView loaded.
	 */
	class DeleteListener implements View.OnClickListener {
		
		private ArrayList<TimelineItem> items = null;
		
		public DeleteListener(ArrayList<TimelineItem> itms) {
			
			items = itms;
		}
		
		public void onClick(View view) {
			
			// The activity is captured before dismissal and reused by the background task, which
			// runs after the sheet has been popped.
			final org.holoeverywhere.app.Activity activity = getSupportActivity();
			// The sheet closes before the confirmation dialog appears; choosing cancel in the
			// dialog deletes nothing and sends no further callback.
			onBackPressed();
			
			if (items == null) {
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
		    builder.setTitle(R.string.delete);
		    builder.setMessage(R.string.action_sheet_delete_confirmation);
		    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {

						public void run() {

							// Each item is handled on its own, and a failure on one does not stop
							// the loop; the flag records whether any succeeded.
							boolean didDelete = false;
							Romeo romeo = Romeo.getInstance(activity);
							Database database = Database.getInstance(activity);
							
							for(int i=0; i < items.size(); i++) {
								TimelineItem item = items.get(i);
								
								boolean deleted = false;
								
								// Items that failed to send or have state 3 are removed only from
								// the local database, with no server request.
								if (item.isSendError ||
									item.state == 3
									) {
									
									try {
										database.deleteTimelineItem(item.itemId);
										deleted = true;
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
								else {
									
									/*
									 * Stop and reset audio playback if this audio file is playing.
									 */
									if ("media".equalsIgnoreCase(item.eventType) && "audio".equalsIgnoreCase(item.mediaType)) {
										
										// The audio file path is the files directory plus the item
										// ID, the same name the local file cleanup below removes.
										File folder = activity.getFilesDir();
										
										if (folder != null) {
						
											String audioFilePath = folder.getAbsolutePath() + File.separator + item.itemId;
						
											if (JulietAudioManager.isThisAudioBeingManaged(audioFilePath)){
												JulietAudioManager.reset();
											}
										}
									}
									
									// A successful reply may hold one event. When its type is
									// "delete", its "text" field is used as the ID of a local
									// timeline item to remove. Any successful response counts as
									// deleted, even if that local removal throws.
									JulietResponse response = romeo.deleteEvent(item.itemId);
									if (response.didSucceed()) {
										
										JSONArray events = (JSONArray)response.getData();
										if (events.length() == 1) {
											
											try {
												JSONObject event = events.getJSONObject(0);
												
												String eventType = event.getString("eventType");
												
												if ("delete".equalsIgnoreCase(eventType)) {
													
													try {
														database.deleteTimelineItem(event.getString("text"));
													}
													catch (Exception e) {
														
														e.printStackTrace();
													}
												}
											}
											catch (JSONException e) {
												
												e.printStackTrace();
											}
										}
										
										deleted = true;
									}
								}
								
								if (deleted) {
									
									didDelete = true;
									
									// For item ID "abc" this removes the files abc, abc.mp4 and
									// abc.mp4thumb from the app's files directory, whichever
									// exist.
									String localPath = activity.getFilesDir() + File.separator + item.itemId;
									String localVideoPath = localPath + ".mp4";
									String localThumbPath = localVideoPath + "thumb";
		
									File localFile = new File(localPath);
									File localVideoFile = new File(localVideoPath);
									File localThumbFile = new File(localThumbPath);
									
									if (localFile.exists()) {
										
										localFile.delete();
									}
									
									if (localVideoFile.exists()) {
										
										localVideoFile.delete();
									}
									
									if (localThumbFile.exists()) {
										
										localThumbFile.delete();
									}
								}
							}
							
							// The delegate is told once, only if at least one item was deleted.
							// The call is made inside the runInBackgroundLow task rather than
							// through runOnUiThread.
							if (didDelete) {
								
								if (delegate != null) {
									delegate.actionSheetFragmentDidDelete();
								}
							}
							
						}
		        		
					});
		        }
		    });
		    builder.setNegativeButton(R.string.cancel, null);
		
		    AlertDialog alert = builder.create();
		    alert.show();
			
		}
		
	}
	
	/**
	 * Saves every loaded media item to the device gallery or music storage, showing a progress
	 * toast for each step.
	 */
	class SaveListener implements View.OnClickListener {

		public void onClick(View v) {

			GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
				
				public void run() {
					
					if (items == null) {
						
						if (delegate != null) {
							delegate.actionSheetFragmentDidCancel();
						}
						
						return;
					}
					
					// The AsyncTask is created and executed inside runOnUiThread, the thread
					// AsyncTask requires for this.
					GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
						
						public void run() {

							TimelineItem[] itemsArray = new TimelineItem[items.size()];
							items.toArray(itemsArray);
							final org.holoeverywhere.app.Activity activity = getSupportActivity();

							AsyncTask<TimelineItem, Integer, Void> asyncTask = new AsyncTask<TimelineItem, Integer, Void>() {
								
								// Only one toast is kept; each update cancels the previous one so
								// messages replace rather than queue.
								private Toast currentToast = null;
								
								protected void onPreExecute() {
									
									super.onPreExecute();
									
									// Dismisses before the work starts, so the toasts and final
									// delegate call happen after the sheet has closed.
									onBackPressed();	
								};
								
								protected void onPostExecute(Void result) {
									
									super.onPostExecute(result);
									
									if (currentToast != null) {
										
										currentToast.cancel();
									}
									
									currentToast = Toast.makeText(activity, R.string.moments_saving_complete, Toast.LENGTH_SHORT);
									currentToast.show();
			
									if (delegate != null) {
										delegate.actionSheetFragmentDidSave();
									}
								};
			
								protected void onProgressUpdate(Integer... values) {
									
									if (currentToast != null) {
									
										currentToast.cancel();
									}
									
									// values[0] is the 1-based position and values[1] the total,
									// e.g. 2 and 5 for the second of five items.
									currentToast = Toast.makeText(activity, activity.getResources().getString(R.string.moments_saving, values[0], values[1]), Toast.LENGTH_SHORT);
									currentToast.show();
									
									super.onProgressUpdate(values);
								};
								
								protected Void doInBackground(TimelineItem... params) {
									
									TimelineItem[] items = params;
									
									for (int i = 0; i < items.length; i++) {
										
										TimelineItem item = items[i];
										
										// Progress is published before each item, including
										// non-media items that save nothing, so three items give
										// (1,3), (2,3) and (3,3).
										publishProgress(new Integer[] { i + 1, items.length });
										
										String eventType = item.eventType;
										String mediaType = item.mediaType;
										

										// Only media items are saved: images and videos go to the
										// gallery and audio to music storage. Other types are
										// skipped.
										if ("media".equalsIgnoreCase(eventType)) {
											
											if("image".equalsIgnoreCase(mediaType)) {
												
												MediaHelper.saveImageToGallery(activity, item.itemId);
											}
											else if("video".equalsIgnoreCase(mediaType)){
	
												MediaHelper.saveVideoToGallery(activity, item.itemId);
											}
											else if("audio".equalsIgnoreCase(mediaType)){
	
												MediaHelper.saveAudioToMusic(activity, item.itemId);
											}
										}
									}
									return null;
								}
							};
							
							asyncTask.execute(itemsArray);
						}
					});
				}
			});
		}
	}
}
