package com.renrinia.fullscreenbrowser2;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Lists saved bookmarks from an in-memory copy of the stored map. Every change is applied to both
 * copies, and the host activity is then told.
 */
public class BookmarkManagerDialogFragment extends DialogFragment implements BookmarkEditorDialogFragment.OnBookmarkEditedListener {
  private static final String KEY_CURRENT_URL = "current_url";
  
  private BookmarkAdapter mAdapter;
  
  private OnBookmarkSelectedListener mBookmarkSelectedListener;
  
  private OnBookmarkUpdatedListener mBookmarkUpdatedListener;
  
  private Map<String, Pair<String, String>> mBookmarks;
  
  public static BookmarkManagerDialogFragment newInstance(String paramString) {
    Bundle bundle = new Bundle();
    bundle.putString("current_url", paramString);
    BookmarkManagerDialogFragment bookmarkManagerDialogFragment = new BookmarkManagerDialogFragment();
    bookmarkManagerDialogFragment.setArguments(bundle);
    return bookmarkManagerDialogFragment;
  }
  
  public void onAttach(Context paramContext) {
    super.onAttach(paramContext);
    // The host activity must implement both listeners, or these casts throw.
    this.mBookmarkSelectedListener = (OnBookmarkSelectedListener)paramContext;
    this.mBookmarkUpdatedListener = (OnBookmarkUpdatedListener)paramContext;
  }
  
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
    getDialog().setTitle(R.string.bookmark_manager_title);
    getArguments().getString("current_url");
    View view = paramLayoutInflater.inflate(R.layout.bookmark_manager_fragment_dialog, paramViewGroup, false);
    ListView listView = (ListView)view.findViewById(R.id.list);
    listView.setEmptyView(view.findViewById(android.R.id.empty));
    // Loaded once per view creation, so changes made elsewhere appear only when the view is
    // rebuilt.
    this.mBookmarks = AppPreferences.getBookmarks(getActivity());
    this.mAdapter = new BookmarkAdapter();
    listView.setAdapter(this.mAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> param1AdapterView, View param1View, int param1Int, long param1Long) {
            Pair<String, String> item = BookmarkManagerDialogFragment.this.mAdapter.getItem(param1Int);
            BookmarkManagerDialogFragment.this.mBookmarkSelectedListener.onBookmarkSelected(item.first);
            BookmarkManagerDialogFragment.this.dismiss();
          }
        });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          public boolean onItemLongClick(AdapterView<?> param1AdapterView, View param1View, int param1Int, long param1Long) {
            // Added as a child fragment so the editor's getParentFragment() is this dialog, which
            // receives onBookmarkEdited. The transaction may be dropped if state has already been
            // saved.
            BookmarkManagerDialogFragment.this.getChildFragmentManager().beginTransaction().add(BookmarkEditorDialogFragment.newInstance(BookmarkManagerDialogFragment.this.mAdapter.getItem(param1Int)), "tag_bookmark_editor").commitAllowingStateLoss();
            return true;
          }
        });
    return view;
  }
  
  /**
   * The editor has already saved to storage. This step applies the same remove-then-put to the
   * in-memory map and refreshes the list.
   */
  public void onBookmarkEdited(String paramString, Pair<String, String> paramPair) {
    this.mBookmarks.remove(paramString);
    this.mBookmarks.put(paramPair.first, paramPair);
    this.mAdapter.notifyDataSetChanged();
    this.mBookmarkUpdatedListener.onBookmarkUpdated();
  }
  
  private class BookmarkAdapter extends BaseAdapter {
    public BookmarkAdapter() {}
    
    public int getCount() {
      return BookmarkManagerDialogFragment.this.mBookmarks.size();
    }
    
    // Positions follow the iteration order of the bookmark map's key set.
    public Pair<String, String> getItem(int param1Int) {
      // Builds a key array on every call. Positions follow hash order, which can change after an
      // edit, so each change must call notifyDataSetChanged.
      String[] arrayOfString = BookmarkManagerDialogFragment.this.mBookmarks.keySet().<String>toArray(new String[BookmarkManagerDialogFragment.this.mBookmarks.size()]);
      return (Pair<String, String>)BookmarkManagerDialogFragment.this.mBookmarks.get(arrayOfString[param1Int]);
    }
    
    public long getItemId(int param1Int) {
      // The id is the position, so ids are not stable across changes.
      return param1Int;
    }
    
    public View getView(int param1Int, View param1View, final ViewGroup parent) {
      Pair pair = getItem(param1Int);
      final String url = (String)pair.first;
      String str = (String)pair.second;
      View view = param1View;
      // Row views are recycled. The delete listener is reset on every bind so it captures the
      // current row's URL.
      if (param1View == null)
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false); 
      ((TextView)view.findViewById(R.id.title)).setText(str);
      ((TextView)view.findViewById(R.id.url)).setText(url);
      ((ImageButton)view.findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View param2View) {
              // Deletes from storage and from the in-memory map, then refreshes and notifies the
              // host.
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
    void onBookmarkSelected(String param1String);
  }
  
  public static interface OnBookmarkUpdatedListener {
    void onBookmarkUpdated();
  }
}
