package net.braronor.order;

import jpos.JposException;

/**
 * @class PrinterFont
 * @brief プリンターフォント管理インターフェース
 */
public interface PrinterFont {


        /**
	 * ESC/POSプリンター時のフォント指定バイト取得
	 *
	 * @return フォント指定バイト(ESC/POSプリンターのみ有効)
	 */
	byte getFontSelect();

	/**
	 * 右側文字間スペースバイト取得
	 *
	 * @return 右側文字間スペースバイト
	 */
	byte getRightSideCharacterSpacing();

	/**
	 * 1行の文字数取得
	 *
	 * @return 1行の文字数
	 */
	int getLineChars();

	/**
	 * 1行の文字数設定
	 *
	 * @param 1行の文字数
	 * @throws JposException
	 */
	void setLineChars(int iLineChars) throws JposException;

	/**
	 * 1行の文字数リスト取得
	 *
	 * @return 1行の文字数リスト
	 */
	String getLineCharsList();

	/**
	 * キャラクタセットコード取得
	 *
	 * @return キャラクタセットコード
	 */
	int getCharacterSet();

	/**
	 * キャラクタセットコード設定
	 *
	 * @param キャラクタセットコード
	 * @throws JposException
	 */
	void setCharacterSet(int lCharacterSet) throws JposException;

	/**
	 * サポートしているキャラクタセットコードリスト取得
	 *
	 * @return サポートしているキャラクタセットコードリスト
	 * @throws JposException
	 */
	String getCharacterSetList() throws jpos.JposException;

	/**
	 * ESC/POSプリンター時のキャラクタセット指定バイト取得
	 *
	 * @return ESCPOSで使用するキャラクタセット指定バイト
	 */
	byte getCharacterSetByteCommand();

	/**
	 * 行間ドット幅取得
	 *
	 * @return 行間ドット幅
	 */
	int getDotLineSpacing();

	/**
	 * 行間ドット幅設定
	 *
	 * @param 行間ドット幅
	 * @throws JposException
	 */
	void setDotLineSpacing(int lDotLineSpacing) throws JposException;

	/**
	 * 用紙カットまでの行数取得
	 *
	 * @return 用紙カットまでの行数
	 */
	int getRecLinesToPaperCut();

	/**
	 * ESC/POSで使用時フォントB利用可否
	 *
	 * @return true:フォントB機能サポート/false:フォントB機能未サポート(ESC/POSプリンターのみ有効)
	 */
	boolean getCapFontB();

	/**
	 * 1行のドット幅取得
	 *
	 * @return 1行のドット幅
	 */
	int getLineWidthDot();
}
