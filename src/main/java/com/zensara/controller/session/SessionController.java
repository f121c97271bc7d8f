/*
 * Runs the app's single login session: it sends login, user info, logout, registration and captcha
 * requests through one shared HttpTask, and it installs the local databases. Each request sets
 * m_action before it starts, and onTaskFinished sends the result to a handler chosen by that
 * value. A handler may start the next request or call observers with a SessionNotify code. A
 * successful login is followed by a user info request, whose JSON opens a per-user database keyed
 * by a hash of the server id. If the server cannot be reached, the password stored in Pref allows
 * an offline login. setContext must run before any request method, because that is where the
 * HttpTask is built.
 */
package com.zensara.controller.session;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.easyrote.Easyrote;
import com.zensara.database.user.UserPrefs;
import com.zensara.database.user.Users;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.HttpTaskListener;
import com.zensara.util.httpclient.RequestParams;
import com.zensara.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Observable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Observers are sent every outcome as a SessionNotify through sendNotify, and HttpTask calls back
 * into this class through onTaskFinished.
 */
public class SessionController extends Observable implements HttpTaskListener {
	/**
	 * Values of m_status. Only ST_LOGIN counts as online in isOnline. ST_OFFLINE_LOGIN marks a
	 * session whose database was opened locally without the server confirming it.
	 */
	public static final int		ST_LOGOUT = 0;
	public static final int		ST_LOGING = 1;
	public static final int		ST_LOGIN = 2;
	public static final int		ST_OFFLINE_LOGIN = 3;
	
	/**
	 * Values of m_action, naming the request in flight. Both result handlers switch on it to
	 * decide how to read the response, so it must be set before each request starts.
	 */
	public static final int		ACT_NONE =				0;
	public static final int		ACT_LOGIN =				1;
	public static final int		ACT_LOGOUT =			2;
	public static final int		ACT_GET_USERINFO =		3;
	public static final int		ACT_REG =				4;
	public static final int		ACT_GET_CHECKCODE_JSON = 5;
	public static final int		ACT_GET_CHECKCODE =		6;
	
	/**
	 * Values of m_error. The login and registration handlers use ERROR_NETWORK when a response
	 * cannot be parsed or names no known field.
	 */
	public static final int		ERROR_NONE =				0;
	public static final int		ERROR_USER_EMAIL =			1;
	public static final int		ERROR_OFFLINE_USER_EMAIL =	2;
	public static final int		ERROR_USER_PASSWORD =		3;
	public static final int		ERROR_OFFLINE_USER_PASSWORD =4;
	public static final int		ERROR_CHECK_CODE =			5;
	public static final int		ERROR_NETWORK =				6;
	public static final int		ERROR_REG_NICKNAME =		7;
	public static final int		ERROR_REG_EMAIL =			8;
	public static final int		ERROR_REG_PASSWORD =		9;
	public static final int		ERROR_REG_CHECKCODE =		10;
	public static final int		ERROR_GET_USERINFO =		11;
	public static final int		ERROR_DATABASE =			12;
	
	/**
	 * Codes carried in the SessionNotify objects that sendNotify hands to observers.
	 */
	public static final int		NOTIFY_NEED_MANUAL_LOGIN = 1;
	public static final int		NOTIFY_LOGIN_FAILED =		2;
	public static final int		NOTIFY_LOGIN_SUCCEED =		3;
	public static final int		NOTIFY_LOGOUT_SUCCEED =		4;
	public static final int		NOTIFY_REG_SUCCEED =		5;
	public static final int		NOTIFY_REG_FAILED =			6;
	public static final int		NOTIFY_CHECKCODE_SUCCEED =	7;
	public static final int		NOTIFY_CHECKCODE_FAILED =	8;
	public static final int		NOTIFY_DATAVERSION_CHANGED = 9;
	public static final int		NOTIFY_DOWNLOAD_SUCCEED =	10; 
	public static final int		NOTIFY_DOWNLOAD_FAILED =	11;
	public static final int		NOTIFY_INIT_DATABASE_STARTED = 12;
	public static final int		NOTIFY_INIT_DATABASE_FINISHED = 13;
	public static final int		NOTIFY_INIT_DATABASE_FAILED =14;
	public static final int		NOTIFY_INIT_DATABASE_NOSPACE=15;
	public static final int		NOTIFY_GET_USERINFO_FAILED = 20;
	public static final int		NOTIFY_UPDATE_USERINFO_SUCCEED = 21;
	public static final int		NOTIFY_UPDATE_USERINFO_FAILED = 22;
	

