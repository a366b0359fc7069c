/*
 * Shows a small dialog of actions for a link or image long-pressed in a WebView, and forwards the
 * chosen action to its parent fragment. newInstance packs the URL and link type into the
 * arguments, and onAttach takes the parent fragment as the listener. onCreateView reads the
 * arguments back, picks the option list and, for images, loads a thumbnail with Glide. Each click
 * logs an analytics event, calls one listener method and dismisses the dialog. The fragment must
 * be added as a child of a fragment that implements OnWebContextMenuClickedListener.
 */
package com.renrinia.fullscreenbrowser2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows the context menu dialog for a link or an image in WebView.
 */
public class ContextMenuDialogFragment extends DialogFragment {
    public static final String TAG = LogUtils.getTag("ContextMenuDialogFragment");
    private static final String KEY_URL = "url";
    public static final int LINK_TYPE_SRC_ANCHOR = 0;
    public static final int LINK_TYPE_IMAGE = 1;

    /**
     * Item order matters: the click handler maps list positions 0 and 1 to these labels by index,
     * so reordering or adding entries needs matching switch cases.
     */
    private static final String[] SRC_ANCHOR_OPTIONS = new String[] {
            "Open in new tab",
            "Share link"
    };

    /**
     * The same rule applies here: in the image branch of the click handler, positions 0, 1 and 2
     * map to open, download and share.
     */
    private static final String[] IMAGE_OPTIONS = new String[] {
            "Open image in new tab",
            "Download image",
            "Share image",
    };

    private static final String KEY_LINK_TYPE = "link_type";
    private OnWebContextMenuClickedListener onWebContextMenuClickedListener;

    /**
     * Keeps the values in the argument bundle rather than in fields, so they survive when the
     * framework recreates the fragment.
     */
    public static ContextMenuDialogFragment newInstance(String url, int linkType) {
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putInt(KEY_LINK_TYPE, linkType);
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the parent fragment, not the activity. A parent of another type throws
        // ClassCastException here, and with no parent the listener is null.
        onWebContextMenuClickedListener = (OnWebContextMenuClickedListener) getParentFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final String url = getArguments().getString(KEY_URL);
        // A missing link type falls back to the anchor menu.
        final int linkType = getArguments().getInt(KEY_LINK_TYPE, LINK_TYPE_SRC_ANCHOR);
        // Any value other than LINK_TYPE_SRC_ANCHOR, for example 1 or 5, is treated as an image,
        // which shows the thumbnail and the image options.
        boolean isImage = (linkType != LINK_TYPE_SRC_ANCHOR);

        final View v = inflater.inflate(R.layout.webview_context_menu_dialog, container, false);
        final ImageView thumbnail = v.findViewById(R.id.thumbnail);
        if (isImage) {
            thumbnail.setVisibility(View.VISIBLE);
            // Glide loads the URL as a bitmap into the thumbnail, and the request is bound to this
            // fragment's lifecycle.
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(thumbnail);
        } else {
            thumbnail.setVisibility(View.GONE);
        }

        final ListView listView = v.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                linkType == LINK_TYPE_SRC_ANCHOR ? SRC_ANCHOR_OPTIONS : IMAGE_OPTIONS));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the clicked label from the same array the adapter was built from, so the
                // position indexes within it.
                Log.v(LogUtils.getTag("context"), "Clicked: " + (linkType == LINK_TYPE_SRC_ANCHOR ?
                        SRC_ANCHOR_OPTIONS[position] : IMAGE_OPTIONS[position]));
                if (linkType == LINK_TYPE_SRC_ANCHOR) {
                    switch (position) {
                        case 0:
                            Log.v(TAG, "Open url in new window: " + url);
                            FirebaseAnalytics.getInstance(v.getContext())
                                    .logEvent("context_menu_open_link_in_new_tab", null);
                            ContextMenuDialogFragment.this.dismiss();
                            onWebContextMenuClickedListener.onOpenInNewTab(url);
                            break;
                        case 1:
                            Log.v(TAG, "Share url: " + url);
                            FirebaseAnalytics.getInstance(v.getContext())
                                    .logEvent("context_menu_share_link", null);
                            onWebContextMenuClickedListener.onShare(url);
                            ContextMenuDialogFragment.this.dismiss();
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            Log.v(TAG, "Open image in new window: " + url);
                            FirebaseAnalytics.getInstance(v.getContext())
                                    .logEvent("context_menu_open_image_in_new_tab", null);
                            onWebContextMenuClickedListener.onOpenInNewTab(url);
                            ContextMenuDialogFragment.this.dismiss();
                            break;
                        case 1:
                            Log.v(TAG, "Download image.");
                            FirebaseAnalytics.getInstance(v.getContext())
                                    .logEvent("context_menu_download_image", null);
                            // When image download isn't supported, the host activity shows a
                            // snackbar instead. The dialog is dismissed in both cases.
                            if (Utils.isDownloadImageFeatureSupported(v.getContext())) {
                                onWebContextMenuClickedListener.onDownloadImage(url);
                            } else {
                                getMainActivity().showPlusFeatureSnackbar();
                            }
                            ContextMenuDialogFragment.this.dismiss();
                            break;
                        case 2:
                            Log.v(TAG, "Share image.");
                            FirebaseAnalytics.getInstance(v.getContext())
                                    .logEvent("context_menu_share_image", null);
                            onWebContextMenuClickedListener.onShareImage(url);
                            ContextMenuDialogFragment.this.dismiss();
                            break;
                    }
                }
            }
        });
        return v;
    }

    /**
     * Assumes the hosting activity is a MainActivity; any other activity throws
     * ClassCastException.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Callbacks the parent fragment implements. Each one receives the URL from the arguments,
     * which is either the link target or the image source.
     */
    public interface OnWebContextMenuClickedListener {
        void onOpenInNewTab(String url);
        void onDownloadImage(String url);
        void onShare(String url);
        void onShareImage(String url);
    }
}
