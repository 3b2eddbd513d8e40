package com.ixvinex.qxwp;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scan screen that QRCodeScanner.startScan opens: zxing's capture screen.
 */
public class CustomScanActivity extends CaptureActivity {
}
