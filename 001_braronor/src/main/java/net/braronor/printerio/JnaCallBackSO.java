/*
 * Default-convention binding used off Windows; instance loads the shared library extracted by
 * getDllPath.
 */
package net.braronor.printerio;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface JnaCallBackSO extends Library, IJnaPort {
    JnaCallBackSO instance = Native.load(IOPort.getDllPath(), JnaCallBackSO.class);
}
