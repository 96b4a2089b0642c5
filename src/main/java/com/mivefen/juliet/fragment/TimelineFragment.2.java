package com.mivefen.juliet.fragment;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.JulietTimelineDelegate;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.JulietAudioManager;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.view.ContentRelativeLayout;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;

import java.io.File;
import java.util.ArrayList;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

//
// Timeline screen
//
public class TimelineFragment extends BaseFragment implements
		JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate,
		AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate,
		ActionSheetFragment.ActionSheetFragmentDelegate,
		TutorialSelfieFragment.TutorialSelfieFragmentDelegate,
		TutorialStickerFragment.TutorialStickerFragmentDelegate,
		TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {
	private WalletGestureDetector gestureDetector;
	private TimelineAdapter timelineAdapter;
	private ListView timelineList;
	private EditText textEdit;
	private ImageButton plusButton;
	private ImageView plusImage;

	private ImageButton sendButton;

	private ContentRelativeLayout entireView;
	private StickerKeyboardView stickerKeyboardView;
	private int timelineLimit;
	private int timelineOffset;
	private int timelineSelection;

	// Tablet
	private boolean tabletMode;
	private boolean isInTimeline;
	private boolean isTimelineLoading;

	// Configuration
	boolean _isStickerKeyboardShowing = false;
	boolean _isChangingOrientation = false;

	private JulietTimelineDelegate delegate;
	private LocalBroadcastReceiver localBroadcastReceiver = new LocalBroadcastReceiver();

	// References
	private WalletView wallet;
	private TextView badge;
	private Database database;
	private User user;
	private Romeo romeo;
	private LocalBroadcastManager localBroadcastManager;
	private ActionSheetFragment actionSheetFragment;
	boolean _isTutorialShowing = false, _tutorialShown = false;
	private TutorialFragment tutorialFragment;

	private boolean updateTimelineBacklog;
	private boolean updateTimelineInProgress;

	/*
	 * 
	 * Intercept Touch events for Wallet
	 */

	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = gestureDetector.onTouchEvent(ev);
		return result;
	}

	@Override
	public void onKeyboardClose() {
		super.onKeyboardClose();
		// we shouldn't hide sticker pad when just changing orientation
		if (!_isChangingOrientation) {
			hideStickerKeyboard();
		}

		if (tutorialFragment != null) {
			tutorialFragment.tutorialRestart();
		}
	}

	@Override
	public void onKeyboardOpen() {
		super.onKeyboardOpen();
		// we shouldn't hide Wallet when just changing orientation
		if (!_isChangingOrientation) {
			hideWallet(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (actionSheetFragment != null)
			actionSheetFragment.onResume();

		isInTimeline = true;

		// register for timeline broadcasts
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mivefen.juliet.action.TIMELINE_UPDATED");
		filter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
		filter.addAction("com.mivefen.juliet.action.USER_PICTURE_UPDATED");
		filter.addAction("com.mivefen.juliet.item_updates");
		filter.addAction("com.mivefen.juliet.sticker_updates");
		filter.addAction("com.mivefen.juliet.progress_updates");
		filter.addAction("intent.action.BADGE_STORE_UPDATED");
		// This registration is paired with the unregister in onPause.
		localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);

		// update enabled for send button
		Editable editable = textEdit.getText();
		sendButton.setEnabled(editable.length() > 0);

		Analytics.startTimedEvent("TIMELINE_START");

		if (tabletMode)
			updateTimeline(false);

		wallet.updateViewWithUser();
		wallet.updateViewWithLocation();

		database.upgradeStickersIfNeeded();

		downloadMediaItemsIfNotDownloaded();

		archiveItemsIfNeeded();

		// The badge uses count 3 and is only refreshed while the sticker keyboard is hidden.
		if (_isStickerKeyboardShowing == false) {
			int count = BadgeManager.getInstance(getSupportActivity())
					.getBadgeCount(3);

			badge.setText(String.valueOf(count));
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}

		_tutorialShown = tutorialFragment == null ? false : true;
	}

	public void downloadMediaItemsIfNotDownloaded() {
		// Runs 2 s later in the background. Any item of type 1 whose file is missing is
		// downloaded; videos use path kind 3 and everything else uses 0.
		GrandCentralDispatch.runInBackgroundHighDelayed(new Dispatchable() {

			@Override
			public void run() {
				ArrayList<TimelineItem> selectedItems = database
						.getTimelineItems(1);

				for (int i = selectedItems.size() - 1; i >= 0; i--) {
					TimelineItem item = selectedItems.get(i);
					boolean isVideo = "video".equalsIgnoreCase(item.mediaType);
					String filePathForItemId = MediaHelper
							.getFilePathForItemId(
									getSupportActivity(),
									item.itemId,
									isVideo ? 3 : 0);

					File file = new File(filePathForItemId);

					if (!file.exists()) {
						MediaHelper.downloadTimelineItem(
								getSupportActivity(), item.itemId, false, false);
					}

				}

			}
		}, 2000);
	}

	public void archiveItemsIfNeeded() {
		User user = User.getInstance(getSupportActivity());
		Object archive = user.getSettings("archive");
		if (archive != null) {
			// The setting must be stored as an Integer, in seconds; 0 turns archiving off. The
			// product is computed as a long, so a large value does not overflow int. With 86400,
			// items older than one day are deleted.
			long v = (Integer) archive;
			if (v != 0) {
				long currentTime = System.currentTimeMillis() - (v * 1000);
				romeo.deleteTimelineItemsBefore(currentTime);
				updateTimeline(false);
			}
		}
	}

	public void test() {
		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {

			@Override
			public void run() {
				int counts = 50000;
				int sc = 10;

				// The loop runs once, for position 10, and times 50000 reuses of one row view.
				for (int p = sc; p < 11; p++) {
					Trace.d("TimelineFragment", "Time to Start experiment");
					View view = timelineAdapter.getView(p, null, null);
					long start = System.currentTimeMillis();
					if (view != null) {
						for (int i = 0; i < counts; i++) {
							timelineAdapter.getView(p, view, null);
						}
					}

					long end = System.currentTimeMillis();
					Trace.d("TimelineFragment", "Time to End experiment " + p
							+ ", " + (end - start));
				}
			}
		});
	}

	// Pause
	@Override
	public void onPause() {
		super.onPause();

		isInTimeline = false;

		JulietAudioManager.reset();

		// unregister broadcasts
		if (localBroadcastManager == null) {
			// The manager may be unset here, so it is fetched before unregistering. onResume uses
			// it directly and relies on it being assigned beforehand.
			localBroadcastManager = LocalBroadcastManager
					.getInstance(getSupportActivity());
		}
		localBroadcastManager.unregisterReceiver(localBroadcastReceiver);

		// if the user invoked pause (ie. audio recording) hide the wallet
		if (((BaseActivity) getSupportActivity()).userInvokedPause) {
			hideWallet(true);
		}
		hideKeyboard();
		hideTutorial();

		Analytics.endTimedEvent("TIMELINE_START");
		Analytics.logEvent("TIMELINE_FINISH");
	}

	@Override
	public void onDestroy() {
		// The sticker keyboard is hidden before the base fragment is torn down.
		if (_isStickerKeyboardShowing == true) {
			hideStickerKeyboard();
		}

		super.onDestroy();
	}

	// getTitle
	@Override
	public String getTitle() {
		return user.other.name;
	}

	@Override
	public void didSelectStickerStore() {
		hideKeyboard();

		timelineList.post(new Runnable() {
			@Override
			public void run() {
				if (TimelineFragment.this.delegate != null) {
					TimelineFragment.this.delegate.timelineDidSelectStickerStore();
				}
			}
		});
	}

	/*
	 * 
	 * Sticker pager
	 */
	@Override
	public void didSelectStickerPack(final int packId) {
		hideKeyboard();

		timelineList.post(new Runnable() {
			@Override
			public void run() {
				if (TimelineFragment.this.delegate != null) {
					TimelineFragment.this.delegate
							.timelineDidSelectStickerPack(packId);
				}
			}
		});
	}

	@Override
	public void didSelectSticker(final int packId, final int stickerId) {
		// The new id is derived from the last stored id. The item is shown locally in state 3
		// before it is sent.
		String lastItemId = database.getTimelineLastItemId();

		String genItemId = JulietUtilities.getGeneratedItemID(lastItemId);

		final TimelineItem item = new TimelineItem();
		item.itemId = genItemId;
		item.eventType = "sticker";
		try {
			JSONObject obj = new JSONObject();
			obj.put("pack", packId);
			obj.put("sticker", stickerId);
			item.text = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// If the JSON cannot be built, the sticker is sent with empty text.
			item.text = "";
		}
		item.from = user.userID;
		item.timestamp = System.currentTimeMillis();
		item.state = 3;

		timelineAdapter.addItem(item);
		timelineAdapter.notifyDataSetChanged();

		// On the tutorial path, sending waits 2 s, while the else branch sends at once. After that
		// 2 s, the overlay closes at +350 ms, the keyboard at +550 ms, the plus button pulses at
		// +1400 ms and the action menu opens at +1800 ms.
		if (_isTutorialShowing == true
				&& tutorialFragment instanceof TutorialStickerFragment) {
			final TutorialStickerFragment tutorialStickerFragment = (TutorialStickerFragment) tutorialFragment;
			tutorialStickerFragment.tutorialStickerSelected(packId, stickerId);
			try {
				JSONObject _tutorialSettings;
				_tutorialSettings = new JSONObject();
				_tutorialSettings.put("t", "sticker");
				_tutorialSettings.put("s", "f");
				user.putSettings("tut", _tutorialSettings);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {

				@Override
				public void run() {
					if (tutorialStickerFragment != null) {
						tutorialStickerFragment.tutorialHide();
					}

					GrandCentralDispatch.runOnUiThreadDelayed(
							new Dispatchable() {

								@Override
								public void run() {
									if (stickerKeyboardView != null) {
										stickerKeyboardView
												.hideStickerMenuOverlay(false);
									}
								}
							}, 350);

					GrandCentralDispatch.runOnUiThreadDelayed(
							new Dispatchable() {

								@Override
								public void run() {
									hideKeyboard();
								}
							}, 550);

					GrandCentralDispatch
							.runInBackgroundHigh(new MessageSenderRunnable(
									item, null));

					GrandCentralDispatch.runOnUiThreadDelayed(
							new Dispatchable() {

								@Override
								public void run() {

									// The plus button and image scale to 1.5 over 75 ms. The
									// listener then scales them back to 1 over another 75 ms.
									AnimatorSet set = new AnimatorSet();
									set.playTogether(
											ObjectAnimator.ofFloat(plusImage,
													"scaleX", 1f, 1.5f),
											ObjectAnimator.ofFloat(plusButton,
													"scaleX", 1f, 1.5f),
											ObjectAnimator.ofFloat(plusImage,
													"scaleY", 1f, 1.5f),
											ObjectAnimator.ofFloat(plusButton,
													"scaleY", 1f, 1.5f));
									set.setDuration(75).start();

									set.addListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(
												Animator arg0) {
										}

										@Override
										public void onAnimationRepeat(
												Animator arg0) {
										}

										@Override
										public void onAnimationEnd(Animator arg0) {
											AnimatorSet set = new AnimatorSet();
											set.playTogether(
													ObjectAnimator.ofFloat(
															plusImage, "scaleX",
															1.5f, 1f),
													ObjectAnimator.ofFloat(
															plusButton,
															"scaleX", 1.5f, 1f),
													ObjectAnimator.ofFloat(
															plusImage, "scaleY",
															1.5f, 1f),
													ObjectAnimator.ofFloat(
															plusButton,
															"scaleY", 1.5f, 1f));
											set.setDuration(75).start();
										}

										@Override
										public void onAnimationCancel(
												Animator arg0) {
										}
									});

								}
							}, 1400);

					GrandCentralDispatch.runOnUiThreadDelayed(
							new Dispatchable() {

								@Override
								public void run() {
									showActionMenu();
								}
							}, 1800);
				}
			}, 2000);

			// TutorialDone is written at once, before the delayed steps run. commit writes
			// synchronously.
			PreferenceManager.getDefaultSharedPreferences(getSupportActivity())
					.edit().putBoolean("TutorialDone", true).commit();

		} else {
			GrandCentralDispatch
					.runInBackgroundHigh(new MessageSenderRunnable(item, null));
		}
	}

	/*
	 * 
	 * Emoji keyboard
	 */
	@Override
	public void didSelectEmoji(CharSequence emoji) {
		// Replaces the current selection; with no selection, the emoji is inserted at the cursor.
		textEdit.getText().replace(textEdit.getSelectionStart(),
				textEdit.getSelectionEnd(), emoji);
	}

	@Override
	public void didSelectEmoticon(CharSequence emoji) {
		textEdit.getText().replace(textEdit.getSelectionStart(),
				textEdit.getSelectionEnd(), emoji);
	}

	@Override
	public void didSelectBackspace() {
		// A down/up pair makes the field delete exactly as a hardware backspace would.
		textEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL));
		textEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_DEL));
	}

	/*
	 * 
	 * Keyboard support
	 */
	public void getLocationInWindow(int[] location) {
		entireView.getLocationInWindow(location);
	}

	/*
	 * 
	 * Timeline
	 */
	public void updateTimeline(boolean scrollToBottom) {
		// The limit is only recomputed while it is below 100; once it reaches 100 or more it keeps
		// its value. With scrollToBottom the size is clamped to 100..400: size 50 gives 100, size
		// 250 gives 250, size 1000 gives 400.
		int size = database.getTimelineSize();

		if (scrollToBottom) {
			if (timelineLimit < 100) {
				timelineLimit = Math.min(size, 400);
				timelineLimit = Math.max(timelineLimit, 100);
			}

			timelineOffset = 0;
			timelineSelection = timelineLimit;
		} else {
			// Without scrolling, the limit is what remains past the offset, clamped to 0..100. For
			// example, size 130 with offset 20 gives 100, and size 30 with offset 40 gives 0.
			if (timelineLimit < 100) {
				timelineLimit = size - timelineOffset;
				if (timelineLimit > 100)
					timelineLimit = 100;
				if (timelineLimit < 0)
					timelineLimit = 0;
			}
		}

		updateTimelineInternal();
	}

	/**
	 * Serializes timeline loads. A call made while a load is running only sets the backlog flag.
	 * When the UI callback finishes, it clears the in-progress flag and reruns once, so any number
	 * of calls during one load collapse into a single extra load.
	 */
	private synchronized void updateTimelineInternal() {
		if (updateTimelineInProgress) {
			updateTimelineBacklog = true;
			return;
		}

		updateTimelineInProgress = true;
		GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
			@Override
			public void run() {
				String lastId = null;

				ArrayList<TimelineItem> items = database.getTimelineItems(0,
						timelineLimit, timelineOffset);
				int count = database.getTimelineSize();

				Trace.d("TimelineFragment", "The retrieved count is "
						+ items.size() + ", " + database.getTimelineSize());

				// lastId is the first item, in the order returned, that has a sender other than
				// the current user. Items with a null sender are skipped.
				if (items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						TimelineItem item = items.get(i);
						if (item != null && item.from != null
								&& !(item.from.equalsIgnoreCase(user.userID))) {
							lastId = item.itemId;
							break;
						}
					}
				}

				if (lastId != null) {
					String userLastId = user.lastAck;
					// String.compareTo orders ids as text, not numbers ("9" is greater than "10").
					// An ack is sent only for an id that sorts after the stored one and does not
					// contain the text "null".
					if (userLastId == null || (lastId.compareTo(userLastId) > 0 && !lastId.contains("null"))) {
						updateTimelineAck(lastId);
					}
				}

				// Set before the UI post. It is cleared only 2 s after the data is applied, once
				// timeline notifications have been cleared.
				isTimelineLoading = true;

				final ArrayList<TimelineItem> finalItems = items;
				final int finalCount = count;

				GrandCentralDispatch.runOnUiThread(new Dispatchable() {
					@Override
					public void run() {
						User user = User.getInstance(getSupportActivity());
						// When logged out, the list is emptied and the loaded items are dropped.
						if (!user.isLoggedIn()) {
							timelineAdapter.changeData(
									new ArrayList<TimelineItem>(), 0);
							timelineAdapter.notifyDataSetChanged();
						} else {
							if (timelineAdapter != null && finalItems != null) {
								GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
									@Override
									public void run() {
										Core.getNotificationManager()
												.clearTimelineNotifications(getSupportActivity());
										isTimelineLoading = false;
									};
								}, 2000);

								timelineAdapter.changeData(finalItems,
										finalCount);
								timelineAdapter.notifyDataSetChanged();

								// Selection is applied now and again after the list handles the
								// data change. It is then reset to -1 so later refreshes keep the
								// scroll position.
								if (timelineSelection != -1)
									timelineList.setSelection(timelineSelection);

								if (timelineSelection != -1) {
									timelineList.post(new Runnable() {
										@Override
										public void run() {
											timelineList
													.setSelection(timelineSelection);
											timelineSelection = -1;
										}
									});
								}
							}
						}

						// This must run on every path, including the logged-out one, or later
						// updateTimelineInternal calls would only set the backlog and no load
						// would start again.
						updateTimelineInProgress = false;
						if (updateTimelineBacklog) {
							updateTimelineBacklog = false;
							updateTimelineInternal();
						}
					}
				});
			}
		});
	}

	private void updateTimelineAck(final String lastId) {
		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
			@Override
			public void run() {
				romeo.timelineAck(lastId);
			}
		});
	}

	private void scrollToBottom() {
		// The selection jumps to the limit first, then smooth-scrolls to the end. It falls back to
		// the limit when the list is empty.
		timelineList.setSelection(timelineLimit);

		if (timelineList.getCount() > 0) {
			timelineList.smoothScrollToPosition(timelineList.getCount());
		} else {
			timelineList.smoothScrollToPosition(timelineLimit);
		}
	}
}
