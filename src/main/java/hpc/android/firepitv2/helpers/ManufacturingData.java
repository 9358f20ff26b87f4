package hpc.android.firepitv2.helpers;

/**
 * Class to build the Manufacturing data object from the advertisement.
 */
public class ManufacturingData
{
	/**
	 * build() accepts only payloads of exactly this size.
	 */
	public static final int MANUFACTURING_DATA_LENGTH = 8;
	
	private int mLength;
	private int mType;
	private int mOutputState;
	private int mTimeRemaining;
	private int mTemperature;
	private int mPairingModeEnabled;
	
	public ManufacturingData(int length, int type, int outputState, int timeRemaining, int temperature, int pairingModeEnabled)
	{
		this.mLength = length;
		this.mType = type;
		this.mOutputState = outputState;
		this.mTimeRemaining = timeRemaining;
		this.mTemperature = temperature;
		this.mPairingModeEnabled = pairingModeEnabled;
	}
	
	/**
	 * Build the Manufacturing object.
	 * @param data Manufacturing data bytes.
	 * @return ManufacturingData object.
	 */
	public static ManufacturingData build(byte[] data)
	{
		ManufacturingData result = null;
        // Any other length, including empty, returns null.
        if (data.length == MANUFACTURING_DATA_LENGTH)
        {
        	// Single-byte fields are not masked, so bytes 0x80 to 0xFF come out negative
        	// (-128..-1).
        	int length = data[0];
        	int type = data[1];
        	int outputState = data[2];
        	// Two-byte fields are little-endian and unsigned (0..65535). For example, data[3]=0x2C
        	// and data[4]=0x01 give 0x012C = 300.
        	int timeRemaining = (data[4] & 0x00FF) << 8 | (data[3] & 0x00FF);
        	int temperature = (data[6] & 0x00FF) << 8 | (data[5] & 0x00FF);
        	int pairingModeEnabled = data[7];
			result = new ManufacturingData(length, type, outputState, timeRemaining, temperature, pairingModeEnabled);
        }
		return result;
	}

	/**
	 * @return the mLength
	 */
	public int getLength()
	{
		return mLength;
	}

	/**
	 * @return the mType
	 */
	public int getType()
	{
		return mType;
	}

	/**
	 * @return the mOutputState
	 */
	public int getOutputState()
	{
		return mOutputState;
	}

	/**
	 * @return the mTimeRemaining
	 */
	public int getTimeRemaining()
	{
		return mTimeRemaining;
	}

	/**
	 * @return the mTemperature
	 */
	public int getTemperature()
	{
		return mTemperature;
	}

	/**
	 * @return the mPairingModeEnabled
	 */
	public int getPairingModeEnabled()
	{
		return mPairingModeEnabled;
	}
}
