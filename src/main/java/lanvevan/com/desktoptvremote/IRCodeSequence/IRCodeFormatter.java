/*
 * Turns a flat list (repeat count, carrier frequency in Hz, then durations counted in carrier
 * cycles) into a microsecond pattern and passes it to IRCodeTransmitter.sendCode.
 */
package lanvevan.com.desktoptvremote.IRCodeSequence;

import java.util.ArrayList;

public class IRCodeFormatter {
    private static final String TAG = "DTVRemote";

    public static void prepareAndSend(ArrayList<Integer> code) {

        int[] convertedCode;

        int repeatCount = code.get(0);
        int carrierFrequency = code.get(1);

        convertedCode = new int[code.size() - 2];

        // Integer period in microseconds: 38000 Hz gives 1000000/38000 = 26, so a duration of 10
        // cycles becomes 260.
        int period = (1000000 / carrierFrequency);

        for(int i = 2, j=0; i < code.size(); i++,j++) {
            convertedCode[j] = Math.round(code.get(i) * period);
        }

        IRCodeTransmitter.sendCode(repeatCount, carrierFrequency, convertedCode);
    }

}
