/*
 * Capacitor plugin method that saves the incoming call and starts an activity for the barcode-open
 * action under a fixed request code. When the activity returns, the saved call is fetched again
 * and every extra of the result intent is logged as a key and value pair.
 */
package at.ovos.bluebird;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.Iterator;
import java.util.Set;

@NativePlugin(
    requestCodes={BluebirdScanner.BLUEBIRD_CAPTURE}
)
public class BluebirdScanner extends Plugin {

    private static final String TAG = "BluebirdScanner";

    // Request code declared in the annotation, so results tagged with it are routed back to this
    // plugin.
    protected static final int BLUEBIRD_CAPTURE = 25;

    @PluginMethod()
    public void startScan(PluginCall call) {
        // Saved so handleOnActivityResult can fetch the same call with getSavedCall.
        saveCall(call);
        Intent intent = new Intent("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN");
        startActivityForResult(call, intent, BLUEBIRD_CAPTURE);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        PluginCall savedCall = getSavedCall();

        // With no saved call there is nothing to match the result to, so the extras are not read.
        if (savedCall == null) {
        return;
        }
        // A null result intent gives a null bundle, which skips the logging loop.
        Bundle bundle = data != null ? data.getExtras() : null;

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                // A null value is logged as the text NULL instead of the word null.
                Log.e(TAG, key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                
            }
        }
    }
}
