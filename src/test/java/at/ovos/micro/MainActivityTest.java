/*
 * Robolectric tests that build MainActivity, check that the BluebirdScanner plugin is on its
 * bridge, and call the plugin as the web page would. startScan posts a plugin-call message into
 * the WebView's androidBridge JavaScript interface, then idles the loopers so the plugin can run
 * and start its activity, whose intent and request code the shadow hands back. The result test
 * feeds activity results back to the activity and reads what the plugin logged under its tag.
 */
package at.ovos.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Built anew for each test through create, start and resume, so the bridge exists before any
     * message is posted.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Plays the web page's call BluebirdScanner.startScan and returns the activity it started. */
    static IntentForResult startScan(MainActivity activity) {
        MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        page.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"BluebirdScanner\",\"methodName\":\"startScan\",\"options\":{}}");
        // The plugin call may be handled on a background looper, so every looper is drained, then
        // the main looper once more for work posted back to it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startsWithTheBluebirdPlugin() {
        assertNotNull(activity.getBridge().getPlugin("BluebirdScanner").getInstance());
    }

    @Test
    public void startScanOpensTheScanActivity() {
        IntentForResult started = startScan(activity);
        assertEquals("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN", started.intent.getAction());
        assertEquals(25, started.requestCode);
    }

    @Test
    public void scanResultExtrasAreLogged() {
        // A result that arrives before any scan was started is expected to leave no log lines.
        shadowOf(activity).callOnActivityResult(25, Activity.RESULT_OK, new Intent().putExtra("code", "early"));
        IntentForResult started = startScan(activity);
        // A null data intent is also expected to log nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(0, ShadowLog.getLogsForTag("BluebirdScanner").size());

        // Each extra is expected as one line "key : value", and a null value is written as NULL.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("code", "4006381333931").putExtra("none", (String) null));
        assertEquals("code : 4006381333931", ShadowLog.getLogsForTag("BluebirdScanner").get(0).msg);
        assertEquals("none : NULL", ShadowLog.getLogsForTag("BluebirdScanner").get(1).msg);
    }
}
