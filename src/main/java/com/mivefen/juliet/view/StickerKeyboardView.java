/*
 * Builds a vertical layout with a ViewPager above a fixed-height tab bar. The pager's adapter
 * reads the packs list: page 0 is the emoticon grid and page n shows pack n - 1. updateStickerMenu
 * replaces that list, notifies the adapter and rebuilds the tabs to match. Tabs and pages stay in
 * step both ways, since tapping a tab sets the pager item and each page selection highlights its
 * tab. Taps on keys, tabs and backspace go to the Delegate, and each handler does nothing while no
 * delegate is set.
 */
package com.mivefen.juliet.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Emoticons;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.model.StickerPack;

import java.io.File;
import java.util.ArrayList;

/**
 * Keyboard shown in place of the soft keyboard: one page of emoticons, then one page per
 * downloaded sticker pack, with a tab bar below (store, emoticons, pack icons, backspace). A long
 * press on a pack tab opens that pack. During the sticker tutorial an overlay blocks the tab bar.
 */
public class StickerKeyboardView extends LinearLayout {

	public interface Delegate {
		public void didSelectStickerStore();

		public void didSelectStickerPack(int packId);

		public void didSelectSticker(int packId, int stickerId);

		public void didSelectEmoticon(CharSequence emoticon);

		public void didSelectBackspace();
	}

	private final float density;
	private final ViewPager pager;
	private final LinearLayout tabs;
	private final View overlay;
	/**
	 * The keys are taken once, in the map's iteration order, so grid position i maps to
	 * emoticonKeys[i] both when drawing and when tapped.
	 */
	private final Integer[] emoticonKeys = Emoticons.emoticonMappingOrdered.keySet().toArray(new Integer[0]);
	private ArrayList<StickerPack> packs = new ArrayList<StickerPack>();
	/**
	 * Set at construction and updated in onConfigurationChanged; column counts read it whenever a
	 * page is built.
	 */
	private boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	private Delegate delegate;

