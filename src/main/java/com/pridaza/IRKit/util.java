/*
 * Joins two IR wave arrays into one and checks a language code against three accepted values.
 */
package com.pridaza.IRKit;

class util {
	
	public static int[] CombineIRWave( int[] p1, int[] p2)
	{
		int length;
		int pos = 0;
		int[] ret;
		
		length = p1.length + p2.length;
		
		// When p1 has odd length, p2[0] is added onto p1's last entry: {10,20,30} with {5,6} gives
		// {10,20,35,6}. When p1 has even length, p2 is simply appended: {10,20} with {5,6} gives
		// {10,20,5,6}. The odd case needs a non-empty p2.
		if ( isLastHigh( p1.length ) )
		{
			ret = new int[ length - 1];
			
			for ( pos = 0; pos < p1.length; pos++ )
				ret[pos] = p1[pos];

			ret[pos-1] += p2[0];
			
			for ( int i=1; i < p2.length; i++)
			{
				ret[pos] = p2[i];
				pos++;
			}
		}
		else
		{
			ret = new int[ length ];
			
			for ( pos = 0; pos < p1.length; pos++ )
				ret[pos] = p1[pos];

			for ( int i=0; i < p2.length; i++)
			{
				ret[pos] = p2[i];
				pos++;
			}			
		}
		
		return ret;
	}

	private static boolean isLastHigh( int pos )
	{
	    int and = pos & 0x01;
	    if( and == 1 )
	        return true;	//在奇數個的情形下，最後一個為Hight，而且長度為奇數。
	    else
	        return false;	//在偶數個的情形下，最後一個為Low，而且長度為偶數。
	}
	
	public static boolean strCmp(String str1, String str2) 
	{  
	    return str1.equals(str2);
	}
	
	public static boolean striCmp(String str1, String str2) 
	{  
	    return str1.equalsIgnoreCase(str2);
	}	
	
	public static String VerifyCountry(String lang)
	{
		// The match is exact and case-sensitive, so "TW" becomes "en".
		if (!(strCmp(lang, "tw") || strCmp(lang, "en") || strCmp(lang, "cn")))
			lang = "en";
		
		return lang;
	}
}
