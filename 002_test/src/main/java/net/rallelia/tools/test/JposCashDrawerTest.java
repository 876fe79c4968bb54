/*
 * Swing test window for a JavaPOS cash drawer, set up the same way as the printer test. When the
 * window opens, the drawer is registered for status events, opened, claimed and enabled. The
 * buttons open the drawer, report whether it is open, or block until it closes. Closing the window
 * disables, releases and closes the drawer before exiting. Drawer status events are logged to a
 * text area with the newest message first.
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class JposCashDrawerTest extends JFrame implements StatusUpdateListener {

	/**
	 * Suppressed because DO_NOTHING_ON_CLOSE is reached through the instance frame.
	 */
	@SuppressWarnings("static-access")
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The configuration path and logical device name are both required; otherwise startup
		// stops before any window exists.
		if (args.length < 2) {
			throw new RuntimeException("JposCashDrawerTest args Error!");
		}
		JposCashDrawerTest frame = new JposCashDrawerTest(args[0], args[1]);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		frame.setResizable(false);
		// Closing is handled in processWindowEvent so the drawer is released first.
		frame.setDefaultCloseOperation(frame.DO_NOTHING_ON_CLOSE);
		frame.setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);
		frame.setVisible(true);
	}

	/**
	 * A single drawer instance is shared by all handlers. It is usable only after the
	 * WINDOW_OPENED sequence succeeds.
	 */
	CashDrawer cd = new CashDrawer();

	// 外观
	JPanel contentPane;

	JPanel jPanel_receipt = new JPanel();

	TitledBorder titledBorder1;

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	GridBagLayout gridBagLayout2 = new GridBagLayout();

	JTextArea tipsArea = new JTextArea();

	// Construct the frame
	private String logicName;
	public JposCashDrawerTest(String xmlFile,String logicName) {
		this.logicName = logicName;
		// Set before the drawer is opened on WINDOW_OPENED, so the device lookup can read this
		// file.
		System.setProperty("jpos.config.populatorFile",xmlFile);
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
		this.setSize(new Dimension(700, 280));
		this.setTitle("Hello JavaPOS");
		jPanel_receipt.setLayout(gridBagLayout2);
		jPanel_receipt.setBorder(titledBorder1);

		JButton openBtn = new JButton();
		openBtn.setText("Open Drawer");
		openBtn.addActionListener(e -> openClick());
		
		JButton statusBtn = new JButton();
		statusBtn.setText("Drawer Status");
		statusBtn.addActionListener(e -> statusClick());
		
		JButton waitBtn = new JButton();
		waitBtn.setText("WaitForDrawerClose");
		waitBtn.addActionListener(e -> waitClick());
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 10, 10, 10);
		scrollPane
				.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		tipsArea.setLineWrap(true);
		scrollPane.setViewportView(tipsArea);

		contentPane.add(jPanel_receipt, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(15, 0, 0, 0), 20, 20));
		// RECEIPT
		jPanel_receipt.add(openBtn, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 80, 0));
		
		// Buttons use rows 0, 1 and 3, so the status button sits below the wait button.
		jPanel_receipt.add(waitBtn, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 80, 0));
	
		jPanel_receipt.add(statusBtn, new GridBagConstraints(0, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 80, 0));
		
		contentPane.add(scrollPane, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						15, 0, 0, 0), 300, 193));
	}

	// Overridden so we can exit when window is closed
	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			closing();
		} else if (e.getID() == WindowEvent.WINDOW_OPENED) {
			try {
				// Registered before open so that drawer state changes from then on are logged.
				cd.addStatusUpdateListener(this);
			 	cd.open(logicName);
	            // The claim waits at most 1 ms for exclusive access.
	            cd.claim(1);
	            cd.setDeviceEnabled(true);
			} catch (JposException ex) {
				ex.printStackTrace();
				// A failure stops the remaining setup steps and is shown in the log.
				this.addMsg(ex.getMessage());
			}
		}
	}

	private void openClick() {
		try {
			cd.openDrawer();
		} catch (JposException e) {
			e.printStackTrace();
			// Open failures are both printed and shown in the log.
			this.addMsg(e.getMessage());
		}
	}
	
	private void statusClick() {
		try {
			// Reads the drawer state from the device at the moment of the click.
			if(cd.getDrawerOpened()){
				this.addMsg("Drawer is OPENED");
			}else{
				this.addMsg("Drawer is CLOSED");
			}
		} catch (JposException e) {
			e.printStackTrace();
		}
	}
	
	private void waitClick() {
		try {
			// Uses a 2000 ms beep timeout, 1000 Hz, a 30000 ms beep duration and a 1000 ms beep
			// delay. The call runs on the Swing event thread, so the window stops responding until
			// it returns.
			cd.waitForDrawerClose(2000, 1000, 30000, 1000);
		} catch (JposException e) {
			e.printStackTrace();
		}
	}

	void closing() {
		try {
			// Disables, releases and closes in that order. Exceptions are ignored so that the exit
			// always happens.
			cd.setDeviceEnabled(false);
			cd.release();
			cd.close();
		} catch (JposException e) {
		}
		System.exit(0);
	}

	private void addMsg(String msg) {
		// Offset 0 puts the newest message first.
		tipsArea.insert(msg + "\n", 0);
	}

	// 状态改变事件
	public void statusUpdateOccurred(StatusUpdateEvent statusUpdateEvent) {

		String msg;
		// The drawer-closed and drawer-open codes are shown by name, and any other status as its
		// number.
		switch (statusUpdateEvent.getStatus()) {
		case CashDrawerConst.CASH_SUE_DRAWERCLOSED:
			msg = "CASH_SUE_DRAWERCLOSED";
			break;
		case CashDrawerConst.CASH_SUE_DRAWEROPEN:
			msg = "CASH_SUE_DRAWEROPEN";
			break;
		default:
			msg = "Status:" + statusUpdateEvent.getStatus();

		}

		this.addMsg("StatusUpdateEvent->" + msg);

	}

}
