/*
 * A JavaPOS printer service for a single-station thermal receipt printer that sends ESC-style
 * command bytes. The constructor reads the near-end sensor flag and font settings from the
 * JposEntry, then builds a font model and a command builder (cmd) that both work with the shared
 * map-mode converter. Property methods convert between printer dots and the current map mode;
 * journal, slip, page-mode, firmware and statistics members return fixed values or throw
 * JPOS_E_ILLEGAL. Each output method validates its arguments, converts them to dots and asks cmd
 * for byte arrays. It then sends them to the open transaction buffer if there is one, otherwise to
 * the inherited async queue or synchronously through outputData. Device status is read from the
 * inherited cachedStatus[0], and clearOutput pauses the async worker through asyncOutputLock and
 * its flags while it empties the queues.
 */
package net.braronor.javaposdrv;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.POSPrinterService114;

import net.braronor.order.BMPImageProcessor;
import net.braronor.order.CommandESCThermal;
import net.braronor.order.PrinterFont;
import net.braronor.order.PrinterFontESCThermal;
import net.braronor.tools.MapModeConversion;

/**
 * Only the receipt station is reported as present; every station-taking output method rejects
 * anything other than PTR_S_RECEIPT.
 */
public class POSPrinterThermal extends POSPrinterBase implements POSPrinterService114{
	// Docket printer capabilities
	private final boolean capRecNearEndSensor;
	// properties container
	private boolean asyncMode = false;
	// Printer font properties container
	protected PrinterFont recPrinterFont;
	// Map mode 
	private final MapModeConversion recMapMode = new MapModeConversion();
	/**
	 * Stored and reported back by the getter; nothing in this class uses it to change printed
	 * output.
	 */
	private boolean recLetterQuality = false;
	// Transaction print output buffer
	private ArrayList<List<byte[]>> transactionOutputQueue = null;
	//constructor
	POSPrinterThermal(JposEntry jposEntry,boolean[] claimLock) throws JposException {
		// claimLock is handed to the base class unchanged, so instances built with the same array
		// share whatever claim coordination the base class does with it.
		super(jposEntry,claimLock); 
		// Description text returned through the inherited physical device description property.
		physicalDeviceDescription = "BraroNor single station thermal printer";

		// capabilities
		capRecNearEndSensor = (Boolean) jposEntry.getPropertyValue("nearEndSensor");

		// memorize open parameters
		recPrinterFont = new PrinterFontESCThermal((Integer)jposEntry.getPropertyValue("dotLineWidth")
									,(Boolean)jposEntry.getPropertyValue("fontB"));
		// cmd is given the same recPrinterFont and recMapMode fields this class reads and updates,
		// so it must be created after the font. The casts above unbox entry values, so a null or
		// wrongly typed nearEndSensor, dotLineWidth or fontB property ends construction with an
		// exception.
		cmd = new CommandESCThermal(recPrinterFont, recMapMode, jposEntry);
	}
	@Override
	public int getRecCartridgeState() throws JposException {
		// Fails when the device is not enabled, before any status is read.
		verifyDeviceEnabledState();
    	// Locking cachedStatus serializes this read with any other code that synchronizes on the
    	// same array; the value comes from the drawCash field of the first status entry.
    	synchronized (cachedStatus) {
    		return cachedStatus[0].drawCash;
		}
	}
	@Override
	public int getCapPowerReporting() {
		// Advertises advanced power reporting, which the JavaPOS standard ties to power-state
		// status events.
		return JposConst.JPOS_PR_ADVANCED;
	}
	@Override
	public int getCapCharacterSet() {
		return POSPrinterConst.PTR_CCS_ASCII;
	}
	@Override
	public boolean getCapCoverSensor() {
		return true;
	}
	@Override
	public boolean getCapRec2Color() {
		return true;
	}
	@Override
	public boolean getCapRecBarCode() {
		return true;
	}
	@Override
	public boolean getCapRecBitmap() {
		return true;
	}
	@Override
	public boolean getCapRecBold() {
		return true;
	}
	@Override
	public boolean getCapRecDhigh() {
		return true;
	}
	@Override
	public boolean getCapRecDwide() {
		return true;
	}
	@Override
	public boolean getCapRecDwideDhigh() {
		return true;
	}
	@Override
	public boolean getCapRecEmptySensor() {
		return true;
	}
	@Override
	public boolean getCapRecRotate180() {
		return true;
	}
	@Override
	public boolean getCapRecUnderline() {
		return true;
	}
	@Override
	public boolean getCapRecNearEndSensor() {
		return capRecNearEndSensor;
	}
	@Override
	public boolean getCapRecPapercut() {
		return true;
	}
	@Override
	public boolean getCapRecPresent() {
		return true;
	}
	@Override
	public boolean getCapTransaction() {
		return true;
	}
	@Override
	public String getRecBitmapRotationList() {
		// Matches printBitmap, which accepts only normal and 180-degree bitmap rotation from cmd.
		return "0,180";
	}
	@Override
	public boolean getAsyncMode() {
		return asyncMode;
	}
	@Override
	public void setAsyncMode(boolean enable) {
		// Takes effect for the next output call with no state check; when true, sendSyncCheck
		// skips its busy, cover and paper checks and output goes to the async queue.
		asyncMode = enable;
	}
	@Override
	public int getSlpCartridgeState() {
		return POSPrinterConst.PTR_CART_OK;
	}
	@Override
	public int getCharacterSet() {
		// Character set state lives in the font object, which cmd also holds, so a change made
		// through the setter is seen by later text commands.
		return recPrinterFont.getCharacterSet();
	}
	@Override
	public void setCharacterSet(int characterSet) throws JposException {
		verifyDeviceEnabledState();
		recPrinterFont.setCharacterSet(characterSet);
	}

