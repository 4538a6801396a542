/*
 * Robolectric tests of BarcodeScanner against the ScannerService receiver, both registered on the
 * same application context, so requests reach the service and its answers come back once the main
 * looper is idled. Every result callback and the scan-data callback add to one list, so the order
 * of entries is the order of answers. The service hands out a new handle on each open, fails
 * requests that carry another handle and knows only parameter 7.
 */
package com.mivivik.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kr.co.bluebird.android.bbapi.ScannerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    private final List<Object> got = new ArrayList<>();
    private Application context;
    private ScannerService service;
    private BarcodeScanner scanner;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        service = new ScannerService(context, 7);
        scanner = new BarcodeScanner(context);
        // Decoded labels also land in got, expected as label:syn:symbology.
        scanner.setScanCallback(got::add);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int sent(String action) {
        int count = 0;
        // Counts the broadcasts of one action sent through the context, showing whether a request
        // was sent more than once.
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void opensOnceAndReportsTheServiceAnswer() {
        // A second open while the first is still pending is expected to send no new request and to
        // report only once.
        scanner.barcodeOpen(got::add);
        scanner.barcodeOpen(got::add);
        idle();
        assertEquals(List.of(true), got);
        assertEquals(1, sent(BarcodeScanner.ACTION_BARCODE_OPEN));

        // The assertions expect only one more entry, false: the second scanner's open ends with
        // the failure broadcast sent here.
        BarcodeScanner other = new BarcodeScanner(context);
        other.barcodeOpen(got::add);
        context.sendBroadcast(new Intent(BarcodeScanner.ACTION_BARCODE_CALLBACK_REQUEST_FAILED)
                .putExtra("EXTRA_INT_DATA2", BarcodeScanner.ERROR_FAILED).putExtra("EXTRA_INT_DATA3", 100));
        idle();
        assertEquals(List.of(true, false), got);
    }

    @Test
    public void triggerDecodesTheLabelOrTimesOut() {
        scanner.start();
        idle();
        // The service decodes this label on the next trigger-on and then clears it, so the second
        // trigger below finds no label and times out.
        service.present("4006381333931", 3);
        scanner.triggerOn(got::add, nothing -> got.add("timeout"));
        idle();
        // true answers the trigger request, then the data broadcast delivers the label with
        // symbology 3.
        assertEquals(List.of(true, "4006381333931:syn:3"), got);

        got.clear();
        scanner.triggerOn(got::add, nothing -> got.add("timeout"));
        idle();
        assertEquals(List.of("timeout"), got);
    }

    @Test
    public void triggerOffReportsTheResult() {
        scanner.start();
        idle();
        scanner.triggerOff(got::add);
        idle();
        assertEquals(List.of(true), got);
    }

    @Test
    public void parametersAreSetAndReadBack() {
        scanner.start();
        idle();
        scanner.setParam(got::add, 7, "on");
        scanner.getParam(got::add, 7);
        idle();
        assertEquals(List.of(true, true, "on"), got);

        got.clear();
        // Parameter 8 was not given to the service, so it answers with not supported and setParam
        // reports false.
        scanner.setParam(got::add, 8, "on");
        idle();
        assertEquals(List.of(false), got);
    }

    @Test
    public void closesOnce() {
        scanner.start();
        idle();
        scanner.barcodeClose(got::add);
        scanner.barcodeClose(got::add);
        idle();
        assertEquals(List.of(true), got);
        assertEquals(1, sent(BarcodeScanner.ACTION_BARCODE_CLOSE));
        // Only the service's own receiver stays registered, so closing removes the scanner's
        // receiver.
        assertEquals(1, shadowOf(context).getRegisteredReceivers().size());
    }
}
