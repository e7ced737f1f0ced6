/*
 * Models an STM32 target's flash layout and option bytes for a DFU programmer. It keeps a byte
 * image of up to two option-bytes sectors, derives the series and bank split from them and from
 * the shared page table, and translates between the raw protection fields and a list of
 * write-protection sectors. The call order is setOptionBytesSegment, then init, then loading each
 * image with fillData, then updateOptionBytes to decode protection into the sector list. Edits
 * such as removeWriteProtection or setReadoutProtection change those flags or bytes and re-encode
 * them into the images, which getData returns as copies. The F0, F4, F7 and H7 series encode
 * protection as one bit per sector in a word, while G0 and L4P encode it as start/end page areas.
 */
package com.landeza.stmdfuusb;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class CCpuDevice {
	public int CoreId;
	public int CpuCore;
	public boolean isDualBank;
	public int FlashBankSize;
		
	// STM32 series
	public int mSeries; 		

	// Permanent data filled in init routine
	// Do not reset in reset()
	
	// Device Id
	private int mChipId;
	// Flash & other parameters
	public int mFlashSize;			// Full flash size in bytes
	/**
	 * Taken from page 0 of the page table in init, so it stays 0 when the table has no first page;
	 * several series choose their sector layout by comparing it with a size constant.
	 */
	public int mFlashPageSize;  	// Page size in bytes, first page (sector, for non-paged)
	private int mFlashPageNumber;	// Full number of pages (sectors)
	
	/**
	 * Shared page table from CPageInfo.get(); init reads the total size, the page count and the
	 * first page size from it.
	 */
	private CPageInfo mPageInfo;
	
	private int mFlashType;
	/**
	 * When true, a cleared bit in the protection word marks a protected sector; init sets it false
	 * only for the L0 series, where a set bit protects.
	 */
	private boolean	mIsWriteProtectActive0;	// Write protection bit active value
	private boolean	mIsReadoutProtectionOn;	// Flash readout protection
	
	// Bank info
	private boolean	mIsDualBankActive; 			// Flash dual bank flag
	/**
	 * Set by setOptionBytesSegment when the segment has exactly two sectors; init requires it
	 * before it will consider the flash dual bank.
	 */
	private boolean	mIsOptionBytesDualBank; // Option bytes dual bank flag	
	/**
	 * Half of mFlashPageNumber when dual bank is active (512 pages give 256), otherwise all pages;
	 * it sizes the page mask used for area encoding.
	 */
	private int 	mFlashBankPageNumber;  // Number of pages (sectors) in a bank 
	
	// Option bytes addresses
	private COptionBytesData[] mOptionBytesData = new COptionBytesData[2];
	private int[] mOptionBytesAddress = new int[2]; 
	
	// segment return from mcu
	private CTargetMemorySegment mOptionBytesSegment; 

	
	
		
	// Write protection data
	private ArrayList<CWriteProtectionSector> mWriteProtectionSectorList;
	/**
	 * Rebuilt with one entry per flash page by fillWriteProtectionSectorList and null until then,
	 * in which case page lookups find no sectors.
	 */
	private int[] mFlashPageToWpSectorMap; // flash page (index)-> protection ctrl bit corresponds <-index-> pages protected by bit
	
	private String mLastErrorString;
	private CWriteProtectAreas mTempAreas;
	private int mWrpPagesMask;
	

	/**
	 * Only the sector list and the page table handle are set up here; layout fields stay zero
	 * until init runs.
	 */
	public CCpuDevice()
	{
		mWriteProtectionSectorList = new ArrayList<CWriteProtectionSector>();		
		mPageInfo = CPageInfo.get();
	}

	/**
	 * Must run after setOptionBytesSegment, because the series comes from the first option-bytes
	 * address and dual-bank detection needs the sector count recorded there. An address matching
	 * none of the cases leaves mSeries unchanged, for example SERIES_NS after reset.
	 */
	void init()
	{

		int optionBytesAddress = getOptionBytesAddress();
		if (optionBytesAddress == 0x1FFFF800) {mSeries = CStm32Const.SERIES_F0_GENERAL;}
		else if (optionBytesAddress == 0x1FFFC000) {mSeries = CStm32Const.SERIES_F4_GENERAL;}
		else if (optionBytesAddress == 0x1FFF0000) {mSeries = CStm32Const.SERIES_F7;}
		else if (optionBytesAddress == 0x1FFF7800) {mSeries = CStm32Const.SERIES_G0_GENERAL;}
		else if (optionBytesAddress == CStm32Const.ADDRESS_OPTION_BYTE_START_L0) {mSeries = CStm32Const.SERIES_L0_GENERAL;}
		else if (optionBytesAddress == 0x1FF00000) {mSeries = CStm32Const.SERIES_L4P;}
		else if (optionBytesAddress == 0x1FFF8000) {mSeries = CStm32Const.SERIES_WB;}
		else if (optionBytesAddress == 0x5200201C) {mSeries = CStm32Const.SERIES_H7;}	
		else if (optionBytesAddress == 0x40022040) {mSeries = CStm32Const.SERIES_L5_GENERAL;}	
		
					
		// Readout protection is cleared here and changes afterwards only through
		// setReadoutProtectionOn or reset-independent callers of it.
		mIsReadoutProtectionOn = false;

		mFlashSize = mPageInfo.getTotalSize();
		mFlashPageNumber = mPageInfo.getCount();
		
		mFlashPageSize = 0;
		CPageInfo.CPage firstPage = mPageInfo.getPage(0);
		if (firstPage != null) {
			mFlashPageSize = firstPage.getSize();		
		}
		
		if (mSeries == CStm32Const.SERIES_L0_GENERAL) {
			// L0,L1
			mIsWriteProtectActive0 = false;
		}
		else {
			// WriteProtect active at bit value 0
			mIsWriteProtectActive0 = true;
		}
		
		mIsDualBankActive = false;
		// A second option-bytes sector is the precondition; G0 also needs a 48-byte first sector
		// and 2 K pages, and L4P needs 4 K pages, otherwise the flash stays single bank.
		if (mIsOptionBytesDualBank) {
			if (mSeries == CStm32Const.SERIES_G0_GENERAL) {
				COptionBytesData obd = getOptionBytesData(false);
				if (obd != null && obd.getSize() == 48) {
					mIsDualBankActive = (mFlashPageSize == CConst.SIZE_2_K);
				}
			}
			else if (mSeries == CStm32Const.SERIES_L4P) {
				mIsDualBankActive = (mFlashPageSize == CConst.SIZE_4_K);
			}
			else {
				// all other has dual bank always if have second address of option bytes
				mIsDualBankActive = true;
			}
		}
		
		if (mIsDualBankActive) mFlashBankPageNumber = mFlashPageNumber >> 1;
		else mFlashBankPageNumber = mFlashPageNumber;
		
		
	}
	
	private void setLastErrorString(String lastError)
	{
		mLastErrorString = lastError;
	}
	
	public String getLastErrorString()
	{
		return mLastErrorString;
	}
	 
	
	
	/**
	 * mTempAreas is set only by the area encoding used for G0 and L4P, so other series report the
	 * placeholder text.
	 */
	public String getTempAreasString()
	{
		if (mTempAreas != null) return mTempAreas.toString();
		return "no area";
	}
	 
	public int getFlashSize()
	{
		return mFlashSize;
	}
	
	
	public String getFlashSizeString()
	{
		// Shifting by 10 turns bytes into whole kilobytes, truncating; 131072 bytes gives "128 K".
		int fsize = mFlashSize >> 10;
		return String.format("%d K", fsize);	
	}
	
	
	public void setFlashSize(int size)
	{
		mFlashSize = size;
	}
	
	public boolean isFlashMemoryAddress(int address)
	{
		// The range is half-open, so the base plus mFlashSize is already outside flash; with
		// mFlashSize 0 no address matches.
		if ((address >= CStm32Const.STM32_FLASH_BASE) && (address < CStm32Const.STM32_FLASH_BASE + mFlashSize)) return true;
		return false;
	}
	
	public void setFlashType(int type)
	{
		mFlashType = type;
	}

	public int getFlashType()
	{
		return mFlashType;
	}
	
	public int getChipId()
	{
		return mChipId;
	}	
	

	public void setChipId(int chipid)
	{
		mChipId = chipid;
	}

	
	public boolean isReadoutProtectionOn()
	{
		return mIsReadoutProtectionOn;
	}
	
	public void setReadoutProtectionOn(boolean isOn)
	{
		mIsReadoutProtectionOn = isOn;
	}
	
	public String getReadoutProtectionString()
	{
		return mIsReadoutProtectionOn ? "On" : "Off";
	}

	/**
	 * Clears only the identity fields and the option-bytes images; the page layout, bank flags,
	 * mIsOptionBytesDualBank and the protection sector list keep their last values.
	 */
	public void reset()
	{
		mChipId = 0;
		mSeries = CStm32Const.SERIES_NS;
		mFlashType = CStm32Const.FLASH_TYPE_NS;
		for (int i = 0; i < mOptionBytesData.length; i++) {
			mOptionBytesData[i] = null;
		}
		

	}

	public COptionBytesData getOptionBytesData(boolean isSecond)
	{
		// Index 0 holds the first bank's option bytes and index 1 the second; either may be null
		// before setOptionBytesSegment or after reset.
		return mOptionBytesData[isSecond ? 1 : 0];
	}

	public int getOptionBytesAddress()
	{
		int result = 0;
		// Returns 0 when no first sector is recorded.
		if (mOptionBytesData[0] != null) result = mOptionBytesData[0].getAddress();
		return result;
	}	


	public int getOptionBytesAddressBank2()
	{
		int result = 0;
		if (mOptionBytesData[1] != null) result = mOptionBytesData[1].getAddress();
		return result;
	}	
	

	public boolean isOptionBytesDualBank()
	{
		return mIsOptionBytesDualBank;
	}

	public boolean isDualBankActive()
	{
		return mIsDualBankActive;
	}
	

	
	/**
	 * Creates a zero-filled image for each of at most two sectors, dropping any further ones; the
	 * bytes must be loaded afterwards with fillData before decoding.
	 */
	public void setOptionBytesSegment(CTargetMemorySegment optionBytesSegment)
	{
		mOptionBytesSegment = optionBytesSegment;
		int scnt = mOptionBytesSegment.getSectorCount();
		if (scnt > 2) scnt = 2;
		for (int i = 0; i < scnt; i++) {
			CTargetMemorySegment.CSector sector = mOptionBytesSegment.getSector(i);
			mOptionBytesData[i] = new COptionBytesData(sector.getAddress(), sector.getSize());
		}

		// This only records that two sectors exist; init later decides whether the flash banks are
		// actually split.
		mIsOptionBytesDualBank = (scnt == 2);		

	}

	/**
	 * Values without a case, including SERIES_NS, fall through to "unknown".
	 */
	public String getSeriesString()
	{
		String s = "unknown";
		switch (mSeries) {
		case CStm32Const.SERIES_F0_GENERAL: s = "F0, F1, F3"; break;
		case CStm32Const.SERIES_F4_GENERAL: s = "F2, F4"; break;
		case CStm32Const.SERIES_G0_GENERAL: s = "G0, G4, L4, WL"; break;
		case CStm32Const.SERIES_L0_GENERAL: s = "L0, L1"; break;
		case CStm32Const.SERIES_L5_GENERAL: s = "L5, U5"; break;
		case CStm32Const.SERIES_L4P: s = "L4+"; break;			
		case CStm32Const.SERIES_F7: s = "F7"; break;
		case CStm32Const.SERIES_H7: s = "H7"; break;			
		case CStm32Const.SERIES_WB: s = "WB"; break;			
		}			
		return s;
	}



	
	/**
	 * Prints a count header and one line per sector; the list stays empty until
	 * fillWriteProtectionSectorList runs.
	 */
	public String getWriteProtectionListString()
	{
		String s = "WriteProtectionSectors count " + Integer.toString(mWriteProtectionSectorList.size()) + "\n";	
		for (int i = 0; i < mWriteProtectionSectorList.size(); i++) {
			s += mWriteProtectionSectorList.get(i).toString() + "\n";
		}
		return s;
	}


	/**
	 * L0, L5, WB and SERIES_NS return false.
	 */
	public boolean isWriteProtectionCheckSupported()
	{
		if (mSeries == CStm32Const.SERIES_L4P || 
			mSeries == CStm32Const.SERIES_F7 || 
			mSeries == CStm32Const.SERIES_H7 || 
			mSeries == CStm32Const.SERIES_F0_GENERAL ||
			mSeries == CStm32Const.SERIES_G0_GENERAL ||
			mSeries == CStm32Const.SERIES_F4_GENERAL) {
			
			return true;
		}
		return false;
		
	}

	
	
	/**
	 * Clears flags for every sector or only for the sectors covering the given pages, then
	 * re-encodes the whole list into the images. The flags must already reflect the device through
	 * updateOptionBytes, since unread sectors start unprotected and would be encoded that way.
	 */
	public void removeWriteProtection(boolean isAll, ArrayList<Integer> pages)
	{

		
		if (isAll) {
			for (CWriteProtectionSector wps : mWriteProtectionSectorList) {
				wps.setIsProtected(false);
			}
		}
		else {
			// Pages that are out of range or unmapped are ignored, so an empty list only
			// re-encodes the current flags.
			ArrayList<Integer> wpsectors = getWriteProtectionSectorListByFlashPages(pages);
			for (int arrindex : wpsectors) {
				mWriteProtectionSectorList.get(arrindex).setIsProtected(false);
			}
		}

		fillWriteProtectionData();

	}
	
	
	/**
	 * Rewrites the readout-protection field in the first option-bytes image by series layout and
	 * returns true, or records an error and returns false when the image is missing or the series
	 * has no case.
	 */
	public boolean setReadoutProtection()
	{	
		boolean result = false;
		COptionBytesData obdata = getOptionBytesData(false);
		if (obdata == null) {
			setLastErrorString("OptionBytes data is null");
		}
		else {
			result = true;
			// For F0 the byte at offset 0 becomes 0 and its complement byte 0xFF; for G0 and L4P
			// masking with 0xFFFFFF00 zeroes the low byte and keeps the rest, so 0xFFFFF8AA
			// becomes 0xFFFFF800, with the complement written at offset 4.
			if (mSeries == CStm32Const.SERIES_F0_GENERAL) {
				// RDP always HiByte (PP supports USER PP by default)
			    obdata.setComplimentaryByte(0, (byte)0);
			}
			else if (mSeries == CStm32Const.SERIES_F4_GENERAL || mSeries == CStm32Const.SERIES_F7) {
				// RDP always LoByte
			    obdata.setComplimentaryWord(0, obdata.getWord(0) & 0xFF);			    
			}
			else if (mSeries == CStm32Const.SERIES_G0_GENERAL || mSeries == CStm32Const.SERIES_L4P) {
				// RDP always LOBYTE LOWORD DWORD, set RDP level 0
				obdata.setComplimentaryDWORD(0, obdata.getDWORD(0) & 0xFFFFFF00);				    
			}
			else if (mSeries == CStm32Const.SERIES_H7) {
				// RDP always HIBYTE
				obdata.setDWORD(4, obdata.getDWORD(0) & 0xFFFF00FF);				    
			}
			else if (mSeries == CStm32Const.SERIES_L0_GENERAL) {
				// RDP always HIBYTE LOWORD, level 0
				obdata.setComplimentaryWord(0, obdata.getWord(0) & 0xFF00);				    
			}
			else {
				// Series without a case, such as L5 and WB, get a different message than an
				// unknown series.
				if (mSeries == CStm32Const.SERIES_NS) {
					setLastErrorString("Unknown mcu series");
				}
				else {
					setLastErrorString("Not supported for this mcu series");					
				}
				result = false;
			}
		}

		return result;
	}

	
	/**
	 * Returns false only for H7; every other series, unknown ones included, gives true.
	 */
	public boolean isRebootStartWhenOptionBytesWriting()
	{
		return !(mSeries == CStm32Const.SERIES_H7);
	}
	
	/**
	 * Returns true as soon as one selected sector is flagged; it reads only the in-memory flags,
	 * so it reflects the device only after updateOptionBytes, and no matching pages gives false.
	 */
	public boolean isWriteProtectionSet(boolean isAll, ArrayList<Integer> pages)
	{
		boolean result = false;
		
		if (isAll) {
			for (CWriteProtectionSector wps : mWriteProtectionSectorList) {
				if (wps.isProtected()) {
					result = true;
					break;
				}
			}
		}
		else {
			ArrayList<Integer> wpsectors = getWriteProtectionSectorListByFlashPages(pages);
			for (int arrindex : wpsectors) {
				if (mWriteProtectionSectorList.get(arrindex).isProtected()) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
		
	/**
	 * The list must be rebuilt for the current layout before decoding, so init and loaded image
	 * data are needed first; decoding first would fill a stale or empty list.
	 */
	public void	updateOptionBytes()
	{
		fillWriteProtectionSectorList();
		updateWriteProtection();
	}

	/**
	 * Encodes one bank's flags as one bit per sector from bit 0. A bit is set for a protected
	 * sector when the active level is 1, and for an unprotected one when it is 0; with active-0
	 * and sectors [protected, free] the result is 0x2. F0 starts from all ones so unused high bits
	 * stay set. After 32 sectors the bit shifts out to zero, so later sectors change nothing.
	 */
	private int fillWriteProtectionWord(boolean isSecondBank)
	{
		int resultWPWord = 0;

		int bankCount = 1;
		if (mIsDualBankActive) bankCount = 2;
		
		int protectSectorCount = mWriteProtectionSectorList.size();		
		if (bankCount == 2) protectSectorCount = protectSectorCount >> 1; // single bank wp sectors count
		
		if (mSeries == CStm32Const.SERIES_F0_GENERAL) resultWPWord = 0xFFFFFFFF; // Single 32bit word
		
		int bankOffset = 0;
		// The second bank starts at the list midpoint, so 24 sectors in dual bank give bank 1
		// sectors 12 to 23.
		if (isSecondBank) bankOffset = protectSectorCount;

		int loopfrom = bankOffset;
		int loopto = loopfrom + protectSectorCount;
		int wordbit = 1;
		for (int i = loopfrom; i < loopto; i++) {
			boolean needsErase = false;
			if (mWriteProtectionSectorList.get(i).isProtected()) needsErase = true;
			if (mIsWriteProtectActive0) needsErase = !needsErase; 

			if (needsErase) {
				resultWPWord |= wordbit;
			}
			else {
				resultWPWord &= ~wordbit;
			}
			
			wordbit = wordbit << 1;
		}

				
		return resultWPWord;
		
	}
	

	
	
	/**
	 * Returns 0 when the bank's image is missing or the series has no case. For F0 the four
	 * protection bytes sit at offsets 8, 10, 12 and 14, each followed by its complement, and are
	 * packed lowest first into one int.
	 */
	private int getWriteProtectionWord(boolean isNeedForBank2) // returns Write Protection Word
	{
		int result = 0;
		COptionBytesData obd = getOptionBytesData(isNeedForBank2);
		if (obd == null) return result;
		
		if (mSeries == CStm32Const.SERIES_F0_GENERAL) {
			int addr = 8;
			result = CTools.ByteToUInt(obd.getByte(addr));
			addr += 2;
			result |= (CTools.ByteToUInt(obd.getByte(addr)) << 8);
			addr += 2;
			result |= (CTools.ByteToUInt(obd.getByte(addr)) << 16);
			addr += 2;
			result |= (CTools.ByteToUInt(obd.getByte(addr)) << 24);
		}
		else if (mSeries == CStm32Const.SERIES_F4_GENERAL) {
			result = obd.getWord(8);
		}
		else if (mSeries == CStm32Const.SERIES_F7) {
			result = obd.getWord(8);
		}
		else if (mSeries == CStm32Const.SERIES_H7) {
			result = obd.getWord(28);
			// For pages other than 8 K the bits above the low byte are forced to 1, which the
			// active-0 decoding reads as unprotected.
			if (mFlashPageSize != CConst.SIZE_8_K) result |= 0xFFFFFF00; // fill
		}
		
		
		return result;
	}
	
	

	

	
	
	/**
	 * Returns sector indices in ascending order, each once even when several pages fall in one
	 * sector; negative or too-large pages are skipped and a null map yields an empty list.
	 */
	private ArrayList<Integer> getWriteProtectionSectorListByFlashPages(ArrayList<Integer> pages)
	{
		ArrayList<Integer> resultWPList = new ArrayList<Integer>();
		
		int wpsize = mWriteProtectionSectorList.size();		
		boolean[] isSectorSelected = new boolean[wpsize];
		
		// Collect flags from bits

		for (int i = 0; i < mWriteProtectionSectorList.size(); i++) {
			isSectorSelected[i] = false;
		}

		if (mFlashPageToWpSectorMap != null) {
			for (int pg : pages) {
				if (pg >= 0 && pg < mFlashPageToWpSectorMap.length) {
					int wpSectorIndex = mFlashPageToWpSectorMap[pg];
					if (wpSectorIndex >= 0 && wpSectorIndex < wpsize) {
						isSectorSelected[wpSectorIndex] = true;	
					}						
				} 
			}
		}
		
		for (int i = 0; i < mWriteProtectionSectorList.size(); i++) {
			if (isSectorSelected[i]) resultWPList.add(i);
		}
		
		return resultWPList;
	}
	

	
	/**
	 * Consecutive protected sectors in each bank are joined into areas with bank-relative page
	 * numbers. For example, list index 259 to 261 with 256 sectors per bank is stored as 3 to 5.
	 * A bank holds two areas, so runs after its second one are left unprotected.
	 */
	public CWriteProtectAreas getWrpAreas()
	{
		CWriteProtectAreas wpAreas = new CWriteProtectAreas(); 

		int bankCount = 1;
		if (mIsDualBankActive) bankCount = 2;
		int pagesInBank = mWriteProtectionSectorList.size();
		if (bankCount == 2) pagesInBank = pagesInBank >> 1;
		
		for (int bank = 0; bank < bankCount; bank++) {
			int bankStartPage = bank * pagesInBank;
			int bankEndPage = bankStartPage + pagesInBank;
			int areaStartPage = -1;
			int areaCounter = 0;
			boolean isAreaOpened;
			isAreaOpened = false;
			for (int page = bankStartPage; page < bankEndPage; page++) {
				if (isAreaOpened) {
					if (!mWriteProtectionSectorList.get(page).isProtected()) {
						isAreaOpened = false;
						// The run ends at the sector before the first unprotected one, and
						// setPages makes both ends bank-relative.
						wpAreas.getArea(bank, areaCounter).setPages(areaStartPage, page - 1, bankStartPage); 
						areaCounter++;						
					}						
				}
				else {
					if (areaCounter < CWriteProtectAreas.AREA_COUNT && mWriteProtectionSectorList.get(page).isProtected()) {
						isAreaOpened = true;
						areaStartPage = page;
					}
					
				}
			}
			// A run reaching the bank's last sector has no unprotected sector to close it, so it
			// is closed at bankEndPage - 1.
			if (isAreaOpened) {
				wpAreas.getArea(bank, areaCounter).setPages(areaStartPage, bankEndPage - 1, bankStartPage);
			}
		}

		
		return wpAreas;

	}
	

	
	/**
	 * Packs each area as a masked start page in the low half-word and end page in the high
	 * half-word: with mask 0x7F, pages 3 to 5 give 0x00050003. An unset area is written as start =
	 * mask and end = 0, which decoding skips because end is below start. The areas are also kept
	 * in mTempAreas for getTempAreasString.
	 */
	private void fillWriteProtectionDataG0()
	{

		CWriteProtectAreas wpAreas = getWrpAreas();
		mTempAreas = wpAreas;
		
		int bankCount = 1;
		if (mIsDualBankActive) bankCount = 2;		

		// Create mask from pages number
		int pageMask = getWrpPagesMask();
		
		for (int bank = 0; bank < bankCount; bank++) {
			COptionBytesData obd = getOptionBytesData(bank == 1);
			if (obd == null) continue;
			
			for (int area = 0; area < 2; area++) {
				CWriteProtectAreas.CArea wpArea = wpAreas.getArea(bank, area);
				int wdata;
				if (wpArea.isSet()) {
					wdata = wpArea.getPageStart() & pageMask;
					wdata |= ((wpArea.getPageEnd() & pageMask) << 16);
				}
				else {
					wdata = pageMask;
				}
				// Area A goes to offset 24 and area B to 32, each value followed by its four
				// complement bytes.
				obd.setComplimentaryDWORD(24 + area*8, wdata);
			}
		}		

	}
	
	
	
	/**
	 * Series without a case here, such as L0, L5, WB or unknown, write nothing, and a bank with no
	 * image is skipped.
	 */
	private void fillWriteProtectionData()
	{
		if (mSeries == CStm32Const.SERIES_G0_GENERAL || 
			    mSeries == CStm32Const.SERIES_L4P) {
				fillWriteProtectionDataG0();
				return;
			}
		
		int bankCount = 1;
		if (mIsDualBankActive) bankCount = 2;
		
		for (int bank = 0; bank < bankCount; bank++) {
			COptionBytesData obd = getOptionBytesData(bank == 1);
			if (obd == null) continue;
			int wpsBankWord = fillWriteProtectionWord(bank == 1);
			if (mSeries == CStm32Const.SERIES_F0_GENERAL) {
				// The four low bytes of the word go lowest first to offsets 8, 10, 12 and 14, each
				// with its complement, mirroring getWriteProtectionWord.
				int addr = 8;
				for (int byteCounter = 0; byteCounter < 4; byteCounter++) {	
					obd.setComplimentaryByte(addr, (byte)(wpsBankWord & 0xFF));
					wpsBankWord = wpsBankWord >> 8;
					addr += 2;
				}				
			}
			else if (mSeries == CStm32Const.SERIES_F4_GENERAL) {
				obd.setComplimentaryWord(8, wpsBankWord);
			}
			else if (mSeries == CStm32Const.SERIES_F7) {
				// Bits 12 and up already in the image are kept and merged with the freshly encoded
				// bits, which start from zero.
				obd.setComplimentaryWord(8, (wpsBankWord | (getWriteProtectionWord(bank == 1) & 0xFFFFF000)	));
			}
			else if (mSeries == CStm32Const.SERIES_H7) {
				// H7 stores the word at offset 32 without a complement.
				obd.setDWORD(32, wpsBankWord);			
			}
		}
		
	}

	/**
	 * Marks sectors from the decoded start to end page as protected, moving second-bank pages up
	 * by half the list, and stops at the list end. With mask 0x7F, data 0x00050003, bank 1 and 256
	 * sectors, pages 3 to 5 become sectors 131 to 133.
	 */
	private void updateWriteProtectionArea(int areaData, int pageMask, int bank) 
	{
		int pageStart = areaData & pageMask;
		int pageEnd = (areaData >> 16) & pageMask; 
		if (pageEnd < pageStart) return;
		if (bank == 1) {
			int sectorsInBank = mWriteProtectionSectorList.size() >> 1;
			pageStart += sectorsInBank;
			pageEnd += sectorsInBank;
		}
		for (int i = pageStart; i <= pageEnd; i++) {
			if (i >= mWriteProtectionSectorList.size()) break;
			mWriteProtectionSectorList.get(i).setIsProtected(true);
		}
	}
	
	/**
	 * Rounds the bank page count up to a power of two and subtracts one, so 128 pages and 100
	 * pages both give 0x7F, while 0 or 1 gives 0.
	 */
	private int getWrpPagesMask()
	{
		int mask = 1;
		while (mask < mFlashBankPageNumber) mask = mask << 1;
		mask = mask - 1;
		return mask;
	}

	/**
	 * Every flag is cleared first so only pages inside decoded areas end up protected; both areas
	 * of each present bank image are then applied.
	 */
	private void updateWriteProtectionG0()
	{
		for (CWriteProtectionSector wps : mWriteProtectionSectorList) {
			wps.setIsProtected(false);
		}
		
		int bankCount = 1;
		if (mIsDualBankActive) bankCount = 2;

		int pageMask = mWrpPagesMask = getWrpPagesMask();
		
		for (int bank = 0; bank < bankCount; bank++) {
			COptionBytesData obd = getOptionBytesData(bank == 1);
			if (obd == null) continue;
			
			for (int area = 0; area < 2; area++) {
				int wdata = obd.getDWORD(24 + area*8);
				updateWriteProtectionArea(wdata, pageMask, bank);	
			}
		}		

		
		
	}

	
	
	/**
	 * Decodes each bank's word from bit 0 upward, one sector per bit, shifting right after each;
	 * with active-0 the word 0x2 marks sector 0 protected and sector 1 free, matching
	 * fillWriteProtectionWord.
	 */
	private void updateWriteProtection()
	{
		if (mSeries == CStm32Const.SERIES_G0_GENERAL || 
			    mSeries == CStm32Const.SERIES_L4P) {
				updateWriteProtectionG0();
				return;
			}		
		
		
		int wpWord;
		int bankCount = 1;
		if (mIsDualBankActive) bankCount = 2;
		int protectSectorCount = mWriteProtectionSectorList.size();		
		if (bankCount == 2) protectSectorCount = protectSectorCount >> 1; // single bank wp sectors count
		
		CWriteProtectionSector wps;
		for (int bank = 0; bank < bankCount; bank++) {
			wpWord = getWriteProtectionWord(bank == 1);
			int loopfrom = bank * protectSectorCount;
			int loopto = loopfrom + protectSectorCount;
			for (int i = loopfrom; i < loopto; i++) {
				wps = mWriteProtectionSectorList.get(i);
				boolean isProtected = true;
				if (mIsWriteProtectActive0) {
					// For a negative word, % 2 gives -1 on odd values, so these tests stay correct
					// after the sign bit is shifted in.
					if (wpWord % 2 != 0) {
						isProtected = false;
					} 
				}
				else {
					if (wpWord % 2 == 0) {
						isProtected = false;
					} 
				}				
				wps.setIsProtected(isProtected);
				wpWord = wpWord >> 1;
			}
		}
		
	}
	

	// Set parameters of a sector, all pages in flash map start page to wps ptr
	private void addWriteProtectionSector(int startPage, int pageCount)
	{
		// The new sector's index is the list size before adding, so indices follow creation order;
		// the map must already be sized to the page count.
		int wpSector = mWriteProtectionSectorList.size();
		mWriteProtectionSectorList.add(new CWriteProtectionSector(startPage, pageCount));
		for (int page = startPage; page < startPage + pageCount; page++) {
			mFlashPageToWpSectorMap[page] = wpSector; 
		}
	}
	
	
	/**
	 * Rebuilds the list and page map from mFlashPageNumber, grouping pages per series; series with
	 * no case get an empty list, so page lookups find no sector.
	 */
	public void fillWriteProtectionSectorList()
	{
		mWriteProtectionSectorList.clear();		

		// Create page (sector for non-paged) -> wpslist ptr  map 
        mFlashPageToWpSectorMap = new int[mFlashPageNumber];
        
		int pageCount;
		if (mSeries == CStm32Const.SERIES_F0_GENERAL)
		{
			int wpsCounter = 0;
			
			pageCount = 2;
			if (mFlashPageSize != CConst.SIZE_2_K) pageCount = 4;
			int pageNumber = 0;
	        while (pageNumber < mFlashPageNumber)  {
	        	addWriteProtectionSector(pageNumber, pageCount);
	        	pageNumber += pageCount;
	        	wpsCounter++;
	        	// After 31 sectors the remaining pages form one last sector: 128 pages in 4-page
	        	// sectors give 31 sectors over pages 0 to 123 and a 32nd over 124 to 127.
	        	if (wpsCounter == 31) {
	        		pageCount = mFlashPageNumber - pageNumber; // last big sector
	        	}	        	
	        }
			
		}
		else if (mSeries == CStm32Const.SERIES_F4_GENERAL || mSeries == CStm32Const.SERIES_G0_GENERAL || mSeries == CStm32Const.SERIES_L4P) {
			for (int page = 0; page < mFlashPageNumber; page++) {
				addWriteProtectionSector(page, 1);
			}			
		}
		else if (mSeries == CStm32Const.SERIES_F7) {
			pageCount = 1;
			// With 16 K first pages, a 16 K page at the midpoint of a table of at least 8 pages is
			// taken as dual bank, where two pages share one sector.
			if (mFlashPageSize == CConst.SIZE_16_K) {
				// check 2 bank config
				CPageInfo pi = CPageInfo.get();
				int pageCnt = pi.getCount();
				if (pageCnt >= 8) {
					int targetPageIndex = pageCnt >> 1;
					CPageInfo.CPage page = pi.getPage(targetPageIndex);
					if (page.getSize() == CConst.SIZE_16_K) {
						// Dual bank mode
						pageCount = 2;
					}
				}				
			}
			for (int startPage = 0; startPage < mFlashPageNumber; startPage += pageCount) {
				addWriteProtectionSector(startPage, pageCount);
			}
			
		}
		else if (mSeries == CStm32Const.SERIES_H7) {
			pageCount = 4;
			// 8 K pages are grouped four per sector; any other page size gives one sector per
			// page.
			if (mFlashPageSize != CConst.SIZE_8_K) pageCount = 1;
			for (int startPage = 0; startPage < mFlashPageNumber; startPage += pageCount) {
				addWriteProtectionSector(startPage, pageCount);
			}			
		}
		
	}
	
	

	
	
	/**
	 * Fixed two-by-two grid indexed by bank then area, created unset; getArea returns null for
	 * indices outside it.
	 */
	protected class CWriteProtectAreas {
		private static final int BANK_COUNT = 2;
		private static final int AREA_COUNT = 2;

		public class CArea {
			private boolean mIsSet = false;
			private int mPageStart, mPageEnd;
			
			public boolean isSet() {return mIsSet;}
			public int getPageStart() {return mPageStart;}
			public int getPageEnd() {return mPageEnd;}
			

			public void setPages(int pageStart, int pageEnd)
			{
				mPageStart = pageStart;
				mPageEnd = pageEnd;
				mIsSet = true;					
			}
			
			/**
			 * Subtracts the bank's first sector index, so 130 to 133 with offset 128 are stored as
			 * 2 to 5.
			 */
			public void setPages(int pageStart, int pageEnd, int bankOffset)
			{
				mPageStart = pageStart - bankOffset;
				mPageEnd = pageEnd - bankOffset;
				mIsSet = true;	
			}
			
			public String toString()
			{
				String result;
				if (mIsSet) {
					if (mPageEnd == mPageStart) {
						result = String.format("Page %d", mPageStart);
					}
					else {
						result = String.format("Pages %d - %d", mPageStart, mPageEnd);
					}					
				}
				else {
					result ="Not set";
				}
				
				return result;
			}
			
		}
		
		private CArea[][] mAreaList;
		
		public CWriteProtectAreas()
		{
			mAreaList = new CArea[BANK_COUNT][AREA_COUNT];
			for (int bank = 0; bank < BANK_COUNT; bank++) {
				for (int area = 0; area < AREA_COUNT; area++) {
					mAreaList[bank][area] = new CArea();
				}				
			}
		}
		
		
		public CArea getArea(int bank, int area)
		{
			CArea warea = null;
			if (bank >= 0 && bank < BANK_COUNT && area >= 0 && area < AREA_COUNT) {
				warea = mAreaList[bank][area];
			}
			return warea;
		}
		
		
		/**
		 * Bank indices 0 and 1 are labelled Bank1 and Bank2.
		 */
		public String toString()
		{
			String s = "WriteProtectAreas\n Bank1";
			s += "\n  AreaA " + mAreaList[0][0].toString();
			s += "\n  AreaB " + mAreaList[0][1].toString();
			s += "\n Bank2";
			s += "\n  AreaA " + mAreaList[1][0].toString();
			s += "\n  AreaB " + mAreaList[1][1].toString();
			
			return s;
		}
		
		
		
	}
	


	/**
	 * One protection unit over mPageCount consecutive pages from mPageStart; it starts
	 * unprotected, and its flag is the only field that changes later.
	 */
	protected class CWriteProtectionSector
	{
		private int mPageStart;
		private int mPageCount;
		private boolean mIsProtected;
		
		public CWriteProtectionSector(int pageStart, int pageCount)
		{
			mPageStart = pageStart;
			mPageCount = pageCount;
			mIsProtected = false;
		}
		
		public void setIsProtected(boolean isProtected)
		{
			mIsProtected = isProtected;
		}
		
		public boolean isProtected()
		{
			return mIsProtected;
		}
		
		
		public int getStartPage()
		{
			return mPageStart;
		}
		
		/**
		 * The end is inclusive, so start 4 with count 4 ends at 7.
		 */
		public int getEndPage()
		{
			return mPageStart + mPageCount - 1;
		}

		public String toString()
		{
			String result;
			if (mPageCount == 1) {
				result = String.format("#%d ", getStartPage());
			}
			else {
				result = String.format("##%d-%d ", getStartPage(), getEndPage());				
			}
			result += mIsProtected ? "yes" : "no";	
			
			return result;			
		}		
		
	}

	
	
	/**
	 * Byte image of one option-bytes sector; many fields are stored as a value followed by its
	 * bitwise complement, which the setComplimentary methods write together.
	 */
	public class COptionBytesData 
	{
		private int mAddress;
		private int mSize;

		private byte[] mData;
		
		public COptionBytesData(int address, int size)
		{
			mAddress = address;
			mSize = size;
			mData = new byte[size];
		}
		
		public int getAddress() {return mAddress;}
		public int getSize() {return mSize;}
		
		public void fillData(byte[] data)
		{
			// Copies at most mSize bytes; a shorter array leaves the remaining bytes at their
			// earlier values or zero.
			int copyCount = data.length <= mSize ? data.length : mSize; 
			System.arraycopy(data, 0, mData, 0, copyCount);
		}
		
		
		public void setComplimentaryByte(int offset, byte data)
		{
			mData[offset] = data;
			// The complement follows the value, so 0xA5 is stored as A5 5A.
			mData[offset + 1] = (byte) (data ^ 0xFF);
		}
		

		
		/**
		 * The two value bytes are written by the helper, then their inverses at offset+2 and +3,
		 * so value bytes AA 00 give complements 55 FF.
		 */
		public void setComplimentaryWord(int offset, int data)
		{
			CTools.setUWordToBytes(data, mData, offset); // lob, hib
		    mData[offset+2] = (byte) (mData[offset] ^ 0xFF);
		    mData[offset+3] = (byte) (mData[offset+1] ^ 0xFF);				
		}
		
		/**
		 * Four value bytes at the offset are followed by their inverses at offset+4 to offset+7.
		 */
		public void setComplimentaryDWORD(int offset, int data)
		{
			CTools.setDWORDToBytes(mData, offset, data);
			mData[offset + 4] = (byte) (mData[offset] ^ 0xFF);
			mData[offset + 5] = (byte) (mData[offset + 1] ^ 0xFF);
			mData[offset + 6] = (byte) (mData[offset + 2] ^ 0xFF);
			mData[offset + 7] = (byte) (mData[offset + 3] ^ 0xFF);
		}
		
		public void setDWORD(int offset, int data)
		{
			CTools.setDWORDToBytes(mData, offset, data);
		}
		
		
		
		
		/**
		 * Out-of-range offsets read as 0 rather than throwing.
		 */
		public byte getByte(int offset)
		{
			byte result = 0;
			if (offset >= 0 && offset < mSize) {
				result = mData[offset];	
			}			
			return result;
		}
		
		public int getWord(int offset)
		{
			int result = 0;
			// Both bytes must lie inside the image, otherwise the result is 0.
			if (offset >= 0 && offset < mSize - 1) {
				result = CTools.getUWordFromBytes(mData, offset);	
			}			
			return result;
		}

		public int getDWORD(int offset)
		{
			int result = 0;
			// All four bytes must fit, so the last offset that reads data is mSize - 4.
			if (offset >= 0 && offset < mSize - 3) {
				result = CTools.getDWORDFromBytes(mData, offset);	
			}			
			return result;
		}
		
		public byte[] getData()
		{
			// Returns a copy, so changing the result leaves the stored image untouched.
			byte[] data = new byte[mSize];
			System.arraycopy(mData, 0, data, 0, mSize);
			return data;			
		}
		
		public String toString()
		{
			// Hex dump starting a new line every eight bytes after the header.
			String result = String.format("address 0x%08X, size 0x%02X", mAddress, mSize);
			for (int i = 0; i < mSize; i++) {
				if (i % 8 == 0) result += "\n";
				result += String.format(" %02X", mData[i]);				
			}			
			return result;
		}
		
	}
	
	
}
