package net.braronor.printerio;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Declares the native printer SDK functions that JNA binds by name. IOPort creates a handle with
 * PrinterCreator and opens it with PortOpen, treating a zero return as success. It finishes with
 * ClosePort and then ReleasePrinter.
 */
public interface IJnaPort {



    void PrinterCreator(PointerByReference r, String conInfo);

    int PortOpen(Pointer printer, String conInfo);

    int OposWriteData(Pointer printer, byte[] buffer, int writeLength);
    int WriteData(Pointer printer, byte[] buffer, int writeLength);
    int ReadData(Pointer printer, byte[] buffer, int bufLen);
    void ClosePort(Pointer printer);
    void SetConnectTimeout(int timeout);

    //释放打印机指针
    void ReleasePrinter(Pointer pInstance);
    void ListPrinters(byte[] pBuf, int bufLen, IntByReference pNeedLen);
    void ListComPorts(byte[] pBuf, int bufLen, IntByReference pNeedLen);
}
