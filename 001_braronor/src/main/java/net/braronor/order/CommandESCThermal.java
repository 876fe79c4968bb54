/*
 * Builds ESC/POS-style byte commands for a thermal receipt printer, layered over CommandESC:
 * printer setup, linear and two-dimensional barcodes, paper cuts, character scaling, paper feeds
 * and raster bitmaps. Each builder returns either one byte array or a list of arrays, one command
 * or data block per entry. barCodeCommand and bitmapCommand both call initializeCommand, so
 * barcode and bitmap jobs start with the same setup commands. Font-dependent limits such as the
 * dot line width come from the inherited m_printerFont, and the cut capabilities come from the
 * JposEntry given at construction. Feed distances are converted to dots through the
 * MapModeConversion passed in, and the QR and PDF417 paths keep the last stored symbol data in
 * instance fields shared across calls on one instance.
 */
package net.braronor.order;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

import net.braronor.tools.MapModeConversion;

/**
 * Thermal-printer command builder that adds cut capability flags, pending character-scale bytes
 * and the last stored two-dimensional symbol data to what CommandESC provides.
 */
public class CommandESCThermal extends CommandESC {
    /**
     * Cut capabilities from the configuration entry; paperCutCommand only tests whether both are
     * false, and in that case every cutting branch uses one alternative mode byte.
     */
    private boolean m_capRecFullCut = false;
    private boolean m_capRecPartialCut = false;
    /**
     * Scale factors stored as the factor minus one, in the range 0 to 7, by multipleHeightSetting
     * and multipleWidthSetting; a requested factor of 1 is stored as 0.
     */
    private byte m_multipleHeightCommand = 0x00;
    private byte m_multipleWidthCommand = 0x00;
    /**
     * Data string of the last QR code whose store commands were built; barCodeCommand compares
     * against it and leaves out the store step for identical data.
     */
    private String m_QRcode = "";
    /**
     * Data string of the last PDF417 symbol whose store commands were built, used the same way as
     * m_QRcode.
     */
    private String m_PDF417 = "";

    /**
     * Converts caller units to printer dots for feedUnitsCommand; set once by the constructor.
     */
    private MapModeConversion m_mapMode;

    /**
     * Reads the cut capabilities from the entry properties "partialCut" and "fullCut". Both must
     * hold Boolean values: a null makes the unboxing throw NullPointerException and any other type
     * makes the cast throw ClassCastException, so construction fails instead of defaulting.
     */
    public CommandESCThermal(PrinterFont printerFont, MapModeConversion mapMode, JposEntry entry) {
        super(printerFont, entry);

        m_mapMode = mapMode;
        m_capRecPartialCut = (boolean)entry.getPropertyValue("partialCut");
        m_capRecFullCut = (boolean)entry.getPropertyValue("fullCut");
    }

    /**
     * Returns a new list with one command per entry: the character table from m_printerFont, the
     * font selection only when the font reports capFontB, then right-side character spacing,
     * followed by the remaining setup entries. barCodeCommand and bitmapCommand both build on this
     * list, so changing its order changes every barcode and bitmap job.
     */
    @Override
    public List<byte[]> initializeCommand() {
        byte[] initCommand = {};
        ArrayList<byte[]> outDataList = new ArrayList<byte[]>();

        // Set character set
        initCommand = new byte[] {0x1B, 0x74, m_printerFont.getCharacterSetByteCommand()};
        outDataList.add(initCommand);

        // select font
        if (true == m_printerFont.getCapFontB()) {
            // Left out entirely when capFontB is false, so the list is one entry shorter in that
            // case and later entries shift by one position.
            initCommand = new byte[] {0x1B, 0x4D, m_printerFont.getFontSelect()};
            outDataList.add(initCommand);
        }

        // set right side character space
        initCommand = new byte[] {0x1B, 0x20, m_printerFont.getRightSideCharacterSpacing()};
        outDataList.add(initCommand);

        if (24 == m_printerFont.getDotLineSpacing()) {
            initCommand = new byte[] {};
        } else {
            initCommand = new byte[] {};
        }
        outDataList.add(initCommand);

        initCommand = new byte[] {};
        outDataList.add(initCommand);

        initCommand = new byte[] {};
        outDataList.add(initCommand);

        initCommand = new byte[] {};
        outDataList.add(initCommand);

        initCommand = new byte[] {};
        outDataList.add(initCommand);

        initCommand = new byte[]{};
        outDataList.add(initCommand);

        return outDataList;
    }

