package lk.vipgem.adminapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class MainActivityTest {
    private static final String HOME = "https://shop.example/index.php";
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        MainActivity.inFront = false;
        MainActivity.frontUrl = "";
        JsLog.scripts.clear();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    private MainActivity start(Intent i) {
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        return controller.get();
    }

    private static Intent withUrl(String url) {
        return new Intent(Intent.ACTION_MAIN).putExtra("url", url);
    }

    private WebView web() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    @Test
    public void opensHomeOrShopUrlExtraAndRestoresSavedState() {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(HOME, loaded());
        start(withUrl("https://evil.example/orders.php"));
        assertEquals(HOME, loaded());
        start(withUrl("/orders.php"));
        assertEquals("https://shop.example/orders.php", loaded());

        shadowOf(web()).pushEntryToHistory("https://shop.example/cart.php"); // where the user went on
        controller.recreate();
        assertEquals("https://shop.example/cart.php", loaded());
    }
}
