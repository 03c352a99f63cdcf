/*
 * Checks that launching MainActivity starts the Capacitor bridge and that its WebView last loaded
 * the bridge's local app URL.
 */
package com.mellalix.myconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCapacitorBridgeAndLoadsTheApp() {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
