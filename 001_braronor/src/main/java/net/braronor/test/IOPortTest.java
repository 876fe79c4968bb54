/*
 * Exercises IOPort by opening a port with IOPort.getPort (a name, a second string and a 5000
 * timeout), optionally writing a line of text, querying printer status and handing the port back
 * through IOPort.releasePort. Any IOPortException is rethrown unchecked, so a failure ends main.
 */
package net.braronor.test;

import java.nio.charset.Charset;

import net.braronor.printerio.IOPort;
import net.braronor.printerio.IOPortException;

public class IOPortTest {
	@SuppressWarnings("resource")
	private static void testUsb(){
		try {
			IOPort ioUsbPort = IOPort.getPort("usb", "", 5000);
			ioUsbPort.getPrinterStatus();
			IOPort.releasePort(ioUsbPort);
		} catch (IOPortException e) {
			throw new RuntimeException(e);
		}
	}
	@SuppressWarnings("resource")
	private static void testNet(){
		try {
			IOPort ioport = IOPort.getPort("tcp:192.168.3.238","", 5000);
			byte[] data = "欢迎使用打印机，这是一个打印测试内容！\n".getBytes(Charset.forName(""));
			ioport.writePort(data);
			ioport.getPrinterStatus();
			IOPort.releasePort(ioport);
		} catch (IOPortException e) {
			throw new RuntimeException(e);
		}
	}
	@SuppressWarnings("resource")
	private static void testCom(){
		try {
			IOPort ioport = IOPort.getPort("","19200", 5000);
			byte[] data = "欢迎使用打印机，这是一个打印测试内容！\n".getBytes(Charset.forName(""));
			ioport.writePort(data);
			ioport.getPrinterStatus();
			IOPort.releasePort(ioport);
		} catch (IOPortException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Runs only the USB check; the network and serial helpers are not reached from main.
	 */
	private static void testListUsb(){	
		
		testUsb();
		
	}	
	public static void main(String[] args) {
		testListUsb();
	}
	
}
