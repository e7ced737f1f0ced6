/*
 * A block of firmware bytes: Data has the fixed page capacity, Length counts the bytes in use and
 * Address gives the start. Pages sort by ascending Address.
 */
package com.landeza.stmdfuusb;

public class CMemPage implements Comparable{

	public int Address;
	
	public int Length;
	
	private int mPageSize;
	
	public byte[] Data;
	
	public CMemPage(int PageSize){
		mPageSize = PageSize;
		Data = new byte[mPageSize];
	}
	
	public int getPageSize(){
		return mPageSize;
	}

	@Override
	public int compareTo(Object another) {
		CMemPage page = (CMemPage)another;
		
		return page.Address > this.Address ? -1 : page.Address < this.Address ? 1 : 0;
	}
}
