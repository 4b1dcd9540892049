package uk.org.galrivio.media;

import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web View Client
 * ---------------
 */
class MediaWebViewClient extends WebViewClient {

    final WebMedia media;

    MediaWebViewClient(WebMedia media) {
        this.media = media;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        try {
            String username = media.options.get("username");
            String password = media.options.get("password");

            // Credentials are sent only when both are non-empty. Otherwise, or when an option is
            // missing (a NullPointerException), the request is cancelled so the load fails.
            if (!username.isEmpty() && !password.isEmpty()) {
                handler.proceed(username, password);
            } else {
                handler.cancel();
            }
        } catch (NullPointerException e) {
            handler.cancel();
        }
    }

    /**
     * Returning false keeps every navigation inside this WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Don't launch external/internal links in an external browser, show them in the webview
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Remove the web view
        if (media.webView != null) {
            // Only the view is removed; the item's timing is left to the duration timer.
            media.layout.removeView(media.webView);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Below API 17, autoplay cannot be enabled in the settings, so the first video is started
        // by script once the page loads.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            media.webView.loadUrl("javascript:(function() { var videos = document.getElementsByTagName('video'); if (videos.length > 0) videos[0].play(); })()");
        }
    }
}
