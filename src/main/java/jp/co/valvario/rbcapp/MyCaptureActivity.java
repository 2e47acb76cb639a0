/*
 * Reuses the barcode scanner library's capture screen unchanged, as the app's own activity class.
 */
package jp.co.valvario.rbcapp;

import com.journeyapps.barcodescanner.CaptureActivity;

public class MyCaptureActivity extends CaptureActivity {
}
