package com.ixvinex.qxwp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The main activity, started by PrivacyActivity after consent. It joins the parts that the game's
 * scripts call and hands them the results that come back to the activity.
 */
public class AppActivity extends Activity {

    private final QRCodeScanner qrCodeScanner = new QRCodeScanner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKHandleClass.init(this, this);
        PrintUtils.init(this);
        ShareClass.Init(this);
        qrCodeScanner.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PrintUtils.onActivityResult(requestCode, resultCode);
        ShareClass.onActivityResult(requestCode, resultCode, data);
        qrCodeScanner.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PrintUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKHandleClass.onOpenUrl(intent);
    }
}
