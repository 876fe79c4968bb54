package net.braronor.order;

/**
 * @class BMPImageProcessorException
 * @brief This class implements the exception class
 */
public class BMPImageProcessorException extends Exception
{
	/**
	 * These are the error codes returned by getErrorCode. The default code 0 never comes from the
	 * shown constructors.
	 */
	public static final int FILE_NOT_EXIST				= 1;
	public static final int BMP_FILE_FORMAT_NOT_SUPPORT	= 2;
        
	private int errorCode = 0;

	/**
	 * This method is constructor of BMPImageProcessorException class
	 * @param[in] errorCode error code
	 */
	public BMPImageProcessorException(int errorCode)
	{
		this.errorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
}
