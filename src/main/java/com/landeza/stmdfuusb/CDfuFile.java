/*
 * Parses a DfuSe container held wholly in memory into memory pages. open() checks the size and
 * reads every byte, then parseData() checks the 11-byte prefix and walks the targets. Each CTarget
 * parses its 274-byte prefix and its CElement records, and fillPageList() cuts each element's data
 * into pages in file order. Bounds checks through getLeftSize() measure against the image size
 * declared in the prefix, not against the array length.
 */
package com.landeza.stmdfuusb;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class CDfuFile extends CFirmwareFile 
{
	private final static String SIGNATURE_DFUSE = "DfuSe";
	/**
	 * Prefix layout: 5-byte signature, version byte at offset 5, image size DWORD at 6, target
	 * count byte at 10.
	 */
	private final static int PREFIX_SIZE = 11;
	private final static int SUFFIX_SIZE = 16;
	/**
	 * Target prefix layout: "Target" (6 bytes), alternate setting at 6, named flag DWORD at 7,
	 * 255-byte name at 11, target data size DWORD at 266, element count DWORD at 270;
	 * 6+1+4+255+4+4 = 274.
	 */
	private final static int TARGET_PREFIX_SIZE = 274;
	private int mFileSize;
	private int mVersion;
	private int mImageSize;
	private int mTargetNumber;
	private ArrayList<CTarget> mTargetList;
			
	public CDfuFile(String fileName) 
	{
		super(fileName);
		mFormatName = SIGNATURE_DFUSE;
		mTargetList = new ArrayList<CTarget>();
	}	

	@Override
	public void close() 
	{
		//Do nothing
	}
	
	private boolean parsePrefix(byte[] data)
	{
		boolean result = false;
		String signature = new String(data, 0, 5);
		
		if(signature.equals(SIGNATURE_DFUSE))
		{
			mVersion = data[5];
		
			mImageSize = CTools.getDWORDFromBytes(data, 6);
			
			// The image size must equal the file length less the 16-byte suffix, so a 1000-byte
			// file needs an image size of 984; any other value rejects the file.
			if(mImageSize == mFileSize - SUFFIX_SIZE)
			{
				mTargetNumber = data[10];
				result = true;
			}
		}
		
		return result;
	}
	
	private boolean parseSuffix(byte[] data)
	{
		return true;
	}
	
	private boolean parseData(byte[] data)
	{
		boolean result = false;
		
		if(parsePrefix(data))
		{
			byte[] sData = new byte[SUFFIX_SIZE];
			System.arraycopy(data, data.length - SUFFIX_SIZE, sData, 0, SUFFIX_SIZE);
			
			if(parseSuffix(data))
			{
				mTargetList.clear();
				
				int pos = PREFIX_SIZE;
				// Targets lie end to end. The first target that fails to parse stops the walk, yet
				// the parse still counts as successful with the targets read so far.
				for(int i = 0; i < mTargetNumber; i++)
				{
					CTarget target = new CTarget();
					
					if(target.fill(data, pos))
					{
						mTargetList.add(target);
						pos += target.getImageSize();
					}
					else
					{
						break;
					}		
				}
				
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public String getInfo()
	{
		String info = "Firmware info:\npath: " + mFileName + 
				      "\nformat: " + mFormatName;
		
		for(CTarget target : mTargetList)
		{
			info += "\n" + target.getInfo();
		}
		
		return info;
	}
		
	private CTarget getTarget(byte[] data, int pos)
	{
		if(getLeftSize(pos) < TARGET_PREFIX_SIZE){
			
		}
		
		return null;
	}
	
	@Override
	public boolean open() 
	{
		boolean result = false;
		boolean success = false;
		mPageList.clear();
		
		File file = new File(mFileName);
		mFileSize = (int)file.length();
		
		// Anything shorter than prefix plus suffix (27 bytes) cannot hold a header: zero bytes is
		// reported as empty, 1 to 26 bytes as corrupted.
		if(mFileSize < PREFIX_SIZE + SUFFIX_SIZE){
			
			if(mFileSize == 0){
				setLastErrorCode(ERROR_CODE_FILE_EMPTY);
			}else{
				setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
			}
			
			setLastErrorStr("file size is too small. " + mFileName);
		}
		else
		{
			byte[] buf = new byte[mMemPageSize];
			
			try 
			{
				FileInputStream reader = new FileInputStream(mFileName);
				
				byte[] data = new byte[mFileSize];
				
				try
				{
					// The whole file is read with one call; getting fewer bytes than the file
					// length is treated as corruption.
					int readLen = reader.read(data);
					
					if(readLen == mFileSize)
					{
						success = parseData(data);
					}
					else
					{
						setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
						setLastErrorStr("Error of reading file " + mFileName);
					}
				}
				catch(Exception ex)
				{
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
			
			// A failed parse keeps any code set above and otherwise falls back to FILE_CORRUPTED.
			// On success the error is cleared before pages are built, so an empty page list is the
			// only failure left.
			if(!success){
				if(!isLastErrorSet()){
					setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
				}
			}else{
				clearLastError();
				fillPageList();
				if(!isLastErrorSet()){
					if(mPageList.isEmpty()){
						setLastErrorCode(ERROR_CODE_FILE_EMPTY);
					}else{
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	public void fillPageList(){
		
		mPageList.clear();
		
		for(CTarget t : mTargetList){
			t.fillPageList(mPageList);
		}
	}
	
	/**
	 * Counts bytes from pos to the end of the image declared in the file prefix, which is the
	 * outer mImageSize and equals the file length minus the suffix. The nested target and element
	 * classes call this too, so they all share that one limit rather than the target's own
	 * mImageSize.
	 */
	protected int getLeftSize(int pos){
		return mImageSize - pos;
	}
	
	private class CTarget
	{
		private final static String SIGNATURE = "Target";
		private String mName;
		private int mAlternateSetting;
		private boolean mIsNamed;
		private int mImageSize;
		private int mElementNumber;
		private ArrayList<CElement> mElementList = new ArrayList<CElement>();
	
		public void fillPageList(ArrayList<CMemPage> list){
			for(CElement e : mElementList){
				e.fillPageList(list);
			}
		}
		
		public String getInfo()
		{
			String info = SIGNATURE;
			
			info += "  Element count is " + Integer.toString(mElementNumber);
			
			for(CElement e : mElementList){
				info += "\n  " + e.getInfo();
			}
			return info;
		}
		
		public int getImageSize()
		{
			return mImageSize;
		}
		
		private boolean parsePrefix(byte[] data, int pos)
		{
			boolean result = false;
			
			if(getLeftSize(pos) >= TARGET_PREFIX_SIZE)
			{
				String signature = new String(data, pos, 6);
				
				if(signature.equals(SIGNATURE))
				{
					mAlternateSetting = data[pos + 6];
					int iNamed = CTools.getDWORDFromBytes(data, pos + 7);
					mIsNamed = (iNamed != 0);
					if(mIsNamed)
					{
						mName = new String(data, pos + 11, 255);
					}
					
					// Adding the prefix size to the declared data size gives the distance to the
					// next target.
					mImageSize = CTools.getDWORDFromBytes(data, pos + 266) + TARGET_PREFIX_SIZE;
					
					if(mImageSize <= getLeftSize(pos)){
						mElementNumber = CTools.getDWORDFromBytes(data, pos + 270);
						result = true;
					}					
				}
			}
			
			return result;
		}
		
		public boolean fill(byte[] data, int pos)
		{			
			if(parsePrefix(data, pos))
			{
				int elementPos = pos + TARGET_PREFIX_SIZE;
				mElementList.clear();
				// Elements follow the prefix back to back, and each advances by its 8-byte header
				// plus its data. A failed element stops the loop, but the target is still
				// accepted.
				for(int elementIndex = 0; elementIndex < mElementNumber; elementIndex++)
				{
					CElement element = new CElement();
					if(element.fill(data, elementPos))
					{
						 mElementList.add(element);
						 elementPos += element.getSize();
					}
					else
					{
						break;
					}
				}
				
				return true;
			}
			
			return false;
		}
		
		private class CElement
		{
			private int mAddress;
			private int mDataSize;
			private int mSize;
			private byte[] mData;
			
			public void fillPageList(ArrayList<CMemPage> list){
				
				// Splits the data into pages of at most mMemPageSize bytes at increasing
				// addresses; 2500 bytes at 0x08000000 with 1024-byte pages give 1024, 1024 and 452
				// bytes at 0x08000000, 0x08000400 and 0x08000800.
				int pos = 0;
				int left = mDataSize;
				
				while(left > 0)
				{
					int pageSize;
					
					if(left > mMemPageSize){
						pageSize = mMemPageSize;
					}else{
						pageSize = left;
					}
					
					CMemPage p = new CMemPage(mMemPageSize);
					p.Address = mAddress + pos;
					p.Length = pageSize;
					System.arraycopy(mData, pos, p.Data, 0, pageSize);
					
					list.add(p);
					
					pos += pageSize;
					left -= pageSize;
				}
			}
			
			public boolean fill(byte[] data, int pos)
			{
				boolean result = false;
				
				// Element layout: address DWORD, data size DWORD, then the data. Both the header
				// and the data must fit before the image end.
				if(getLeftSize(pos) >= 8){
					mAddress = CTools.getDWORDFromBytes(data, pos);
					mDataSize = CTools.getDWORDFromBytes(data, pos + 4);
					mSize = mDataSize + 8;
					int toCopySize = mDataSize;
					pos += 8;
					if(getLeftSize(pos) >= toCopySize){
						mData = new byte[toCopySize];
						System.arraycopy(data, pos, mData, 0, toCopySize);
						result = true;
					}
				}
				
				return result;
			}
			
			public String getInfo()
			{				
				return String.format("address = 0x%08X, size = 0x%08X",mAddress, mDataSize);
			}
			
			public int getDataSize()
			{
				return mDataSize;
			}
			
			public int getSize()
			{
				return mSize;
			}
			
			public int getAddress()
			{
				return mAddress;
			}
		}		
	}
}
