/*
 * Runnable walk-through of one scan round trip that prints what happens instead of asserting it.
 * It starts MainActivity, uses MainActivityTest.startScan to post the page's call, and prints the
 * action and request code that were started. It then answers as the scan activity with an OK
 * result holding a barcode and an int symbology and prints every line the plugin logged under its
 * tag.
 */
package at.ovos.micro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** Starts the app, calls BluebirdScanner.startScan as the page does and answers as the scan activity. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult started = MainActivityTest.startScan(activity);
        System.out.println("started " + started.intent.getAction() + " for request code " + started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("barcode", "4006381333931").putExtra("symbology", 3));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluebirdScanner")) {
            System.out.println("BluebirdScanner logged " + item.msg);
        }
    }
}
