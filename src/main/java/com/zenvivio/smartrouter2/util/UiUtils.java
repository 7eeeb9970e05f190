/*
 * Groups static helpers for screens and JSON: size conversions, MaterialDialog alerts, keyboard
 * hiding, network, email and permission checks, and lenient JSON getters. The JSON getters catch
 * JSONException and return null, 0 or false instead; optLong and optDouble parse the string form
 * themselves and can still throw NumberFormatException. The dialog helpers take an Activity, and
 * showAlertThenFinish, and showNetworkError when asked, finish it once the dialog is dismissed.
 */
package com.zenvivio.smartrouter2.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.smartrouter.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UiUtils
{
	/**
	 * E.g. percentOf(250, 40) computes 2.5 * 40 = 100; any fraction is cut toward zero.
	 */
	static public int percentOf(int value,float percent){
		float size = 0;
		size = ( (float) value / 100 ) * percent;
		
		return (int) size;
	}
	static public float dpToPx(float dp, Context context){
	    return dp * getDensity(context);
	}
	
	static public float getDensity(Context context){
	    return context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Divides by density and scales by 100, e.g. 48 px at density 2.0 gives 2400.
	 */
	public static int pxToPercent(int px, float density)
	{
		return  (int) ((float) px / density * 100f);
	}
	
	/**
	 * The dismiss listener finishes the activity however the dialog is closed; showAlert below
	 * leaves it open.
	 */
	public static void showAlertThenFinish( String title, String msg, final Activity activity )
	{
        MaterialDialog dialog = new MaterialDialog.Builder( activity )
        		.theme( Theme.LIGHT )
		        .a( title )
		        .b( msg )
		        .d( android.R.string.ok )
		        .b();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
        {
	          @Override
	          public void onDismiss(DialogInterface dialog) 
	          {
	        	  activity.finish();
	          }
	    });
        dialog.show();
	} 
	public static void showAlert( String title, String msg, final Activity activity )
	{
        new MaterialDialog.Builder( activity )
        		.theme( Theme.LIGHT )
		        .a( title )
		        .b( msg )
		        .d( android.R.string.ok )
		        .b().show();
	} 
	
	/**
	 * All four callbacks passed here are empty, so no button runs code of this class.
	 */
	public static void showMessage(String msg, Activity activity) 
	{
	  	new MaterialDialog.Builder( activity )
    		.theme( Theme.LIGHT )
	        .b( msg )
	        .c( activity.getString( android.R.string.ok ).toUpperCase() )  
	        .a( 
	    			new MaterialDialog.SingleButtonCallback()
	    			{
	    		  		@Override
	    		  		public void onClick( MaterialDialog dialog, DialogAction which )
	    		  		{
	    		  	
	    		  		}
	    			}
	               ).c( 
	    			 	new MaterialDialog.SingleButtonCallback()
	    			 	{
	    			 		@Override
	    			 		public void onClick( MaterialDialog dialog, DialogAction which )
	    			 		{
	    			 			
	    			 		}
	    			 	}
	               ).b( 
	    			 	new MaterialDialog.SingleButtonCallback()
	    			 	{
	    			 		@Override
	    			 		public void onClick( MaterialDialog dialog, DialogAction which )
	    			 		{
	    			 			
	    			 		}
	    			 	}
	               ).d( 
	    			 	new MaterialDialog.SingleButtonCallback()
	    			 	{
	    			 		@Override
	    			 		public void onClick( MaterialDialog dialog, DialogAction which )
	    			 		{
	    			 			
	    			 		}
	    			 	}
	               )
	    		  		
	        .b().show();
		
		return;
	}
	
	/**
	 * Uses the focused view's window token; with no focused view nothing happens.
	 */
	public static void hideKeyboard(Activity activity) {
		// Check if no view has focus:
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Centralized location for sample streaming URLs
	 *
	 */
	public static String[] SAMPLE_STREAM_URLS = {
		"rtsp://wowzaec2demo.streamlock.net/vod/mp4:BigBuckBunny_115k.mov",
		"rtsp://mm2.pcslab.com/mm/7h800.mp4",
		"rtsp://dmzosx001.dpa.act.gov.au/medium"};

	/**
	 * One callback opens the system Settings screen with FLAG_ACTIVITY_CLEAR_TOP; the others are
	 * empty. The dismiss listener finishes the activity only when finishActivity is true.
	 */
	public static void showNetworkError(final Activity activity, final boolean finishActivity)
	{
    	MaterialDialog dialog = new MaterialDialog.Builder( activity )
    		.a( R.string.common_error_title )
    		.theme( Theme.LIGHT )
	        .b( R.string.network_check_msg )
	        .c( activity.getString( R.string.network_setting ).toUpperCase() )
	        .d( activity.getString( android.R.string.cancel ).toUpperCase() )
	        .a( 
	    			new MaterialDialog.SingleButtonCallback()
	    			{
	    		  		@Override
	    		  		public void onClick( MaterialDialog dialog, DialogAction which )
	    		  		{
	    		  			Intent intent = new Intent();
	    		  			intent = new Intent(Settings.ACTION_SETTINGS);  
	    		  		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	    		  		    activity.startActivity(intent);
	    		  		}
	    			}
	               ).c( 
	    			 	new MaterialDialog.SingleButtonCallback()
	    			 	{
	    			 		@Override
	    			 		public void onClick( MaterialDialog dialog, DialogAction which )
	    			 		{
	    			 			
	    			 		}
	    			 	}
	               ).b( 
	    			 	new MaterialDialog.SingleButtonCallback()
	    			 	{
	    			 		@Override
	    			 		public void onClick( MaterialDialog dialog, DialogAction which )
	    			 		{
	    			 		}
	    			 	}
	               ).d( 
	    			 	new MaterialDialog.SingleButtonCallback()
	    			 	{
	    			 		@Override
	    			 		public void onClick( MaterialDialog dialog, DialogAction which )
	    			 		{
	    			 			
	    			 		}
	    			 	}
	               )
	        .b();
    	

    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
    	{
	    	  @Override
	    	  public void onDismiss(DialogInterface dialog) 
	    	  {
	    		  if ( finishActivity )
	    		  {
	    			  activity.finish();
	    		  }
	    	  }
    	});
    	
		dialog.show();
	}
	/**
	 * Return network state
	 * @param context
	 * @return true if connected
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Needs an active network that also reports connected, whereas NetworkUtils.getNetworkType
		// looks only at the active network's type.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Returns true if the string is an email.
	 */
	public final static boolean isValidEmail(CharSequence target) 
	{
	    // Null and empty both give false before the pattern is tried, and matches() requires the
	    // whole text to be an address.
	    if (TextUtils.isEmpty(target))
	    {
	        return false;		     
	    }
	    else
	    {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	/**
	 * Only a zero-length text counts, so a field of spaces is not empty.
	 */
	public static boolean isEmpty(EditText etText)
	{
	    return TextUtils.isEmpty(etText.getText().toString());
	}
	public static String substringAfter( String input, String marker ) 
	{
		String tail = null;
		
		if ( input != null && marker != null )
		{
			int index = input.indexOf( marker );
			if ( index >= 0 )
			{
				tail = input.substring( index + marker.length() ).trim();
			}
		}
		return tail;
	}
	
	/**
	 * Re-reads the string's ISO-8859-1 bytes as UTF-8, so text whose UTF-8 bytes were stored one
	 * per char, such as "Ã©", becomes "é". A missing key gives null.
	 */
	public static String optUtf8String( final String name, JSONObject obj )
	{
		String ret = null;
		try
		{
			ret = new String(obj.getString( name ).getBytes("ISO-8859-1"), "UTF-8"); 
		}
		catch ( JSONException e )
		{
			
		}
		catch ( UnsupportedEncodingException e)
		{
			
		}
		return ret;
	}
	
	public static String optString( final String name, JSONObject obj )
	{
		String ret = null;
		try
		{
			ret = obj.getString( name );
		}
		catch ( JSONException e )
		{
			
		}

		return ret;
	}
	/**
	 * Parses the value's string form, e.g. "42" gives 42; a missing key gives 0, but non-numeric
	 * text throws NumberFormatException, which is not caught.
	 */
	public static long optLong( final String name, JSONObject obj )
	{
		long ret = 0;
		try
		{
			Long tmp = Long.parseLong( obj.getString( name ) );
			
			if ( tmp != null )
			{
				ret = tmp; 
			}
		}
		catch(JSONException e)
		{
		
		}
		return ret;
	}
	/**
	 * Uses getInt instead of parsing, so a missing or non-numeric value gives 0 rather than an
	 * exception.
	 */
	public static int optInt( final String name, JSONObject obj )
	{
		int ret = 0;
		try
		{
			Integer tmp = obj.getInt( name );
			
			if ( tmp != null )
			{
				ret =  tmp; 
			}
		}
		catch(JSONException e)
		{
		
		}
		return ret;
	}
	/**
	 * Same pattern as optLong: "3.5" gives 3.5, a missing key gives 0.0, and unparseable text
	 * throws NumberFormatException.
	 */
	public static double optDouble( final String name, JSONObject obj )
	{
		double ret = 0.0d;
		try
		{
			Double tmp = Double.parseDouble( obj.getString( name ) );
			
			if ( tmp != null )
			{
				ret =  tmp; 
			}
		}
		catch(JSONException e)
		{
		
		}
		return ret;
	}
	
	/**
	 * Only the stored value is lowercased, so value must be given in lowercase to match: stored
	 * "ON" matches "on" but never "ON".
	 */
	public static boolean hasStringValue(String name, JSONObject obj, String value )
	{
		boolean ret = false;
		try
		{
			String val = obj.getString( name );
			if ( val != null )
			{
				val = val.toLowerCase();
				if ( val.equals(value) )
				{
					ret = true;
				}
			}
		}
		catch(JSONException e)
		{
		
		}
		return ret;
	}

	/**
	 * True when fine or coarse location is granted.
	 */
	public static boolean hasLocationPermission(Context context)
	{
		return ContextCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
	}
}
