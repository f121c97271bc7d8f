/*
 * Wraps one Android SharedPreferences file named "preferences" in a process-wide singleton that
 * exposes typed getters and setters for app settings. setContext must run first, because nearly
 * every method dereferences m_context and setContext also runs checkNewVersion. That method
 * imports defaults from the raw XML resource when its version attribute sorts above the stored
 * one, and it flags database and audio reinstalls when migrating from specific older versions.
 * Many keys get the current userId() appended, so those values follow whichever user is active.
 * setUserId and setCurrentKbaseId notify Observable subscribers with a PrefChangedNotify when
 * their value changes.
 */
package com.zensara.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zensara.easyrote.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Pref extends Observable {

	/**
	 * States stored under "update_db" through setUpdateDb; updateDb() returns -1 when nothing has
	 * been stored, which is none of these values.
	 */
	public static int DB_UPDATED = 0;
	public static int DB_NEED_UPDATE_ALL = 1;
	public static int DB_UPDATEING = 2;
	public static int DB_NEED_UPDATE_PART = 3; //升级更新db,只导入正课信息
	
	private static Pref g_pref = null;

	private boolean m_supportLoadBalance = false;
	private Context m_context = null;

	/**
	 * Probes by reflection whether SharedPreferences declares apply; either outcome leaves the
	 * object as it was, and all writers below call commit.
	 */
	private Pref() {
		// 判断当前编译的target，如果大于9，载入apply方法，混淆器可选择保留下来
		try {
			SharedPreferences.class.getMethod("apply");
		}
		// target < 9, 不能使用apply
		catch (NoSuchMethodException e) {
		}

	}

	/**
	 * Lazily creates the single shared instance with no locking, so the context set on it is seen
	 * by every caller.
	 */
	public static Pref instance() {
		if (g_pref == null) {
			g_pref = new Pref();
		}

		return g_pref;
	}

	public Context getContext() {
		return m_context;
	}

	public void setContext(Context context) {
		m_context = context;

		checkNewVersion();
	}

	public boolean isValid() {
		return m_context != null;
	}

	// 从上一个版本更新到新版本
	// 如果是从老版本升级的必须在此函数中，加入对老版本的设置
	public boolean checkNewVersion() {
		boolean ret = false;
		String version = prefVersion();

		InputStream is = m_context.getResources().openRawResource(
				R.raw.preferences);
		DocumentBuilder builder = null;
		try {
			builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = builder.parse(is, null);
			Element root = doc.getDocumentElement();

			String newVersion = root.getAttribute("version");
			// String comparison is lexicographic, so "2.0".compareTo("1.0") is positive and
			// triggers an import, while equal versions skip it.
			if (newVersion.compareTo(version) > 0) {
				// Upgrading from "1.0" forces a full database update, a full notebook sync and
				// reinstalls of the course database and audio pack. Upgrading from "2.0" only
				// marks a partial update.
				if (version.equals("1.0")) {
					// 从老版本升级的
					setUpdateDb(Pref.DB_NEED_UPDATE_ALL);
					setSyncAllNotebookItem(true); // 同步所有收藏夹内容到服务器
					setDbInstalled(false); //必须更新数据库，重装课程包
					setAudioInstalled(-1); //必须更新语音包，重装语音
                }
				else if (version.equals("2.0")){
					//升级导入正课
					setUpdateDb(Pref.DB_NEED_UPDATE_PART);					
				}

				setPrefVersion(newVersion);

				// Each <string> element supplies its name attribute as key and its text content as
				// value. Any existing value under that key is replaced.
				NodeList values = root.getElementsByTagName("string");
				int i;
				for (i = 0; i < values.getLength(); i++) {
					String key = ((Element) values.item(i))
							.getAttribute("name");
					String value = ((Element) values.item(i)).getTextContent();
					setString(key, value);
				}

				// Int values come from the value attribute. A non-numeric value throws
				// NumberFormatException, which none of the catch blocks here handles.
				values = root.getElementsByTagName("int");
				for (i = 0; i < values.getLength(); i++) {
					String key = ((Element) values.item(i))
							.getAttribute("name");
					String value = ((Element) values.item(i))
							.getAttribute("value");
					setInt(key, Integer.parseInt(value));
				}

				// Only a value attribute equal to "true", ignoring case, stores true. Any other
				// text, or a missing attribute, stores false.
				values = root.getElementsByTagName("boolean");
				for (i = 0; i < values.getLength(); i++) {
					String key = ((Element) values.item(i))
							.getAttribute("name");
					setBoolean(key, ((Element) values.item(i))
							.getAttribute("value").equalsIgnoreCase("true"));
				}

				ret = true;
			}

			// 需要需查判断当前域名，然后确定负载均衡策略
			initLoadBalance();
		} catch (ParserConfigurationException e1) {
			// Parse and IO failures are only logged. In that case initLoadBalance is skipped, the
			// titles below are still written and the method returns false.
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Rewritten from string resources on every call, whether or not the version changed, so
		// the stored titles always match the current resources.
		instance().setString("appitem_title",m_context.getResources().getString(R.string.appitem_title));
		instance().setString("appbook_title",m_context.getResources().getString(R.string.appbook_title));

		return ret;
	}

	/**
	 * Falls back to "list" only if checkNewVersion has not yet stored the title.
	 */
	public String getAppRootName() {
		return getString("appitem_title", "list"); //节目-内容
	}

	public String getAppTitleName() {
		return getString("appbook_title", "list"); //课程-列表
	}

	public int clientId() {
		return getInt("client_id", 0);
	}

	public int visitorId() {
		return 27;
	}

	public String appPlatform() {
		return "android";
	}

	/**
	 * Returns an empty string when the package manager cannot find this package.
	 */
	public String appVersion() {
		PackageManager packageManager = this.m_context.getPackageManager();      
		String ver = "";
		try {      
		   PackageInfo packInfo = packageManager.getPackageInfo(m_context.getPackageName(), 0);
		   ver = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {      
		        e.printStackTrace();      
		}      
		
		return ver;
	}

	public String prefVersion() {
		return getString("pref_version", "");
	}

	public void setPrefVersion(String version) {
		setString("pref_version", version);
	}

	public int userId() {
		int id = getInt("user_id", 0);

		return id;
	}

	// userId 改变时通知观察者
	public void setUserId(int id) {
		if (id != userId()) {
			setInt("user_id", id);

			if (id > 0) // 有效的userId
			{
				this.setChanged();
				this.notifyObservers(new PrefChangedNotify(
						PrefChangedNotify.PREF_NOTIFY_CURUSER));
			}
		}
	}

	// 服务器密码,按服务器域名存储
	public String httpsPassword() {
		String key = serverDomain() + ":auth_password";
		return getString(key, "");
	}

	public void setHttpsPassword(String password) {
		String key = serverDomain() + ":auth_password";
		setString(key, password);
	}

	// 获取移动站点域名URL
	public String mobileServerDomain() {
		return getString("mobile_server_domain", "http://m.learnsite.example/");
	}

	// 获取服务器域名URL
	public String serverDomain() {
		return getString("server_domain", "");
	}

	public void setServerDomain(String domain) {
		setString("server_domain", domain);
	}

	/**
	 * For the server named "easyrote-zensara", picks a random entry from the staticServers array;
	 * every other server name uses serverDomain() directly.
	 */
	public String staticDomain() {
		String serverDomain = serverDomain();
		if (serverName().equalsIgnoreCase("easyrote-zensara")) {
			String[] servers = m_context.getResources().getStringArray(R.array.staticServers);
			
			Random random = new java.util.Random();
			// nextInt throws IllegalArgumentException if the staticServers array is empty.
			int index = random.nextInt(servers.length);
			serverDomain = servers[index];
			// An empty entry in the array falls back to the regular server domain.
			if (serverDomain.length() <= 0)
				serverDomain = serverDomain();
		}
		return serverDomain;
	}

	// 注册协议
	public Uri getRegProtocolUri() {
		// Built from the mobile site domain rather than serverDomain().
		String serverDomain = mobileServerDomain();

		String urlPlus = String.format("%s/site/company/view/agreement",
				serverDomain);

		return Uri.parse(urlPlus);
	}

	// 服务器名称
	public String serverName() {
		return getString("server_name", "");
	}

	public void setServerName(String name) {
		setString("server_name", name);
	}

	public String appKey() {
		return getString("app_key", "");
	}

	// 是否自动登录。默认开启
	public boolean autoLogin() {
		return getBoolean("auto_login", true);
	}

	public void setAutoLogin(boolean autoLogin) {
		setBoolean("auto_login", autoLogin);
	}

	public int timeDiff() {
		return getInt("time_diff", 0);
	}

	public void setTimeDiff(int diff) {
		setInt("time_diff", diff);
	}

	public boolean dbInstalled() {
		return getBoolean("install_db", false);
	}

	public void setDbInstalled(boolean db_installed) {
		setBoolean("install_db", db_installed);
	}

	/**
	 * -1 is both the default and the value the 1.0 migration writes to force an audio reinstall.
	 */
	public int audioInstalled() {
		return getInt("install_audio", -1);
	}

	public void setAudioInstalled(int audio_installed) {
		setInt("install_audio", audio_installed);
	}

	public boolean voicePackInstalled(int packid) {
		// One key per pack: packid 5 reads "install_voice_pack_5".
		return getBoolean("install_voice_pack_" + packid, false);
	}

	public void setVoicePackInstalled(int packid, boolean voice_pack_installed) {
		setBoolean("install_voice_pack_" + packid, voice_pack_installed);
	}

	public int updateDb() {
		return getInt("update_db", -1);
	}

	public void setUpdateDb(int state) {
		setInt("update_db", state);
	}

	public boolean showUseRefIdTip() {
		return getBoolean("show_useref_tip", true);
	}

	public void setShowUseRefIdTip(boolean show) {
		setBoolean("show_useref_tip", show);
	}

	public boolean showNoVoiceTip() {
		return getBoolean("show_novoice_tip", true);
	}

	public void setShowNoVoiceTip(boolean show) {
		setBoolean("show_novoice_tip", show);
	}

	public boolean showDownloadVoiceTip() {
		return getBoolean("show_novoice_tip", true);
	}

	public void setShowDownloadVoiceTip(boolean show) {
		setBoolean("show_novoice_tip", show);
	}

	public boolean syncAllNotebookItem() {
		return getBoolean("sync_notebook_all", false);
	}

	public void setSyncAllNotebookItem(boolean sync) {
		setBoolean("sync_notebook_all", sync);
	}

	public String bookDirForWrite() {
		// mkdir creates only this last directory level, inside sdCardDir(). Its result is not
		// checked, so the returned path may not exist. The matching read method returns this same
		// path and also creates it.
		String book_dir = sdCardDir() + "/books/";
		File file = new File(book_dir);
		if (!file.exists()) {
			file.mkdir();
		}

		return book_dir;
	}

	public String bookDirForRead() {
		return bookDirForWrite();
	}

	public String audioPath() {
		String audio_dir = sdCardDir() + "/cache/";
		File file = new File(audio_dir);
		if (!file.exists()) {
			file.mkdir();
		}

		return audio_dir;
	}

	// mp3,mp4,jpg,etc appImgDirForWrite下的目录
	public String appImgDirForWrite() {
		String file_dir = sdCardDir() + "/apps/";
		File file = new File(file_dir);
		if (!file.exists()) {
			file.mkdir();
		}

		return file_dir;
	}

	public String appImgDirForRead() {
		return appImgDirForWrite();
	}

	public String md5DirForWrite() {
		String md5_dir = sdCardDir() + "/md5/";
		File file = new File(md5_dir);
		if (!file.exists()) {
			file.mkdir();
		}
		return md5_dir;
	}

	// 拷贝库时，所用到的临时目录
	public String tempDir() {
		// Lives under internal storage, unlike the other work directories, which sit under
		// sdCardDir().
		String dir = appDataDir() + "/temp/";
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdir();
		}

		return dir;
	}

	public boolean allDbInSdCard() {
		return this.getBoolean("all_db_in_sdcard", false);
	}

	public void setAllDbInSdCard(boolean yes) {
		setBoolean("all_db_in_sdcard", yes);
	}

	public String databaseDir() {
		// Database files go to the external files directory only when all_db_in_sdcard has been
		// set, and otherwise to internal storage.
		return allDbInSdCard() ? sdCardDir() : m_context.getFilesDir()
				.getAbsolutePath();
	}

	// krecords下载的数据库文件存储目录
	public String krecordsDatabaseDir() {
		String pack_dir = sdCardDir() + "/pack/";
		File file = new File(pack_dir);
		if (!file.exists()) {
			file.mkdir();
		}

		return pack_dir;
	}

	public String sdCardDir() {
		String dir = "";
		try {
			// getExternalFilesDir can return null when external storage is unavailable. The
			// resulting exception is swallowed and dir stays empty, which selects the internal
			// files directory below.
			dir = m_context.getExternalFilesDir(null).getAbsolutePath();
		}
		catch (NullPointerException e) {

		} catch (Exception e) {

		}

		// 可能没有sdk目录
		if (dir.length() == 0)
			dir = m_context.getFilesDir().getAbsolutePath();

		return dir;
	}

	public String appDataDir() {
		File dir = m_context.getFilesDir();
		return dir.getAbsolutePath();
	}

	public boolean supportLoadBalance() {
		// True only after initLoadBalance found a match. Nothing in this class resets it to false.
		return this.m_supportLoadBalance;
	}

	// 语音文件服务器集群信息
	public List<String> voiceServerList() {
		// Builds a new list from the resource array on each call, so callers may modify it without
		// affecting later calls.
		String[] servers = m_context.getResources().getStringArray(
				R.array.voiceServers);

		List<String> list = new ArrayList<String>();
		for (int i = 0; i < servers.length; ++i) {
			list.add(servers[i]);
		}

		return list;
	}

	// 图片文件服务器集群信息
	public List<String> imageServerList() {
		String[] servers = m_context.getResources().getStringArray(
				R.array.imageServers);

		List<String> list = new ArrayList<String>();
		for (int i = 0; i < servers.length; ++i) {
			list.add(servers[i]);
		}

		return list;
	}

	// 获取默认等级名称
	public String defaultRankName(int level) {
		String[] names = m_context.getResources().getStringArray(
				R.array.defaultRankNames);
		// Levels are offset by two: level -2 reads index 0 and level 0 reads index 2. A level
		// outside the array throws ArrayIndexOutOfBoundsException.
		return names[level + 2];
	}

	public String userEmail() {
		return getString("user_email", "");
	}

	public void setUserEmail(String email) {
		setString("user_email", email);
		// Maps the email to whatever userId() returns at call time, which userIdFromEmail later
		// reads back. The intended user must therefore be current before this call.
		setInt("email_" + email, userId());
	}

	public int userIdFromEmail(String email) {
		return getInt("email_" + email, 0);
	}
	
	public String getPackBookListStr() {
		return m_context.getResources().getString(R.string.pack_book_list);
	}

	/**
	 * Reads take an explicit user id, while setUserPassword always writes under the current
	 * userId().
	 */
	public String userPassword(int user_id) {
		return getString("password_" + user_id, "");
	}

	public void setUserPassword(String password) {
		setString("password_" + userId(), password);
	}

	public int currentKbaseId() {
		// Stored per user: user 42 reads "kbase_id_42". It returns 0 when none is set.
		return getInt("kbase_id_" + userId(), 0);
	}

	// 设置/取消当前课程后，会收到notify
	public void setCurrentKbaseId(int kbaseId) {
		// Observers are notified only when the id actually changes for the current user, including
		// a change back to 0.
		if (kbaseId != currentKbaseId()) {
			setInt("kbase_id_" + userId(), kbaseId);

			this.setChanged();
			this.notifyObservers(new PrefChangedNotify(
					PrefChangedNotify.PREF_NOTIFY_CURKBASE));
		}
	}

	// learn界面layoutmode
	public void setLearnLayoutMode(int layoutMode) {
		setInt("study_layout_mode_" + userId(), layoutMode);
	}

	// learn界面layoutmode
	public int getLearnLayoutMode() {
		// Default layout mode is 3 when the current user has not stored one.
		return getInt("study_layout_mode_" + userId(), 3);
	}

	// 是否已经同步过用户
	public int getSettingSyncUser() {
		return getInt("setting_sync_user_" + userId(),0);
	}

	public void setSettingSyncUser(int value) {
		setInt("setting_sync_user_" + userId(), value);
	}

	// 是否已经同步过课程
	public int getSettingSyncBook() {
		return getInt("setting_sync_book_" + userId(),0);
	}

	public void setSettingSyncBook(int value) {
		setInt("setting_sync_book_" + userId(), value);
	}

	// 学习界面，自动读单词，默认开启
	public boolean autoSpeak() {
		// 默认开启。
		return getBoolean("auto_speak_" + userId(), true);
	}

	public void setAutoSpeak(boolean autoSpeak) {
		setBoolean("auto_speak_" + userId(), autoSpeak);
	}

	// 学习界面程序是否处在前台
	public boolean isProgramFront() {
		return getBoolean("p_front_" + userId(), false);
	}

	public void setProgramFront(boolean front) {
		setBoolean("p_front_" + userId(), front);
	}

	// 当前用户下的课程列表过滤
	public int getBookListFilter() {
		return getInt("book_list_filter_" + userId(), 3);
	}

	public void setBookListFilter(int value) {
		setInt("book_list_filter_" + userId(), value);
	}

	// 同步的flag
	public int getSyncMemFlag() {
		return getInt("sync_mems_flag_" + userId(), 0);
	}
	public void setSyncMemFlag(int value) {
		setInt("sync_mems_flag_" + userId(), value);
	}

	//main的资源
	public int getBgImageResourceId()
	{
		return getInt("main_bg_"+userId(), 0);
	}
	public int getBgImageLandResourceId()
	{
		return getInt("main_bg_land_"+userId(), 0);
	}
	public void setBgImageResourceId(int resId)
	{
		setInt("main_bg_"+userId(), resId);
	}
	public void setBgImageLandResourceId(int resId)
	{
		setInt("main_bg_land_"+userId(), resId);
	}
	
	public void setInt(String key, int value) {
		// Every accessor opens the same "preferences" file with mode 0 (private). commit writes
		// synchronously, so each setter blocks until the value is saved.
		SharedPreferences pref = m_context.getSharedPreferences("preferences",
				0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	//用户相关的key
	public void setIntOfCurUser(String key, int value)
	{
		// Appends "_" and the current user id: key "foo" for user 42 becomes "foo_42". A user id
		// of 0 yields "foo_0".
		String ukey = key + "_" + this.userId();
		setInt(ukey, value);
	}


	public int getInt(String key, int defValue) {

		SharedPreferences pref = m_context.getSharedPreferences("preferences",
				0);
		int value = pref.getInt(key, defValue);
		return value;
	}

	//用户相关的key
	public int getIntOfCurUser(String key, int defValue)
	{
		String ukey = key + "_" + this.userId();
		return getInt(ukey, defValue);
	}

	public void setString(String key, String value) {
		SharedPreferences pref = m_context.getSharedPreferences("preferences",
				0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();

	}

	//用户相关的key
	public void setStringOfCurUser(String key, String value)
	{
		String ukey = key + "_" + this.userId();
		setString(ukey, value);
	}

	public String getString(String key, String defValue) {
		SharedPreferences pref = m_context.getSharedPreferences("preferences",
				0);
		// If the key holds a value of another type, the ClassCastException is swallowed and an
		// empty string is returned instead of defValue.
		String value = "";
		try {

			value = pref.getString(key, defValue);
		} catch (ClassCastException e) {
		}

		return value;
	}

	//用户相关的key
	public String getStringOfCurUser(String key, String defValue)
	{
		String ukey = key + "_" + this.userId();
		return getString(ukey, defValue);
	}

	public void setBoolean(String key, boolean value) {
		SharedPreferences pref = m_context.getSharedPreferences("preferences",
				0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);


		editor.commit();
	}

	//用户相关的key
	public void setBooleanOfCurUser(String key, boolean value)
	{
		String ukey = key + "_" + this.userId();
		setBoolean(ukey, value);
	}

	public boolean getBoolean(String key, boolean defValue) {
		SharedPreferences pref = m_context.getSharedPreferences("preferences",
				0);
		// Unlike getString, a key holding a non-boolean value lets the ClassCastException
		// propagate.
		boolean value = pref.getBoolean(key, defValue);
		return value;
	}

	//用户相关的key
	public boolean getBooleanOfCurUser(String key, boolean defValue)
	{
		String ukey = key + "_" + this.userId();
		return getBoolean(ukey, defValue);
	}


	private void initLoadBalance() {
		// Load balancing is enabled when the stored server name matches any LoadBalanceServerList
		// entry, ignoring case.
		String[] list = m_context.getResources().getStringArray(
				R.array.LoadBalanceServerList);
		String serverName = serverName();
		for (int i = 0; i < list.length; ++i) {
			if (serverName.equalsIgnoreCase(list[i])) {
				this.m_supportLoadBalance = true;
				break;
			}
		}
	}

	// 弹出的问题，答案显示对话框透明度
	public float getOpacity() {
		float opacity = (float) 0.65;
		String opacityStr = m_context.getResources().getString(
				R.string.dialog_opacity);

		// parseFloat throws NumberFormatException if the dialog_opacity resource is not numeric.
		// 0.65 is returned only when the resource string is null.
		return opacityStr == null ? opacity : Float.parseFloat(opacityStr);
	}
}
