/*
 * Lays out the ordered emoticon keys as pages of grid cells for a ViewPager, with the last cell of
 * each page reserved for backspace. instantiateItem builds each page of ImageViews on demand.
 * Tapping an emoticon turns its integer key into a UTF-16BE string for the delegate, and tapping
 * backspace calls didSelectBackspace. setOrientation changes the grid shape, and POSITION_NONE
 * makes the pager rebuild every page afterwards.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivefen.juliet.core.Emoticons;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.holoeverywhere.widget.LinearLayout;

public class EmoticonPageAdapter extends PagerAdapter {
	
	private int EMOTICONS_PER_ROW = 7;
	private int EMOTICON_ROWS = 3;
	/**
	 * One cell per page is backspace, so a portrait page holds 3 × 7 − 1 = 20 emoticons.
	 */
	private int EMOTICONS_PER_PAGE = EMOTICON_ROWS * EMOTICONS_PER_ROW - 1;
	
	private Context context;
	private Object[] emoticonKeys;
	private int emoticonsCount;
	private JulietEmojiKeyboardDelegate delegate;
	
	public EmoticonPageAdapter(Context context) {
		this.context = context;
		// A key's index in this array is its sequence number across all pages, in the key-set
		// order of emoticonMappingOrdered.
		this.emoticonKeys = Emoticons.emoticonMappingOrdered.keySet().toArray();
		emoticonsCount = emoticonKeys.length;
	}
	
	public void setOrientation(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			EMOTICON_ROWS = 2;
			// Landscape pages hold 2 × 11 − 1 = 21 emoticons.
			EMOTICONS_PER_ROW = 11;
		} else {
			EMOTICON_ROWS = 3;
			EMOTICONS_PER_ROW = 7;
		}
		EMOTICONS_PER_PAGE = EMOTICON_ROWS * EMOTICONS_PER_ROW - 1;
		
		// force reinstantiation of all views
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Rounds up, so 45 emoticons in portrait give ceil(45 / 20) = 3 pages, the last holding 5.
		// No emoticons means no pages.
		return (int) Math.ceil((double) emoticonsCount / EMOTICONS_PER_PAGE);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page layout returned by instantiateItem serves as its own key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density; 
		// Converts dp to pixels; at density 2.0 the padding is 16 px and the cell height 106 px.
		int padding = (int) (8 * density);
		int cellHeight = (int) (53 * density);
		
		LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(padding, padding, padding, padding);
        
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainLayoutParams.weight = 1;
        
        // sn is the index of the first emoticon in the current row. Because each page skips the
        // backspace cell, page 1 in portrait starts at 20.
        int sn = position * EMOTICONS_PER_PAGE;
        
        for (int row = 0; row < EMOTICON_ROWS; row++) { 
        	
        	LinearLayout rowLayout = new LinearLayout(context);
	        
        	for (int i = 0; i < EMOTICONS_PER_ROW; i++) {
        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);
        		params.gravity = Gravity.CENTER;
        		params.weight = 1;
        		ImageView emoticonView = new ImageView(context);
        		emoticonView.setBackgroundResource(R.drawable.abs__item_background_holo_light);
        		emoticonView.setPadding(padding, padding, padding, padding);
        		emoticonView.setLayoutParams(params);
        		// The bottom-right cell is backspace on every page, however many emoticons remain.
        		if (row == EMOTICON_ROWS - 1 && i == EMOTICONS_PER_ROW - 1) {
        			emoticonView.setImageResource(R.drawable.ic_input_delete);
        			emoticonView.setOnClickListener(new OnClickListener() {
					
						@Override
						public void onClick(View v) {
							if (delegate != null) {
								delegate.didSelectBackspace();
							}
						}
					});
        		} else {
        			Object obj = getEmoticon(sn + i);
        			// Cells past the end of the keys, or with non-Integer keys, stay blank and get
        			// no click handler.
        			if (obj != null && obj instanceof Integer) {
        				final Integer key = (Integer) obj;
        				emoticonView.setImageResource(Emoticons.emoticonMappingOrdered.get(key));
        				emoticonView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								JulietEmojiKeyboardDelegate listener = delegate;
								try {
									 if (listener != null) {
										byte[] stringBytes;
										// Keys that fit in 16 bits become 2 big-endian bytes,
										// larger keys 4 bytes, and both are decoded as UTF-16BE.
										// For example, key 0x0041 gives bytes 00 41 and the string
										// "A".
										if ((key & 0xffff0000) == 0) {
											stringBytes = ByteBuffer.allocate(2).putShort(key.shortValue()).array();
										} else {
											stringBytes = ByteBuffer.allocate(4).putInt(key).array();
										}
										String oneText = new String(stringBytes, "UTF-16BE");
										delegate.didSelectEmoji(oneText);
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						});
        			}
        		}
        		
        		rowLayout.addView(emoticonView);
        	}
        	
	        // Every row shares the same weight-1 params, so the rows split the page height evenly.
	        rowLayout.setLayoutParams(mainLayoutParams);
	        mainLayout.addView(rowLayout);
	        
	        sn += EMOTICONS_PER_ROW;
        }
        
        ((ViewPager) container).addView(mainLayout, 0);
			
		return mainLayout;
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page view that instantiateItem added to the pager.
		container.removeView((View) object);
    }
	
	public Object getEmoticon(int sn) {
		// Indices past the end return null, which instantiateItem renders as an empty cell.
		return sn < emoticonsCount ? emoticonKeys[sn] : null;
	}
	
	public void setDelegate(JulietEmojiKeyboardDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public int getItemPosition(Object object) {
		   // Marking every page stale makes the pager destroy and rebuild all pages after
		   // setOrientation's notifyDataSetChanged, so they take the new grid shape.
		   return POSITION_NONE;
	};
}