	@Override
	public String getCharacterSetList() throws JposException {
		return recPrinterFont.getCharacterSetList();
	}

	@Override
	public boolean getCoverOpen() throws JposException {
		verifyDeviceEnabledState();
		// Returns the cached value, not a fresh device query, and unlike getRecCartridgeState
		// reads without locking cachedStatus.
		return cachedStatus[0].coverOpen;
	}

	@Override
	public int getErrorLevel() {
		return errorLevel;
	}

	@Override
	public int getErrorStation() throws JposException {
		// JavaPOS requires ErrorStation to be read only while an error is being reported; with no
		// error level set the request is refused.
		if (errorLevel == POSPrinterConst.PTR_EL_NONE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because an error was not detected." );
		}
		else {
			// Any error is attributed to the receipt, the only station present.
			return POSPrinterConst.PTR_S_RECEIPT;
		}
	}

	@Override
	public String getErrorString() {
		return errorString;
	}

	@Override
	public boolean getFlagWhenIdle() {
		return flagWhenIdle;
	}

	@Override
	public void setFlagWhenIdle(boolean flag) {
		// Both the flag change and the state check happen under stateLock, so the state cannot
		// move between the test and the event being queued.
		synchronized (stateLock) {
			flagWhenIdle = flag;
			// If the service is already idle when the flag is set true, the idle event is raised
			// at once and the flag is cleared, making it one-shot; setting it true while busy
			// leaves it set for whatever code later observes the idle transition.
			if (getState() == JposConst.JPOS_S_IDLE && flagWhenIdle) {
				addEvent(new StatusUpdateEvent(this,POSPrinterConst.PTR_SUE_IDLE));
				flagWhenIdle = false;
			}
		}
	}

	@Override
	public int getMapMode() {
		return recMapMode.getMapMode();
	}

	@Override
	public void setMapMode(int mode) throws JposException {
		// Values already converted to dots (line spacing, stored bitmaps) stay in dots; only later
		// conversions use the new mode.
		recMapMode.setMapMode(mode);
	}

	@Override
	public int getOutputID() {
		return outputId;
	}

	@Override
	public String getRecBarCodeRotationList() {
		return "0,180";
	}

	@Override
	public boolean getRecEmpty() {
		// Cached receipt-empty state, also used by sendSyncCheck and printImmediate to refuse
		// output.
		return cachedStatus[0].receiptPaperEmpty;
	}

	@Override
	public boolean getRecLetterQuality() {
		return recLetterQuality;
	}

	@Override
	public void setRecLetterQuality(boolean quality) throws JposException {
		// The enabled check still runs so a disabled device reports the usual enabled-state error.
		verifyDeviceEnabledState();
		//not support -- it's thermal ordering printer, has same fonts set, no cut fonts 
		recLetterQuality = quality;
	}

	@Override
	public int getRecLineChars() {
		return recPrinterFont.getLineChars();
	}

	@Override
	public void setRecLineChars(int lineChars) throws JposException {
		verifyDeviceEnabledState();
		// The font object decides which line-character counts are accepted; getRecLineCharsList
		// reports the same object's list.
		recPrinterFont.setLineChars(lineChars);
	}

	@Override
	public String getRecLineCharsList() {
		return recPrinterFont.getLineCharsList();
	}

