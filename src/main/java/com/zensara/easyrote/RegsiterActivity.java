/*
 * Runs the account registration screen: it collects email, nickname, password, confirmation and a
 * check code, checks them locally, then hands them to the shared SessionController. The activity
 * observes that controller, and every reply arrives in update, which first closes any pending
 * progress dialog. A check-code reply loads the captcha image from a file. A registration success
 * returns the email to the caller. A failure focuses the offending field and shows an alert. Check
 * codes are requested on start, by the change button, and again after repeated failures.
 */
package com.zensara.easyrote;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErProgressDialog;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.skin.ErSkinContext;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegsiterActivity extends ErActivity implements Observer
{
   /**
    * Bundle key under which the registered email is passed back with RESULT_OK when registration
    * succeeds.
    */
   static final String KEY_EMAIL = "email";

   /**
    * Created by onReg while a registration request is pending; update dismisses and nulls it on
    * any session notification, so null means nothing is waiting.
    */
   private ErProgressDialog progressDialog = null;
   static final int MAX_NICKNAME_LENGTH = 32;
   static final int MAX_PASSWORD_LENGTH = 16;
   
   /**
    * Counts consecutive registration and check-code failures; reset to 0 when a check code or a
    * registration succeeds.
    */
   private int m_checkCodeFailNum = 0;
   /** Called when the activity is first created. */
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
	 
      super.onCreate(savedInstanceState);
      // When a restart is needed, no layout, listeners or observer are set up here.
      if (needRestart())
    	  return;
      
      ErSkinContext.setContentViewEx(this, R.layout.regsiter);  
      SessionController sessionCtrl = SessionController.instance();
      // Registered before the check code is requested below, so the result notification reaches
      // update.
      sessionCtrl.addObserver(this);
      

     Button regsiterBtn = (Button)findViewById(R.id.regsiter_regsiterButton);
     regsiterBtn.setOnClickListener(new View.OnClickListener(){

		public void onClick(View v) {
			// checkInput shows its own alert and focuses the bad field, so onReg runs only once
			// every local check passes.
			if (checkInput())
				onReg();
			}});
     TextView protocolView = (TextView)findViewById(R.id.regsiter_protocalTitle);
     protocolView.setOnClickListener(new View.OnClickListener(){

    	
		public void onClick(View v) {
			// The agreement text is opened with ACTION_VIEW, leaving the system to choose an app
			// for the URI.
			Intent intent = new Intent(Intent.ACTION_VIEW,Pref.instance().getRegProtocolUri());
			startActivity(intent);
		}});
     
      setUpUI();
      
      // With neither mobile data nor WiFi on, only a tip is shown and no check code is fetched;
      // the change button can still request one later.
      if(!DeviceInfo.isMobileOpen() && !DeviceInfo.isWIFIOpen())
      {
    	  String message = getResources().getString(R.string.register_no_netowrk_tip);
    	  ViewUtil.showAlert(message, RegsiterActivity.this, null, ErAlertDialog.Icon.Information);
      }
      else
    	  sessionCtrl.getCheckCode();
   }
   
   public void onDestroy()
   {
	   SessionController sessionCtrl = SessionController.instance();
	   // Stops the controller from calling update on this destroyed activity.
	   sessionCtrl.deleteObserver(this);
	   super.onDestroy();
   }
   
   public void update (Observable observable, Object data)
   {
	   SessionController sessionCtrl = SessionController.instance();
	   // Notifications from any other observable are ignored.
	   if (observable == sessionCtrl)
	   {
		   // Every session notice closes the dialog, whether or not it is handled below.
		   if (progressDialog != null)
		   {
			   progressDialog.dismiss();
			   progressDialog = null;
		   }
		   
		   SessionNotify notifyObject = (SessionNotify)data;
		   
		   // All other notices only close the dialog.
		   if ( notifyObject.m_id == SessionController.NOTIFY_CHECKCODE_SUCCEED) // Get check code finished.
		   {	   
			  m_checkCodeFailNum = 0;
			  String captchaFilePath = sessionCtrl.checkCodeFileName(); 
			  ImageView captchaImageView = (ImageView) findViewById(R.id.regsiter_captchImageView);
              
			  File file = new File(captchaFilePath);
			  // If the captcha file is absent, the image view keeps whatever it showed before.
			  if(file.exists())
              {
				  Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());   
				  captchaImageView.setImageBitmap(bitmap);    
              }  
		   }
		   else if (notifyObject.m_id == SessionController.NOTIFY_REG_SUCCEED) // Reg finished.
		   {
			  m_checkCodeFailNum = 0;
			  
			  // Return to main activity.
			  Intent i = new Intent();                // Create new Intent object
			  Bundle b = new Bundle();                // Create Bundle object to use for passing data
			  // The email is read back from the field at success time, so the caller gets what the
			  // user typed.
			  b.putString(KEY_EMAIL, getEmail()); // Pass back the registered email
			  i.putExtras(b);                         // Apply your bundled data to the Intent
			  setResult(RESULT_OK, i);   // Set result with OK status and pass back the Intent
			  finish();
		   }
		   else if (notifyObject.m_id == SessionController.NOTIFY_REG_FAILED || notifyObject.m_id == SessionController.NOTIFY_CHECKCODE_FAILED) // Reg failed.
		   {
			   // The controller's stored error code decides the field and message; it is read only
			   // after a failure notice.
			   int error = sessionCtrl.error();
			   Resources resource = getResources();
			   String strErroString = resource.getString(R.string.network_error_message);
			   // The registration error codes pick the field to focus and the message to show. Any
			   // other code keeps the generic network message.
			   if (error == SessionController.ERROR_REG_NICKNAME)
			   {
				   EditText editNickname = (EditText)findViewById(R.id.regsiter_nickname);
				   editNickname.requestFocus();
				   strErroString = resource.getString(R.string.invalid_reg_nickname);
			   }
			   else if (error == SessionController.ERROR_REG_EMAIL)
			   {
				   EditText editEmail = (EditText)findViewById(R.id.regsiter_email);	   
				   editEmail.requestFocus();
				   strErroString = resource.getString(R.string.invalid_reg_mail_adress);
			   }
			   else if (error == SessionController.ERROR_REG_PASSWORD)
			   {
				   EditText editPassword = (EditText)findViewById(R.id.regsiter_password);
				   editPassword.requestFocus();
				   strErroString = resource.getString(R.string.invalid_reg_password);
			   }
			   else if (error == SessionController.ERROR_REG_CHECKCODE)
			   {
				   EditText editCaptcha = (EditText)findViewById(R.id.regsiter_captchEditText);
				   editCaptcha.requestFocus();
				   strErroString = resource.getString(R.string.verification_code_error);
			   }
			   
			   // Example: three failures in a row bring the count to 3 and fetch a new code; it
			   // stays at 3 or above until a check-code success resets it, so each failure in
			   // between fetches again.
			   m_checkCodeFailNum++;
			   if(m_checkCodeFailNum >=3)
			   {
				   sessionCtrl.getCheckCode();
			   }	
			   
			   // A non-empty message from the notice is placed before the local text, separated by
			   // "<br>".
			   if (notifyObject.m_message.length() > 0)
				   strErroString = notifyObject.m_message + "<br>" + strErroString;
			   
			   ViewUtil.showAlert(strErroString, RegsiterActivity.this, null, ErAlertDialog.Icon.Information);
		   }
	   }
  }
   
    private String getEmail()
   {
	   EditText textView = (EditText)findViewById(R.id.regsiter_email);
	   return textView.getText().toString();
   }
   
   private String getNickname()
   {
	   EditText textView = (EditText)findViewById(R.id.regsiter_nickname);
	   return textView.getText().toString();
   }
   
   private String getPassword()
   {
	   EditText textView = (EditText)findViewById(R.id.regsiter_password);
	   String strRetval = textView.getText().toString();
	   return strRetval;
   }
   
   private String getConfirmPassword()
   {
	   EditText textView = (EditText)findViewById(R.id.regsiter_confirmPassword);
	   String strRetval = textView.getText().toString();
	   return strRetval;
   }
   
   private String getCaptch()
   {
	   EditText textView = (EditText)findViewById(R.id.regsiter_captchEditText);
	   return textView.getText().toString();
   }
   
   private boolean checkInput()
   {
	   // Checks run in order email, nickname, password, confirmation, check code; only the first
	   // failure is reported.
	   boolean rtv = false;
	   if (!checkEmailAddress(getEmail()))
	   {
		   EditText editEmail = (EditText)findViewById(R.id.regsiter_email);
		   editEmail.requestFocus();
		   ViewUtil.showAlert(getString(R.string.invalid_email_adress), RegsiterActivity.this, null, ErAlertDialog.Icon.Information);
	   }
	   else if (!checkNickname(getNickname()))
	   {
		   EditText editName = (EditText)findViewById(R.id.regsiter_nickname);
		   editName.requestFocus();
		   ViewUtil.showAlert(getString(R.string.invalid_nickname), RegsiterActivity.this, null, ErAlertDialog.Icon.Information);
	   }
	   else if (!checkPassword(getPassword()))
	   {
		   EditText editPassword = (EditText)findViewById(R.id.regsiter_password);
		   editPassword.requestFocus();
		   ViewUtil.showAlert(getString(R.string.invalid_reg_password), RegsiterActivity.this, null, ErAlertDialog.Icon.Information);
	   }
	   else if (!getPassword().equals(getConfirmPassword()))
	   {
		   EditText editConfirmPassword = (EditText)findViewById(R.id.regsiter_confirmPassword);
		   editConfirmPassword.requestFocus();
		   ViewUtil.showAlert(getString(R.string.invalid_confim_password), RegsiterActivity.this, null, ErAlertDialog.Icon.Information);
	   }
	   else if (getCaptch().length() <= 0)
	   {
		   EditText editCaptch = (EditText)findViewById(R.id.regsiter_captchEditText);
		   editCaptch.requestFocus();
		   ViewUtil.showAlert(getString(R.string.input_checkcode_tip), RegsiterActivity.this, null, ErAlertDialog.Icon.Information);
	   }
	   else
	   {
		   rtv = true;
	   }
	   
	   return rtv;
   }
   
   private TextWatcher watcher = new TextWatcher()
   {

		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Enables the button only when all four text fields are non-empty; the check code is
			// not part of this test.
			boolean enable = getEmail().length() > 0 && getNickname().length() > 0
							&& getPassword().length() > 0 && getConfirmPassword().length() > 0;
			Button regsiterBtn = (Button)findViewById(R.id.regsiter_regsiterButton);
			regsiterBtn.setEnabled(enable);
		}
   };
   
   private void setUpUI()
   {
	   EditText email = (EditText)findViewById(R.id.regsiter_email);
	   EditText nickname = (EditText)findViewById(R.id.regsiter_nickname);
	   EditText password = (EditText)findViewById(R.id.regsiter_password);
	   EditText confirmPassword = (EditText)findViewById(R.id.regsiter_confirmPassword);
	   
	   nickname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)});
	   password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)});
	   confirmPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)});
	   
	   // One watcher is shared by all four fields, so any edit re-evaluates the whole condition.
	   email.addTextChangedListener(watcher);
	   nickname.addTextChangedListener(watcher);
	   password.addTextChangedListener(watcher);
	   confirmPassword.addTextChangedListener(watcher);
	   
	   Button changeCaptchaBtn = (Button)findViewById(R.id.regsiter_changePicButton);
	   changeCaptchaBtn.setOnClickListener(new View.OnClickListener(){

		public void onClick(View v) {
			SessionController sessionCtrl = SessionController.instance();
			// The new code arrives asynchronously through update as a check-code notice.
			sessionCtrl.getCheckCode();
		}

	   });
	   
	   email.requestFocus();
	   HeaderBar headerBar = (HeaderBar) findViewById(R.id.header);
	   if (headerBar != null)
	   {
		   headerBar.setActivity(this);
		   headerBar.setTitle(getResources().getString(R.string.register_title));
		   headerBar.setOnBackListener(new HeaderBar.backListener(){
					public void goBack() {
						// The header back action cancels registration instead of just closing the
						// screen.
						onRegCancel();
					}
			
					public boolean canGoback() {
						return true;
					}
				});
	   }
   }
   private boolean checkEmailAddress(String email)
   {
	   boolean tag=true;
	   final String CHK_STR = "^[a-zA-Z0-9!#$%&'*+\\/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+\\/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?$";
	   Pattern pattern = Pattern.compile(CHK_STR);
	   Matcher mat = pattern.matcher(email);
	   // Since the pattern is anchored with ^ and $, find succeeds only if the whole string
	   // matches.
	   if(!mat.find())
		   tag=false;
	   return tag;
   }
   
   private boolean checkNickname(String nickname)
   {
   	// Rejects any of %, /, *, <, >, a space, or @.
   	final String strSpeCharaters="[%/\\*\\<\\> @]";
   	Pattern pattern = Pattern.compile(strSpeCharaters);
	Matcher mat = pattern.matcher(nickname);
	boolean isContainSpeCharacters=mat.find();

	// Example: "ab" passes, "a" is too short, "a b" fails on the space, and 31 characters exceed
	// the limit of 30.
	return nickname.length() >= 2 && nickname.length() <= 30 && !isContainSpeCharacters;
   }
   
   private boolean checkPassword(String password)
   {
	   // Example: "12345" fails, "123456" passes, and anything longer than MAX_PASSWORD_LENGTH
	   // (16) fails.
	   return  password.length() >= 6 && password.length() <= MAX_PASSWORD_LENGTH;
   }
   
   private void onReg()
   {
	   SessionController sessionCtrl = SessionController.instance();
	   // Sends the request first; the dialog created after it is closed by update when the reply
	   // arrives.
	   sessionCtrl.regUser(getEmail(), getNickname(), getPassword(), getCaptch());
	   String message = getResources().getString(R.string.reg_waitting_tip);
	   progressDialog = new ErProgressDialog(this, message, false);
   }
   
   private void onRegCancel()
   {	   
		// Return to main activity.
		Intent i = new Intent();                // Create new Intent object
		// Cancel returns an Intent with no extras, so the caller gets no email.
		setResult(RESULT_CANCELED, i);   // Set result with canceled status and pass back the Intent
		finish();
   }

}
