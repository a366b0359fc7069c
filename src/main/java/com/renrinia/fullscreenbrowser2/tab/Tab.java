/*
 * Holds one browser tab's title, URL and saved WebView history bytes. It can pass between
 * components either as a Parcelable, through CREATOR and writeToParcel, or by Java serialization.
 */
package com.renrinia.fullscreenbrowser2.tab;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Tab implements Serializable, Parcelable {
    public byte[] historyByteArray;
    public String title;
    public String url;

    /**
     * Reads the fields in the exact order writeToParcel writes them: title, url, then history
     * bytes. Changing only one side misreads the parcel.
     */
    protected Tab(Parcel in) {
        title = in.readString();
        url = in.readString();
        historyByteArray = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeByteArray(historyByteArray);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            return new Tab(in);
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };

    /**
     * Leaves historyByteArray null, so a new tab starts with no saved history.
     */
    public static Tab newInstance(String title, String url) {
        Tab tab = new Tab();
        tab.title = title;
        tab.url = url;
        return tab;
    }

    private Tab() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Tab");
        sb.append(" url=" + url);
        sb.append("]");
        return sb.toString();
    }
}
