/*
 * Static helpers that build and show alert dialogs or single-choice lists from any Context. Every
 * alert overload fills in defaults and passes them to the eight-argument showAlert. Those defaults
 * are an empty title, no listener, ErAlertDialog.Icon.NoIcon, gravity 0 and empty button texts.
 * The choice overloads build an ErAlertDialog with true as the third constructor argument, or an
 * ErListChoiceDialog when drawables are supplied. They pass the same listener to both the
 * constructor and setListSingleChoice.
 */
package com.zensara.util.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErListChoiceDialog;

public class ViewUtil {
	/**
	 * The title defaults to an empty string, and the call chain ends in the full overload, which
	 * passes it to ErAlertDialog.show.
	 */
	public static void showAlert(String msg, Context viewContext){
		showAlert("", msg, viewContext);
	}
	
	/**
	 * A null listener reaches the ErAlertDialog constructor unchanged.
	 */
	public static void showAlert(String title, String msg, Context viewContext){
		showAlert(title, msg, viewContext, null);
	}
	
	public static void showAlert(String msg, Context viewContext, DialogInterface.OnClickListener onYesClick){
		showAlert("", msg, viewContext, onYesClick);
	}
	
	/**
	 * Keeps NoIcon but lets the caller choose the message gravity.
	 */
	public static void showAlert(String msg, Context viewContext, DialogInterface.OnClickListener onYesClick, int gravity){
		showAlert("", msg, viewContext, onYesClick, ErAlertDialog.Icon.NoIcon, gravity);
	}
	
	public static void showAlert(String msg, Context viewContext, DialogInterface.OnClickListener onYesClick, ErAlertDialog.Icon icon){
		showAlert("", msg, viewContext, onYesClick, icon, 0);
	}
	
	/**
	 * Uses gravity 0 and lets the caller name both buttons.
	 */
	public static void showAlert(String msg, Context viewContext, DialogInterface.OnClickListener onYesClick, ErAlertDialog.Icon icon, String yesTitle, String noTitle){
		showAlert("", msg, viewContext, onYesClick, icon, 0, yesTitle, noTitle);
	}
	
	public static void showAlert(String title, String msg, Context viewContext, DialogInterface.OnClickListener onYesClick){
		showAlert(title, msg, viewContext, onYesClick, ErAlertDialog.Icon.NoIcon, 0);
	}
	
	public static void showAlert(String title, String msg, Context viewContext, DialogInterface.OnClickListener onYesClick, ErAlertDialog.Icon icon){
		showAlert(title, msg, viewContext, onYesClick, icon, 0);
	}
	
	/**
	 * Empty yes and no titles are forwarded as they are.
	 */
	public static void showAlert(String title, String msg, Context viewContext, DialogInterface.OnClickListener onYesClick, ErAlertDialog.Icon icon, int gravity){
		showAlert(title, msg, viewContext, onYesClick, icon, gravity, "", "");
	}
	
	/**
	 * Every alert overload ends here. The dialog gets false as its third constructor argument,
	 * unlike the choice dialogs, and show receives the message, gravity, title and both button
	 * texts.
	 */
	public static void showAlert(String title, String msg, Context viewContext, DialogInterface.OnClickListener onYesClick, ErAlertDialog.Icon icon, int gravity, String yesTitle, String noTitle){
		ErAlertDialog dlg = new ErAlertDialog(viewContext, icon, false, onYesClick);
		dlg.show(msg, gravity, title, yesTitle, noTitle);
	}
	
	public static void showChoice(String[] msgs, Context viewContext, DialogInterface.OnClickListener onChoiceClick){
		showChoice("", msgs, viewContext, onChoiceClick);
	}
	
	/**
	 * Goes through the icon overload with NoIcon, so no entry is pre-checked.
	 */
	public static void showChoice(String title, String[] msgs, Context viewContext, DialogInterface.OnClickListener onChoiceClick){
		showChoice(title, msgs, viewContext, onChoiceClick, ErAlertDialog.Icon.NoIcon);
	}
	
	/**
	 * Separate from the icon overload by its int parameter, which gives the index to pre-check.
	 */
	public static void showChoice(String[] msgs, Context viewContext, DialogInterface.OnClickListener onChoiceClick, int item){
		showChoice("", msgs, viewContext, onChoiceClick, item);
	}
	
	/**
	 * The list is set before the default item is checked, so the index refers to the entries in
	 * msgs.
	 */
	public static void showChoice(String title, String[] msgs, Context viewContext, DialogInterface.OnClickListener onChoiceClick, int item){
		ErAlertDialog dlg = new ErAlertDialog(viewContext, ErAlertDialog.Icon.NoIcon, true, onChoiceClick);
		dlg.setListSingleChoice(msgs, onChoiceClick);
        dlg.setItemDefaultChecked(item);
	}
	
	public static void showChoice(String title, String[] msgs, Context viewContext, DialogInterface.OnClickListener onChoiceClick, ErAlertDialog.Icon icon){
		ErAlertDialog dlg = new ErAlertDialog(viewContext, icon, true, onChoiceClick);
		dlg.setListSingleChoice(msgs, onChoiceClick);
	}
	
	/**
	 * Uses ErListChoiceDialog, handing it the texts, drawables, listener and preselected index in
	 * a single call.
	 */
	public static void showChoice(String[] msgs, Drawable[] drawableIds, Context viewContext, DialogInterface.OnClickListener onChoiceClick, int item){
		ErListChoiceDialog dlg = new ErListChoiceDialog(viewContext);
		dlg.setListSingleChoice(msgs, drawableIds, onChoiceClick, item);
	}
}