	/**
	 * These paths have no leading slash and are appended straight to m_serverDomain, so the joined
	 * URL is only well formed when the domain ends with one.
	 */
	private static final String	LOGIN_URL = "sync2/login";
	private static final String	LOGOUT_URL = "site/logout";
	private static final String	REGISTER_URL = "sync2/reg";
	private static final String	CHECKCODE_URL = "sync2/captcha/refresh/1";
	private static final String USERINFO_URL = "sync2/userInfo";
	
	/**
	 * Adjusted UTC time of the last login attempt or of the last user info handling. The
	 * constructor seeds it, so it holds a value before any login.
	 */
	private        long		m_lastLoginTime;
	
	/**
	 * Thresholds compared in InstallDbTask with the free space that DeviceInfo reports.
	 * MIN_SD_SPACE is not required when only the easy database is installed.
	 */
	public static final int     MIN_RAM_SPACE = 32;
	public static final int     MIN_SD_SPACE = 140;
	
	private static SessionController g_sessionController = null;
	
	/**
	 * One task shared by every request, so starting a request cancels or replaces the one before
	 * it. It is built in setContext.
	 */
	private HttpTask			m_task;
	private Context				m_context = null;
	private String				m_userName = "";
	private String				m_password = "";
	private String				m_serverDomain = "";
	/**
	 * File name, inside m_saveFilePath, under which the captcha image is saved.
	 */
	private String				m_checkCodeFile = "";	
	private String				m_clientId = "1";
	private int					m_status = 0;
	private int					m_action = ACT_NONE;
	private int					m_error = ERROR_NONE;
	private String				m_saveFilePath = "";
	/**
	 * Starts true and turns false only in checkDb, when Pref reports that nothing is installed.
	 * InstallDbTask.onPostExecute sets it back to true whatever the result.
	 */
	private boolean				m_dbInstalled = true;
	/**
	 * Set when enterVisitorMode has to wait for an install to finish. onPostExecute calls
	 * enterVisitorMode again once the install succeeds.
	 */
	private boolean				m_waitEnterVisitorMode = false;
	/**
	 * Raw user info response, kept until the database can take it. A non-null value tells
	 * onPostExecute to pass it to onGetUserInfo.
	 */
	private String				m_userData = null;

	public static SessionController instance()
	{
		if (g_sessionController == null)
			g_sessionController = new SessionController();

		return g_sessionController;
	}
	
	private SessionController()
	{
		Pref pref = Pref.instance();
		
		m_serverDomain = pref.serverDomain();
		// Overrides the field's default with the client id from Pref, formatted as a decimal
		// string.
		m_clientId = String.format("%d", pref.clientId());
		m_checkCodeFile = "captcha.jpg";
		m_lastLoginTime = DataTable.adjustedNowUtc();
	}

	/**
	 * Only the first call has any effect; later calls keep the first context and task. Responses
	 * are saved in Pref's temp directory. The user agent joins the app key, the app version and
	 * the device description.
	 */
	public void setContext(Context context)
	{
		if (m_context == null)
		{
			m_context = context;
			m_saveFilePath = Pref.instance().tempDir();
			m_task = new HttpTask(m_saveFilePath, this);
			
			String s;
			s = String.format("er.%s/%s(%s)", Pref.instance().appKey(), Pref.instance().appVersion(), DeviceInfo.deviceDesc());
			m_task.setUserAgent(s);
		}
	}
	
	public void checkDb()
	{
		// The full install is requested (flag false), so the complete space check runs in the
		// background task.
		if (!Pref.instance().dbInstalled()) {
			// 还没有安装数据库, 开始安装
			m_dbInstalled = false;
			InstallDbTask task = new InstallDbTask(false);
			task.execute();
		}
	}

	public boolean dbInstalled()
	{
		return m_dbInstalled;
	}
	
	public int status()
	{
		return m_status;
	}
	
	public boolean isOnline()
	{
		return m_status == ST_LOGIN;
	}
	
