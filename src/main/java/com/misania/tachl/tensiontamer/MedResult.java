package com.misania.tachl.tensiontamer;

// Class used to hold all the possible results from a meditation session
public class MedResult {
	long timestamp;
	int hr;
	int maxdec;
	int averdec;
	
	public MedResult()
	{
		
	}
	public MedResult(long timestampin, int hrin, int maxdecin, int averdecin)
	{
		timestamp = timestampin;
		hr = hrin;
		maxdec = maxdecin;
		averdec = averdecin;
	}
	
	
	/**
	 * Position is the only label in the result: index 0 timestamp, 1 hr, 2 maxdec, 3 averdec.
	 */
	public String[] ToStringArray()
	{
		String[] result = new String[4];
		result[0] = String.valueOf(timestamp);
		result[1] = String.valueOf(hr);
		result[2] = String.valueOf(maxdec);
		result[3] = String.valueOf(averdec);
		return result;
	}

}
