/*
 * Shows a web page whose address comes from the "url" entry of the inherited bundle, with zoom
 * controls on, and finishes at once when there is no bundle.
 */
package nl.selriro.wrnpro.activities;

import android.os.Bundle;
import android.webkit.WebView;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;

public class WebViewActivity extends BasicActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		if (bundle == null) {
			finish();
		} else {
			String url = bundle.getString("url");
			F.debugLog(this, url);

			WebView webview = findViewById(R.id.webview);

			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setDisplayZoomControls(true);

			webview.loadUrl(url);
		}
	}
}
