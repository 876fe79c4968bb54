/*
 * Holds the font state shared by ESC/POS printer fonts: the dot width of a line and the font-B
 * capability, both fixed at construction, and the current character set with its ESC/POS selection
 * byte. setCharacterSet maps a code page to that byte and getCharacterSetByteCommand returns it,
 * while subclasses supply font selection, spacing, characters per line, line spacing and lines to
 * the cutter.
 */
package net.braronor.order;

import jpos.JposConst;
import jpos.JposException;

/**
 * @class PrinterFontESC
 * @brief プリンターフォント管理クラスの抽象クラス (ESC/POS用のみ共通)
 */
public abstract class PrinterFontESC implements PrinterFont {

	// フォントB機能利用可否
	private final boolean capFontB;

	// 1行の文字数
	protected int lineChars = 0;

	// 印字可能ドット数
	private final int dotLineWidth;

	// キャラクタセットコード
	private int characterSet = 437;

	// キャラクタセットバイトデータ(初期値:437)
	private byte characterSetByteCommand = 0x00;

	public PrinterFontESC(int iDotLineWidth, boolean iCapFontB) {
		dotLineWidth = iDotLineWidth;
		capFontB = iCapFontB;
	}

	public abstract byte getFontSelect();

	public abstract byte getRightSideCharacterSpacing();

	@Override
	public int getLineChars() {
		return lineChars;
	}

	@Override
	public abstract void setLineChars(final int lineChars) throws JposException;

	@Override
	public abstract String getLineCharsList();

	@Override
	public int getCharacterSet() {
		return characterSet;
	}

	@Override
	public void setCharacterSet(final int characterSetCode) throws JposException {

		// コード毎にキャラクターセットバイトコマンド取得
		switch (characterSetCode) {
			// The bytes do not follow code-page order; for example 1255 maps to 32 and 1256 to 33.
			case 932:
				characterSetByteCommand = 1;
				break;
			case 437:
				characterSetByteCommand = 0;
				break;
			case 850:
				characterSetByteCommand = 2;
				break;
			case 865:
				characterSetByteCommand = 5;
				break;
			case 860:
				characterSetByteCommand = 3;
				break;
			case 863:
				characterSetByteCommand = 4;
				break;
			case 1252:
				characterSetByteCommand = 16;
				break;
			case 866:
				characterSetByteCommand = 17;
				break;
			case 852:
				characterSetByteCommand = 18;
				break;
			case 858:
				characterSetByteCommand = 19;
				break;
			case 747:
				characterSetByteCommand = 24;
				break;
			case 1257:
				characterSetByteCommand = 25;
				break;
			case 864:
				characterSetByteCommand = 28;
				break;
			case 1001:
				characterSetByteCommand = 29;
				break;
			case 1256:
				characterSetByteCommand = 33;
				break;
			case 1255:
				characterSetByteCommand = 32;
				break;
			case 755:
				characterSetByteCommand = 9;
				break;

			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified character set is not supported.");
		}
		// Reached only after a mapping succeeds, so an unsupported code such as 1253 throws
		// JPOS_E_ILLEGAL and leaves both the code and its byte as they were; the defaults 437 and
		// 0 already agree with the case for 437.
		characterSet = characterSetCode;
	}

	@Override
	public String getCharacterSetList() {
		// This list has to stay in step with the switch in setCharacterSet.
		return "437,932,850,860,863,865,1252,866,852,858,747,1257,864,1001,1255,1256,755";
	}

	/**
	 * Reflects the last successful setCharacterSet, or 0 for the default 437.
	 */
	@Override
	public byte getCharacterSetByteCommand() {
		return characterSetByteCommand;
	}

	@Override
	public abstract int getDotLineSpacing();

	@Override
	public abstract void setDotLineSpacing(final int iDotLineSpacing) throws JposException;

	@Override
	public abstract int getRecLinesToPaperCut();

	@Override
	public boolean getCapFontB() {
		return capFontB;
	}

	@Override
	public int getLineWidthDot() {
		return dotLineWidth;
	}

}
