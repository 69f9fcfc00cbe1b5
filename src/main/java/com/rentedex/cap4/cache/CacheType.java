/*
 * Maps the four cache kinds between int codes 0 to 3 and the names local, remote, bridge and
 * custom. The mapping is one shared IntEnumList that is built lazily on first use. CacheEngine
 * calls str2CacheType to choose how each manager is built.
 */
package com.rentedex.cap4.cache;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.IntEnumList;

public class CacheType {
	public static final int C_iCacheType_Local = 0;
	public static final int C_iCacheType_Remote = 1;
	public static final int C_iCacheType_Bridge = 2;
	public static final int C_iCacheType_Custom = 3;
	public static final String C_sCacheType_Local = "local";
	public static final String C_sCacheType_Remote = "remote";
	public static final String C_sCacheType_Bridge = "bridge";
	public static final String C_sCacheType_Custom = "custom";

	private static IntEnumList fList = null;


	/**
	 * Parallel to fCacheTypeValues: the key at each index pairs with the name at the same index,
	 * so both arrays must stay in the order of the C_i constants.
	 */
	private static final int[] fCacheTypeKeys = { 0, 1, 2, 3 };


	private static final String[] fCacheTypeValues = { "local", "remote", "bridge", "custom" };

	private int fType;

	/**
	 * The constructor and every static lookup call this first, so toString and getTypeStr can rely
	 * on fList being set.
	 */
	private static final void init()
	{
		if (fList == null) {
			fList = new IntEnumList(fCacheTypeKeys, fCacheTypeValues);
			fList.setKeyMsg("CacheType");
			fList.setValueMsg("CacheType");
		}
	}

	public boolean equals(Object obj)
	{
		ExceptionUtils.checkNull(obj, "obj");
		return fType == ((CacheType)obj).fType;
	}

	public String toString() {
		return fList.getValue(fType);
	}

	public CacheType(int aType) {
		init();
		fType = aType;
	}

	public String getTypeStr() {
		return fList.getValue(fType);
	}

	public int getType() {
		return fType;
	}

	public static CacheType newCacheTypeByStr(String aDatatype)
	{
		init();
		int fKey = fList.getKey(aDatatype);
		return new CacheType(fKey);
	}

	/**
	 * Returns -1 for a name that is not in the table; for example, "bridge" gives 2.
	 */
	public static int strToEnumValue(String aDatatype) {
		init();
		Integer fKey = fList.getKey(aDatatype);
		if (fKey == null) {
			return -1;
		}

		return fKey.intValue();
	}

	public static String enumValueToStr(int aType) {
		init();
		return fList.getValue(aType);
	}

	public static int str2CacheType(String aDataType) {
		return strToEnumValue(aDataType);
	}
}