	@Override
	//read only, required by JPOS spec
	public int getRecLineHeight() {
		// Line height is fixed at 24 dots and only its unit changes with the map mode.
		return recMapMode.dotToMapModeHeight(24);
	}

	@Override
	//required to delude JPOS spec by doing nothing (no error will occur)
	public void setRecLineHeight(int height) throws JposException {
		// Accepted and ignored once the device is enabled, so callers see no error and the height
		// stays at the fixed value.
		verifyDeviceEnabledState();
		return; 
	}

	@Override
	//returns spacing in current mapMode
	public int getRecLineSpacing() {
		// Spacing is kept in dots inside the font, so changing the map mode changes the number
		// reported here but not the physical spacing.
		return recMapMode.dotToMapModeHeight(recPrinterFont.getDotLineSpacing());
	}

	@Override
	//height given in mapHeight units current mapMode
	public void setRecLineSpacing(int spacing) throws JposException {
		verifyDeviceEnabledState();
		// Converted to dots before storage; reading it back goes through the opposite conversion
		// with whatever map mode is current then.
		recPrinterFont.setDotLineSpacing(recMapMode.mapModeToDotHeight(spacing));
	}

	@Override
	public int getRecLinesToPaperCut() {
		// Supplied by the font model rather than by a device query.
		return recPrinterFont.getRecLinesToPaperCut();
	}

	@Override
	//returns width in current mapMode
	public int getRecLineWidth() {
		//TODO Check if LineWidth is a paper width or print line width
		return recMapMode.dotToMapModeWidth(recPrinterFont.getLineWidthDot());
	}

	@Override
	public boolean getRecNearEnd() {
		// Uses the inner near-empty status bit of the cached status.
		return cachedStatus[0].receiptPaperNearEmptyInner; //TODO consider use outer
	}

	/*
	 * Some capabilities, they are useful but maybe not supported by ESC POS thermal printers
	 */

	@Override
	public int getCapRecRuledLine() {
		// Zero means no ruled-line support; drawRuledLine below always throws.
		return 0;
	}

	@Override
	public int getCapSlpRuledLine() {
		return 0;
	}

	@Override
	public void drawRuledLine(int station, String positionList, int lineDirection, int lineWidth,
			int lineStyle, int lineColor) throws JposException {
		// Throws regardless of arguments or device state.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");

	}

	@Override
	public void printMemoryBitmap(int station, byte[] data, int width, int alignment,
			int type) throws JposException {
		// Only file-based bitmaps are printed, through printBitmap or setBitmap.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public boolean getCapCompareFirmwareVersion() {
		return false;
	}

	@Override
	public boolean getCapConcurrentPageMode() {
		return false;
	}

	@Override
	public boolean getCapRecPageMode() {
		return false;
	}

	@Override
	public boolean getCapSlpPageMode() {
		return false;
	}

	@Override
	public boolean getCapUpdateFirmware() {
		return false;
	}

	@Override
	public String getPageModeArea() {
		// Page mode is reported as unsupported, so the page-mode getters return empty or zero
		// values and the setters throw.
		return "";
	}

	@Override
	public int getPageModeDescriptor() {
		return 0;
	}

	@Override
	public int getPageModeHorizontalPosition() {
		return 0;
	}

