package kr.co.bluebird.android.bbapi;

import static com.mivivik.barcode.BarcodeScanner.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Bluebird scanner service of the device. It answers the request broadcasts
 * that BarcodeScanner sends with the callback broadcasts that it listens for, each computed
 * from the request and carrying its sequence. Open hands out a new handle; a later request
 * that carries another handle fails.
 */
public class ScannerService extends BroadcastReceiver {

    private final Map<Integer, String> parameters = new HashMap<>();
    private byte[] label;
    private int symbology;
    private int handle;

    /** Registers on the context, serving the given parameters, each set to "". */
    public ScannerService(Context context, int... knownParameters) {
        for (int parameter : knownParameters) {
            parameters.put(parameter, "");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BARCODE_OPEN);
        filter.addAction(ACTION_BARCODE_CLOSE);
        filter.addAction(ACTION_BARCODE_SET_TRIGGER);
        filter.addAction(ACTION_BARCODE_SET_PARAMETER);
        filter.addAction(ACTION_BARCODE_GET_PARAMETER);
        context.registerReceiver(this, filter);
    }

    /** Puts a label in front of the scanner: the next trigger decodes it. */
    public void present(String label, int symbology) {
        this.label = label.getBytes();
        this.symbology = symbology;
    }

    @Override
    public void onReceive(Context context, Intent request) {
        int seq = request.getIntExtra("EXTRA_INT_DATA3", 0);
        String action = request.getAction();
        Intent answer = new Intent(ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS);
        Intent data = null;
        if (action.equals(ACTION_BARCODE_OPEN)) {
            answer.putExtra("EXTRA_HANDLE", ++handle);
        } else if (request.getIntExtra("EXTRA_HANDLE", 0) != handle) {
            answer = failure(ERROR_FAILED);
        } else if (action.equals(ACTION_BARCODE_SET_TRIGGER) && request.getIntExtra("EXTRA_INT_DATA2", 0) == 1) {
            if (label == null) {
                answer = failure(ERROR_BARCODE_DECODING_TIMEOUT);
            } else {
                data = new Intent(ACTION_BARCODE_CALLBACK_DECODING_DATA)
                        .putExtra("EXTRA_BARCODE_DECODING_DATA", label)
                        .putExtra("EXTRA_INT_DATA2", symbology);
                label = null;
            }
        } else if (action.equals(ACTION_BARCODE_SET_PARAMETER) || action.equals(ACTION_BARCODE_GET_PARAMETER)) {
            int parameter = request.getIntExtra("EXTRA_INT_DATA2", -1);
            if (!parameters.containsKey(parameter)) {
                answer = failure(ERROR_NOT_SUPPORTED);
            } else if (action.equals(ACTION_BARCODE_SET_PARAMETER)) {
                parameters.put(parameter, request.getStringExtra("EXTRA_STR_DATA1"));
            } else {
                data = new Intent(ACTION_BARCODE_CALLBACK_PARAMETER)
                        .putExtra("EXTRA_STR_DATA1", parameters.get(parameter));
            }
        }
        context.sendBroadcast(answer.putExtra("EXTRA_INT_DATA3", seq));
        if (data != null) {
            context.sendBroadcast(data.putExtra("EXTRA_INT_DATA3", seq));
        }
    }

    private static Intent failure(int error) {
        return new Intent(ACTION_BARCODE_CALLBACK_REQUEST_FAILED).putExtra("EXTRA_INT_DATA2", error);
    }
}
