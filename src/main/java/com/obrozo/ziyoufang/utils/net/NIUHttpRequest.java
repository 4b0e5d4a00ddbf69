/*
 * Runs HTTP requests for the app on a small shared thread pool, using one lazily built Apache
 * DefaultHttpClient that every request goes through. The public async methods (get, post,
 * uploadFile) wrap the matching *InThread method in a FutureTask, submit it, and return it so stop
 * can cancel it later. JSON calls expect a body carrying "code", "data" and "errorInfo": code 1
 * hands "data" to requestSuccess, while any other code, a non-200 status, an unparseable body or
 * an I/O error goes to requestFail. The client and pool are static; stopConnect nulls both, and
 * getClient and createThread rebuild them on next use. The retry handler belongs to the shared
 * client, so each request sets it again just before executing.
 */
package com.obrozo.ziyoufang.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class NIUHttpRequest implements ActivityString {

	/**
	 * Message text put into ErrorInfo for a non-200 status, built through
	 * ErrorInfo.statusCodeWrong.
	 */
	public final static String Status_Code_Wrong = "获取数据出错";
	/**
	 * Message text put into ErrorInfo when a 200 response body does not parse as a JSON object.
	 */
	public final static String Request_Is_Null = "获取数据为空";

	public static final String No_Net = "no net";

	/**
	 * Callbacks for the JSON calls; they run on a pool thread, not on the caller's thread.
	 */
	public interface RequestListener {
		void requestSuccess(Object objData);

		void requestFail(ErrorInfo errorInfo);
	}

	/**
	 * Receives the raw, unread response stream; the pooled connection stays leased until the
	 * listener reads the stream to the end or closes it.
	 */
	public interface GetDataListener {
		void requestSuccess(long ContentLength, InputStream iStream);

		void requestFail(ErrorInfo errorInfo);
	}

	/**
	 * Value of the response's "code" field that counts as success; a missing field reads as 0
	 * through optInt and so counts as failure.
	 */
	private static final int SUCCESS = 1;
	/**
	 * Connect timeout in milliseconds; the read timeout below is 15 s.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 15000;
	/**
	 * Pool limits passed to the connection manager: 10 connections in total, 5 per route.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_HOST_CONNECTIONS = 5;
	/**
	 * Built on first use by getClient and reset to null by stopConnect.
	 */
	private static DefaultHttpClient client;
	private static final boolean DEBUG = false;
	private static final int defaultThreadNum = 3;
	/**
	 * Three worker threads, so at most three requests run at once and the rest queue; createThread
	 * replaces the pool after stopConnect.
	 */
	private static ExecutorService executorService = Executors
			.newFixedThreadPool(defaultThreadNum);

	/**
	 * Assumes getClient has already built the client, because client is dereferenced without a
	 * null check; afterwards both fields are null until the next request rebuilds them.
	 */
	public static void stopConnect() {
		client.getConnectionManager().shutdown();
		executorService.shutdown();

		client = null;
		executorService = null;
	}

	public static void stop(final Runnable task) {
		// Tasks returned by get, post and uploadFile are FutureTasks, so cancel(true) interrupts a
		// running worker; the Thread.sleep(0) calls in the *InThread methods turn that interrupt
		// into an InterruptedException.
		if (task != null && task instanceof FutureTask) {
			((FutureTask<Void>) task).cancel(true);
		} else if (task != null && executorService != null) {
			// 不是FutureTask时，尝试从线程池等待队列中移除
			ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executorService;
			// remove only takes a task out of the waiting queue; a task that is already running is
			// not affected.
			threadPoolExecutor.remove(task);
		}
	}

	/**
	 * Synchronized so that concurrent first callers build a single client and connection manager.
	 */
	public static synchronized DefaultHttpClient getClient() {

		if (client == null) {

			HttpParams mHttpParams = new BasicHttpParams();
			// 超时设置
			// 从连接池中取连接的超时时间
			ConnManagerParams.setTimeout(mHttpParams, 2000);

			// 连接超时
			HttpConnectionParams.setConnectionTimeout(mHttpParams,
					DEFAULT_CONNECTION_TIMEOUT);

			// 读取超时
			HttpConnectionParams.setSoTimeout(mHttpParams,
					DEFAULT_SOCKET_TIMEOUT);

			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
					DEFAULT_HOST_CONNECTIONS);
			// 设置每个路由的最大连接数
			ConnManagerParams.setMaxConnectionsPerRoute(mHttpParams,
					connPerRoute);

			// 设置最大连接数
			ConnManagerParams.setMaxTotalConnections(mHttpParams,
					DEFAULT_MAX_CONNECTIONS);

			// Body-carrying requests send "Expect: 100-continue" before the body.
			HttpProtocolParams.setUseExpectContinue(mHttpParams, true);

			// Without stale checking, a pooled connection the server already closed fails only
			// when used; myRetryHandler decides whether that failure is retried.
			HttpConnectionParams.setStaleCheckingEnabled(mHttpParams, false);

			HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(mHttpParams, HTTP.UTF_8);
			// Redirects are not followed, so a 3xx response reaches the non-200 branch and is
			// reported as a failure.
			HttpClientParams.setRedirecting(mHttpParams, false);

			String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";

			// Every request carries this fixed desktop-browser User-Agent.
			HttpProtocolParams.setUserAgent(mHttpParams, userAgent);

			HttpConnectionParams.setTcpNoDelay(mHttpParams, true);

			// 支持http和https
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Registers plain sockets on port 80 and the library's default SSL socket factory on
			// port 443; other schemes cannot be executed.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					mHttpParams, schemeRegistry);
			client = new DefaultHttpClient(ccm, mHttpParams);
		}

		return client;
	}

	/**
	 * Returns false when the system service is missing or there is no active network.
	 */
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;

	}

	public static boolean isWifi(Context mContext) {

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		return activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;

	}

	/**
	 * Builds a query string from the map in HashMap iteration order, URI-encoding each key and
	 * value; for example {"q":"a b"} gives "?q=a%20b". A null value is written as the text "null",
	 * and a null or empty map gives "".
	 */
	public static String getParamsByMap(HashMap<String, ?> map) {

		if (map == null || map.isEmpty())
			return "";

		StringBuilder sb = new StringBuilder();
		Iterator<String> i = map.keySet().iterator();

		sb.append("?");
		while (i.hasNext()) {
			String rawKey = i.next();
			String key = Uri.encode(rawKey);
			Object val = map.get(rawKey);
			if (val != null) {
				val = Uri.encode(val.toString());
			}
			sb.append(key + "=" + val);
			if (i.hasNext()) {
				sb.append("&");
			} else {
				break;
			}
		}
		return sb.toString();
	}

	public static void logout() {
		// Copied here, before the caller clears the stored user (ActivitySettings calls
		// Settings.clearData right after), so /logout still carries the access token.
		final Map<String, String> header = new HashMap<String, String>(Settings.getHeader());

		// Fire-and-forget: no task is returned, any exception is swallowed, and no listener is
		// told the result.
		createThread();
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				String decodeUrl = "http://api.sample-host.example/logout";
				getClient().setHttpRequestRetryHandler(myRetryHandler);
				HttpGet getMethod = new HttpGet(decodeUrl);

				try {

					if (header != null) {
						Iterator<String> i = header.keySet().iterator();
						while (i.hasNext()) {
							String key = i.next();
							String val = header.get(key);
							getMethod.setHeader(key, val);
						}
					}

					// Consuming the entity returns the connection to the pool.
					EntityUtils.consume(getClient().execute(getMethod).getEntity());

				} catch (Exception e) {

				}

			}
		});

	}

	/**
	 * Returns the submitted FutureTask so that stop can cancel the upload.
	 */
	public static Runnable uploadFile(final String url,
			final String filePath,
			final CustomMultipartEntity.ProgressListener progressListener,
			final RequestListener requestListener) {

		createThread();

		Runnable r = new Runnable() {

			@Override
			public void run() {
				uploadFileInThread(url, filePath, progressListener,
						requestListener);
			}
		};
		FutureTask<Void> task = new FutureTask<Void>(r, null);

		executorService.submit(task);
		return task;
	}

	public static void uploadFileInThread(
			String url,
			String filePath,
			CustomMultipartEntity.ProgressListener progressListener,
			RequestListener requestListener) {

		// Replaces the myRetryHandler that other calls set on the shared client before this upload
		// executes.
		getClient().setHttpRequestRetryHandler(null);
		HttpPost post = new HttpPost(url);
		Map<String, String> header = Settings.getHeader();
		if (header != null) {
			Iterator<String> i = header.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				String val = header.get(key);
				post.setHeader(key, val);
			}
		}

		File file = new File(filePath);
		try {

			// A missing file is reported as ErrorInfo.FileNotFound before any network traffic
			// happens.
			if (!file.exists())
				throw new FileNotFoundException();

			// The progress listener is handed to the multipart entity, which reports progress
			// while the body is written.
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					progressListener);
			// The server receives the file under the form field name "file".
			multipartContent.addPart("file", new FileBody(file));
			post.setEntity(multipartContent);

			// Throws InterruptedException if stop cancelled the task, so a cancelled upload stops
			// here or right after execute returns.
			Thread.sleep(0);
			HttpResponse response = getClient().execute(post);
			Thread.sleep(0);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				JSONObject json = getJSONByString(EntityUtils.toString(response
						.getEntity()));
				if (json == null) {
					throw new NIUHttpException(new ErrorInfo(0,
							Request_Is_Null));
				} else {
					int code = json.optInt("code");
					if (code == SUCCESS) {
						Object object = json.opt("data");
						requestListener.requestSuccess(object);
					} else {
						requestListener.requestFail(new ErrorInfo(code, json
								.optString("errorInfo")));

					}
				}
			} else {
				// Reading the entity to the end releases the connection before the status error is
				// thrown.
				EntityUtils.consume(response.getEntity());
				throw new NIUHttpException(ErrorInfo.statusCodeWrong(statusCode,
						Status_Code_Wrong));
			}

		} catch (NIUHttpException e) {
			requestListener.requestFail(e.errorInfo);
		} catch (FileNotFoundException e) {
			requestListener.requestFail(ErrorInfo.FileNotFound());
		} catch (InterruptedException e) {
			// Only the upload path reports cancellation, and it does so with a null ErrorInfo, so
			// its listener has to handle null.
			requestListener.requestFail(null);
		} catch (Exception e) {
			e.printStackTrace();
			requestListener.requestFail(ErrorInfo.connectFailError());
		}

	}

	public static Runnable get(final String url, final RequestListener listener) {

		createThread();

		Runnable r = new Runnable() {

			@Override
			public void run() {
				getInThread(url, listener);
			}
		};
		FutureTask<Void> task = new FutureTask<Void>(r, null);

		executorService.submit(task);
		return task;

	}

	/**
	 * GET is sent with the custom retry handler and with every header from Settings.getHeader; the
	 * listener is called without a null check.
	 */
	public static void getInThread(String url, RequestListener listener) {

		getClient().setHttpRequestRetryHandler(myRetryHandler);
		HttpGet getMethod = new HttpGet(url);

		try {

			Map<String, String> header = Settings.getHeader();
			if (header != null) {
				Iterator<String> i = header.keySet().iterator();
				while (i.hasNext()) {
					String key = i.next();
					String val = header.get(key);
					getMethod.setHeader(key, val);
				}
			}

			Thread.sleep(0);
			HttpResponse response = getClient().execute(getMethod);
			Thread.sleep(0);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				JSONObject json = getJSONByString(EntityUtils.toString(response
						.getEntity()));
				if (json != null) {
					int code = json.optInt("code");
					if (code == SUCCESS) {
						Object object = json.opt("data");
						listener.requestSuccess(object);
					} else {
						listener.requestFail(new ErrorInfo(code, json
								.optString("errorInfo")));
					}

				} else {
					throw new NIUHttpException(new ErrorInfo(0,
							Request_Is_Null));
				}
			} else {
				EntityUtils.consume(response.getEntity());
				throw new NIUHttpException(ErrorInfo.statusCodeWrong(statusCode,
						Status_Code_Wrong));
			}

		} catch (IOException e) {
			e.printStackTrace();
			listener.requestFail(ErrorInfo.connectFailError());
		} catch (InterruptedException e) {

			// A cancelled GET reaches neither listener callback.
			e.printStackTrace();

		} catch (NIUHttpException e) {

			listener.requestFail(e.errorInfo);
		}

	}

	public static Runnable get(final String url, final GetDataListener listener) {

		createThread();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				getInThread(url, listener);
			}
		};
		FutureTask<Void> task = new FutureTask<Void>(r, null);

		executorService.submit(task);
		return task;

	}

	/**
	 * Streams a response with no Settings headers and with the custom retry handler cleared; a
	 * non-200 status is reported as connectFailError rather than as a status error.
	 */
	public static void getInThread(String url, GetDataListener listener) {

		getClient().setHttpRequestRetryHandler(null);
		HttpGet getMethod = new HttpGet(url);

		try {

			Thread.sleep(0);
			HttpResponse response = getClient().execute(getMethod);
			Thread.sleep(0);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				HttpEntity he = response.getEntity();
				// getContentLength gives -1 when the server sends no length, so the listener must
				// accept an unknown size.
				long len = he.getContentLength();
				final InputStream is = he.getContent();
				if (is != null) {
					// The stream is handed over unread, so the listener owns it from here and must
					// consume or close it.
					listener.requestSuccess(len, is);
				} else {
					listener.requestFail(new ErrorInfo(0,
							"获取数据为空"));
				}

			} else {
				EntityUtils.consume(response.getEntity());
				listener.requestFail(ErrorInfo.connectFailError());
			}

		} catch (InterruptedException e) {

		} catch (Exception e) {

			// Unlike the JSON GET, this checks the listener for null before calling it.
			if (listener != null) {
				listener.requestFail(ErrorInfo.connectFailError());
			}
		}

	}

	/**
	 * Returns the submitted FutureTask so that stop can cancel the post.
	 */
	public static Runnable post(final String url,
			final Map<String, String> paramPairs, final RequestListener l) {
		createThread();
		Runnable r = new Runnable() {

			@Override
			public void run() {
				postInThread(url, paramPairs, l);
			}
		};

		FutureTask<Void> task = new FutureTask<Void>(r, null);

		executorService.submit(task);
		return task;
	}

	public static void postInThread(String url,
			Map<String, String> paramPairs, RequestListener l) {

		getClient().setHttpRequestRetryHandler(myRetryHandler);
		HttpPost httpPost = new HttpPost(url);
		// getNameValuePairBy empties paramPairs, so the caller's map is empty after this call.
		List<NameValuePair> params = getNameValuePairBy(paramPairs);

		try {
			Map<String, String> header = Settings.getHeader();
			if (header != null && !header.isEmpty()) {
				Iterator<String> i = header.keySet().iterator();
				while (i.hasNext()) {
					String key = i.next();
					String val = header.get(key);
					// Header entries with a null value are skipped here, whereas the GET paths set
					// them all.
					if (val != null)
						httpPost.setHeader(key, val);
				}
			}
			// Sends the parameters as a UTF-8 form body; with expect-continue and the retry
			// handler, a timeout after the body was sent is not retried.
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Thread.sleep(0);

			HttpResponse hr = getClient().execute(httpPost);

			Thread.sleep(0);

			int statusCode = hr.getStatusLine().getStatusCode();

			if (statusCode == 200) {

				JSONObject json = getJSONByString(EntityUtils.toString(hr
						.getEntity()));
				if (json == null) {
					throw new NIUHttpException(new ErrorInfo(0,
							Request_Is_Null));
				} else {
					int code = json.optInt("code");
					if (code == SUCCESS) {
						Object object = json.opt("data");
						// The listener is optional for posts: every callback is guarded.
						if (l != null) {
							l.requestSuccess(object);
						}

					} else {
						if (l != null) {
							l.requestFail(new ErrorInfo(code, json
									.optString("errorInfo")));
						}

					}
				}

			} else {
				EntityUtils.consume(hr.getEntity());
				throw new NIUHttpException(ErrorInfo.statusCodeWrong(statusCode,
						Status_Code_Wrong));
			}

		} catch (IOException ioe) {

			if (l != null) {
				l.requestFail(ErrorInfo.connectFailError());
			}

			ioe.printStackTrace();
		} catch (NIUHttpException nhe) {

			if (l != null) {
				l.requestFail(nhe.errorInfo);
			}

		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}

	}

	/**
	 * Returns null instead of throwing when the text is not a JSON object, and callers treat null
	 * as Request_Is_Null.
	 */
	private static JSONObject getJSONByString(String s) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Copies each entry into a form pair and then clears the given map, so the same map passed to
	 * a second post sends no parameters.
	 */
	private static List<NameValuePair> getNameValuePairBy(
			Map<String, String> map) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = map.get(key);
			params.add(new BasicNameValuePair(key, value));
		}
		map.clear();
		return params;
	}

	/**
	 * Recreates the pool with the same size after stopConnect has nulled it.
	 */
	private static void createThread() {
		if (executorService == null)
			executorService = Executors.newFixedThreadPool(defaultThreadNum);
	}

	/**
	 * Limit on total executions: executionCount starts at 1 for the first failure, so failures 1
	 * and 2 may be retried and the third attempt is the last.
	 */
	private static final int defaultRetryCount = 3;

	/**
	 * Exceptions that none of the branches below name leave retry false, so only the listed cases
	 * are ever retried.
	 */
	private static HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

		@Override
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {

			boolean retry = false;

			if (executionCount >= defaultRetryCount) {
				// 重试次数超过了就放弃
				retry = false;
			} else {
				exception.printStackTrace();
				// ConnectTimeoutException and socket read timeouts are both InterruptedIOException
				// subclasses, so they are decided here: a request without a body is always
				// retried, while one with a body is retried only if it was not fully sent.
				if (exception instanceof InterruptedIOException) {
					// Timeout连接超时; a POST already sent is not sent again
					retry = !(context.getAttribute(ExecutionContext.HTTP_REQUEST) instanceof HttpEntityEnclosingRequest)
							|| !Boolean.TRUE.equals(context.getAttribute(ExecutionContext.HTTP_REQ_SENT));
				} else if (exception instanceof NoHttpResponseException) {
					// 服务器没响应，重试

					retry = true;
				} else if (exception instanceof UnknownHostException) {
					// 找不着Host就不要试了。
					retry = false;
				} else if (exception instanceof ConnectTimeoutException) {
					// 连接超时，重试

					retry = true;
				} else if (exception instanceof SSLException) {
					// SSL出错，不重试
					retry = false;
				}
			}

			return retry;
		}
	};

	/**
	 * Carries an ErrorInfo from the response checks to the catch blocks, which pass errorInfo
	 * straight to requestFail; the no-argument and String constructors leave errorInfo null.
	 */
	private static class NIUHttpException extends Exception {

		private ErrorInfo errorInfo;

		public NIUHttpException() {
			super();
		}

		public NIUHttpException(String detailMessage) {
			super(detailMessage);
		}

		public NIUHttpException(ErrorInfo errorInfo) {
			this.errorInfo = errorInfo;
		}
	}
}
