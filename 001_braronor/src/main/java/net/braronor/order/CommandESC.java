package net.braronor.order;

import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

/**
 * @class CommandESC
 * @brief ESC/POS用プリンタ制御コマンドクラス
 */
public abstract class CommandESC extends CommandCreator {

    /**
     * Codes 1..6 follow the DBCS names checked in the constructor. 0 means no DBCS, and the
     * single-byte character set then decides the encoding.
     */
    private int m_DBCS = 0;
    // プリンタフォントクラス
    protected PrinterFont m_printerFont;
    private boolean m_capNvBitImage = false;

    /**
     * This method is constructor of CommandESC class
     * @param[in] printerFont プリンタフォントクラス
     * @param[in] jposEntry useNVBitImage DBCS
     * @return none
     */
    public CommandESC(PrinterFont printerFont, JposEntry jposEntry) {

        m_printerFont = printerFont;
        // ESC/POS
        if (jposEntry.hasPropertyWithName("useNVBitImage") && Boolean.class == jposEntry.getPropertyType("useNVBitImage")) {
            m_capNvBitImage = (Boolean) jposEntry.getPropertyValue("useNVBitImage");
        }

        // The DBCS property's value is compared against the names below. A missing or
        // unrecognized value keeps m_DBCS at 0.
        if ("SJIS".equals(jposEntry.getPropertyValue("DBCS"))) {
            m_DBCS = 1;
        } else if ("EUC_KR".equals(jposEntry.getPropertyValue("DBCS"))) {
            m_DBCS = 2;
        } else if ("GB2312".equals(jposEntry.getPropertyValue("DBCS"))) {
            m_DBCS = 3;
        } else if ("GB18030".equals(jposEntry.getPropertyValue("DBCS"))) {
            m_DBCS = 4;
        } else if ("Big5".equals(jposEntry.getPropertyValue("DBCS"))) {
            m_DBCS = 5;
        } else if ("CP1256".equals(jposEntry.getPropertyValue("DBCS"))) {
            m_DBCS = 6;
        }
    }

    /**
     * This method get preparation command of ESC/POS printer
     * @param[in] none
     * @return Preparation command of ESC/POS printer data
     */
    public List<byte[]> headerCommand() {

        List<byte[]> commands = new ArrayList<byte[]>();
        byte[] data = { 0x1b, 0x7b, 0x00 };

        // PTR_RP_ROTATE180 selects upside-down printing, which sets the ESC { flag to 1.
        if (POSPrinterConst.PTR_RP_ROTATE180 == getRotatePrint()) { // 回転印字
            data[2] = 0x01;
        }
        commands.add(data);

        // Exceptions from resetting character size are ignored, so the header is still returned.
        try {
            // フォント設定を復帰
            multipleHeightSetting(1, false);
            multipleWidthSetting(1, false);
        } catch (JposException e) {}

        return commands;
    }

    /**
     * This method get bold command of Thermal printer
     * @param[in] none
     * @return Bold command of Thermal printer data
     */
    protected byte[] boldCommand() {
        return new byte[] { 0x1b, 0x45, 0x01 };
    }

    /**
     * This method get bold release command of Thermal printer
     * @param[in] none
     * @return Bold release command of Thermal printer data
     */
    protected byte[] boldCommandReversed() {
        return new byte[] { 0x1b, 0x45, 0x00 };
    }

    /**
     * This method get justify left command of Thermal printer
     * @param[in] none
     * @return justify left command of Thermal printer data
     */
    protected byte[] justifyLeftCommand() {
        return new byte[] { 0x1b, 0x61, 0x30 };
    }

    /**
     * This method get center command of Thermal printer
     * @param[in] none
     * @return Center command of Thermal printer data
     */
    protected byte[] justifyCenterCommand() {
        return new byte[] { 0x1b, 0x61, 0x31 };
    }

    /**
     * This method get right command of Thermal printer
     * @param[in] none
     * @return Right command of Thermal printer data
     */
    protected byte[] justifyRightCommand() {
        return new byte[] { 0x1b, 0x61, 0x32 };
    }

