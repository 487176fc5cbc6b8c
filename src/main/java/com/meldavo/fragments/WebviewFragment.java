/*
 * Shows a WebView with JavaScript on that loads getUrl or, without a URL, the "html" argument as
 * UTF-8 HTML. Subclasses override getTitle and getUrl to supply values without arguments, while
 * newInstance packs title, url and html into arguments for direct use. onResume sets the activity
 * title only when there is one to set.
 */
package com.meldavo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.main.BaseFragment;

/**
 * Shows a web page, or the given HTML when there is no URL.
 */
public class WebviewFragment extends BaseFragment {

	public static WebviewFragment newInstance(String title, String url, String html) {
		WebviewFragment fragment = new WebviewFragment();
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("url", url);
		arguments.putString("html", html);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Subclasses that are built without arguments must override this, because getArguments() would
	 * be null here.
	 */
	protected String getTitle() {
		return getArguments().getString("title");
	}

	/**
	 * Same rule as getTitle: with null arguments, only an override keeps this from failing.
	 */
	protected String getUrl() {
		return getArguments().getString("url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		String url = getUrl();
		if (url != null) {
			webView.loadUrl(url);
		} else if (getArguments() != null) {
			// A null base URL loads the HTML with no origin, so relative links in it do not
			// resolve to a site.
			webView.loadDataWithBaseURL(null, getArguments().getString("html"), "text/html", "UTF-8", null);
		}
		return webView;
	}

	@Override
	public void onResume() {
		// A null title leaves the activity title unchanged.
		if (isTitleUpdateAllowed() && getTitle() != null) {
			getActivity().setTitle(getTitle());
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
}
