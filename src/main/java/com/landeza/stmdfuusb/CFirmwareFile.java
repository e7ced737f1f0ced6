/*
 * Base for firmware file readers and writers. Subclasses fill mPageList in open(), callers read
 * pages by index, and the alignment helpers then reshape those pages in place. Errors are kept as
 * a last code and message, where ERROR_CODE_NONE means no error. mMemPageSize sizes every page
 * buffer, so pages built after setMemPageSize() use the new size.
 */
package com.landeza.stmdfuusb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public abstract class CFirmwareFile 
{
	public static final int ERROR_CODE_NONE = 0;
	public static final int ERROR_CODE_NO_FILE = 1;
	public static final int ERROR_CODE_FILE_CORRUPTED = 2;
	public static final int ERROR_CODE_FILE_EMPTY = 3;
	
	
	protected String mFileName;
	protected String mFormatName;
	protected int mLastErrorCode;
	protected String mLastErrorStr;
	protected int  mMemPageSize = 1024;
	protected boolean mWriteMode = false;

	protected ArrayList<CMemPage> mPageList;
	
	public static enum Alignment
	{
		ALIGN_2,
		ALIGN_4,
		ALIGN_8,
		ALIGN_32
	}
	
	public CFirmwareFile(String fileName)
	{
		mFileName = fileName;
		mLastErrorStr = "NoError";
		mPageList = new ArrayList<CMemPage>();
	}
	
	/**
	 * Inserts before the first page with a higher start address, so a sorted list stays sorted; a
	 * page with an equal address goes after the existing one.
	 */
	protected void addPageToList(CMemPage page){
		int pageCount = mPageList.size();
		for(int i = 0; i < pageCount; ++i){
			if(page.Address < mPageList.get(i).Address){
				mPageList.add(i, page);
				return;
			}
		}
		
		mPageList.add(page);
	}
	
	public int getPageCount(){
		return mPageList.size();
	}
	
	/**
	 * A number out of range gives null rather than throwing.
	 */
	public CMemPage getPage(int number){
		if(number >= 0 && number < mPageList.size()){
			return mPageList.get(number);
		}
		else{
			return null;
		}
	}
	
	/**
	 * Matches only a page's start address, not an address inside a page.
	 */
	protected CMemPage getPageByAddress(int address){
		for(int i = 0; i < mPageList.size(); ++i){
			CMemPage page = mPageList.get(i);
			if(page.Address == address){
				return page;
			}
		}
		return null;
	}
	
	public void setMemPageSize(int pageSize){
		mMemPageSize = pageSize;
	}
	
	public void sortPageList(){
		Collections.sort(mPageList);
	}
	
	private int getAlignSize(Alignment alignment){
		
		int alignSize = 0;
		
		switch(alignment){
			case ALIGN_8: alignSize = 8; break;
			case ALIGN_2: alignSize = 2; break;
			case ALIGN_32: alignSize = 32; break;
			case ALIGN_4: alignSize = 4; break;
		}
		
		return alignSize;
	}
	
	/**
	 * Pads each page's length up to a multiple of the alignment with fillByte; with 4-byte
	 * alignment a 1021-byte page gets 3 bytes and ends at 1024. Addresses are not changed.
	 */
	public void alignPagesSize(Alignment alignment, byte fillByte){
		
		int alignSize = getAlignSize(alignment);
		
		if(alignSize != 0)
		{
			for(int n = 0; n < getPageCount(); ++n){
				
				CMemPage page = getPage(n);
				
				int remSize = page.Length % alignSize;
				
				if(remSize != 0)
				{
					int addSize = alignSize - remSize;
					
					int newSize = page.Length + addSize;
					
					for(int i = page.Length; i < newSize; ++i){
						page.Data[i] = fillByte;
					}
					
					page.Length = newSize;
				}
			}
		}
	}

	/**
	 * Moves every page start down to an aligned address. The gap is filled from the previous
	 * page's unaligned tail when that tail lies in the same aligned block, or from a carried tail,
	 * otherwise with fillByte.
	 */
	public void alignPages(Alignment alignment, byte fillByte){
		
		int alignSize = getAlignSize(alignment);
		
		sortPageList();
		
		CMemPage prevPage = null;
		CMemPage page = null;
		
		int pageSize = 0;
		
		byte[] buf = new byte[mMemPageSize];
		
		// address, length and bytes of the tail carried over to the next page
		int addAddress = 0;
		int addLen = 0;
		// As long as page lengths do not exceed mMemPageSize, a carried tail is at most headSize
		// bytes and so shorter than alignSize.
		byte[] addedBytes = new byte[alignSize];
		
		for(int n = 0; n < getPageCount(); ++n){
			
			page = getPage(n);	
			
			if(addLen > 0){
				// A pending tail becomes its own aligned page when the current page cannot absorb
				// it, that is, when the current page already starts aligned or starts more than
				// one block past the tail. It is inserted before the current page, and n moves on
				// past it.
				if((page.Address % alignSize) == 0 || ((addAddress + alignSize) < page.Address)){ 
					CMemPage addPage = new CMemPage(mMemPageSize);
					addPage.Length = alignSize;
					addPage.Address = addAddress;
					System.arraycopy(addedBytes, 0, addPage.Data, 0, addLen);
					Arrays.fill(addPage.Data, addLen, alignSize, fillByte);
													
					mPageList.add(n, addPage);
					
					addLen = 0;
					
					n++;
				}
			}				
			
			if((page.Address % alignSize) != 0){
				
				int headSize = page.Address % alignSize;
								
				Arrays.fill(buf, 0, headSize, fillByte);
				
				if(addLen > 0){										
					System.arraycopy(addedBytes, 0, buf, 0, addLen);
				}else if(prevPage != null && prevPage.Length % alignSize != 0){
					int diffAddr = page.Address - (prevPage.Address + prevPage.Length);
					
					int cutSize = prevPage.Length % alignSize;
					
					// Here the previous tail and this page's head fall in the same aligned block.
					// With 4-byte alignment, a page at 0x100 of length 6 followed by one at 0x107
					// gives diffAddr 1 and cutSize 2. Bytes 0x104-0x105 move into this page, which
					// then starts at 0x104 with one fill byte at 0x106, and the previous page
					// shrinks to 4.
					if(diffAddr + cutSize < alignSize){
						System.arraycopy(prevPage.Data, prevPage.Length - cutSize, buf, 0, cutSize);
						
					    prevPage.Length -= cutSize;
					    if(prevPage.Length == 0){
					    	mPageList.remove(prevPage);
					    	// The removed page sat before index n, so n steps back to keep
					    	// pointing at the current page.
					    	--n;
					    }
					}
				}
				
				// Moving the start down by headSize can push the data past the page buffer; the
				// excess bytes are carried as a tail that begins right after this page.
				if(page.Length + headSize > mMemPageSize){
					addLen = (page.Length + headSize) - mMemPageSize;
				}else{
					addLen = 0;
				}
				
				System.arraycopy(page.Data, 0, buf, headSize, page.Length - addLen);
				
				pageSize = page.Length + headSize - addLen;
				
				System.arraycopy(page.Data, page.Length - addLen, addedBytes, 0, addLen);
				
				System.arraycopy(buf, 0, page.Data, 0, pageSize);
				
				page.Address = page.Address - headSize;
				page.Length = pageSize;
				
				if(addLen > 0){
					addAddress = page.Address + page.Length;
				}
			}
			
			prevPage = page;
		}
		
		// A tail still pending after the last page is appended as a final page of alignSize bytes.
		if(addLen > 0){
			CMemPage addPage = new CMemPage(mMemPageSize);
			addPage.Length = alignSize;
			addPage.Address = addAddress;
			System.arraycopy(addedBytes, 0, addPage.Data, 0, addLen);
			Arrays.fill(addPage.Data,addLen, alignSize, fillByte);
			mPageList.add(addPage);
		}
	}
		
	public abstract void close();
	public abstract boolean open();
	
	protected void setLastErrorStr(String errorStr){
		mLastErrorStr = errorStr;
	}
	
	public String getLastErrorStr(){
		return mLastErrorStr;
	}
	
	protected void setLastErrorCode(int errorCode){
		mLastErrorCode = errorCode;
	}
	
	public int getLastErrorCode(){
		return mLastErrorCode;
	}
	
	protected void clearLastError(){
		setLastErrorCode(ERROR_CODE_NONE);
	}
	
	public boolean isLastErrorSet(){
		return mLastErrorCode != ERROR_CODE_NONE;
	}
	
	public String getInfo()
	{
		return "Firmware info:\npath: " + mFileName + 
						"\nformat: " + mFormatName;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
}
