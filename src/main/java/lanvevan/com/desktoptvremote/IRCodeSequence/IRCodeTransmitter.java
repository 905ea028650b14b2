/*
 * Sends an IR pattern through the system ConsumerIrManager a given number of times, with calls
 * serialized by a class-wide lock.
 */
package lanvevan.com.desktoptvremote.IRCodeSequence;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import lanvevan.com.desktoptvremote.MainActivity;

public class IRCodeTransmitter {

    /**
     * Resolved when the class loads, so MainActivity.getAppContext() must already return a context
     * the first time this class is used.
     */
    static Context context = MainActivity.getAppContext();
    static ConsumerIrManager mCIR = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);

    public synchronized static void sendCode(int repeatCount, int carrierFrequency, int[]code) {

        // A repeat count of zero or less sends nothing.
        for(int i = 0; i < repeatCount; i++ )
            try {
                mCIR.transmit(carrierFrequency, code);
            }
            catch (Exception e) {
                // A failed transmit abandons the remaining repeats.
                break;
            }
    }
}
