package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadows.FileChooserResult.class)
public class FileUploadTest {
    /** A page's file input, as the web engine describes it. */
    private static class Params extends WebChromeClient.FileChooserParams {
        private final String[] acceptTypes;

        Params(String... acceptTypes) {
            this.acceptTypes = acceptTypes;
        }

        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return acceptTypes;
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        }
    }

    /** Runs the page's file input through the chooser; returns the chooser's intent and what the page got. */
    private static Object[] choose(MainActivity activity, Params params, int resultCode, Intent data) {
        WebView webView = activity.getCurrentWebView();
        final Object[] chosen = new Object[2];
        ValueCallback<Uri[]> callback = value -> chosen[1] = value;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        chosen[0] = started.intent;
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return chosen;
    }

    @Test
    public void chosenFileReachesThePageAndCancelGivesNull() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        Uri picked = Uri.parse("content://files/picture.png");
        Object[] result = choose(activity, new Params(".png,image/jpeg"), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("*/*", ((Intent) result[0]).getType());
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, ((Intent) result[0]).getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertArrayEquals(new Uri[] {picked}, (Uri[]) result[1]);

        // A type family is kept as the intent's type.
        result = choose(activity, new Params("image/*"), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("image/*", ((Intent) result[0]).getType());

        result = choose(activity, new Params(".nosuchextension"), Activity.RESULT_CANCELED, null);
        assertEquals("*/*", ((Intent) result[0]).getType());
        assertNull(result[1]);
    }
}
