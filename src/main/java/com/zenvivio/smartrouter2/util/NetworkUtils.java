/*
 * Reports which kind of network is active, as a constant or a fixed English text, and finds the
 * Wi-Fi gateway address. getGatewayAddress reads the gateway from DHCP info and formats it through
 * ipToString, which uses reverseBytes to turn the stored byte order into dotted form.
 */
package com.zenvivio.smartrouter2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils 
{
	public static int NETWORK_WIFI = 1;
	public static int NETWORK_MOBILE = 2;
	public static int NETWORK_NONE = 0;
	/**
	 * Any active type other than Wi-Fi or mobile, and no active network at all, both give
	 * NETWORK_NONE.
	 */
	public static int getNetworkType( Context context ) 
	{
		int ret = NETWORK_NONE;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if( activeNetwork != null )
		{
			if( activeNetwork.getType() == ConnectivityManager.TYPE_WIFI )
			{
				ret = NETWORK_WIFI;
			}
			else if( activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				ret = NETWORK_MOBILE;
			}
		}
		return ret;
	}
	public static String ipToString(long ip) 
	{
		byte[] bytes = BigInteger.valueOf(ip).toByteArray();
		reverseBytes(bytes);
		InetAddress addr = null;
		try 
		{
			addr = InetAddress.getByAddress(bytes);
		} 
		catch (UnknownHostException e) 
		{
			return null;
		}
		return addr.getHostAddress();
	}
     
     public static void reverseBytes(byte[] array) 
     {
         if (array == null)
         {
             return;
         }
         int i, j;
         for (i = 0, j = array.length - 1; j > i; i++, j--) 
         {
             byte tmp = array[j];
             array[j] = array[i];
             array[i] = tmp;
         }
     }
	 public static String getNetworkStatusText( Context context )
	 {
		 String ret = null;
		 int state = getNetworkType(context);
		 if( state == NETWORK_WIFI )
		 {
			 ret = "Wifi enabled" ;
		 }
		 else if( state == NETWORK_MOBILE )
		 {
			 ret = "Mobile data enabled" ;
		 }
		 else if( state == NETWORK_NONE )
		 {
			 ret = "Not connected to Internet";
		 }
		 return ret;
	 }
	 
	 /**
	  * Returns null unless the active network is Wi-Fi with DHCP info available.
	  */
	 public static String getGatewayAddress( Context context ) 
	 {
			NetworkInfo activeNetwork = ( ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();

			if ( activeNetwork != null ) 
			{
				if ( activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ) 
				{
					WifiManager wm = ( WifiManager ) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );

					DhcpInfo di = wm.getDhcpInfo();
					if ( di == null ) 
					{
						return null;
					}
					
					String ret = NetworkUtils.ipToString( di.gateway ) ;
					return ret;
				}
				else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					return null;
				}
			}

			return null;
		}
}
