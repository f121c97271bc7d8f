/*
 * Shows the user's name, title, head icon and a login or logout link, filled from the shared
 * UserModel. onFinishInflate wires the link, shows default text and icon, registers this view as
 * UserModel's listener and starts a load. onLoadFinished then copies the name, title and icon
 * level from the model and refreshes the link text. Taps on the link go to an optional
 * OnUserInfoListener.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.session.SessionController;
import com.zensara.easyrote.R;
import com.zensara.model.user.UserModel;

public class UserInfoView extends LinearLayout implements
		UserModel.OnLoadListener {
	public static interface OnUserInfoListener {
		void onLogoutClicked();
	}

	private OnUserInfoListener listener;

	public UserInfoView(Context context) {
		super(context, null);
	}

	public UserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.userinfo, this, true);
	}

	/**
	 * Starts another UserModel load; the view updates only while its onLoadFinished is still the
	 * model's listener.
	 */
	public void refresh() {
	    UserModel userinfo = UserModel.instance();
        userinfo.load();
	}

	public OnUserInfoListener getOnUserInfoListener() {
		return listener;
	}

	public void setOnUserInfoListener(OnUserInfoListener listener) {
		this.listener = listener;
	}

	private void setUser(String name, String title) {
		TextView userNamePanel = (TextView) findViewById(R.id.username);
		userNamePanel.setText(name);

		TextView userTitlePanel = (TextView) findViewById(R.id.usertitle);
		userTitlePanel.setText(title);
	}

	/**
	 * The level selects a drawable level of the head image; onFinishInflate starts at 0 until the
	 * model reports the user's level.
	 */
	private void setUserIcon(int level) {
		ImageView headPanel = (ImageView) findViewById(R.id.userhead);
		headPanel.setImageLevel(level);
	}

	/**
	 * Session status 2 shows the logout text and any other status shows the login text, both
	 * wrapped in parentheses.
	 */
	private void setUserLoginInfo() {
		String html = String.format("(%s)", getResources().getString(R.string.userinfo_login));
		if (SessionController.instance().status() == 2) {
			html = String.format("(%s)", getResources().getString(
					R.string.userinfo_logout));
		}

		TextView logoutPanel = (TextView) findViewById(R.id.logout);
		logoutPanel.setText(html);
	}

	private void initListener() {
		TextView logoutPanel = (TextView) findViewById(R.id.logout);
		logoutPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onLogoutClicked();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initListener();
		setUserLoginInfo();
		setUserIcon(0);

		UserModel userinfo = UserModel.instance();
		userinfo.setListener(this);
		userinfo.load();
	}

	@Override
	public void onLoadFinished(int error) {
		UserModel userinfo = UserModel.instance();
		setUser(userinfo.userName(), userinfo.userString());
		setUserIcon(userinfo.userIconLevel());
		setUserLoginInfo();
	}
}
