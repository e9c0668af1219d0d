/*
 * Reads little-endian integers and zero-terminated strings from a byte array, returning 0 or null
 * instead of throwing when a read would pass the end; AsrEngine uses it to decode native detail
 * buffers.
 */
package com.fennolor;

public class ByteParser
{
	private static final String TAG = ByteParser.class.getSimpleName( );
	
	private byte[] mData;
	
	public ByteParser( byte[] bData )
	{
		mData = bData;
	}

	public byte[] getData( )
	{
		return mData;
	}
	
	public int getMaxLength( )
	{
		return mData != null ? mData.length : 0;
	}
	
	public int getInt( int nIndex )
	{
		if ( mData == null || nIndex < 0 || ( nIndex + 4 ) > mData.length)
			return 0;
		int b0 = mData[nIndex + 0] & 0xFF;
		int b1 = mData[nIndex + 1] & 0xFF;
		int b2 = mData[nIndex + 2] & 0xFF;
		int b3 = mData[nIndex + 3] & 0xFF;
		// Bytes 01 00 00 00 read as 1; a set high bit in the last byte makes the result negative.
		return b0 + ( b1 << 8 ) + ( b2 << 16 ) + ( b3 << 24);
	}
	
	public short getShort( int nIndex )
	{
		if ( mData == null || nIndex < 0 || ( nIndex + 2 ) > mData.length)
			return 0;
		int b0 = mData[nIndex + 0] & 0xFF;
		int b1 = mData[nIndex + 1] & 0xFF;
		return (short)( b0 + ( b1 << 8 ));
	}
	
	/**
	 * Counts bytes from nOffset up to the first zero byte; returns 0 both for an empty string and
	 * when no terminator appears before the end.
	 */
	public int parseStringLength( int nOffset )
	{
		int nMax = mData != null ? mData.length : 0;
		int nLength = 0;
		for ( int i = nOffset; i < nMax; i ++ )
		{
			if ( mData[i] == 0 )
			{
				nLength = i - nOffset;
				break;
			}
		}
		return nLength;
	}
	
	public String getString( int nOffset, int nLength )
	{
		int nMax = mData != null ? mData.length : 0;
		// Clamps the copy to the bytes left, so a length past the end is shortened rather than
		// failing; the bytes are decoded with the platform default charset.
		nLength = Math.min( nLength, nMax - nOffset );
		if ( nLength <= 0 )
			return null;
		
		byte[] buf = new byte[nLength];
		for ( int i = 0; i < nLength; i ++ )
		{
			buf[i] = mData[nOffset + i];
		}
		return new String( buf );
	}
}
