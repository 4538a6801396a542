/*
 * Runnable sequence that prints every BarcodeScanner step against the ScannerService receiver:
 * open, two trigger-ons with presented labels, a third with none, trigger off, set and get of
 * parameter 7, and close. Each request prints its result after its name, decoded labels go through
 * the scan callback, and the third trigger, with nothing presented, reaches the timeout callback.
 */
package com.mivivik.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import kr.co.bluebird.android.bbapi.ScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives BarcodeScanner on the app's context against the stand-in scanner service. */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

    /**
     * Builds a callback that prints the result after the name of the request it answers.
     */
    private static ScanCallback<Boolean> print(String request) {
        return result -> System.out.println(request + ": " + result);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ScannerService service = new ScannerService(context, 7);
        BarcodeScanner scanner = new BarcodeScanner(context);
        scanner.setScanCallback(data -> System.out.println("scanned: " + data));
        ScanCallback<Void> timeout = nothing -> System.out.println("trigger on: timeout");

        scanner.barcodeOpen(print("open"));
        idle();
        service.present("4006381333931", 3);
        scanner.triggerOn(print("trigger on"), timeout);
        idle();
        service.present("HELLO-42", 8);
        scanner.triggerOn(print("trigger on"), timeout);
        idle();
        scanner.triggerOn(print("trigger on"), timeout);
        idle();
        // These three requests are sent back to back and answered together on the next idle.
        scanner.triggerOff(print("trigger off"));
        scanner.setParam(print("set parameter 7"), 7, "on");
        scanner.getParam(print("get parameter 7"), 7);
        idle();
        scanner.barcodeClose(print("close"));
        idle();
    }
}
