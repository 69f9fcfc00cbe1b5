/*
 * Wraps an integer Redis action code and maps codes to and from names through one static
 * IntEnumList built on first use. The two arrays pair each code with a name by position, so 1 maps
 * to PutStr and 10 to ExpireTTL. The constructor and every static lookup call init first, so
 * toString and getTypeStr always find the list built.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.IntEnumList;

public class RedisActionEnum
{
	public static final int C_iAction_PutStr    = 1;
	public static final int C_iAction_GetStr    = 2;
	public static final int C_iAction_HGet      = 3;
	public static final int C_iAction_HPut      = 4;
	public static final int C_iAction_HDel      = 5;
	public static final int C_iAction_HGetAll   = 6;
	public static final int C_iAction_DelKeys   = 7;
	public static final int C_iAction_PutLong   = 8;
	public static final int C_iAction_GetLong   = 9;
	public static final int C_iAction_ExpireTTL = 10;
	
	public static final String C_sAction_PutStr    = "PutStr"; //$NON-NLS-1$
	public static final String C_sAction_GetStr    = "GetStr"; //$NON-NLS-1$
	public static final String C_sAction_HGet      = "HGet"; //$NON-NLS-1$
	public static final String C_sAction_HPut      = "HPut"; //$NON-NLS-1$
	public static final String C_sAction_HDel      = "HDel"; //$NON-NLS-1$
	public static final String C_sAction_HGetAll   = "HGetAll"; //$NON-NLS-1$
	public static final String C_sAction_DelKeys   = "DelKeys"; //$NON-NLS-1$
	public static final String C_sAction_PutLong   = "PutLong"; //$NON-NLS-1$
	public static final String C_sAction_GetLong   = "GetLong"; //$NON-NLS-1$
	public static final String C_sAction_ExpireTTL = "ExpireTTL"; //$NON-NLS-1$
	
	private static IntEnumList fList;

	/**
	 * Must keep the same length and order as fActionValues, because position alone pairs each code
	 * with its name.
	 */
	private static final int[] fActionKeys   = new int[] { C_iAction_PutStr, C_iAction_GetStr, C_iAction_HGet, C_iAction_HPut, C_iAction_HDel,
	        C_iAction_HGetAll, C_iAction_DelKeys, C_iAction_PutLong, C_iAction_GetLong, C_iAction_ExpireTTL, };
	private static final String[] fActionValues = new String[] { C_sAction_PutStr, C_sAction_GetStr, C_sAction_HGet, C_sAction_HPut,
	        C_sAction_HDel, C_sAction_HGetAll, C_sAction_DelKeys, C_sAction_PutLong, C_sAction_GetLong, C_sAction_ExpireTTL, };


	/**
	 * Builds the list only while fList is null; later calls reuse it.
	 */
	private static final void init()
	{
		if (fList == null)
		{
			fList = new IntEnumList(fActionKeys, fActionValues);
			fList.setKeyMsg("RedisActionEnum"); //$NON-NLS-1$
			fList.setValueMsg("RedisActionEnum"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Equality rests on fType alone. obj is cast directly, so an object of any other type fails
	 * the cast.
	 */
	@Override
	public boolean equals(Object obj)
	{
		ExceptionUtils.checkNull(obj, "obj"); //$NON-NLS-1$
		return fType == ((RedisActionEnum)obj).fType;
	}
	
	@Override
	public String toString()
	{
		return fList.getValue(fType);
	}
	
	private int fType;
	
	/**
	 * aType is stored as given, with no check against the known codes.
	 */
	public RedisActionEnum(int aType)
	{
		init();
		this.fType = aType;
	}
	
	public String getTypeStr()
	{
		return fList.getValue(fType);
	}
	
	public int getType()
	{
		return fType;
	}
	
	public static RedisActionEnum newRedisActionEnumByStr(String aDatatype)
	{
		init();
		// Unlike strToEnumValue, this method makes no null check on the looked-up key before it is
		// unboxed.
		int fKey = fList.getKey(aDatatype);
		return new RedisActionEnum(fKey);
	}
	
	/** 把字符串转换为整型的enum */
	public static int strToEnumValue(String aDatatype)
	{
		init();
		Integer fKey = fList.getKey(aDatatype);
		// A null key means the name is not listed. -1 lies outside codes 1 to 10, so "PutStr"
		// gives 1 and an unlisted name gives -1.
		if (fKey == null)
		{
			return -1;
		}
		return fKey;
	}
	
	public static String enumValueToStr(int aType)
	{
		init();
		return fList.getValue(aType);
	}
	
	

}
