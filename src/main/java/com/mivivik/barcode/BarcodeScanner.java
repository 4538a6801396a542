/*
 * Drives a barcode scanner service purely through broadcasts. Each request method stores a
 * callback in a map under a fixed sequence number, then sends an intent carrying the current
 * handle and that number in EXTRA_INT_DATA3. The service echoes the number in its reply, and
 * resultReceiver uses it to find and remove the matching callback. barcodeOpen must run first: it
 * registers both receivers, and its success reply supplies the handle that later requests send.
 * Decoded barcodes and parameter strings arrive at dataReceiver and go to the single scanCallback.
 */
package com.mivivik.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BarcodeScanner {
	
	/**
	 * Extra keys shared by requests and replies: EXTRA_INT_DATA3 holds the sequence number both
	 * ways, and EXTRA_INT_DATA2 holds the trigger flag or parameter id in requests, the error code
	 * in failure replies, and a number appended to decoded data.
	 */
	private static final String EXTRA_HANDLE = "EXTRA_HANDLE";
	private static final String EXTRA_BARCODE_DECODING_DATA = "EXTRA_BARCODE_DECODING_DATA";
	private static final String EXTRA_INT_DATA2 = "EXTRA_INT_DATA2";
	private static final String EXTRA_STR_DATA1 = "EXTRA_STR_DATA1";
    private static final String EXTRA_INT_DATA3 = "EXTRA_INT_DATA3";

    // Intent Name : bbapi.barcode
    public static final String ACTION_BARCODE_OPEN = "kr.co.bluebird.android.bbapi.action.BARCODE_OPEN";
    public static final String ACTION_BARCODE_CLOSE = "kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE";
    public static final String ACTION_BARCODE_SET_TRIGGER = "kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER";
    public static final String ACTION_BARCODE_SET_PARAMETER = "kr.co.bluebird.android.bbapi.action.BARCODE_SET_PARAMETER";
    public static final String ACTION_BARCODE_GET_PARAMETER = "kr.co.bluebird.android.bbapi.action.BARCODE_GET_PARAMETER";
    /**
     * The decoding-data and parameter actions are handled by dataReceiver; the success and failure
     * actions are handled by resultReceiver.
     */
    public static final String ACTION_BARCODE_CALLBACK_DECODING_DATA = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA";
    public static final String ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS";
    public static final String ACTION_BARCODE_CALLBACK_REQUEST_FAILED = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED";
    public static final String ACTION_BARCODE_CALLBACK_PARAMETER = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER";

    // Error Code
    public static final int ERROR_FAILED = -1;
    public static final int ERROR_NOT_SUPPORTED = -2;
    public static final int ERROR_NO_RESPONSE = -4;
    public static final int ERROR_BATTERY_LOW = -5;
    /**
     * Only this code gets separate handling in resultReceiver, where it fires the timeout callback
     * instead of the result callback.
     */
    public static final int ERROR_BARCODE_DECODING_TIMEOUT = -6;
    public static final int ERROR_BARCODE_ERROR_USE_TIMEOUT = -7;
    public static final int ERROR_BARCODE_ERROR_ALREADY_OPENED = -8;
    public static final int ERROR_BARCODE_EXCEED_ASCII_CODE = -10;

    /**
     * Map keys for pending callbacks, one per request type; a second request of the same type sent
     * before its reply replaces the earlier callback.
     */
    private static final int SEQ_BARCODE_OPEN = 100;
    private static final int SEQ_BARCODE_CLOSE = 200;
    private static final int SEQ_BARCODE_GET_STATUS = 300;
    private static final int SEQ_BARCODE_SET_TRIGGER_ON = 400;
    private static final int SEQ_BARCODE_SET_TRIGGER_OFF = 500;
    private static final int SEQ_BARCODE_SET_PARAMETER = 600;
    private static final int SEQ_BARCODE_GET_PARAMETER = 700;

    private static String TAG = "BarcodeScanner";

    private Context mContext;
	/**
	 * Stays -1 until an open success reply stores the service's handle; every request sends the
	 * current value.
	 */
	private int mBarcodeHandle = -1;
    /**
     * Guards isOpened together with the registering and unregistering of both receivers.
     */
    private Object stateLock = new Object();
    private boolean isOpened = false;
	protected ScanCallback<String> scanCallback;

	/**
	 * One-shot result callbacks keyed by sequence number, each removed as its reply is handled.
	 */
	protected Map<Integer, ScanCallback<Boolean>> resultCallbackMap = Collections.synchronizedMap(new HashMap<Integer, ScanCallback<Boolean>>());
	/**
	 * Only triggerOn adds an entry; it is fired on a decoding timeout or dropped once data
	 * arrives.
	 */
	protected Map<Integer, ScanCallback<Void>> timeoutCallbackMap = Collections.synchronizedMap(new HashMap<Integer, ScanCallback<Void>>());
	private boolean		mIsRegisterReceiver;

    public BarcodeScanner(Context context){
		mContext = context;
		
        mIsRegisterReceiver = false;
	}

	public void setScanCallback(ScanCallback<String> scanCallback){
		this.scanCallback = scanCallback;
	}
	
    /**
     * Registered in barcodeOpen for the decoding-data and parameter actions.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() { // define BroadcaseReceiver
    
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Data receiver trigged");
            try {
                // Defaults to -1 when missing. Removing the entry after the data is delivered
                // means a later timeout reply cannot fire it; for example, trigger-on sequence 400
                // followed by a scan clears the timeout callback for 400.
                Integer seq = intent.getIntExtra(EXTRA_INT_DATA3, -1);
                // A missing extra or a failing callback only gets logged; in that case the timeout
                // entry is left in place.
                onDataRead(intent);

                timeoutCallbackMap.remove(seq);
            } catch (Exception e1) {
                Log.e(TAG, "Exception raised during callback processing.", e1);
            }
        }
    };

    /**
     * Decoded bytes take precedence over the string extra. For example, bytes "12345 " with
     * EXTRA_INT_DATA2 set to 3 give "12345:syn:3", and an absent number gives ":syn:-1". With
     * neither extra present the callback receives null.
     */
    private void onDataRead(Intent intent) {
        String data = null;
        if (intent.hasExtra(EXTRA_BARCODE_DECODING_DATA)) {
            Log.d(TAG, "dataReceiver : DECODING_DATA");

            data = new String(intent.getByteArrayExtra(EXTRA_BARCODE_DECODING_DATA)).trim() 
                    + ":syn:" + intent.getIntExtra(EXTRA_INT_DATA2, -1);
        } else if (intent.hasExtra(EXTRA_STR_DATA1)) {
            Log.d(TAG, "dataReceiver : GET_PARAM_DATA");
            // Parameter text from a parameter reply is passed through unchanged.
            data = new String(intent.getStringExtra(EXTRA_STR_DATA1));
        } else {
            Log.d(TAG, "dataReceiver : DATA IS NULL");
        }

        if(scanCallback != null){
            Log.d(TAG, "Scan callback has data");
            scanCallback.execute(data);
        }else{
            Log.e(TAG, "Scan callback not provided to barcode scanner class");
        }
    };

    /**
     * Sequence defaults to 0 here, which matches no key, so replies without one change nothing.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() { // define BroadcaseReceiver
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int handle = intent.getIntExtra(EXTRA_HANDLE, 0);
            int seq = intent.getIntExtra(EXTRA_INT_DATA3, 0);

            if (action.equals(ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS)) {
                Log.d(TAG, "ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS");
                
                if(resultCallbackMap.containsKey(seq)){
                    // The handle is only taken from the open success reply.
                    if (seq == SEQ_BARCODE_OPEN)
                        mBarcodeHandle = handle;
                    // Removing before executing ensures each callback runs at most once per
                    // request.
                    resultCallbackMap.remove(seq).execute(true);
                }

            } else if (action.equals(ACTION_BARCODE_CALLBACK_REQUEST_FAILED)) {
                
                int error = intent.getIntExtra(EXTRA_INT_DATA2, 0);

                // On a timeout the result callback is dropped without being called; only the
                // timeout callback runs.
                if (error == ERROR_BARCODE_DECODING_TIMEOUT) {
                    Log.e(TAG, "ACTION_BARCODE_CALLBACK_REQUEST_FAILED : Timeout");
                    
                    if(timeoutCallbackMap.containsKey(seq)){
                        timeoutCallbackMap.remove(seq).execute(null);
                    }
                    resultCallbackMap.remove(seq);
                } else {
                    Log.e(TAG, "ACTION_BARCODE_CALLBACK_REQUEST_FAILED : Other Failure");
                    if(resultCallbackMap.containsKey(seq)){
                        // A failed open undoes the registration done in barcodeOpen and clears
                        // isOpened, so barcodeOpen can run again; this happens before the callback
                        // gets false.
                        if (seq == SEQ_BARCODE_OPEN) {
                            synchronized (stateLock) {
                                mContext.unregisterReceiver(dataReceiver);
                                mContext.unregisterReceiver(resultReceiver);
                                isOpened = false;
                            }
                        }
                        resultCallbackMap.remove(seq).execute(false);
                    }
                }
                if (seq == SEQ_BARCODE_SET_PARAMETER) {
                    Log.e(TAG, "ACTION_BARCODE_CALLBACK_REQUEST_FAILED : SetParam Fail");
                    if(resultCallbackMap.containsKey(seq)){
                        resultCallbackMap.remove(seq).execute(false);
                    }
                }
            }
        }
    };
	
	/**
	 * Opens with a callback that only logs the outcome.
	 */
	public void start() {
        barcodeOpen(new ScanCallback<Boolean>() {
            @Override
            public void execute(Boolean result) {
                Log.i(BarcodeScanner.TAG, "opened - result [" + result + "].");
            }
        });
	}

	/**
	 * The unlocked check skips the lock when the scanner is already open; the repeat check inside
	 * the lock stops two callers from both registering. isOpened becomes true as soon as the
	 * request is sent, and only a failure reply or barcodeClose resets it.
	 */
	public void barcodeOpen(ScanCallback<Boolean> openResult) {
        
        Log.i(TAG, "barcodeOpen");

        if (isOpened)
            return;
        
        synchronized (stateLock) {
            if (isOpened)
                return;
            
            // Stored before the broadcast so the reply cannot arrive before its callback is in the
            // map.
            resultCallbackMap.put(SEQ_BARCODE_OPEN, openResult);

            IntentFilter dataFilter = new IntentFilter(); // Create IntentFilter for data

            dataFilter.addAction(ACTION_BARCODE_CALLBACK_DECODING_DATA); // set filter
            dataFilter.addAction(ACTION_BARCODE_CALLBACK_PARAMETER); // set filter

            // Both receivers are registered before sending, so the open reply is captured.
            mContext.registerReceiver(dataReceiver, dataFilter); // Register

            IntentFilter resultFilter = new IntentFilter(); // Create IntentFilter for results

            resultFilter.addAction(ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS); // set filter
            resultFilter.addAction(ACTION_BARCODE_CALLBACK_REQUEST_FAILED); // set filter
            resultFilter.addAction(ACTION_BARCODE_CALLBACK_PARAMETER); // set filter

            mContext.registerReceiver(resultReceiver, resultFilter); // Register

            Intent barcodeOpenIntent = new Intent(ACTION_BARCODE_OPEN); // Open
            // On a first open this sends -1, because the handle is only known after the reply.
            barcodeOpenIntent.putExtra(EXTRA_HANDLE, mBarcodeHandle);
            barcodeOpenIntent.putExtra(EXTRA_INT_DATA3, SEQ_BARCODE_OPEN);

            mContext.sendBroadcast(barcodeOpenIntent); // Barcode IPC Open
            isOpened = true;
        }
	}

	/**
	 * Closes with a callback that only logs the outcome.
	 */
	public void stop() {
        barcodeClose(new ScanCallback<Boolean>() {
            @Override
            public void execute(Boolean result) {
                Log.i(BarcodeScanner.TAG, "closed - result [" + result + "].");
            }
        });
	}

	/**
	 * Each receiver is unregistered in its own try, so a failure on one does not skip the other.
	 * No close reply can be received after resultReceiver is unregistered, so closeResult is
	 * called with true right after sending, and sequence 200 is never put in the map.
	 */
	public void barcodeClose(ScanCallback<Boolean> closeResult) {
		
		Log.i(TAG, "barcodeClose");

        if (!isOpened)
            return;

        synchronized (stateLock) {
            if (!isOpened)
                return;

            Intent barcodeCloseIntent = new Intent(ACTION_BARCODE_CLOSE); // Close
            barcodeCloseIntent.putExtra(EXTRA_HANDLE, mBarcodeHandle);
            barcodeCloseIntent.putExtra(EXTRA_INT_DATA3, SEQ_BARCODE_CLOSE);

            try{
                mContext.unregisterReceiver(dataReceiver);
            }catch(Exception e){
                Log.e(TAG, "Exception while unregistering data receiver. Was open ever called?", e);
            }

            try{
                mContext.unregisterReceiver(resultReceiver);
            }catch(Exception e){
                Log.e(TAG, "Exception while unregistering results receiver. Was open ever called?", e);
            }

            mContext.sendBroadcast(barcodeCloseIntent);

            closeResult.execute(true);

            isOpened = false;
        }
	}

	/**
	 * Requires an earlier barcodeOpen, since replies reach this class only through the receivers
	 * registered there. EXTRA_INT_DATA2 set to 1 turns the trigger on; onTimeout runs if decoding
	 * times out.
	 */
	public void triggerOn(ScanCallback<Boolean> requestResult, final ScanCallback<Void> onTimeout) {
        
        resultCallbackMap.put(SEQ_BARCODE_SET_TRIGGER_ON, requestResult);
        timeoutCallbackMap.put(SEQ_BARCODE_SET_TRIGGER_ON, onTimeout);

        Intent barcodeOnIntent = new Intent(ACTION_BARCODE_SET_TRIGGER); // Trigger On
        barcodeOnIntent.putExtra(EXTRA_HANDLE, mBarcodeHandle);
        barcodeOnIntent.putExtra(EXTRA_INT_DATA2, 1);
        barcodeOnIntent.putExtra(EXTRA_INT_DATA3, SEQ_BARCODE_SET_TRIGGER_ON);

        mContext.sendBroadcast(barcodeOnIntent); 
    }

	/**
	 * Same flow as triggerOn, with 0 to turn the trigger off and no timeout callback.
	 */
	public void triggerOff(ScanCallback<Boolean> requestResult) {
        resultCallbackMap.put(SEQ_BARCODE_SET_TRIGGER_OFF, requestResult);

        Intent barcodeOffIntent = new Intent(ACTION_BARCODE_SET_TRIGGER); // Trigger Off
        barcodeOffIntent.putExtra(EXTRA_HANDLE, mBarcodeHandle);
        barcodeOffIntent.putExtra(EXTRA_INT_DATA2, 0);
        barcodeOffIntent.putExtra(EXTRA_INT_DATA3, SEQ_BARCODE_SET_TRIGGER_OFF);

        mContext.sendBroadcast(barcodeOffIntent);
    }

    /**
     * The parameter id goes in EXTRA_INT_DATA2 and its new value in EXTRA_STR_DATA1.
     */
    public void setParam(ScanCallback<Boolean> requestResult, int parameter, String value) {
        resultCallbackMap.put(SEQ_BARCODE_SET_PARAMETER, requestResult);

        Intent setParamIntent = new Intent(ACTION_BARCODE_SET_PARAMETER);
        setParamIntent.putExtra(EXTRA_HANDLE, mBarcodeHandle);
        setParamIntent.putExtra(EXTRA_INT_DATA2, parameter);
        setParamIntent.putExtra(EXTRA_STR_DATA1, value);
        setParamIntent.putExtra(EXTRA_INT_DATA3, SEQ_BARCODE_SET_PARAMETER);
        mContext.sendBroadcast(setParamIntent); // Set Param
    }

    /**
     * The success reply only passes true to requestResult; the parameter value itself comes back
     * as a parameter action, and onDataRead hands it to scanCallback as text.
     */
    public void getParam(ScanCallback<Boolean> requestResult, int parameter) {
        resultCallbackMap.put(SEQ_BARCODE_GET_PARAMETER, requestResult);

        Intent getParamIntent = new Intent(ACTION_BARCODE_GET_PARAMETER);
        getParamIntent.putExtra(EXTRA_HANDLE, mBarcodeHandle);
        getParamIntent.putExtra(EXTRA_INT_DATA2, parameter);
        getParamIntent.putExtra(EXTRA_INT_DATA3, SEQ_BARCODE_GET_PARAMETER);
        mContext.sendBroadcast(getParamIntent); // Get Param
    }
}
