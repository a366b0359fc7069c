/*
 * Lets the user edit the homepage URL, prefilled from the arguments. It saves the text to
 * AppPreferences and closes the dialog when either the keyboard's Done action or the OK button
 * fires.
 */
package com.renrinia.fullscreenbrowser2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a dialog to change default homepage
 */
public class HomePageDialogFragment extends DialogFragment {
    private static final String KEY_DEFAULT_URL = "default_url";

    public static HomePageDialogFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(KEY_DEFAULT_URL, url);
        HomePageDialogFragment fragment = new HomePageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title is set on the dialog itself, which exists only when the fragment is shown as a
        // dialog rather than embedded.
        getDialog().setTitle(R.string.set_homepage);
        final View v = inflater.inflate(R.layout.homepage_fragment_dialog, container, false);
        final EditText homePageUrl = v.findViewById(R.id.homepage_url);
        homePageUrl.setText(getArguments().getString(KEY_DEFAULT_URL));
        homePageUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action saves, and other editor actions are ignored. Returning
                // false lets the editor also run its default handling for the action.
                if (v.getId() == homePageUrl.getId() && actionId == EditorInfo.IME_ACTION_DONE) {
                    saveHomepageAndDismiss(v.getContext(), v.getText().toString());
                }
                return false;
            }
        });
        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whatever text is in the field, even an empty string, without checking that
                // it is a URL.
                saveHomepageAndDismiss(v.getContext(), homePageUrl.getText().toString());
            }
        });
        return v;
    }

    /**
     * Both paths share this method, so the preference write always happens before the dialog
     * closes.
     */
    private void saveHomepageAndDismiss(Context context, String homepageUrl) {
        AppPreferences.setHomePage(context, homepageUrl);
        dismiss();
    }
}
