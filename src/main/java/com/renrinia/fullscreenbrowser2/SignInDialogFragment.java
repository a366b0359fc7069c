/*
 * Shows a sign-in dialog for a host and realm and passes the typed username and password back to
 * the hosting Context. newInstance stores the host and realm as fragment arguments. onAttach casts
 * the Context to OnSignInListener. onCreateView reads the arguments back, shows the realm and
 * wires the two buttons, and each button notifies the listener and then dismisses the dialog.
 */
package com.renrinia.fullscreenbrowser2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

public class SignInDialogFragment extends DialogFragment {
    private static final String KEY_HOST = "host";
    private static final String KEY_REALM = "realm";

    public static SignInDialogFragment newInstance(String host, String realm) {
        Bundle args = new Bundle();
        args.putString(KEY_HOST, host);
        args.putString(KEY_REALM, realm);

        SignInDialogFragment fragment = new SignInDialogFragment();
        fragment.setArguments(args);
        // Back presses and outside touches do not close the dialog, so it closes only through the
        // two buttons, and the listener hears back in every case.
        fragment.setCancelable(false);

        return fragment;
    }

    public interface OnSignInListener {
        void onSignIn(String host, String realm, String username, String password);
        void onSignInCanceled();
    }

    private OnSignInListener signInListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting Context must implement OnSignInListener, otherwise this cast throws
        // ClassCastException when the fragment is attached.
        signInListener = (OnSignInListener) context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Host and realm are captured once when the view is created, so the click handlers below
        // report exactly the values passed to newInstance.
        final String host = getArguments().getString(KEY_HOST);
        final String realm = getArguments().getString(KEY_REALM);
        getDialog().setTitle("Sign in");
        View root = inflater.inflate(R.layout.signin_dialog, container, false);

        TextView realmText = root.findViewById(R.id.realm);
        realmText.setText(realm);

        final TextInputEditText username = root.findViewById(R.id.username);
        final TextInputEditText password = root.findViewById(R.id.password);

        root.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username and password are read when the button is clicked, so they hold whatever
                // is typed at that moment, possibly empty strings.
                signInListener.onSignIn(
                        host,
                        realm,
                        username.getText().toString(),
                        password.getText().toString());
                dismiss();
            }
        });

        root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInListener.onSignInCanceled();
                dismiss();
            }
        });

        return root;
    }
}
