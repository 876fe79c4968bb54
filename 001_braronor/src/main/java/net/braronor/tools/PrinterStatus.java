/*
 * Mutable holder of printer flags. InitParams clears each flag and sets drawCash to 1 but leaves
 * isFirst alone. drawIsOpen treats drawCash 1 as open when statusReversal is true, and 0 as open
 * otherwise.
 */
package net.braronor.tools;

public class PrinterStatus {
	public boolean coverOpen;
	public boolean offline;
	public boolean receiptPaperEmpty;
	public boolean receiptPaperNearEmptyInner; 
	public int drawCash; 
	public boolean isFirst = false;

	public PrinterStatus(boolean isFirst) {
		this.isFirst = isFirst;
		this.InitParams();
	}

	public void InitParams() {

		this.coverOpen = false;

		this.offline = false;

		this.receiptPaperEmpty = false;

		this.receiptPaperNearEmptyInner = false;

		this.drawCash = 1;
	}

	public boolean drawIsOpen(boolean statusReversal) {
 
		return (statusReversal ? (drawCash == 1) : (drawCash == 0));

	}

}