	public int error()
	{
		return m_error;
	}
	
	public long lastLoginTime()
	{
		return m_lastLoginTime;
	}
	
	/**
	 * Logs in automatically as the user id stored in Pref. The email and password are read only
	 * while the database is open; otherwise they stay empty and observers get
	 * NOTIFY_NEED_MANUAL_LOGIN. Returns true only when a login was attempted. With a stored id of
	 * 0 or less, nothing is sent and nobody is notified.
	 */
	public boolean start(boolean forceLogin)
	{
		boolean bRet = false;
		boolean bNotify = false;
		Pref pref = Pref.instance();
		
		int userId = pref.userId();
		if (userId > 0) 
		{
			String userName = "";
			String userPassword = "";
			
			Database db = Database.instance();
			if (db.isOpen())
			{
				Users users = db.Users();
				userName = users.emailById(userId);
				userPassword = pref.userPassword(userId);
			}
			
			boolean bAutoLogin = pref.autoLogin();
			if (userName.length() > 0 && userPassword.length() > 0 && (forceLogin || bAutoLogin)) {
				if (forceLogin)
					m_status = ST_LOGOUT;
				login(userName, userPassword, "", true);
				bNotify = true;
				bRet = true;
			}

			if (!bNotify) {
				sendNotify (new SessionNotify(NOTIFY_NEED_MANUAL_LOGIN));
			}
		}
		
		return bRet;
	}
	
	/**
	 * Cancels the pending request and resets the session fields. The user id in Pref and the open
	 * database are left as they are.
	 */
	public void stop() 
	{
		m_task.cancel();
		m_status = ST_LOGOUT;
		m_action = ACT_NONE;
		m_error = ERROR_NONE;
	}
	
	/**
	 * Opens the visitor database and marks the session as an offline login. If the global install
	 * is still running, or the visitor database does not exist yet, it sets
	 * m_waitEnterVisitorMode, so that onPostExecute calls this method again after a successful
	 * install.
	 */
	public void enterVisitorMode()
	{
		m_waitEnterVisitorMode = false;
		if (m_dbInstalled) {			
			Pref pref = Pref.instance();
			int userId = pref.visitorId();
			Database db = Database.instance();
			db.open(userId);
			if (!db.isOpen()) {
				// 还没有访客数据库, 开始安装
				InstallDbTask task = new InstallDbTask(true);
				task.execute();
				m_waitEnterVisitorMode = true;
			}
			else {
				pref.setUserId(userId);
				m_status = ST_OFFLINE_LOGIN;
				sendNotify (new SessionNotify(NOTIFY_LOGIN_SUCCEED));
			}
		}
		else {
			m_waitEnterVisitorMode = true;
		}
	}
	
	/**
	 * True when the current user id in Pref equals the visitor id.
	 */
	public boolean isVisitorMode()
	{
		Pref pref = Pref.instance();
		int userId = pref.visitorId();
		return (pref.userId() == userId);
	}
	
