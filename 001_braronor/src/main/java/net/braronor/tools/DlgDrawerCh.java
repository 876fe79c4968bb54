package net.braronor.tools;

import java.awt.Frame;

import javax.swing.JDialog;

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

		// With no parameter this lambda is an ICallBack: success shows JPOS_SUCCESS, while a
		// thrown JposException skips that and is shown as its code.
		drawerDlg.setCheckHealthListener(() -> {
			callBack.callback();
			drawerDlg.setTips(null);
		});
		drawerDlg.addCheckHealthPanels(dlg);

		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setVisible(true);
	}
}
