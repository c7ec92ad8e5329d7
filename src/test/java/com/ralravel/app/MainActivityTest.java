package com.ralravel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        // Runs before each test, so ShadowWebView already reports a current WebView package when
        // the activity starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private void start() {
        // setup() drives the activity through create, start and resume, so the page load and
        // permission request happen inside this call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startLoadsTheAppFromAssetsAndRegistersBothBridges() throws Exception {
        start();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The page is fetched by calling the client's shouldInterceptRequest directly, and the \A
        // delimiter reads the whole response stream as one token.
        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, request("https://localhost/"));
        String html = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("<title>Ralravel</title>"));
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidUSB") instanceof MainActivity.AndroidUSBBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidAudio") instanceof MainActivity.AndroidAudioBridge);
    }

    @Test
    public void pagePermissionRequestIsGrantedWithItsOwnResourcesOnTheUiThread() {
        start();
        String[] asked = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        assertEquals("granted", ask("https://localhost/", asked));
        // The grant must pass back exactly the resources asked for, in the same order.
        assertArrayEquals(asked, granted);
        // answeredOn holds the looper of the thread that called grant, so a match with the main
        // looper shows the answer ran on the UI thread.
        assertSame(Looper.getMainLooper(), answeredOn);
    }

    @Test
    public void pagePermissionRequestFromAnotherOriginOrForOtherResourcesIsDenied() {
        start();
        // Another origin is denied even for audio, and localhost is denied for a resource other
        // than audio or video capture.
        assertEquals("denied", ask("https://example.com/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals("denied", ask("https://localhost/", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
    }

    private String[] granted;
    private Looper answeredOn;

    private String ask(String origin, String... resources) {
        // The one-element array lets the anonymous request store its answer, and it stays null if
        // neither grant nor deny runs.
        String[] answer = new String[1];
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] given) { answer[0] = "granted"; granted = given; answeredOn = Looper.myLooper(); }
            @Override public void deny() { answer[0] = "denied"; answeredOn = Looper.myLooper(); }
        });
        // Idling the main looper runs whatever answer the chrome client posted; without it,
        // answer[0] could still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void startAsksForMissingRuntimePermissionsOnly() {
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 2002 asks for RECORD_AUDIO and POST_NOTIFICATIONS, in that order.
        assertEquals(2002, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                asked.requestedPermissions);

        // Once both are granted to the application, a fresh start asks for nothing, so the new
        // activity has no last request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void audioBridgeRecordsToACacheFileAndStopsOnce() {
        start();
        MainActivity.AndroidAudioBridge audio =
                (MainActivity.AndroidAudioBridge) shadowOf(webView).getJavascriptInterface("AndroidAudio");
        // stop replies err:not_recording before any start and again after a finished recording, so
        // each recording stops only once. A successful stop returns a file name of the form rec_
        // followed by digits and .m4a.
        assertEquals("err:not_recording", audio.stop());
        assertEquals("ok", audio.start());
        assertTrue(audio.stop().matches("rec_\\d+\\.m4a"));
        assertEquals("err:not_recording", audio.stop());
    }

    /**
     * Builds a minimal main-frame GET with no headers and no redirect or gesture, enough for the
     * interception call.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
