/*
 * Builds a WebView whose client reports each page start and finish to the host activity. It then
 * either restores a saved back/forward state or loads the URL taken from the fragment arguments.
 * onSaveInstanceState writes the WebView's state into the Bundle that onCreateView later receives,
 * so a recreated fragment gets its pages back instead of loading the argument URL again.
 */
package com.mivefen.juliet.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivefen.juliet.activity.WebActivity;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

/**
 * Shows the page at the WebActivity.EXTRA_URL argument in a WebView; links open in the same view.
 * The host's spinner shows while a page loads.
 */
public class WebFragment extends Fragment {
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getSupportActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setLoading(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				setLoading(false);
			}
		});
		// A saved state wins over the argument URL, and a null URL leaves the view blank.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String url = getUrl();
			if (url != null) {
				webView.loadUrl(url);
			}
		}
		return webView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Guards a save that comes before onCreateView has built the view.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	protected String getUrl() {
		Bundle args = getArguments();
		return args != null ? args.getString(WebActivity.EXTRA_URL) : null;
	}

	protected void setLoading(boolean loading) {
		Activity activity = getSupportActivity();
		// Under any other host activity there is no loading indicator, and the call does nothing.
		if (activity instanceof WebActivity) {
			((WebActivity) activity).setIsLoading(loading);
		}
	}
}
