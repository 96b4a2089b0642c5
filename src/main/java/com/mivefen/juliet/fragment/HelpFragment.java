package com.mivefen.juliet.fragment;

import com.mivefen.juliet.activity.HelpActivity;

/**
 * The help page in a WebView; the host's spinner shows while it loads.
 */
public class HelpFragment extends WebFragment {
	private static final String HELP_URL = "http://app.example/help_app";

	@Override
	protected String getUrl() {
		return HELP_URL;
	}

	@Override
	protected void setLoading(boolean loading) {
		if (getSupportActivity() instanceof HelpActivity) {
			((HelpActivity) getSupportActivity()).setLoading(loading);
		}
	}
}
