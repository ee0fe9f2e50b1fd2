/*
 * Shows web pages without letting the WebView navigate by itself. The intent's data URI and every
 * link the user clicks go to ConnectToHttpsUrlTask, together with the intent's "alias" extra.
 * loadPage is the public entry point for displaying a URL. If the "finishOnReady" extra was "yes",
 * it asks the activity to finish before loading the page.
 */
package hu.lanroro.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebActivity extends Activity {
	private static final Logger LOGGER =  LoggerFactory.getLogger(WebActivity.class);
	private boolean finishOnReady = false; 
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		String uri = getIntent().getDataString();
		LOGGER.info("URI: {}", uri);
		
		finishOnReady = "yes".equals(getIntent().getStringExtra("finishOnReady"));
		 
		WebView webView = findViewById(R.id.webView);
        webView.setHorizontalScrollBarEnabled(false); 
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          	  LOGGER.warn("WebView error, code:" + errorCode + " desc: " + description + " URL:" + failingUrl);
            }

            @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	savePage(url, getAlias());
                return true;
            }
        });		
		
        savePage(uri, getAlias());
	}

	private String getAlias() {
		return getIntent().getStringExtra("alias");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Runs a new task for each URL; a null params array is passed because the URL and alias go
	 * through the constructor.
	 */
	private void savePage(String url, String alias) {
		new ConnectToHttpsUrlTask(this, url, alias).execute((String[])null);
	}
	
	public void loadPage(String url) {
		if (finishOnReady) {
			finish();
		}
		WebView webView = findViewById(R.id.webView);
		webView.loadUrl(url);
	}
}
