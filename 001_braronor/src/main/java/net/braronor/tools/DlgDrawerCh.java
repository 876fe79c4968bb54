package net.braronor.tools;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*
	JavaPOS-CashDrawer CheckHealth Dialog.
*/

public class DlgDrawerCh extends DlgPrinterCh
{
	// Modal: returns once the dialog is closed; the result is shown by DlgPrinterCh.setTips.
	public static void show(ICallBack callBack)
	{
		DlgDrawerCh drawerDlg = new DlgDrawerCh();
		JDialog dlg = new JDialog((Frame) null, "JavaPOS CashDrawer", true);
		dlg.setSize(350,120);
		dlg.setResizable(false);
		dlg.setLocationRelativeTo(null);

		Container container = dlg.getContentPane();
		JPanel panel = new JPanel();
		//CheckHealth Button
		JButton checkHealthBtn = new JButton("CheckHealth");
		checkHealthBtn.setPreferredSize(new Dimension(323,28));
		drawerDlg.setCheckHealthListener(() -> {
			callBack.callback();
			drawerDlg.setTips(null);
		});
		checkHealthBtn.addActionListener(drawerDlg.CheckHealthListener);
		panel.add(checkHealthBtn);
		dlg.getRootPane().setDefaultButton(checkHealthBtn);
		container.add(panel,BorderLayout.CENTER);

		JPanel tipsPanel = new JPanel();
		drawerDlg.tipsTf = new JTextField("");
		drawerDlg.tipsTf.setPreferredSize(new Dimension(323,26));
		drawerDlg.tipsTf.setEditable(false);
		tipsPanel.add(drawerDlg.tipsTf);
		container.add(tipsPanel,BorderLayout.PAGE_END);

		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setVisible(true);
	}
}
