/*
 * Robolectric tests drive MainActivity through its WebView, its WebViewClient and the JavaScript
 * bridge registered as "AndroidBiometric". They check the portal load, the loader,
 * pull-to-refresh, back navigation, the no-network and exit dialogs, biometric prompts and
 * credential storage. Most tests call start() first, so the fields below are rebuilt for every
 * test from the activity's own objects, read out of the shadow WebView. Work that clicks and
 * prompts post to the main looper only runs once the looper is idled, so each such step idles it
 * before asserting.
 */
package com.melvedex.melvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PORTAL is the first URL the activity loads. The credential test treats other paths on the
     * same host as portal pages and other hosts as outside the portal.
     */
    private static final String PORTAL = "https://portal.example/user/login";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;
    private LottieAnimationView loader;
    private MainActivity.BiometricBridge bridge;

    /**
     * LottieTask.EXECUTOR is a static field, so this inline executor stays set for every later
     * test in the same JVM.
     */
    @Before
    public void loadAnimationsInline() {
        // Parsing the loader animation inline means its composition is ready when setup returns;
        // otherwise getComposition() could still be null when the first test asserts it.
        LottieTask.EXECUTOR = Runnable::run;
    }

    /**
     * setupActivity runs create, start and resume before the views are looked up. bridge is null
     * if no interface is registered under the name pages use, which the first test asserts
     * against.
     */
    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
        client = web.getWebViewClient();
        loader = activity.findViewById(R.id.globalLoader);
        bridge = (MainActivity.BiometricBridge) web.getJavascriptInterface("AndroidBiometric");
    }

    @Test
    public void startLoadsPortalWithBridgeAndLoader() {
        start();
        assertEquals(PORTAL, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertNotNull(loader.getComposition());
        assertNotNull(bridge);
    }

    @Test
    public void noInternetShowsDialogWhoseOkFinishes() {
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network before setup makes the activity find no connection during
        // its own startup, so the dialog already exists once setupActivity returns.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons dispatch their click through a message, so finish() only happens
        // after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageStartAndFinish() {
        start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // Turning the spinner on first shows that onPageFinished stops it, rather than that it
        // never started.
        swipe.setRefreshing(true);
        client.onPageStarted(webView, PORTAL, null);
        client.onPageFinished(webView, PORTAL);
        assertEquals(View.GONE, loader.getVisibility());
        assertFalse(swipe.isRefreshing());
        // Finishing a page evaluates a script that tests for the bridge by its registered name.
        assertTrue(web.getLastEvaluatedJavascript().contains("typeof AndroidBiometric"));
    }

    @Test
    public void linkShowsLoaderAndLoadsInWebView() {
        start();
        // Finishing a page hides the loader first, so the visibility check below proves the link
        // shows it again.
        client.onPageFinished(webView, PORTAL);
        // Returning true means the activity takes over the navigation and loads the URL into the
        // same WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.example/news"));
        assertEquals("https://portal.example/news", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, loader.getVisibility());
    }

    @Test
    public void pullToRefreshReloads() {
        start();
        client.onPageFinished(webView, PORTAL);
        // The refresh listener is read from the SwipeRefreshLayout private field "mListener", so
        // this step depends on that field name in the androidx library.
        SwipeRefreshLayout.OnRefreshListener listener =
                ReflectionHelpers.getField(activity.findViewById(R.id.swipeContainer), "mListener");
        listener.onRefresh();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(View.VISIBLE, loader.getVisibility());
    }

    @Test
    public void backGoesBackThenAsksBeforeExit() {
        start();
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        // With history available, back only steps back and never raises the exit dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        web.setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EXIT", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button leaves the activity open, so the next back press below shows a fresh
        // dialog whose positive button finishes it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void biometricAvailableOnlyWithStrongSensor() {
        start();
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // With canAuthenticate false the bridge reports false; it reports true once authentication
        // succeeds with a BIOMETRIC_STRONG authenticator.
        sensor.setCanAuthenticate(false);
        assertFalse(bridge.isBiometricAvailable());
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        assertTrue(bridge.isBiometricAvailable());
    }

    /**
     * authenticate() is called as the page would call it, and the idle lets the prompt it posts
     * actually appear.
     */
    private void prompt() {
        bridge.authenticate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A successful session is only reported to the page after the looper runs the callback, hence
     * the second idle.
     */
    private void authenticate() {
        prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authenticateReportsEachOutcomeToPage() {
        start();
        prompt();
        assertEquals("Northwind Login", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onBiometricSuccess && window.onBiometricSuccess()", web.getLastEvaluatedJavascript());
        assertEquals("Authentication successful!", ShadowToast.getTextOfLatestToast());

        prompt();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onBiometricFailed && window.onBiometricFailed()", web.getLastEvaluatedJavascript());
        // The error text contains quotes, so it has to be escaped as a string literal: Sensor
        // "busy" becomes "Sensor \"busy\"" inside the evaluated call.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "Sensor \"busy\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onBiometricError && window.onBiometricError(\"Sensor \\\"busy\\\"\")",
                web.getLastEvaluatedJavascript());
    }

    @Test
    public void credentialsOnlyOnPortalPages() {
        start();
        // No page has started yet, so this save is ignored; the bridge gates on the URL last
        // reported by onPageStarted, not on the initial load.
        bridge.saveCredentials("a@b.c", "pw");
        assertEquals("", bridge.getSavedUsername());
        client.onPageStarted(webView, "https://other.example/user/login", null);
        bridge.saveCredentials("a@b.c", "pw");
        client.onPageStarted(webView, PORTAL, null);
        assertEquals("", bridge.getSavedUsername());

        // On a portal page the save succeeds, but the password stays "" until biometric success.
        bridge.saveCredentials("a@b.c", "pw");
        assertEquals("Credentials saved securely", ShadowToast.getTextOfLatestToast());
        assertEquals("a@b.c", bridge.getSavedUsername());
        assertEquals("", bridge.getSavedPassword());
        authenticate();
        // One success releases the password for a single read; the next read returns "" again. The
        // value persists under "password" in biometric_prefs.
        assertEquals("pw", bridge.getSavedPassword());
        assertEquals("", bridge.getSavedPassword());
        assertEquals("pw", activity.getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE)
                .getString("password", null));

        authenticate();
        client.onPageStarted(webView, "https://other.example/", null);
        // The unlock from authenticate() is withheld on another host, and clearCredentials there
        // is ignored.
        assertEquals("", bridge.getSavedPassword());
        bridge.clearCredentials();
        client.onPageStarted(webView, "https://portal.example/home", null);
        // Back on a portal path, that same unlock still returns "pw", so it survived the
        // navigation.
        assertEquals("pw", bridge.getSavedPassword());
        bridge.clearCredentials();
        assertEquals("Credentials cleared", ShadowToast.getTextOfLatestToast());
        authenticate();
        // After a portal-side clear, even a successful prompt yields empty username and password.
        assertEquals("", bridge.getSavedUsername());
        assertEquals("", bridge.getSavedPassword());
    }

    @Test
    public void logReachesLog() {
        start();
        // Messages from the page's log call are written to Log under the tag "MainActivity".
        bridge.log("hello from page");
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(item -> item.msg.contains("hello from page")));
    }
}
