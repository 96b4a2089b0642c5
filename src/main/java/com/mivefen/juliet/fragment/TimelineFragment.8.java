package com.mivefen.juliet.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.JulietTimelineDelegate;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.activity.ImageActivity;
import com.mivefen.juliet.activity.VideoActivity;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.FoursquareManager;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;

import java.io.File;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.holoeverywhere.widget.ListView;

public class TimelineFragment extends BaseFragment implements
		JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate,
		AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate,
		ActionSheetFragment.ActionSheetFragmentDelegate, TutorialSelfieFragment.TutorialSelfieFragmentDelegate,
		TutorialStickerFragment.TutorialStickerFragmentDelegate,
		TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {

	private JulietTimelineDelegate delegate;

	private Database database;
	private User user;

	private ListView timelineList;

	boolean _isActionSheetShowing = false;
	private int timelineLimit;
	private int timelineOffset;
	private int timelineSelection;
	private boolean isTimelineLoading;

	private class TimelineAdapter extends BaseAdapter {
		private boolean loadingInProgress = false;

		private int totalItems;
		private ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();

		private Format timestampFormatter = new SimpleDateFormat("MMM d", Locale.getDefault());
		private Format pairTimestampFormatter = DateFormat.getDateInstance(DateFormat.LONG);
		private Format mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		private Format shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		private Date date = new Date();
		private Context context;

		private FoursquareManager foursquareManager;
		private String stickerFolderPath = null;

		private SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

		private User user;
		private Picasso picasso;
		private Transformation profileCircleTransformation;
		private Transformation profileOtherCircleTransformation;
		private Resources resources;
		private File filesFolder;
		private int screenWidth;
		private int screenHeight;
		private float screenDensity;

		// Loads older items when the list is scrolled to the top; at most 400 items stay loaded.
		private final GrandCentralDispatch.Dispatchable checkLoadOlderTimelineRunnable = new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				if (isTimelineLoading) {
					// Cancelling first keeps a single queued retry while a load is running, which
					// is then rechecked every second.
					GrandCentralDispatch.cancelAllBackground(checkLoadOlderTimelineRunnable);
					GrandCentralDispatch.runInBackgroundLowDelayed(checkLoadOlderTimelineRunnable, 1000L);
				} else if (timelineList.getFirstVisiblePosition() == 0 && timelineOffset + timelineLimit < totalItems) {
					int totalTimeline = database.getTimelineSize();
					// Example: total 600, limit 350, offset 0 gives 250 possible and 100 added;
					// limit becomes 450, offset moves by 50, and limit is clamped to 400
					// afterwards. The offset must use the unclamped limit.
					int possibileNewItems = totalTimeline - timelineLimit - timelineOffset;
					int itemsToAdd = Math.min(possibileNewItems, 100);
					// True only when more than 100 older items remain, so the load-older row stays
					// at the top and the selection is one row further down.
					boolean addNew = possibileNewItems != itemsToAdd;
					timelineLimit += itemsToAdd;
					timelineOffset += Math.max(timelineLimit - 400, 0);
					if (timelineLimit > 400) {
						timelineLimit = 400;
					}
					timelineSelection = addNew ? itemsToAdd : itemsToAdd - 1;
					updateTimeline(false);
				}
				loadingInProgress = false;
			}
		};

		private Callback imageLoadingErrorCallback = new Callback() {
			@Override
			public void onSuccess(ImageView imageView) {}
			@Override
			public void onError(ImageView imageView) {
				// The view tag must be the item id String; a failed image load triggers a fresh
				// download of that item.
				MediaHelper.downloadTimelineItem(getSupportActivity(), (String) imageView.getTag(), false, true);
            }
		};

		private TimelineAdapter(Context context) {
			this.context = context;
			this.foursquareManager = FoursquareManager.getInstance(getSupportActivity());
			this.user = User.getInstance(context);
			File folder = getSupportActivity().getFilesDir();
			if (folder != null) {
				// Left null when the files directory is unavailable.
				stickerFolderPath = "file://" + folder.getAbsolutePath() + File.separator + "stickers";
			}

			this.picasso = Picasso.with(context);
			this.profileCircleTransformation = MediaHelper.getProfilePictureTransformation(getSupportActivity(), this.user, true);
			this.profileOtherCircleTransformation = MediaHelper.getProfilePictureTransformation(getSupportActivity(), this.user.other, true);
			this.resources = getSupportActivity().getResources();
			this.filesFolder = getSupportActivity().getFilesDir();

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getSupportActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			screenDensity = displayMetrics.density;
		}

		public void notifyItemChanged(String itemID) {
			try {
				int totalVisibleItem = getCount();
				// Visible list positions are converted to reversed indices into items. Extra rows
				// can make an index out of range; any exception is swallowed, and nothing is
				// refreshed.
				int firstListVisible = totalVisibleItem - (timelineList.getLastVisiblePosition() + 1);
				int latestListVisible = (totalVisibleItem - (timelineList.getFirstVisiblePosition() + 1));
				for (int i = firstListVisible; i <= latestListVisible; i++) {
					if (itemID.equalsIgnoreCase(items.get(i).itemId)) {
						TimelineItem updatedItem = database.getTimelineItem(itemID);
						if (updatedItem != null) {
							items.set(i, updatedItem);
						}
						// Refreshes even when the database no longer returns the item. Only the
						// first match is handled.
						this.notifyDataSetChanged();
						return;
					}
				}
			} catch (Exception e){}
		}

		public void addItem(TimelineItem item) {
			if (items == null) {
				items = new ArrayList<TimelineItem>();
			}
			// Index 0 is the newest item. Raising totalItems and timelineLimit together keeps the
			// load-older row condition unchanged.
			items.add(0, item);
			totalItems++;
			timelineLimit++;
		}

		public void changeData(ArrayList<TimelineItem> items, int totalItems) {
			this.items = items;
			this.totalItems = totalItems;
		}

		public int getItemsCount() {
			// Unlike getCount, this excludes the load-older and archive rows.
			return items != null ? items.size() : 0;
		}

		@Override
		public int getCount() {
			int total = 0;
			if (items != null) {
				total = items.size();
				// One extra row when older items exist beyond the loaded window.
				if (totalItems > timelineOffset + timelineLimit) {
					total++;
				}
				if (timelineOffset > 0)
					total++;

				boolean hasRestored = Preferences.getInstance(context).getBoolean("hasArchivedItems", false);
				Object settingObject = user.getSettings("archive");
				// The archive row appears only when the whole timeline is loaded.
				if (hasRestored && settingObject != null && settingObject instanceof Integer) {
					int value = (Integer) settingObject;
					if (value != 0 && totalItems < timelineOffset + timelineLimit) {
						total++;
					}
				}
			}
			return total;
		}

		@Override
		public Object getItem(int position) {
			// Adapter positions run oldest-first while items holds newest at index 0, so a
			// position is reversed after skipping extra rows. Example: 3 items with the load-older
			// row: position 0 gives -1, reversed 3, so null (the row itself); position 1 gives
			// items[2]; position 3 gives items[0]. Any other trailing row also maps out of range
			// and returns null.
			int pos = position;
			Object settingObject = user.getSettings("archive");
			boolean hasRestored = Preferences.getInstance(context).getBoolean("hasArchivedItems", false);
			if (hasRestored && settingObject != null && settingObject instanceof Integer) {
				int value = (Integer) settingObject;
				if (value != 0 && totalItems < timelineOffset + timelineLimit) {
					pos--;
				}
			}
			if (totalItems > timelineOffset + timelineLimit) {
				pos--;
			}
			pos = items.size() - pos - 1;
			if (pos < 0 || pos >= items.size()) {
				return null;
			} else {
				return items.get(pos);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View.OnClickListener hideMenuAndKeyboardClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideActionMenu();
				if (isKeyboardShowing()) {
					hideKeyboard();
				}
			}
		};

		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideActionMenu();
				// When the keyboard is open, a tap only closes it and opens nothing.
				if (isKeyboardShowing()) {
					hideKeyboard();
				} else {
					if (_isActionSheetShowing)
						return;

					try {
						Object data = view.getTag();
						// The tag must be the item id; a missing database item throws, which is
						// caught and printed.
						if (data != null && data instanceof String) {
							String itemID = (String) data;
							TimelineItem item = database.getTimelineItem(itemID);
							if ("media".equalsIgnoreCase(item.eventType)) {
								boolean isVideo = "video".equalsIgnoreCase(item.mediaType);
								((BaseActivity) getSupportActivity()).customStartActivity(
										new Intent(getSupportActivity(), isVideo ? VideoActivity.class : ImageActivity.class)
												.putExtra("itemId", item.itemId));
							} else if ("location".equalsIgnoreCase(item.eventType)) {
								Intent intent = new Intent();
								if (item.mapData != null) {
									intent.putExtra("data", item.mapData);
								}
								intent.putExtra("fromMe", item.from.equalsIgnoreCase(user.userID));
								if (delegate != null) {
									// Request code 8 is passed through to the delegate.
									delegate.timelineDidSelectLocation(intent, 8);
								}
							}
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		};
	}

}
