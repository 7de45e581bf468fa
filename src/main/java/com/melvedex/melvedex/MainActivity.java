/*
 * Hosts a WebView that loads the portal login page, with a loader animation and pull-to-refresh.
 * It also exposes a JavaScript bridge that lets the page check for strong biometrics, open a
 * prompt, and store, read or clear a username and password in private shared preferences. Prompt
 * results go back to the page by calling optional window callbacks. Credential reads and writes
 * run only while the current page's scheme and host match the start URL. A successful prompt
 * releases the stored password exactly once.
 */
package com.melvedex.melvedex;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONObject;

import java.util.concurrent.Executor;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * This is the first page loaded and also the reference whose scheme and host isPortalPage
     * compares against.
     */
    private static final String WEBSITE_URL = "https://portal.example/user/login";

    private WebView webView;
    private LottieAnimationView loader;
    private SwipeRefreshLayout swipeRefreshLayout;

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * This field and passwordUnlocked are volatile because the WebView client and prompt callbacks
     * write them on the UI thread, while bridge methods read them on the WebView's JavaScript
     * thread.
     */
    private volatile String currentPageUrl;
    /**
     * One-shot flag: a successful prompt sets it, and getSavedPassword clears it on its next
     * permitted read.
     */
    private volatile boolean passwordUnlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        loader = findViewById(R.id.globalLoader);

        // Check internet
        if (!CheckNetwork.isInternetAvailable(this)) {
            showNoInternetDialog();
            // Returning here leaves the WebView unconfigured and never loaded; the dialog's OK
            // button finishes the activity.
            return;
        }

        // Setup biometric
        setupBiometric();

        // Setup WebView
        setupWebView();

        // Setup swipe refresh
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // onPageFinished later hides this loader and stops the refresh spinner.
            showLoader();
            webView.reload();
        });

        // Show loader and load URL
        showLoader();
        // The bridge and prompt objects are set up above, so the first page already sees
        // AndroidBiometric.
        webView.loadUrl(WEBSITE_URL);
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        // Basic settings
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // Add biometric bridge
        webView.addJavascriptInterface(new BiometricBridge(), "AndroidBiometric");
        Log.d(TAG, "✅ BiometricBridge interface added!");

        // Set WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded at every page start, so bridge calls from a newly navigating page are
                // checked against the new URL rather than the previous one.
                currentPageUrl = url;
                Log.d(TAG, "📄 Page loading: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoader();
                // This also covers loads started by swipe-to-refresh, whose spinner would
                // otherwise keep spinning.
                swipeRefreshLayout.setRefreshing(false);

                Log.d(TAG, "✅ Page loaded: " + url);

                // Test if interface loaded
                view.evaluateJavascript(
                        "console.log('🔍 Testing from Java: AndroidBiometric =', typeof AndroidBiometric);",
                        null
                );
            }

            // Only http and https URLs stay inside the WebView, with the loader shown; every other
            // scheme is handed to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone, mail and intent links open in the app that handles them
                if (!URLUtil.isNetworkUrl(url)) {
                    try {
                        // For schemes such as tel: or mailto:, parseUri returns a VIEW intent
                        // carrying the URI as its data. Adding the BROWSABLE category and clearing
                        // the component and selector limits the target to activities that accept
                        // browsable links. No named class can be targeted this way.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.d(TAG, "No app opens: " + url);
                    }
                    // The URL counts as handled even when parsing fails or no app accepts it, so
                    // the WebView never tries to load it.
                    return true;
                }
                showLoader();
                view.loadUrl(url);
                return true;
            }
        });

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    }

    private void setupBiometric() {
        Executor executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(MainActivity.this, executor,
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Log.d(TAG, "✅ Biometric authentication successful");
                        // The flag is set before the page callback is queued, so a
                        // getSavedPassword call from onBiometricSuccess already finds it true.
                        passwordUnlocked = true;

                        // The "&&" guard means nothing runs when the page has not defined the
                        // callback.
                        runOnUiThread(() -> {
                            // Call JavaScript callback
                            webView.evaluateJavascript(
                                    "window.onBiometricSuccess && window.onBiometricSuccess()",
                                    null
                            );
                            Toast.makeText(MainActivity.this,
                                    "Authentication successful!", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A failed attempt here is an unrecognised fingerprint or face; the prompt
                        // stays open and passwordUnlocked is unchanged.
                        super.onAuthenticationFailed();
                        Log.d(TAG, "❌ Biometric authentication failed");

                        runOnUiThread(() -> {
                            webView.evaluateJavascript(
                                    "window.onBiometricFailed && window.onBiometricFailed()",
                                    null
                            );
                        });
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Cancel also arrives here as an error. With quoting, a message such as
                        // Say "hi" reaches JavaScript as the literal "Say \"hi\"".
                        super.onAuthenticationError(errorCode, errString);
                        Log.d(TAG, "❌ Biometric error: " + errString);

                        runOnUiThread(() -> {
                            // Quote the message as a JS string literal so quotes in it stay inside
                            webView.evaluateJavascript(
                                    "window.onBiometricError && window.onBiometricError("
                                            + JSONObject.quote(String.valueOf(errString)) + ")",
                                    null
                            );
                        });
                    }
                });

        // Only BIOMETRIC_STRONG is allowed, with no device-credential fallback, so the builder
        // requires the negative button text.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Northwind Login")
                .setSubtitle("Verify your identity")
                .setDescription("Use fingerprint or face to login securely")
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
    }

    /**
     * Scheme and host are compared case-insensitively, and path and port are ignored. A page on
     * the start host with any path matches, while the same host over http does not. It returns
     * false before any page has started, and for URLs without a host such as about:blank, because
     * equalsIgnoreCase(null) is false.
     */
    private boolean isPortalPage() {
        String url = currentPageUrl;
        if (url == null) return false;
        Uri page = Uri.parse(url);
        Uri portal = Uri.parse(WEBSITE_URL);
        return portal.getScheme().equalsIgnoreCase(page.getScheme())
                && portal.getHost().equalsIgnoreCase(page.getHost());
    }

    // BiometricBridge class that WebView calls
    public class BiometricBridge {

        @JavascriptInterface
        public boolean isBiometricAvailable() {
            BiometricManager biometricManager = BiometricManager.from(MainActivity.this);
            boolean available = biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
            ) == BiometricManager.BIOMETRIC_SUCCESS;

            Log.d(TAG, "📱 isBiometricAvailable() called: " + available);
            return available;
        }

        @JavascriptInterface
        public void authenticate() {
            Log.d(TAG, "👆 authenticate() called from JavaScript");
            // Bridge methods run off the UI thread, so the prompt is shown there; its outcome
            // reaches the page only through the callbacks set in setupBiometric.
            runOnUiThread(() -> biometricPrompt.authenticate(promptInfo));
        }

        @JavascriptInterface
        public void saveCredentials(String email, String password) {
            Log.d(TAG, "💾 saveCredentials() called for: " + email);
            // On a non-portal page the call returns silently, with no toast. Otherwise both keys
            // are overwritten, and apply commits to memory at once and writes to disk
            // asynchronously.
            if (!isPortalPage()) return;

            getSharedPreferences("biometric_prefs", MODE_PRIVATE)
                    .edit()
                    .putString("username", email)
                    .putString("password", password)
                    .apply();

            runOnUiThread(() ->
                    Toast.makeText(MainActivity.this,
                            "Credentials saved securely", Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public String getSavedUsername() {
            // An empty string is returned both for non-portal pages and when nothing is saved, so
            // the page cannot tell the two apart.
            if (!isPortalPage()) return "";
            String username = getSharedPreferences("biometric_prefs", MODE_PRIVATE)
                    .getString("username", "");
            Log.d(TAG, "📖 getSavedUsername() called, returning: " + username);
            return username;
        }

        @JavascriptInterface
        public String getSavedPassword() {
            // Each successful biometric prompt releases the password once
            if (!isPortalPage() || !passwordUnlocked) return "";
            // The flag is cleared before reading, so a second call returns "" until the next
            // successful prompt. A call refused on a non-portal page leaves the flag set.
            passwordUnlocked = false;
            String password = getSharedPreferences("biometric_prefs", MODE_PRIVATE)
                    .getString("password", "");
            Log.d(TAG, "📖 getSavedPassword() called");
            return password;
        }

        @JavascriptInterface
        public void clearCredentials() {
            Log.d(TAG, "🗑️ clearCredentials() called");
            // clear() empties the whole biometric_prefs file, not just the two credential keys.
            if (!isPortalPage()) return;

            getSharedPreferences("biometric_prefs", MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();

            runOnUiThread(() ->
                    Toast.makeText(MainActivity.this,
                            "Credentials cleared", Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public void log(String message) {
            // Lets page scripts write into logcat under this activity's tag.
            Log.d(TAG, "📱 WebView Log: " + message);
        }
    }

    /**
     * The null checks let the screen work when the layout has no globalLoader view.
     */
    private void showLoader() {
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
            loader.playAnimation();
        }
    }

    private void hideLoader() {
        if (loader != null) {
            loader.cancelAnimation();
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be dismissed, so OK, which finishes the activity, is the only way out.
     */
    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle("No internet connection")
                .setMessage("Please check your Mobile Data or Wi-Fi network.")
                .setPositiveButton("OK", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first; a confirmation appears only once there is no
        // page to return to, and "No" simply dismisses it.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("EXIT")
                    .setMessage("Are you sure you want to close this app?")
                    .setPositiveButton("Yes", (dialog, which) -> finish())
                    .setNegativeButton("No", null)
                    .show();
        }
    }
}
