/*
 * Tests of HTTP sign-in. The test calls the web view client's onReceivedHttpAuthRequest with a
 * recording handler, which shows a dialog with the realm that can only be left through its
 * buttons. Signing in passes the typed credentials to the handler and keeps them. The next request
 * for the same host and realm proceeds at once when the handler allows reuse. The web view shadow
 * given in Config makes credentials set on the web view readable by later requests.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadows.CredentialStoringWebView.class)
public class SignInTest {
    private static final String DIALOG = "tag_signin_dialog";

    /** The web engine's handler for one request. */
    private static class Handler extends HttpAuthHandler {
        /**
         * Returned by useHttpAuthUsernamePassword; false tells the client not to use stored
         * credentials.
         */
        final boolean reuse;
        /**
         * Holds "username:password" once proceed is called, and null before.
         */
        String proceeded;
        boolean cancelled;

        Handler(boolean reuse) {
            this.reuse = reuse;
        }

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return reuse;
        }

        @Override
        public void proceed(String username, String password) {
            proceeded = username + ":" + password;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private static Handler request(MainActivity activity, boolean reuse) {
        WebView webView = activity.getCurrentWebView();
        Handler handler = new Handler(reuse);
        // The host and realm pair is the key under which credentials are stored and found again.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "host.example", "Realm");
        // Idling commits the dialog fragment when one is shown.
        TestSupport.idle();
        return handler;
    }

    @Test
    public void signInSavesAndProceedsThenSavedCredentialsAreReused() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        Handler first = request(activity, true);
        SignInDialogFragment dialog = TestSupport.fragment(activity.getSupportFragmentManager(), DIALOG);
        assertEquals("Realm", ((TextView) dialog.getView().findViewById(R.id.realm)).getText().toString());
        // A non-cancelable dialog is not dismissed by back or an outside touch, so the handler
        // always gets an answer.
        assertFalse(dialog.isCancelable());
        ((TextView) dialog.getView().findViewById(R.id.username)).setText("user");
        ((TextView) dialog.getView().findViewById(R.id.password)).setText("secret");
        dialog.getView().findViewById(R.id.sign_in).performClick();
        assertEquals("user:secret", first.proceeded);
        assertNull(TestSupport.fragment(activity.getSupportFragmentManager(), DIALOG));

        Handler second = request(activity, true);
        // The second request proceeds with the saved pair without showing a dialog.
        assertEquals("user:secret", second.proceeded);
        assertNull(TestSupport.fragment(activity.getSupportFragmentManager(), DIALOG));
    }

    @Test
    public void cancelCancelsAndCredentialsThatMayNotBeReusedAreAskedAgain() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        // Credentials are stored first, but the handler forbids reuse, so the dialog is shown
        // anyway.
        activity.getCurrentWebView().setHttpAuthUsernamePassword("host.example", "Realm", "user", "secret");
        Handler handler = request(activity, false);
        assertNull(handler.proceeded);
        SignInDialogFragment dialog = TestSupport.fragment(activity.getSupportFragmentManager(), DIALOG);
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.cancel).performClick();
        assertTrue(handler.cancelled);
    }
}
