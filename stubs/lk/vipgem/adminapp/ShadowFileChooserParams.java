package lk.vipgem.adminapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's file-chooser result parsing, which Robolectric lacks
 * (on a device Chromium answers FileChooserParams.parseResult). Registered in
 * robolectric.properties for the tests and the start.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /** On RESULT_OK with a data Uri, an array holding that Uri; else null. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}