	@Override
	public void setPageModeHorizontalPosition(int position) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support PageMode.");
	}

	@Override
	public String getPageModePrintArea() {
		return "";
	}

	@Override
	public void setPageModePrintArea(String area) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support PageMode.");
	}

	@Override
	public int getPageModePrintDirection() {
		return 0;
	}

	@Override
	public void setPageModePrintDirection(int direction) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support PageMode.");
	}

	@Override
	public int getPageModeStation() {
		return 0;
	}

	@Override
	public void setPageModeStation(int station) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support PageMode.");
	}

	@Override
	public int getPageModeVerticalPosition() {
		return 0;
	}

	@Override
	public void setPageModeVerticalPosition(int position) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support PageMode.");
	}

	@Override
	public void clearPrintArea() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public void compareFirmwareVersion(String firmwareFileName, int[] versionInfo)
			throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public void pageModePrint(int station) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public void updateFirmware(String firmwareFileName) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public boolean getCapStatisticsReporting() {
		return false;
	}

	@Override
	public boolean getCapUpdateStatistics() {
		return false;
	}

	@Override
	public void resetStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public void updateStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public boolean getCapMapCharacterSet() {
		return false;
	}

	@Override
	public boolean getMapCharacterSet() {
		return false;
	}

	@Override
	public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support MapCharacterSet.");
	}

	@Override
	public String getSlpBitmapRotationList() {
		return "";
	}

	@Override
	public int getCapJrnCartridgeSensor() {
		return 0;
	}

	@Override
	public int getCapJrnColor() {
		return 0;
	}

	@Override
	public int getCapRecCartridgeSensor() {
		return 0;
	}

	@Override
	public int getCapRecColor() {
		// A bit mask of 3, the PTR_COLOR_PRIMARY and PTR_COLOR_CUSTOM1 bits, consistent with
		// getCapRec2Color returning true.
		return 3;
	}

	@Override
	public int getCapRecMarkFeed() {
		return 0;
	}

	@Override
	public boolean getCapSlpBothSidesPrint() {
		return false;
	}

	@Override
	public int getCapSlpCartridgeSensor() {
		return 0;
	}

	@Override
	public int getCapSlpColor() {
		return 0;
	}

	@Override
	public int getCartridgeNotify() {
		return 0;
	}

	@Override
	public void setCartridgeNotify(int notify) throws JposException {
		// Only zero, meaning no cartridge notification, is accepted; it is not stored because the
		// getter always returns 0.
		if(notify!=0){
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support cartridge notify.");
		}
	}

	@Override
	public int getJrnCartridgeState() {
		return POSPrinterConst.PTR_CART_OK;
	}

	@Override
	public int getJrnCurrentCartridge() {
		return 0;
	}

	@Override
	public void setJrnCurrentCartridge(int cartridge) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this cartidge.");
	}

	@Override
	public int getRecCurrentCartridge() {
		return 0;
	}

	@Override
	public void setRecCurrentCartridge(int cartridge) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this cartidge.");
	}

	@Override
	public int getSlpCurrentCartridge() {
		return 0;
	}

	@Override
	public void setSlpCurrentCartridge(int cartridge) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this cartridge.");
	}

	@Override
	public int getSlpPrintSide() {
		return 0;
	}

	@Override
	public void changePrintSide(int side) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public void markFeed(int markFeedType) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This function is not supported.");
	}

	@Override
	public boolean getCapConcurrentJrnRec() {
		return false;
	}

	@Override
	public boolean getCapConcurrentJrnSlp() {
		return false;
	}

	@Override
	public boolean getCapConcurrentRecSlp() {
		return false;
	}

	@Override
	public boolean getCapJrn2Color() {
		return false;
	}

	@Override
	public boolean getCapJrnBold() {
		return false;
	}

	@Override
	public boolean getCapJrnDhigh() {
		return false;
	}

	@Override
	public boolean getCapJrnDwide() {
		return false;
	}

	@Override
	public boolean getCapJrnDwideDhigh() {
		return false;
	}

	@Override
	public boolean getCapJrnEmptySensor() {
		return false;
	}

	@Override
	public boolean getCapJrnItalic() {
		return false;
	}

	@Override
	public boolean getCapJrnNearEndSensor() {
		return false;
	}

	@Override
	public boolean getCapJrnPresent() {
		return false;
	}

	@Override
	public boolean getCapJrnUnderline() {
		return false;
	}


	@Override
	public boolean getCapRecItalic() {
		return false;
	}

	@Override
	public boolean getCapRecLeft90() {
		return false;
	}

	@Override
	public boolean getCapRecRight90() {
		return false;
	}

	@Override
	public boolean getCapRecStamp() {
		return false;
	}

	@Override
	public boolean getCapSlp2Color() {
		return false;
	}

	@Override
	public boolean getCapSlpBarCode() {
		return false;
	}

	@Override
	public boolean getCapSlpBitmap() {
		return false;
	}

	@Override
	public boolean getCapSlpBold() {
		return false;
	}

	@Override
	public boolean getCapSlpDhigh() {
		return false;
	}

	@Override
	public boolean getCapSlpDwide() {
		return false;
	}

	@Override
	public boolean getCapSlpDwideDhigh() {
		return false;
	}

	@Override
	public boolean getCapSlpEmptySensor() {
		return false;
	}

	@Override
	public boolean getCapSlpFullslip() {
		return false;
	}

	@Override
	public boolean getCapSlpItalic() {
		return false;
	}

	@Override
	public boolean getCapSlpLeft90() {
		return false;
	}

	@Override
	public boolean getCapSlpNearEndSensor() {
		return false;
	}

	@Override
	public boolean getCapSlpPresent() {
		return false;
	}

	@Override
	public boolean getCapSlpRight90() {
		return false;
	}

	@Override
	public boolean getCapSlpRotate180() {
		return false;
	}

	@Override
	public boolean getCapSlpUnderline() {
		return false;
	}

	@Override
	public String getFontTypefaceList() {
		return "";
	}

	@Override
	public boolean getJrnEmpty() {
		return false;
	}

	@Override
	public boolean getJrnLetterQuality() {
		return false;
	}

	@Override
	public void setJrnLetterQuality(boolean quality) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public int getJrnLineChars() {
		return 0;
	}

	@Override
	public void setJrnLineChars(int lineChars) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public String getJrnLineCharsList() {
		return "";
	}

	@Override
	public int getJrnLineHeight() {
		return 0;
	}

	@Override
	public void setJrnLineHeight(int height) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public int getJrnLineSpacing() {
		return 0;
	}

	@Override
	public void setJrnLineSpacing(int spacing) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public int getJrnLineWidth() {
		return 0;
	}

	@Override
	public boolean getJrnNearEnd() {
		return false;
	}

	@Override
	public int getRecSidewaysMaxChars() {
		return 0;
	}

	@Override
	public int getRecSidewaysMaxLines() {
		return 0;
	}

	@Override
	public int getRotateSpecial() {
		// Rotation state for special items is held by cmd, which applies it when it builds barcode
		// and bitmap commands.
		return cmd.getRotateSpecial();
	}

	@Override
	public void setRotateSpecial(int rotation) throws JposException {
		// Value checking, if any, happens inside cmd; no device state check is made here.
		cmd.setRotateSpecial(rotation);
	}

	@Override
	public String getSlpBarCodeRotationList() {
		return "";
	}

	@Override
	public boolean getSlpEmpty() throws JposException {
		// The enabled check runs even though the answer is fixed, so a disabled device still
		// reports an error.
		verifyDeviceEnabledState();
		return false;
	}

	@Override
	public boolean getSlpLetterQuality() {
		return false;
	}

	@Override
	public void setSlpLetterQuality(boolean quality) throws JposException {
		verifyDeviceEnabledState();
		// The enabled check comes first, so a disabled device gets that error instead of the
		// unsupported-station one; the other slip setters below follow the same order.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public int getSlpLineChars() {
		return 0;
	}

	@Override
	public void setSlpLineChars(int lineChars) throws JposException {
		verifyDeviceEnabledState();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public String getSlpLineCharsList() {
		return "";
	}

	@Override
	public int getSlpLineHeight() {
		return 0;
	}

	@Override
	public void setSlpLineHeight(int height) throws JposException {
		verifyDeviceEnabledState();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public int getSlpLinesNearEndToEnd() {
		return 0;
	}

	@Override
	public int getSlpLineSpacing() {
		return 0;
	}

	@Override
	public void setSlpLineSpacing(int spacing) throws JposException {
		verifyDeviceEnabledState();
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This request failed because this device does not support this print station.");
	}

	@Override
	public int getSlpLineWidth() {
		return 0;
	}

	@Override
	public int getSlpMaxLines() {
		return 0;
	}

	@Override
	public boolean getSlpNearEnd() {
		return false;
	}

	@Override
	public int getSlpSidewaysMaxChars() {
		return 0;
	}

	@Override
	public int getSlpSidewaysMaxLines() {
		return 0;
	}

	/*
	 * Slip print methods
	 */

	@Override
	public void beginInsertion(int timeout) throws JposException {
		// Slip insertion and removal are refused after the enabled check, because no slip station
		// exists.
		verifyDeviceEnabledState();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
	}

	@Override
	public void beginRemoval(int timeout) throws JposException {
		verifyDeviceEnabledState();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
	}

	/*
	 * Clears the output queue and stops printing 
	 * including the currently printing object
	 */
	@Override
	public void clearOutput() throws JposException{
		// Needs only a claim, not an enabled device, so output can be cleared after disabling.
		verifyClaimedState();
		// clear transaction queue
		if (transactionOutputQueue != null) {
			// Discards any commands buffered since transactionPrint started a transaction; nothing
			// from it is printed.
			transactionOutputQueue = null;
		}
		//reset print rotation to normal
    	cmd.setRotatePrint(POSPrinterConst.PTR_RP_NORMAL);
		//clear the output queue (lock - to avoid race conditions)
		synchronized (asyncOutputLock){
			// While this flag is true the async worker is expected to stop taking new work; the
			// loop waits until processingAsyncOutput turns false. wait() releases asyncOutputLock
			// so the worker can reach a stopping point and notify.
			clearOutputPending = true;
			while (processingAsyncOutput) {
				try {
					// If some other holder of the lock has already reset clearOutputPending,
					// processing is forced false so the loop ends instead of waiting forever; an
					// interrupt is swallowed and the condition checked again.
					if (clearOutputPending == false) { 
						processingAsyncOutput = false; 
					} else {
						 asyncOutputLock.wait();
					}
				} catch (InterruptedException e) { 
				}
			}
			// The async queue is emptied only after processing has stopped, so no job in progress
			// is cleared halfway.
			if (null != asyncOutputQueue) asyncOutputQueue.clear(); 
		}
		//clear the event queue
		synchronized (eventLock){
			// The loop clears eventQueue whenever the enumeration still reports an element, then
			// forces the service state to idle under eventLock.
			Enumeration<JposEvent> ele = eventQueue.elements();
			while(ele.hasMoreElements()){
				eventQueue.clear();
			}
		    setServiceState(JposConst.JPOS_S_IDLE);
	    }
		//release the lock to let the service carry on
		synchronized (asyncOutputLock) {
			// The pending flag stays true across the event clearing so the worker remains paused
			// until both queues are empty; notifyAll then wakes any thread waiting on
			// asyncOutputLock.
			clearOutputPending = false;
			asyncOutputLock.notifyAll();
		}
	}

	//throws unless we are clear to execute a synchronous output method
	private void sendSyncCheck() throws JposException {
		// In async mode only the enabled check applies, since errors are found when the queued job
		// runs.
		verifyDeviceEnabledState();
		if(!asyncMode){
		// Checks run in order busy, cover, paper, so with the cover open and paper out the caller
		// sees the cover error.
		if (getState()  != JposConst.JPOS_S_IDLE) { //DeviceBusy
			throw new JposException(JposConst.JPOS_E_BUSY);
		}
		if (cachedStatus[0].coverOpen==true) { //printer cover is open
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
		}
		if (cachedStatus[0].receiptPaperEmpty==true) { //no paper
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
		}}
	}
	
	/*
	 * Cut the paper after given percentage of paper fed
	 * @ percenteage - 0-cut after current position, 100 - cut after fully feed 
	 */
	@Override
	public void cutPaper(int percentage) throws JposException {
		// The list is allocated before the checks; if sendSyncCheck throws nothing is built or
		// sent.
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		// Runs even inside a transaction, so buffering a cut still fails while the cover is open
		// in synchronous mode.
		sendSyncCheck();

		//carry on...
		//TODO full and partial cut
		ret.add(cmd.paperCutCommand(percentage, false, true)); 
	
		// An open transaction takes priority over async mode: the cut waits in the buffer until
		// transactionPrint ends it. percentage is passed to cmd unchecked.
		if (transactionOutputQueue != null) { 
			transactionOutputQueue.add(ret);
		} else {
			if(asyncMode) addAsyncOutput(ret);
			else outputData(ret);
		}
	}

	@Override
	public void endInsertion() throws JposException {
		verifyDeviceEnabledState();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
	}

	@Override
	public void endRemoval() throws JposException {
		verifyDeviceEnabledState();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
	}

	@Override
	/*
	 * PrintBarCode 
	 */
	public void printBarCode(int station, String data, int codeType, int barHeight, int barWidth, int alignmentMode, int textPosition) 
			throws JposException {
		//check station parameter 
		if (station != POSPrinterConst.PTR_S_RECEIPT) {
			// The station is checked before sendSyncCheck, so a wrong station is reported even on
			// a busy or disabled device.
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
		}
		sendSyncCheck();
		// barHeight is mapMode sensitive and determines height in points
		if (barHeight <= 0) {
			// Height and width must be positive in map-mode units; each is then converted to dots
			// before cmd sees it.
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the height parameter is not valid.");
		}
		barHeight = recMapMode.mapModeToDotHeight(barHeight);

		// barWidth is mapMode sensitive and determines width in points
		if (barWidth <= 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
		}
		barWidth = recMapMode.mapModeToDotWidth(barWidth);

		//alignment is a predefined value or integer offset in mapMode units
		if(alignmentMode != POSPrinterConst.PTR_BC_LEFT && alignmentMode != POSPrinterConst.PTR_BC_CENTER && alignmentMode != POSPrinterConst.PTR_BC_RIGHT){
			// The predefined JavaPOS alignment constants are negative, so any other negative value
			// is rejected and a non-negative value is taken as a left offset in map-mode units,
			// converted to dots.
			if (alignmentMode < 0) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the alignment parameter is not valid.");
			}
			alignmentMode = recMapMode.mapModeToDotWidth(alignmentMode);
		}
		//TODO add suport to compare barcode len against lineWidth

		List<byte[]> outDataList = cmd.barCodeCommand(data, codeType,
				barHeight, barWidth, alignmentMode, textPosition); 
		// Data, symbology and text position go to cmd unchecked; the resulting byte arrays follow
		// the same routing as every other output method.
		if (transactionOutputQueue != null) { 
			transactionOutputQueue.add(outDataList);
		} else {
			if(asyncMode) addAsyncOutput(outDataList);
			else  outputData(outDataList);
		}
	}

	@Override
	public void printBitmap(int station, String fileName, int width, int alignment) throws JposException {
		//check station parameter 
		if (station != POSPrinterConst.PTR_S_RECEIPT) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
		}
		sendSyncCheck();
		Image img;
		// PTR_BM_ASIS passes through unconverted so cmd can use the image's own size; any other
		// negative width is rejected, and a non-negative one is converted from map-mode units to
		// dots.
		if(width != POSPrinterConst.PTR_BM_ASIS) {
			if (width < 0) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
			} else {
				width = recMapMode.mapModeToDotWidth(width);
			}
		}
		//alignment is a predefined value or integer offset in mapMode units
		if(alignment != POSPrinterConst.PTR_BM_LEFT && alignment != POSPrinterConst.PTR_BM_CENTER && alignment != POSPrinterConst.PTR_BM_RIGHT){
			// Same alignment rule as printBarCode, but with the bitmap constants: named values
			// pass through, other non-negative values are offsets converted to dots.
			if (alignment < 0) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the alignment parameter is not valid.");
			}
			alignment = recMapMode.mapModeToDotWidth(alignment);
		}

		try {
			// A case-insensitive .bmp suffix selects BMPImageProcessor; any other name is loaded
			// through ImageIcon.
			if (fileName.toLowerCase().endsWith(".bmp")) {
				img = BMPImageProcessor.getImageFromBMPFile(fileName);
			} else {
				img = new ImageIcon(fileName).getImage();
			}

		} catch (Exception e) {
			// Any exception while loading, including a null fileName failing on toLowerCase, is
			// reported as JPOS_E_NOEXIST.
			throw new JposException(JposConst.JPOS_E_NOEXIST); 
		}

		List<byte[]> outDataList;
		// Bitmap rotation comes from cmd; only normal and 180 degrees are printable, and any other
		// rotation state fails the request.
		if (cmd.getRotateBitmap() == POSPrinterConst.PTR_RP_ROTATE180){
			outDataList = cmd.bitmapCommand(img, width, alignment, POSPrinterConst.PTR_RP_ROTATE180);
		} else if (cmd.getRotateBitmap() == POSPrinterConst.PTR_RP_NORMAL){
			outDataList = cmd.bitmapCommand(img, width, alignment, POSPrinterConst.PTR_RP_NORMAL);
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

		if (transactionOutputQueue != null) { 
			transactionOutputQueue.add(outDataList);
		} else {
			if(asyncMode) addAsyncOutput(outDataList);
			else  outputData(outDataList);
		}
		
	}

	@Override
	public void printImmediate(int station, String data) throws JposException {
		// printImmediate skips sendSyncCheck's busy test and ignores both asyncMode and any open
		// transaction, writing straight through outputData; it still refuses output when the
		// cached cover or paper status reports a problem.
		verifyDeviceEnabledState();
		//check station parameter 
		if (station != POSPrinterConst.PTR_S_RECEIPT) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
		}
		if (cachedStatus[0].coverOpen==true) { //printer cover is open
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
		}
		if (cachedStatus[0].receiptPaperEmpty==true) { //no paper
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
		}
 		// The same escape-sequence parser as printNormal, with the third argument false so bytes
 		// are produced for printing.
 		List<byte[]> datas = cmd.parseEscapeSequences(0, data, false);
 		outputData(datas);
	}

	@Override
	public void directIO(int command, int[] data, Object dataObject)
			throws JposException {
		// Only the pass-through command is handled: a byte[] payload is sent as-is, without escape
		// parsing, and follows the transaction, async or synchronous routing; the int array is not
		// used.
		if (command == EscConst.PTR_DI_PENETRATE) {
			if (dataObject instanceof byte[]) {
				List<byte[]> datas = new ArrayList<byte[]>();
				datas.add((byte[])dataObject);
				if (transactionOutputQueue != null) {
					transactionOutputQueue.add(datas);
				} else {
					if (asyncMode)
						addAsyncOutput(datas);
					else 
						outputData(datas);
					}
				} else {
					// Any payload that is not a byte array, including null, is rejected.
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"The object type must be byte[]!");
				}
		} else {
			// Any other command code is refused.
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Command err!");
		}
	}

	@Override
	public void printNormal(int station, String data) throws JposException {
		//check station parameter 
		if (station != POSPrinterConst.PTR_S_RECEIPT) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
		}
		// Checks happen before parsing, so a busy device in synchronous mode fails before the data
		// is read.
		sendSyncCheck();

		// The parser turns the text and any escape sequences into byte arrays; parse errors come
		// from cmd.
		List<byte[]> outDataList = cmd.parseEscapeSequences(0, data, false); 
		if (transactionOutputQueue != null) { 
			transactionOutputQueue.add(outDataList);
		} else {
			if(asyncMode) addAsyncOutput(outDataList);
			else  outputData(outDataList);
		}
	}

	@Override
	public void printTwoNormal(int station, String firstData, String secondData) throws JposException {
		// Refused because the two-station form needs a second station.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
	}

	@Override
	public void rotatePrint(int station, int rotation) throws JposException {
		verifyDeviceEnabledState();
		// only receipt station is supported
		if (station != POSPrinterConst.PTR_S_RECEIPT) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
		}	
		// The rotation value is validated by cmd, not here; clearOutput later resets it to normal.
		cmd.setRotatePrint(rotation);
	}

	@Override
	public void setBitmap(int bitmapNumber, int station, String fileName, int width,
			int alignment) throws JposException {
		verifyDeviceEnabledState();
		//only receipt station is supported
		if(station != POSPrinterConst.PTR_S_RECEIPT){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
		}
		// getCapRecBitmap always returns true here, so the else branch is the path taken.
		if(!getCapRecBitmap()){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
		} else {
			// Width is converted to dots unless it is PTR_BM_ASIS; unlike printBitmap, alignment
			// is passed to cmd without conversion or checking.
			if (width != POSPrinterConst.PTR_BM_ASIS) {
				cmd.setBitmap(bitmapNumber, fileName, recMapMode.mapModeToDotWidth(width), alignment);
			} else {
				cmd.setBitmap(bitmapNumber, fileName, width, alignment);
			}
		}
	}

	@Override
	public void setLogo(int location, String data) throws JposException {
		verifyDeviceEnabledState();
		//only top and bottom values are allowed accepted
		if(location != POSPrinterConst.PTR_L_TOP && location != POSPrinterConst.PTR_L_BOTTOM){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified logo location is invalid.");
		}
		cmd.setLogo(location, data);
	}

	@Override
	public void transactionPrint(int station, int control) throws JposException {
		// sendSyncCheck runs before the station check, so on a busy synchronous device the busy
		// error wins over a bad station.
		sendSyncCheck();
		//only default receipt station is supported 	
		if(station != POSPrinterConst.PTR_S_RECEIPT){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this request is not supported this print station.");
		}
		if (!asyncMode && getState() != JposConst.JPOS_S_IDLE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy processing asynchronous output.");
		} 

		//control is either transaction start or stop
		if (control == POSPrinterConst.PTR_TP_TRANSACTION) {
			// Starting a transaction always replaces the buffer, so data from a transaction that
			// was not ended is discarded.
			transactionOutputQueue = new ArrayList<List<byte[]>>();
		} else {
			// Any control value other than PTR_TP_TRANSACTION is treated as ending the
			// transaction, and ending one that was never started fails.
			if (transactionOutputQueue == null) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because a transaction is not in progress.");
			}	
			// do actual printing (flush output queue)
			ArrayList<byte[]> datas = new ArrayList<byte[]>();
			// Buffered lists are joined in call order into one output job; for example a
			// printNormal producing [A] followed by a cutPaper producing [C] is sent as [A, C].
			while (!transactionOutputQueue.isEmpty()) { 
				datas.addAll(transactionOutputQueue.remove(0));
			}
			if(asyncMode)	addAsyncOutput(datas);
			else outputData(datas);

			// Cleared after sending so later output methods go straight to the device again; if
			// the send throws, the buffer is kept.
			transactionOutputQueue = null;
		}
	}

	@Override
	public void validateData(int station, String data) throws JposException {
		verifyDeviceEnabledState();
		//only receipt station is supported
		if(station != POSPrinterConst.PTR_S_RECEIPT){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
		}
		//in synchronous mode the device must not be busy
		if (!asyncMode && getState() != JposConst.JPOS_S_IDLE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy processing asynchronous output.");
		} 
		//parse the string and throw parsing errors (normally - cover open etc. errors are handled elsewhere
			cmd.parseEscapeSequences(0, data, true);
	
	}
}