    /**
     * This method gives the value to underline command of ESC/POS printer
     * @param[in] uLine private definition
     * @param[in] throwException private definition
     * @return Underline mode selection command of ESC/POS printer data
     */
    protected byte[] underlineCommand(int uLine, boolean throwException) throws JposException {
        // The default parameter 0x32 selects a 2-dot underline. It is used for -1, 2 and any other
        // value when throwException is false. Only 0 turns the underline off.
        byte[] data = new byte[] {
                0x1b, 0x2d, 0x32
        };

        // neither default(-1) nor thick(2)
        if ((-1 != uLine) && (2 != uLine)) {
            // no underline
            if (0 == uLine) {
                data[2] = 0x00;
            } else {
                if (throwException) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and modify 2-dot thick underline.");
                }
            }
        }
        return data;
    }

    /**
     * This method get feed lines command of ESC/POS printer
     * @param[in] lines private definition
     * @param[in] throwException private definition
     * @return Feed lines command of Thermal printer data
     */
    protected byte[] feedLinesCommand(int lines, boolean throwException) throws JposException {
        byte[] data = new byte[] {
                0x1B, 0x64, 0x01
        };

        // A count of 0 or a count above 127 is clamped, to 1 and 127 lines respectively. When
        // throwException is true, either case throws JPOS_E_ILLEGAL instead.
        if (0 == lines) {
            if (throwException) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 1 line.");
            }
            // 1行
        } else if (127 < lines) {
            if (throwException) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 127 lines.");
            }
            // 127行
            data[2] = 0x7F;
        } else {
            data[2] = (byte) lines;
        }
        return data;
    }

    /**
     * This method get reverseVideo command of ESC/POS printer
     * @param[in] throwException private definition
     * @return reverseVideo command of ESC/POS printer data
     */
    protected byte[] reverseVideoCommand(boolean throwException) {
        byte[] data = new byte[] {
                0x1d, 0x42, 0x01
        };
        return data;
    }

    /**
     * This method get reverseVideo release command of ESC/POS printer
     * @param[in] throwException private definition
     * @return reverseVideo release command of ESC/POS printer data
     */
    protected byte[] reverseVideoCommandReversed(boolean throwException) {
        byte[] data = new byte[] {
                0x1d, 0x42, 0x00
        };
        return data;
    }

    /**
     * This method create bitmap command of ESC/POS printer
     * @param[in] image bitmap image
     * @param[in] width private definition
     * @param[in] height private definition
     * @param[in] alignment private definition
     * @return bitmap command data
     */
    public abstract List bitmapCommand(final Image image, int width, int height, int alignment)
            throws JposException;

    /**
     * This method judges whether a color is printed as black
     * @param[in] color RGB color
     * @return true if the color is dark
     */
    protected boolean convertColor2Mono(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        // This is a weighted luminance threshold at 50%. For example, pure red (255,0,0) gives
        // 7650 < 12800, so it prints as black.
        return ((b * 11 + g * 59 + r * 30) < (256 * 50));
    }

    /**
     * This method get receipt station select command of ESC/POS printer
     * @return receipt station select command data
     */
    public byte[] selectReceiptStationCommand() {
        return new byte[] {
                0x1B, 0x2B, 0x41, 0x30
        };
    }

    /**
     * This method get slip station select command of ESC/POS printer
     * @return slip station select command data
     */
    public byte[] selectSlipStationCommand() {
        return new byte[] {
                0x1B, 0x2B, 0x41, 0x33
        };
    }

    protected byte[] getCharacterCodeBytes(String data) {
        try {
            // 1;    Shift-JIS
            // 2;    EUC-KR
            // 3;    GB2312
            // 4;    GB18030
            // 5:    Big5
            // 6;    cp1256
            // 0.    other
            if (0 == m_DBCS) {
                // PTR_CS_ASCII and PTR_CS_ANSI are mapped to ISO-8859-1 and Cp1252.
                // Unknown sets, including 850, fall through to ISO-8859-1.
                switch (m_printerFont.getCharacterSet()) {
                    // コードページ相当文字をバイトへ変換
                case 437:
                case 737:
                case 852:
                case 855:
                case 857:
                case 858:
                case 860:
                case 861:
                case 862:
                case 863:
                case 864:
                case 865:
                case 866:
                case 874:
                    return data.getBytes("Cp" + m_printerFont.getCharacterSet());

                    // Windowsコードページ相当文字をバイトへ変換
                case 1250:
                case 1251:
                case 1252:
                case 1256:
                    return data.getBytes("Cp" + m_printerFont.getCharacterSet());
                case 869:
                    return data.getBytes("Cp869");

                    // ISO-8859-1 でバイトへ変換
                case POSPrinterConst.PTR_CS_ASCII:
                    return data.getBytes(StandardCharsets.ISO_8859_1);

                    // CP1252 相当文字をバイトへ変換
                case POSPrinterConst.PTR_CS_ANSI:
                    return data.getBytes("Cp1252");

                case 932: // Shift_JIS 相当文字をバイトへ変換
                    return data.getBytes("SJIS");
                case 928:
                    return data.getBytes("ISO8859_7");
                default:
                    // 未実装文字セットは、そのままバイトへ変換
                    return data.getBytes(StandardCharsets.ISO_8859_1);
                }
            } else {
                switch (m_DBCS) {
                case 0: // DBCS非対応
                default:
                    return data.getBytes(StandardCharsets.ISO_8859_1);
                case 1: // Windows‐31J 相当文字をバイトへ変換
                    return data.getBytes("MS932");
                case 2: // EUC-KR 相当文字をバイトへ変換
                    return data.getBytes("EUC_KR");
                case 3: // GB2312インターナル相当文字をバイトへ変換
                    return data.getBytes("EUC_CN");
                case 4: // GB18030インターナル相当文字をバイトへ変換
                    return data.getBytes("GB18030");
                case 5: // Big5インターナル相当文字をバイトへ変換
                    return data.getBytes("Big5");
                case 6:
                    return data.getBytes("cp1256");
                }
            }
        } catch (UnsupportedEncodingException e) {
            // If the JVM lacks the named encoding, the platform default charset is used.
            return data.getBytes();
        }
    }

    protected boolean getCapNvBitImage() {
        return m_capNvBitImage;
    }
}
