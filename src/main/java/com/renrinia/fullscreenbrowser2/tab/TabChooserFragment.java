/*
 * Shows the saved tabs in a dialog and reports the user's choice, a closed tab or a new-tab
 * request to the host, which must implement OnTabChosenListener. The list adapter works on a copy
 * of TabManager's tabs and a snapshot of its current index, both taken when the view is created.
 * Deleting a row removes the tab from TabManager first. It then edits the copy and adjusts the
 * local index the same way TabManager.removeTab does, so the marker chip stays on the current tab.
 */
package com.renrinia.fullscreenbrowser2.tab;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.common.collect.Lists;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrinia.fullscreenbrowser2.R;

import java.util.List;

public class TabChooserFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private OnTabChosenListener onTabChosenListener;

    public static TabChooserFragment newInstance() {
        return new TabChooserFragment();
    }

    public interface OnTabChosenListener {
        void onTabChosen(int index);

        void onTabClosed(boolean isActiveTabRemoved);

        void onNewTabClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the hosting context does not implement
        // OnTabChosenListener.
        onTabChosenListener = (OnTabChosenListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Window features have to be requested before the dialog's content is set, so the title
        // bar is dropped here while the view is still being built.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.tab_chooser_fragment_dialog, container, false);
        ListView lv = v.findViewById(R.id.list);
        TabAdapter adapter = new TabAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        View newButton = v.findViewById(R.id.new_tab);
        newButton.setOnClickListener(v1 -> {
            onTabChosenListener.onNewTabClicked();
            dismissAllowingStateLoss();
        });

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position equals the tab index, since the adapter's rows follow TabManager's
        // order.
        onTabChosenListener.onTabChosen(position);
        dismiss();
    }

    private class TabAdapter extends BaseAdapter {
        private List<Tab> tabs;
        private int currentTabIndex;
        /**
         * Once set, the chip is hidden on every row until the adapter is rebuilt, because no row
         * is current in the local snapshot any more.
         */
        private boolean isCurrentTabRemoved;

        TabAdapter() {
            // A private copy, so tabs.remove below changes only the adapter's rows.
            tabs = Lists.newArrayList(TabManager.getInstance(getContext()).getTabs());
            currentTabIndex = TabManager.getInstance(getContext()).getCurrentTabIndex();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Tab getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            Tab item = tabs.get(pos);
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.tab_item, parent, false);
            }

            View chip = view.findViewById(R.id.chip);
            if (pos == currentTabIndex && !isCurrentTabRemoved) {
                chip.setVisibility(View.VISIBLE);
            } else {
                chip.setVisibility(View.GONE);
            }
            TextView titleTv = view.findViewById(R.id.title);
            titleTv.setText(item.title);
            TextView urlTv = view.findViewById(R.id.url);
            urlTv.setText(item.url);

            ImageButton deleteBtn = view.findViewById(R.id.delete_btn);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(v.getContext());
                    firebaseAnalytics.logEvent("remove_tab", null);
                    // removeTab stores the deletion and returns true when the removed tab was the
                    // current one. The listener hears of it before the rows change.
                    boolean isActiveTabRemoved = TabManager.getInstance(v.getContext()).removeTab(pos);
                    onTabChosenListener.onTabClosed(isActiveTabRemoved);
                    if (isActiveTabRemoved) {
                        isCurrentTabRemoved = true;
                    } else if (pos < currentTabIndex) {
                        currentTabIndex--;
                    }
                    tabs.remove(pos);
                    TabAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
