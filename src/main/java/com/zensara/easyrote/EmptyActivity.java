/*
 * Closes itself right after ErActivity's onCreate setup, so it never displays content of its own.
 */
package com.zensara.easyrote;

import android.os.Bundle;

import com.zensara.view.customview.ErActivity;

public class EmptyActivity extends ErActivity {
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        this.finish();
    }
}
