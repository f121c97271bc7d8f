/*
 * Drives the login screen from SessionController's notices: the activity observes the controller,
 * asks it to check the database, and turns each notice arriving in update into a wait dialog, an
 * alert, a captcha picture or a move to EasyroteActivity. Requests go the other way through login,
 * getCheckCode and enterVisitorMode. The single progressDialog field holds whichever wait dialog
 * is open; dismissProgress closes it at every notice and on destroy, so at most one is shown.
 */
package com.zensara.easyrote;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.pref.Pref;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErProgressDialog;
import com.zensara.view.skin.ErSkinContext;

import java.io.File;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Login screen. Installs the database on a fresh install, logs in through SessionController (or
 * enters visitor mode), opens the registration screen, and on success goes on to the home screen.
 */
public class LoginActivity extends ErActivity implements Observer
{
	/**
	 * Marks the registration screen's result in onActivityResult.
	 */
	static final int REQUEST_REGISTER = 1;

	/**
	 * Null while no wait dialog is shown; set by onLogin and the install-started notice.
	 */
	private ErProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When a restart is needed no layout is set and no observer is added, which onDestroy's
		// calls tolerate.
		if (needRestart())
			return;

		ErSkinContext.setContentViewEx(this, R.layout.login);
		SessionController sessionCtrl = SessionController.instance();
		// The observer is added before checkDb runs, so a notice checkDb sends reaches update.
		sessionCtrl.addObserver(this);

		setUpUI();

