/*
 * Chooses the Context that layouts are inflated from: a separate skin package when it is installed
 * and signed with the same certificate as the app, otherwise the app's own context. init resolves
 * this once into the shared singleton. The setContentView variants then set the activity's or
 * dialog's own layout and, when a skin exists, replace it with the same resource id inflated from
 * the skin package. Without a skin they store the activity or dialog context as current_context,
 * which skinContext() returns.
 */
package com.zensara.view.skin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zensara.easyrote.R;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;
import com.zensara.view.customview.ErActivity;

import java.util.List;

public class ErSkinContext {
	/**
	 * Created eagerly; every static helper reads and writes this one instance's fields.
	 */
	private static ErSkinContext g_instance = new ErSkinContext();
	
	/**
	 * Returned by skinContext(): the skin context after a successful init, otherwise the root
	 * context or the last activity or dialog passed in.
	 */
	private Context current_context;
	private Context skin_context = null;
	
	/**
	 * Does work only while skin_context is null, so calls after a success change nothing; after a
	 * failed lookup each call runs the check again and resets current_context to rootCtx. A
	 * NameNotFoundException is printed and leaves both fields unchanged.
	 */
	public void init(Context rootCtx) {
		try {
			if (skin_context == null) {
				String packName = "com.zensara.skin999";
				// Both conditions must hold; CONTEXT_INCLUDE_CODE also lets the skin package's
				// classes load along with its resources.
				if ( installPackageExisted(rootCtx, packName)
						&& rootCtx.getPackageManager().checkSignatures(rootCtx.getPackageName(), packName) == PackageManager.SIGNATURE_MATCH ) {
					skin_context = rootCtx.createPackageContext(packName, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
					current_context = skin_context;
				} else {
					current_context = rootCtx;
					Log.d("ErSkinContext", String.format("%s package not install", packName));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static ErSkinContext instance() {
		return g_instance;
	}
	
	public static final Context skinContext() {
		return g_instance.current_context;
	}
	
	/**
	 * Scans every installed package and skips entries whose versionName is null, so a matching
	 * package without a version name counts as not installed.
	 */
	private boolean installPackageExisted(Context ctx, String packageName) {
		boolean bRet = false;
		List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
		for(int i = 0 ; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (p.versionName == null) {
				continue;
			}
			if (p.packageName.compareTo(packageName) == 0) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	/**
	 * The id is resolved against skin_context's resources, so the skin package must define the
	 * layout under the same id.
	 */
	public View contentView(int layoutResID) {
		LayoutInflater inflater = LayoutInflater.from(skin_context);
		return inflater.inflate(layoutResID, null);
	}
	
	/**
	 * The app's own layout is set first and then replaced by the skinned inflation when a skin is
	 * present.
	 */
	public void setContentView(Activity activity, int layoutResID) {
		activity.setContentView(layoutResID);
		if (skin_context != null) {
			activity.setContentView(contentView(layoutResID));
		} else {
			current_context = activity;
		}
	}
	
	public static View contentViewEx(int layoutResID) {
		LayoutInflater inflater = LayoutInflater.from(g_instance.skin_context);
		return inflater.inflate(layoutResID, null);
	}
	public static void setContentViewEx(ErActivity activity, int layoutResID) {
		try {
			activity.setContentView(layoutResID);
			if (g_instance.skin_context != null) {
				// The theme is set on the skin context before inflating, so views inflated from it
				// take that theme's attributes.
				g_instance.skin_context.setTheme(android.R.style.Theme_NoTitleBar);
				activity.setContentView(layoutResID);
				activity.setContentView( contentViewEx(layoutResID) );
			} else {
				g_instance.current_context = activity;
			}
			
			Pref pref = Pref.instance();
			// Looks up mainbg_layout in whichever layout is now shown and casts it to
			// LinearLayout. A negative id from Pref means there is no custom background, but
			// reloadMainBg runs either way. Any exception, including a failed cast, is logged and
			// the rest is skipped.
			LinearLayout mainLayout = (LinearLayout)activity.findViewById(R.id.mainbg_layout);
			activity.setMainBgView( mainLayout  );
			int bgImgResId = pref.getBgImageResourceId();
			if ( bgImgResId >= 0 ) {		
				int bgImgResIdLand = pref.getBgImageLandResourceId();
				activity.setMainBg( bgImgResId,bgImgResIdLand);
			}
			activity.reloadMainBg();
			
		} catch (Exception e) {
			Log.d("ErSkinContext", "setContentViewEx Error...");
		}
	}
/**
 * Same as setContentViewEx for ErActivity, but for layouts whose mainbg_layout is a
 * RelativeLayout.
 */
public static void setContentViewRx(ErActivity activity, int layoutResID) {
		try {
			activity.setContentView(layoutResID);
			if (g_instance.skin_context != null) {
				g_instance.skin_context.setTheme(android.R.style.Theme_NoTitleBar);
				activity.setContentView(layoutResID);
				activity.setContentView( contentViewEx(layoutResID) );
			} else {
				g_instance.current_context = activity;
			}
			
			Pref pref = Pref.instance();
			RelativeLayout mainLayout = (RelativeLayout)activity.findViewById(R.id.mainbg_layout);
			activity.setMainBgView( mainLayout  );
			int bgImgResId = pref.getBgImageResourceId();
			if ( bgImgResId >= 0 ) {		
				int bgImgResIdLand = pref.getBgImageLandResourceId();
				activity.setMainBg( bgImgResId,bgImgResIdLand);
			}
			activity.reloadMainBg();
			
		} catch (Exception e) {
			Log.d("ErSkinContext", "setContentViewEx Error...");
		}
	}

	
	/**
	 * Swaps the layout only, with no background handling.
	 */
	public static void setContentView(ErActivity activity, int layoutResID) {
		try {
			
			activity.setContentView(layoutResID);
			if (g_instance.skin_context != null) {
				g_instance.skin_context.setTheme(android.R.style.Theme_NoTitleBar);
				activity.setContentView(layoutResID);
				activity.setContentView( contentViewEx(layoutResID) );
			} else {
				g_instance.current_context = activity;
			}
			
		} catch (Exception e) {
			Log.d("ErSkinContext", "setContentViewEx Error...");
		}
	}
	/**
	 * Unlike the activity versions this has no try/catch, so inflation errors reach the caller.
	 */
	public static void setContentViewEx(Dialog dlg, int layoutResID) {
		
		dlg.setContentView(layoutResID);
		if (g_instance.skin_context != null) {
			g_instance.skin_context.setTheme(android.R.style.Theme_NoTitleBar);
			dlg.setContentView(layoutResID);
			dlg.setContentView( contentViewEx(layoutResID) );
		} else {
			g_instance.current_context = dlg.getContext();
		}
		
	}
}
