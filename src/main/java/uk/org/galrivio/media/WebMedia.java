/*
 * Shows media in a WebView. start() builds and configures the view, loads the uri option,
 * positions the view directly or through an entry transition, adds it to the layout and then
 * starts the base timer. loadContent() prepares cached HTML for subclasses: it names the file from
 * layout, region and media ids, points uri at it in the library and decides whether to fetch it
 * again. It also reads a duration marker from the file before marking the item ready. The
 * remaining helpers build script and render markup, read the bundled HTML asset and save temporary
 * files.
 */
package uk.org.galrivio.media;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.error.ConnectionException;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.ImageBounds;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.RemoteResourceRetriever;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The WebMedia class
 * ------------------
 * Base class for media shown in a web view.
 */
public class WebMedia extends Media {
    public final String tag = "WebView";

    /**
     * When true, createWebView gives the view a transparent background and may switch it to
     * software rendering.
     */
    protected boolean transparent = true;
    /**
     * Chooses LOAD_DEFAULT or LOAD_NO_CACHE in createWebView.
     */
    protected boolean useCache = true;

    protected WebView webView;

    public WebMedia(Player player, FrameLayout mainLayout) {
        super(player, mainLayout);
    }

    @Override
    public void start() {
        createWebView();

        // Loading begins before the view is positioned or attached to the layout.
        webView.loadUrl(this.options.get("uri"));

        boolean shouldAnimate = this.options.isTransition("transIn");
        AnimatorSet animatorSet = null;

        // position the webview div within the layout
        if (shouldAnimate) {
            try {
                ImageBounds bounds = new ImageBounds(top, left, width, height);
                animatorSet = this.options.buildAnimator(player, region.layout.display, webView, bounds, "transIn", "transInDuration", "transInDirection");
            } catch (Exception e) {
                // If the animator cannot be built, the view is placed directly at the region's
                // margins instead.
                shouldAnimate = false;
            }
        }
        if (!shouldAnimate) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = left;
            params.topMargin = top;

            webView.setLayoutParams(params);
        }

        addViewToLayout();

        // start the transition if it is set
        if (shouldAnimate && animatorSet != null)
            animatorSet.start();

