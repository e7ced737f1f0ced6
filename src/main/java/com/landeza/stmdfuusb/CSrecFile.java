package com.landeza.stmdfuusb;

public class CSrecFile extends CTextFirmwareFile 
{
	// В ходе работы нужно учитывать, что в mPageList страница должна содержаться
	// целиком, причем со своей длиной.
	public CSrecFile(String fileName) 
	{
		super(fileName);
		mFormatName = "Motorola SRec";
	}

	@Override
	public void fillPageList() 
	{
		CSRecord Rec;
		mPageList.clear();
		// Временная страница
		CMemPage P = null;
		// Страница, готовая к добавлению в список
		CMemPage R = null;
		// Длина данных в P
		int len = 0;
		boolean isPageOpened = false;
		boolean isFileEnd = false;
		// One record object is reused for every line, so its Data is overwritten by each parse.
		Rec = new CSRecord();
		// Основной цикл чтения.
		do
		{
			String S = getNextString();
			// The loop ends only when getNextString returns null; lines that fail to parse are
			// skipped without setting an error.
			if (S == null) 
				break;
			// Парсим только корректные записи
			if (Rec.fillFromString(S))
			{
				// Здесь обрабатываем только все iData записи
				switch (Rec.RecType)
				{
				// Only data records fill pages; S0, S5, S7-S9 and other types are ignored.
				case CSRecord.REC_TYPE_S1:
				case CSRecord.REC_TYPE_S2:
				case CSRecord.REC_TYPE_S3:
					// Проверить, нужно ли создавать новую страницу.
					if (!isPageOpened)
					{
						P = new CMemPage(mMemPageSize);
						P.Address = Rec.Address;
						len = 0;
						isPageOpened = true;
					} // if (!isPageOpened)
					
					// Можно ли добавить данные в текущую страницу.
					if ((P.Address + len == Rec.Address) 
							&& (Rec.DataLen + len <= P.getPageSize()))
					{
						// Всё идёт хорошо. Просто добавляем данные.
						System.arraycopy(Rec.Data, 0, P.Data, len, Rec.DataLen);
						len += Rec.DataLen;
					} 					
					else if (P.Address + len != Rec.Address) 
					{
						// Если адреса не совпадают, значит нужно заполнить старую страницу,
						// Добавить её в список и начать формирование новой.
						P.Length = len;
						// The finished page is held in R and appended after this record is
						// handled.
						R = P;
						P = new CMemPage(mMemPageSize);
						P.Address = Rec.Address;
						len = 0;
						System.arraycopy(Rec.Data, 0, P.Data, len, Rec.DataLen);
						len += Rec.DataLen;
					}
					else
					{
						// Грузим в Р сколько получится
						int n = P.getPageSize() - len;
						System.arraycopy(Rec.Data, 0, P.Data, len, n);
						len += n;
						int ix = n;
						int m = Rec.DataLen - n;
						// Адрес следующего фрагмента
						int fpos = Rec.Address + n;
						// The rest is cut into page-sized pieces; each full piece goes straight to
						// mPageList and the last stays open as P.
						while (m > 0)
						{
							// Добавляем P в список
							P.Length = len;
							mPageList.add(P);
							P = new CMemPage(mMemPageSize);
							P.Address = fpos;
							if (m <= mMemPageSize)
								len = m;
							else
								len = mMemPageSize;
							System.arraycopy(Rec.Data, ix, P.Data, 0, len);
							ix += len;
							m -= len;
							fpos += len;
						}
					}											
				break;
				default:
				} // switch (Rec.RecType)
			} // if (Rec.fillFromString(S))
			// Если страница полная, то у неё правильная длина.
			if (isPageOpened)
				if (len == P.getPageSize())
				{
					// Closing a full page here makes the next data record open a new page.
					P.Length = len; // На случай, если страница была полной и ещё не длина не проставлена.
					R = P;
					isPageOpened = false;
				}
			if (R != null)
			{
				mPageList.add(R);
				R = null;
			}
		}
		while (!isFileEnd);
		// A partly filled last page is kept with its actual length.
		if (isPageOpened)
		{
			P.Length = len;
			mPageList.add(P);
		}
	} // fillPageList(...)
	public class CSRecord extends CSingleRecord
	{
		public static final byte REC_TYPE_S1 = 1;
		public static final byte REC_TYPE_S2 = 2;
		public static final byte REC_TYPE_S3 = 3;
		public static final byte REC_TYPE_S4 = 4;
		public static final byte REC_TYPE_S5 = 5;
		public static final byte REC_TYPE_S6 = 6;
		public static final byte REC_TYPE_S7 = 7;
		public static final byte REC_TYPE_S8 = 8;
		public static final byte REC_TYPE_S9 = 9;
		public CSRecord()
		{
			// 256 bytes cover the largest data part: the count is at most 255, minus at least 2
			// address bytes and 1 checksum byte.
			Data = new byte[256];
			Address = 0;
			DataLen = 0;
		}
		@Override
		public boolean fillFromString(String S) 
		{
			boolean res = false;
			String S1 = S.trim();
			// Shortest accepted line: 'S', type digit, two count digits and six more characters.
			if ((S1.length() >= 10) && (S1.startsWith("S")))
			{
				// Попытка обработать строку
				mCharArr = S1.substring(1).toUpperCase().toCharArray();
				// Первичная проверка символов.
				for (int i = 0; i < mCharArr.length; i++)
				{
					// Runs after toUpperCase, so lowercase hex is accepted; any other character
					// rejects the line.
					if (((mCharArr[i] < '0') || (mCharArr[i] > '9')) 
							&& ((mCharArr[i] < 'A') || (mCharArr[i] > 'F')))
						return false;
				}
				// Готовим массив для работы.
				mCurPos = 0;
				mCS = 0;
				char c;
				c = getChar();
				// The hex check lets A-F through, so the type must be rechecked as a decimal
				// digit.
				if ((c >= '0') && (c <= '9'))
				{
					RecType = (byte) (c - '0');
					// mCharArr holds the type digit, two count digits and 2*count more digits. The
					// count must cover the address and the checksum. Example: S1 with count 5
					// needs 13 characters after 'S'. Extra characters are ignored.
					int len = CTools.ByteToUInt(getByte());
					int adrSize = getAdrSize();
					// Проверка на длину
					if ((len >= adrSize + 1) && (len * 2 <= mCharArr.length - 3))
					{
						int adr = 0;
						for (int i = 0; i < adrSize; i++)
						{
							adr <<= 8;
							adr |= CTools.ByteToUInt(getByte());
						}
						Address = adr;
						DataLen = len - adrSize - 1;
						for (int i = 0; i < DataLen; i++)
							Data[i] = getByte();
						// Контрольная сумма
						getByte();
						// A line is valid when the low byte of the summed bytes is 0xFF.
						res = (mCS & 0xFF) == 0xFF;
					}
				}
			} // if ((s1.length() >= 10) && (s1.startsWith("S")))
			return res;
		}
		private int getAdrSize()
		{
			int n;
			switch (RecType)
			{
			case REC_TYPE_S1: n = 2; break;
			case REC_TYPE_S2: n = 3; break;
			case REC_TYPE_S3: n = 4; break;
			case REC_TYPE_S7: n = 4; break;
			case REC_TYPE_S8: n = 3; break;
			case REC_TYPE_S9: n = 2; break;
			// S0, S4, S5 and S6 fall back to a 2-byte address.
			default: n = 2;
			} // switch
			return n;
		} // getAdrSize()
	} // class CSRecord

}
