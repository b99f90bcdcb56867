package ir.evranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowServiceWorkerController.class)
public class MainActivityTest {
    @Test
    public void opensTheSiteUnderTheBellUntilAPageFinishes() {
        MainActivity activity = Host.start(new Intent()).get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://127.0.0.1", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.evranor_loading_bell));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://127.0.0.1/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(R.id.evranor_loading_bell));
    }
}
