/*
 * Web screen whose link clicks never navigate inside the WebView. It hides the close button and
 * reads a screen name from the intent extra. ListWebViewClient logs each clicked URL under that
 * name, then hands the URL to an external app via startActivitySafely. Zoom buttons are turned off
 * after the parent's settings are applied.
 */
package jp.co.valvario.rbcapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebListActivity extends WebActivity {

	static final String INTENT_ACTION_EXTRA_VIEW_NAME = "INTENT_ACTION_EXTRA_VIEW_NAME";

	private String viewName; // アクセスログ用の画面名称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.close).setVisibility(View.GONE);

		// intentから画面名称を取得
		Intent intent = getIntent();
		if (intent != null){
			viewName = intent.getStringExtra(INTENT_ACTION_EXTRA_VIEW_NAME);
		}

	}


	@Override
	void setWebViewClient(WebView wv) {
		wv.setWebViewClient(new ListWebViewClient());
	}

	@Override
	void initWebSettings(WebSettings settings) {
		// The parent's settings run first, so this override takes effect.
		super.initWebSettings(settings);

		// ListActivityではズームボタン非表示にする
		settings.setBuiltInZoomControls(false);
	}

	private class ListWebViewClient extends MyWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, String url) {
			//アクセスログを登録
			if (viewName != null && !"".equals(viewName)) {
				accessInfo.callAccessLogApiWithParam(viewName, url);
			}

			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivitySafely(intent);
			// Returning true keeps the list page in place for every link.
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// For Android Version N or later.
			String url = request.getUrl().toString();
			// Newer API levels call this variant; delegating makes them log and hand off like the
			// string variant.
			return shouldOverrideUrlLoading(view, url);
		}
	}

}
