package com.alrelio.snowapp;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scan screen that MainActivity.qrScan starts for request 49374: zxing-android-embedded's
 * capture screen, which answers with the decoded text under "SCAN_RESULT".
 */
public class MyCaptureActivity extends CaptureActivity {
}
