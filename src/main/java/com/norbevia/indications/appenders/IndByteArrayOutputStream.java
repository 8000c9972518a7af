package com.norbevia.indications.appenders;

import java.io.ByteArrayOutputStream;

/**
 * Gives access to the buffer and the count so a datagram can be sent without copying.
 */
public class IndByteArrayOutputStream extends ByteArrayOutputStream
{
	public IndByteArrayOutputStream(final int size)
	{
		super(size);
	}

	public int getCount()
	{
		return count;
	}

	public byte[] getBuffer()
	{
		return buf;
	}
}
