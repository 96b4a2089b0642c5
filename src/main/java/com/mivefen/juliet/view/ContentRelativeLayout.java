package com.mivefen.juliet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout drawn shifted by an offset, used for sliding panels. The offset is a
 * translation, so touches follow the content and a new layout pass keeps it.
 */
public class ContentRelativeLayout extends RelativeLayout {
	private int offsetY;

	public ContentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOffsetX(int offset) {
		setTranslationX(offset);
	}

	public void setOffsetY(int offset) {
		offsetY = offset;
		setTranslationY(offset);
	}

	public int getOffsetY() {
		return offsetY;
	}
}
