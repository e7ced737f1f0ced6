/*
 * Reads and writes Intel HEX text. fillPageList() parses each line from getNextString() into a
 * CHexRecord, applies the upper address from type-04 records and packs contiguous data into pages
 * of mMemPageSize, starting a new page at any gap. For writing, rewrite() opens the output and
 * writeData() emits 16-byte data records, plus type-04 records when the upper 16 address bits
 * change. close() then adds the end-of-file record. mCurrentHiAddress is the upper-address state
 * that both paths share.
 */
package com.landeza.stmdfuusb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class CHexFile extends CTextFirmwareFile{

	/**
	 * Upper 16 bits of the address, combined with each data record's 16-bit address.
	 */
	private int mCurrentHiAddress;
	
	public CHexFile(String fileName){
		super(fileName);
		mFormatName = "Intel HEX";
	}
	


	@Override
	public void fillPageList() 
	{
		mPageList.clear();
		
		CMemPage page = null;
		CMemPage fullPage = null;
		int len = 0;
		boolean isPageOpened = false;
		
		boolean isFileEnd = false;
		
		CHexRecord rec = new CHexRecord();
		
		while(true){
			
			String line = getNextString();
			
			if(line == null){
				break;
			}
			
			if(rec.fillFromString(line))
			{
				switch(rec.RecType){
					case CHexRecord.REC_TYPE_DATA:
					{
						rec.Address |= (mCurrentHiAddress << 16);
						
						if(!isPageOpened){
							page = new CMemPage(mMemPageSize);
							page.Address = rec.Address;
							len = 0;
							isPageOpened = true;
						}
						
						// A record that continues the open page is copied in when it fits. A
						// record after a gap closes the page and opens a new one at its own
						// address.
						if((page.Address + len) == rec.Address){
							if((rec.DataLen + len) <= page.getPageSize()){
								System.arraycopy(rec.Data, 0, page.Data, len, rec.DataLen);
								len += rec.DataLen;
								
								break;
							}
						}else{
							page.Length = len;
							fullPage = page;
							isPageOpened = false;
							
							page = new CMemPage(mMemPageSize);
							page.Address = rec.Address;
							len = 0;
							System.arraycopy(rec.Data, 0, page.Data, len, rec.DataLen);
							len += rec.DataLen;
							isPageOpened = true;
							
							break;
						}
	
						// Only a contiguous record that overflows the page reaches here. With
						// 1024-byte pages, len 1020 and a 16-byte record, 4 bytes finish the page
						// and it is added; the other 12 bytes open a new page at address + 4.
						if((len + rec.DataLen) >= page.getPageSize())
						{
							int tailLen = page.getPageSize() - len;
							System.arraycopy(rec.Data, 0, page.Data, len, tailLen);
							len += tailLen;
							
							int readCnt = tailLen;
							int leftCnt = rec.DataLen - readCnt;
							int address = rec.Address + tailLen; 
							
							while(leftCnt > 0)
							{
								page.Length = len;
								mPageList.add(page);
								
								page = new CMemPage(mMemPageSize);
								page.Address = address;
								
								if(leftCnt <= mMemPageSize){
									len = leftCnt;
								}else{
									len = mMemPageSize;
								}
								
								System.arraycopy(rec.Data, readCnt, page.Data, 0, len);
								readCnt += len;
								leftCnt -= len;
								address += len;
							}
						}
					}
					break;
					
					case CHexRecord.REC_TYPE_END_OF_FILE:
					{
						isFileEnd = true;
					}
					break;
					
					case CHexRecord.REC_TYPE_EXT_ADDRESS:
					{
						mCurrentHiAddress = (CTools.ByteToUInt(rec.Data[0]) << 8) + CTools.ByteToUInt(rec.Data[1]); 
					}
					break;
				}
			}
			
			// A page filled exactly is handed out through fullPage, and the next data record opens
			// a fresh page.
			if(isPageOpened)
			{
				if(len == page.getPageSize()){
					page.Length = len;
					fullPage = page;
					isPageOpened = false;
				}
			}
				
			if(fullPage != null)
			{
				mPageList.add(fullPage);
				fullPage = null;
			}
			
			// Lines after the end-of-file record are not read.
			if(isFileEnd){
				break;
			}
		}
		
		// The last, partly filled page is kept.
		if(isPageOpened)
		{
			page.Length = len;
			mPageList.add(page);
		}
	}
	
	public boolean rewrite(){
		boolean result = false;
		
		File f = new File(mFileName);
		String path = f.getParent();
		
		if(path != null){
			File dir = new File(path);
			dir.mkdirs();
		}

		try {
			mWriter = new BufferedWriter(new FileWriter(mFileName));
			result = true;
		} catch (Exception e) {
			setLastErrorStr("Cannot create file " + mFileName);
		}		
		
		mWriteMode = true;
		// Reset so that records below 64 KiB need no type-04 record before them.
		mCurrentHiAddress = 0;
		
		return result;
	}
	
	@Override
	public void close() 
	{	
		super.close();
		if(mWriteMode)
		{
			CHexRecord record = new CHexRecord(CHexRecord.REC_TYPE_END_OF_FILE);
			writeRecord(record);
			
			try {
				this.mWriter.close();
				
			} catch (Exception e) {
				setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
				setLastErrorStr("Cannot write file " + mFileName);
			}

			mWriteMode = false;
		}
		
	}
	
	private void writeRecord(CHexRecord record){
		String line = record.toString();	
		
		try {
			mWriter.write(line);
			mWriter.newLine();
		} catch (Exception e) {
			setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
			setLastErrorStr("Cannot write file " + mFileName);
		}		
	}
	
	private void writeHiAddress(int hiAddress)
	{
		CHexRecord record = new HexRecordHiAddress(hiAddress);
		writeRecord(record);
	}
	
	public void writeData(int address, byte[] data, int length)
	{
		int bytesInLine = 16;
		
		// Rounds up, so 40 bytes give three records of 16, 16 and 8 bytes; the length of the last
		// record comes from the end address.
		int recCount = (length / bytesInLine) + ((length % bytesInLine) == 0 ? 0 : 1);
		
		int addressEnd = address + length; 
		
		int dataPos = 0;
		
		CHexRecord record = new CHexRecord(CHexRecord.REC_TYPE_DATA);
		
		record.DataLen = bytesInLine;
		
		for(int i = 0; i < recCount; ++i){
			if(i == recCount - 1){
				record.DataLen = addressEnd - address;
			}
			
			int hiAddress = address >> 16;
			int loAddress = address & 0xFFFF; 
			
			// A type-04 record is written only when the upper 16 bits differ from the last ones
			// written.
			if(hiAddress != mCurrentHiAddress){
				writeHiAddress(hiAddress);
				mCurrentHiAddress = hiAddress;
			}
			
			record.Address = loAddress;
			
			System.arraycopy(data, dataPos, record.Data, 0, record.DataLen);
			
			writeRecord(record);
			
			address += bytesInLine;
			dataPos += bytesInLine;
		}
	}
	
	public long getFileSize()
	{
		return mFileSize;
	}
		
	public class HexRecordHiAddress extends CHexRecord
	{
		public HexRecordHiAddress(int address)
		{
			super();
			
			RecType = CHexRecord.REC_TYPE_EXT_ADDRESS;
			DataLen = 2;
			
			// The upper address word is stored as two bytes, high byte first, so 0x0800 gives 0x08
			// then 0x00.
			Data[0] = (byte)((address >> 8) & 0xFF);
			Data[1] = (byte)(address & 0xFF);
		}
	}
	
	public class CHexRecord extends CSingleRecord
	{
		public final static byte REC_TYPE_DATA = 0x00;
		public final static byte REC_TYPE_END_OF_FILE = 0x01;
		public final static byte REC_TYPE_EXT_ADDRESS = 0x04;
		
		
		private byte getFieldLength()
		{
			byte len = 0;
			
			switch(this.RecType){
			case REC_TYPE_DATA: len = (byte)DataLen; break;
			case REC_TYPE_END_OF_FILE: len = 0; break;
			case REC_TYPE_EXT_ADDRESS: len = 2; break;
			}
			
			return len;
		}

		/**
		 * Sums the length, both address bytes, the type and the data, and returns the two's
		 * complement of the low byte, so the whole record sums to zero modulo 256. An end-of-file
		 * record sums to 0x01 and gets checksum 0xFF.
		 */
		private int calcCS()
		{
			int sum = getFieldLength();
			int adr = Address;
			
			for(int i = 0; i < 2; ++i)
			{
				sum += adr & 0xFF;
				adr = adr >> 8;
			}
			
			sum += RecType;
			
			for(int i = 0; i < DataLen; ++i){
				sum += Data[i];
			}
			
			return (0x100 - (sum & 0xFF)) & 0xFF;
		}
		
		@Override
		public String toString(){
			// Line layout: colon, length, four-digit address, type, data bytes and checksum, all
			// as upper-case hex.
			String line = ":";
					
			line += String.format("%1$02X", getFieldLength());
			line += String.format("%1$04X", Address);
			line += String.format("%1$02X", RecType);
	
			for(int i = 0; i < DataLen; i++){
				line += String.format("%1$02X", Data[i]);
			}			
			
			line += String.format("%1$02X", calcCS());
			
			return line;
		}
		
		public CHexRecord(){
			Data = new byte[256];
			Address = 0;
			DataLen = 0;
		}
		
		public CHexRecord(byte type){
			this();
			RecType = type;
		}
		
		@Override
		public boolean fillFromString(String line)
		{
			boolean result = false;
			
			// Eleven characters is the shortest record: colon, length, address, type and checksum,
			// with no data.
			if(line.length() >= 11)
			{
				if(!line.startsWith(":")){
					return result;
				}
				
				mCharArr =  line.substring(1).toUpperCase().toCharArray();
				

				
				// Every character after the colon must be a hex digit, so a trailing space or
				// carriage return rejects the line.
				for(int i = 0; i < mCharArr.length; ++i){
					
					if(mCharArr[i] >= '0' && mCharArr[i] <= '9'){
						
					}else if((mCharArr[i] >= 'A') && (mCharArr[i] <= 'F')){
						
					}else{
						return result;
					}
				}
				
				mCurPos = 0;
				mCS = 0;
				
				DataLen = CTools.ByteToUInt(getByte());
				
				// Needs enough digits for the header, DataLen data bytes and the checksum; any
				// digits after that are ignored.
				if(mCharArr.length >= DataLen * 2 + 10)
				{
					
					Address = getWord();
					
					RecType = getByte();
												
					for(int i = 0; i < DataLen; ++i){
						Data[i] = getByte();
					}

					// checksum byte, accumulated into mCS
					getByte();
					
					// An Intel HEX checksum makes all bytes of a record sum to zero modulo 256, so
					// a zero low byte means the record checks out.
					result = (mCS & 0xFF) == 0;
				}	
			}
			
			return result;
		}
	}
}