	public StickerKeyboardView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.rgb(240, 240, 240));
		density = getResources().getDisplayMetrics().density;

		pager = new ViewPager(context);
		pager.setAdapter(new KeyboardPagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Height 0 with weight 1 gives the pager all the height left over after the bar.
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		int barHeight = (int) (44 * density);
		FrameLayout bar = new FrameLayout(context);
		bar.setBackgroundColor(Color.rgb(220, 220, 220));
		LinearLayout barContent = new LinearLayout(context);
		HorizontalScrollView scrollView = new HorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		tabs = new LinearLayout(context);
		scrollView.addView(tabs);
		// The scrolling tab strip takes the remaining width, so the backspace key stays at the end
		// of the bar however many packs there are.
		barContent.addView(scrollView, new LayoutParams(0, barHeight, 1));
		ImageView backspace = newTab(R.drawable.ic_input_delete);
		backspace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.didSelectBackspace();
				}
			}
		});
		barContent.addView(backspace);
		bar.addView(barContent);
		overlay = new View(context);
		overlay.setBackgroundColor(Color.argb(160, 0, 0, 0));
		// Being clickable, the overlay takes the taps meant for the tabs beneath it while it is
		// visible.
		overlay.setClickable(true);
		overlay.setVisibility(GONE);
		// Added after the tab content, so the FrameLayout draws it on top of the tabs.
		bar.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight));
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Rebuilds the pages with the column counts of the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Because getItemPosition returns POSITION_NONE, this rebuilds every page, so the grids
		// pick up the new column count.
		pager.getAdapter().notifyDataSetChanged();
	}

	public void hideKeyboard() {
		// Duration 0 hides the tutorial overlay at once.
		hideStickerMenuOverlay(false);
	}

	/**
	 * Reloads the downloaded packs and rebuilds the tabs. In the tutorial the first pack is shown
	 * and the tab bar is blocked until hideStickerMenuOverlay.
	 */
	public void updateStickerMenu(boolean isTutorial) {
		// The adapter is notified right away so that its page count matches the new list.
		packs = StoreManager.getInstance(getContext()).getDownloadedStickerPacks();
		pager.getAdapter().notifyDataSetChanged();

		// The tabs are rebuilt from scratch, so repeated calls don't duplicate them; child 0 is
		// the store tab.
		tabs.removeAllViews();
		ImageView store = newTab(R.drawable.side_menu_store);
		store.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.didSelectStickerStore();
				}
			}
		});
		tabs.addView(store);
		// Runs packs.size() + 1 times. i = 0 is the emoticon tab and i > 0 is packs[i - 1], so
		// strip child i + 1 belongs to pager page i.
		for (int i = 0; i <= packs.size(); i++) {
			final int page = i;
			// Pack tabs start empty and get their icon from Picasso; a pack without an icon URL
			// keeps a blank tab.
			ImageView tab = newTab(i == 0 ? R.drawable.ze_1 : 0);
			if (i > 0) {
				final StickerPack pack = packs.get(i - 1);
				if (pack.iconURL != null && pack.iconURL.length() > 0) {
					Picasso.with(getContext()).load(pack.iconURL).into(tab);
				}
				tab.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (delegate != null) {
							delegate.didSelectStickerPack(pack.id);
						}
						return true;
					}
				});
			}
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			tabs.addView(tab);
		}

		// Page 1 is the first pack. Without packs, the tutorial state is not entered.
		if (isTutorial && !packs.isEmpty()) {
			pager.setCurrentItem(1, false);
			// Alpha goes back to 1 because an earlier hide leaves it at 0.
			overlay.setAlpha(1f);
			overlay.setVisibility(VISIBLE);
		}
		// New tabs start unhighlighted, and the listener above only fires on selection events, so
		// the current page is highlighted here directly.
		selectTab(pager.getCurrentItem());
	}

	public void hideStickerMenuOverlay(boolean animated) {
		// Fades from the current alpha to 0. The end listener sets GONE so the overlay no longer
		// blocks the tabs.
		ObjectAnimator fade = ObjectAnimator.ofFloat(overlay, "alpha", 0f);
		fade.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				overlay.setVisibility(GONE);
			}
		});
		fade.setDuration(animated ? 300 : 0).start();
	}

	/** Tab 0 is the store, so page n has tab n + 1. */
	private void selectTab(int page) {
		// Starts at 1 to skip the store tab. For example, page 2 highlights child 3 and every
		// other tab turns transparent.
		for (int i = 1; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setBackgroundColor(i == page + 1 ? Color.rgb(240, 240, 240) : Color.TRANSPARENT);
		}
	}

	private ImageView newTab(int resId) {
		ImageView tab = new ImageView(getContext());
		int padding = (int) (8 * density);
		tab.setPadding(padding, padding, padding, padding);
		tab.setLayoutParams(new LayoutParams((int) (52 * density), LayoutParams.MATCH_PARENT));
		if (resId != 0) {
			tab.setImageResource(resId);
		}
		return tab;
	}

	/**
	 * A packed key holds a surrogate pair (high unit in the upper 16 bits); a small one is a
	 * single char.
	 */
	private static String emoticonString(int key) {
		// For example, 0x0041 has no upper bits and becomes one char, while 0xD800DC00 becomes the
		// two chars 0xD800 and 0xDC00.
		if ((key & 0xffff0000) == 0) {
			return String.valueOf((char) key);
		}
		return new String(new char[] { (char) (key >>> 16), (char) (key & 0xffff) });
	}

	private class KeyboardPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return packs.size() + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, which covers packs
			// being added, removed or reordered and a change in column count.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GridView grid = new GridView(getContext());
			final int cell;
			// Page 0 has no pack and shows emoticons.
			final StickerPack pack = position > 0 ? packs.get(position - 1) : null;
			if (pack == null) {
				// Emoticons use small 44dp cells in more columns, and stickers use 80dp cells in
				// fewer columns.
				grid.setNumColumns(landscape ? 11 : 7);
				cell = (int) (44 * density);
			} else {
				grid.setNumColumns(landscape ? 6 : 4);
				cell = (int) (80 * density);
			}
			// Stickers are loaded as file URLs under the app's files directory, at
			// stickers/<packId>/<stickerId>.
			final String stickerFolder = "file://" + getContext().getFilesDir() + File.separator + "stickers" + File.separator;
			grid.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return pack == null ? emoticonKeys.length : pack.stickers.size();
				}

				@Override
				public Object getItem(int position) {
					return pack == null ? emoticonKeys[position] : pack.stickers.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView imageView = (ImageView) convertView;
					// Only new views get layout params and padding; recycled views keep theirs.
					if (imageView == null) {
						imageView = new ImageView(getContext());
						imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, cell));
						int padding = (int) (6 * density);
						imageView.setPadding(padding, padding, padding, padding);
					}
					if (pack == null) {
						imageView.setImageResource(Emoticons.emoticonMappingOrdered.get(emoticonKeys[position]));
					} else {
						// Clears a recycled view so it doesn't show its previous sticker while
						// Picasso loads the new one.
						imageView.setImageDrawable(null);
						Picasso.with(getContext()).load(stickerFolder + pack.id + File.separator + pack.stickers.get(position).id).into(imageView);
					}
					return imageView;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (delegate == null) {
						return;
					}
					if (pack == null) {
						delegate.didSelectEmoticon(emoticonString(emoticonKeys[position]));
					} else {
						delegate.didSelectSticker(pack.id, pack.stickers.get(position).id);
					}
				}
			});
			// The grid is also the page's key object, which isViewFromObject compares by identity
			// and destroyItem removes.
			container.addView(grid);
			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
