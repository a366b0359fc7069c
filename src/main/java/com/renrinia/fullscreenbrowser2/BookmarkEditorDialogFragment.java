/*
 * Dialog that lets the user change one bookmark's URL and title. It receives the original pair
 * through its arguments bundle and prefills both text fields. On OK it first persists the change
 * through AppPreferences.updateBookmark, keyed by the original URL. It then passes the old URL and
 * the new pair to its parent fragment, so the parent can mirror the change in memory. It must be
 * added as a child of a fragment that implements OnBookmarkEditedListener, or the cast in onAttach
 * fails.
 */
package com.renrinia.fullscreenbrowser2;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;

public class BookmarkEditorDialogFragment extends DialogFragment {
  private static final String KEY_DEFAULT_TITLE = "default_title";
  
  private static final String KEY_DEFAULT_URL = "default_url";
  
  private OnBookmarkEditedListener mBookmarkEditedListener;
  
  /**
   * The pair is read as first = URL and second = title. Both go in the arguments bundle so they
   * survive fragment re-creation.
   */
  public static BookmarkEditorDialogFragment newInstance(Pair<String, String> bookmark) {
    Bundle bundle = new Bundle();
    bundle.putString(KEY_DEFAULT_URL, bookmark.first);
    bundle.putString(KEY_DEFAULT_TITLE, bookmark.second);
    BookmarkEditorDialogFragment bookmarkEditorDialogFragment = new BookmarkEditorDialogFragment();
    bookmarkEditorDialogFragment.setArguments(bundle);
    return bookmarkEditorDialogFragment;
  }
  
  public void onAttach(Context context) {
    super.onAttach(context);
    // The listener comes from the parent fragment, not the activity, so the dialog must be added
    // through a parent's child fragment manager.
    this.mBookmarkEditedListener = (OnBookmarkEditedListener)getParentFragment();
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().setTitle(R.string.edit_bookmark);
    View view = inflater.inflate(R.layout.bookmark_editor, container, false);
    final TextInputEditText url = view.findViewById(R.id.url);
    final TextInputEditText title = view.findViewById(R.id.title);
    final String defaultUrl = getArguments().getString(KEY_DEFAULT_URL);
    final String defaultTitle = getArguments().getString(KEY_DEFAULT_TITLE);
    url.setText(defaultUrl);
    title.setText(defaultTitle);
    view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // The store is updated before the listener is told, so a listener that reloads from
            // preferences sees the new values. The URL that was opened with the dialog identifies
            // the entry to replace, even if the user changed the URL.
            AppPreferences.updateBookmark(v.getContext(), defaultUrl, url.getText().toString(), title.getText().toString());
            BookmarkEditorDialogFragment.this.mBookmarkEditedListener.onBookmarkEdited(defaultUrl, new Pair<String, String>(url.getText().toString(), title.getText().toString()));
            FirebaseAnalytics.getInstance(v.getContext()).logEvent("edit_bookmark", null);
            BookmarkEditorDialogFragment.this.dismiss();
          }
        });
    return view;
  }
  
  public static interface OnBookmarkEditedListener {
    void onBookmarkEdited(String oldUrl, Pair<String, String> bookmark);
  }
}
