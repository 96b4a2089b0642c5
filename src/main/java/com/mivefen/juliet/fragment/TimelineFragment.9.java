package com.mivefen.juliet.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.JulietTimelineDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.Emoticons;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietAudioManager;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.Sticker;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.FoursquareManager;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;

import java.io.File;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the timeline list and acts as delegate for the keyboards, audio recorder, wallet, action
 * sheet and tutorial screens it shows.
 */
public class TimelineFragment extends BaseFragment
	implements JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate, AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate, ActionSheetFragment.ActionSheetFragmentDelegate, TutorialSelfieFragment.TutorialSelfieFragmentDelegate, TutorialStickerFragment.TutorialStickerFragmentDelegate, TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {

	private Database database;
	private JulietTimelineDelegate delegate;
	private Handler secretHandler;
	/**
	 * Reset to false on every secret-photo touch-down.
	 */
	public boolean preventSecretViewing;
	private ListView timelineList;
	private User user;
	/**
	 * Progress per item id. Each Bundle holds int "total" and "current". A missing bundle or a
	 * total of -1 means the size is unknown. Entries are removed once the item reaches state 0 or
	 * fails to send.
	 */
	private HashMap<String, Bundle> progressBundles;
	private TimelineAdapter timelineAdapter;
	/**
	 * Paging window. Rows exist for offset + limit items. Comparing this with totalItems decides
	 * between the archive row and the load-more row.
	 */
	private int timelineOffset;
	private int timelineLimit;

	/**
	 * Binds timeline items to recycled rows. Every branch must reset what a previous item may have
	 * set on the same views.
	 */
	private class TimelineAdapter extends BaseAdapter {

		private int totalItems;
		/**
		 * Reads the item id from the failed ImageView's tag and requests a fresh download. It
		 * relies on photoView's tag being set to the item id before any load into it.
		 */
		private Callback imageLoadingErrorCallback = new Callback() {

			@Override
			public void onSuccess(ImageView view) { }
			@Override
			public void onError(ImageView view) {
				String itemID = (String) view.getTag();
				MediaHelper.downloadTimelineItem(getSupportActivity(), itemID, false, true);
			}
		};
        /**
         * A single listener is shared by every row and sub-view.
         */
        private View.OnClickListener hideMenuAndKeyboardClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	hideActionMenu();
		    	if(isKeyboardShowing()) {
		    		hideKeyboard();
		    	}
			}
		};
		private boolean loadingInProgress = false;
		/**
		 * The formatters are created once per adapter and reused on every bind.
		 */
		private Format timestampFormatter = new SimpleDateFormat("MMM d", Locale.getDefault());
		private Format pairTimestampFormatter = DateFormat.getDateInstance(DateFormat.LONG);
		private Format mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		private Format shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		private Date date = new Date();
		private String stickerFolderPath = null;
		private SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		private Context context;
		private Transformation profileCircleTransformation, profileOtherCircleTransformation;
		private File filesFolder;
		private int screenWidth, screenHeight;
		private float screenDensity;
		private Resources resources;
		private Picasso picasso;
		private FoursquareManager foursquareManager;
		/**
		 * Shadows the fragment's own user field, so every unqualified "user" inside getView reads
		 * this adapter copy, not TimelineFragment.user.
		 */
		private User user;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			View itemView;

			// A recycled row carries its ViewHolder in its tag, set when the row was first
			// inflated.
			if(convertView != null) {

				itemView = convertView;
				viewHolder = (ViewHolder) convertView.getTag();

			} else {

				itemView = View.inflate(getSupportActivity(), R.layout.timeline_item, null);
			    viewHolder = new ViewHolder();
			    viewHolder.timestampView = (TextView) itemView.findViewById(R.id.timestampView);
			    viewHolder.readReceiptView = (TextView) itemView.findViewById(R.id.readReceiptView);
			    viewHolder.nudgeImageView = (ImageView) itemView.findViewById(R.id.nudgeImage);
			    viewHolder.nudgeMessageView = (TextView) itemView.findViewById(R.id.nudgeMessage);
			    viewHolder.messageView = (TextView) itemView.findViewById(R.id.messageView);
			    viewHolder.stickerView = (ImageView) itemView.findViewById(R.id.stickerView);
			    viewHolder.pairImageView = (ImageView) itemView.findViewById(R.id.pairImageView);
			    viewHolder.pairOtherImageView = (ImageView) itemView.findViewById(R.id.pairOtherImageView);
			    viewHolder.pairMessageView = (TextView) itemView.findViewById(R.id.pairMessageView);
			    viewHolder.pairTimestampView = (TextView) itemView.findViewById(R.id.pairTimestampView);
			    viewHolder.avatarView = (ImageView) itemView.findViewById(R.id.avatarView);
			    viewHolder.otherAvatarView = (ImageView) itemView.findViewById(R.id.otherAvatarView);
			    viewHolder.photoView = (ImageView) itemView.findViewById(R.id.photoView);
			    viewHolder.media = itemView.findViewById(R.id.media);
			    viewHolder.audio = itemView.findViewById(R.id.audio);
			    viewHolder.location = itemView.findViewById(R.id.location);
			    viewHolder.text = itemView.findViewById(R.id.text);
			    viewHolder.nudge = itemView.findViewById(R.id.nudge);
			    viewHolder.more = itemView.findViewById(R.id.more);
			    viewHolder.archive = itemView.findViewById(R.id.archive);
			    viewHolder.play = itemView.findViewById(R.id.playView);
			    viewHolder.mediaMore = (ImageView) itemView.findViewById(R.id.moreView);
			    viewHolder.pair = itemView.findViewById(R.id.pair);
			    viewHolder.data = itemView.findViewById(R.id.data);
			    viewHolder.sticker = itemView.findViewById(R.id.sticker);
			    viewHolder.stickerLoadingIcon = itemView.findViewById(R.id.stickerLoadingIcon);
			    viewHolder.stickerLoadingMessage = itemView.findViewById(R.id.stickerLoadingMessage);
			    viewHolder.audioInfo = (TextView) itemView.findViewById(R.id.audioInfo);
			    viewHolder.audioImage = (ImageView) itemView.findViewById(R.id.audioImage);
			    viewHolder.audioPauseImage = (ImageView) itemView.findViewById(R.id.audioPauseImage);
			    viewHolder.audioProgressBar = (ProgressBar) itemView.findViewById(R.id.audioProgressBar);
			    viewHolder.category = (org.holoeverywhere.widget.FrameLayout) itemView.findViewById(R.id.category);
			    viewHolder.categoryImage = (ImageView) itemView.findViewById(R.id.categoryImage);
			    viewHolder.locationNameView = (TextView) itemView.findViewById(R.id.locationName);
			    viewHolder.locationAddressView = (TextView) itemView.findViewById(R.id.locationAddress);
			    viewHolder.errorView = itemView.findViewById(R.id.errorView);
			    viewHolder.sendProgress = itemView.findViewById(R.id.sendProgress);
			    viewHolder.sendProgressBar = (ProgressBar) itemView.findViewById(R.id.sendProgressBar);
			    viewHolder.sendPreviewView = (ImageView) itemView.findViewById(R.id.sendPreviewView);
			    viewHolder.sendErrorView = (TextView) itemView.findViewById(R.id.sendErrorView);
			    viewHolder.expiredTimestampView = (TextView) itemView.findViewById(R.id.expiredTimestampView);
			    viewHolder.secretDescription = (TextView) itemView.findViewById(R.id.secretDescription);

			    itemView.setTag(viewHolder);
			}

			// Row 0 is reserved. It shows the archive prompt when the whole timeline is already
			// loaded, or a load-more row when older items remain. Only when neither applies does
			// it bind item 0 like any other row.
			if(position == 0) {

				boolean showArchiveItem = false;
				Object o = user.getSettings("archive");
				Preferences preferences = Preferences.getInstance(context);
				boolean hasArchivedItems = preferences.getBoolean("hasArchivedItems", false);

				if(hasArchivedItems && o != null && o instanceof Integer) {

					int archiveStatus = (Integer) o;
					// The archive row needs a non-zero Integer "archive" setting, the
					// hasArchivedItems preference, and totalItems < offset + limit, meaning
					// nothing older is left to page in. Example: offset 0, limit 50, total 30
					// gives 30 < 50, so the archive row is shown.
					if(archiveStatus != 0 && totalItems < timelineOffset + timelineLimit) {
						showArchiveItem = true;
					}
				}

				if(showArchiveItem) {

					viewHolder.more.setVisibility(View.GONE);
					viewHolder.data.setVisibility(View.GONE);
					viewHolder.pair.setVisibility(View.GONE);
					viewHolder.archive.setVisibility(View.VISIBLE);

					viewHolder.archive.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

				            AlertDialog.Builder builder = new AlertDialog.Builder(
			                getSupportActivity());

				            builder.setTitle(R.string.timeline_archive_title);
				            builder.setMessage(R.string.timeline_archive_message);
				    	    builder.setPositiveButton(R.string.settings,
				    	    new DialogInterface.OnClickListener() {

								@Override
				    	    	public void onClick(DialogInterface dialog, int which) {
				    	    		if(delegate != null) {
				    	    			delegate.timelineDidSelectArchiveSetting();
				    	    		}
								}
				    	    });
				    	    builder.setNegativeButton(R.string.cancel, null);
				    	    AlertDialog alert = builder.create();
				    	    alert.show();
						}
					});

					// Returns before the item at position 0 is bound, so that row shows only the
					// archive prompt.
					return itemView;
				}

				// Example: offset 0, limit 50, total 120 gives 50 < 120, so older items exist and
				// the load-more row replaces item 0.
				if(timelineOffset + timelineLimit < totalItems) {

					// loadingInProgress keeps repeated binds of row 0 from scheduling more checks.
					// This method never clears it.
					if(!loadingInProgress) {
						loadingInProgress = true;
						// Cancelling before rescheduling collapses bursts of getView calls into
						// one pending check, 500 ms after the last one.
						GrandCentralDispatch.cancelAllBackground(checkLoadOlderTimelineRunnable);
						GrandCentralDispatch.runInBackgroundLowDelayed(checkLoadOlderTimelineRunnable, 500);
					}

					// Load more button
					viewHolder.more.setVisibility(View.VISIBLE);
					viewHolder.data.setVisibility(View.GONE);
					viewHolder.pair.setVisibility(View.GONE);
					return itemView;
				}
			}

			TimelineItem timelineItem = (TimelineItem) getItem(position);

			// With no item at this position, the row is returned without binding.
			if(timelineItem != null) {

				String eventType = timelineItem.eventType;
				String mediaType = timelineItem.mediaType;
				String from = timelineItem.from;
				final String itemId = timelineItem.itemId;

				// Tags
				if(viewHolder.media != null) {
					viewHolder.media.setLongClickable(true);
					viewHolder.media.setTag(itemId);
					
				}
				if(viewHolder.audio != null) {
					viewHolder.audio.setLongClickable(true);
					viewHolder.audio.setTag(itemId);
				}
				if (viewHolder.location != null){
					viewHolder.location.setLongClickable(true);
					viewHolder.locationAddressView.setLongClickable(true);
					viewHolder.locationNameView.setLongClickable(true);
					viewHolder.location.setTag(itemId);
					viewHolder.locationAddressView.setTag(itemId);
					viewHolder.locationNameView.setTag(itemId);
				}
				if(viewHolder.text != null) {
					viewHolder.text.setLongClickable(true);
					viewHolder.text.setTag(itemId);
					registerForContextMenu(viewHolder.text);
					viewHolder.messageView.setLongClickable(true);
					registerForContextMenu(viewHolder.messageView);
				}
				if(viewHolder.nudge != null) {
					viewHolder.nudge.setLongClickable(true);
					viewHolder.nudge.setTag(itemId);
					registerForContextMenu(viewHolder.nudge);
				}
				if(viewHolder.sticker != null) {
					viewHolder.sticker.setLongClickable(true);
					viewHolder.sticker.setTag(itemId);
					registerForContextMenu(viewHolder.sticker);
				}
				if(viewHolder.expiredTimestampView != null) {
					viewHolder.expiredTimestampView.setLongClickable(true);
					viewHolder.expiredTimestampView.setTag(itemId);
					registerForContextMenu(viewHolder.expiredTimestampView);
				}

				registerForContextMenu(itemView);
				viewHolder.id = itemId;
				itemView.setTag(viewHolder);
				// Must run before any Picasso load into photoView, because
				// imageLoadingErrorCallback reads this tag as the item id.
				viewHolder.photoView.setTag(itemId);

				// Set the avatar.
				boolean isOther = false;

				// With a null sender, avatars and alignment keep whatever the recycled row last
				// showed.
				if(from != null) {

					if(from.equalsIgnoreCase(user.userID)) {

						isOther = false;

						viewHolder.avatarView.setVisibility(View.VISIBLE);
						viewHolder.otherAvatarView.setVisibility(View.GONE);
						viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_START);

						// Rows are recycled, so each side both adds its own rule and clears the
						// opposite one. An addRule value of 0 removes a rule.
						RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) viewHolder.timestampView.getLayoutParams();
						l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						l.addRule(RelativeLayout.BELOW, viewHolder.avatarView.getId());
						viewHolder.timestampView.setLayoutParams(l);

						viewHolder.text.setBackgroundResource(R.drawable.timeline_text_frame_me);

						viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_START);

					} else {

						isOther = true;

						viewHolder.avatarView.setVisibility(View.GONE);
						viewHolder.otherAvatarView.setVisibility(View.VISIBLE);
						viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_END);

						RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) viewHolder.timestampView.getLayoutParams();
						l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						l.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
						l.addRule(RelativeLayout.BELOW, viewHolder.otherAvatarView.getId());
						viewHolder.timestampView.setLayoutParams(l);

						viewHolder.text.setBackgroundResource(R.drawable.timeline_text_frame_you);

						viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_END);
					}

					String photoURL = null;
					if(isOther) {
						if(user.other != null) {
							photoURL = user.other.photoURL;
						}
					} else {
						photoURL = user.photoURL;
					}

					int imageResource = R.drawable.me_default;
					if(isOther) {
						imageResource = R.drawable.partner_default;
					}

					// photoURL is only tested for non-null. The image is read from the local
					// profile picture file for the sender.
					if(photoURL != null) {
						picasso.load(MediaHelper.getFileUriForUserProfilePicture(context, from))
						.noFade()
						.error(imageResource)
						.transform(isOther ? profileOtherCircleTransformation : profileCircleTransformation)
						.into(isOther ? viewHolder.otherAvatarView : viewHolder.avatarView);
					}
				}

				// Keeps the avatars drawn above overlapping siblings in the row.
				if(viewHolder.avatarView != null) {
					viewHolder.avatarView.bringToFront();
				}
				if(viewHolder.otherAvatarView != null) {
					viewHolder.otherAvatarView.bringToFront();
				}

				// Set the timestamp if this is not a 'pair' item.
				long timestamp = timelineItem.timestamp;
				// Relative timestamps are recomputed on every bind so they age. deltaTime is in
				// seconds. Under 60 shows "just now", under 3600 shows minutes, under 86400 shows
				// hours, and up to 259200 (3 days) shows days. Older items get an absolute "MMM d"
				// date. Example: 7200 s shows "2 hours".
				if(viewHolder.timestampView != null && !"pair".equalsIgnoreCase(timelineItem.eventType)) {

					long now = System.currentTimeMillis();
					long deltaTime = (now - timestamp) / 1000;

					if(deltaTime > 60 * 60 * 24 * 3) {

						// Only show it if it changed
						Object o = viewHolder.timestampView.getTag();
						// An absolute date never changes for the same item, so the text is
						// rewritten only when the tag names another item. Relative texts above are
						// always rewritten.
						if(o == null || !(o instanceof String) || !((String) o).equalsIgnoreCase(itemId)) {

							Date date = new Date(timestamp);
							String dateString = timestampFormatter.format(date);
							viewHolder.timestampView.setText(dateString);
						}

					} else if(deltaTime < 60) {
						viewHolder.timestampView.setText(R.string.timeline_timestamp_just_now);
					} else if(deltaTime < 60 * 60) {

						int minutes = (int) (deltaTime / 60);
						if(minutes == 1) {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_minute, minutes));
						} else {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_minutes, minutes));
						}

					} else if(deltaTime < 60 * 60 * 24) {

						int hours = (int) (deltaTime / (60 * 60));
						if(hours == 1) {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_hour, hours));
						} else {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_hours, hours));
						}

					} else {

						int days = (int) (deltaTime / (60 * 60 * 24));

						if(days == 1) {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_day, days));
						} else {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_days, days));
						}
					}

					viewHolder.timestampView.setTag(itemId);
				}

				// Set the read receipts.
				boolean isSendError = timelineItem.isSendError;
				if(viewHolder.readReceiptView != null) {

					viewHolder.readReceiptView.setVisibility(View.VISIBLE);
					// State 3 shows "sending" and state 4 shows download progress. State 0 drops
					// any progress bundle and shows seen or unseen. Every other state hides the
					// label but keeps it in the layout as INVISIBLE.
					switch (timelineItem.state) {
					case 3:
						viewHolder.readReceiptView.setText(R.string.timeline_read_receipts_sending);
						break;
					case 4:
						Bundle bundle = progressBundles.get(itemId);
						int total = -1;
						int current = 0;
						if(bundle != null) {
							total = bundle.getInt("total", -1);
							current = bundle.getInt("current", 0);
						}

						// A total of -1 means no progress bundle or no "total" key, so the generic
						// downloading text is used instead of "current of total".
						if(total != -1) {
							viewHolder.readReceiptView.setText(resources.getString(R.string.timeline_read_receipts_downloading_progress, current, total));
						} else {
							viewHolder.readReceiptView.setText(R.string.timeline_read_receipts_downloading);
						}
						break;
					case 0:
						progressBundles.remove(itemId);
						User other = user.other;
						// The unseen or error label appears only when from is set and either there
						// is no partner, or the item is not from the partner and the partner's
						// lastAck sorts before this itemId. This is a plain String compareTo, so
						// ids are ordered lexicographically: lastAck "abc" against itemId "abd" is
						// below zero, so the item counts as unseen.
						if(from != null && (other == null || !from.equalsIgnoreCase(other.userID) && (other.lastAck == null || other.lastAck.compareTo(itemId) < 0))) {

							if(isSendError) {
								viewHolder.readReceiptView.setText(R.string.timeline_read_receipts_error);
							} else {
								viewHolder.readReceiptView.setText(R.string.timeline_read_receipts_unseen);
							}

						} else {

							viewHolder.readReceiptView.setText("");
							viewHolder.readReceiptView.setVisibility(View.INVISIBLE);
						}
						break;
					default:
						viewHolder.readReceiptView.setText("");
						viewHolder.readReceiptView.setVisibility(View.INVISIBLE);
						break;
					}
				}

				// The retry prompt is offered only for failed items sent by the current user.
				if(isSendError && from.equalsIgnoreCase(user.userID)) {

					if(viewHolder.readReceiptView != null) {
						viewHolder.readReceiptView.setVisibility(View.INVISIBLE);
					}

					viewHolder.errorView.setVisibility(View.VISIBLE);
					viewHolder.errorView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

				            AlertDialog.Builder builder = new AlertDialog.Builder(
			                    getSupportActivity());
				            builder.setMessage(R.string.timeline_retry_sending_dialog_title);

				    	    builder.setPositiveButton(R.string.timeline_retry_sending_dialog_retry,
				    	    new DialogInterface.OnClickListener() {

								@Override
				    	    	public void onClick(DialogInterface dialog, int which) {

				    	    		// Try Again
				    	    		database.updateSendError(false, itemId);
				    	    		database.updateState(3, itemId);

				    	    		GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, null));

				    	    	}
				    	    });

				    	    builder.setNegativeButton(R.string.cancel,
				    	    new DialogInterface.OnClickListener() {

								@Override
				    	    	public void onClick(DialogInterface dialog, int which) {

				    	    		dialog.dismiss();
				    	    	}
				    	    });

				    	    AlertDialog dialog = builder.create();
				    	    dialog.show();
				    	}
					});

				} else {

					// An empty read-receipt text means the label was meant to stay hidden, so only
					// non-empty text is made visible again.
					if(viewHolder.readReceiptView != null && !viewHolder.readReceiptView.getText().toString().equalsIgnoreCase("")) {
						viewHolder.readReceiptView.setVisibility(View.VISIBLE);
					}

					itemView.setOnClickListener(null);
					if(viewHolder.errorView != null) {
						viewHolder.errorView.setVisibility(View.GONE);
					}
				}

				// Hide Menu And Keyboard Action
				itemView.setOnClickListener(hideMenuAndKeyboardClickListener);
				itemView.setSoundEffectsEnabled(false);
				if(viewHolder.sticker != null) {
					viewHolder.sticker.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.sticker.setSoundEffectsEnabled(false);
				}
				if(viewHolder.text != null) {
					viewHolder.text.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.text.setSoundEffectsEnabled(false);
				}
				if(viewHolder.messageView != null) {
					viewHolder.messageView.setSoundEffectsEnabled(false);
				}
				if(viewHolder.media != null) {
					viewHolder.media.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.media.setSoundEffectsEnabled(false);
				}
				if(viewHolder.sendProgress != null) {
					viewHolder.sendProgress.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.sendProgress.setSoundEffectsEnabled(false);
				}
				if(viewHolder.nudge != null) {
					viewHolder.nudge.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.nudge.setSoundEffectsEnabled(false);
				}
				if(viewHolder.audio != null) {
					viewHolder.audio.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.audio.setSoundEffectsEnabled(false);
				}
				if(viewHolder.location != null) {
					viewHolder.location.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.location.setSoundEffectsEnabled(false);
				}

				// Set the progress.
				if(viewHolder.sendProgress != null) {
					viewHolder.sendProgress.setVisibility(View.GONE);
				}
				if(viewHolder.sendPreviewView != null) {
					viewHolder.sendPreviewView.setVisibility(View.GONE);
				}

				// Determine the correct image size.
				int imageWidth = viewHolder.photoView.getWidth();
				int imageHeight = viewHolder.photoView.getHeight();
				if(imageWidth <= 0 || imageHeight <= 0) {
					imageWidth = screenWidth;
					imageHeight = screenHeight;
				}

				// Process timeline item
				viewHolder.data.setVisibility(View.VISIBLE);
				viewHolder.pair.setVisibility(View.GONE);
				viewHolder.more.setVisibility(View.GONE);
				viewHolder.archive.setVisibility(View.GONE);

				if("text".equalsIgnoreCase(eventType)){

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.VISIBLE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);
					viewHolder.messageView.setOnClickListener(hideMenuAndKeyboardClickListener);

					// The tag marks the item whose text is already rendered. A rebind for the same
					// item skips re-parsing emoticons and re-linkifying. The visibility and
					// listener updates above still run on every bind.
					Object o = viewHolder.messageView.getTag();
					if(o != null && (o instanceof String) && ((String)o).equalsIgnoreCase(itemId)) {
						return itemView;
					}

					if(from.equalsIgnoreCase(user.userID)) {
						viewHolder.text.setBackgroundResource(R.drawable.timeline_text_frame_me);
					} else {
						viewHolder.text.setBackgroundResource(R.drawable.timeline_text_frame_you);
					}

					// One builder is shared by all rows, so it is cleared before each text is
					// appended.
					spannableStringBuilder.clear();
					if(timelineItem.text != null) {
						spannableStringBuilder.append(timelineItem.text);
					}

					viewHolder.messageView.setText(Emoticons.stringToEmoticonString(getSupportActivity(), spannableStringBuilder, 0, spannableStringBuilder.length(), true));
					viewHolder.messageView.setTag(itemId);

					// Must follow setText, because Linkify scans the text already set on the view.
					Linkify.addLinks(viewHolder.messageView, Linkify.ALL);

				} else if("sticker".equalsIgnoreCase(eventType)) {

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.VISIBLE);

					// The tag is set only once a pack with status 2 has been handled. Any other
					// status is re-checked on every bind and keeps requesting the pack download.
					Object o = viewHolder.stickerView.getTag();
					if(o != null && (o instanceof String) && ((String)o).equalsIgnoreCase(itemId)) {
						return itemView;
					}

					if(timelineItem.text != null) {

						// The whole JSON text is lower-cased before parsing, so key names match
						// regardless of case.
						String text = timelineItem.text.toLowerCase(Locale.getDefault());

						try {
							viewHolder.stickerLoadingIcon.setVisibility(View.GONE);
							viewHolder.stickerLoadingMessage.setVisibility(View.GONE);
							viewHolder.stickerView.setVisibility(View.VISIBLE);

							if(from.equalsIgnoreCase(user.userID)) {
								viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_START);
							} else {
								viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_END);
							}

							JSONObject object = new JSONObject(text);
							// Missing keys fall back to -1.
							int packId = object.optInt("pack", -1);
							int stickerId = object.optInt("sticker", -1);

							StoreManager storeManager = StoreManager.getInstance(getSupportActivity());
							StickerPack stickerPack = storeManager.getPackById(packId);

							if(stickerPack != null && stickerPack.status == 2) {
								
								Sticker sticker = stickerPack.getStickerById(stickerId);
								if(sticker != null && stickerFolderPath != null) {
									// Sticker files are stored at
									// <stickerFolderPath>/<packId>/<stickerId>.
									String filePath = stickerFolderPath + File.separator + stickerPack.id + File.separator + sticker.id;
									if(filePath != null) {
										// Clears any image left from a recycled row before the
										// async load finishes.
										viewHolder.stickerView.setImageBitmap(null);
										picasso.load(filePath).into(viewHolder.stickerView);
									}
								}

								viewHolder.stickerView.setTag(itemId);

							} else if(stickerPack != null && stickerPack.status != 2) {

								viewHolder.stickerView.setVisibility(View.GONE);
								viewHolder.stickerLoadingIcon.setVisibility(View.VISIBLE);
								viewHolder.stickerLoadingMessage.setVisibility(View.VISIBLE);

								storeManager = StoreManager.getInstance(context);
								storeManager.downloadStickerPack(getSupportActivity(), stickerPack.id);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if("media".equalsIgnoreCase(eventType) && "audio".equalsIgnoreCase(mediaType)) {

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.VISIBLE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);
					viewHolder.secretDescription.setVisibility(View.GONE);

					final String audioFilePath = filesFolder.getAbsolutePath() + File.separator + itemId;
					final ViewHolder holder = viewHolder;
					// mediaLength is in seconds. Example: 12 gives 12000 ms for the formatter.
					int milliseconds = timelineItem.mediaLength * 1000;
					String timeLength = JulietUtilities.getFormattedTimeLength(milliseconds);
					viewHolder.audioInfo.setText(timeLength);
					viewHolder.audioImage.setTag(itemId);

					// Rebinds this audio row whenever playback starts, progresses, ends or fails,
					// so the progress bar and play/pause icon follow the player.
					final JulietAudioManager.Delegate audioDelegate = new JulietAudioManager.Delegate() {

						private void refreshAudioNote() {
							final int start = timelineList.getFirstVisiblePosition();
							final int end = timelineList.getLastVisiblePosition();
							// position is captured from this getView call. The row is refreshed
							// only while that position is on screen.
							if(position != ListView.INVALID_POSITION) {
								if(position >= start && position <= end) {
									try {
										Object object = timelineList.getItemAtPosition(position);
										
										if(object != null && object instanceof TimelineItem) {
											TimelineItem timelineItem = (TimelineItem) object;
											String eventType = timelineItem.eventType;
											String mediaType = timelineItem.mediaType;
											if("media".equalsIgnoreCase(eventType) && "audio".equalsIgnoreCase(mediaType)) {
												// Child views are indexed from the first visible
												// row. Example: first visible 10 and position 12
												// gives child 2.
												final View row = timelineList.getChildAt(position - start);
												if(row != null) {
													// The rebind is posted to the UI thread and passes
													// the existing row as convertView, so getView
													// updates it in place.
													GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
														
														@Override
														public void run() {
															timelineAdapter.getView(position, row, (ViewGroup) row.getParent());
														}
													});
												}
											}
										}
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						}

						@Override
						public void audioDidStart(int milliseconds) {
							Trace.d("TimelineFragment", "Audio did start " + milliseconds);
							refreshAudioNote();
						}

						@Override
						public void audioDidError() {
							Trace.d("TimelineFragment", "Audio did error");
							refreshAudioNote();
						}
						
						@Override
						public void audioDidEnd() {
							Trace.d("TimelineFragment", "Audio did end");
							refreshAudioNote();
						}

						@Override
						public void audioDidChangeProgress(int milliseconds) {
							Trace.d("TimelineFragment", "Audio progressed to " + milliseconds);
							refreshAudioNote();
						}
					};

					// When this file is the one the audio manager holds, the row shows live
					// position and duration. It also reattaches the delegate so progress callbacks
					// keep reaching this rebound row.
					if(JulietAudioManager.isThisAudioBeingManaged(audioFilePath)) {

						MediaPlayer mediaPlayer = JulietAudioManager.getCurrentMediaPlayer();
						if(mediaPlayer != null) {
							int durationMilliseconds = mediaPlayer.getDuration();
							int progress = mediaPlayer.getCurrentPosition();
							viewHolder.audioImage.setVisibility(View.INVISIBLE);

							if(mediaPlayer.isPlaying()) {
								viewHolder.audioPauseImage.setImageResource(R.drawable.timeline_audio_pause_button);
							} else {
								viewHolder.audioPauseImage.setImageResource(R.drawable.timeline_audio_play_button);
							}

							viewHolder.audioPauseImage.setVisibility(View.VISIBLE);
							viewHolder.audioInfo.setText(JulietUtilities.getFormattedTimeLength(progress));
							viewHolder.audioProgressBar.setMax(durationMilliseconds);
							viewHolder.audioProgressBar.setProgress(progress);
							viewHolder.audioProgressBar.setVisibility(View.VISIBLE);
							JulietAudioManager.setDelegate(audioDelegate);
						}

					} else {

						viewHolder.audioPauseImage.setImageResource(R.drawable.timeline_audio_pause_button);
						viewHolder.audioPauseImage.setVisibility(View.INVISIBLE);
						viewHolder.audioImage.setVisibility(View.VISIBLE);
						viewHolder.audioProgressBar.setProgress(0);
						// Default bar range is 5 minutes: 60 * 5 * 1000 = 300000 ms.
						viewHolder.audioProgressBar.setMax(60 * 5 * 1000);
						viewHolder.audioProgressBar.setVisibility(View.GONE);
					}
	
					// Set button click listeners.
					viewHolder.audioImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							Trace.d("TimelineFragment", "Trying to play " + audioFilePath);
							// Plays only once the file exists locally. Otherwise the row shows
							// "still downloading" and requests the download, so a later tap can
							// play it.
							if(new File(audioFilePath).exists()) {
								Trace.d("TimelineFragment", "Audio file exists.");
								JulietAudioManager.setAudioFile(audioFilePath);
								JulietAudioManager.setDelegate(audioDelegate);
								JulietAudioManager.playAudio();
							} else {
								holder.audioInfo.setText(R.string.timeline_audio_still_downloading);
								MediaHelper.downloadTimelineItem(context, itemId, true, true);
								Trace.d("TimelineFragment", "Audio File does not exist.");
							}
						}
					});

					viewHolder.audioPauseImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							// toggleAudio returns true when playback is now paused, so the button
							// switches to the play icon.
							boolean isPaused = JulietAudioManager.toggleAudio();

							if(isPaused) {
								((ImageView)arg0).setImageResource(R.drawable.timeline_audio_play_button);
							} else {
								((ImageView)arg0).setImageResource(R.drawable.timeline_audio_pause_button);
							}
						}
					});

				} else if("media".equalsIgnoreCase(eventType)) {

					viewHolder.media.setVisibility(View.VISIBLE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.secretDescription.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);
					registerForContextMenu(viewHolder.photoView);

					// State 3 or 2 shows the small send-progress preview instead of the full
					// media.
					if((timelineItem.state == 3 || timelineItem.state == 2) && viewHolder.sendProgress != null) {

						viewHolder.sendProgress.setVisibility(View.VISIBLE);
						viewHolder.sendPreviewView.setVisibility(View.VISIBLE);
						viewHolder.media.setVisibility(View.GONE);
						viewHolder.sendPreviewView.setImageBitmap(null);
						viewHolder.expiredTimestampView.setVisibility(View.GONE);

						if(!timelineItem.isSecret) {
							
							String fileURI = timelineItem.file == null ? null : "file://" + timelineItem.file;
							if(fileURI == null || "video".equalsIgnoreCase(mediaType)) {
								fileURI = MediaHelper.getFileUriForItemId(context, itemId, "video".equalsIgnoreCase(mediaType) ? 4 : 0);
							}
							// The preview is 50 dp square. Example: density 2.0 gives 100 px.
							picasso.load(fileURI)
							.resize((int) (50 * screenDensity), (int) (50 * screenDensity), true)
							.into(viewHolder.sendPreviewView);

						} else {
							viewHolder.sendPreviewView.setImageResource(R.drawable.timeline_media_lock_small);
						}

						if(timelineItem.isSendError) {

							viewHolder.sendProgressBar.setVisibility(View.GONE);
							progressBundles.remove(itemId);
							registerForContextMenu(viewHolder.sendErrorView);
							viewHolder.sendErrorView.setTag(itemId);
							viewHolder.sendErrorView.setVisibility(View.VISIBLE);
							viewHolder.sendErrorView.setText(R.string.timeline_read_receipts_error);

						} else {

							viewHolder.sendProgressBar.setVisibility(View.VISIBLE);
							viewHolder.sendErrorView.setVisibility(View.GONE);
							Bundle bundle = progressBundles.get(itemId);
							int total = -1;
							int current = 0;
							if(bundle != null) {
								total = bundle.getInt("total", -1);
								current = bundle.getInt("current", 0);
							}

							// With a known total the bar shows current of total. Otherwise max 0
							// and progress 100 are used.
							if(total != -1) {
								viewHolder.sendProgressBar.setMax(total);
								viewHolder.sendProgressBar.setProgress(current);
							} else {
								viewHolder.sendProgressBar.setMax(0);
								viewHolder.sendProgressBar.setProgress(100);
							}
						}

					} else if(timelineItem.secretExpirationState == 1 || timelineItem.secretExpirationState == 2) {

						viewHolder.sendProgress.setVisibility(View.VISIBLE);
						viewHolder.sendPreviewView.setVisibility(View.VISIBLE);
						viewHolder.media.setVisibility(View.GONE);
						viewHolder.sendPreviewView.setImageBitmap(null);
						if(viewHolder.sendProgressBar != null) {
							viewHolder.sendProgressBar.setVisibility(View.GONE);
						}
						if(viewHolder.sendErrorView != null) {
							viewHolder.sendErrorView.setVisibility(View.GONE);
						}
						
						viewHolder.expiredTimestampView.setVisibility(View.VISIBLE);
						viewHolder.sendPreviewView.setImageResource(R.drawable.timeline_media_lock_small);

						// expiredAt is in seconds. The 1000L literal makes the multiply a long,
						// because 1400000000 * 1000 would overflow an int. This reuses the
						// adapter's single Date instance rather than allocating one.
						date.setTime(timelineItem.expiredAt * 1000L);
						String expiredDate = mediumDateFormat.format(date);
						String time = shortTimeFormat.format(date);
						viewHolder.expiredTimestampView.setText(getSupportActivity().getResources().getString(R.string.timeline_media_expired, expiredDate, time));

					} else {

						boolean isVideo = "video".equalsIgnoreCase(mediaType);

						viewHolder.photoView.setImageBitmap(null);

						if(isOther) {
							RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) viewHolder.media.getLayoutParams();
							l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							l.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
							viewHolder.media.setLayoutParams(l);
						} else {
							RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) viewHolder.media.getLayoutParams();
							l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
							viewHolder.media.setLayoutParams(l);
						}

						viewHolder.secretDescription.setVisibility(View.GONE);
						// Clears a touch listener left by an earlier secret photo in this recycled
						// row, before the current item decides whether it needs one.
						viewHolder.photoView.setOnTouchListener(null);
						viewHolder.photoView.setOnClickListener(clickListener);
						viewHolder.mediaMore.setVisibility(View.VISIBLE);
						viewHolder.mediaMore.setImageResource(R.drawable.timeline_media_more);

						if(isVideo) {

							viewHolder.play.setVisibility(View.VISIBLE);
							viewHolder.mediaMore.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									showActionSheet(itemId);
								}
							});

							picasso.load(MediaHelper.getFileUriForItemId(context, itemId, 4))
							.resize(imageWidth, imageHeight, true)
							.centerCrop()
							.into(viewHolder.photoView);

						} else {

							viewHolder.play.setVisibility(View.GONE);
	
							if(timelineItem.isSecret) {
	
								viewHolder.photoView.setOnClickListener(null);
								viewHolder.secretDescription.setVisibility(View.VISIBLE);
								// Expiration state 3 shows the locked text and 4 the view-once
								// text. Any other value shows the timed text.
								if(timelineItem.secretExpirationState == 3) {
									viewHolder.secretDescription.setText(R.string.timeline_secret_locked);
								} else if(timelineItem.secretExpirationState == 4) {
									viewHolder.secretDescription.setText(R.string.timeline_secret_once);
								} else {
									// secretExpiration is in milliseconds and is shown in seconds.
									// Example: 5000 shows 5.
									viewHolder.secretDescription.setText(TimelineFragment.this.getSupportActivity().getResources().getString(R.string.timeline_secret_timed, timelineItem.secretExpiration / 1000));
								}
								viewHolder.mediaMore.setImageResource(R.drawable.timeline_media_delete);
								viewHolder.mediaMore.setOnClickListener(new DeleteListener(timelineItem));
	
								picasso.load(MediaHelper.getFileUriForItemId(context, itemId, 0))
								.transform(MediaHelper.getSecretPictureTransformation(getSupportActivity(), MediaHelper.getFileUriForItemId(context, itemId, 0)))
								.resize(imageWidth, imageHeight, true)
								.centerCrop()
								.into(viewHolder.photoView, imageLoadingErrorCallback);
	
								if(!(timelineItem.secretExpirationState == 1 || timelineItem.secretExpirationState == 2)) {
									
									viewHolder.photoView.setOnClickListener(hideMenuAndKeyboardClickListener);
									viewHolder.photoView.setOnTouchListener(new View.OnTouchListener() {
	
										@Override
										public boolean onTouch(View view, MotionEvent event) {
	
											boolean handled = false;
	
											// ACTION_DOWN re-reads the item from the database,
											// because its state may have changed since the row was
											// bound. The secret view opens only for state 0, after
											// a 200 ms hold, so a brief tap does not reveal it.
											if(event.getAction() == MotionEvent.ACTION_DOWN) {
	
												TimelineItem currentItem = database.getTimelineItem(timelineItem.itemId);
												if(currentItem != null) {
	
													preventSecretViewing = false;
	
													if(currentItem.state == 0) {
														secretHandler.postDelayed(new Runnable() {
															
															@Override
															public void run() {
																showSecretView(timelineItem);
															}
														}, 200);
													}
	
													// Returning true on ACTION_DOWN is what makes
													// Android deliver the matching ACTION_UP. If the
													// item is missing from the database, false is
													// returned and no UP follows.
													handled = true;
												}
	
											} else if(event.getAction() == MotionEvent.ACTION_UP) {
	
												// Lifting the finger hides the secret view again,
												// whether or not the delayed show has run.
												hideSecretView(timelineItem);
												handled = true;
	
											} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
												Trace.d("TimelineFragment", "Secret View Cancelled.");
											}
	
											return handled;
										}
									});
								}

							} else {

								viewHolder.mediaMore.setOnClickListener(new View.OnClickListener() {
	
									@Override
									public void onClick(View arg0) {
										showActionSheet(itemId);
									}
								});
								picasso.load(MediaHelper.getFileUriForItemId(context, itemId, 0))
								.resize(imageWidth, imageHeight, true)
								.centerCrop()
								.into(viewHolder.photoView, imageLoadingErrorCallback);
							}
						}
					}

				} else if("location".equalsIgnoreCase(eventType)) {

					registerForContextMenu(viewHolder.photoView);
					viewHolder.media.setVisibility(View.VISIBLE);
					viewHolder.expiredTimestampView.setVisibility(View.VISIBLE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.secretDescription.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);

					// Location rows show send progress only in state 3, unlike media rows, which
					// also do so in state 2.
					if(timelineItem.state == 3 && viewHolder.sendProgress != null) {

						viewHolder.sendProgress.setVisibility(View.VISIBLE);
						viewHolder.sendPreviewView.setVisibility(View.VISIBLE);
						viewHolder.media.setVisibility(View.GONE);
						viewHolder.category.setVisibility(View.INVISIBLE);

						try {

							if(timelineItem.mapData != null) {

								JSONObject data = new JSONObject(timelineItem.mapData);
								// A "venue" object switches the row to a category icon with name
								// and address. Without one, the map image is shown.
								if(data.has("venue")) {

									viewHolder.sendPreviewView.setVisibility(View.INVISIBLE);
									viewHolder.location.setVisibility(View.VISIBLE);
									viewHolder.category.setVisibility(View.VISIBLE);
									viewHolder.locationAddressView.setVisibility(View.INVISIBLE);
									viewHolder.locationNameView.setVisibility(View.INVISIBLE);
									viewHolder.categoryImage.setImageBitmap(null);

									JSONObject venue = data.optJSONObject("venue");
									String category = venue.optString("categoryID");

									if (category != null) {

										// Try to load categories if it hasn't already.
										foursquareManager.loadCategoriesAsynchronously();

										String categoryIcon = foursquareManager.getCategoryIcon(category);
										if(categoryIcon != null) {
											picasso.load(categoryIcon)
											.into(viewHolder.categoryImage);
										} else {
											viewHolder.categoryImage.setImageResource(R.drawable.location_pin_white);
										}
										
									} else {

										viewHolder.categoryImage.setImageResource(R.drawable.location_pin_white);
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Type 2 selects the item's location image.
						String fileURI = MediaHelper.getFileUriForItemId(context, itemId, 2);
						picasso.load(fileURI)
						.resize(imageWidth, imageHeight, true)
						.centerCrop()
						.into(viewHolder.sendPreviewView);

						if(timelineItem.isSendError) {

							viewHolder.sendProgressBar.setVisibility(View.GONE);
							viewHolder.sendErrorView.setVisibility(View.VISIBLE);

						} else {

							viewHolder.sendProgressBar.setVisibility(View.VISIBLE);
							viewHolder.sendErrorView.setVisibility(View.GONE);
							Bundle bundle = progressBundles.get(itemId);
							int total = -1;
							int current = 0;
							if(bundle != null) {
								total = bundle.getInt("total", -1);
								current = bundle.getInt("current", 0);
							}

							if(total != -1) {
								viewHolder.sendProgressBar.setMax(total);
								viewHolder.sendProgressBar.setProgress(current);
							} else {
								viewHolder.sendProgressBar.setMax(0);
								viewHolder.sendProgressBar.setProgress(100);
							}
						}
					} else {

						try {

							viewHolder.mediaMore.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									showActionSheet(itemId);
								}
							});

							if(timelineItem.mapData != null) {
								JSONObject data = new JSONObject(timelineItem.mapData);
								if(data.has("venue")) {
	
									viewHolder.media.setVisibility(View.GONE);
									viewHolder.location.setVisibility(View.VISIBLE);
									viewHolder.category.setVisibility(View.VISIBLE);

									viewHolder.location.setOnClickListener(clickListener);
	
									viewHolder.locationAddressView.setVisibility(View.VISIBLE);
									viewHolder.locationNameView.setVisibility(View.VISIBLE);
									viewHolder.locationAddressView.setOnClickListener(clickListener);
									viewHolder.locationNameView.setOnClickListener(clickListener);

									JSONObject venue = data.optJSONObject("venue");
									// The address line joins category name and address with ", ".
									// Example: "Park" and "X" give "Park, X". With no category
									// name, only the address is shown.
									String addressString = venue.optString("categoryName","");
									
									if (venue.has("address") ) {
										
										if (addressString.length() != 0 ) {
											addressString = addressString + ", "+venue.getString("address");
										} else {
											addressString = venue.getString("address");	
										}
									}
							
									viewHolder.locationAddressView.setText(addressString);
									viewHolder.locationNameView.setText(venue.optString("name"));
	
									viewHolder.categoryImage.setImageBitmap(null);
	
									String category = venue.optString("categoryID");
									if (category != null) {

										// Try to load categories if it hasn't already.
										foursquareManager.loadCategoriesAsynchronously();

										String categoryIcon = foursquareManager.getCategoryIcon(category);
										if(categoryIcon != null) {
											picasso.load(categoryIcon)
											.error(R.drawable.location_pin_white)
											.into(viewHolder.categoryImage);
										} else {
											viewHolder.categoryImage.setImageResource(R.drawable.location_pin_white);
										}
										
									} else {
										viewHolder.categoryImage.setImageResource(R.drawable.location_pin_white);
									}

									RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) viewHolder.category.getLayoutParams();
									RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) viewHolder.locationNameView.getLayoutParams();
									RelativeLayout.LayoutParams addressParams = (RelativeLayout.LayoutParams) viewHolder.locationAddressView.getLayoutParams();
									// Icon, name and address are mirrored by sender, with the same
									// add-and-clear rule pattern as the timestamp.
									if(from.equalsIgnoreCase(user.userID)) {
										imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
										imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
	
										nameParams.addRule(RelativeLayout.RIGHT_OF,viewHolder.category.getId());
										nameParams.addRule(RelativeLayout.LEFT_OF,0);
	
										addressParams.addRule(RelativeLayout.RIGHT_OF,viewHolder.category.getId());
										addressParams.addRule(RelativeLayout.LEFT_OF,0);
									} else {
										imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
										imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
										nameParams.addRule(RelativeLayout.LEFT_OF,viewHolder.category.getId());
										nameParams.addRule(RelativeLayout.RIGHT_OF,0);
	
										addressParams.addRule(RelativeLayout.LEFT_OF,viewHolder.category.getId());
										addressParams.addRule(RelativeLayout.RIGHT_OF,0);
									}
	
									viewHolder.category.setLayoutParams(imageParams);
									viewHolder.locationNameView.setLayoutParams(nameParams);
									viewHolder.locationAddressView.setLayoutParams(addressParams);
								} else {
	
									// Without a venue, the map image for the item goes into
									// photoView.
									viewHolder.photoView.setImageBitmap(null);
									viewHolder.photoView.setOnClickListener(clickListener);

									String fileURI = MediaHelper.getFileUriForItemId(context, itemId, 2);
									picasso.load(fileURI)
									.resize(imageWidth, imageHeight, true)
									.centerCrop()
									.into(viewHolder.photoView);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				} else if("nudge".equalsIgnoreCase(eventType)) {

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.VISIBLE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);

					// The nudge icon and text are mirrored by sender. The icon also differs
					// between sides.
					RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) viewHolder.nudgeImageView.getLayoutParams();
					RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) viewHolder.nudgeMessageView.getLayoutParams();

					if(from.equalsIgnoreCase(user.userID)) {
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
	
						messageParams.addRule(RelativeLayout.RIGHT_OF,viewHolder.nudgeImageView.getId());
						messageParams.addRule(RelativeLayout.LEFT_OF,0);

						viewHolder.nudgeImageView.setImageResource(R.drawable.timeline_nudge_icon);
					} else {
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						messageParams.addRule(RelativeLayout.RIGHT_OF,0);
						messageParams.addRule(RelativeLayout.LEFT_OF,viewHolder.nudgeImageView.getId());

						viewHolder.nudgeImageView.setImageResource(R.drawable.timeline_nudge_icon_other);
					}

					viewHolder.nudgeImageView.setLayoutParams(imageParams);
					viewHolder.nudgeMessageView.setLayoutParams(messageParams);
					
				} else if("pair".equalsIgnoreCase(eventType)) {

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);
					viewHolder.pair.setVisibility(View.VISIBLE);
					// INVISIBLE rather than GONE, so the data area keeps its space under the pair
					// banner.
					viewHolder.data.setVisibility(View.INVISIBLE);

					String pairType = timelineItem.pairType;
					User other = user.other;
					String otherName = getSupportActivity().getResources().getString(R.string.default_partner_name);
					if(other != null) {
						otherName = other.name;
					}

					// The long date for a pair event is formatted only when the row last showed
					// another item.
					if(viewHolder.pairTimestampView != null) {

						// Only show it if it changed
						Object o = viewHolder.pairTimestampView.getTag();
						if(o == null || !(o instanceof String) || !((String) o).equalsIgnoreCase(itemId)) {

							Date date = new Date(timestamp);
							String dateString = pairTimestampFormatter.format(date);
							viewHolder.pairTimestampView.setText(dateString);
							viewHolder.pairTimestampView.setTag(itemId);
						}
					}

					// Show profile pictures.
					picasso.load(MediaHelper.getFileUriForUserProfilePicture(context, user.userID))
					.noFade()
					.placeholder(R.drawable.me_default)
					.error(R.drawable.me_default)
					.transform(profileCircleTransformation)
					.into(viewHolder.pairImageView);

					if(other != null) {
						picasso.load(MediaHelper.getFileUriForUserProfilePicture(context, other.userID))
						.noFade()
						.placeholder(R.drawable.partner_default)
						.error(R.drawable.partner_default)
						.transform(profileCircleTransformation)
						.into(viewHolder.pairOtherImageView);
					} else {
						viewHolder.pairOtherImageView.setImageResource(R.drawable.partner_default);
					}

					// Same-item rebinds stop here, leaving the message and margins as they were.
					Object o = viewHolder.pairMessageView.getTag();
					if(o != null && (o instanceof String) && ((String)o).equalsIgnoreCase(itemId)) {
						return itemView;
					}

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.pairImageView.getLayoutParams();
					RelativeLayout.LayoutParams otherParams = (RelativeLayout.LayoutParams) viewHolder.pairOtherImageView.getLayoutParams();
					// Negative margins overlap the two pictures. Example: density 2.0 gives -10
					// px. Unpair instead separates them by 10 dp.
					params.rightMargin = (int) (-5 * screenDensity);
					otherParams.leftMargin = (int) (-5 * screenDensity);

					if("pair".equalsIgnoreCase(pairType)) {
						viewHolder.pairMessageView.setText(getSupportActivity().getResources().getString(R.string.timeline_pair, otherName));
					} else if("unpair".equalsIgnoreCase(pairType)) {
						viewHolder.pairMessageView.setText(getSupportActivity().getResources().getString(R.string.timeline_unpair, otherName));
						params.rightMargin = (int) (10 * screenDensity);
						otherParams.leftMargin = (int) (10 * screenDensity);
					} else if("rekindle".equalsIgnoreCase(pairType)) {
						viewHolder.pairMessageView.setText(getSupportActivity().getResources().getString(R.string.timeline_rekindle, otherName));
					} else {
						// An unrecognised pairType leaves the message empty.
						viewHolder.pairMessageView.setText("");
					}

					viewHolder.pairImageView.setLayoutParams(params);
					viewHolder.pairOtherImageView.setLayoutParams(otherParams);
					viewHolder.pairMessageView.setTag(itemId);

				} else {
					// Unknown types are only logged. Sub-view visibility is not reset here, so the
					// row keeps what it showed before.
					Trace.d("TimelineFragment", "The unknown item is " + itemId);
				}
			}

			return itemView;
		}
	}
}
