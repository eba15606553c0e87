package com.weltavel.weltavel;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "address" extra under the "title" extra (About, FAQ, Terms).
 */
public class WebActivity extends BypassActivity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bl_web);
		setTitle(getIntent().getStringExtra("title"));

		mWebView = (WebView) findViewById(R.id.bl_web);
		// Links followed on the page stay in this view instead of opening the browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("address"));
	}
}
