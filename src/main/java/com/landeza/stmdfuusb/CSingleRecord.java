package com.landeza.stmdfuusb;

public abstract class CSingleRecord 
{
	public byte RecType;
	protected int Address;
	public int DataLen;
	// Строка вида "S1050000BB"
	
	public byte[] Data;
	public CSingleRecord()
	{
	}
	// Чтение следующего символа без проверки корректности
	protected char getChar()
	{
		// No bounds check: reading past the end of mCharArr throws ArrayIndexOutOfBoundsException.
		return mCharArr[mCurPos++]; 
	}
	// Чтение байта из двух шестнадцатеричных символов с учётом в контрольной сумме
	protected byte getByte()
	{
		// Expects two uppercase hex digits; any other character adds 0 to that nibble.
		byte B = 0;
		for (int i = 0; i < 2; i++)
		{
			B <<= 4;
			switch (mCharArr[mCurPos])
			{
			case '0': B += 0; break;
			case '1': B += 1; break;
			case '2': B += 2; break;
			case '3': B += 3; break;
			case '4': B += 4; break;
			case '5': B += 5; break;
			case '6': B += 6; break;
			case '7': B += 7; break;
			case '8': B += 8; break;
			case '9': B += 9; break;
			case 'A': B += 10; break;
			case 'B': B += 11; break;
			case 'C': B += 12; break;
			case 'D': B += 13; break;
			case 'E': B += 14; break;
			case 'F': B += 15; break;
			} // switch
			mCurPos++;
		} // for
		// Every byte read is added to mCS, including count, address, data and checksum.
		mCS += CTools.ByteToUInt(B);
		
		return B;
	} // getB
	protected int getWord()
	{
		// Big-endian: bytes 0x12 then 0x34 give 0x1234.
		return (CTools.ByteToUInt(getByte()) << 8)
				+ CTools.ByteToUInt(getByte());
	} // getW()
	public abstract boolean fillFromString(String S);
	// Поля, используемые при заполнении
	protected char[] mCharArr;
	protected int mCurPos;
	protected int mCS;
	
} // class CSingleRecord
