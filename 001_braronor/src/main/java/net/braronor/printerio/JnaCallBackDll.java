/*
 * Windows stdcall binding for the SDK functions; instance loads the DLL from getDllPath on first
 * access.
 */
package net.braronor.printerio;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

public interface JnaCallBackDll extends StdCallLibrary, IJnaPort {

    JnaCallBackDll instance = Native.load(IOPort.getDllPath(), JnaCallBackDll.class);
}