    /**
     * Validates a barcode request and returns the commands to print it. The first switch rejects
     * unsupported symbologies before any text encoding. Text placement, height, width and
     * alignment are checked next, and a per-symbology switch checks the data, strips or escapes it
     * and picks a module width type. The list then gets a rotation entry, the initializeCommand
     * setup, an alignment command and either the two-dimensional store-and-print sequence or the
     * linear HRI, width, height, type and data sequence. Any broken rule throws JposException with
     * JPOS_E_ILLEGAL, and no list is returned.
     */
    @Override
    public List<byte[]> barCodeCommand(String barcodeData, int codeType, int barHeight, int barWidth, int alignmentMode, int textPlace) throws JposException {
        // Symbology gate, run before getCharacterCodeBytes so an unsupported type fails without
        // encoding the data.
        switch (codeType) {
            case POSPrinterConst.PTR_BCS_UPCA:
            case POSPrinterConst.PTR_BCS_UPCE:
            case POSPrinterConst.PTR_BCS_JAN8:
            case POSPrinterConst.PTR_BCS_JAN13:
            case POSPrinterConst.PTR_BCS_ITF:
            case POSPrinterConst.PTR_BCS_Codabar:
            case POSPrinterConst.PTR_BCS_Code39:
            case POSPrinterConst.PTR_BCS_Code93:
            case POSPrinterConst.PTR_BCS_Code128:
            case POSPrinterConst.PTR_BCS_Code128_Parsed:
            case POSPrinterConst.PTR_BCS_PDF417:
            case POSPrinterConst.PTR_BCS_QRCODE:
                break;

            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified symbology is not supported.");
        }

        // Every later length and range check runs on these encoded bytes, not on the characters of
        // the String.
        byte[] barcodeDataBytes = getCharacterCodeBytes(barcodeData);

        // Defaults for the linear path; every linear case below sets both barTypeCMD and
        // barWidthType, and the two-dimensional cases do not send them.
        byte barTypeCMD = 65;
        byte barWidthType = 2;
        ArrayList<byte[]> outDataList = new ArrayList<byte[]>();
        byte textPlacePar;
        // QR defaults, replaced only when the data starts with an ESC header carrying its own dot
        // unit and error level.
        byte qrCodeDotUnit = 0x03;
        byte qrCodeErrorLevel = 0x30;
        // PDF417 defaults, replaced only when the data starts with an ESC header; the plain-data
        // branch sets the same values again.
        byte PDFcolumns = 0;
        byte PDFrows = 0;
        byte PDFwidth = 3;
        byte PDFheight = 3;
        byte PDFlevel1 = 0x30;
        byte PDFlevel2 = 0x30;
        byte PDFoptions = 0;

        // Maps the text placement to the character sent with the HRI position command: none gives
        // '0' (0x30), above '1', below '2', and both 3 and 51 give '3'; any other value throws.
        switch (textPlace) {

            case POSPrinterConst.PTR_BC_TEXT_NONE:
                textPlacePar = 0x30;
                break;

            case POSPrinterConst.PTR_BC_TEXT_ABOVE:
                textPlacePar = 49;
                break;

            case POSPrinterConst.PTR_BC_TEXT_BELOW:
                textPlacePar = 50;
                break;

            case 3:
            case 51:
                textPlacePar = 51;
                break;

            default: throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified text placement is not supported.");
        }

        // Height must fit the single height byte of the linear height command, 1 to 255; this is
        // checked for every symbology, although the QR and PDF417 paths do not send it.
        if (1 > barHeight || 255 < barHeight) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified height is not supported.");

        // Width is a dot count that must fit the current line width from m_printerFont; it is also
        // the value the width-type thresholds below compare against.
        if (1 > barWidth || barWidth > m_printerFont.getLineWidthDot()) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified width is not supported.");

        // Rejects a request when the line width minus alignmentMode minus barWidth is negative;
        // alignmentMode is subtracted as a plain number here, whether it is a dot offset or an
        // alignment constant.
        if (0 > m_printerFont.getLineWidthDot() - alignmentMode - barWidth) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified alignment is not supported.");
        // Per-symbology data checks. Fixed-length types check the data length and digits and
        // choose barWidthType from fixed dot thresholds. Codabar, ITF, Code39 and Code93 build a
        // module count from the data and scale their thresholds with it. QR and PDF417 parse an
        // optional ESC-led parameter header instead.
        switch (codeType) {

            case POSPrinterConst.PTR_BCS_UPCA:
                // UPC-A accepts 11 or 12 bytes, all ASCII digits 48 to 57.
                if (11 == barcodeDataBytes.length || 12 == barcodeDataBytes.length) {

                    barTypeCMD = 65;
                    for (int i = 0; i < barcodeDataBytes.length; i++) {
                        if (barcodeDataBytes[i] < 48 || barcodeDataBytes[i] > 57) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-A barcodes require all data digits to be between '0' and '9'.");
                    }
                    // The width type grows with the requested width: below 285 dots gives 2, 285
                    // to 379 gives 3, and 380 or more gives 4.
                    if(barWidth < 285) {
                        barWidthType = 2;
                    } else if(barWidth < 380) {
                        barWidthType = 3;
                    } else {
                        barWidthType = 4;
                    }
                }
                else throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-A barcodes require 11 or 12 data digits to be specified.");
                break;

            case POSPrinterConst.PTR_BCS_UPCE:
                // UPC-E uses the same 11-or-12-digit rule as UPC-A, with its own type byte and
                // smaller thresholds of 153 and 204 dots.
                if (11 == barcodeDataBytes.length || 12 == barcodeDataBytes.length) {

                    barTypeCMD = 66;
                    for (int i = 0; i < barcodeDataBytes.length; i++) {
                        if (barcodeDataBytes[i] < 48 || barcodeDataBytes[i] > 57) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-E barcodes require all data digits to be between '0' and '9'.");
                    }
                    if(barWidth < 153) {
                        barWidthType = 2;
                    } else if(barWidth < 204) {
                        barWidthType = 3;
                    } else {
                        barWidthType = 4;
                    }
                }
                else throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-E barcodes require 11 or 12 data digits to be specified.");
                break;

            case POSPrinterConst.PTR_BCS_JAN8:
                // JAN8 takes 7 or 8 digits, and thresholds of 201 and 268 dots split the width
                // types.
                if (7 == barcodeDataBytes.length || 8 == barcodeDataBytes.length) {

                    barTypeCMD = 68;
                    for (int i = 0; i < barcodeDataBytes.length; i++) {
                        if (barcodeDataBytes[i] < 48 || barcodeDataBytes[i] > 57) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN8 barcodes require all data digits to be between '0' and '9'.");
                    }
                    if(barWidth < 201) {
                        barWidthType = 2;
                    } else if(barWidth < 268) {
                        barWidthType = 3;
                    } else {
                        barWidthType = 4;
                    }
                }
                else throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN8 barcodes require 7 or 8 data digits to be specified.");
                break;

            case POSPrinterConst.PTR_BCS_JAN13:
                // JAN13 takes 12 or 13 digits and shares the UPC-A thresholds of 285 and 380 dots.
                if (12 == barcodeDataBytes.length || 13 == barcodeDataBytes.length) {

                    barTypeCMD = 67;
                    for (int i = 0; i < barcodeDataBytes.length; i++) {
                        if (barcodeDataBytes[i] < 48 || barcodeDataBytes[i] > 57) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN13 barcodes require all data digits to be between '0' and '9'.");
                    }
                    if(barWidth < 285) {
                        barWidthType = 2;
                    } else if(barWidth < 380) {
                        barWidthType = 3;
                    } else {
                        barWidthType = 4;
                    }
                }
                else throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN13 barcodes require 12 or 13 data digits to be specified.");
                break;

            case POSPrinterConst.PTR_BCS_Code128:
            case POSPrinterConst.PTR_BCS_Code128_Parsed:
                // The Code128 length is checked before escaping; escaping can only lengthen the
                // data, so a second limit is applied after it.
                if (1 <= barcodeDataBytes.length && 255 >= barcodeDataBytes.length) {

                    barTypeCMD = 73;
                    barWidthType = 2;
                    // Null during the first pass, which only counts; it is then allocated to the
                    // counted length, and the second pass writes the same bytes into it.
                    byte[] checkedBarData = null;
                    int tempWriteIndex = 0;
                    // first pass counts the escaped length, second pass fills the buffer
                    for (int i = 0; i < 2; i++) {

                        // The shift state restarts for each pass, so both passes walk the input
                        // identically and the counted size equals the number of bytes written.
                        boolean isShift = false;
                        for (int j = 0; j < barcodeDataBytes.length; j++) {

                            byte tempBarData = barcodeDataBytes[j];
                            if (false == isShift) {
                                // A '{' (123) is not written on its own; it marks the next byte,
                                // which is then written as '{' plus that byte, so "{A" stays "{A"
                                // and "{{" stays "{{". A '{' as the last byte is dropped.
                                if (123 == tempBarData) {
                                    isShift = true;
                                    continue;
                                } else if (0 > tempBarData || 127 < tempBarData) {
                                    // Bytes 128 to 255 are negative as Java bytes and are rejected
                                    // here with no message text.
                                    throw new JposException(JposConst.JPOS_E_ILLEGAL);
                                } else if (0 <= tempBarData && 31 >= tempBarData) {
                                    // Control bytes 0 to 31 become two bytes, '%' followed by the
                                    // byte plus 0x40, so carriage return 0x0D becomes "%M".
                                    if (null != checkedBarData) {
                                        checkedBarData[tempWriteIndex] = 0x25;
                                    }
                                    tempWriteIndex++;
                                    tempBarData += 0x40;
                                } else if (37 == tempBarData) {
                                    if (null != checkedBarData) {
                                        checkedBarData[tempWriteIndex] = 0x25;
                                    }
                                    tempWriteIndex++;
                                    // A literal '%' (37) is written as "%0", so it cannot be read
                                    // as the escape prefix.
                                    tempBarData = 0x30;
                                } else if (0x7F == tempBarData) {
                                    if (null != checkedBarData) {
                                        checkedBarData[tempWriteIndex] = 0x25;
                                    }
                                    tempWriteIndex++;
                                    // DEL (0x7F) is written as "%5".
                                    tempBarData = 0x35;
                                }
                            } else {
                                // Second byte of a '{' pair: the '{' is written first, and the
                                // byte itself follows below unchanged and without the range check.
                                if (null != checkedBarData) {
                                    checkedBarData[tempWriteIndex] = 0x7B;
                                }
                                tempWriteIndex++;
                                isShift = false;
                            }
                            // Only the second pass writes; the first pass still advances
                            // tempWriteIndex, so the count matches what will be written.
                            if (null != checkedBarData) {
                                checkedBarData[tempWriteIndex] = tempBarData;
                            }
                            tempWriteIndex++;
                        }
                        // After the counting pass, exactly tempWriteIndex bytes are allocated and
                        // the write position restarts; on the second pass the buffer is non-null
                        // and this step is skipped.
                        if (null == checkedBarData) {
                            checkedBarData = new byte[tempWriteIndex];
                            tempWriteIndex = 0;
                        }
                    }
                    // From here the escaped bytes replace the input; for example "A%" (2 bytes)
                    // becomes "A%0" (3 bytes).
                    barcodeDataBytes = checkedBarData;
                    // the escaped data has to fit the one-byte length as well
                    if (255 < barcodeDataBytes.length) throw new JposException(JposConst.JPOS_E_ILLEGAL);
                } else {
                    // Reached for empty data or for more than 255 bytes before escaping.
                    throw new JposException(JposConst.JPOS_E_ILLEGAL);
                }
                break;

            case POSPrinterConst.PTR_BCS_Codabar:
                // Codabar accepts 1 to 255 bytes of digits, A to D, a to d and the characters $ -
                // + . / :.
                if (1 <= barcodeDataBytes.length && 255 >= barcodeDataBytes.length) {

                    barTypeCMD = 71;
                    // Each character adds module counts: digits, '$' and '-' add 6 narrow and 2
                    // wide, while the letters A to D in either case and '+', '.', '/', ':' add 5
                    // narrow and 3 wide.
                    int unitCount = 0;
                    int wideCount = 0;
                    for (int i = 0; i < barcodeDataBytes.length; i++) {
                        if ((barcodeDataBytes[i] >= 48 && barcodeDataBytes[i] <= 57)) {
                            unitCount += 6;
                            wideCount += 2;
                        } else if ((barcodeDataBytes[i] >= 65 && barcodeDataBytes[i] <= 68)) {
                            unitCount += 5;
                            wideCount += 3;
                        }
                        else if ((barcodeDataBytes[i] >= 97 && barcodeDataBytes[i] <= 100)) {
                            // Lower-case a to d are counted exactly like upper-case A to D.
                            unitCount += 5;
                            wideCount += 3;
                        }
                        else {

                            // Any byte outside the listed punctuation throws, so the counts cover
                            // every byte of the data.
                            switch (barcodeDataBytes[i]) {
                                case 0x24: //'$'
                                case 0x2D: //'-'
                                    unitCount += 6;
                                    wideCount += 2;
                                    break;

                                case 0x2B: //'+'
                                case 0x2E: //'.'
                                case 0x2f: //'/'
                                case 0x3a: //':'
                                    unitCount += 5;
                                    wideCount += 3;
                                    break;

                                default:
                                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because CodeBar-A barcodes do not support 1 or more of the specified data digits.");

                            }
                        }
                    }
                    // One narrow unit is removed from the total before the thresholds are
                    // computed.
                    unitCount--;

                    // Example "A123B": narrow units 5+6+6+6+5 = 28, minus 1 gives 27, and wides
                    // 3+2+2+2+3 = 12. The thresholds evaluate to 114, 126, 153, 177, 189, 204, 228
                    // and 252, so widths below 153 choose 2, 153 to 203 choose 3, and 204 or more
                    // choose 4.
                    if(barWidth < unitCount * 2 + wideCount * 5) {
                        barWidthType = 2;
                    } else if(barWidth < unitCount * 2 + wideCount * 6) {
                        barWidthType = 2;
                    } else if(barWidth < unitCount * 3 + wideCount * 6) {
                        barWidthType = 2;
                    } else if(barWidth < unitCount * 3 + wideCount * 8) {
                        barWidthType = 3;
                    } else if(barWidth < unitCount * 3 + wideCount * 9) {
                        barWidthType = 3;
                    } else if(barWidth < unitCount * 4 + wideCount * 8) {
                        barWidthType = 3;
                    } else if(barWidth < unitCount * 4 + wideCount * 10) {
                        barWidthType = 4;
                    } else if(barWidth < unitCount * 4 + wideCount * 12) {
                        barWidthType = 4;
                    } else {
                        barWidthType = 4;
                    }
                } else throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because CodeBar-A barcodes require between 1 and 255 data digits to be specified.");
                break;


            case POSPrinterConst.PTR_BCS_ITF:
                // ITF accepts 1 to 255 bytes, all ASCII digits.
                if (1 <= barcodeDataBytes.length && 255 >= barcodeDataBytes.length) {

                    barTypeCMD = 70;
                    // Starts at 4 narrow units, and each digit adds 3 narrow and 2 wide.
                    int unit = 4;
                    int wide = 0;
                    for (int i = 0; i < barcodeDataBytes.length; i++) {
                        if (barcodeDataBytes[i] < 48 || barcodeDataBytes[i] > 57) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because ITF barcodes require all data digits to be between '0' and '9'.");
                        unit += 3;
                        wide += 2;
                    }
                    // An odd digit count is padded in the count by one more digit's worth of
                    // modules, because the symbology encodes digits in pairs.
                    if (0 != barcodeDataBytes.length % 2) {

                        unit += 3;
                        wide += 2;
                    }

                    // The trailer adds 2 narrow and 1 wide. Example "1234": 4 + 12 + 2 = 18 units
                    // and 8 + 1 = 9 wides give thresholds 81, 90, 135, 144, 162, 180, 216 and 243.
                    // Widths below 135 choose 2, 135 to 143 choose 3, 144 to 215 choose 4, and 216
                    // or more choose 6.
                    unit += 2;
                    wide += 1;
                    // decide the ITF barWidthType
                    if(barWidth < unit*2 + wide*5) {
                        barWidthType = 2;
                    } else if(barWidth < unit*2 + wide*6) {
                        barWidthType = 2;
                    } else if(barWidth < unit*3 + wide*9) {
                        barWidthType = 2;
                    } else if(barWidth < unit*4 + wide*8) {
                        barWidthType = 3;
                    } else if(barWidth < unit*4 + wide*10) {
                        barWidthType = 4;
                    } else if(barWidth < unit*4 + wide*12) {
                        barWidthType = 4;
                    } else if(barWidth < unit*6 + wide*12) {
                        barWidthType = 4;
                    } else if(barWidth < unit*6 + wide*15) {
                        barWidthType = 6;
                    } else {
                        barWidthType = 6;
                    }
                } else throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because ITF barcodes require between 1 and 255 data digits to be specified.");
                break;

            case POSPrinterConst.PTR_BCS_Code39:
                // Code39 accepts 1 to 255 bytes of digits, upper-case letters, space and $ % + - .
                // /; lower-case letters throw.
                if (1 <= barcodeDataBytes.length && 255 >= barcodeDataBytes.length) {

                    barTypeCMD = 69;
                    // The start values count the start character as 7 narrow and 3 wide. Example
                    // "AB": 7 + 14 + 6 = 27 units and 3 + 6 + 3 = 12 wides give thresholds 114,
                    // 126, 153, 177, 189, 204, 228 and 252, so widths below 153 choose 2, 153 to
                    // 203 choose 3, and 204 or more choose 4.
                    int unit = 7;
                    int wide = 3;
                    for (int i = 0; i < barcodeDataBytes.length; i++) {

                        // Digits and upper-case letters add the same 7 narrow and 3 wide as the
                        // allowed punctuation.
                        if ((barcodeDataBytes[i] >= 48 && barcodeDataBytes[i] <= 57) || (barcodeDataBytes[i] >= 65 && barcodeDataBytes[i] <= 90)) {
                            unit += 7;
                            wide += 3;
                        } else
                            switch (barcodeDataBytes[i]){
                                case 0x20: //' '
                                case 0x24: //'$'
                                case 0x25: //'%'
                                case 0x2B: //'+'
                                case 0x2D: //'-'
                                case 0x2E: //'.'
                                case 0x2F: //'/'
                                    unit += 7;
                                    wide += 3;
                                    break;
                            default:
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because Code39 barcodes do not support 1 or more of the specified data digits.");
                        }
                    }
                    // the rest of the bar code
                    unit += 6;
                    wide += 3;
                    // decide the Code39 barWidthType
                    if(barWidth < unit*2 + wide*5) {
                        barWidthType = 2;
                    } else if(barWidth < unit*2 + wide*6) {
                        barWidthType = 2;
                    } else if(barWidth < unit*3 + wide*6) {
                        barWidthType = 2;
                    } else if(barWidth < unit*3 + wide*8) {
                        barWidthType = 3;
                    } else if(barWidth < unit*3 + wide*9) {
                        barWidthType = 3;
                    } else if(barWidth < unit*4 + wide*8) {
                        barWidthType = 3;
                    } else if(barWidth < unit*4 + wide*10) {
                        barWidthType = 4;
                    } else if(barWidth < unit*4 + wide*12) {
                        barWidthType = 4;
                    } else {
                        barWidthType = 4;
                    }
                } else throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because Code39 barcodes require between 1 and 255 data digits to be specified.");
                break;


            case POSPrinterConst.PTR_BCS_Code93:
                // Code93 accepts 1 to 255 bytes, each 0 to 127; the data is copied unchanged
                // through the same count-then-fill two-pass layout as Code128.
                if (1 <= barcodeDataBytes.length && 255 >= barcodeDataBytes.length) {

                    barTypeCMD = 72;
                    byte[] checkedBarData = null;
                    int tempWriteIndex = 0;
                    // The module count starts at 9 and gains 9 per character, plus another 9 for
                    // characters outside space, $, %, +, -, ., /, digits and upper-case letters;
                    // the trailer steps add 28. Example "AB": 9 + 18 + 28 = 55, so widths below
                    // 165 choose 2, 165 to 219 choose 3, and 220 or more choose 4. For "ab" the
                    // count is 9 + 36 + 28 = 73.
                    int unit = 9;
                    for (int i = 0; i < 2; i++) {

                        for (int j = 0; j < barcodeDataBytes.length; j++) {

                            byte tempBarData = barcodeDataBytes[j];
                            if (0 > tempBarData || 127 < tempBarData) throw new JposException(JposConst.JPOS_E_ILLEGAL);
                            // Units are counted only on the first pass, so the second, copying
                            // pass does not add them twice.
                            if (0 == i) {
                                unit += 9;
                            }
                            // characters outside the basic set need an extra shift character
                            if (0x20 != tempBarData && (0x24 > tempBarData || 0x25 < tempBarData)
                                    && 0x2B != tempBarData && (0x2D > tempBarData || 0x2F < tempBarData)
                                    && (48 > tempBarData || 57 < tempBarData)
                                    && (65 > tempBarData || 90 < tempBarData) && 0 == i) {
                                unit += 9;
                            }
                            if (null != checkedBarData) {
                                checkedBarData[tempWriteIndex] = tempBarData;
                            }
                            tempWriteIndex++;
                        }
                        if (null == checkedBarData) {
                            checkedBarData = new byte[tempWriteIndex];
                            tempWriteIndex = 0;
                        }
                    }
                    // the rest of the bar code
                    unit += 9;
                    unit += 9;
                    unit += 10;
                    // The copied array holds the same bytes as the input.
                    barcodeDataBytes = checkedBarData;
                    // decide the Code93 barWidthType
                    if(barWidth < unit*3) {
                        barWidthType = 2;
                    } else if(barWidth < unit*4) {
                        barWidthType = 3;
                    } else {
                        barWidthType = 4;
                    }

                } else throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because Code93 barcodes require between 1 and 255 data digits to be specified.");
                break;

            case POSPrinterConst.PTR_BCS_QRCODE:
                // QR accepts 4 to 2713 encoded bytes at this point; the upper bound leaves room
                // for a 3-byte header, and the plain branch narrows it to 2710.
                if (4 <= barcodeDataBytes.length && 2713 >= barcodeDataBytes.length) {

                    // A leading ESC means bytes 1 and 2 hold the dot unit and the error level, and
                    // the data starts at byte 3.
                    if (0x1B == barcodeDataBytes[0]) {
                        // ESC, dot unit and error level precede the data
                        if (7 > barcodeDataBytes.length) throw new JposException(JposConst.JPOS_E_ILLEGAL, "QRCode length error !");
                        // The dot unit must be 1 to 16.
                        if (1 > barcodeDataBytes[1] || 16 < barcodeDataBytes[1]) throw new JposException(JposConst.JPOS_E_ILLEGAL, "QRCode dot unit error !");
                        // The error level must be ASCII '0' to '3' (48 to 51).
                        if (48 > barcodeDataBytes[2] || 51 < barcodeDataBytes[2]) throw new JposException(JposConst.JPOS_E_ILLEGAL, "QRCode error level error !");
                        // At least 4 data bytes remain after the 3-byte header, because the total
                        // was checked to be 7 or more.
                        byte[] checkedBarData = new byte[barcodeDataBytes.length - 3];
                        for (int i = 3; i < barcodeDataBytes.length; i++) {
                            // Every data byte must be 32 or greater; bytes 128 to 255 are negative
                            // as Java bytes and fail this test as well.
                            if (32 > barcodeDataBytes[i]) throw new JposException(JposConst.JPOS_E_ILLEGAL, "QRCode data error !");
                            checkedBarData[i - 3] = barcodeDataBytes[i];
                        }
                        qrCodeDotUnit = barcodeDataBytes[1];
                        qrCodeErrorLevel = barcodeDataBytes[2];
                        barcodeDataBytes = checkedBarData;
                    } else {
                        // Without a header, the data alone must be 4 to 2710 bytes, and the
                        // default dot unit and error level apply.
                        if (2710 < barcodeDataBytes.length) throw new JposException(JposConst.JPOS_E_ILLEGAL, "QRCode length error !");
                        for (int i = 0; i < barcodeDataBytes.length; i++) {
                            if (32 > barcodeDataBytes[i]) throw new JposException(JposConst.JPOS_E_ILLEGAL, "QRCode data error !");
                        }
                        qrCodeDotUnit = 0x03;
                        qrCodeErrorLevel = 0x30;
                    }

                } else throw new JposException(JposConst.JPOS_E_ILLEGAL, "QRCode length error !");
                break;
            case POSPrinterConst.PTR_BCS_PDF417:
                // Read position in the data. The post-increment in the test below moves it past
                // the ESC only when the data is non-empty, and only the header branch uses it.
                int barcodeDataBytesCount = 0;
                // a leading ESC means the symbol parameters precede the data
                if (0 < barcodeDataBytes.length && 0x1B == barcodeDataBytes[barcodeDataBytesCount++]) {
                    // With a header, the whole array must be 12 to 2718 bytes. The header is 8
                    // bytes (ESC, columns, rows, width, height, level type, level value, options),
                    // so 4 to 2710 data bytes remain, the same limits as the plain branch.
                    if (12 > barcodeDataBytes.length || 2718 < barcodeDataBytes.length) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 length error !");
                    // Columns must be 0 to 30; a byte of 128 or more reads as negative and is
                    // rejected.
                    PDFcolumns = barcodeDataBytes[barcodeDataBytesCount++];
                    if (0 > PDFcolumns || 30 < PDFcolumns) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 PDFcolumns error !");
                    PDFrows = barcodeDataBytes[barcodeDataBytesCount++];
                    // Rows must be 0 or 3 to 9.
                    if ((3 > PDFrows || 9 < PDFrows) && 0 != PDFrows) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 PDFrows error !");
                    // Module width and height must each be 2 to 8.
                    PDFwidth = barcodeDataBytes[barcodeDataBytesCount++];
                    if (2 > PDFwidth || 8 < PDFwidth) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 PDFwidth error !");
                    PDFheight = barcodeDataBytes[barcodeDataBytesCount++];
                    if (2 > PDFheight || 8 < PDFheight) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 PDFheight error !");
                    PDFlevel1 = barcodeDataBytes[barcodeDataBytesCount++];
                    // Level type '0' (0x30) takes a level value of '0' to '8' (48 to 56), type '1'
                    // (0x31) takes a value of 1 to 40, and any other type throws.
                    if (0x30 == PDFlevel1) {

                        PDFlevel2 = barcodeDataBytes[barcodeDataBytesCount++];
                        if (48 > PDFlevel2 || 56 < (PDFlevel2)) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 PDFlevel2 error !");
                    }
                    else if (0x31 != PDFlevel1) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 PDFlevel1 error !");
                    else{
                        PDFlevel2 = barcodeDataBytes[barcodeDataBytesCount++];
                        if (1 > PDFlevel2 || 40 < PDFlevel2) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 PDFlevel2 error !");
                    }
                    // Options must be 0 or 1.
                    PDFoptions = barcodeDataBytes[barcodeDataBytesCount++];
                    if (0 > PDFoptions || 1 < PDFoptions) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 PDFoptions error !");
                    // Copies everything after the 8 header bytes into a new array, which replaces
                    // the data.
                    byte[] checkedBarData = new byte[barcodeDataBytes.length - barcodeDataBytesCount];
                    int tempWriteIndex = 0;
                    for(;barcodeDataBytesCount < barcodeDataBytes.length; barcodeDataBytesCount++) {
                        checkedBarData[tempWriteIndex++] = barcodeDataBytes[barcodeDataBytesCount];
                    }
                    barcodeDataBytes = checkedBarData;

                } else {
                    // Plain data must be 4 to 2710 bytes, and the defaults are set again
                    // explicitly; empty input lands here and fails this length check.
                    if (4 > barcodeDataBytes.length || 2710 < barcodeDataBytes.length) throw new JposException(JposConst.JPOS_E_ILLEGAL, "PDF417 length error !");

                    PDFcolumns = 0;
                    PDFrows = 0;
                    PDFwidth = 3;
                    PDFheight = 3;
                    PDFlevel1 = 0x30;
                    PDFlevel2 = 0x30;
                    PDFoptions = 0;
                }
                break;

            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified symbology is not supported.");
        }
        // End of parameter checking
        if (1 == getRotateSpecial()) {
            outDataList.add(new byte[] {  });
        } else {
            outDataList.add(new byte[] {  });
        }

        // The setup commands from initializeCommand are merged in through
        // addArrayListElementsLast, so every barcode job also carries the printer setup.
        addArrayListElementsLast(initializeCommand(), outDataList);

        // The alignment byte defaults to 0. PTR_BC_RIGHT selects 2 and PTR_BC_CENTER selects 1,
        // while any other alignmentMode, including a numeric dot offset, leaves 0.
        byte[] cmdAlignment = {0x1B, 0x61, 0x00};
        switch (alignmentMode) {

            case POSPrinterConst.PTR_BC_RIGHT:
                cmdAlignment[2] = 2;
                break;

            case POSPrinterConst.PTR_BC_CENTER:
                cmdAlignment[2] = 1;
                break;

            default:
                break;

        }
        // Added for every symbology, so two-dimensional symbols are aligned the same way as linear
        // ones.
        outDataList.add(cmdAlignment);

            // Two-dimensional symbols go through a store step and a print step; the store step is
            // left out when the data string equals the one stored last time.
            if (POSPrinterConst.PTR_BCS_QRCODE == codeType) {
                // The comparison uses the caller's original string, including any ESC header, so
                // the same data with different parameters is stored again.
                if (!m_QRcode.equals(barcodeData)) {
                    outDataList.add(new byte[]{});
                    outDataList.add(new byte[]{});
                    // store the symbol data
                    outDataList.add(new byte[]{0x1D, 0x28, 0x6B, 0x30, (byte) 0x80,
                            (byte) (barcodeDataBytes.length % 256),
                            (byte) (barcodeDataBytes.length / 256)});
                    // The header just added carries the data length as a low byte then a high
                    // byte, so 300 data bytes give 44 and 1; the data array follows as its own
                    // entry.
                    outDataList.add(barcodeDataBytes);
                    // Recorded so that a later call with the same string leaves out the store
                    // step.
                    m_QRcode = barcodeData;
                }
                // The data bytes themselves are emitted as text above or below the symbol,
                // depending on textPlace; the other accepted placements print no text for QR.
                if (POSPrinterConst.PTR_BC_TEXT_ABOVE == textPlace) {
                    outDataList.add(barcodeDataBytes);
                    outDataList.add(new byte[]{});
                }
                outDataList.add(new byte[]{});
                if (POSPrinterConst.PTR_BC_TEXT_BELOW == textPlace) {
                    outDataList.add(barcodeDataBytes);
                    outDataList.add(new byte[]{});
                }
            } else if (POSPrinterConst.PTR_BCS_PDF417 == codeType) {
                // The same store-once rule as QR, keyed on m_PDF417.
                if (!m_PDF417.equals(barcodeData)) {
                    outDataList.add(new byte[]{});
                    outDataList.add(new byte[]{});
                    outDataList.add(new byte[]{});
                    outDataList.add(new byte[]{});
                    // error correction level
                    outDataList.add(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, PDFlevel1, PDFlevel2});
                    outDataList.add(new byte[]{});
                    // store the symbol data
                    outDataList.add(new byte[]{0x1D, 0x28, 0x6B,
                            (byte) ((barcodeDataBytes.length + 3) % 256),
                            (byte) ((barcodeDataBytes.length + 3) / 256), 0x30, 0x50, 0x30});
                    // The header just added counts the data plus its own last three bytes, so 100
                    // data bytes give 103 and 0.
                    outDataList.add(barcodeDataBytes);
                    // Recorded so that a later call with the same string leaves out the store
                    // step.
                    m_PDF417 = barcodeData;
                }
                outDataList.add(new byte[]{});
            } else {
                outDataList.add(new byte[]{0x1D, 0x48, textPlacePar});// HRI print position
                outDataList.add(new byte[]{0x1D, 0x77, barWidthType});// bar width
                outDataList.add(new byte[]{0x1D, 0x68, (byte) barHeight});// bar height
                // Every linear case limits the data to 255 bytes, so the length fits this byte;
                // 255 is sent as 0xFF.
                outDataList.add(new byte[]{0x1D, 0x6B, barTypeCMD, (byte) barcodeDataBytes.length}); // barcode type and data length
                outDataList.add(barcodeDataBytes); // barcode data
            }
            outDataList.add(new byte[]{});
            outDataList.add(new byte[]{});

