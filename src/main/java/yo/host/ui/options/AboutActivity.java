/*
 * Shows the About screen by loading a bundled HTML page from assets into a WebView and exposing a
 * Java object to the page's scripts under the name "javaApi". setUpContent inflates the layout,
 * wires the WebView, opens a progress dialog and starts the load, and ProgressChromeClient closes
 * that dialog once the page reports full progress. The page gets its version text and localized
 * strings through AboutJsInterface, and can flip the location store's debug mode, which also
 * closes the screen. The WebView is destroyed in onPreDestroy.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.io.InputStream;

import app.core.DebugLog;
import app.core.SystemContext;

import app.core.touch.TouchHelper;

import app.ui.base.BaseActivity;

import rs.lib.core.Debug2;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.LocationIdStore;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseActivity {
    /**
     * Created and shown in setUpContent before the load starts, so it exists before the first
     * progress callback reads it.
     */
    private ProgressDialog progressDialog;

    public AboutActivity() {
        super(YoHost.getInstance().loadRequester);
    }

    /**
     * Copies WebView load progress (0 to 100) into the dialog and dismisses it only at exactly
     * 100.
     */
    private final class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            progressDialog.setProgress(progress);

            if (progress == 100) {
                progressDialog.dismiss();
            }
            super.onProgressChanged(webView, progress);
        }
    }

    /**
     * Methods marked JavascriptInterface are called from the page as javaApi.name(). The WebView
     * calls them on its own thread, not the main thread, which is why enableDebug posts its change
     * to the main-thread dispatcher.
     */
    private final class AboutJsInterface {

        public AboutJsInterface(Context context) {
        }

        @JavascriptInterface
        public String getBuildVersion() {
            String versionName;
            // Returns the installed version name, with a second HTML line "cid=" plus the client
            // id appended when Debug2.showDetails is set. If the package lookup fails, it returns
            // an empty string.
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                if (Debug2.showDetails) {
                    versionName += "\n<br/>cid=" + GeneralOptions.getClientId();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }
            return versionName;
        }

        @JavascriptInterface
        public String getForPdaString() {
            String text = "";
            // Non-empty only for Russian or Ukrainian locales, so the page adds nothing for other
            // languages.
            if (LocaleManager.isRuOrUk()) {
                text = "Задайте нам вопрос или сообщите о проблеме.\n<a href=\"http://4pda.ru/forum/index.php?showtopic=566120\" target=\"_blank\">Погода YoWindow на 4PDA</a><br/>\n<br/>\n";
            }
            return text;
        }

        @JavascriptInterface
        public String getMessageFromRussia() {
            return LocaleManager.isRuOrUk() ? "Сделано в России, с любовью." : "Made in Russia with Love.";
        }

        @JavascriptInterface
        public void enableDebug() {
            //noinspection unchecked
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                LocationIdStore.setDebugMode(!LocationIdStore.isDebugMode());
                return null;
            });
            finish();
        }
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        // If inflating the layout throws, the activity closes instead of going on with missing
        // views. An UnsatisfiedLinkError closes it silently; any other exception is logged first.
        try {
            setContentView(R.layout.about_activity);
        } catch (UnsatisfiedLinkError e) {
            finish();
            return;
        } catch (Exception e) {
            DebugLog.logThrowable(e);
            finish();
            return;
        }
        TouchHelper.apply(this, findViewById(R.id.about_layout));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleManager.getString("About"));
        WebView webView = (WebView) findViewById(R.id.web_content);

        InputStream htmlStream = null;
        try {
            htmlStream = getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String html = CoreUtils.readStreamToString(htmlStream);
        webView.setWebChromeClient(new ProgressChromeClient());
        AboutJsInterface aboutInterface = new AboutJsInterface(getApplicationContext());
        // JavaScript must be on, and the interface registered before loading, for the page's
        // scripts to reach javaApi.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(aboutInterface, "javaApi");

        // Forced dark rendering of the page is allowed only on Android 10 (Q) and later, and only
        // when the night-mode resource flag is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getResources().getBoolean(R.bool.isNightMode)) {
                webView.setForceDarkAllowed(true);
            }
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(LocaleManager.getString("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();
        // The base URL points inside the assets "about" folder, so relative links and resources in
        // the HTML string resolve there.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html, "text/html", "utf-8", null);
    }

    @Override
    protected void onPreDestroy() {
        // Looks the view up again instead of keeping a field. If the layout was never set, the
        // lookup returns null and destroy is skipped.
        WebView webView = (WebView) findViewById(R.id.web_content);
        if (webView != null) webView.destroy();
    }
}
