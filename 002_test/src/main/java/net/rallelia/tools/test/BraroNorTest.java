/*
 * Swing test window that drives a JavaPOS POS printer by hand. The launcher passes a JavaPOS XML
 * configuration path and a logical device name. The constructor records both and builds the
 * layout. The printer is opened, claimed, enabled and put in async mode only when the window first
 * opens. Each button then sends its own print sequence to the receipt station, and closing the
 * window releases the device and ends the process. Printer status and error events are written to
 * a text area with the newest message on top.
 */
package net.rallelia.tools.test;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.POSPrinterControl114;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import net.braronor.javaposdrv.EscConst;

public class BraroNorTest extends JFrame implements StatusUpdateListener,
		OutputCompleteListener, ErrorListener {

	/**
	 * Suppressed because DO_NOTHING_ON_CLOSE is reached through the instance frame rather than the
	 * class.
	 */
	@SuppressWarnings("static-access")
	public static void main(String[] args) {
		try {
			// A failure to set the look and feel is only printed, and startup continues with the
			// default one.
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// args[0] is the configuration file path and args[1] is the logical device name; with
		// fewer than two arguments no window is created.
		if (args.length < 2) {
			throw new RuntimeException("BraroNorTest args Error!");
		}
		BraroNorTest frame = new BraroNorTest(args[0], args[1]);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		frame.setResizable(false);
		// The close request is left to processWindowEvent, which releases the printer before
		// exiting.
		frame.setDefaultCloseOperation(frame.DO_NOTHING_ON_CLOSE);
		// jbInit has already fixed the size, so this centres the frame; for example, a 1920x1080
		// screen and a 700x280 frame give (610, 400).
		frame.setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);
		frame.setVisible(true);
	}

	/**
	 * A single printer instance is shared by every handler. It only works after the open sequence
	 * in processWindowEvent succeeds; before that, each print call throws JposException and is
	 * caught.
	 */
	POSPrinterControl114 ptr = new POSPrinter();

	// 外观
	JPanel contentPane;

	JPanel jPanel_receipt = new JPanel();

	TitledBorder titledBorder1;

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	GridBagLayout gridBagLayout2 = new GridBagLayout();

	JButton jButton_Print = new JButton();

	JTextArea tipsArea = new JTextArea();

	// Construct the frame
	private String logicName;
	public BraroNorTest(String xmlFile,String logicName) {
		this.logicName = logicName;
		// This is set before open is first called on WINDOW_OPENED, so the device lookup can use
		// this file.
		System.setProperty("jpos.config.populatorFile",xmlFile);
		// Without this mask, processWindowEvent would not get window events, because no
		// WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Component initialization
	private void jbInit() {
		contentPane = (JPanel) this.getContentPane();
		titledBorder1 = new javax.swing.border.TitledBorder(BorderFactory
				.createEtchedBorder(Color.white,
						new Color(134, 134, 134)), "Receipt");
		contentPane.setLayout(gridBagLayout1);
		// main reads this fixed size when it centres the frame.
		this.setSize(new Dimension(700, 280));
		this.setTitle("Hello JavaPOS");
		jPanel_receipt.setLayout(gridBagLayout2);
		jPanel_receipt.setBorder(titledBorder1);

		jButton_Print.setText("Sample Receipt");
		jButton_Print.addActionListener(e -> sampleReceiptClick());
		
		JButton imageBtn = new JButton();
		imageBtn.setText("Image");
		imageBtn.addActionListener(e -> imageClick());
		
		JButton barcodeBtn = new JButton();
		barcodeBtn.setText("Barcode");
		barcodeBtn.addActionListener(e -> barcodeClick());
		
		JButton cutterBtn = new JButton();
		cutterBtn.setText("Cut Paper");
		cutterBtn.addActionListener(e -> cutPaperClick());
		
		JButton beeperBtn = new JButton();
		beeperBtn.setText("DirectIO Beeper");
		beeperBtn.addActionListener(e -> beeperClick());
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 10, 10, 10);
		scrollPane
				.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		tipsArea.setLineWrap(true);
		scrollPane.setViewportView(tipsArea);

		// Column 0 holds the button panel and column 1 holds the log. The log's ipadx of 300 and
		// ipady of 193 give its size.
		contentPane.add(jPanel_receipt, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(15, 0, 0, 0), 20, 20));
		// RECEIPT
		jPanel_receipt.add(jButton_Print, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 80, 0));
		
		// Buttons use rows 0, 1, 3, 4 and 5. Row 2 is empty, so GridBagLayout gives it zero
		// height.
		jPanel_receipt.add(barcodeBtn, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 80, 0));
		
		jPanel_receipt.add(imageBtn, new GridBagConstraints(0, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 80, 0));
		
		jPanel_receipt.add(cutterBtn, new GridBagConstraints(0, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 80, 0));
		
		jPanel_receipt.add(beeperBtn, new GridBagConstraints(0, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 80, 0));
		contentPane.add(scrollPane, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						15, 0, 0, 0), 300, 193));
	}

	// Overridden so we can exit when window is closed
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// The superclass runs first so the normal window handling and listeners still take place.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			closing();
		} else if (e.getID() == WindowEvent.WINDOW_OPENED) {
			try {
				// Listeners are added before open so that events raised while opening and enabling
				// reach this frame.
				ptr.addStatusUpdateListener(this);
			 	ptr.addErrorListener(this);
			 	ptr.addOutputCompleteListener(this);
			 	ptr.open(logicName);
	            // Waits up to 1000 ms for exclusive access.
	            ptr.claim(1000);
	            // PowerNotify may only be set while the device is disabled, so it must come before
	            // setDeviceEnabled(true).
	            ptr.setPowerNotify(JposConst.JPOS_PN_ENABLED);
	            ptr.setDeviceEnabled(true);
	           
	            // In async mode, print calls return once the output is queued. Later failures
	            // arrive as ErrorEvent instead of being thrown here.
	            ptr.setAsyncMode(true);
	        
			} catch (JposException ex) {
				ex.printStackTrace();
				// The first failure skips the remaining setup steps, and its message goes to the
				// top of the log.
				this.addMsg(ex.getMessage());
			}
		}
	}

	private void sampleReceiptClick() {
		try {
			// The receipt output is buffered between this call and the matching PTR_TP_NORMAL
			// call, so it prints as one unit.
			ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT,
					POSPrinterConst.PTR_TP_TRANSACTION);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr
					.printNormal(POSPrinterConst.PTR_S_RECEIPT,
							"Ticket #30-57320                User:HAPPY\n");
			ptr
					.printNormal(POSPrinterConst.PTR_S_RECEIPT,
							"Station:52-102             Sales Rep HAPPY\n");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr
					.printNormal(POSPrinterConst.PTR_S_RECEIPT,
							"Item         QTY       Price         Total\n");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Description\n");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "MAGARITA MIX\n");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "LIME\n");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "ORANGE 320Z\n");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT,
					"Subtobal                             60.93\n");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr
					.printNormal(POSPrinterConst.PTR_S_RECEIPT,
							"2% Concession Recov                   1.04\n");
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr
					.printNormal(POSPrinterConst.PTR_S_RECEIPT,
							"Total                                66.18\n");
			// Code 128 symbol, 100 dots high, spanning the receipt line width, with no readable
			// text.
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "B123456789", POSPrinterConst.PTR_BCS_Code128,
					100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_NONE);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT,
					POSPrinterConst.PTR_TP_NORMAL);
		} catch (JposException e) {
			e.printStackTrace();
		}
	}
	
	private void barcodeClick() {
		// The QR payload is read from the classpath resource sample.properties. A missing key
		// gives an empty payload, and surrounding whitespace is trimmed. If the resource is
		// absent, load fails on the null stream, and the exception is printed before printing goes
		// on.
		Properties properties = new Properties();
		String qrData = "";
		try (InputStream input = BraroNorTest.class.getClassLoader().getResourceAsStream("sample.properties")) {
			properties.load(input);
			qrData = properties.getProperty("qrdata");
			if(qrData == null) qrData = "";
			else qrData = qrData.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT,
					POSPrinterConst.PTR_TP_TRANSACTION);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			// Each symbology is printed 100 dots high across the line width, centred, with its
			// text below it.
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT,
					"01234567890",POSPrinterConst.PTR_BCS_UPCA,
					100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT,
					"01234567890",POSPrinterConst.PTR_BCS_UPCE,
					100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT,
					"012345678901",POSPrinterConst.PTR_BCS_EAN13,
					100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT,
					"0123456",POSPrinterConst.PTR_BCS_EAN8,
					100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "CODE39\n");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT,
					"01234567",POSPrinterConst.PTR_BCS_Code39,
					100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT,
					"01234567890",POSPrinterConst.PTR_BCS_ITF,
					100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "CODABAR\n");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "B123456789B",
					POSPrinterConst.PTR_BCS_Codabar, 100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "CODE93\n");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "0123456789",
					POSPrinterConst.PTR_BCS_Code93, 100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "CODE128\n");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "{A0123456789",
					POSPrinterConst.PTR_BCS_Code128, 100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "PDF417\n");
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "",
					POSPrinterConst.PTR_BCS_PDF417, 100, ptr.getRecLineWidth(),
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "QRCODE\n");
			// The QR code uses 200 for both height and width instead of the line width.
			ptr.printBarCode(POSPrinterConst.PTR_S_RECEIPT, ""
					+ qrData, POSPrinterConst.PTR_BCS_QRCODE, 200, 200,
					POSPrinterConst.PTR_BC_CENTER,
					POSPrinterConst.PTR_BC_TEXT_BELOW);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.transactionPrint(POSPrinterConst.PTR_S_RECEIPT,
					POSPrinterConst.PTR_TP_NORMAL);
		} catch (JposException e) {
			e.printStackTrace();
		}
	}
	
	private void imageClick() {
		try {
			// No transaction is opened here, so each call is sent on its own. The bitmap file name
			// is relative, the width is 500, and the image is centred.
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
			ptr.printBitmap(POSPrinterConst.PTR_S_RECEIPT,
					"image.bmp", 500,
					POSPrinterConst.PTR_BM_CENTER);
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "");
		} catch (JposException e) {
			e.printStackTrace();
		}
	}

	// 切纸
	private void cutPaperClick() {
		
		try {
			// Seven line feeds advance the printed lines past the cutter before the full cut.
			ptr.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\n\n\n\n\n\n\n");
			ptr.cutPaper(POSPrinterConst.PTR_CP_FULLCUT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// DriectIO蜂鸣
	public void beeperClick()  {
		try {
			byte[] b = {};
			// Sends the driver-specific command with null data and an empty object array. Unlike
			// the other handlers, a failure here is rethrown unchecked rather than printed.
			ptr.directIO(EscConst.PTR_DI_PENETRATE, null, b);
		} catch (JposException e) {
			throw new RuntimeException(e);
		}
	}

	void closing() {
		try {
			// Reverses the opening order: disable, release the claim, then close. Any exception is
			// ignored so that System.exit is always reached.
			ptr.setDeviceEnabled(false);
			ptr.release();
			ptr.close();
		} catch (JposException e) {
		}
		System.exit(0);
	}

	private void addMsg(String msg) {
		// Inserting at offset 0 keeps the newest message at the top.
		tipsArea.insert(msg + "\n", 0);
	}

	/**
	 * In async mode, failures of queued output are reported here; only the error code is logged.
	 */
	public void errorOccurred(ErrorEvent errorEvent) {
		this.addMsg("ErrorEvent Code:" + errorEvent.getErrorCode());

	}

	/**
	 * Completion events are received but not logged.
	 */
	public void outputCompleteOccurred(
			OutputCompleteEvent outputCompleteEvent) {
		
	}

	// 状态改变事件
	public void statusUpdateOccurred(StatusUpdateEvent statusUpdateEvent) {
		
		
		String msg;
		// Known printer and power codes are shown by constant name, and any other code is shown as
		// its raw number.
		switch(statusUpdateEvent.getStatus()){
			case POSPrinterConst.PTR_SUE_COVER_OPEN:
				msg = "PTR_SUE_COVER_OPEN";
				break;
			case POSPrinterConst.PTR_SUE_COVER_OK:
				msg = "PTR_SUE_COVER_OK";
				break;
			case POSPrinterConst.PTR_SUE_REC_EMPTY:
				msg = "PTR_SUE_REC_EMPTY";
				break;
			case POSPrinterConst.PTR_SUE_REC_NEAREMPTY:
				msg = "PTR_SUE_REC_NEAREMPTY";
				break;
			case POSPrinterConst.PTR_SUE_REC_PAPEROK:
				msg = "PTR_SUE_REC_PAPEROK";
				break;
			case JposConst.JPOS_SUE_POWER_ONLINE:
				msg = "JPOS_PS_ONLINE";
				break;
			case JposConst.JPOS_SUE_POWER_OFF:
				msg = "JPOS_PS_OFF";
				break;	
			case JposConst.JPOS_SUE_POWER_OFFLINE:
				msg = "JPOS_PS_OFFLINE";
				break;
			default:
				msg = "Status:" + statusUpdateEvent.getStatus();

		}

		this.addMsg("StatusUpdateEvent->" + msg);
		
	}

}
