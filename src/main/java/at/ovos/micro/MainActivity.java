/*
 * Capacitor host activity that adds the BluebirdScanner plugin to its bridge.
 */
package at.ovos.micro;

import android.os.Bundle;

import at.ovos.bluebird.BluebirdScanner;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, where the bridge and its plugins are set up.
        registerPlugin(BluebirdScanner.class);
        super.onCreate(savedInstanceState);
    }
}
