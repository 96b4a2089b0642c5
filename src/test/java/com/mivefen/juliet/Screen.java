package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the texts a person sees on an activity's screen, one per line; finding, tapping and starting screens. */
public final class Screen {
	private Screen() {
	}

	public static String text(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.append(text.toString().trim()).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** The first shown view under v with that id (Integer), of that class (Class) or with that text (String). */
	public static View find(View v, Object key) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (key.equals(v.getId()) || key instanceof Class && ((Class<?>) key).isInstance(v) || v instanceof TextView && key.equals(((TextView) v).getText().toString().trim())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), key);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The first view under v, shown or not, that p accepts. */
	public static View find(View v, Predicate<View> p) {
		for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), p);
			if (found != null) {
				return found;
			}
		}
		return p.test(v) ? v : null;
	}

	/** Taps the list row or clickable view showing text, or the view with that id (shown or not); returns the activity it starts. */
	public static Intent tap(Activity a, Object textOrId) {
		View v = textOrId instanceof Integer ? a.findViewById((Integer) textOrId) : find(a.getWindow().getDecorView(), textOrId);
		assertNotNull(String.valueOf(textOrId), v);
		while (!v.isClickable() && !(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		if (v.isClickable()) {
			v.performClick();
		} else {
			ListView list = (ListView) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		}
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Starts the activity of that type that intent names. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
