/*
 * Starts the app the way Android would and prints the first URL the WebView loads. It sets up
 * Firebase's init provider, then builds MainActivity from a launcher intent or, when a link is
 * given, from a VIEW intent for that link. It then finds the WebView in the layout and asks its
 * shadow for the last loaded URL.
 */
package lk.vipgem.adminapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part (Firebase's init provider, then MainActivity as the launcher
 * or a VIEW intent for -Dlink starts it) and prints the URL the WebView opened.
 * Not in the default test run: mvn -q test -Dtest=Launch [-Dlink=vipgem://login?t=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Runs before the activity is built, as in the tests, so FirebaseApp already exists when
        // MainActivity is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // An empty or missing property means a plain launcher start; any other value is parsed as
        // the deep link.
        String link = System.getProperty("link", "");
        Intent i = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // The content view's first child is the layout root, and the root's first child is the
        // WebView; MainActivityTest.web() walks the same path.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
    }
}
