/*
 * Reads display, tablet, network, storage and build facts from the Android framework through
 * static methods that take their Context from the Pref singleton, so that singleton must hold a
 * context before any call. The tablet test feeds the orientation-independent screen size, which
 * also saves the width and height to Pref, and both feed the main-tablet check. Storage figures
 * come back in whole mebibytes.
 */
package com.zensara.util.device;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zensara.pref.Pref;

import java.io.File;
import java.lang.reflect.Method;

public class DeviceInfo {
	/**
	 * Creates a new DisplayMetrics on each call, filled for the default display in its current
	 * orientation, so width and height trade places when the device rotates.
	 */
	public static DisplayMetrics getScreenWidthHeight(){
		Context ctx=Pref.instance().getContext();
		DisplayMetrics dm=new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	/**
	 * Gives a fixed orientation whatever the device is doing: tablets get landscape-shaped sizes
	 * and other devices portrait-shaped ones, e.g. a tablet held upright at 800x1280 comes back as
	 * 1280x800.
	 */
	public static DisplayMetrics getScreenOrgWidthHeight(){
		Context ctx=Pref.instance().getContext();
		DisplayMetrics dm=new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		boolean bTablet=isTabletPC();
		if(bTablet){
			if(ctx.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				int n=dm.heightPixels;
				dm.heightPixels=dm.widthPixels;
				dm.widthPixels=n;
			}
		}else{
			if(ctx.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				int n=dm.heightPixels;
				dm.heightPixels=dm.widthPixels;
				dm.widthPixels=n;
			}
		}
		// Every call overwrites these two stored values with the normalized sizes.
		Pref pref=Pref.instance();
		pref.setInt("screen_width", dm.widthPixels);
		pref.setInt("screen_height", dm.heightPixels);
		return dm;
	}
	public static int getScreenWidth(){
		DisplayMetrics dm=getScreenWidthHeight();
		return dm.widthPixels;
	}
	public static int getScreenHeight(){
		DisplayMetrics dm=getScreenWidthHeight();
		return dm.heightPixels;
	}
	/**
	 * Reflection reaches isLayoutSizeAtLeast; any failure in that lookup or call is logged and
	 * yields false.
	 */
	public static Boolean isTabletPC(){
		Context ctx=Pref.instance().getContext();
		Boolean b;
		if(Build.VERSION.SDK_INT>=11){
			Configuration con=ctx.getResources().getConfiguration();
			try{
		        Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);  
		        b = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);  
		    }catch(Exception x){
		        x.printStackTrace();  
		        b = false;  
		    }
		}else{
			// Below API 11 a device with no telephony radio (PHONE_TYPE_NONE) counts as a tablet.
			TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE); 
		    int type = telephony.getPhoneType();  
		    if(type == TelephonyManager.PHONE_TYPE_NONE){
		    	b=true;
		    }else{
		    	b=false;
		    }          
		}
		return b;
	}
	/**
	 * Because normalized tablet sizes are landscape-shaped, heightPixels is the short side, so a
	 * 1280x800 tablet passes at exactly 800. It also rewrites the stored screen size as a side
	 * effect.
	 */
	public static Boolean isMainTabletPC(){
		DisplayMetrics dm=getScreenOrgWidthHeight();
		if(isTabletPC()&&dm.heightPixels>=800){
			return true;
		}else{
			return false;
		}
	}
	public static boolean isSumsungBigScreen(){
		DisplayMetrics dm=DeviceInfo.getScreenWidthHeight();
		// Density 2 is required only for the 1280x800 pair; 800x1280 matches at any density.
		if((dm.density==2&&dm.widthPixels==1280&&dm.heightPixels==800)||(dm.widthPixels==800&&dm.heightPixels==1280)){
			return true;
		}else{
			return false;
		}

	}
	
    public static boolean isWIFIOpen(){
        boolean isOpen=false;
    		ConnectivityManager cm = (ConnectivityManager)Pref.instance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info = cm.getActiveNetworkInfo();
    		// With no active network, or one neither connected nor connecting, the result stays
    		// false.
    		if (info != null && info.isConnectedOrConnecting()){
            if (info.getType() == ConnectivityManager.TYPE_WIFI){
                isOpen=true;
            } else{
                isOpen=false;
            }
        }

        return isOpen;
    }

    public static boolean isMobileOpen(){
        boolean isOpen=false;
    		ConnectivityManager cm = (ConnectivityManager) Pref.instance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info = cm.getActiveNetworkInfo();
    		if (info != null && info.isConnectedOrConnecting()){
            if (info.getType() == ConnectivityManager.TYPE_MOBILE){
                isOpen=true;
            } else{
                isOpen=false;
            }
        }

        return isOpen;

    }
	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
	 */
	public static boolean hasSdCard(){
		String status = Environment.getExternalStorageState();
		if(status.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}else{
			return false;
		}
	}
	public static long availableSpace(){
		File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath()); 
	    // Holding the block size in a long makes the product long arithmetic; the result is
	    // truncated, e.g. 1000 blocks of 4096 bytes = 4,096,000 bytes gives 3.
	    long blockSize = stat.getBlockSize()  ;
	    long availableBlocks = stat.getAvailableBlocks() ; 
	    long free_memory = availableBlocks*blockSize ;
	    return free_memory/1024/1024;
	}
	public static long availableSdSpace(){
		long free_memory = 0 ; 
		try {  
		    File path = Environment.getExternalStorageDirectory();
		    StatFs stat = new StatFs(path.getPath());  	    
		    long availableBlocks = stat.getAvailableBlocks() ;  
		    long blockSize = stat.getBlockSize()  ;
		    free_memory = availableBlocks*blockSize ;  	 	
		} catch(Exception e) {   	}
		return free_memory/1024/1024;  
	}
	public static String deviceDesc(){
		// Yields text such as "android;19;4.4;<model>", separated by semicolons.
		return String.format("android;%d;%s;%s", Build.VERSION.SDK_INT,Build.VERSION.RELEASE,Build.MODEL);
	}

}
