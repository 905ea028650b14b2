/*
 * Library barcode capture screen that the add-server scan option starts for a result.
 */
package lanvevan.com.desktoptvremote;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity {
}
