/*
 * Wraps FingerprintManagerCompat so any Context can ask whether fingerprint hardware is present
 * and whether a fingerprint is enrolled.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public class FingerprintUtils {

    //判断是否有指纹识别器
    public static boolean isFingerprintHardwareDetected(Context context) {
        FingerprintManagerCompat managerCompat = FingerprintManagerCompat.from(context);
        return managerCompat.isHardwareDetected();
    }

    //判断是否已经录入了指纹
    public static boolean hasEnrolledFingerprints2(Context context) {
        // Each call builds a fresh manager from the context, and neither method uses the other's
        // result.
        FingerprintManagerCompat managerCompat = FingerprintManagerCompat.from(context);
        return managerCompat.hasEnrolledFingerprints();
    }
}