        // The base start runs last, once the view is in the layout.
        super.start();
    }

    /**
     * Builds a fresh view on each start, with JavaScript, DOM storage and file access on, and zoom
     * and scrollbars off.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void createWebView() {
        // Create web view
        this.webView = new WebView(this.player);

        // get settings for the webview.
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(XmdsSettings.getPluginState());

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (this.useCache) {
            // by default, load from the cache.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // For web pages that poll for data, and we dont want to use the cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webSettings.setLoadsImagesAutomatically(true);

        // The cookie manager is process-wide; third-party cookies are enabled for this view only
        // from Lollipop on.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Lets pages start media playback without a touch; the setting exists from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // A transparent view uses software rendering unless the acceleration mode is exactly 1; an
        // opaque view uses it only when the mode is 0.
        if (this.transparent) {
            webView.setBackgroundColor(Color.TRANSPARENT);

            if (XmdsSettings.getHardwareAccelerationMode() != 1) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else {
            if (XmdsSettings.getHardwareAccelerationMode() == 0)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Set Web classes
        webView.setWebChromeClient(new WebChromeClient());
        // The client cancels auth challenges that lack credentials, keeps navigation inside the
        // view and removes the view on load errors.
        webView.setWebViewClient(new MediaWebViewClient(this));
    }

    /**
     * The view is detached before it is blanked and destroyed. After destroy() it must not be used
     * again until start() builds a new one.
     */
    @Override
    public void stop() {
        // Remove the view from the layout
        removeViewFromLayout();

        // Kill the web view.
        webView.loadUrl("about:blank");
        webView.freeMemory();

        // Child views are removed before destroy(); the field still refers to the destroyed view
        // afterwards.
        webView.removeAllViews();
        webView.destroy();

        super.stop();
    }

    @Override
    public boolean isAvailable() {
        // Web media is always reported available, unlike video media, which depends on its file
        // being ready.
        return true;
    }

    /**
     * Reloads with a default update interval of 5 minutes, since loadContent multiplies the
     * interval by 60,000 ms.
     */
    protected void refresh() {
        loadContent(5);
    }

    protected void loadContent(int defaultInterval) {
        // form the name of the cached html file
        String fileName = region.layout.getLayoutId() + "_" + region.regionName + "_" + mediaId + ".html";

        // uri is overwritten with the library URL plus this file name, whatever it held before.
        this.options.put("uri", XmdsSettings.getLibraryUrl() + fileName);

        boolean forceDownload = false;

        try {
            File file = FileManager.getFile(player, fileName);

            // A non-numeric updateInterval throws and is caught below, which leaves the item not
            // ready.
            int updateInterval = Integer.parseInt(this.options.getOrDefault("updateInterval", defaultInterval + ""));
            Date date = new Date();
            boolean hasDownloaded = false;

            // check the to see if the file exists
            if (file.exists() && updateInterval != 0) {
                // the cached file is older than the layout
                if (file.lastModified() < region.layout.lastModified) {
                    forceDownload = true;
                }
                // check if we need to download it again because the last modified plus the interval is less than now
                else if (file.lastModified() + (updateInterval * 60 * 1000L) < date.getTime()) {
                    // Example: an interval of 5 is 300,000 ms, so a file modified at time T is
                    // refetched once the current time passes T + 300,000.
                    forceDownload = true;
                }
            } else {
                // no file exists, or no update interval is set
                try {
                    // The file is checked straight after the request is submitted; if it is still
                    // absent, the item is marked not ready.
                    TaskExecutor.submitXmdsRequest(new RemoteResourceRetriever(player.getApplicationContext(), region.layout.getLayoutId(), region.regionName, this.mediaId, width, fileName));
                } catch (ConnectionException ex) {
                    TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, tag, ex.getMessage()));
                }

                // Set whether or not the request was accepted; its only effect is to skip the
                // viewport substitution below.
                hasDownloaded = true;

                if (!file.exists()) {
                    // the file does not exist
                    throw new Exception("File does not exist");
                }
            }

            // read the content
            String content = Files.toString(file, Charsets.UTF_8);

            /*
			 * Replace the viewports
			 */
            if (!hasDownloaded && content.contains("[[ViewPortWidth]]")) {
                // The substitution is written back to the cached file, so later reads no longer
                // contain the placeholder.
                content = content.replace("[[ViewPortWidth]]", width + "");

                Files.write(content.getBytes(), file);
            }

            /*
			 * Extract the number of seconds this item will last for.
			 */
            try {
                // The lazy group stops at the first closing marker; for example, <!-- DURATION=30
                // --> sets duration to 30 seconds.
                Pattern pattern = Pattern.compile("<!-- DURATION=(.*?) -->");
                Matcher matcher = pattern.matcher(content);
                if (matcher.find()) {
                    // A non-numeric value is logged and leaves duration unchanged.
                    this.duration = Integer.parseInt(matcher.group(1));
                }
            } catch (Exception e) {
                // could not extract the duration
                TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_ERROR, tag, "Unable to extract duration. Ex = " + e.getMessage()));
            }
        } catch (Exception e) {
            // A missing file, unreadable content or a bad interval all leave the item not ready,
            // without a refresh request.
            setReady(false);
            return;
        }

        /*
		 * Download a fresh copy when the cached file is out of date
		 */
        if (forceDownload) {
            // The duration has already been read from the stale copy; a new download is only
            // requested here.
            try {
                TaskExecutor.submitXmdsRequest(new RemoteResourceRetriever(player.getApplicationContext(), region.layout.getLayoutId(), region.regionName, this.mediaId, width, fileName));
            } catch (ConnectionException ex) {
                TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), LogWriter.TYPE_AUDIT, tag, ex.getMessage()));
            }
        }

        // Reached only when the file was read, even if the refresh request could not be queued.
        this.setReady(true);
    }

    /**
     * Builds the init() script that configures rendering of #innerContent from the region size and
     * options.
     */
    protected String buildRenderScript(String fileType) {
        boolean doFitText = this.options.getOrDefault("fitText", "0").equals("1");
        double scaleFactor = Double.parseDouble(this.options.get("scaleFactor"));

        // Only durationIsPerItem equal to 0 (the default) gives false, and scaleText is always the
        // opposite of fitText.
        return ""
                + "<script type='text/javascript'>"
                + "   function init() { "
                + "       $('#innerContent').xiboRender({ "
                + "           type: '" + fileType + "',"
                + "           direction: '" + this.options.getOrDefault("direction", "none") + "',"
                + "           duration: " + this.duration + ","
                + "           durationIsPerItem: " + (this.options.getOrDefault("durationIsPerItem", "0").equals("0") ? "false" : "true") + ","
                + "           numItems: 0,"
                + "           width: " + this.width + ","
                + "           height: " + this.height + ","
                + "           originalWidth: " + this.options.get("originalWidth") + ","
                + "           originalHeight: " + this.options.get("originalHeight") + ","
                + "           scrollSpeed: " + this.options.getOrDefault("scrollSpeed", "1") + ","
                + "           fitText: " + (doFitText ? "true" : "false") + ","
                + "           scaleText: " + (doFitText ? "false" : "true") + ","
                + "           scaleFactor: " + scaleFactor
                + "       });"
                + "   } "
                + "</script>";
    }

    /**
     * Each script is referenced by an absolute path under the app's files directory, which relies
     * on the file access enabled in createWebView.
     */
    protected String buildScriptTags() {
        File filesDir = player.getFilesDir();

        // build out script tags
        String scriptTags = "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.min.js\"></script>";
        scriptTags += "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery-cycle.min.js\"></script>";
        scriptTags += "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.marquee.js\"></script>";
        scriptTags += "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.fittext.js\"></script>";
        scriptTags += "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_xibo-text-render.js\"></script>";

        return scriptTags;
    }

    /**
     * An IOException from the asset is declared, so the callers catch it.
     */
    @SneakyThrows
    protected String readHtmlAsset() throws java.io.IOException {
        // readLine drops line breaks, so the asset's lines are joined with no separator.
        AssetManager mgr = player.getAssets();

        InputStream in = mgr.open("xibo.html");
        Reader reader = new InputStreamReader(in, "UTF-8");
        BufferedReader r = new BufferedReader(reader);
        StringBuilder builder = new StringBuilder();

        for (String line; (line = r.readLine()) != null; ) {
            builder.append(line);
        }

        r.close();
        reader.close();
        in.close();

        return builder.toString();
    }

    /**
     * Write failures are only logged; the caller is not told.
     */
    protected void saveTempFile(String fileName, String text) {
        try {
            File file = FileManager.getFile(player, fileName);
            Files.write(text.getBytes(), file);
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(player.getApplicationContext(), tag, "Unable to save the temporary file to disk for " + this.mediaId));
        }
    }

    @Override
    public View getView() {
        // Null until start() has run.
        return webView;
    }

    /**
     * Always true, unlike video media, which is playable only between start() and stop().
     */
    @Override
    public boolean isPlayable() {
        return true;
    }
}
