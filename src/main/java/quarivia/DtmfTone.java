/*
 * Generates 16-bit PCM samples for one DTMF key by summing two sine waves: a low row frequency and
 * a high column frequency from the standard 4x4 keypad grid. The public constructor maps a key
 * character to its row and column. nextSample is then called repeatedly with the sample rate, and
 * each call advances an internal sample counter. The rate passed on the first call also sets the
 * counter's starting index.
 */
package quarivia;

final public class DtmfTone {
	/**
	 * Row frequencies in Hz, from the 1-2-3-A row down to the *-0-#-D row.
	 */
	static private final double lowFreqs[] = {697d,770d,852d,941d};
	/**
	 * Column frequencies in Hz, from the 1-4-7-* column across to the A-B-C-D column.
	 */
	static private final double highFreqs[] = {1209d,1336d,1477d,1633d};
	private double lowFreq;
	private double highFreq;
	private PhoneEngine phone = null;
	/**
	 * -1 marks that no sample has been produced yet; the first nextSample call replaces it.
	 */
	private int sampleCount = -1;
	//------------------------------------------------------------------
	static {
		for (int r = 0; r < 4; ++r)
			for (int c = 0; c < 4; ++c)
				new DtmfTone(lowFreqs[r],highFreqs[c]);
	}
	//------------------------------------------------------------------
	private DtmfTone(double lowFreq, double highFreq)
	{
		setFrequencies(lowFreq,highFreq);
	}
	//------------------------------------------------------------------
	public DtmfTone (PhoneEngine aPhone, String digit) {
		phone = aPhone;
		// Pairs are indexed [row][column]; '0' sits in the fourth row and second column, giving
		// 941 Hz and 1336 Hz.
		if (digit.equals("0")) setFrequencies(lowFreqs[3],highFreqs[1]);
		else if (digit.equals("1")) setFrequencies(lowFreqs[0],highFreqs[0]);
		else if (digit.equals("2")) setFrequencies(lowFreqs[0],highFreqs[1]);
		else if (digit.equals("3")) setFrequencies(lowFreqs[0],highFreqs[2]);
		else if (digit.equals("4")) setFrequencies(lowFreqs[1],highFreqs[0]);
		else if (digit.equals("5")) setFrequencies(lowFreqs[1],highFreqs[1]);
		else if (digit.equals("6")) setFrequencies(lowFreqs[1],highFreqs[2]);
		else if (digit.equals("7")) setFrequencies(lowFreqs[2],highFreqs[0]);
		else if (digit.equals("8")) setFrequencies(lowFreqs[2],highFreqs[1]);
		else if (digit.equals("9")) setFrequencies(lowFreqs[2],highFreqs[2]);
		else if (digit.equals("*")) setFrequencies(lowFreqs[3],highFreqs[0]);
		else if (digit.equals("#")) setFrequencies(lowFreqs[3],highFreqs[2]);
		else if (digit.equals("A")) setFrequencies(lowFreqs[0],highFreqs[3]);
		else if (digit.equals("B")) setFrequencies(lowFreqs[1],highFreqs[3]);
		else if (digit.equals("C")) setFrequencies(lowFreqs[2],highFreqs[3]);
		else if (digit.equals("D")) setFrequencies(lowFreqs[3],highFreqs[3]);
		else {
			// Any other string, including lowercase letters or multi-character input, falls back
			// to the '#' pair (941 Hz and 1477 Hz) and logs a warning at level 3.
			setFrequencies(lowFreqs[3],highFreqs[2]);
			phone.log (3,"WARNING,invalid dtmf: "+digit,false);
		}
	}
	//------------------------------------------------------------------
	private void setFrequencies(double lowFreq,double highFreq)
	{
		this.lowFreq = lowFreq;
		this.highFreq = highFreq;
	}
	//------------------------------------------------------------------
	private double toneAt(double rate, int sampleIndex)
	{
		// Angular step per sample in radians; for example, 697 Hz at 8000 Hz gives about 0.547.
		double lowRate = 2d*Math.PI*lowFreq/rate;
		double highRate = 2d*Math.PI*highFreq/rate;
		// Each tone is scaled by half, so the sum stays within -1 to 1.
		return 0.5*Math.sin(lowRate*sampleIndex)+
		       0.5*Math.sin(highRate*sampleIndex);
	}
	//------------------------------------------------------------------
	public final int nextSample (double rate) {
		// The first call starts at index (int)(rate/1000)*45 instead of zero, and each later call
		// adds one. At 8000 Hz that start is 8*45 = 360; the cast truncates, so 44100 Hz gives
		// 44*45 = 1980.
		if (sampleCount < 0) sampleCount = (int)(rate/1000d) * 45;
		else sampleCount += 1;
		// Multiplying by Short.MAX_VALUE maps the -1 to 1 tone onto the signed 16-bit range.
		return (int)(Short.MAX_VALUE*toneAt(rate,sampleCount));
	}
	//------------------------------------------------------------------
}
