/*
 * Shows web content from a list of candidate URLs passed under URLS. It loads the first non-empty
 * entry and moves to the next one whenever a load reports an error; when the list runs out, an
 * error image appears. Each load sends an Accept-Language header and picks a cache mode from
 * network availability. Links inside the page are reloaded through the same client so the header
 * is kept, while PDF links go to an installed viewer app or to an online viewer page. JavaScript
 * is switched off on pause and back on at resume.
 */
package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class WebViewScreen extends WizardScreen {
    /**
     * Argument key for the String array of candidate URLs, in the order they are tried.
     */
    public static final String URLS = "urls";

    private final String TAG = "ScreenWebview";

    private final String PDF_MIME_TYPE = "application/pdf";
    private final String ASSET_FILE = "file:///android_asset/";
    private final String GOOGLE_PDF_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";

    private WebView wv;

    private String[] urls;
    /**
     * Index of the next entry to try. Each load post-increments it, so after loading urls[k] it
     * holds k+1.
     */
    private int urlIndex = 0;
    /**
     * Sent with every load and rebuilt from the locale in onCreateView. For example, language fr
     * and country CA give "fr-CA,fr".
     */
    private HashMap<String, String> extraHeaders = new HashMap<>();

    /**
     * Sets the cache mode before loading. Local file URLs and online loads use the default mode,
     * and the network check is skipped for file: URLs.
     */
    private void tryLoadUrl(String url) {
        if (!url.startsWith("file:")) { // don't bother testing the network if loading a local file
            if (WatchHelper.isNetworkAvailable(getLatchedActivity())) {
                Log.i(TAG, "Network detected, using default cache");
                wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                Log.w(TAG, "Network not connected, using cache");
                // When offline, the given url itself is read with LOAD_CACHE_ELSE_NETWORK; the next
                // list entry is tried only after a load error.
                wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// prefers the local cache over the network
            }
        } else {
            wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        wv.loadUrl(url, extraHeaders);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        urls = getArguments().getStringArray(URLS);

        extraHeaders.clear();
        extraHeaders.put("Accept-Language", getLocale().getLanguage() + "-" + getLocale().getCountry() + "," + getLocale().getLanguage());

        View v = inflater.inflate(R.layout.screen_webview, container, false);
        wv = v.findViewById(R.id.webview);
        wv.getSettings().setAppCacheEnabled(true);
        wv.getSettings().setAppCachePath(getLatchedActivity().getCacheDir().getAbsolutePath());
        wv.getSettings().setJavaScriptEnabled(true);
        final View spin = v.findViewById(R.id.progress);
        final View errorView = v.findViewById(R.id.imageError);
        errorView.setVisibility(View.INVISIBLE);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Case is ignored for the extension, so "GUIDE.PDF" counts as a PDF. URLs already
                // wrapped in the viewer prefix load as ordinary pages, which stops them being
                // wrapped a second time.
                if (!url.toLowerCase().endsWith(".pdf") || url.startsWith(GOOGLE_PDF_VIEWER_URL)) {
                    // Not a PDF file or using a PDF viewer
                    spin.setVisibility(View.VISIBLE);
                    // Loading here and returning true keeps the extra headers, which a navigation
                    // handled by the WebView itself would not send.
                    view.loadUrl(url, extraHeaders);
                } else {
                    Log.i(TAG, "PDF file detected, lauching pdf viewer");
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (url.startsWith(ASSET_FILE)) {
                            String assetfile = url.substring(ASSET_FILE.length());
                            // Every bundled PDF is copied to the same temp.pdf, replacing the
                            // previous copy. The viewer is then given a content URI to that real
                            // file rather than to the asset.
                            File cacheFile = new File(getLatchedActivity().getCacheDir(), "temp.pdf");
                            InputStream is = getLatchedActivity().getAssets().open(assetfile);
                            OutputStream os = new FileOutputStream(cacheFile);
                            try {
                                ChronometerUtils.copy(is, os);
                                // The authority is the package name plus a fixed suffix and must
                                // match a FileProvider declared for the app. Otherwise
                                // getUriForFile throws, and the catch shows the access error.
                                intent.setDataAndType(FileProvider.getUriForFile(getLatchedActivity(), getLatchedActivity().getPackageName() + ".my.package.name.provider", cacheFile), PDF_MIME_TYPE);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } finally {
                                is.close();
                                os.flush();
                                os.close();
                            }
                        } else {
                            // Redirect to a proxy site to view PDF
                            view.getSettings().setJavaScriptEnabled(true);
                            view.loadUrl(GOOGLE_PDF_VIEWER_URL + url, extraHeaders);
                            return true;
                        }
                        // The viewer is started only when some activity can handle the intent.
                        // Otherwise the user is offered the marketplace link.
                        if (getLatchedActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                            startActivity(intent);

                        } else {
                            // no PDF viewer installed
                            newDialogBuilder().setTitle(R.string.app_name)
                                    .setMessage(R.string.this_requires_a_pdf_viewer_to_be_installed_would_you_like_to_download_one_from_the_marketplace)
                                    .setNegativeButton(R.string.no, null)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getUrlMarketplacePdfviewer())));
                                        }
                                    }).show();
                        }
                    } catch (Exception ex) {
                        // Any failure, from a missing asset to the FileProvider, ends in this same
                        // generic message.
                        newDialogBuilder().setTitle(R.string.app_name)
                                .setMessage(R.string.unable_to_access_file_please_try_again)
                                .setNegativeButton(R.string.ok, null).show();
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reveals the WebView again, since the error fallback hides it while the next URL
                // loads.
                spin.setVisibility(View.INVISIBLE);
                wv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Error returned: " + errorCode + " " + description + " " + failingUrl);
                // Example with two entries: the first load leaves urlIndex at 1. An error loads
                // urls[1] and sets urlIndex to 2. A further error finds 2 equal to the length and
                // shows the error image.
                if (urlIndex < urls.length) {
                    wv.setVisibility(View.INVISIBLE);
                    tryLoadUrl(urls[urlIndex++]);
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });

        Log.i(TAG, "Loading url '" + urls + "'");

        // skip empty entries
        while (urlIndex < urls.length &&
                (urls[urlIndex] == null || urls[urlIndex].isEmpty())) {
            urlIndex++;
        }

        // Leading null or empty entries were skipped above, so this loads the first usable URL and
        // leaves urlIndex on the entry after it.
        tryLoadUrl(urls[urlIndex++]);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // JavaScript is switched back on in onResume. The cache mode reset undoes any offline mode
        // set by tryLoadUrl.
        wv.getSettings().setJavaScriptEnabled(false);
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onResume() {
        super.onResume();
        wv.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Navigates backwards inside of the webview when possible
     */
    @Override
    protected boolean shouldGoBack() {
        // Steps back through the page history first and returns false after doing so. The base
        // behaviour applies only when no history is left.
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
            return false;
        }
        return super.shouldGoBack();
    }

    /**
     * Hides the next button
     */
    @Override
    public void setupWizardNextButton(Button btn) {
        btn.setVisibility(View.GONE);
    }
}
