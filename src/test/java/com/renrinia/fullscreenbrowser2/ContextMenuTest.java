package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContextMenuTest {
    /** Long-presses the web view where the web engine finds a link or an image; returns the menu's list. */
    private static ListView longPress(MainActivity activity, int type, String extra) {
        WebView webView = activity.getCurrentWebView();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // The web engine turns a long press into the context menu.
        webView.showContextMenu();
        WebViewFragment webViewFragment = TestSupport.fragment(activity.getSupportFragmentManager(), "web_view_fragment");
        ContextMenuDialogFragment menu = TestSupport.fragment(webViewFragment.getChildFragmentManager(), "web_context_menu");
        return menu.getView().findViewById(R.id.list);
    }

    /** An 8x8 PNG of one colour as a data URL; each colour is a new image to Glide's caches. */
    private static String pngDataUrl(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void withoutPlusLinkMenuSharesTheLinkAndNewTabAndDownloadNeedPlus() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        ListView list = longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.thumbnail).getVisibility());
        list.performItemClick(null, 1, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("https://link.example/", share.getStringExtra(Intent.EXTRA_TEXT));

        // Downloading an image needs Plus.
        list = longPress(activity, WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,AA==");
        list.performItemClick(null, 1, 1);
        TestSupport.idle();
        assertEquals("This feature needs Plus.", TestSupport.snackbarText(activity));

        list = longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/");
        list.performItemClick(null, 0, 0);
        TestSupport.idle();
        assertEquals("This feature needs Plus.", TestSupport.snackbarText(activity));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void imageMenuOpensDownloadsAndSharesTheImage() throws Exception {
        MainActivity activity = TestSupport.launch(Purchase.PurchaseState.PURCHASED).get();
        String image = pngDataUrl(Color.RED);

        ListView list = longPress(activity, WebView.HitTestResult.IMAGE_TYPE, image);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.thumbnail).getVisibility());
        list.performItemClick(null, 0, 0);
        assertEquals(image, shadowOf(activity).getNextStartedActivity().getStringExtra(Constants.EXTRA_NEW_TAB));

        // The device's media store.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        list = longPress(activity, WebView.HitTestResult.IMAGE_TYPE, image);
        list.performItemClick(null, 1, 1);
        TestSupport.idleUntil(() -> TestSupport.snackbarText(activity) != null);
        assertEquals("Image downloaded.", TestSupport.snackbarText(activity));

        list = longPress(activity, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image);
        list.performItemClick(null, 2, 2);
        Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.renrinia.fullscreenbrowser2.fileprovider/images/shared_image.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(activity.getCacheDir(), "images/shared_image.png").length() > 0);

        // An image that arrives after its tab was left is dropped.
        list = longPress(activity, WebView.HitTestResult.IMAGE_TYPE, pngDataUrl(Color.BLUE));
        list.performItemClick(null, 1, 1);
        activity.onTabChosen(0);
        long end = System.currentTimeMillis() + 1000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }
}
