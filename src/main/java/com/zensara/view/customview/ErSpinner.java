package com.zensara.view.customview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import com.zensara.util.view.ViewUtil;

/**
 * Spinner that, once given its activity, shows its items in the app's own choice dialog hosted by
 * that activity (the layout may come from the skin context, which cannot host dialogs). Without
 * an activity the plain spinner popup is used.
 */
public class ErSpinner extends Spinner {
	private Activity mActivity;

	public ErSpinner(Context context) {
		super(context);
	}

	public ErSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivityContext(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean performClick() {
		SpinnerAdapter adapter = getAdapter();
		// Without an activity or an adapter, the plain spinner popup is used.
		if (mActivity == null || adapter == null) {
			return super.performClick();
		}
		String[] items = new String[adapter.getCount()];
		for (int i = 0; i < items.length; i++) {
			// Non-String items show their toString(), and null items show "null".
			items[i] = String.valueOf(adapter.getItem(i));
		}
		// The chosen index goes through setSelection, so the item-selected listener fires as usual.
		ViewUtil.showChoice(items, mActivity, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setSelection(which);
			}
		}, getSelectedItemPosition());
		// Returning true marks the click as handled, so the plain popup never opens.
		return true;
	}
}
