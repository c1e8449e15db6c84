/*
 * Keeps every script handed to evaluateJavascript in a static list, in call order, then lets
 * Robolectric's WebView shadow run it as usual. The list is shared by all tests, so each test must
 * clear it first.
 */
package lk.vipgem.adminapp;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: Robolectric's WebView that also keeps every script it is asked to run, in order. */
@Implements(WebView.class)
public class JsLog extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
