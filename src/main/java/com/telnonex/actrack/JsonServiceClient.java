/*
 * Sends JSON or multipart requests over HttpURLConnection and hands each response body to a
 * caller-supplied ResponseReader for parsing. One client is configured through chained setters
 * (timeouts, retries, gzip, fixed length, TLS trust), and then get, post or multiImageUploadPost
 * is called. Each path opens a connection, applies setupConnection and the common headers, and
 * writes the body. It then reads the success or error stream through optional gzip and logging
 * wrappers, retrying transient network failures after a fixed delay. request publishes its live
 * connection in currentConnection so cancel, called from another thread, can disconnect it and
 * wait on this object's monitor until request signals that it has stopped.
 */
package com.telnonex.actrack;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.telnonex.logging.Logger2;
import com.telnonex.logging.LoggingInputStream;
import com.telnonex.logging.LoggingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class JsonServiceClient
{
	private static final Logger2 log = Logger2.getLogger(JsonServiceClient.class);

	/**
	 * Callback that turns a response body into a result. When the error stream is used, onError
	 * receives the HTTP status first and read is then called on that error body, so
	 * implementations must also cope with error JSON.
	 */
	public static interface ResponseReader<T>
	{
		T read(JsonReader reader) throws IOException, InterruptedException;
		void onError(int code);
	}

	/**
	 * Supplies the JSON body and any extra headers for get and post. getHeaders may return null,
	 * and each value in a list becomes a separate header line with the same name.
	 */
	public static interface RequestWriter
	{
		void write(JsonWriter writer) throws IOException, InterruptedException;
		Map<String, List<String>> getHeaders();
	}

	/**
	 * Full Authorization header value, or null to send none; fixed at construction.
	 */
	private final String authorization;
	private boolean allowInvalidCert = false;
	/**
	 * Timeouts in milliseconds passed straight to the connection; 0 means wait without limit.
	 */
	private int connectTimeout = 0;
	private int readTimeout = 0;
	/**
	 * Milliseconds slept between retry attempts.
	 */
	private long retryDelay = 1000L;
	private SSLContext customSSLContext = null;
	private boolean sendGzip, receiveGzip;
	/**
	 * When true, bodies are sent with a known length instead of chunked streaming.
	 */
	private boolean enableSetLength = false;
	private boolean enableAcceptAllHostnames = false;
	/**
	 * In request, a failure is retried while the count of earlier failures is not above this. The
	 * default 5 therefore allows 6 retries: failures at counts 0 through 5 retry, and a failure at
	 * count 6 throws, giving 7 attempts in all.
	 */
	private int maxRetries = 5;
	/**
	 * Set by cancel and reset at the start of every request call. request checks it at the top of
	 * each attempt and around the wait for the response.
	 */
	private boolean cancelled = false;
	/**
	 * Last connection opened by request, kept so cancel can disconnect it from another thread.
	 */
	private HttpURLConnection currentConnection = null;

	public JsonServiceClient()
	{
		authorization = null;
		this.sendGzip = true;
		this.receiveGzip = true;
	}

	public JsonServiceClient(String username, String password)
		throws UnsupportedEncodingException
	{
		// Base64 of user:password in UTF-8, encoded with NO_WRAP so no line break lands inside the
		// header; for example, user a and password b give "Basic YTpi".
		authorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
		this.sendGzip = true;
		this.receiveGzip = true;
	}

	/**
	 * Uploads a built multipart entity as one fixed-length body and parses the reply. On
	 * EOFException while waiting for the status, it disconnects and recurses with numFailures plus
	 * one, and each recursion level cleans up its own connection in finally. No retry delay is
	 * applied on this path.
	 */
	private <T>T multiImageUploadPost(URL url, final MultipartEntityBuilder image, ResponseReader<T> responseReader, int numFailures) {
		HttpURLConnection conn = null;
		final HttpEntity entity = image.build();
		InputStream inputStream = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			// From the second attempt on, ask for the connection to be closed after this exchange
			// so it is not kept alive for reuse.
			if (numFailures > 0 && numFailures <= maxRetries) {
				conn.setRequestProperty("Connection", "close");
			}
			setupConnection(conn, true);
			conn.setUseCaches(false);
			// The entity's own length drives fixed-length streaming; the value is cast to int, so
			// the body must fit in an int.
			conn.setFixedLengthStreamingMode((int)entity.getContentLength());
			// Takes the multipart Content-Type, boundary included, from the built entity so the
			// header matches the bytes written.
			conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
			if (authorization != null)
				conn.addRequestProperty("Authorization", authorization);
			if (receiveGzip)
				conn.addRequestProperty("Accept-Encoding", "gzip");
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				entity.writeTo(out);
			}
			finally {
				if (out != null) {
					out.close();
				}
			}
			long startTime = System.currentTimeMillis();
			try {
				// Called only to wait for the response and surface failures; the status itself
				// reaches the reader through onError when needed.
				conn.getResponseCode();
			} catch (EOFException e) {
				log.error("EOFException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
				if (numFailures <= maxRetries) {
					if (conn != null)
						conn.disconnect();
					return multiImageUploadPost(url, image, responseReader, numFailures + 1);
				}
			} catch (IOException e) {
				log.error("IOException error uploading image");
				// getResponseCode is asked again here to give the reader the status, and then the
				// error body is parsed instead of the normal one.
				responseReader.onError(conn.getResponseCode());
				inputStream = new BufferedInputStream(conn.getErrorStream());
			}
			// Still null when the status arrived normally. getInputStream throws for error
			// statuses, which switches to the error stream.
			if (inputStream == null) {
				try {
					inputStream = new BufferedInputStream(conn.getInputStream());
				} catch (IOException e) {
					log.error("IOException in image upload response");
					responseReader.onError(conn.getResponseCode());
					inputStream = new BufferedInputStream(conn.getErrorStream());
				}
			}
			log.info("content-encoding=" + conn.getContentEncoding());
			// Accept-Encoding was set by hand, so a gzip reply arrives compressed and is unwrapped
			// here.
			if ("gzip".equals(conn.getContentEncoding()))
				inputStream = new GZIPInputStream(inputStream);
			inputStream = new LoggingInputStream(inputStream, 1024);
			log.info("request,in:" + inputStream.toString());
			// Buffers the whole body in memory and keeps a copy on disk before parsing.
			inputStream = storeLocally(inputStream, "multiImageUploadPost");
			final JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
			return responseReader.read(jsonReader);
		}
		catch (Throwable t) {
			// The throwable is rethrown unwrapped, so checked IOExceptions reach the caller even
			// though this method declares none.
			throw rethrow(t);
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) { e.printStackTrace(); }
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Posts raw bytes with the given Content-Type and parses the reply. The loop reopens the
	 * connection only after an EOFException while waiting for the status, sleeping retryDelay in
	 * between. The finally block runs on every pass, including before a retry continues.
	 */
	public <T>T post(URL url, byte[] bytes, String format, ResponseReader<T> responseReader) throws IOException, InterruptedException
	{
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		int numFailures = 0;
		while (true) {
			try {
				conn = (HttpURLConnection) url.openConnection();
				if (numFailures > 0 && numFailures <= maxRetries) {
					conn.setRequestProperty("Connection", "close");
				}
				setupConnection(conn, true);
				// Without a known length the body is sent chunked; 0 picks the default chunk size.
				if (!enableSetLength)
					conn.setChunkedStreamingMode(0);
				conn.addRequestProperty("Content-Type", format);
				if (enableSetLength && bytes != null)
					conn.addRequestProperty("Content-Length", String.valueOf(sendGzip ? gzip(bytes).length : bytes.length));
				if (authorization != null)
					conn.addRequestProperty("Authorization", authorization);
				if (receiveGzip)
					conn.addRequestProperty("Accept-Encoding", "gzip");
				if (sendGzip)
					conn.addRequestProperty("Content-Encoding", "gzip");
				OutputStream out = null;
				try {
					out = conn.getOutputStream();
					if (sendGzip) {
						log.info("sending gzip");
						// The gzip layer sits directly on the socket stream, so the logging layer
						// wrapped around it sees the uncompressed bytes.
						out = new GZIPOutputStream(out);
					}
					out = new LoggingOutputStream(out, 1024);
					log.info("request,out:" + out.toString());
					out.write(bytes);
				}
				finally {
					if (out != null) {
						// Each % in the URL is doubled because the text becomes part of the format
						// string passed to getLog.
						log.info(((LoggingOutputStream)out).getLog("POST " + url.toString().replace("%", "%%") + " out[%d]:"));
						out.close();
					}
				}
				long startTime = System.currentTimeMillis();
				try {
					conn.getResponseCode();
				} catch (EOFException e) {
					log.error("EOFException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
					if (numFailures <= maxRetries) {
						numFailures++;
						if (conn != null)
							conn.disconnect();
						// Sleeps before the next pass; an interrupt here ends the post with
						// InterruptedException.
						retryDelay();
						continue;
					}
				} catch (IOException e) {
					responseReader.onError(conn.getResponseCode());
					inputStream = new BufferedInputStream(conn.getErrorStream());
				}
				if (inputStream == null) {
					try {
						inputStream = new BufferedInputStream(conn.getInputStream());
					} catch (IOException e) {
						responseReader.onError(conn.getResponseCode());
						inputStream = new BufferedInputStream(conn.getErrorStream());
					}
				}
				log.info("content-encoding=" + conn.getContentEncoding());
				if ("gzip".equals(conn.getContentEncoding())) {
					Log.d("InputStream", "gzip in post");
					inputStream = new GZIPInputStream(inputStream);
				}
				inputStream = new LoggingInputStream(inputStream, 1024);
				log.info("request,in:" + inputStream.toString());
				// The returned in-memory stream replaces the network stream, which storeLocally
				// closes itself.
				inputStream = storeLocally(inputStream, "post");
				final JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				return responseReader.read(jsonReader);
			}
			finally {
				if (inputStream != null) {
					if (inputStream instanceof LoggingInputStream)
						log.info(((LoggingInputStream)inputStream).getLog("POST " + url.toString().replace("%", "%%") + " in[%d]:"));
					inputStream.close();
				}
				if (conn != null)
					conn.disconnect();
			}
		}
	}

	/**
	 * Applies the per-client TLS, timeout and direction settings. It must run before the
	 * connection is used, because HttpURLConnection rejects these changes once connected. output
	 * sets doOutput, so a GET passes false.
	 */
	private void setupConnection(HttpURLConnection conn, boolean output)
	{
		if (conn instanceof HttpsURLConnection) {
			if (allowInvalidCert || enableAcceptAllHostnames)
				((HttpsURLConnection)conn).setHostnameVerifier(new AllowAllHostnameVerifier());
	
			// The custom context replaces the socket factory only on HTTPS connections, so
			// certificate checks use the CA set by setCustomCert.
			if (customSSLContext != null) {
				SSLSocketFactory factory = customSSLContext.getSocketFactory();
				((HttpsURLConnection)conn).setSSLSocketFactory(factory);
			}
		}
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setDoInput(true);
		conn.setDoOutput(output);
	}

	private void retryDelay() throws InterruptedException
	{
		Thread.sleep(retryDelay);
	}

	/**
	 * Closing the gzip stream writes its trailer into the buffer, which must happen before
	 * toByteArray or the result is truncated.
	 */
	private static byte[] gzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(buffer);
		gz.write(data);
		gz.close();
		return buffer.toByteArray();
	}
	
	/**
	 * Public entry point for uploads, starting the failure count at zero.
	 */
	public <T>T multiImageUploadPost(URL url, final MultipartEntityBuilder image, ResponseReader<T> responseReader) {
		return multiImageUploadPost(url, image, responseReader, 0);
	}

	/**
	 * get and post share request and differ only in whether a body is written.
	 */
	public <T>T get(URL url, RequestWriter requestWriter, ResponseReader<T> responseReader) throws IOException, InterruptedException
	{
		return request(url, requestWriter, responseReader, false);
	}

	public <T>T post(URL url, RequestWriter requestWriter, ResponseReader<T> responseReader) throws IOException, InterruptedException
	{
		Log.d("problem","JSONServiceClient, post function");
		return request(url, requestWriter, responseReader, true);
	}

	/**
	 * Each loop pass is one attempt: open and configure the connection, write the body for POST,
	 * wait for the status, then parse whichever stream applies. ConnectException, SSLException,
	 * UnknownHostException, SocketTimeoutException and EOFException are retried after retryDelay
	 * until the count passes maxRetries or cancel was called. Any other throwable leaves the loop,
	 * goes through the shared cleanup and is rethrown. Every exit and every retry calls notify so
	 * a waiting cancel wakes.
	 */
	private <T>T request(URL url, RequestWriter requestWriter, ResponseReader<T> responseReader, boolean post) throws IOException, InterruptedException
	{
		Throwable throwable = null;
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		// Reset on every call, so a cancel issued before this call starts has no effect on it.
		cancelled = false;
		Log.d("problem", "JSONServiceClient, request function, url: "+url + " doPost: "+post);
		int numFailures = 0;
		while (true) {
			try {
				if (cancelled)
					throw new InterruptedException("Request Cancelled");
				if (url == null)
					log.error("no url");
				conn = (HttpURLConnection) url.openConnection();
				// Published so cancel can disconnect this connection.
				currentConnection = conn;
				if (numFailures > 0 && numFailures <= maxRetries) {
					conn.setRequestProperty("Connection", "close");
				}
				setupConnection(conn, post);
				if (post && !enableSetLength) {
					conn.setChunkedStreamingMode(0);
				}
				conn.addRequestProperty("Content-Type", "application/json");
				if (authorization != null)
					conn.addRequestProperty("Authorization", authorization);
				if (receiveGzip)
					conn.addRequestProperty("Accept-Encoding", "gzip");
				if (sendGzip)
					conn.addRequestProperty("Content-Encoding", "gzip");
				final Map<String, List<String>> headers = requestWriter.getHeaders();
				if (headers != null) {
					log.debug("headers=" + headers);
					Log.d("problem", "JSONServiceClient, request function, headers: " + headers);
					// Caller headers are added after the defaults, so a repeated name gains an
					// extra value rather than replacing the earlier one.
					for (Map.Entry<String, List<String>> e : headers.entrySet()) {
						for (String s : e.getValue()) {
							conn.addRequestProperty(e.getKey(), s);
						}
					}
				}
				if (post) {
					OutputStream out = null;
					long startTime = System.currentTimeMillis();
					try {
						// To know the length up front, the body is first serialized into memory,
						// compressed when sendGzip is set, and measured. requestWriter.write is
						// then called a second time for the real stream below, so it must produce
						// the same bytes both times or the fixed length will not match.
						if (enableSetLength) {
							final ByteArrayOutputStream output = new ByteArrayOutputStream();
							out = new BufferedOutputStream(output);
							if (sendGzip)
								out = new GZIPOutputStream(out);
							final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
							requestWriter.write(new JsonWriter(writer));
							writer.flush();
							writer.close();
							final byte[] bytes = output.toByteArray();
							log.debug("Content-Length=%d", bytes.length);
							conn.addRequestProperty("Content-Length", String.valueOf(bytes.length));
							conn.setFixedLengthStreamingMode(bytes.length);
							// the buffered body was already closed by its writer
							out = null;
						}

						startTime = System.currentTimeMillis();
						Log.d("problem", "Connection properties: " + conn.getRequestProperties().keySet().toString());
						// getOutputStream is where the connection is actually made, so connection
						// failures surface here and the elapsed time is logged as connect time.
						out = conn.getOutputStream();
						long requiredTime = System.currentTimeMillis() - startTime;
						Log.d("problem","connect time= " + requiredTime);
						log.info("connect time=%d", requiredTime);
						if (sendGzip) {
							log.info("sending gzip");
							Log.d("problem","sending gzip");
							// gzip wraps the socket stream directly, so the logging layers around
							// it record the uncompressed JSON.
							out = new GZIPOutputStream(out);
						}
						out = new LoggingOutputStream(out, 1024);
						log.info("request,out:" + out.toString());
						out = new LoggingOutputStream(out, 1024);
						Log.d("problem","request,out:" + out.toString());
						final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new BufferedOutputStream(out), "UTF-8"));
						requestWriter.write(jsonWriter);
						// Flushing pushes the buffered JSON through every layer; the finally block
						// below closes the outermost stream.
						jsonWriter.flush();
					}
					catch (ConnectException e) {
						log.error("ConnectException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
						// A cancel or too many failures ends the request with this exception.
						// Otherwise the connection is dropped, the count is raised and the loop
						// restarts after retryDelay; the handlers below follow the same pattern.
						if (cancelled || numFailures > maxRetries)
							throw e;
						if (conn != null) {
							try {
								conn.disconnect();
							} catch (Exception e2) { e2.printStackTrace(); }
						}
						numFailures++;
						retryDelay();
						if (conn != null)
							conn.disconnect();
						synchronized (this) {
							// Wakes a thread blocked in cancel's wait.
							notify();
						}
						continue;
					}
					catch (SSLException e) {
						log.error("SSLException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
						if (cancelled || numFailures > maxRetries)
							throw e;
						if (conn != null) {
							try {
								conn.disconnect();
							} catch (Exception e2) { e2.printStackTrace(); }
						}
						numFailures++;
						retryDelay();
						if (conn != null)
							conn.disconnect();
						synchronized (this) {
							notify();
						}
						continue;
					}
					catch (UnknownHostException e) {
						log.error("UnknownHostException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
						if (cancelled || numFailures > maxRetries)
							throw e;
						if (conn != null) {
							try {
								conn.disconnect();
							} catch (Exception e2) { e2.printStackTrace(); }
						}
						numFailures++;
						retryDelay();
						if (conn != null)
							conn.disconnect();
						synchronized (this) {
							notify();
						}
						continue;
					}
					catch (SocketTimeoutException e) {
						log.error("SocketTimeoutException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
						if (cancelled || numFailures > maxRetries)
							throw e;
						if (conn != null) {
							try {
								conn.disconnect();
							} catch (Exception e2) { e2.printStackTrace(); }
						}
						numFailures++;
						retryDelay();
						if (conn != null)
							conn.disconnect();
						synchronized (this) {
							notify();
						}
						continue;
					}
					finally {
						// Also runs before a retry continues, so the failed attempt's stream is
						// closed first; close errors are only printed.
						if (out != null) {
							if (out instanceof LoggingOutputStream)
								log.info(((LoggingOutputStream)out).getLog("POST " + url.toString().replace("%", "%%") + " out[%d]:"));
							try {
								out.close();
							} catch (Exception e) { e.printStackTrace(); }
						}
					}
				}

				// Marks the start of the wait for the response status.
				final long startTime = System.currentTimeMillis();

				try {
					// Checked again because cancel may have disconnected the connection while the
					// body was being written.
					if (cancelled)
						throw new InterruptedException("Request Cancelled");
					conn.getResponseCode();
				} catch (EOFException e) {
					log.error("EOFException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
					if (cancelled || numFailures > maxRetries)
						throw e;
					if (conn != null)
						conn.disconnect();
					numFailures++;
					retryDelay();
					if (conn != null)
						conn.disconnect();
					synchronized (this) {
						notify();
					}
					continue;
				} catch (SSLException e) {
					log.error("SSLException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
					if (cancelled || numFailures > maxRetries)
						throw e;
					if (conn != null)
						conn.disconnect();
					numFailures++;
					retryDelay();
					if (conn != null)
						conn.disconnect();
					synchronized (this) {
						notify();
					}
					continue;
				} catch (UnknownHostException e) {
					log.error("UnknownHostException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
					if (cancelled || numFailures > maxRetries)
						throw e;
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e2) { e2.printStackTrace(); }
					}
					numFailures++;
					retryDelay();
					if (conn != null)
						conn.disconnect();
					synchronized (this) {
						notify();
					}
					continue;
				} catch (SocketTimeoutException e) {
					log.error("SocketTimeoutException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
					if (cancelled || numFailures > maxRetries)
						throw e;
					if (conn != null)
						conn.disconnect();
					numFailures++;
					retryDelay();
					if (conn != null)
						conn.disconnect();
					synchronized (this) {
						notify();
					}
					continue;
				} catch (ConnectException e) {
					log.error("ConnectException, # of failures: %d, time=%d, ex=%s", numFailures+1, System.currentTimeMillis()-startTime, e.getMessage());
					if (cancelled || numFailures > maxRetries)
						throw e;
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e2) { e2.printStackTrace(); }
					}
					numFailures++;
					retryDelay();
					if (conn != null)
						conn.disconnect();
					synchronized (this) {
						notify();
					}
					continue;
				} catch (IOException e) {
					// Any other IO failure while waiting is treated as an HTTP error: the status
					// goes to onError and the error body is parsed.
					responseReader.onError(conn.getResponseCode());
					inputStream = new BufferedInputStream(conn.getErrorStream());
				}

				if (cancelled)
					throw new InterruptedException("Request Cancelled");

				log.info("connect time=%d", System.currentTimeMillis()-startTime);

				if (inputStream == null) {
					try {
						inputStream = new BufferedInputStream(conn.getInputStream());
						Log.d("InputStream", "In: " + inputStream);
					} catch (IOException e) {
						responseReader.onError(conn.getResponseCode());
						inputStream = new BufferedInputStream(conn.getErrorStream());
					}
				}
				log.info("content-encoding=" + conn.getContentEncoding());
				if ("gzip".equals(conn.getContentEncoding())) {
					Log.d("problem", "JSONServiceClient, request function, gzip");
					inputStream = new GZIPInputStream(inputStream);
				}
				inputStream = new LoggingInputStream(inputStream, 1024);
				Log.d("problem", "JSONServiceClient, inputStream:" + inputStream.toString());
				final JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				// Parses straight from the network stream, unlike post with bytes, which buffers
				// the body first.
				final T obj = responseReader.read(jsonReader);
				// Logged after parsing, so the logging stream has seen everything the parser read.
				log.info(((LoggingInputStream)inputStream).getLog(((post) ? "POST " : "GET ")
						+ url.toString().replace("%", "%%") + " in[%d]:"));
				try {
					inputStream.close();
				} catch (Exception e) { e.printStackTrace(); }
				if (conn != null) {
					conn.disconnect();
				}
				// The success path signals cancel the same way the failure paths do.
				synchronized (this) {
					notify();
				}
				return obj;
			}
			catch (Throwable t) {
				// Only failures end the loop here; the cleanup below closes the stream and
				// connection of the attempt that failed.
				throwable = t;
				break;
			}
		}
		if (inputStream != null) {
			if (inputStream instanceof LoggingInputStream)
				log.info(((LoggingInputStream)inputStream).getLog(((post) ? "POST " : "GET ")
						+ url.toString().replace("%", "%%") + " in[%d]:"));
			try {
				inputStream.close();
			} catch (Exception e) { e.printStackTrace(); }
		}
		if (conn != null) {
			conn.disconnect();
		}
		synchronized (this) {
			notify();
		}
		// rethrow keeps the original exception type, including the InterruptedException raised
		// after a cancel.
		throw rethrow(throwable);
	}

	/**
	 * Setters return this so configuration can be chained; they affect only connections opened
	 * afterwards.
	 */
	public JsonServiceClient setAllowInvalidCert(boolean allow)
	{
		allowInvalidCert = allow;
		return this;
	}

	public JsonServiceClient setConnectTimeout(int timeout)
	{
		connectTimeout = timeout;
		return this;

	}

	public JsonServiceClient setReadTimeout(int timeout)
	{
		readTimeout = timeout;
		return this;
	}

	public JsonServiceClient setRetryDelay(long delay)
	{
		retryDelay = delay;
		return this;
	}

	public JsonServiceClient setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
		return this;
	}

	public JsonServiceClient setSendingGZip(boolean enabled)
	{
		this.sendGzip = enabled;
		return this;
	}
	
	public JsonServiceClient setReceiveingGZip(boolean enabled)
	{
		this.receiveGzip = enabled;
		return this;
	}
	
	/**
	 * Switches get, post and post with bytes between a measured body and chunked streaming.
	 */
	public JsonServiceClient setUseContentLength(boolean enabled) {
		this.enableSetLength = enabled;
		return this;
	}
	
	public JsonServiceClient setAcceptAllHostnames(boolean enabled) {
		this.enableAcceptAllHostnames = enabled;
		return this;
	}

	public JsonServiceClient setCustomCert(byte[] cert) throws IOException, KeyManagementException,
	KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// null clears the custom trust, so later connections use the default socket factory.
		if (cert == null) {
			customSSLContext = null;
			return this;
		}

		// A parse failure throws before any field changes, leaving the previous context in place.
		Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);

		customSSLContext = context;
		return this;
	}

	public SSLContext getCustomSSLContext()
	{
		return customSSLContext;
	}

	/**
	 * Asks the running request to stop. It marks the request cancelled and disconnects the
	 * connection so blocked I/O fails, then waits up to 5000 ms for request to notify. It does
	 * nothing until some request has opened a connection.
	 */
	public void cancel() {
		if(currentConnection != null) {
			cancelled = true;
			synchronized (this) {
				try {
					currentConnection.disconnect();
					wait(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends the text plus a line break to a log file in append mode, creating the file first if
	 * it is missing; I/O errors are only printed.
	 */
	static void appendLog(String text)
	{
		File logFile = new File("sdcard/restore.json");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Copies the response to a file for inspection and hands back its bytes for parsing. */
	public InputStream storeLocally(InputStream input, String method) throws IOException{
		// The whole response is held in memory, and the input is always closed, even when reading
		// fails.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try{
			int c;
			byte[] buffer = new byte[1024];
			while (( c = input.read(buffer)) != -1)
				bytes.write(buffer, 0, c);
		}finally{
			input.close();
		}
		try{
			// One file per method name, so each call overwrites the previous copy. A failure to
			// write it is printed and does not stop parsing.
			File file = new File(System.getProperty("java.io.tmpdir"), "stream_" + method + ".json");
			FileOutputStream out = new FileOutputStream(file);
			try{
				bytes.writeTo(out);
			}finally{
				out.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Callers write throw rethrow(t). T is inferred as RuntimeException, so the compiler
		// accepts any throwable without a throws clause. The RuntimeException return type only
		// lets the call follow throw; the method never returns.
		throw (T) thrown;
	}
}