        return outDataList;
    }

    /**
     * Builds one 4-byte cut command. cutLines above PTR_CP_FULLCUT and equal to it behave alike,
     * negative values throw, 0 uses a line-count form, and other values use a third mode. When
     * isCut is true but neither partialCut nor fullCut was configured, each branch puts 0x74 in
     * byte 2 instead.
     */
    @Override
    public byte[] paperCutCommand(int cutLines, boolean isCut, boolean fullCut) throws JposException {
        // Starts as {0x1D, 0x56, 0, 0}; each branch changes byte 2, and only the 0-line cutting
        // branch with a cut capability also changes byte 1.
        byte[] cutCommand = {0x1D, 0x56, 0x00, 0x00};

        // Above full cut: mode 0x41 when cutting with a capability, and 0x00 when isCut is false.
        if (POSPrinterConst.PTR_CP_FULLCUT < cutLines) {
            if (isCut) {
                if (!m_capRecPartialCut && !m_capRecFullCut) {
                    cutCommand[2] = 0x74;
                } else {
                    cutCommand[2] = 0x41;
                }
            } else {
                cutCommand[2] = 0x00;
            }
        } else if (0 > cutLines) {
            // Negative line counts throw.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal");
        } else if (POSPrinterConst.PTR_CP_FULLCUT == cutLines) {
            if (isCut) {
                if (!m_capRecPartialCut && !m_capRecFullCut) {
                    cutCommand[2] = 0x74;
                } else {
                    cutCommand[2] = 0x41;
                }
            } else {
                cutCommand[2] = 0x00;
            }
        } else if (0 == cutLines) {
            // For cutLines 0 with isCut false, the command stays {0x1D, 0x56, 0, 0}.
            if (isCut) {
                if (!m_capRecPartialCut && !m_capRecFullCut) {
                    cutCommand[2] = 0x74;
                } else {
                    // Changing byte 1 sends a different command, whose byte 2 is the configured
                    // receipt lines to the cutter clamped to 1 to 127, so 0 becomes 1 and 200
                    // becomes 127.
                    cutCommand[1] = 0x61;
                    if (1 > m_printerFont.getRecLinesToPaperCut()) {
                        cutCommand[2] = 1;
                    } else if (127 < m_printerFont.getRecLinesToPaperCut()) {
                        cutCommand[2] = 127;
                    } else {
                        cutCommand[2] = (byte) m_printerFont.getRecLinesToPaperCut();
                    }
                }
            }
        } else {
            // For values between 1 and just below PTR_CP_FULLCUT: mode 0x42 when cutting with a
            // capability, and 0x01 when isCut is false.
            if (isCut) {
                if (!m_capRecPartialCut && !m_capRecFullCut) {
                    cutCommand[2] = 0x74;
                } else {
                    cutCommand[2] = 0x42;
                }
            } else {
                cutCommand[2] = 0x01;
            }
        }
        return cutCommand;
    }

    /**
     * Stores height - 1 in m_multipleHeightCommand for factors 1 to 8, so 3 becomes 2. Outside
     * that range, strict mode throws and leaves the field unchanged; otherwise values below 1
     * store 0 and values above 8 store 7.
     */
    @Override
    protected void multipleHeightSetting(int height, boolean strict) throws JposException {
        if (1 > height) {
            if (strict) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and print with the normal height.");
            m_multipleHeightCommand = 0;
        } else if (8 < height) {
            if (strict) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and print with the height scaled 6 times the normal size.");
            m_multipleHeightCommand = 7;
        } else {
            m_multipleHeightCommand = (byte) (height - 1);
        }
    }

    /**
     * Follows the same rules as multipleHeightSetting for m_multipleWidthCommand: 1 to 8 are
     * stored as 0 to 7, and out-of-range values are clamped or, in strict mode, rejected without
     * changing the field.
     */
    @Override
    protected void multipleWidthSetting(int width,boolean strict) throws JposException {
        if (1 > width) {
            if (strict) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and set character size to normal.");

            m_multipleWidthCommand = 0;
        } else if (8 < width) {
            if (strict) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and set character size to 6 width.");

            m_multipleWidthCommand = 7;
        } else {
            m_multipleWidthCommand = (byte) (width - 1);
        }
    }

    @Override
    protected byte[] multipleHeightAndWidthCommand() throws JposException {
        return new byte[] {  };
    }

    /**
     * Converts units to dots through m_mapMode, halves the result rounding up, and clamps it to 1
     * to 255 for the one-byte feed command. Example: 7 dots become 4, while 600 become 300 and
     * then 255, or throw when throwException is true.
     */
    @Override
    protected byte[] feedUnitsCommand(int units, boolean throwException) throws JposException {
        int dots = m_mapMode.mapModeToDotHeight(units);

        // halve, rounding up
        if (0 != (dots % 2)) {
            dots = (dots / 2) + 1;
        } else {
            dots = dots / 2;
        }

        // A conversion result of 0 halves to 0 and becomes a 1-dot feed unless throwException is
        // set.
        if (1 > dots) {
            if (throwException) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 1 dot.");

            dots = 1;
        } else if (255 < dots) {
            if (throwException) throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 255 dots.");

            dots = 255;
        }
        return new byte[] { 0x1B, 0x4A, (byte) dots };
    }

    /**
     * Reverse feed is refused: reportError true throws, and otherwise an empty array is returned.
     */
    @Override
    protected byte[] feedReverseCommand(int dots, boolean reportError) throws JposException {
        if (reportError) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this request is not supported this print station.");
        }
        return new byte[] {};
    }

    /**
     * Builds a raster job made of the header and setup commands, then one array holding the image
     * as 24-dot bands. The image is optionally scaled, flattened onto white, sized and aligned
     * against the line width of m_printerFont, and converted column by column, with
     * convertColor2Mono deciding each dot. Any exception while scaling or converting is reported
     * as JPOS_EPTR_BADFORMAT.
     */
    @Override
    public List<byte[]> bitmapCommand(Image srcImage, int dotWidth, int alignmentMode, int upSide) throws JposException {
        byte[] bitmapData = null;

        List<byte[]> outDataList = null;

        // The setup list comes first, with headerCommand merged in through
        // addArrayListElementsFirst; the bitmap array is appended at the end.
        outDataList = initializeCommand();
        addArrayListElementsFirst(headerCommand(), outDataList);

        BufferedImage editImage = null;
        int dotHeight = 0;
        try {
            // With any width other than PTR_BM_ASIS, the image is scaled to that dot width, and
            // height -1 keeps the aspect ratio; wrapping it in ImageIcon waits for the scaled
            // image to load, so its size is known below.
            if (POSPrinterConst.PTR_BM_ASIS != dotWidth) {
                srcImage = new ImageIcon(srcImage.getScaledInstance(dotWidth, -1, Image.SCALE_DEFAULT)).getImage();
            }
            // dotWidth now holds the real pixel width, so the checks below apply to the scaled
            // image rather than the requested value.
            dotWidth = srcImage.getWidth(null);
            dotHeight = srcImage.getHeight(null);
        } catch (Exception ex) {
            // A null srcImage also ends up here, through its NullPointerException.
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
        }

        // The width must be positive and at most the line width; the third test uses the raw
        // alignment constant or offset as a number, as barCodeCommand does.
        if (dotWidth <= 0)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the bitmap width is 0.");
        else if (dotWidth > m_printerFont.getLineWidthDot()) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_TOOBIG);
        } else if (0 > m_printerFont.getLineWidthDot() - alignmentMode - dotWidth) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
        }

        // Alignment
        if (alignmentMode == POSPrinterConst.PTR_BM_LEFT)
            alignmentMode = 0;
        else if (alignmentMode == POSPrinterConst.PTR_BM_CENTER)
            alignmentMode = (m_printerFont.getLineWidthDot() - dotWidth) / 2;
        else if (alignmentMode == POSPrinterConst.PTR_BM_RIGHT)
            alignmentMode = (m_printerFont.getLineWidthDot() - dotWidth);

        // By here alignmentMode is a dot offset: left gives 0, centre gives half the free space
        // and right gives all of it, so a line width of 512 and an image width of 200 give 156
        // centred and 312 right-aligned; any other value is kept as the caller's offset.
        if (dotHeight <= 0)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the bitmap height is 0.");
        try {
            // Repaints onto an opaque RGB canvas filled with white, so transparent pixels read as
            // white and the sizes match the checked dimensions.
            editImage = new BufferedImage(srcImage.getWidth(null),
                    srcImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = editImage.createGraphics();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, srcImage.getWidth(null), srcImage.getHeight(null));
            g2d.drawImage(srcImage, 0, 0, (ImageObserver) null);
            g2d.dispose();

            // convertFlag holds the result for one pixel, and direction is the write index for the
            // 3 leading bytes, ending at 3.
            boolean convertFlag = false;
            byte direction = 0;

            //Construct bitmap command
            // per 24-dot band: position (4), image header (5), 3 bytes per column, optional move (4), feed (3)
            if (m_printerFont.getLineWidthDot() - alignmentMode - dotWidth - 1 > 0) {
                // The optional right move is included only when it would move at least one dot;
                // this test must match the one before the feed at the end of each band, or the
                // allocated size and the bytes written disagree.
                if ((dotHeight % 24) != 0) {
                    // The number of bands is dotHeight / 24 rounded up. Example with the move:
                    // width 200 and height 50 give 3 bands of 9 + 600 + 4 + 3 = 616 bytes, plus 3,
                    // for 1851 in total.
                    bitmapData = new byte[(9 + dotWidth * 3 + 4 + 3) * ((dotHeight / 24) + 1) + 3];
                } else {
                    bitmapData = new byte[(9 + dotWidth * 3 + 4 + 3) * (dotHeight / 24) + 3];
                }
            } else {
                if ((dotHeight % 24) != 0) {
                    bitmapData = new byte[(9 + dotWidth * 3 + 3) * ((dotHeight / 24) + 1) + 3];
                } else {
                    bitmapData = new byte[(9 + dotWidth * 3 + 3) * (dotHeight / 24) + 3];
                }
            }
            // The leading command carries 0 for PTR_RP_NORMAL and 1 for every other upSide value.
            bitmapData[direction++] = 0x1B;
            bitmapData[direction++] = 0x7B;
            if(POSPrinterConst.PTR_RP_NORMAL == upSide){
                bitmapData[direction++] = 0x00;
            }else {
                bitmapData[direction++] = 0x01;
            }

            int iBitmapDataPosition = direction;
            // One pass per 24-row band; the last band may have fewer rows.
            for (int iAllHeight = 0; iAllHeight < dotHeight; iAllHeight = iAllHeight + 24) {
                // A position command with the alignment offset as a low then high byte, then the
                // image header with the column count as a low then high byte, so 300 columns give
                // 44 and 1.
                bitmapData[iBitmapDataPosition++] = 0x1B;
                bitmapData[iBitmapDataPosition++] = 0x24;
                bitmapData[iBitmapDataPosition++] = (byte) (alignmentMode % 256);
                bitmapData[iBitmapDataPosition++] = (byte) (alignmentMode / 256);
                bitmapData[iBitmapDataPosition++] = 0x1B;
                bitmapData[iBitmapDataPosition++] = 42;
                bitmapData[iBitmapDataPosition++] = 0x21;
                bitmapData[iBitmapDataPosition++] = (byte) (dotWidth % 256);
                bitmapData[iBitmapDataPosition++] = (byte) (dotWidth / 256);

                if(POSPrinterConst.PTR_RP_NORMAL == upSide) {
                    // Three bytes per column, with the top row in the high bit of the first byte:
                    // row r of the band sets bit 0x80 >> (r % 8) in byte r / 8, so row 10 sets
                    // 0x20 in the second byte.
                    for (int iAllWidth = 0; iAllWidth < dotWidth; iAllWidth++) {
                        // Switches on the rows left in the image. With 24 or more it enters at
                        // default and reads all 24; with fewer it enters at that count, so rows
                        // past the image are never read and their bits stay 0 from the array's
                        // initialisation. Example: with 10 rows left it reads rows 9 down to 0.
                        switch (dotHeight - iAllHeight) {
                            // falls through: each case adds one more row of the 24-dot band
                            default:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 23));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= 0x01;
                                }
                            case 23:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 22));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= 0x02;
                                }
                            case 22:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 21));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= 0x04;
                                }
                            case 21:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 20));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x08;
                                }
                            case 20:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 19));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x10;
                                }
                            case 19:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 18));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x20;
                                }
                            case 18:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 17));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x40;
                                }
                            case 17:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 16));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x80;
                                }
                            case 16:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 15));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= 0x01;
                                }
                            case 15:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 14));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= 0x02;
                                }
                            case 14:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 13));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= 0x04;
                                }
                            case 13:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 12));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x08;
                                }
                            case 12:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 11));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x10;
                                }
                            case 11:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 10));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x20;
                                }
                            case 10:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 9));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x40;
                                }
                            case 9:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 8));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x80;
                                }
                            case 8:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 7));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= 0x01;
                                }
                            case 7:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 6));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= 0x02;
                                }
                            case 6:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 5));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= 0x04;
                                }
                            case 5:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 4));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x08;
                                }
                            case 4:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 3));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x10;
                                }
                            case 3:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 2));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x20;
                                }
                            case 2:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight + 1));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x40;
                                }
                            case 1:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, iAllHeight));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x80;
                                }
                        }
                        // Moves on to the next column's three bytes.
                        iBitmapDataPosition = iBitmapDataPosition + 3;
                    }
                } else if(POSPrinterConst.PTR_RP_ROTATE180 == upSide) {
                    // Upside-down path: bands are taken from the bottom of the image upward, and
                    // image row dotHeight - iAllHeight - k lands at band position 24 - k, so rows
                    // keep their top-to-bottom order inside a band and columns stay left to right.
                    for (int iAllWidth = 0; iAllWidth < dotWidth; iAllWidth++) {
                        // With fewer than 24 rows left, for example 10, image rows 0 to 9 fill
                        // band positions 14 to 23, and the first 14 positions stay blank.
                        switch (dotHeight - iAllHeight) {
                            // falls through: each case adds one more row of the 24-dot band
                            default:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 24));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x80;
                                }
                            case 23:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 23));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x40;
                                }
                            case 22:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 22));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x20;
                                }
                            case 21:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 21));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x10;
                                }
                            case 20:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 20));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x08;
                                }
                            case 19:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 19));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x04;
                                }
                            case 18:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 18));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x02;
                                }
                            case 17:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 17));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition] |= (byte) 0x01;
                                }
                            case 16:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 16));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x80;
                                }
                            case 15:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 15));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x40;
                                }
                            case 14:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 14));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x20;
                                }
                            case 13:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 13));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x10;
                                }
                            case 12:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 12));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x08;
                                }
                            case 11:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 11));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x04;
                                }
                            case 10:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 10));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x02;
                                }
                            case 9:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 9));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 1] |= (byte) 0x01;
                                }
                            case 8:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 8));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x80;
                                }
                            case 7:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 7));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x40;
                                }
                            case 6:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 6));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x20;
                                }
                            case 5:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 5));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x10;
                                }
                            case 4:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 4));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x08;
                                }
                            case 3:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 3));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x04;
                                }
                            case 2:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 2));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x02;
                                }
                            case 1:
                                convertFlag = convertColor2Mono(editImage.getRGB(iAllWidth, dotHeight - iAllHeight - 1));
                                if (convertFlag) {
                                    bitmapData[iBitmapDataPosition + 2] |= (byte) 0x01;
                                }

                        }
                        iBitmapDataPosition = iBitmapDataPosition + 3;
                    }
                }
                // Uses the same condition as the allocation. It moves over the unused dots to the
                // right of the image, line width - alignment - width - 1, sent as a low then high
                // byte, so 512 - 156 - 200 - 1 = 155 gives 155 and 0.
                if (m_printerFont.getLineWidthDot() - alignmentMode - dotWidth - 1 > 0) {
                    bitmapData[iBitmapDataPosition++] = 0x1B;
                    bitmapData[iBitmapDataPosition++] = 0x5C;
                    bitmapData[iBitmapDataPosition++] = (byte) ((m_printerFont.getLineWidthDot() - alignmentMode - dotWidth - 1) % 256);
                    bitmapData[iBitmapDataPosition++] = (byte) ((m_printerFont.getLineWidthDot() - alignmentMode - dotWidth - 1) / 256);
                }
                // Feeds 24 dots, the band height, before the next band starts.
                bitmapData[iBitmapDataPosition++] = 0x1B;
                bitmapData[iBitmapDataPosition++] = 0x4A;
                bitmapData[iBitmapDataPosition++] = 24;
            }

        } catch (Exception ex) {
            // Any exception in this block, of any kind, is reported as JPOS_EPTR_BADFORMAT.
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
        }

        // The whole image goes out as one array, after the setup entries.
        outDataList.add(bitmapData);
        return outDataList;
    }


}
