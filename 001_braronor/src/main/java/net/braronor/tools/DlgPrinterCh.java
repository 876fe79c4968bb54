/*
 * Builds a modal Swing dialog that runs a JavaPOS printer CheckHealth action and shows its result
 * code in a text field. getDlg stores the model and port names, and setVisible(true) passes them
 * to show, which builds the window and blocks until the dialog closes. Any CheckHealth listener or
 * callback must be registered before show, because addCheckHealthPanels attaches the listener it
 * holds at that moment. The tips field and receipt radio button exist only after show has built
 * them, so setTips, setTipsMsg and receiptIsCheck depend on show having run.
 */
package net.braronor.tools;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/*
	JavaPOS-POSPrinter CheckHealth Dialog.
*/

public class DlgPrinterCh
{
	
	/**
	 * Created in show, then disabled and selected, so the user cannot change the station choice.
	 */
	private JRadioButton receiptRb;
	/**
	 * Created by addCheckHealthPanels and written only by setTips and setTipsMsg.
	 */
	private JTextField tipsTf;
	
	//点击事件
	private ActionListener checkHealthListener;
	private String portName;
	private String modelName;

	/**
	 * Nothing is built here; the window is only created when setVisible(true) or show is called.
	 */
	public static DlgPrinterCh getDlg(String modelName, String portName)
	{
		DlgPrinterCh dlg = new DlgPrinterCh();
		dlg.modelName = modelName;
		dlg.portName = portName;
		return dlg;
	}

	// Modal like show: returns once the dialog is closed.
	public void setVisible(boolean visible)
	{
		// setVisible(false) does nothing, since the dialog is disposed on close.
		if(visible) show(portName, modelName);
	}

	public void show(String portName, String modelName)
	{
		// The frame is made iconified, zero-sized and undecorated so it stays out of sight; it
		// only serves as the owner of the modal dialog.
		JFrame frame = new JFrame("JavaPOS POSPrinter");
		frame.setState(Frame.ICONIFIED);
		frame.setExtendedState(Frame.ICONIFIED);
		frame.setBounds(0,0,0,0);
		frame.setResizable(false);
		frame.setUndecorated(true);

		try 
		{
			// The system look and feel is applied on every show; if it fails, the stack trace is
			// printed and the current look and feel is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		JDialog dlg = new JDialog(frame,"JavaPOS POSPrinter",true);
		dlg.setSize(350,210);
		dlg.setResizable(false);
		Rectangle bounds = dlg.getGraphicsConfiguration().getBounds();
		// Centres the 350x210 dialog on its screen; for a 1920x1080 screen at 0,0 this gives x =
		// 960 - 175 = 785 and y = 540 - 105 = 435.
		dlg.setLocation(bounds.x + bounds.width / 2 - dlg.getSize().width / 2, bounds.y + bounds.height / 2 - dlg.getSize().height / 2);
		
		Container container = dlg.getContentPane();
		JPanel content = new JPanel();
        content.setPreferredSize(new Dimension(325,105));
        container.add(content,BorderLayout.PAGE_START);
		
		JPanel station = new JPanel();
		station.setLayout(new BoxLayout(station, BoxLayout.PAGE_AXIS));
		station.setPreferredSize(new Dimension(325,100));
		station.setBorder(BorderFactory.createTitledBorder("Station"));		
		content.add(station,BorderLayout.PAGE_START);

		//RadioButton
		receiptRb = new JRadioButton("Receipt");
		
		JTextField textPortName = new JTextField("PortName : " + portName);
		JTextField textMode = new JTextField("ModeName : " + modelName);		
		
		station.add(textMode);
		station.add(textPortName);
		station.add(receiptRb);
		
		// Adds the CheckHealth button and tips field, so checkHealthListener must already be set
		// at this point.
		addCheckHealthPanels(dlg);
		
		receiptRb.setEnabled(false);
		textPortName.setEnabled(false);
		textMode.setEnabled(false);
		receiptRb.setSelected(true);
		
		dlg.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);		
		
		frame.pack();
		frame.setVisible(false);
		// The dialog is modal, so this call blocks until it is closed; the owner frame is disposed
		// only afterwards.
		dlg.setVisible(true);
		frame.dispose();
	}
	
