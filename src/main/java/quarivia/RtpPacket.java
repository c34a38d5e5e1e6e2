package quarivia;

public final class RtpPacket
{
	byte[] buffer = null;
	int length = 0;

	//
	// get raw buffer
	//
	public final byte[] getBuffer() { return buffer; }

	//
	// get buffer length
	//
	public final int getLength() { return length; }

	//
	// get header len
	//
	private int headerLength()
	{
		// Buffers shorter than the fixed 12-byte header are treated as all header.
		if(length < 12)
			return length;

		int ret = 12;

		// The CSRC count is the low 4 bits of byte 0. For 0x82 that gives 2 CSRCs, so the header
		// is 12 + 8 = 20 bytes.
		int csrcCount = (length >= 12) ? (buffer[0] & 0xf) : 0;

		ret += (4*csrcCount);

		//TODO: check extension, if any

		return ret;
	}

	//
	// set payload len
	//
	public final void setPayloadLength(int payload)
	{
		// With 2 CSRCs and a 160-byte payload, length becomes 20 + 160 = 180.
		length = headerLength() + payload;
	}

	//
	// clear extension bit
	//
	public final void clearExtension()
	{
		if(length >= 12)
			buffer[0] = setBit(false, buffer[0], 4);
	}

	//
	// set the marker bit
	//
	public final void setMarker()
	{
		if(length >= 12)
			buffer[1] = setBit(true, buffer[1], 7);
	}

	//
	// set payload type (keep existing marker)
	//
	public final void setPayloadType(int type)
	{
		if(length >= 12)
			buffer[1] = (byte)((buffer[1] & 0x80) | (type & 0x7F));
	}

	//
	// set sequence number
	//
	public final void setSequenceNumber(int n)
	{
		if(length >= 12)
			writeShort(n, buffer);
	}

	//
	// set timestamp
	//
	public final void setTimestamp(long n)
	{
		if(length >= 12)
			writeUnsigned(n, buffer, 4, 8);
	}

	//
	// set ssrc
	//
	public final void setSsrc(long n)
	{
		if(length >= 12)
			writeUnsigned(n, buffer, 8, 12);
	}

	//
	// constructor - initializes the header with some default stuff
	//
	public RtpPacket(byte[] b, int s)
	{
		buffer = b;
		length = s;

		// Raising length to 12 lets every setter below write. The buffer must therefore hold at
		// least 12 bytes.
		if(length < 12)
			length = 12;

		long ssrc = PhoneEngine.newSsrc();
		int seq = PhoneEngine.newSequenceNumber();

		// The initial timestamp is in the range 1..99998.
		long ts = PhoneEngine.getInstance().random.nextInt(99998) + 1L;

		// set transport version
		buffer[0] = (byte)((buffer[0] & 0x3F) | 0x80);

		// set payload type
		setPayloadType(15);

		// init sequence number
		setSequenceNumber(seq);

		// set a random initial timestamp
		setTimestamp(ts);

		// set ssrc
		setSsrc(ssrc);
	}

	//
	// read some number of unsigned bytes
	//
	public static long readUnsigned(byte[] b, int offset, int end)
	{
		long ret = 0;

		for(int i = offset; i < end; i++)
		{
			// Big-endian: bytes {0x12, 0x34} read as 0x1234. At most 8 bytes fit in the long.
			ret = (ret<<8) + (b[i] & 0xFF);
		}

		return ret;
	}

	//
	// write some number of unsigned (not signed, since it's data) bytes
	//
	public static void writeUnsigned(long data, byte[] b, int offset, int end)
	{
		// Big-endian, so writeUnsigned(0x1234, b, 2, 4) sets b[2]=0x12 and b[3]=0x34. Higher bits
		// that do not fit are dropped.
		for(int i = end-1; i >= offset; i--)
		{
			b[i] = (byte)(data % 256);
			data >>= 8;
		}
	}

	//
	// write a short
	//
	public static void writeShort(int data, byte[] b)
	{
		writeUnsigned(data, b, 2, 4);
	}

	//
	// sets one bit
	//
	private static byte setBit(boolean value, byte data, int bit)
	{
		if(value == true)
		{
			return (byte)(data | (1 << bit));
		}

		else
		{
			// Setting the bit and then XORing it clears it. For bit 4, 0x9A becomes 0x8A.
			return (byte)((data | (1 << bit)) ^ (1 << bit));
		}
	}
}
