/*
 * Shows one URL, taken from an intent extra, in an embedded WebView with JavaScript and DOM
 * storage enabled, and covers the page with a progress view while a load runs. The inner client
 * switches that loading state on each page start and finish. Each switch invalidates the options
 * menu, so the optional back and forward action views are rebuilt with current enabled states.
 * Links whose scheme does not begin with http or file leave the WebView: they go back to a calling
 * activity as a result, or else to an external viewer. The WebView is destroyed and the field
 * cleared in onDestroy.
 */
package com.renmelia.consumer.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.renmelia.consumer.R;
import com.renmelia.utils.FileLogger;

import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivity {

    private static final String LOG_TAG = WebviewActivity.class.getSimpleName();

    private WebView webView;

    private View progressBar;

    private FrameLayout webviewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        webviewContainer = (FrameLayout) findViewById(R.id.layout_webview);

        webView = (WebView) this.findViewById(R.id.webview_policy);

        progressBar = findViewById(R.id.progress_bar);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The client is installed before loadUrl so that the first load's start and finish
        // callbacks drive the progress view.
        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.requestFocus(View.FOCUS_DOWN);
        // On down and up, the WebView takes focus back if it lost it, so the page can receive key
        // input. Returning false leaves the event to the WebView's own scrolling and clicking.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        // This is the same extra key that returnUrlResult uses for its result intent.
        String url = getIntent().getStringExtra("extra_key_url");
        webView.loadUrl(url);
        FileLogger.logInfo(LOG_TAG, "loading URL : " + url);

        // The loading state is set at once, so the progress view shows before the client's first
        // onPageStarted arrives.
        setLoadingVisibility(View.VISIBLE);
        
        // The extra holds a string resource id. Without the extra, the application name is used.
        int titleResourceId = getIntent().getIntExtra("extra_key_activity_title",
                R.string.application_name);
        getSupportActionBar().setTitle(titleResourceId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);

        final MenuItem previous = menu.findItem(R.id.nav_prev);
        final MenuItem forward = menu.findItem(R.id.nav_next);
        
        // The navigation items are kept only when the starter asked for them. Otherwise both are
        // removed from the inflated menu.
        boolean showNavButtons = getIntent().getBooleanExtra("extra_key_show_navigation_buttons", false);
        if (!showNavButtons) {
            menu.removeItem(previous.getItemId());
            menu.removeItem(forward.getItemId());
        } else {
            // The enabled states are read each time the menu is built. Every loading switch
            // invalidates the menu, so this runs again after each page start and finish, and the
            // buttons follow the history.
            previous.getActionView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
            previous.getActionView().setEnabled(webView.canGoBack());

            forward.getActionView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            });
            forward.getActionView().setEnabled(webView.canGoForward());
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh and open-in-browser are consumed here. Every other item falls through to the
        // base class.
        boolean callSuper = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            callSuper = false;
            webView.reload();
            break;
        case R.id.open_in_browser:
            callSuper = false;
            // getOriginalUrl gives the URL first requested for the current page, before any
            // redirects.
            FileLogger.logInfo(LOG_TAG, "Open in Browser, URL = " + webView.getOriginalUrl());
            openInExternalBrowser(webView.getOriginalUrl());
            break;
        }

        if (callSuper) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Called only from shouldOverrideUrlLoading, for URLs whose scheme the WebView does not keep.
     */
    private void openUrl(String url) {
        /*
         * If started by another activity for a result, hand the URL back to it
         */
        if (getCallingActivity() != null) {
            returnUrlResult(url);
        }
        // open url in external browser
        else {
            openInExternalBrowser(url);
        }
    }

    /**
     * Sends the URL back under the same extra key used for input, then closes this screen.
     */
    private void returnUrlResult(String url) {
        Intent intent = new Intent();
        intent.putExtra("extra_key_url", url);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void openInExternalBrowser(String url) {
        // Any failure, such as no activity able to handle the URI, is logged and swallowed, so the
        // screen stays open.
        try {
            Uri uri = Uri.parse(url);
            Intent browser = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browser);
        } catch (Exception e) {
            FileLogger.logErrorException(LOG_TAG, "Error opening link url = " + url, e);
        }
    }

    /**
     * Expects VISIBLE or GONE for the progress view and sets the opposite on the web container.
     * Passing GONE shows the page; passing VISIBLE, or any other value, hides it.
     */
    private void setLoadingVisibility(int visibility) {
        progressBar.setVisibility(visibility);
        webviewContainer.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);

        /* need to show/hide the menu items. */
        invalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {
            // Nulling the field makes the check above skip the destroy on any later pass.
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    private class WebViewClientImpl extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setLoadingVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setLoadingVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FileLogger.logDebug(LOG_TAG, "shouldOverrideUrlLoading for URL = " + url);
            boolean handled;
            if (url != null &&
                    (url.toLowerCase(Locale.ENGLISH).startsWith("http") ||
                     url.toLowerCase(Locale.ENGLISH).startsWith("https") ||
                     url.toLowerCase(Locale.ENGLISH).startsWith("file"))) {
                // The default handling returns false, so the WebView loads the URL itself.
                handled = super.shouldOverrideUrlLoading(view, url);
            } else {

                // Other schemes, for example mailto: or tel:, are sent out through openUrl.
                // Returning true stops the WebView from loading them, and a null URL is also
                // reported as handled.
                if (url != null) {
                    openUrl(url);
                }

                // url is handled
                handled = true;
            }
            
            return handled;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            FileLogger.logWarn(LOG_TAG, "SslError = " + error);
            super.onReceivedSslError(view, handler, error);
            // The load is cancelled rather than continued, and the error is only logged.
            handler.cancel();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            FileLogger.logDebug(LOG_TAG, "onLoadResource for URL = " + url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            FileLogger.logWarn(LOG_TAG, "onReceivedError, errorCode = " + errorCode
                    + ", description = " + description + ", failingUrl = " + failingUrl);
            // Load errors are only logged; no error view is shown here.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
