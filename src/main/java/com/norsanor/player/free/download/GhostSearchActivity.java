/*
 * Opens a WebView on a search URL built from the query extra, with the title extra as the screen
 * title. Back walks the page history before leaving the screen.
 */
package com.norsanor.player.free.download;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.jalnerex.theme.ThemeColors;

/**
 * A web search in the app (action A_OSRCHRES) for the query of extra E_SRCHQ, titled by extra
 * E_SRCHTI, so found text (such as lyrics) can be copied and the user comes straight back.
 */
public class GhostSearchActivity extends BaseActivity {
	static final String SEARCH_URL = "https://www.google.com/search?q=";
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeColors.applyTheme(this, true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ghost_search);
		setTitle(getIntent().getStringExtra("E_SRCHTI"));
		webView = findViewById(R.id.wv_search);
		// Result links open in this view too, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The query is URI-encoded so spaces and symbols survive in the URL; a null extra yields
		// an empty query.
		webView.loadUrl(SEARCH_URL + Uri.encode(getIntent().getStringExtra("E_SRCHQ")));
	}

	@Override
	public void onBackPressed() {
		// Back moves through pages opened in this view first, and closes the screen only at the
		// first page.
		if (webView.canGoBack()) webView.goBack();
		else super.onBackPressed();
	}
}
