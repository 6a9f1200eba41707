/*
 * Starts the QR scanner screen for a result and hands its outcome to a single stored callback. The
 * host activity must forward onActivityResult to handleActivityResult, and only request code 2001
 * is acted on. Each scan gets at most one answer, after which the callback is dropped.
 */
package com.mivato.taskhub.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mivato.taskhub.webView.qrcode.QRCodeScannerActivity;

public class ScanQRCodeHelper {

    private static ScanQRCodeHelper instance;
    private ScanCallback callback;
    private static final int SCAN_QR_CODE_RESULT = 2001;

    public interface ScanCallback {
        void onSuccess(String result);
        void onFailed(String error);
    }
    public static ScanQRCodeHelper getInstance() {
        if (instance == null) {
            instance = new ScanQRCodeHelper();
        }
        return instance;
    }

    /**
     * Replaces any callback still waiting, so an earlier unfinished scan never gets an answer.
     */
    public void scan(Activity activity, ScanCallback callback) {
        this.callback = callback;
        Intent intent = new Intent(activity, QRCodeScannerActivity.class);
        activity.startActivityForResult(intent, SCAN_QR_CODE_RESULT);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Daji", "scanQr handleActivityResult requestCode: " + requestCode);
        Log.i("Daji", "scanQr handleActivityResult resultCode: " + resultCode);
        Log.i("Daji", "scanQr handleActivityResult data: " + data);
        if (requestCode == SCAN_QR_CODE_RESULT && callback != null) {
            // A cancelled scan and a missing result Intent both end in onFailed.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String result = data.getStringExtra("SCAN_RESULT");
                callback.onSuccess(result);
            } else {
                callback.onFailed("用户取消或扫码失败");
            }
            callback = null;
        }
    }
}
