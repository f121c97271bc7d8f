/*
 * Runs one HTTP GET or POST at a time on an AsyncTask and streams the response body into a file,
 * reporting start, progress and finish to a listener on the UI thread. Setters must be called
 * before get or post, because each request builds its own client from the redirect setting at that
 * moment. All instances share one static cookie context. Outcome is read through statusCode, the
 * error code passed to the listener, and getResponseString, which reads the saved file back.
 */
package com.zensara.util.httpclient;

import android.net.Uri;
import android.os.AsyncTask;

import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class HttpTask {
	public HttpTask(String filePath,HttpTaskListener taskListener)
	{
		m_saveFilePath = filePath;
		m_listener = taskListener;

		// The context is static, so it is built only by the first instance and every later task
		// reuses its cookie store.
		if (m_httpContext == null)
		{
			// prepare http context.
			// enable Cookie support
			BasicCookieStore cookieStore = new BasicCookieStore();
			m_httpContext = new SyncBasicHttpContext(new BasicHttpContext());
			m_httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
	}

	public void releaseTaskListener() { m_listener = null; }

	public void setUserAgent(String agent) { m_userAgent = agent; }
	public void setResumeFromBreakPoint(boolean resume) { m_resumeFromBreakPoint = resume; }
	public void setAutoRedirection(boolean autoRedirection) { m_autoRedirection = autoRedirection; }
	/**
	 * An empty path is ignored and the previous path kept.
	 */
	public void setSaveFilePath(String path) { if (path.length() > 0) m_saveFilePath = path; }
	public String saveFilePath() { return m_saveFilePath; }
	public String fileName() { return m_saveFileName; }
	public String absoluteFilePath() { return m_saveFilePath + "/" + m_saveFileName; }
	public int statusCode() { return m_statusCode; }
	public int progress() { return m_progress; }
	public String url() { return m_url; }
	/**
	 * Reads the whole saved file into memory and decodes it with the platform default charset; if
	 * the file cannot be opened or read, the exception is printed and whatever was decoded so far,
	 * usually "", is returned.
	 */
	public String getResponseString()
	{
		String responseString = "";
		try {
			InputStream inputStream;
			inputStream = new BufferedInputStream(new FileInputStream(m_saveFilePath + "/" + m_saveFileName));
			byte[] buf = new byte[2048];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count = 0;
			while ((count = inputStream.read(buf)) != -1)
			{
				baos.write(buf, 0, count);
			}
			inputStream.close();
			baos.close();
			responseString = new String(baos.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return responseString;
	}

	public boolean get(String url)
	{
  		// An empty file name selects the default name.
  		return get(url, "");
	}
	
	/**
	 * Returns true at once; the request runs in the background and its outcome arrives through the
	 * listener. A null m_params is what marks GET mode.
	 */
	public boolean get(String url, String fileName)
	{
		clear();
		setFileName(fileName);

	      	m_url = url;
	      	m_params = null;
	      	m_httpSyncTask = new HttpSyncTask();
	      	m_httpSyncTask.execute();
      		return true;
	}

	public boolean post(String url,RequestParams params)
	{
		return post(url,params, "");
	}
	
  	/**
  	 * A second call made before the first finishes replaces m_httpSyncTask and the shared fields
  	 * the running task reads.
  	 */
  	public boolean post(String url,RequestParams params, String fileName)
	{
		clear();
		setFileName(fileName);

		m_url = url;
		m_params = params;
		m_httpSyncTask = new HttpSyncTask();
		m_httpSyncTask.execute();
		return true;
	}
	
	/**
	 * The flag alone stops the download loop at its next read and skips the request if it has not
	 * been sent; the AsyncTask is interrupted only while a request is marked in progress.
	 */
	public void cancel(){
		m_cancel= true;
		if(m_doing==true){
			m_httpSyncTask.cancel(true);

		}
	}

	/**
	 * m_doing stays true from here until onPostExecute clears it.
	 */
	private void clear()
	{
		m_statusCode = 0;
		m_progress = 0;
		m_error = 0;
		m_doing = true;
		m_cancel = false;
	}

	private void setFileName(String fileName)
	{
		// Every call without a name writes to the same default file, replacing the previous
		// download unless resuming.
		if (fileName.length() > 0)
		{
			m_saveFileName = fileName;
		}
		else
		{
			m_saveFileName = "http_download.dat";
		}
	}

  
	private String m_url = "";
  	private String m_userAgent = "";
  	private RequestParams m_params = null;
  	private String m_saveFilePath = "";
  	private String m_saveFileName = "http_download.dat";
  	private boolean m_resumeFromBreakPoint = false;
  	private boolean m_autoRedirection = true;
  	/**
  	 * 0 means success, -1 an IOException, -3 a 302 with redirection off, and otherwise the negated
  	 * HTTP status, e.g. 404 gives -404.
  	 */
  	private int m_error = 0;
  	private int m_statusCode = 0;
	/**
	 * Percentage 0 to 100 of the whole file, counting bytes already saved before a resumed
	 * request.
	 */
	private int m_progress = 0;
  	private boolean m_doing = false;
	private boolean m_cancel = false;
	private HttpTaskListener m_listener = null;
	private static HttpContext m_httpContext = null;

	private HttpSyncTask m_httpSyncTask = null;
	class HttpSyncTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * A fresh client is made for each request, so the redirect setting is read here, at the
		 * moment get or post is called.
		 */
		HttpSyncTask() {
			createHttpClient();
			m_writted=0;
		}

		private static final int socketTimeout = 30000;// 30seconds
	    private DefaultHttpClient m_httpClient;
	    private long m_writted;
	    
	    @Override
	    protected Integer doInBackground(Void... unused) {
	    	try{
	          File saveFile = new File(m_saveFilePath, m_saveFileName);
	          HttpRequestBase httpRequest;
	          long breakPoint = 0;
	          boolean rangeFlag = false;
          
	          if (m_params == null)//get mode
	          {
	        	  	httpRequest = new HttpGet(m_url);
	        	  	
	        	  	// Resuming is offered only for GET; POST always writes the file from the
	        	  	// start.
	        	  	if (m_resumeFromBreakPoint)
	        	  	{
	        	  		// For example, a 1000-byte saved file gives breakPoint 999 and the header
	        	  		// bytes=999-.
	        	  		breakPoint = saveFile.length();
	        	  		if (breakPoint > 0){
	        	  			// request from the last saved byte again; it is skipped when writing
	        	  			breakPoint -= 1;
	        	  			httpRequest.addHeader("Range", String.format("bytes=%d-",breakPoint));						    		 
	        	  			rangeFlag=true;
	        	  		}     	  
	        	  	}
	          }
        	  else{//post mode
      			httpRequest = new HttpPost(m_url);
      			((HttpPost)httpRequest).setEntity(m_params.getEntity());
	          }
        	  
        	  	// If cancel came before the request was sent, nothing is requested and m_error
        	  	// stays 0.
        	  	if (m_cancel == false)
        	  	{
        	  		if (m_userAgent.length() > 0)
        	  		{
        	  			httpRequest.setHeader("user-agent", m_userAgent);
        	  		}
        	  		httpRequest.setHeader("Cache-Control", "no-cache");
        	         	          
        	  		HttpResponse response = m_httpClient.execute(httpRequest, m_httpContext);

        	  		int readLength = 0;
        	  		HttpEntity entity = response.getEntity();
        	  		// A missing entity gives length 0, and an unknown length is -1; in both cases
        	  		// no progress is published.
        	  		Long totalLength = entity != null ? entity.getContentLength() : 0L;
        	  		m_statusCode = response.getStatusLine().getStatusCode();
        	  		if (m_statusCode < 300)
        	  		{
        	  			if (rangeFlag && m_statusCode != HttpStatus.SC_PARTIAL_CONTENT)
        	  			{
        	  				// the server sent the whole file, so it replaces the saved data
        	  				rangeFlag = false;
        	  				breakPoint = 0;
        	  			}
        	  			// Appends only when the server honoured the range; otherwise the file is
        	  			// truncated and rewritten.
        	  			OutputStream saveFos = new FileOutputStream(saveFile, rangeFlag);
        	  			BufferedInputStream is = new BufferedInputStream(entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]));

        	  			byte[] buffer = new byte[20 * 1024];// 20K
        	  			// Drops the first byte of a partial response, the one already saved.
        	  			int offset = rangeFlag?1:0;
        	  			m_writted=0;
        	  			while((readLength = is.read(buffer)) != -1){
        	  				if (m_cancel==true)
        	  				{
        	  					httpRequest.abort();
        	  					break;
        	  				}
        	  				saveFos.write(buffer, offset, readLength - offset);
        	  				offset = 0;
        	  				// Counts the skipped byte too, so it matches the response length used
        	  				// in the progress formula.
        	  				m_writted += readLength;
        	  				if (totalLength > 0L)
        	  				{
        	  					// With breakPoint 999, a 1001-byte response and 500 bytes read:
        	  					// (50000 + 99900) / 2000 = 74.
        	  					int progress = (int)((m_writted * 100L + breakPoint * 100L) / (totalLength + breakPoint));
        	  					if (m_progress != progress)
        	  					{
        	  						m_progress = progress;
        	  						publishProgress(progress);
        	  					}
        	  				}
        	  			}
        	  			if(m_cancel==false){
        	  				is.close();
        	  			}
        	  			saveFos.flush();
        	  			saveFos.close();
        	  		}
        	  		else if(m_statusCode == 302 && m_autoRedirection == false)
        	  		{
        	  			m_error = -3;
        	  		}
        	  		else
        	  		{
        	  			m_error = m_statusCode * (-1);
        	  		}
        	  	}

	    	}
	    	catch (IOException e){//timeout
	    		m_error = -1;
	    		e.printStackTrace();
	    	}
	    	return 0;
	    }
	    
	    @Override
	    protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			if (m_listener != null && m_cancel == false)
			{
				m_listener.onTaskStart();
			}
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	if (m_listener != null && m_cancel == false)
	    	{
	    		// Reports the m_progress field, not the value passed in.
	    		m_listener.onTaskProgress(m_progress);
	    	}
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	// When the AsyncTask itself is cancelled, AsyncTask calls onCancelled instead of this
	    	// method, so these resets and the finished callback do not run.
	    	m_doing = false;
    		// Set to 100 on every outcome, including errors.
    		m_progress = 100;
    		m_params=null;
    		Log.v("test", m_url+" download size:"+m_writted);
    		// A cancelled task never reports finish to the listener.
    		if (m_listener != null && m_cancel == false)
    		{
    			m_listener.onTaskFinished(m_statusCode, m_error);
    		}
    		m_cancel = false;
    		m_httpClient=null;
    		
    		m_httpSyncTask = null;
	    }
	    private void createHttpClient() {

			HttpParams params = new BasicHttpParams();

			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
			HttpConnectionParams.setTcpNoDelay(params, true);
			
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// This default agent is replaced per request by the header set from setUserAgent when
			// that is not empty.
			HttpProtocolParams.setUserAgent(params, "Mozilla/5.0");

			//SSL

			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			

			// Register the http and https scheme
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443)); 
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			
			m_httpClient = new DefaultHttpClient(cm, params);
			// With this handler 3xx responses are returned as they are instead of being followed.
			if (m_autoRedirection == false)
			{
				// never follow redirects
				m_httpClient.setRedirectHandler(new RedirectHandler() {
					@Override
					public URI getLocationURI(HttpResponse response, HttpContext context) {
						return null;
					}

					@Override
					public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
						return false;
					}

				});
			}
			// Only the app's own server is sent the credentials.
			Uri server = Uri.parse(Pref.instance().serverDomain());
			// When the domain has no explicit port, getPort returns -1, which AuthScope treats as
			// any port on that host.
			if (server.getHost() != null)
				m_httpClient.getCredentialsProvider().setCredentials( new AuthScope(server.getHost(), server.getPort()), new UsernamePasswordCredentials("username","password"));
		}
	    
	}
}
