package com.landeza.stmdfuusb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;

public abstract class CTextFirmwareFile extends CFirmwareFile 
{
	protected long mFileSize;
	protected long mReadSize;
	protected BufferedReader mReader;
	protected BufferedWriter mWriter;
	protected boolean mWriteMode = false;
	public CTextFirmwareFile(String fileName) 
	{
		super(fileName);
	}
	@Override
	public boolean open()
	{
		boolean opened = false;
		boolean filled = false;
		File F = new File(mFileName);
		// File.length() returns 0 for a missing file, so mFileSize is set even when opening fails.
		mFileSize = F.length();
		mReadSize = 0;		
		try
		{
			mReader = new BufferedReader(new FileReader(mFileName));
			opened = true;
		}
		catch (Exception e)
		{
			// Не получилось открыть файл
			setLastErrorCode(ERROR_CODE_NO_FILE);
			setLastErrorStr("Cannot open file " + mFileName);
		}
		// Буфер читателя открыли
		if (opened)
		{
			// Cleared first, so the check below sees only errors raised by fillPageList.
			clearLastError();
			fillPageList();
			// Ошибок при разборе не было
			if (!isLastErrorSet())
			{
				// Пустой файл
				if (mPageList.isEmpty()) 
				{
					// Code 3 means the file was parsed but produced no pages. Code 1 means it
					// could not be opened.
					setLastErrorCode(ERROR_CODE_FILE_EMPTY);
				}
				else
					filled = true;					
			}
		} // if (opened)
		// True only when the reader opened, parsing set no error and at least one page was built.
		return filled;		
	} // open(...)
	@Override
	public void close() 
	{
		try
		{
			if (mReader != null)
				mReader.close();
		}
		catch (Exception e)
		{
		}
	}
	public String getNextString()
	{
		String s = null;
		if (mReader != null)
			try
			{
				// A read error gives null, which ends parsing like end of file, and marks the file
				// as corrupted so open() fails.
				s = mReader.readLine();
			}
			catch (Exception e)
			{
				// Ошибка чтения
				setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
				setLastErrorStr("Error of reading file " + mFileName);
			}
		// Line terminators are not counted in mReadSize.
		if (s != null)
			mReadSize += s.length();
		return s;
	} // getNextString
	protected abstract void fillPageList();

}
