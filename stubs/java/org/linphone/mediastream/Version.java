// Stand-in for the SIP engine's (mediastreamer2) org.linphone.mediastream.Version.
package org.linphone.mediastream;

import android.os.Build;

/** Facts about the device the engine runs on. */
public final class Version {

    private Version() {
    }

    /** Whether the device's main ABI is an x86 one. */
    @SuppressWarnings("deprecation")
    public static boolean isX86() {
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        return abi != null && abi.startsWith("x86");
    }
}
