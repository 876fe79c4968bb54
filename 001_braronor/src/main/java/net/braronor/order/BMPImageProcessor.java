package net.braronor.order;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;

/**
 * This class decodes uncompressed BMP files with 24, 8 or 1 bits per pixel into AWT images. Rows
 * in the file are stored bottom-up.
 */
public class BMPImageProcessor {

	/**
	 * @brief read an image from a BMP file (24/8/1 bits per pixel)
	 * @param filePath BMPファイルのパス
	 * @return image, or null if the bit count is not supported
	 */
	public static Image getImageFromBMPFile(String filePath)
			throws BMPImageProcessorException {

		try (FileInputStream fs = new FileInputStream(filePath)) {
			final Image imgImage;

			// Any exception inside this try block, including short reads, index errors or division
			// by a zero height, is reported as BMP_FILE_FORMAT_NOT_SUPPORT. The stream is closed
			// on both paths.

			//read file header
			final byte bmFileHeaderLength = 14;
			byte[] bmFileHeader = new byte[bmFileHeaderLength];
			// Fields are little-endian. For example, bytes 2..5 of the file header hold the file
			// size with byte 2 as the least significant.
			fs.read(bmFileHeader, 0, bmFileHeaderLength);

			//read info header
			final byte biInfoHeaderLength = 40;
			byte[] biInfoHeader = new byte[biInfoHeaderLength];
			fs.read(biInfoHeader, 0, biInfoHeaderLength);

			//bmSize (file size, in bytes)
			int bmSize = (
					((bmFileHeader[5]&0xff)<<24) | ((bmFileHeader[4]&0xff)<<16)
					| ((bmFileHeader[3]&0xff)<<8) | (bmFileHeader[2]&0xff)
					);

			//biSize (size of the info header, in bytes)
			int biSize = (
					((biInfoHeader[3]&0xff)<<24) | ((biInfoHeader[2]&0xff)<<16)
					| ((biInfoHeader[1]&0xff)<<8) | (biInfoHeader[0]&0xff)
					);

			// A larger info header (V4, V5) is skipped past, so the palette and pixels are read
			// from where they start.
			fs.skip(biSize - biInfoHeaderLength);

			//biWidth(the width of BMP, in pixels)
			int biWidth = (
					((biInfoHeader[7]&0xff)<<24) | ((biInfoHeader[6]&0xff)<<16)
					| ((biInfoHeader[5]&0xff)<<8) | (biInfoHeader[4]&0xff)
					);

			//biHeight(the height of BMP, in pixels)
			int biHeight = (
					((biInfoHeader[11]&0xff)<<24) | ((biInfoHeader[10]&0xff)<<16)
					| ((biInfoHeader[9]&0xff)<<8) | (biInfoHeader[8]&0xff)
					);

			//biPlanes(the number of target format color pictures, 1)
			int biPlanes = (
					((biInfoHeader[13]&0xff)<<8) | (biInfoHeader[12]&0xff)
					);

			//biBitCount(the number of bits to represent a pixel, 1/4/8/16...)
			int biBitCount = (
					((biInfoHeader[15]&0xff)<<8) | (biInfoHeader[14]&0xff)
					);

			//biCompression(compression format,0:not compression)
			int biCompression = (
					(biInfoHeader[19]<<24) | (biInfoHeader[18]<<16)
					| (biInfoHeader[17]<<8) | biInfoHeader[16]
					);

			//biSizeImage(the size of the pixel data, in bytes)
			int biSizeImage = (
					((biInfoHeader[23]&0xff)<<24) | ((biInfoHeader[22]&0xff)<<16)
					| ((biInfoHeader[21]&0xff)<<8) | (biInfoHeader[20]&0xff)
					);

			//biXPelsPerMeter(horizontal resolution)
			int biXPelsPerMeter = (
					((biInfoHeader[27]&0xff)<<24) | ((biInfoHeader[26]&0xff)<<16)
					| ((biInfoHeader[25]&0xff)<<8) | (biInfoHeader[24]&0xff)
					);

			//biYPelsPerMeter(Vertical resolution)
			int biYPelsPerMeter = (
					((biInfoHeader[31]&0xff)<<24) | ((biInfoHeader[30]&0xff)<<16)
					| ((biInfoHeader[29]&0xff)<<8) | (biInfoHeader[28]&0xff)
					);

			//biClrUsed(the number of color indexes that are actually used)
			int biClrUsed = (
					((biInfoHeader[35]&0xff)<<24) | ((biInfoHeader[34]&0xff)<<16)
					| ((biInfoHeader[33]&0xff)<<8) | (biInfoHeader[32]&0xff)
					);

			//biClrImportant(the number of color indexes that are most important for picture
			int biClrImportant = (
					((biInfoHeader[39]&0xff)<<24) | ((biInfoHeader[38]&0xff)<<16)
					| ((biInfoHeader[37]&0xff)<<8) | (biInfoHeader[36]&0xff)
					);


			// Compressed pixel data is not supported.
			if (biCompression != 0)
				throw new BMPImageProcessorException(BMPImageProcessorException.BMP_FILE_FORMAT_NOT_SUPPORT);

			if (biSizeImage == 0){
				//biSizeImage only support biCompression = 0
				int rowBytesNum = ((biWidth*biBitCount + 31) & (~31))>>3;
				biSizeImage = rowBytesNum*biHeight;
			}

			// Each pixel is stored as B, G, R. Row stride is taken from biSizeImage/biHeight, so a
			// zero height fails here.
			if(biBitCount == 24){

				//format file BMP24(bits per pixel 24)
				int realBytesPerRow = biSizeImage/biHeight; 	//the real width of a byte(display picture, in bytes)
				// For example, a width of 10 pixels gives 30 data bytes per row. With a 32-byte
				// stride, the padding is 2.
				int paddingBytesPerRow = realBytesPerRow-biWidth*3;  //the number of bytes filled 0(the difference between real width and display picture width,in bytes)

				int[] pixels = new int[biWidth*biHeight]; 			//Pixels array
				// The buffer size multiplies the padding by 3 as well, so it is larger than stride
				// times height. The loop only advances by the padding once per row.
				byte[] pixelBuf = new byte[(biWidth+paddingBytesPerRow)*3*biHeight]; //data of pixel

				fs.read(pixelBuf, 0, (biWidth+paddingBytesPerRow)*3*biHeight);

				int count = 0;
				for (int y=0; y<biHeight; y++) {
					for (int x=0; x<biWidth;x++) {
						// Source row y fills image row biHeight-1-y, which flips the bottom-up
						// file into top-down order.
						pixels[biWidth*(biHeight-y-1)+x] = 0xff<<24 |
								((pixelBuf[count+2]&0xff)<<16) |
								((pixelBuf[count+1]&0xff)<<8) |
								((pixelBuf[count])&0xff);
						count += 3;
					}
					count += paddingBytesPerRow;
				}

				imgImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(
										biWidth, biHeight, pixels, 0, biWidth));

			} else if (biBitCount == 8){
				//format file BMP8(bits per pixel 8)
				boolean isUseColorTable = false;	//flag of using color table
				int colorTableLength = 0;			//number of color table

				// biClrUsed > 0 gives the palette length. Zero means the full 256 entries.
				if (biClrUsed > 0){
					isUseColorTable = true;
					colorTableLength = biClrUsed;
				} else {
					isUseColorTable = false;
					colorTableLength = 1 << biBitCount; //1<<8
				}

				int colorTab[] = new int[colorTableLength]; //Color table
				byte colorTabDValue[] = new byte[colorTableLength*4]; //color in color table

				//Read color table
				fs.read(colorTabDValue, 0, colorTableLength*4); //One color uses 4 bytes

				int count = 0;
				for (int i = 0; i < colorTableLength; i++){
					colorTab[i] = 0xff<<24 | ((colorTabDValue[count+2]&0xff)<<16)
										   | ((colorTabDValue[count+1]&0xff)<<8)
										   | (colorTabDValue[count]&0xff);
					count += 4;
				}

				int realBytesPerRow = (
						biSizeImage/biHeight); 	//the real width of a byte(display picture, in bytes)
				int paddingBytesLength = realBytesPerRow - biWidth ; //the number of bytes filled 0(the difference between real width and display picture width,in bytes)

				int[] pixels = new int[biWidth*biHeight]; 			//Pixels array
				byte[] pixelBuf = new byte[(biWidth+paddingBytesLength)*biHeight]; //data of pixel

				fs.read(pixelBuf, 0, (biWidth+paddingBytesLength)*biHeight); //Read pixels data

				//Fill data to pixels from bottom left corner, from left to right, from bottom to top
				//The picture align by 4 bytes
				count = 0;
				for (int y = 0; y < biHeight; y++){

					for (int x = 0; x < biWidth; x++){
						pixels[(biWidth)*(biHeight-y-1)+x] = colorTab[pixelBuf[count]&0xff];
						count++;
					}
					count += paddingBytesLength;
				}

				imgImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(
										biWidth, biHeight, pixels, 0, biWidth));

			} else if (biBitCount == 1){
				//format file BMP1(bits per pixel 1)
				boolean isUseColorTable = false;	//flag of color table
				int colorTableLength = 0;			//number of color table

				if (biClrUsed > 0){
					isUseColorTable = true;
					colorTableLength = biClrUsed;
				} else {
					isUseColorTable = false;
					colorTableLength = 1<<biBitCount; //1<<1
				}

				int colorTab[] = new int[colorTableLength]; 		//Color table
				byte colorTabDValue[] = new byte[colorTableLength*4]; //color in color table

				//Read color table
				fs.read(colorTabDValue, 0, colorTableLength*4); //One color uses 4 bytes

				int count = 0;
				for (int i = 0; i < colorTableLength; i++){
					colorTab[i] = 0xff<<24 | ((colorTabDValue[count+2]&0xff)<<16)
										   | ((colorTabDValue[count+1]&0xff)<<8)
										   | (colorTabDValue[count]&0xff);
					count += 4;
				}

				byte grayScale = 0; 	//Temporary gray scale
				byte value = 0; 		//Temporary binary
				int realBytesPerRow = 0; 		//The real time width of a byte in pixel
				int paddingBytesLength ; 	//Incomplete byte fill 0

				// For example, a width of 10 pixels needs 2 bytes per row, which pads to 4 bytes.
				realBytesPerRow = biWidth/8;
				if(biWidth % 8 !=0){
					realBytesPerRow ++;
				}

				byte bufferBytesRowNum;
				// This computes the pad needed to reach a 4-byte boundary. For example, 2 bytes
				// gives (2+2)%4 == 0, so the pad is 2.
				if((realBytesPerRow + 3)%4 == 0){ //four-byte align
					bufferBytesRowNum = 3;
				} else if((realBytesPerRow + 2)%4 == 0) {
					bufferBytesRowNum = 2;
				} else if((realBytesPerRow + 1)%4 == 0) {
					bufferBytesRowNum = 1;
				} else {
					bufferBytesRowNum = 0;
				}
				//padding bytes per row
				paddingBytesLength = realBytesPerRow + bufferBytesRowNum - realBytesPerRow;

				int[] pixels = new int[biWidth*biHeight]; 				//pixels array
				byte[] pixelBuf = new byte[(realBytesPerRow+bufferBytesRowNum)*biHeight]; //data in pixels

				//read data in pixels
				fs.read(pixelBuf, 0, (realBytesPerRow+bufferBytesRowNum)*biHeight);

				//fill data to pixels
				//pixel array start from bottom left corner, from left to right, from bottom to top,
				//4 bytes align
				count = 0;
				int rowByteNum = realBytesPerRow + bufferBytesRowNum;
				for (int y = 0; y < biHeight; y++){
					for (int x = 0; x < biWidth; x++){
						int inByteIndex = x/8;
						int inBytePindex = x%8;
						// This path indexes the buffer bottom-up directly instead of flipping on
						// write. Bit 7 of each byte holds the leftmost pixel.
						grayScale = pixelBuf[(biHeight-(y+1))*rowByteNum+inByteIndex];
						value = (byte)(grayScale&(0x80>>inBytePindex));
						int index = y*biWidth+x;
						// Only palette entries 0 and 1 are ever used.
						pixels[index]=(value == 0) ? colorTab[0] : colorTab[1]; //Get the colorTab[value]
					}
				}

				//create picture Toolkit.createImage
				imgImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(
										biWidth, biHeight, pixels, 0, biWidth));
			} else{
				// Unsupported bit counts return null instead of throwing.
				imgImage = null;
			}
			return imgImage;
		}
		catch (Exception e) {
			throw new BMPImageProcessorException(BMPImageProcessorException.BMP_FILE_FORMAT_NOT_SUPPORT);
		}
	}

	/**
	 * @brief not implemented; does nothing
	 * @param img Image
	 * @param path String
	 */
	public static void createBMPFileFromImage(final Image img, String path) throws BMPImageProcessorException
	{
	}


}
