/*
 * Dialog that lists all saved bookmarks from a copy of the stored map loaded in onCreateView. A
 * tap hands the URL to the host activity and closes the dialog. A long press opens
 * BookmarkEditorDialogFragment as a child fragment, which calls back into onBookmarkEdited. Each
 * row's delete button removes the entry from storage and from the in-memory map. Every edit or
 * delete refreshes the adapter and tells the host through OnBookmarkUpdatedListener. The host
 * activity must implement both listener interfaces.
 */
package com.renrinia.fullscreenbrowser2;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class BookmarkManagerDialogFragment extends DialogFragment implements BookmarkEditorDialogFragment.OnBookmarkEditedListener {
  private static final String KEY_CURRENT_URL = "current_url";
  
  private BookmarkAdapter mAdapter;
  
  private OnBookmarkSelectedListener mBookmarkSelectedListener;
  
  private OnBookmarkUpdatedListener mBookmarkUpdatedListener;
  
  /**
   * In-memory mirror of the stored bookmarks, keyed by URL. The adapter reads it and both the edit
   * and delete paths change it, so it must be kept in step with AppPreferences.
   */
  private Map<String, Pair<String, String>> mBookmarks;
  
  public static BookmarkManagerDialogFragment newInstance(String currentUrl) {
    Bundle bundle = new Bundle();
    bundle.putString(KEY_CURRENT_URL, currentUrl);
    BookmarkManagerDialogFragment bookmarkManagerDialogFragment = new BookmarkManagerDialogFragment();
    bookmarkManagerDialogFragment.setArguments(bundle);
    return bookmarkManagerDialogFragment;
  }
  
  public void onAttach(Context context) {
    super.onAttach(context);
    // Both casts use the attaching context, so the hosting activity must implement both interfaces
    // or attach throws ClassCastException.
    this.mBookmarkSelectedListener = (OnBookmarkSelectedListener)context;
    this.mBookmarkUpdatedListener = (OnBookmarkUpdatedListener)context;
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().setTitle(R.string.bookmark_manager_title);
    getArguments().getString(KEY_CURRENT_URL);
    View view = inflater.inflate(R.layout.bookmark_manager_fragment_dialog, container, false);
    ListView listView = view.findViewById(R.id.list);
    listView.setEmptyView(view.findViewById(android.R.id.empty));
    this.mBookmarks = AppPreferences.getBookmarks(getActivity());
    this.mAdapter = new BookmarkAdapter();
    listView.setAdapter(this.mAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Pair<String, String> item = BookmarkManagerDialogFragment.this.mAdapter.getItem(position);
            BookmarkManagerDialogFragment.this.mBookmarkSelectedListener.onBookmarkSelected(item.first);
            BookmarkManagerDialogFragment.this.dismiss();
          }
        });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Adding the editor through the child fragment manager is what lets it find this
            // fragment as its listener via getParentFragment.
            BookmarkManagerDialogFragment.this.getChildFragmentManager().beginTransaction().add(BookmarkEditorDialogFragment.newInstance(BookmarkManagerDialogFragment.this.mAdapter.getItem(position)), "tag_bookmark_editor").commitAllowingStateLoss();
            return true;
          }
        });
    return view;
  }
  
  /**
   * The editor has already saved the change, so this only updates the local map. Removing before
   * putting keeps a renamed URL from leaving a stale entry, and when the URL is unchanged the put
   * just replaces the pair.
   */
  public void onBookmarkEdited(String oldUrl, Pair<String, String> bookmark) {
    this.mBookmarks.remove(oldUrl);
    this.mBookmarks.put(bookmark.first, bookmark);
    this.mAdapter.notifyDataSetChanged();
    this.mBookmarkUpdatedListener.onBookmarkUpdated();
  }
  
  private class BookmarkAdapter extends BaseAdapter {
    public BookmarkAdapter() {}
    
    public int getCount() {
      return BookmarkManagerDialogFragment.this.mBookmarks.size();
    }
    
    // Positions follow the iteration order of the bookmark map's key set.
    public Pair<String, String> getItem(int position) {
      // Builds a fresh key array on every call, so the cost grows with the number of bookmarks.
      // For example, with keys {a, b, c} in iteration order, position 1 returns the pair for b.
      String[] urls = BookmarkManagerDialogFragment.this.mBookmarks.keySet().toArray(new String[BookmarkManagerDialogFragment.this.mBookmarks.size()]);
      return BookmarkManagerDialogFragment.this.mBookmarks.get(urls[position]);
    }
    
    public long getItemId(int position) {
      return position;
    }
    
    public View getView(int position, View convertView, final ViewGroup parent) {
      Pair<String, String> pair = getItem(position);
      final String url = pair.first;
      String title = pair.second;
      // Recycled rows are reused, but the delete listener is set again below on every bind, so it
      // always captures this row's current URL.
      View view = convertView;
      if (convertView == null)
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false); 
      ((TextView)view.findViewById(R.id.title)).setText(title);
      ((TextView)view.findViewById(R.id.url)).setText(url);
      view.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Deletes from the store first, then from the local map, so the refreshed count and
              // the host's reaction both see the removal.
              AppPreferences.removeBookmark(parent.getContext(), url);
              FirebaseAnalytics.getInstance(parent.getContext()).logEvent("remove_bookmark", null);
              BookmarkManagerDialogFragment.this.mBookmarks.remove(url);
              BookmarkManagerDialogFragment.BookmarkAdapter.this.notifyDataSetChanged();
              BookmarkManagerDialogFragment.this.mBookmarkUpdatedListener.onBookmarkUpdated();
            }
          });
      return view;
    }
  }
  
  public static interface OnBookmarkSelectedListener {
    void onBookmarkSelected(String url);
  }
  
  public static interface OnBookmarkUpdatedListener {
    void onBookmarkUpdated();
  }
}
