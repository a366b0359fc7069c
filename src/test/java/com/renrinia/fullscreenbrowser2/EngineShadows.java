package com.renrinia.fullscreenbrowser2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The parts of the web engine that Robolectric's WebView leaves out, for tests: its store of HTTP
 * auth credentials and its reading of a file chooser's result.
 */
public final class EngineShadows {
    private EngineShadows() {
    }

    @Implements(WebView.class)
    public static class CredentialStoringWebView extends ShadowWebView {
        private final Map<String, String[]> credentials = new HashMap<>();

        @Implementation
        protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            credentials.put(host + "\n" + realm, new String[] {username, password});
        }

        @Implementation
        protected String[] getHttpAuthUsernamePassword(String host, String realm) {
            return credentials.get(host + "\n" + realm);
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[] {data.getData()};
        }
    }
}
