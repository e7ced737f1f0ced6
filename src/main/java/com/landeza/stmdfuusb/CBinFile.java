/*
 * Loads a raw binary firmware image into memory pages: open() reads the file in chunks of
 * mMemPageSize bytes and stores each chunk as a CMemPage whose address follows the previous one,
 * starting at the address given to the constructor. Failures are reported through the error code
 * and message setters of CFirmwareFile.
 */
package com.landeza.stmdfuusb;

import java.io.File;
import java.io.FileInputStream;

public class CBinFile extends CFirmwareFile 
{
	private int mStartAddress;
			
	public CBinFile(String fileName, int startAddress) 
	{
		super(fileName);
		mStartAddress = startAddress;
		mFormatName = "Raw binary";
	}	

	@Override
	public boolean open() 
	{
		boolean result = false;
		boolean success = false;
		mPageList.clear();
		
		File file = new File(mFileName);
		
		byte[] buf = new byte[mMemPageSize];
		
		try 
		{
			FileInputStream reader = new FileInputStream(mFileName);
			success = true;
			try
			{
				int readLen = reader.read(buf);
				
				int address = mStartAddress;
				
				// Each page holds what one read returned; with full reads, a 2500-byte file at
				// 0x08000000 with 1024-byte pages gives pages at 0x08000000, 0x08000400 and
				// 0x08000800 of 1024, 1024 and 452 bytes.
				while(readLen > 0)
				{
					CMemPage page = new CMemPage(mMemPageSize);
					page.Address = address;
					page.Length = readLen;
					System.arraycopy(buf, 0, page.Data, 0, readLen);
					mPageList.add(page);
					
					address += readLen;
					
					readLen = reader.read(buf);
				}
			}
			catch(Exception ex)
			{
				success = false;
				setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
				setLastErrorStr("Error of reading file " + mFileName);
			}
			reader.close();
		} 
		catch (Exception ex) 
		{
			setLastErrorCode(ERROR_CODE_NO_FILE);
			setLastErrorStr("Cannot open file " + mFileName);
		}
		
		// success is set once the file opens and dropped again by a read error. A file of zero
		// bytes gives ERROR_CODE_FILE_EMPTY.
		if(success)
		{
			if(mPageList.isEmpty()){
				setLastErrorCode(ERROR_CODE_FILE_EMPTY);
			}else{
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public void close() 
	{
		if(mWriteMode)
		{
			mWriteMode = false;
		}		
	}
	
	@Override
	public String getInfo()
	{
		return "Firmware info:\npath: " + mFileName + 
						"\nformat: " + mFormatName + 
				        "\naddress: " + String.format("0x%08X", mStartAddress);
	}

}
