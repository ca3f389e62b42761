/*
 * Holds one value of a tagged type (an int, a long, a string or nothing) as a type tag plus a byte
 * array, and converts it back on demand. Ints and longs are packed big-endian by the private
 * helpers and unpacked again by the getters, equals and toString, while strings keep their encoded
 * bytes. Typed getters return 0 or an empty string when the tag does not match, so callers should
 * check IsInteger and the like first.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.constants.VariantType;

import java.util.Arrays;

// polymorfic value 
public class Variant
{
	private static final int MAX_VARIANT_VALUE_LEN = 256;
	
	/**
	 * Tag that decides how data is read; every getter, equals and toString switch on it.
	 */
	private VariantType type;
	/**
	 * Stays null for the empty variant; holds 4 bytes for an int, 8 for a long, otherwise encoded
	 * string bytes.
	 */
	private byte[]		data = null;
	
	public Variant () 
	{
		this.type = VariantType.VARIANT_EMPTY;
	}
	
	public Variant(int _value)
	{
		this.type = VariantType.VARIANT_INT;
		this.data = intToByteArray(_value);
	}
	
	public Variant(long _value)
	{
		this.type = VariantType.VARIANT_LONG;
		this.data = longToByteArray(_value);
	}

	public Variant(Object _object)
	{
		this.type = VariantType.VARIANT_EMPTY;
		this.data = _object.toString().getBytes();
	}

	public Variant(String _value)
	{
		this.type = VariantType.VARIANT_STRING;
		// getBytes uses the platform default charset, and GetStringValue and toString decode with
		// the same default.
		this.data = _value.getBytes();
	}
	
	VariantType GetType() { return this.type; }

	public boolean IsInteger() { return this.type == VariantType.VARIANT_INT; }
	
	public boolean IsLong() { return this.type == VariantType.VARIANT_LONG; }
	
	public boolean IsString() { return this.type == VariantType.VARIANT_STRING; }
	
	public boolean IsEmpty() { return this.type == VariantType.VARIANT_EMPTY; }
	
	public int GetIntValue()
	{
		// A type mismatch yields 0 rather than an error, so a stored zero and a wrong type look
		// the same here.
		return (this.type == VariantType.VARIANT_INT) ? Variant.byteArrayToInt(data) : 0;
	}
	
	public long GetLongValue()
	{
		return (this.type == VariantType.VARIANT_LONG) ? Variant.byteArrayToLong(this.data) : 0;
	}
	
	public String GetStringValue()
	{
		return (this.type == VariantType.VARIANT_STRING) ? new String(this.data) : new String("");
	}

	@Override
	public boolean equals(Object o) 
	{
		boolean bRet = false;
		Variant other = null;
		
		if (o != null)
		{
			if (this == o) 
			{
				bRet = true;
			}
			else
			{
				if (o instanceof Variant)
				{
					other = (Variant)o;
					
					// Variants with different tags are never equal, so an int 5 and a long 5
					// compare unequal.
					if (this.type == other.type)
					{
						switch (this.type)
						{
							case VARIANT_INT:
								bRet = (Variant.byteArrayToInt(this.data) == Variant.byteArrayToInt(other.data));
								break;
							case VARIANT_LONG:
								bRet = (Variant.byteArrayToLong(this.data) == Variant.byteArrayToLong(other.data));
								break;
							case VARIANT_STRING:
								bRet = Variant.compareByteArrays(this.data, other.data);
								break;
							// Empty variants compare equal whatever bytes they carry.
							case VARIANT_EMPTY:
								bRet = true;
								break;
						}						
					}
				}				
			}						
		}
		
		return bRet;
	}
	
	@Override
	public String toString()
	{	
		String sRet;
		
		switch (this.type)
		{
			case VARIANT_INT:
				sRet = Integer.toString(Variant.byteArrayToInt(this.data));
				break;
			case VARIANT_LONG:
				sRet = Long.toString(Variant.byteArrayToLong(this.data));
				break;
			case VARIANT_STRING:
				sRet = new String(this.data);
				break;
			case VARIANT_EMPTY:
				sRet = new String("");
				break;
			default:
				sRet = null;
				break;	
		}

		return sRet;
	}
	
	private static byte[] intToByteArray(int data) 
	{
		// Big-endian packing: 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}, and byteArrayToInt
		// reverses it.
		return new byte[]
				{
					(byte) ((data >> 24) & 0xff),
					(byte) ((data >> 16) & 0xff),
					(byte) ((data >> 8) & 0xff),
					(byte) ((data >> 0) & 0xff),
				};
	}

	private static int byteArrayToInt(byte[] data) 
	{			
		// Any array that is not exactly 4 bytes decodes as 0.
		if ((data == null) || (data.length != 4))
			return 0x0;

		// Masking with 0xff stops sign extension: without it byte 0xff widens to -1 and overwrites
		// the higher bits. With it, {0xff, 0xff, 0xff, 0xff} decodes back to -1.
		return (((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16)
					| ((data[2] & 0xff) << 8) | ((data[3] & 0xff) << 0));
	}

	private static byte[] longToByteArray(long data) 
	{
		return new byte[]
					{
						(byte) ((data >> 56) & 0xff),
						(byte) ((data >> 48) & 0xff),
						(byte) ((data >> 40) & 0xff),
						(byte) ((data >> 32) & 0xff),
						(byte) ((data >> 24) & 0xff),
						(byte) ((data >> 16) & 0xff),
						(byte) ((data >> 8) & 0xff),
						(byte) ((data >> 0) & 0xff),
					};
	}
	
	private static long byteArrayToLong(byte[] data) 
	{			
		if ((data == null) || (data.length != 8))
			return 0x0;

		// Each byte is widened to long before shifting, since an int shifted by 56 would only move
		// 24 bits because Java masks int shift distances to five bits.
		return (((long) (data[0] & 0xff) << 56)
					| ((long) (data[1] & 0xff) << 48)
					| ((long) (data[2] & 0xff) << 40)
					| ((long) (data[3] & 0xff) << 32)
					| ((long) (data[4] & 0xff) << 24)
					| ((long) (data[5] & 0xff) << 16)
					| ((long) (data[6] & 0xff) << 8) 
					| ((long) (data[7] & 0xff) << 0)
				);
	}

	private static boolean compareByteArrays(byte[] data1, byte[] data2)
	{
		boolean bRet = false;
		
		// Two null arrays count as equal and one null as unequal; Arrays.equals then compares
		// length and content.
		if (data1 == null && data2 == null)
		{
			bRet =  true;
		}
		else if (data1 == null || data2 == null)
		{
			bRet = false;
		}
		else
		{
			bRet = (Arrays.equals(data1, data2));
		}
		
		return bRet;
	}

}
