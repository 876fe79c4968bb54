/*
 * Turns print text that carries ESC | escape sequences into an ordered list of printer command
 * byte arrays, leaving the actual command bytes and the text encoding to subclass methods.
 * parseEscapeSequences starts the list with the initializeCommand and headerCommand output and an
 * optional station select. It then walks the encoded text with a three-state machine, adding
 * plain-text runs and the commands for recognised sequences. Rotation settings, bitmaps stored by
 * setBitmap and logos stored by setLogo are instance state that later parses read. For printers
 * without NV bit images, setBitmap must run for a number before ESC|nB can print it. setLogo
 * strips logo sequences from its data and runs the rest through parseEscapeSequences, so a stored
 * logo is a command list built by the same parser.
 */
package net.braronor.order;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * Subclasses supply every printer-specific byte sequence, the text encoding and the NV bit image
 * capability; this class only sequences them.
 */
public abstract class CommandCreator {
	/**
	 * Command chunks added by ESC|tL and ESC|bL. setLogo replaces them; until then they are empty,
	 * so those sequences add nothing.
	 */
	private List<byte[]> topLogo = new ArrayList<byte[]>();
	private List<byte[]> bottomLogo = new ArrayList<byte[]>();
	// Rotation modes: PTR_RP_NORMAL or PTR_RP_ROTATE180
	private int rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
	/**
	 * Only PTR_RP_NORMAL or PTR_RP_ROTATE180 is stored here. Any flag bits passed to
	 * setRotatePrint are spread into rotateSpecial and rotateBitmap instead.
	 */
	private int rotatePrint = POSPrinterConst.PTR_RP_NORMAL;
	private int rotateBitmap = POSPrinterConst.PTR_RP_NORMAL;
	/**
	 * Twenty slots, where slot index = bitmap number - 1. Each holds the command list the subclass
	 * built for normal rotation, and stays null until setBitmap fills it.
	 */
	private final List[] bitmapsNormalRotation = new ArrayList[20];
	/**
	 * Same slots as bitmapsNormalRotation, filled at the same time with the 180-degree version.
	 * bitmapCommand(int, boolean) picks between the two using rotateBitmap.
	 */
	private List[] bitmaps180Rotation = new ArrayList[20];
	/**
	 * Holds the logo-free text that checkEscapeLogoPrint builds; setLogo reads it only when that
	 * method returns true.
	 */
	private String setLogoStrBuffer="";

	public int getRotateBitmap() {
		return rotateBitmap;
	}

	public int getRotatePrint() {
		return rotatePrint;
	}
 
