/*
 * Loads the web address carried in a serialized WebViewData argument into a WebView with
 * JavaScript and DOM storage turned on, and shows a progress bar while each page loads.
 * newInstance stores the data in the fragment's arguments, onCreate reads it back, onCreateView
 * finds the WebView and bar, and onViewCreated sets the toolbar title before constructLayout
 * attaches the client and starts the load. constructLayout depends on the views found in
 * onCreateView, so it must run after it. The lifecycle methods pass pause and resume on to the
 * WebView and destroy it together with the view.
 */
package tv.galderel.vod.fragments.menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Shows one web page (about pages, terms, payment pages, links of the menu) inside the app. Links
 * followed on the page stay in the same view.
 */
public class WebViewFr extends BaseFragment {
    private static final String TAG = WebViewFr.class.getSimpleName();

    private WebViewData webViewData;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * The data is kept in the arguments Bundle under "WebViewData", so it is restored when the
     * system re-creates the fragment; onCreate reads it back under the same key.
     */
    public static WebViewFr newInstance(WebViewData webViewData) {
        WebViewFr fragment = new WebViewFr();
        fragment.markAsScreen();

        Bundle args = new Bundle();
        args.putSerializable("WebViewData", webViewData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Arguments are missing only when the fragment is built without newInstance. webViewData
        // then stays null, which gives an empty title and no page load.
        if (getArguments() != null) {
            webViewData = (WebViewData) getArguments().getSerializable("WebViewData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.layout_web_view, container, false);
        Helper.setDefaultBackground(rootView);

        webView = (WebView) rootView.findViewById(R.id.webView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbWebView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // A missing data object or title gives an empty toolbar title. Otherwise the title is
        // upper-cased with the default locale, e.g. "Terms" becomes "TERMS".
        String title = (webViewData != null && webViewData.title != null) ? webViewData.title.toUpperCase() : "";
        Helper.setupToolbar(getActivity(), view, title, Menu.Icon.IC_BACK);

        constructLayout();
    }

    @Override
    public void constructLayout() {
        // Runs from onViewCreated because webView and progressBar are only set in onCreateView.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The client is set before loadUrl so that the start and finish of the first page already
        // switch the progress bar.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages of the site open in this view, not in an outside browser.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every load started in this view, including followed links, shows the bar again
                // until its onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        if (webViewData != null && !Helper.isEmpty(webViewData.url)) {
            Log.d(TAG, "loadUrl: " + webViewData.url);
            webView.loadUrl(webViewData.url);
        } else {
            // With no address nothing is loaded, so no onPageFinished will come to hide the bar;
            // it is hidden here.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the WebView processing that onPause paused, keeping the WebView in step with
        // the fragment.
        webView.onResume();
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops any load in progress and frees the WebView along with the view; webView must not
        // be used again until onCreateView finds a new one.
        webView.stopLoading();
        webView.destroy();
        super.onDestroyView();
    }
}