	//CheckHealth按钮与提示栏，两个对话框共用
	protected void addCheckHealthPanels(JDialog dlg)
	{
		Container container = dlg.getContentPane();
		JPanel panel = new JPanel();
		//CheckHealth Button
		JButton checkHealthBtn = new JButton("CheckHealth");
		checkHealthBtn.setPreferredSize(new Dimension(323,28));
		// The listener is read here, so a listener registered after show has no effect on this
		// button.
		checkHealthBtn.addActionListener(checkHealthListener);
		
		panel.add(checkHealthBtn);
		
		// Pressing Enter in the dialog triggers CheckHealth.
		dlg.getRootPane().setDefaultButton(checkHealthBtn);
        container.add(panel,BorderLayout.CENTER);
		
		JPanel tipsPanel = new JPanel();
		tipsTf = new JTextField("");
		tipsTf.setPreferredSize(new Dimension(323,26));
		tipsTf.setEditable(false);
		tipsPanel.add(tipsTf);
		container.add(tipsPanel,BorderLayout.PAGE_END);
	}
	
	
	//注册点击事件
	public void setCheckHealthListener(ActionListener action)
	{
		checkHealthListener = action;
	}
	
	//注册回调，其抛出的异常经setTips显示
	public void setCheckHealthListener(ICallBack callBack)
	{
		// Wraps the callback so that a JposException is translated into the tips field; a normal
		// return leaves the field unchanged.
		checkHealthListener = e -> {
			try
			{
				callBack.callback();
			}
			catch (JposException ex)
			{
				setTips(ex);
			}
		};
	}
	
	//显示内容
	public void setTipsMsg(String tips)
	{
		tipsTf.setText(tips);
	}	
	//异常提示 错误码翻译
    public void setTips(JposException tips)
    {
		//Exception null 显示Success;
		if(tips == null){tipsTf.setText("JPOS_SUCCESS");return;}
		
		// Maps each JposConst error code to its constant name; any code not listed shows the
		// generic error text.
		switch(tips.getErrorCode())
		{
			case JposConst.JPOS_SUCCESS			:tipsTf.setText("JPOS_SUCCESS");break;
			case JposConst.JPOS_E_FAILURE	: tipsTf.setText("JPOS_E_FAILURE");break;
			case JposConst.JPOS_E_NOTCLAIMED	: tipsTf.setText("JPOS_E_NOTCLAIMED");break;
			case JposConst.JPOS_E_EXISTS	: tipsTf.setText("JPOS_E_EXISTS");break;
			case JposConst.JPOS_E_ILLEGAL	: tipsTf.setText("JPOS_E_ILLEGAL");break;
			case JposConst.JPOS_E_NOHARDWARE	: tipsTf.setText("JPOS_E_NOHARDWARE");break;
			case JposConst.JPOS_E_OFFLINE	: tipsTf.setText("JPOS_E_OFFLINE");break;
			case JposConst.JPOS_E_NOEXIST	: tipsTf.setText("JPOS_E_NOEXIST");break;
			case JposConst.JPOS_E_NOSERVICE	: tipsTf.setText("JPOS_E_NOSERVICE");break;
			case JposConst.JPOS_E_DISABLED	: tipsTf.setText("JPOS_E_DISABLED");break;
			case JposConst.JPOS_E_EXTENDED	:	
				// For extended errors, the printer-specific extended code picks the text, for
				// example cover open or receipt paper empty.
				switch(tips.getErrorCodeExtended())
				{
					case POSPrinterConst.JPOS_EPTR_COVER_OPEN : tipsTf.setText("JPOS_E_EXTENDED(JPOS_EPTR_COVER_OPEN)");break;
					case POSPrinterConst.JPOS_EPTR_JRN_EMPTY : tipsTf.setText("JPOS_E_EXTENDED(JPOS_EPTR_JRN_EMPTY)");break;
					case POSPrinterConst.JPOS_EPTR_REC_EMPTY : tipsTf.setText("JPOS_E_EXTENDED(JPOS_EPTR_REC_EMPTY)");break;
					case POSPrinterConst.JPOS_EPTR_SLP_EMPTY : tipsTf.setText("JPOS_E_EXTENDED(JPOS_EPTR_SLP_EMPTY)");break;
					default		: tipsTf.setText("ResultCode Error !?");
				}
			;break;
			case JposConst.JPOS_E_CLOSED: tipsTf.setText("JPOS_E_CLOSED");break;
			case JposConst.JPOS_E_CLAIMED: tipsTf.setText("JPOS_E_CLAIMED");break;			
			case JposConst.JPOS_E_BUSY	: tipsTf.setText("JPOS_E_BUSY");break;
			case JposConst.JPOS_E_TIMEOUT	: tipsTf.setText("JPOS_E_TIMEOUT");break;
			default		: tipsTf.setText("ResultCode Error !?");
		}
	}		
	//receiptRb选中状态
	public boolean receiptIsCheck()
	{
		// After show this is always true, because the button is selected and disabled there.
		return receiptRb.isSelected();
	}
	
}