	/**
	 * Returns false and sends nothing while another login is in flight. The credentials are kept
	 * in fields for the user info step and for the offline fallback. The server's JSON reply is
	 * read back from the task's saved file in onGetDataSucceed.
	 */
	public boolean login(String userName, String userPassword, String checkCode, boolean remberMe)
	{
		boolean bRet = false;

		if (m_action != ACT_LOGIN)
		{
			m_status = ST_LOGING;
			m_action = ACT_LOGIN;
			m_userName = userName;
			m_password = userPassword;
			RequestParams params = new RequestParams();
			
			params.put("LoginForm[appId]", m_clientId);
			params.put("LoginForm[appKey]", Pref.instance().appKey());
			params.put("LoginForm[appPlatform]", Pref.instance().appPlatform());
			params.put("LoginForm[appVersion]", Pref.instance().appVersion());
			params.put("LoginForm[email]", m_userName);
			params.put("LoginForm[password]", m_password);
			params.put("LoginForm[rememberMe]", remberMe ? "1" : "0");
			params.put("yt0", "");		
			
			// The captcha field is sent only when one was typed, for example after an earlier
			// ERROR_CHECK_CODE.
			if (checkCode.length() > 0)
				params.put("LoginForm[verifycode]", checkCode);

			Pref pref = Pref.instance();
			m_serverDomain = pref.serverDomain();
			m_task.setAutoRedirection(false);
			m_task.post(m_serverDomain + LOGIN_URL, params);
			m_lastLoginTime = DataTable.adjustedNowUtc();
			
			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * Only a session confirmed online asks the server to log out. Offline or pending sessions just
	 * cancel and drop to ST_LOGOUT locally, and no NOTIFY_LOGOUT_SUCCEED is sent for them.
	 */
	public void logout()
	{
		if (m_status == ST_LOGIN) {
			m_action = ACT_LOGOUT;
			m_task.get(m_serverDomain + LOGOUT_URL);
		}
		else {
			m_task.cancel();
			m_status = ST_LOGOUT;
		}
	}
	
	/**
	 * Works in two steps. This request returns JSON holding an image url, and onGetDataSucceed
	 * then downloads that image into m_checkCodeFile. Cancelling first also abandons any pending
	 * login or registration.
	 */
	public boolean getCheckCode()
	{
		m_task.cancel();
		
		m_action = ACT_GET_CHECKCODE_JSON;
		m_task.setAutoRedirection(true);
		
		return m_task.get(m_serverDomain + CHECKCODE_URL);
	}
	
	/**
	 * Full path of the downloaded captcha. It is valid after NOTIFY_CHECKCODE_SUCCEED.
	 */
	public String checkCodeFileName()
	{
		return String.format("%s/%s", m_saveFilePath, m_checkCodeFile);
	}
	
	/**
	 * Cancels any running request first. The password also fills the confirm field, and the
	 * outcome arrives as NOTIFY_REG_SUCCEED or NOTIFY_REG_FAILED.
	 */
	public boolean regUser(String email, String userName, String userPassword, String checkCode)
	{
		m_task.cancel();
		
		m_action = ACT_REG;
		RequestParams params = new RequestParams();
		params.put("RegForm[appId]", m_clientId);
		params.put("RegForm[appKey]", Pref.instance().appKey());
		params.put("RegForm[appPlatform]", Pref.instance().appPlatform());
		params.put("RegForm[appVersion]", Pref.instance().appVersion());
		params.put("RegForm[email]", email);
		params.put("RegForm[username]", userName);
		params.put("RegForm[password]", userPassword);
		params.put("RegForm[password_confirm]", userPassword);
		params.put("RegForm[verifycode]", checkCode);
		
		m_task.setAutoRedirection(false);

		return m_task.post(m_serverDomain + REGISTER_URL, params);
	}
	
	/**
	 * Handles a finished transfer according to m_action. Each branch either chains the next
	 * request and breaks out with m_action updated, or reaches a failure tail that sets m_error
	 * and notifies observers.
	 */
	void onGetDataSucceed(int statusCode) 
	{
		String errMsg = "";
		
		switch(m_action)
		{
		case ACT_NONE:
			break;
			
		case ACT_GET_USERINFO:
			{
				m_action = ACT_NONE;
				// The body is stored rather than parsed here, so the same data can be replayed
				// after a database install.
				m_userData = m_task.getResponseString();
				if (m_dbInstalled) {
					// 已经安装了数据库, 直接处理
					onGetUserInfo(false);
				}
				else {
					// 数据库还未安装, 开始安装
					sendNotify(new SessionNotify(NOTIFY_INIT_DATABASE_STARTED));
				}
			}
			break;
			
		case ACT_LOGOUT:
			m_action = ACT_NONE;
			m_status = ST_LOGOUT;
			sendNotify(new SessionNotify(NOTIFY_LOGOUT_SUCCEED));
			break;
			
		case ACT_LOGIN:
			{
				ObjectMapper m = new ObjectMapper(); 
				try {
					// The login counts as successful only when an error field exists and equals 0.
					// A missing field takes the failure branch.
					JsonNode rootNode = m.readValue(new File(m_task.absoluteFilePath()), JsonNode.class);
					JsonNode loginErrorNode = rootNode.get("error");
					if (loginErrorNode != null && loginErrorNode.asInt() == 0)
					{
						m_action = ACT_GET_USERINFO;
						String single_data = "";
						Database db = Database.instance();
						if (db.isOpen()) {
							Users users = db.Users();
							int userId = users.idByEmail(m_userName);
							UserPrefs userPrefs = db.UserPrefs();
							single_data = userPrefs.dataForSync(userId);
						}
						// The local user preferences are sent for syncing with the info request.
						// The value is empty when the database is closed.
						RequestParams params = createRequestParams();
						params.put("userpref", single_data);
						
						m_task.setAutoRedirection(true);
						m_task.post(m_serverDomain + USERINFO_URL, params);
						// Leaves the switch with m_action set to ACT_GET_USERINFO, which skips the
						// failure tail below.
						break;
					}
					else {
						JsonNode errNode;
						errNode = rootNode.get("errors");
						if (errNode != null) {
							JsonNode errMsgNode = rootNode.get("errmsg");
							if (errMsgNode != null)
								errMsg = errMsgNode.asText();

							// Fields are checked in the order verifycode, password, email, and
							// only the first one present sets m_error. For example, errors holding
							// both password and email give ERROR_USER_PASSWORD.
							errNode = errNode.get("verifycode");
							if (errNode != null)
							{
								m_error = ERROR_CHECK_CODE;
							}
							else {
								errNode = rootNode.get("errors");
								if (errNode != null) {
									errNode = errNode.get("password");
									if (errNode != null) {
										m_error = ERROR_USER_PASSWORD;
									}
									else {
										errNode = rootNode.get("errors");
										if (errNode != null) {
											errNode = errNode.get("email");
											if (errNode != null) {
												m_error = ERROR_USER_EMAIL;
											}
										}
									}
								}
							}
						}
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					Database.instance().close();
					m_error = ERROR_DATABASE;
					// 删除已经注册的用户
					UserModel.instance().removeUserData(m_userName);
					e.printStackTrace();
				}

				// Failure tail for every path that did not break out above. A parse error leaves
				// m_error untouched, so ERROR_NONE becomes ERROR_NETWORK.
				m_action = ACT_NONE;
				if (m_error == ERROR_NONE)
					m_error = ERROR_NETWORK;
				m_status = ST_LOGOUT;
				sendNotify (new SessionNotify(NOTIFY_LOGIN_FAILED, errMsg));
			}
			break;
			
		case ACT_REG:
			{
				m_action = ACT_NONE;
				ObjectMapper m = new ObjectMapper(); 
				try {
					JsonNode rootNode = m.readValue(new File(m_task.absoluteFilePath()), JsonNode.class);
					// A missing error field makes get return null, so the call throws. The generic
					// catch takes it and the failure ends as ERROR_NETWORK.
					if (rootNode.get("error").asInt() == 0)
					{
						sendNotify (new SessionNotify(NOTIFY_REG_SUCCEED));
						break;
					}
					else {
						JsonNode errNode;
						errNode = rootNode.get("errors");
						if (errNode != null) {
							JsonNode errMsgNode = rootNode.get("errmsg");
							if (errMsgNode != null)
								errMsg = errMsgNode.asText();
							
							// Fields are checked in the order username, email, password,
							// verifycode, and only the first one present sets m_error.
							errNode = errNode.get("username");
							if (errNode != null)
							{
								m_error = ERROR_REG_NICKNAME;
							}
							else {
								errNode = rootNode.get("errors");
								if (errNode != null) {
									errNode = errNode.get("email");
									if (errNode != null)
									{
										m_error = ERROR_REG_EMAIL;
									}
									else {
										errNode = rootNode.get("errors");
										if (errNode != null) {
											errNode = errNode.get("password");
											if (errNode != null)
											{
												m_error = ERROR_REG_PASSWORD;
											}
											else {
												errNode = rootNode.get("errors");
												if (errNode != null) {
													errNode = errNode.get("verifycode");
													if (errNode != null)
													{
														m_error = ERROR_REG_CHECKCODE;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (m_error == ERROR_NONE)
					m_error = ERROR_NETWORK;
				sendNotify (new SessionNotify(NOTIFY_REG_FAILED, errMsg));
			}
			break;
			
		case ACT_GET_CHECKCODE_JSON: 
			{
				ObjectMapper m = new ObjectMapper(); 
				try {
					JsonNode rootNode = m.readValue(new File(m_task.absoluteFilePath()), JsonNode.class);
					if (rootNode != null) {
						// A missing url field throws inside the try and ends in
						// NOTIFY_CHECKCODE_FAILED. An empty url fails the same way.
						JsonNode urlNode = rootNode.get("url");
						String url = urlNode.asText();
						if (url.length() > 0) 
						{
							m_action = ACT_GET_CHECKCODE;
							m_task.setAutoRedirection(true);
							// The url is relative to the server domain, and the image is saved
							// under the captcha file name.
							m_task.get(m_serverDomain + url, m_checkCodeFile);
							break;
						}
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				m_error = ERROR_NETWORK;
				sendNotify (new SessionNotify(NOTIFY_CHECKCODE_FAILED));
			}
			break;
			
		case ACT_GET_CHECKCODE:
			// The image is already on disk, at checkCodeFileName().
			sendNotify (new SessionNotify(NOTIFY_CHECKCODE_SUCCEED));
			break;
		}
	}
	
	/**
	 * Handles transport failures. A failed login falls back to onLocalLogin, which checks the
	 * stored password offline. A failed logout still reports NOTIFY_LOGOUT_SUCCEED, with
	 * ERROR_NETWORK, because the local state is now logged out. m_action is reset after every
	 * branch.
	 */
	void onGetDataFailed(int statusCode)
	{
		switch(m_action)
		{
		case ACT_NONE:
			break;
			
		case ACT_LOGIN:
			m_action = ACT_NONE;
			m_status = ST_LOGOUT;
			onLocalLogin();
			break;
			
		case ACT_LOGOUT:
			m_status = ST_LOGOUT;
			m_error = ERROR_NETWORK;
			sendNotify (new SessionNotify(NOTIFY_LOGOUT_SUCCEED));
			break;
			
		case ACT_GET_USERINFO:
			m_status = ST_LOGOUT;
			m_error = ERROR_NETWORK;
			sendNotify(new SessionNotify(NOTIFY_GET_USERINFO_FAILED));
			break;
			
		case ACT_REG:
			m_error = ERROR_NETWORK;
			sendNotify (new SessionNotify(NOTIFY_REG_FAILED));
			break;
			
		case ACT_GET_CHECKCODE_JSON:
		case ACT_GET_CHECKCODE:
			m_error = ERROR_NETWORK;
			sendNotify (new SessionNotify(NOTIFY_CHECKCODE_FAILED));
			break;
		}
		
		m_action = ACT_NONE;
	}
	
	/**
	 * Applies the user info JSON in m_userData. The user's _id node is hashed into a local user id
	 * and that database is opened. If the database is missing, an install starts and false is
	 * returned, leaving m_userData in place for onPostExecute. Otherwise the credentials go into
	 * Pref, the Users row, the server time offset and the Easyrote settings are updated, the
	 * status is set, and true is returned.
	 */
	boolean onGetUserInfo(boolean reCreateDb)
	{
		boolean updateUser = false;
		Database db = Database.instance();
		
		ObjectMapper m = new ObjectMapper(); 
		try {
			Pref pref = Pref.instance();
			
			JsonNode rootNode = m.readValue(m_userData, JsonNode.class);
			
			// 保存User数据
			ObjectNode curUser = (ObjectNode)rootNode.get("user");
			if (curUser != null) {
				int userId = mongoId2UserId(curUser.get("_id").toString());
				curUser.put("id", userId);
				db.open(userId);
				if (!db.isOpen()) {
					// 还没有用户数据库, 开始安装
					if (reCreateDb) {
						Pref.instance().setDbInstalled(false);
						db.removeUserDbFiles(userId);
					}
					
					InstallDbTask task = new InstallDbTask(Pref.instance().dbInstalled());
					task.execute();
					return false;
				}
				else {
					String email = curUser.get("email").asText();
					pref.setUserId(userId);
					pref.setUserEmail(email);
					pref.setUserPassword(m_password);
					
					UserModel.instance().regUser(email, userId);
					
					Users users = db.Users();
					if (users.update(curUser) >= 0)
						updateUser = true;
				}
			}
			
			// 保存服务器时间差
			int serverTime = rootNode.get("serverTime").asInt();
			if (serverTime > 0) {
				Date now = new Date();    
			    int nowSec = (int)(now.getTime() / 1000);    
				pref.setTimeDiff(serverTime - nowSec);
			}
			
			// 保存Easyrote配置
			JsonNode easyrodeConf = rootNode.get("easyrote");
			if (easyrodeConf != null) {
				Easyrote rote = db.easyrote();
				rote.update(easyrodeConf);
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		m_lastLoginTime = DataTable.adjustedNowUtc();
		
		// 处理完UserInfo以后的操作
		if (updateUser)
		{
			// Observers are notified only on the change into ST_LOGIN, so loading the info again
			// in an online session stays silent.
			if (m_status != ST_LOGIN) {
				m_status = ST_LOGIN;
				
				UserModel.instance().load();
				sendNotify(new SessionNotify(NOTIFY_UPDATE_USERINFO_SUCCEED));
				sendNotify(new SessionNotify(NOTIFY_LOGIN_SUCCEED));
			}
		}
		else {
			// Any failure, including a missing user record or a parse error, falls back to an
			// offline login while reporting NOTIFY_LOGIN_FAILED.
			m_status = ST_OFFLINE_LOGIN;
			sendNotify(new SessionNotify(NOTIFY_UPDATE_USERINFO_FAILED));
			sendNotify(new SessionNotify(NOTIFY_LOGIN_FAILED));
		}
		
		m_userData = null;
		
		return true;
	}
	
	/**
	 * Offline fallback. The login is accepted only when Pref holds the same password for this
	 * email and that user's database opens. The error codes tell a stored but different password
	 * (ERROR_OFFLINE_USER_PASSWORD) apart from no stored password or an unknown email
	 * (ERROR_NETWORK).
	 */
	void onLocalLogin() 
	{
		Pref pref = Pref.instance();
		int userId = pref.userIdFromEmail(m_userName);
		if (userId > 0)
		{
			String password = pref.userPassword(userId);
			if (password.compareTo(m_password) == 0) {
				// 以前登陆的有效, 则用这个
				Database db = Database.instance();
				if (db.open(userId)) {
					pref.setUserId(userId);
					m_status = ST_OFFLINE_LOGIN;
					sendNotify (new SessionNotify(NOTIFY_LOGIN_SUCCEED));
				}
				else {
					pref.setUserId(0);
					m_status = ST_LOGOUT;
					m_error = ERROR_OFFLINE_USER_EMAIL;
					sendNotify (new SessionNotify(NOTIFY_LOGIN_FAILED));
				}
			}
			else {
				if (password.length() > 0) {
					pref.setUserId(0);
					m_status = ST_LOGOUT;
					m_error = ERROR_OFFLINE_USER_PASSWORD;
					sendNotify (new SessionNotify(NOTIFY_LOGIN_FAILED));
				}
				else {
					pref.setUserId(0);
					m_error = ERROR_NETWORK;
					sendNotify (new SessionNotify(NOTIFY_LOGIN_FAILED));
				}
			}
		}
		else {
			m_error = ERROR_NETWORK;
			sendNotify (new SessionNotify(NOTIFY_LOGIN_FAILED));
		}
	}
	
	private void sendNotify(SessionNotify object)
	{
		// Observable delivers nothing unless setChanged is called before notifyObservers.
		setChanged();
		notifyObservers(object);
	}
	
	/**
	 * Turns a string id into an int through hashCode and flips negatives, so a hash of -42 becomes
	 * 42. Different ids can map to the same user id.
	 */
	private int mongoId2UserId(String mongoId)
	{
		int userId = mongoId.hashCode();
		if (userId < 0)
			userId *= -1;
		
		return userId;
	}
	/**
	 * Base parameters for the user info request: app id, platform and version, without the app key
	 * that login and registration send.
	 */
	private RequestParams createRequestParams()
	{
		RequestParams params = new RequestParams();
		
		params.put("appId", m_clientId);
		params.put("appPlatform", Pref.instance().appPlatform());
		params.put("appVersion", Pref.instance().appVersion());
	
		return params;
	}

	/**
	 * Returns the text between the first start_string and the next end_string, or an empty string
	 * when either is missing. For example, "a[b]c" with "[" and "]" gives start 1 and end 3, so
	 * the result is substring(2, 3), which is "b".
	 */
	static final String betweenStr(String src, String start_string, String end_string)
	{
		String s = "";
		do 
		{
			int start_pos = src.indexOf(start_string);
			if (start_pos < 0)
				break;

			int end_pos = src.indexOf(end_string, start_pos);
			if (end_pos < 0 || end_pos <= start_pos)
				break;

			s = src.substring(start_pos + start_string.length(), end_pos);
		} while (false);

		return s;
	}

	@Override
	public void onTaskStart() {
	}

	@Override
	public void onTaskProgress(int bytesWritten) {
	}

	/**
	 * A negative status means the transfer failed. Exceptions thrown by the handlers are logged
	 * here and do not reach the task.
	 */
	@Override
	public void onTaskFinished(int statusCode, int status) {
		try {
			if (status >= 0)
				onGetDataSucceed(statusCode);
			else
				onGetDataFailed(statusCode);
		} catch(Exception e) {
			Log.e("test", e.toString());
		}
	}
	
	/**
	 * Checks free space, then installs databases in the background. The result is 0 for success,
	 * -1 for too little space and -2 when the install fails.
	 */
	class InstallDbTask extends AsyncTask<Void, Void, Integer> {
		boolean m_installEasyDbOnly;

		/**
		 * Sends NOTIFY_INIT_DATABASE_STARTED on the creating thread, before execute is called.
		 */
		InstallDbTask(boolean installEasyDbOnly)
		{
			sendNotify (new SessionNotify(NOTIFY_INIT_DATABASE_STARTED));
			m_installEasyDbOnly = installEasyDbOnly;
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			int result = 0;
			
			boolean hasSdCard = DeviceInfo.hasSdCard();
			long sdCardAvailableSpace = DeviceInfo.availableSdSpace();
			long availableSpace = DeviceInfo.availableSpace();
			
			// Example of a full install on a device with a card: 150 free on the card and 20 in
			// RAM. The card passes 140, but RAM is under 32, so the card must hold 172 and the
			// result is -1.
			if (hasSdCard) {
				// 系统有SD卡, 判断SD卡空间
				// 判断SD卡空间是否足够
				long nSpaceNeeded = (m_installEasyDbOnly ? 0 : MIN_SD_SPACE);
				if (sdCardAvailableSpace < nSpaceNeeded) {
					result = -1;
				}
				else {
					// 再判断RAM空间
					if (availableSpace < MIN_RAM_SPACE) {
						// 只允许是SD卡空间
						nSpaceNeeded += MIN_RAM_SPACE;
						if (sdCardAvailableSpace < nSpaceNeeded) {
							result = -1;
						}
						else {
							// Internal space is short, so Pref is told to place every database on
							// the card.
							Pref.instance().setAllDbInSdCard(true);
						}
					}
				}
			}
			else {
				// 系统没有SD卡, 判断RAM空间是否足够
				long nSpaceNeeded = (m_installEasyDbOnly ? 0 : MIN_SD_SPACE);
				// Without a card, both amounts must fit internally; a full install needs 140 + 32
				// = 172.
				nSpaceNeeded += MIN_RAM_SPACE;
				if (availableSpace < nSpaceNeeded) {
					result = -1;
				}
			}
			
			if (result >= 0) {
				Database db = Database.instance();
				if (db.install(m_installEasyDbOnly)) {
					Pref.instance().setDbInstalled(true);
				}
				else {
					Log.e("test", "install db failed");
					result = -2;
				}
			}
				
			return result;
		}
		
        @Override
        protected void onPostExecute(Integer result) {
        	// Set whatever the result, so after a failure enterVisitorMode no longer waits and
        	// tries to open the database directly.
        	m_dbInstalled = true;
        	if (result >= 0) {
        		sendNotify(new SessionNotify(NOTIFY_INIT_DATABASE_FINISHED));

        		if (m_userData != null) {
        			// false: it started another install, whose end handles the user info
        			if (onGetUserInfo(true))
        				m_userData = null;
        		}
        		else if (m_waitEnterVisitorMode) {
        			enterVisitorMode();
        		}
        	}
        	else if (result == -1) {
        		sendNotify(new SessionNotify(NOTIFY_INIT_DATABASE_NOSPACE));
        	}
        	else {
        		sendNotify(new SessionNotify(NOTIFY_INIT_DATABASE_FAILED));
        	}
        }
	}

}
