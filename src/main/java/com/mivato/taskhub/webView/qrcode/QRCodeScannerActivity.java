/*
 * Hosts a barcode scan screen. onCreate inflates the layout, hands the DecoratedBarcodeView and
 * the launch intent to a CaptureManager, and starts decoding at once. After calling super, each
 * lifecycle callback and the permission result are forwarded to the manager, so the camera is
 * opened and released together with the activity, and the manager also receives the camera
 * permission answer.
 */
package com.mivato.taskhub.webView.qrcode;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mivato.taskhub.R;

/**
 * Scans one code with zxing-android-embedded. CaptureManager finishes with RESULT_OK and the text
 * in the "SCAN_RESULT" extra that ScanQRCodeHelper reads; back or the back button finishes without
 * a result (RESULT_CANCELED).
 */
public class QRCodeScannerActivity extends AppCompatActivity {

    private CaptureManager capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);

        DecoratedBarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        capture = new CaptureManager(this, barcodeScannerView);
        // Must run before decode: it reads the scan options from the intent and restores saved
        // state from savedInstanceState.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // capture is assigned in onCreate, which always runs before these callbacks, so it is
        // never null here.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