	/**
	 * The mode is matched after masking with 0xfff, while the PTR_RP_BARCODE and PTR_RP_BITMAP
	 * flags are tested on the unmasked value. Normal mode resets all three rotations. For example,
	 * ROTATE180 combined with the BITMAP flag gives rotatePrint and rotateBitmap of 180 but leaves
	 * rotateSpecial normal. Any other mode throws and changes nothing.
	 */
	public void setRotatePrint(int rotatePrint)
			throws JposException {
		if (POSPrinterConst.PTR_RP_NORMAL == (rotatePrint & 0xfff)) {
			this.rotatePrint = POSPrinterConst.PTR_RP_NORMAL;
			rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
			rotateBitmap = POSPrinterConst.PTR_RP_NORMAL;
		}
		else if (POSPrinterConst.PTR_RP_ROTATE180 == (rotatePrint & 0xfff)) {
			this.rotatePrint = POSPrinterConst.PTR_RP_ROTATE180;
			// PTR_RP_BARCODE: rotate the special output too
			if (POSPrinterConst.PTR_RP_BARCODE == (rotatePrint & POSPrinterConst.PTR_RP_BARCODE)) {
				rotateSpecial = POSPrinterConst.PTR_RP_ROTATE180;
			}
			else {
				rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
			}
			// PTR_RP_BITMAP: rotate the bitmaps too
			if (POSPrinterConst.PTR_RP_BITMAP == (rotatePrint & POSPrinterConst.PTR_RP_BITMAP)) {
				rotateBitmap = POSPrinterConst.PTR_RP_ROTATE180;
			}
			else {
				rotateBitmap = POSPrinterConst.PTR_RP_NORMAL;
			}
		}
		else
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"This request is illegal because the requested rotation mode is not supported.");
		}
	}

	public int getRotateSpecial() {
		return rotateSpecial;
	}

	/**
	 * Accepts only the exact normal or 180 value with no flag bits, and leaves rotatePrint and
	 * rotateBitmap unchanged.
	 */
	public void setRotateSpecial(int rotateSpecial)
			throws JposException {
		if ((rotateSpecial != POSPrinterConst.PTR_RP_NORMAL) &&
				(rotateSpecial != POSPrinterConst.PTR_RP_ROTATE180))
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"This operation is illegal because the specified rotation mode is not supported.");
		this.rotateSpecial = rotateSpecial;
	}

	/**
	 * Inserts at positions 0..n-1 so the added items keep their order ahead of the existing ones,
	 * e.g. [A,B] into [X] gives [A,B,X]. The array references are shared, not copied.
	 */
	public void addArrayListElementsFirst(List<byte[]> addList,
			List<byte[]> targetList) {
		for (int i = 0; i < addList.size(); i++) {
			targetList.add(i, addList.get(i));
		}
	}

	/**
	 * Appends the same array references in order; targetList must accept additions.
	 */
	public void addArrayListElementsLast(List<byte[]> addList,
			List<byte[]> targetList) {
		targetList.addAll(addList);
	}

	public abstract List<byte[]> headerCommand();

	public abstract List<byte[]> initializeCommand();

	/**
	 * Returns a list whose first items are the initializeCommand output, to which everything else
	 * is appended, so that list must be mutable. source adds a station select only for receipt or
	 * slip; setLogo passes 0 and gets none. When throwException is false, most unsupported or
	 * out-of-range sequences are either dropped or left in the output as text.
	 */
	public List<byte[]> parseEscapeSequences(int source,
			String text,
			boolean throwException) throws JposException {
		// Set to 1 by '!' among the parameter characters and cleared by each new ESC|. It selects
		// the reversed bold and reverse-video commands and forces an underline of 0.
		int reverseVideo = 0;
		final int STATE_0 = 0; // Normal data input
		final int STATE_1 = 1; // ESC is detected
		final int STATE_2 = 2; // ESC | is detected
		int state = STATE_0; // Initial state is STATE_0
		// Digits collected between ESC| and the command letter. Integer.parseInt later throws
		// NumberFormatException for a run beyond int range, whatever throwException says.
		StringBuffer escapeParamBuffer = new StringBuffer();
		List<byte[]> byteList;
		byte[] bytes;
		// bytes[beginIndex .. beginIndex+copySize) is the pending run not yet added. While a
		// sequence is being read, the run also counts the escape bytes, so a sequence that is not
		// recognised is output as text together with the following characters.
		int beginIndex = 0; // Begin index of the copy
		int copySize = 0; // Process size

		// Order matters: the initialize, header and station commands precede any text from this
		// call.
		byteList = initializeCommand();
		addArrayListElementsLast(headerCommand(), byteList);
		if (source == POSPrinterConst.PTR_S_RECEIPT) {
			byteList.add(selectReceiptStationCommand());
		} else if (source == POSPrinterConst.PTR_S_SLIP) {
			byteList.add(selectSlipStationCommand());
		}

		// Escape detection compares single bytes, so the encoding must keep ESC, '|', digits and
		// command letters as their one-byte ASCII values.
		bytes = getCharacterCodeBytes(text);

		for (int i = 0; i < bytes.length; i++) {
			switch (state) {
			case STATE_0: // Normal data input
				switch (bytes[i]) {
				// Adds the pending run, then an empty array as a line marker; the CR or LF byte
				// itself is never copied. "AB\nC" gives "AB", {}, "C", and CR LF gives two empty
				// arrays.
				case 0x0D:// CR
				case 0x0A:// LF
					if (0 != copySize) {
						byte[] buffer = new byte[copySize];
						System.arraycopy(bytes, beginIndex, buffer, 0, copySize);
						byteList.add(buffer);
					}
					byteList.add(new byte[] {});
					copySize = 0;
					break;

				// Adds the text before the ESC and starts a new run at the ESC, so an incomplete
				// sequence can still be output raw.
				case 0x1b:// ESC
					if (0 != copySize) {
						byte[] buffer = new byte[copySize];
						System.arraycopy(bytes, beginIndex, buffer, 0, copySize);
						byteList.add(buffer);
					}
					beginIndex = i;
					copySize = 1;
					state = STATE_1;
					break;

				default:
					if (0 == copySize) {
						beginIndex = i;
						copySize++;
					} else {
						copySize++;
					}
					break;
				}
				break;
			case STATE_1:
				// If ESC is detected
				copySize++;
				switch (bytes[i]) {
				case 0x7C:// '|'
					// A fresh parameterised sequence starts: parameters and the reverse flag from
					// any earlier sequence are discarded.
					escapeParamBuffer.delete(0, escapeParamBuffer.length());
					reverseVideo = 0;
					state = STATE_2;
					break;
				// ESC and the byte after it stay in the pending run and are added as ordinary
				// text.
				default:
					// If an illegal pattern is detected, state turn to STATE_0
					state = STATE_0;
					break;
				}
				break;
			case STATE_2:
				// If ESC | is detected
				copySize++;

				switch (bytes[i]) {
				case 0x30:// '0'
				case 0x31:// '1'
				case 0x32:// '2'
				case 0x33:// '3'
				case 0x34:// '4'
				case 0x35:// '5'
				case 0x36:// '6'
				case 0x37:// '7'
				case 0x38:// '8'
				case 0x39:// '9'
					// Digits are only collected here; each command letter decides whether to parse
					// them and which default to use when there are none.
					escapeParamBuffer.append((char) bytes[i]);
					break;
				case 0x21:// '!'
					// '!' can appear anywhere among the digits and only sets the reversed variant.
					reverseVideo = 1;
					break;
				// ESC|nB adds the stored or NV bitmap n. With no digits, copySize is not reset and
				// "ESC|B" stays in the output as text.
				case 0x42:// 'B' immediate print bitmap
					state = STATE_0;
					if (0 != escapeParamBuffer.length()) {
						int number = Integer.parseInt(escapeParamBuffer
								.toString());
						byteList.add(bitmapCommand(number, throwException));
	 
						copySize = 0;
					}
					break;
				// Each size 1..4 sets both multipliers before one combined command is added. When
				// throwException is false, any other number leaves the sequence in the run as
				// text.
				case 0x43:// 'C' character size
					state = STATE_0;
					if (0 != escapeParamBuffer.length()) {
						int number = Integer.parseInt(escapeParamBuffer
								.toString());
						if (1 == number) {
							// Specify normal size
							multipleHeightSetting(1, false);
							multipleWidthSetting(1, false);
							byteList.add(multipleHeightAndWidthCommand());
							copySize = 0;
						} else if (2 == number) {
							// Specify double width
							multipleHeightSetting(1, false);
							multipleWidthSetting(2, false);
							byteList.add(multipleHeightAndWidthCommand());
							copySize = 0;
						} else if (3 == number) {
							// Specify double height
							multipleHeightSetting(2, false);
							multipleWidthSetting(1, false);
							byteList.add(multipleHeightAndWidthCommand());
							copySize = 0;
						} else if (4 == number) {
							// Specify double width and height
							multipleHeightSetting(2, false);
							multipleWidthSetting(2, false);
							byteList.add(multipleHeightAndWidthCommand());
							copySize = 0;
						} else {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_ILLEGAL,
										"This request is illegal and ignore this operation.");
							}
						}
					}
					break;
				// Numbers 2 and 5 add the same empty array that CR and LF add and drop the
				// sequence bytes; other numbers behave as in the 'C' case.
				case 0x44:// 'D' accepted with parameter 2 or 5, nothing is sent
					state = STATE_0;
					if (0 != escapeParamBuffer.length()) {
						int number = Integer.parseInt(escapeParamBuffer
								.toString());
						if (2 == number) {
							byteList.add(new byte[] {});
							copySize = 0;
						} else if (5 == number) {
							byteList.add(new byte[] {});
							copySize = 0;
						} else {
							if (throwException) {
								throw new JposException(
										JposConst.JPOS_E_ILLEGAL,
										"This request is illegal and ignore this operation.");
							}
						}
					}
					break;
				// ESC|nE passes the next n bytes through as one chunk without interpreting them.
				// For "ESC|3EabcX", 'E' is at index 3, bytes 4..6 "abc" form the chunk, i ends at
				// 6, and 'X' is read next as text.
				case 0x45:// 'E' embedded data
					state = STATE_0;
					if (0 != escapeParamBuffer.length()) {
						int number = Integer.parseInt(escapeParamBuffer
								.toString());
						// Requests over the bound are dropped or thrown here; a copy that runs
						// past the end is handled by the catch below.
						if (number <= (bytes.length - i)) {
							byte[] buffer = new byte[number];
							i++;
							try {
								System.arraycopy(bytes, i, buffer, 0,
										buffer.length);
							} catch (Exception e) {
								if (throwException) {
									throw new JposException(JposConst.JPOS_E_ILLEGAL,
											"This request is illegal and an error will occuers.");
								} else {
									// Restores i to the 'E' and breaks without resetting copySize,
									// so the following bytes are scanned as ordinary text and the
									// sequence stays in the run.
									i--;
									break;
								}
							}
							byteList.add(buffer);
	 
							// Leaves i on the last embedded byte so that the loop's i++ steps past
							// it; n of 0 puts i back on the 'E'.
							i = i + (buffer.length - 1);
						} else {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_ILLEGAL,
										"This request is illegal and ignore this operation.");
							}
						}
						copySize = 0;
					}
					break;
				// Only "ESC|N" with no digits repeats the initialize commands; with digits the
				// sequence stays as text.
				case 0x4E:// 'N' initialization
					state = STATE_0;
					if (0 >= escapeParamBuffer.length()) {
						addArrayListElementsLast(initializeCommand(), byteList);
						copySize = 0;
					}
					break;
				// Without digits, PTR_CP_FULLCUT is passed; digits go through unchanged. returnCut
				// is false here and true for "fP".
				case 0x50:// 'P' paper cut
					state = STATE_0;
					int feedSize = 0;
					if (0 == escapeParamBuffer.length()) {
						feedSize = POSPrinterConst.PTR_CP_FULLCUT;
					} else {
						// Parse the number
						feedSize = Integer.parseInt(escapeParamBuffer
								.toString());
					}
					byteList.add(paperCutCommand(feedSize, false,
							throwException));
					copySize = 0;
					break;
				// ESC|nR takes the next n bytes as
				// s<symbology>h<height>w<width>a<alignment>t<textPosition>d<data>e, each marker
				// found by its first occurrence in those bytes. For example, "s1h50w2a0t0d1234e"
				// (n=17) gives symbology 1, height 50, width 2, alignment 0, text position 0 and
				// barcode "1234". A missing marker throws whatever throwException says.
				case 0x52:// 'R' print bar code
					state = STATE_0;
					if (0 != escapeParamBuffer.length()) {
						int number = Integer.parseInt(escapeParamBuffer
								.toString());
						// i now points at the first barcode byte. When throwException is false, a
						// too-short input breaks with copySize kept, so the sequence is output as
						// text.
						i++;
						if (number > (bytes.length - i)) {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_ILLEGAL,
										"This request is illegal and ignore this barcode operation.");
							} else {
								break;
							}
						}

						byte[] barcodeSequence = new byte[number];
						try {
							System.arraycopy(bytes, i, barcodeSequence, 0,
									barcodeSequence.length);
						} catch (Exception e) {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_ILLEGAL,
										"This request is illegal and an error will occuers.");
							} else {
								break;
							}
						}

						int index0 = byteArrayIndexOf(barcodeSequence, (byte) 's');
						int index1 = byteArrayIndexOf(barcodeSequence, (byte) 'h');
						if ((-1 == index0) || (-1 == index1)) {
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"This request is illegal and an error will occuers (symbology).");
						} else {
							// A field that is empty or not numeric makes byteArrayParseInt throw.
							int symbology = byteArrayParseInt(barcodeSequence, index0 + 1,
									index1 - index0 - 1);
							index0 = index1;
							index1 = byteArrayIndexOf(barcodeSequence, (byte) 'w');
							if (-1 == index1) {
								throw new JposException(
										JposConst.JPOS_E_ILLEGAL,
										"This request is illegal and an error will occuers (height).");
							} else {
								int height = byteArrayParseInt(barcodeSequence, index0 + 1,
										index1 - index0 - 1);
								index0 = index1;
								index1 = byteArrayIndexOf(barcodeSequence, (byte) 'a');
								if (-1 == index1) {
									throw new JposException(
											JposConst.JPOS_E_ILLEGAL,
											"This request is illegal and an error will occuers (width).");
								} else {
									int width = byteArrayParseInt(barcodeSequence,
											index0 + 1, index1 - index0 - 1);
									index0 = index1;
									index1 = byteArrayIndexOf(barcodeSequence,
											(byte) 't');
									if (-1 == index1) {
										throw new JposException(
												JposConst.JPOS_E_ILLEGAL,
												"This request is illegal and an error will occuers (alignment).");
									} else {
										int alignment = byteArrayParseInt(barcodeSequence,
												index0 + 1, index1 - index0 - 1);
										index0 = index1;
										index1 = byteArrayIndexOf(barcodeSequence,
												(byte) 'd');
										if (-1 == index1) {
											throw new JposException(
													JposConst.JPOS_E_ILLEGAL,
													"This request is illegal and an error will occuers (text position).");
										} else {
											int textPosition = byteArrayParseInt(barcodeSequence,
													index0 + 1, index1 - index0
															- 1);
											index0 = index1;
											index1 = byteArrayIndexOf(barcodeSequence,
													(byte) 'e');
											if (-1 == index1) {
												throw new JposException(
														JposConst.JPOS_E_ILLEGAL,
														"This request is illegal and an error will occuers (barcode data).");
											} else {
												byte[] barcodeBuffer = new byte[(index1 - index0 - 1)];
												try {
													System.arraycopy(barcodeSequence,
															index0 + 1,
															barcodeBuffer, 0,
															index1 - index0 - 1);
												} catch (Exception e) {
												}
												String barcode = new String(barcodeBuffer);
												try {
													addArrayListElementsLast(
															barCodeCommand(
																	barcode,
																	symbology,
																	height,
																	width,
																	alignment,
																	textPosition),
															byteList);
												} catch (JposException e) {
													// When throwException is false, an unsupported
													// barcode adds nothing, but its bytes are still
													// consumed below.
													if (throwException) {
														throw new JposException(
																JposConst.JPOS_E_FAILURE,
																"This request is failure because the submitted data is not supported.");
													}
												}
												// Leaves i on the final 'e' byte (the last of the n
												// bytes) so the loop's i++ resumes after the
												// barcode.
												i = i + (barcodeSequence.length - 1);
											}
										}
									}
								}
							}
						}
						copySize = 0;
					}
					break;
				// Letter commands step i onto the second letter and count it into the run. When no
				// variant matches, copySize is left as is, so the whole sequence is output as
				// text. bC (bold) and bL (bottom logo) need an empty parameter.
				case 0x62: // b
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if ((0 == escapeParamBuffer.length())
								&& (0x43 == bytes[i])) {
							// 'bC' bold
							if (0 == reverseVideo) {
								byteList.add(boldCommand());
							} else {
								byteList.add(boldCommandReversed());
							}
							copySize = 0;
						} else if ((0 == escapeParamBuffer.length())
								&& (0x4C == bytes[i])) {
							// 'bL' bottom logo
							addArrayListElementsLast(getLogo(POSPrinterConst.PTR_L_BOTTOM),
									byteList);
							copySize = 0;
						}
					}
					break;
				// Only "ESC|cA" with no digits is recognised, and it centres the text.
				case 0x63: // c
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if ((0 == escapeParamBuffer.length())
								&& (0x41 == bytes[i])) {
							byteList.add(justifyCenterCommand());
							copySize = 0;
						}
					}
					break;
				// ESC|ndL skips the next n bytes; when throwException is true it throws instead.
				// For "ESC|3dLxyz", i moves from 'L' to 'z' and the loop then passes it. Lengths
				// over the remaining bytes skip nothing, and copySize is reset either way.
				case 0x64: // d
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if ((0 != escapeParamBuffer.length())
								&& (0x4C == bytes[i])) {
							int length = Integer.parseInt(escapeParamBuffer
									.toString());
							if (length > bytes.length - i) {
								if (throwException) {
									throw new JposException(JposConst.JPOS_E_ILLEGAL,
											"This request is illegal and ignore this operation.");
								}
							} else {
								if (throwException) {  							
								       throw new JposException(JposConst.JPOS_E_FAILURE,									   
								    	"This request is failure because the submitted data is not supported.");
								      }
								i+=length;
								
							}
							copySize = 0;
						}
					}
					break;
				// fP cuts with returnCut true, using a full cut when no digits are given. fT with
				// digits is dropped silently, and without digits it stays as text. fC is
				// unsupported.
				case 0x66: // f
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if (0x50 == bytes[i]) {
							if (0 == escapeParamBuffer.length()) {
								byteList.add(paperCutCommand(POSPrinterConst.PTR_CP_FULLCUT, true,
										throwException));
								copySize = 0;
							} else {
								byteList.add(paperCutCommand(Integer
										.parseInt(escapeParamBuffer.toString()),
										true, throwException));
								copySize = 0;
							}
						} else if (0x54 == bytes[i]) {
							if (0 != escapeParamBuffer.length()) {
								copySize = 0;
							}
						} else if (0x43 == bytes[i]) {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_FAILURE,
										"This request is failure because the submitted data is not supported.");
							}
							copySize = 0;
						}
					}
					break;
				// ESC|nhC changes only the width multiplier; the height setting from earlier calls
				// is kept in the combined command.
				case 0x68: // h
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if ((0 < escapeParamBuffer.length())
								&& (0x43 == bytes[i])) {
							multipleWidthSetting(Integer
									.parseInt(escapeParamBuffer.toString()),
									throwException);
							byteList.add(multipleHeightAndWidthCommand());
							copySize = 0;
						}
					}
					break;
				// Only "ESC|iC" without digits is handled, and it is unsupported: it throws or is
				// dropped.
				case 0x69: // i
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if ((0 == escapeParamBuffer.length())
								&& (0x43 == bytes[i])) {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_FAILURE,
										"This request is failure because the submitted data is not supported.");
							}
							copySize = 0;
						}
					}
					break;
				// lF feeds n lines, defaulting to 1; lA (no digits) justifies left.
				case 0x6C: // l
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if (0x46 == bytes[i]) {
							if (0 == escapeParamBuffer.length()) {
								byteList.add(feedLinesCommand(1, throwException));
							} else {
								byteList.add(feedLinesCommand(Integer
										.parseInt(escapeParamBuffer.toString()),
										throwException));
							}
							copySize = 0;
						} else if ((0 == escapeParamBuffer.length())
								&& (0x41 == bytes[i])) {
							byteList.add(justifyLeftCommand());
							copySize = 0;
						}
					}
					break;
				// rA justifies right; rC is unsupported; rF feeds n lines in reverse, defaulting
				// to 1; rvC adds reverse video, using the reversed variant after '!'.
				case 0x72: // r
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if ((0 == escapeParamBuffer.length())
								&& (0x41 == bytes[i])) {
							byteList.add(justifyRightCommand());
							copySize = 0;
						} else if (0x43 == bytes[i]) {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_FAILURE,
										"This request is failure because the submitted data is not supported.");
							}
							copySize = 0;
						} else if (0x46 == bytes[i]) {
							if (0 == escapeParamBuffer.length()) {
								byteList.add(feedReverseCommand(1,
										throwException));
							} else {
								byteList.add(feedReverseCommand(Integer
										.parseInt(escapeParamBuffer.toString()),
										throwException));
							}
							copySize = 0;
						} else if (0x76 == bytes[i]) {
							i++;
							if (i < bytes.length) {
								copySize++;
								if ((0 == escapeParamBuffer.length())
										&& (0x43 == bytes[i])) {
									if (0 == reverseVideo) {
										byteList.add(reverseVideoCommand(throwException));
									} else {
										byteList.add(reverseVideoCommandReversed(throwException));
									}
									copySize = 0;
								}
							}
						}
					}
					break;
				// The sC, sL, sP and stC forms are all unsupported: they throw when throwException
				// is true and are otherwise dropped. sL is recognised only when no digits are
				// given.
				case 0x73: // s
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if (0x43 == bytes[i]) {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_FAILURE,
										"This request is failure because the submitted data is not supported.");
							}
							copySize = 0;
						} else if ((0 == escapeParamBuffer.length())
								&& (0x4C == bytes[i])) {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_FAILURE,
										"This request is failure because the submitted data is not supported.");
							}
							copySize = 0;
						} else if (0x50 == bytes[i]) {
							if (throwException) {
								throw new JposException(JposConst.JPOS_E_FAILURE,
										"This request is failure because the submitted data is not supported.");
							}
							copySize = 0;
						} else if (0x74 == bytes[i]) {
							i++;
							if (i < bytes.length) {
								copySize++;
								if (0x43 == bytes[i]) {
									if (throwException) {
										throw new JposException(
												JposConst.JPOS_E_FAILURE,
												"This request is failure because the submitted data is not supported.");
									}
									copySize = 0;
								}
							}
						}
					}
					break;
				// tL (no digits) appends the top logo chunks; tbC and tpC are unsupported and are
				// dropped or thrown.
				case 0x74: // t
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if ((0 == escapeParamBuffer.length())
								&& (0x4C == bytes[i])) {
							// 'tL' top logo
							addArrayListElementsLast(getLogo(POSPrinterConst.PTR_L_TOP),
									byteList);
							copySize = 0;
						} else if (0x62 == bytes[i]) {
							i++;
							if (i < bytes.length) {
								copySize++;
								if ((0 == escapeParamBuffer.length())
										&& (0x43 == bytes[i])) {
									if (throwException) {
										throw new JposException(
												JposConst.JPOS_E_FAILURE,
												"This request is failure because the submitted data is not supported.");
									}
									copySize = 0;
								}
							}
						}
						else if (0x70 == bytes[i])
						{
							i++;
							if (i < bytes.length) {
								copySize++;
								if ((0 == escapeParamBuffer.length())
										&& (0x43 == bytes[i])) {
									if (throwException) {
										throw new JposException(
												JposConst.JPOS_E_FAILURE,
												"This request is failure because the submitted data is not supported.");
									}
									copySize = 0;
								}
							}
						}
					}
					break;
				// For uC, '!' forces 0, no digits passes -1, and otherwise n is used. uF feeds n
				// units, defaulting to 0.
				case 0x75: // u
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if (0x43 == bytes[i]) {
							int number = 0;
							if (1 == reverseVideo) {
								number = 0;
							} else if (0 == escapeParamBuffer.length()) {
								number = -1;
							} else {
								number = Integer.parseInt(escapeParamBuffer
										.toString());
							}
							byteList.add(underlineCommand(number, throwException));
							copySize = 0;
						} else if (0x46 == bytes[i]) {
							int number = 0;
							if (0 == escapeParamBuffer.length()) {
								number = 0;
							} else {
								number = Integer.parseInt(escapeParamBuffer
										.toString());
							}
							byteList.add(feedUnitsCommand(number, throwException));
							copySize = 0;
						}
					}
					break;
				// ESC|nvC changes only the height multiplier; the width setting from earlier calls
				// is kept.
				case 0x76: // v
					state = STATE_0;
					i++;
					if (i < bytes.length) {
						copySize++;
						if ((0 < escapeParamBuffer.length())
								&& (0x43 == bytes[i])) {
							int scale = Integer.parseInt(escapeParamBuffer
									.toString());
							multipleHeightSetting(scale, throwException);
							byteList.add(multipleHeightAndWidthCommand());
							copySize = 0;
						}
					}
					break;
				// An unknown command letter returns to text mode with the whole sequence left in
				// the run.
				default:
					// If an illegal pattern is detected, state turn to STATE_0
					state = STATE_0;
					break;
				}

				break;
			default:
				break;
			}
			
		}

		// Adds trailing text, including any unfinished escape at the end such as a lone "ESC|".
		if (0 != copySize) {
			byte[] buffer = new byte[copySize];
			System.arraycopy(bytes, beginIndex, buffer, 0, copySize);
			byteList.add(buffer);
		}

		return byteList;
	}

	public abstract List<byte[]> barCodeCommand(String barcode, int symbology,
			int height, int width, int alignment, int textPosition)
			throws JposException;

	/**
	 * Out-of-range numbers throw or are clamped to 1 or 20. With NV bit images, a fixed four-byte
	 * command carries the number in its third byte and needs no stored bitmap. Otherwise the
	 * stored chunks for the current rotateBitmap are joined into one array, and a bitmap never
	 * stored throws.
	 */
	private byte[] bitmapCommand(int number,
			boolean throwException) throws JposException {

		if (1 > number) {
			if (throwException) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, 
						"This request is illegal and set bitmap number to 1.");
			}
			else
			{
				number = 1;
			}
		}
		else if (20 < number)
		{
			if (throwException) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, 
						"This request is illegal and set bitmap number to 20.");
			}
			else
			{
				number = 20;
			}
		}

		byte[] functionReturn = null;
		byte[] bytes;
		int length = 0;
		int offset = 0;

		if (getCapNvBitImage()) {
			bytes = new byte[4];
			bytes[0x00] = 0x1c;
			bytes[0x01] = 0x70;
			bytes[0x02] = (byte) number;
			bytes[0x03] = 0x30;
			length += bytes.length;
			functionReturn = new byte[length];
			System.arraycopy(bytes, 0, functionReturn, offset, bytes.length);
		} else {
			// Converts the 1-based bitmap number to its slot index.
			number--;
			if (null == bitmapsNormalRotation[number])
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request failed because the specified bitmap number is not set.");

			// Normal rotation
			if (POSPrinterConst.PTR_RP_NORMAL == rotateBitmap)
			{
				// Sums the chunk lengths first and then copies the chunks in order; chunks of 3
				// and 5 bytes give one 8-byte array.
				for (int i = 0; i < bitmapsNormalRotation[number].size(); i++) {
					bytes = (byte[]) bitmapsNormalRotation[number].get(i);
					length += bytes.length;
				}
				functionReturn = new byte[length];
				for (int i = 0; i < bitmapsNormalRotation[number].size(); i++) {
					bytes = (byte[]) bitmapsNormalRotation[number].get(i);
					System.arraycopy(bytes, 0, functionReturn, offset,
							bytes.length);
					offset += bytes.length;
				}
			}
			else // 180 degree rotation
			{
				for (int i = 0; i < bitmaps180Rotation[number].size(); i++) {
					bytes = (byte[]) bitmaps180Rotation[number].get(i);
					length += bytes.length;
				}
				functionReturn = new byte[length];
				for (int i = 0; i < bitmaps180Rotation[number].size(); i++) {
					bytes = (byte[]) bitmaps180Rotation[number].get(i);
					System.arraycopy(bytes, 0, functionReturn, offset,
							bytes.length);
					offset += bytes.length;
				}
			}

		}

		return functionReturn;
	}

	/**
	 * Checks the number (1..20), the width (PTR_BM_ASIS or positive) and the alignment, then loads
	 * the image and builds both rotations at once. A later rotation change therefore needs no
	 * reload. Any load exception, including a null filename, becomes JPOS_E_NOEXIST.
	 */
	public void setBitmap(int number, String filename, int width,
			int alignment) throws JposException {
		 
		if ((1 > number) || (20 < number)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This request failed because the specified bitmap number is invalid.");
		}
		number--;

		if ((POSPrinterConst.PTR_BM_ASIS != width) && (0 >= width)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This request failed because the width parameter is illegal.");
		}
		// Rejects only negative values that are not one of the three alignment constants; any
		// value of 0 or above passes.
		if ((POSPrinterConst.PTR_BM_LEFT != alignment)
				&& (POSPrinterConst.PTR_BM_CENTER != alignment)
				&& (POSPrinterConst.PTR_BM_RIGHT != alignment) && (0 > alignment)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This request failed because the alignment parameter is illegal.");
		}

		Image image = null;
		try {
			// The extension of the BITMAP file is *.bmp
			if (filename.toLowerCase().endsWith(".bmp")) {
				image = BMPImageProcessor.getImageFromBMPFile(filename);
			} else {
				image = new ImageIcon(filename).getImage();
			}
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_NOEXIST);
		}

		bitmapsNormalRotation[number] = bitmapCommand(image, width, alignment,
				POSPrinterConst.PTR_RP_NORMAL);
		bitmaps180Rotation[number] = bitmapCommand(image, width, alignment,
				POSPrinterConst.PTR_RP_ROTATE180);
	}

	public abstract List<byte[]> bitmapCommand(Image image, int width,
			int alignment, int rotate) throws JposException;

	// the top logo for PTR_L_TOP, otherwise the bottom logo
	private List<byte[]> getLogo(int station) {
		if (POSPrinterConst.PTR_L_TOP == station) {
			return topLogo;
		} else {
			return bottomLogo;
		}
	}

	/**
	 * Data that contains bL or tL and had one removed is replaced by the stripped copy, so a logo
	 * does not print a logo. Parsing uses source 0 and throwException false, so no station command
	 * is added and bad sequences become text. The stored list also starts with the initialize and
	 * header commands. Locations other than top or bottom are ignored.
	 */
	public void setLogo(int location, String data) throws JposException {

		// Remove the logo escape sequences from the data
		if(((data.contains("\u001b|bL") || data.contains("\u001b|tL")))&&(checkEscapeLogoPrint(data)))
		{
			data = setLogoStrBuffer;
		}
			
		if (POSPrinterConst.PTR_L_TOP == location) {
			topLogo = parseEscapeSequences(0, data, false);
			// Remove unnecessary escape command
			for (int i = 0; i < topLogo.size(); i++) {
				byte[] bytes = topLogo.get(i);
				if (1 == bytes.length) {
					if ((0x0f == bytes[0]) || (0x12 == bytes[0])) {
						topLogo.remove(i);
					}
				}
			}
		} else if (POSPrinterConst.PTR_L_BOTTOM == location) {
			bottomLogo = parseEscapeSequences(0, data, false);
			// Remove unnecessary escape command
			for (int i = 0; i < bottomLogo.size(); i++) {
				byte[] bytes = bottomLogo.get(i);
				if (1 == bytes.length) {
					if ((0x0f == bytes[0]) || (0x12 == bytes[0])) {
						bottomLogo.remove(i);
					}
				}
			}
		}
	}

	protected abstract byte[] getCharacterCodeBytes(String text);

	protected abstract byte[] boldCommand();

	protected abstract byte[] boldCommandReversed();

	protected abstract byte[] justifyLeftCommand();

	protected abstract byte[] justifyCenterCommand();

	protected abstract byte[] justifyRightCommand();

	public abstract byte[] paperCutCommand(int feedSize, boolean returnCut,
			boolean throwException) throws JposException;

	protected abstract void multipleHeightSetting(int height,
			boolean throwException) throws JposException;

	protected abstract void multipleWidthSetting(int width,
			boolean throwException) throws JposException;

	protected abstract byte[] multipleHeightAndWidthCommand()
			throws JposException;

	protected abstract byte[] feedLinesCommand(int lines, boolean throwException) throws JposException;

	protected abstract byte[] feedReverseCommand(int lines, boolean throwException) throws JposException;

	protected abstract byte[] reverseVideoCommand(boolean throwException) throws JposException;

	protected abstract byte[] reverseVideoCommandReversed(boolean throwException) throws JposException;

	protected abstract byte[] underlineCommand(int dots, boolean throwException) throws JposException;

	protected abstract byte[] feedUnitsCommand(int units, boolean throwException) throws JposException;

	public abstract byte[] selectReceiptStationCommand();

	public abstract byte[] selectSlipStationCommand();

	protected abstract boolean getCapNvBitImage();

	/**
	 * Linear scan for the first match, returning -1 when none is found.
	 */
	private int byteArrayIndexOf(byte[] bytes, byte target) {
		for (int i = 0; i < bytes.length; i++) {
			if (target == bytes[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Decodes the field with the default charset and parses it as decimal. A copy failure is
	 * swallowed, leaving zero bytes that parseInt rejects. An empty field also throws
	 * NumberFormatException, and markers out of order give a negative length, so new byte[] throws
	 * NegativeArraySizeException.
	 */
	private int byteArrayParseInt(byte[] bytes, int offset, int length) {
		byte[] buffer = new byte[length];
		try {
			System.arraycopy(bytes, offset, buffer, 0, length);
		} catch (Exception e) {
		}
		String string = new String(buffer);
		return Integer.parseInt(string);
	}
	
	// Removes the logo escape sequences ('bL' / 'tL') and keeps the rest in setLogoStrBuffer
	private boolean checkEscapeLogoPrint(String data)
	{
		// Index of the character being checked
		int checkIndex=0;
		
		//文字数
		int startWordNum=0;
		
		//base文字列をchar配置に分解
		char[] ptrCharactersList=data.toCharArray();
		
		// checkEscapeFlag records whether any logo sequence was removed during this call and
		// becomes the return value. checkLogoEscapeFlag marks a removal in the current pass so
		// that the search restarts.
		int checkEscapeFlag=0;
		int checkLogoEscapeFlag=0;
		
		String textBefore="";
		String textAfter="";
		
		// Finds each ESC| and checks the next two characters; bL or tL is cut out, keeping the
		// text before the ESC and after the 'L'. For "A ESC|bL B" the sequence starts at 1, 'L' is
		// at 4, and the result is "AB". The search then restarts on "AB", finds no ESC|, and
		// stops.
		startWordNum=data.indexOf("\u001b|");
		checkIndex=startWordNum+2;
		while(-1!=startWordNum && checkIndex<ptrCharactersList.length)
		{
			// Next character of the ESC
			switch (ptrCharactersList[checkIndex]) {
			case 0x62 :	
				checkIndex++;
				if(checkIndex<ptrCharactersList.length && 0x4C==ptrCharactersList[checkIndex])
				{
					//LOGOコマンドが含まれる場合、escapeであるCommandを削除
					textAfter="";
					textBefore=String.copyValueOf(ptrCharactersList,0,startWordNum);
					if(data.length()>checkIndex+1)
					{
						textAfter=String.copyValueOf(ptrCharactersList,checkIndex+1,ptrCharactersList.length-checkIndex-1);
					}
					setLogoStrBuffer=textBefore+textAfter;					
					ptrCharactersList=setLogoStrBuffer.toCharArray(); 
					checkLogoEscapeFlag=1;
					checkEscapeFlag=1;
					checkIndex++;
				}else {
					startWordNum=data.indexOf("\u001b|",checkIndex+1);
					checkIndex=startWordNum+2;
				}break;	
			case 0x74 :
				checkIndex++;
				if(checkIndex<ptrCharactersList.length && 0x4C==ptrCharactersList[checkIndex])
				{
					//LOGOコマンドが含まれる場合、escapeであるCommandを削除
					textAfter="";
					textBefore=String.copyValueOf(ptrCharactersList,0,startWordNum);
					if(data.length()>checkIndex+1)
					{
						textAfter=String.copyValueOf(ptrCharactersList,checkIndex+1,ptrCharactersList.length-checkIndex-1);
					}
					setLogoStrBuffer=textBefore+textAfter;					
					ptrCharactersList=setLogoStrBuffer.toCharArray(); 
					checkLogoEscapeFlag=1;
					checkEscapeFlag=1;
					checkIndex++;
				}else{
					startWordNum=data.indexOf("\u001b|",checkIndex+1);
					checkIndex=startWordNum+2;
				}break;	
			default:
				startWordNum=data.indexOf("\u001b|",checkIndex+1);
				checkIndex=startWordNum+2;
			}

			
			// Ends the scan once the position passes the end of the current data string.
			if(!(data.length()>checkIndex)){
				break;
			}
			//次以降にLOGOコートがある為検索処理
			if(1==checkLogoEscapeFlag)
			{			
				// Restarts the search from the beginning of the shortened text so that any later
				// logo sequences are found at their new positions.
				data=setLogoStrBuffer;
				startWordNum=data.indexOf("\u001b|");
				checkIndex=startWordNum+2;
				checkLogoEscapeFlag=0;
			}

			
		}
		
		if(checkEscapeFlag==1)
		{
			return true;
			
		}else{
			return false;
		}
	}
}
