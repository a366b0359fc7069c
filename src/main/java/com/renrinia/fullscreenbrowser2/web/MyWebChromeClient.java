package com.renrinia.fullscreenbrowser2.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.renrinia.fullscreenbrowser2.AppPreferences;
import com.renrinia.fullscreenbrowser2.LogUtils;
import com.renrinia.fullscreenbrowser2.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives MainActivity's loading bar from page progress and opens the system picker for file
 * inputs.
 */
public class MyWebChromeClient extends WebChromeClient {
    private static final String TAG = LogUtils.getTag("MyWebChromeClient");

    private MainActivity activity;
    private ValueCallback<Uri[]> filePathCallback;

    public MyWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (AppPreferences.getProgressBarDisabled(activity)) {
            return;
        }

        // Hidden at 100, indeterminate at 0, determinate in between.
        activity.mLoadingBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
        activity.mLoadingBar.setIndeterminate(newProgress == 0);

        // The animated setProgress overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity.mLoadingBar.setProgress(newProgress, true);
        } else {
            activity.mLoadingBar.setProgress(newProgress);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.v(TAG, "onShowFileChooser");
        // Only the latest callback is kept; onFileChosen answers it.
        this.filePathCallback = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        List<String> acceptedTypes = extractValidMimeTypes(fileChooserParams.getAcceptTypes());
        if (acceptedTypes.isEmpty()) {
            intent.setType("*/*");  // All MIME types
        } else {
            // One type is the intent's type. Several go in EXTRA_MIME_TYPES under "*/*".
            intent.setType(acceptedTypes.size() == 1 ? acceptedTypes.get(0) : "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes.toArray(new String[0]));
        }
        // The request code identifies this chooser's result. Returning true tells the WebView the
        // chooser was handled.
        activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_FILE_CHOOSER);
        return true;
    }

    /**
     * Turns accept values into known MIME types without duplicates. Leading-dot extensions are
     * mapped; MIME types are kept only if MimeTypeMap knows an extension for them or they name a
     * type family such as image/*. Example:
     * ".png,image/jpeg" gives [image/png, image/jpeg].
     */
    private List<String> extractValidMimeTypes(String[] acceptTypes) {
        List<String> validMimeTypes = new ArrayList<>();

        List<String> acceptedTypesList = null;
        // A single comma-separated entry is split into separate values.
        if (acceptTypes.length == 1 && acceptTypes[0].contains(",")) {
            acceptedTypesList = Arrays.asList(acceptTypes[0].split(","));
        }
        else {
            acceptedTypesList = Arrays.asList(acceptTypes);
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        for(String type : acceptedTypesList) {
            // Might be file extension (includes leading dot)
            if (type != null && type.trim().startsWith(".")) {
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(type.trim().substring(1, type.trim().length()));
                if (mimeType != null && !validMimeTypes.contains(mimeType)) {
                    validMimeTypes.add(mimeType);
                }
            }
            // Or MIME type
            else {
                if ((mimeTypeMap.getExtensionFromMimeType(type) != null || (type != null && type.endsWith("/*")))
                        && !validMimeTypes.contains(type)) {
                    validMimeTypes.add(type);
                }
            }

        }
        Log.v(TAG, "Accepted MIME types: " + validMimeTypes);

        return validMimeTypes;
    }

    public void onFileChosen(Uri[] uris) {
        this.filePathCallback.onReceiveValue(uris);
    }
}