		// On a fresh install nothing else installs the database; its progress comes back as notices.
		sessionCtrl.checkDb();
	}

	@Override
	public void onDestroy()
	{
		// Stops update from being called for this finished screen and closes any open wait dialog.
		SessionController.instance().deleteObserver(this);
		dismissProgress();
		super.onDestroy();
	}

	private void setUpUI()
	{
		EditText email = (EditText)findViewById(R.id.editEmail);
		// Prefills the e-mail stored in Pref.
		email.setText(Pref.instance().userEmail());

		ToggleButton autoLogin = (ToggleButton)findViewById(R.id.autoLoginButton);
		autoLogin.setChecked(Pref.instance().autoLogin());

		initServers();

		findViewById(R.id.Login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onLogin();
			}
		});
		findViewById(R.id.buttonChangeCaptcha).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SessionController.instance().getCheckCode();
			}
		});
		findViewById(R.id.registerUser).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, RegsiterActivity.class), REQUEST_REGISTER);
			}
		});
		findViewById(R.id.newUser).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SessionController.instance().enterVisitorMode();
			}
		});
	}

	private void initServers()
	{
		final String[] names = getResources().getStringArray(R.array.serverNames);
		final String[] urls = getResources().getStringArray(R.array.serverUrls);

		Spinner spinner = (Spinner)findViewById(R.id.spinnerServers);
		// names and urls are parallel arrays: spinner position i picks names[i] as server name and
		// urls[i] as its domain.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// indexOf gives -1 for a stored name not in serverNames; max turns that into the first
		// entry.
		spinner.setSelection(Math.max(0, Arrays.asList(names).indexOf(Pref.instance().serverName())));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// setSelection above also triggers this listener; the equality check keeps that first
			// call from rewriting Pref when the stored server is already selected.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Pref pref = Pref.instance();
				// The server name also names the local database files, so both are written only
				// when another server is chosen.
				if (!names[position].equals(pref.serverName())) {
					pref.setServerName(names[position]);
					pref.setServerDomain(urls[position]);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private String textOf(int id)
	{
		return ((EditText)findViewById(id)).getText().toString();
	}

	private void onLogin()
	{
		// The e-mail is trimmed but the password is taken as typed; if either is empty only the
		// loginTip alert appears and nothing is sent.
		String email = textOf(R.id.editEmail).trim();
		String password = textOf(R.id.editPassword);
		if (email.length() == 0 || password.length() == 0) {
			ViewUtil.showAlert(getString(R.string.loginTip), this, null, ErAlertDialog.Icon.Information);
			return;
		}

		// The code is sent only once the server has asked for it and the captcha row is shown.
		String checkCode = "";
		if (findViewById(R.id.linearLayoutCaptcha).getVisibility() == View.VISIBLE)
			checkCode = textOf(R.id.editCaptcha);

		ToggleButton autoLogin = (ToggleButton)findViewById(R.id.autoLoginButton);
		// The wait dialog opens before the request, so the result notice's dismissProgress in
		// update closes it.
		progressDialog = new ErProgressDialog(this, getString(R.string.loginingTip), false);
		SessionController.instance().login(email, password, checkCode, autoLogin.isChecked());
	}

	private void dismissProgress()
	{
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void update(Observable observable, Object data)
	{
		// Assumes every notice from the observed controller carries a SessionNotify.
		SessionNotify notifyObject = (SessionNotify)data;
		// Every notice ends the wait for the login or the database install.
		dismissProgress();

		switch (notifyObject.m_id) {
		case SessionController.NOTIFY_INIT_DATABASE_STARTED:
			// Replaces the dialog just dismissed; it stays until the next notice, such as the
			// install's failure.
			progressDialog = new ErProgressDialog(this, getString(R.string.initDbTip), false);
			break;

		case SessionController.NOTIFY_INIT_DATABASE_FAILED:
			ViewUtil.showAlert(getString(R.string.init_fail_tip), this, null, ErAlertDialog.Icon.Information);
			break;

		case SessionController.NOTIFY_INIT_DATABASE_NOSPACE:
			// initDbError's format takes two values: the minimum SD space first, then the minimum
			// RAM space.
			String message = String.format(getString(R.string.initDbError), SessionController.MIN_SD_SPACE, SessionController.MIN_RAM_SPACE);
			ViewUtil.showAlert(message, this, null, ErAlertDialog.Icon.Information);
			break;

		case SessionController.NOTIFY_CHECKCODE_SUCCEED:
			// The picture is read from the file the controller saved; if that file is missing the
			// old captcha image stays.
			File file = new File(SessionController.instance().checkCodeFileName());
			if (file.exists()) {
				ImageView captcha = (ImageView)findViewById(R.id.imageViewCaptcha);
				captcha.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			}
			break;

		case SessionController.NOTIFY_LOGIN_SUCCEED:
			onLoginSucceed();
			break;

		case SessionController.NOTIFY_LOGIN_FAILED:
			onLoginFailed(notifyObject.m_message);
			break;

		default:
			break;
		}
	}

	private void onLoginSucceed()
	{
		// The toggle decides whether EntryActivity skips this screen next time.
		ToggleButton autoLogin = (ToggleButton)findViewById(R.id.autoLoginButton);
		// Saved only on success, so a failed attempt keeps the earlier auto-login setting.
		Pref.instance().setAutoLogin(autoLogin.isChecked());

		startActivity(new Intent(this, EasyroteActivity.class));
		// Finishing removes the login screen from the back stack once the home screen is started.
		finish();
	}

	private void onLoginFailed(String serverMessage)
	{
		SessionController sessionCtrl = SessionController.instance();
		Resources resource = getResources();
		// The network-error text is the fallback for every error code not matched below.
		String message = resource.getString(R.string.network_error_message);
		switch (sessionCtrl.error()) {
		case SessionController.ERROR_USER_EMAIL:
		case SessionController.ERROR_USER_PASSWORD:
		case SessionController.ERROR_OFFLINE_USER_PASSWORD:
			message = resource.getString(R.string.login_error_message);
			break;

		case SessionController.ERROR_CHECK_CODE:
			// The server wants a captcha: show its row and fetch a picture.
			findViewById(R.id.linearLayoutCaptcha).setVisibility(View.VISIBLE);
			// The new picture arrives later as NOTIFY_CHECKCODE_SUCCEED, handled in update.
			sessionCtrl.getCheckCode();
			message = resource.getString(R.string.verification_code_error);
			break;

		case SessionController.ERROR_OFFLINE_USER_EMAIL:
		case SessionController.ERROR_DATABASE:
			// Both the unknown offline e-mail and a database error show the open-database failure
			// text.
			message = resource.getString(R.string.open_db_fail_tip);
			break;

		default:
			break;
		}

		// Server text, when present, is put before the local text, e.g. "S" and "M" become
		// "S<br>M".
		if (serverMessage.length() > 0)
			message = serverMessage + "<br>" + message;

		ViewUtil.showAlert(message, this, null, ErAlertDialog.Icon.Information);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A new account comes back with its e-mail; the user then types the password to log in.
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
			((EditText)findViewById(R.id.editEmail)).setText(data.getStringExtra(RegsiterActivity.KEY_EMAIL));
			EditText password = (EditText)findViewById(R.id.editPassword);
			// The old password is cleared and focused so only the new account's password needs
			// typing.
			password.setText("");
			password.requestFocus();
		}
	}
}
