/*
 * Listens for HTTP or HTTPS connections and hands each accepted socket to an HttpServer.
 * initialize reads the transport properties and decides whether the transport is secure. It then
 * reuses a caller's server socket or builds one, using an SSL context made from key and trust
 * stores on the secure path, and starts a thread that runs run(). run loops on accept while alive
 * is true: it wraps each socket in a connection from the server, or frees it and closes the socket
 * on failure. shutdown clears alive, connects to its own port to wake the blocked accept, and
 * waits up to ten seconds for that thread.
 */
package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class HttpTransport implements Runnable {
	/** Trace variable */
	private static TraceComponent tc;
	private HttpServer httpServer = null;
	private Thread acceptThread = null;
	private ServerSocket serverSocket = null;

	//Transport properties
	public static final String HOST = "Host";
	/**
	 * Set by initialize when the caller's socket is an SSLServerSocket or SSL properties are
	 * non-empty; it picks the scheme, the default port and how the socket is built.
	 */
	private boolean isSecure = false;
	private static final String HTTP = "http";
	private static final String HTTPS = "https";
	private String scheme = HTTP;

	public static final String PORT = "Port";
	public static final String MAX_CONNECT_BACKLOG =
		"MaxConnectBacklog";
	public static final String TCP_NO_DELAY = "TcpNoDelay";
	public static final String KEEP_ALIVE_ENABLE = "KeepAliveEnabled";

	private String host;
	/**
	 * -1 means no Port property was given; initialize then uses 443 when secure or 80 when not.
	 */
	private int port = -1;
	/**
	 * Only the plain ServerSocket path passes this on; the SSL factory path binds with the port
	 * alone.
	 */
	private int backlog = 500;
	private boolean tcpNoDelay = true;

	/**
	 * Written by initialize and shutdown, read by the accept thread; run exits its loop once it is
	 * false.
	 */
	private boolean alive;
	private int maxKeepAliveRequests;
	private int connectionIOTimeout;
	private int connectionKeepAliveTimeout;
	private boolean isKeepAlive = true;

	//SSl specific attributes
	private TrustManagerFactory tmFact = null;
	private KeyManagerFactory kmFact = null;
	static Class cachedClass;
	static {
		// Resolves and caches the class object, turning a ClassNotFoundException into
		// NoClassDefFoundError, then registers the trace component under the class name.
		Class c = cachedClass;
		
		if (c == null) {
			try {
				c = Class.forName("com.ibm.ws.http.HttpTransport");

			} catch (ClassNotFoundException e) {

				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedClass = c;
		}
		tc = Tr.register(c.getName(), "Web Container", "com.ibm.pvc.webcontainer.resources.messages");
	}

	/**
	 * Defaults that the ConnectionIOTimeOut, ConnectionKeepAliveTimeOut and MaxKeepAliveRequests
	 * properties overwrite.
	 */
	public HttpTransport() {
		maxKeepAliveRequests = 100;
		connectionKeepAliveTimeout = 5000;
		connectionIOTimeout = 5000;
	}

	public void initialize(HttpServer httpServer, Properties transportProps)
		throws Exception {
		// With no SSL properties and no socket, this overload always gives a plain transport.
		initialize(httpServer, transportProps, null, null);
	}

	public void initialize(HttpServer httpServer, Properties props,
		Properties sslProperties) throws Exception {
		initialize(httpServer, props, sslProperties, null);
	}

	/**
	 * Properties are parsed before the socket is built because they supply port and backlog; the
	 * thread starts last, so run always sees serverSocket assigned.
	 */
	public void initialize(HttpServer httpServer, Properties props,
		Properties sslProperties, ServerSocket socket) throws Exception {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "initialize");
		}

		this.httpServer = httpServer;

		// A plain caller socket plus non-empty SSL properties still counts as secure and is reused
		// as is.
		if ((socket instanceof SSLServerSocket)
			|| (sslProperties != null && sslProperties.size() > 0)) {
			setSecure(true);
		}

		// Keys match case-insensitively; any other key throws TransportException, and settings
		// already applied from earlier keys are kept. Numeric values that fail Integer.parseInt
		// throw NumberFormatException.
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = props.getProperty(name);

			if (name.equalsIgnoreCase("MaxKeepAliveConnections")) {
				// Only the exact string "0" turns keep-alive off and leaves the server's limit
				// untouched; "00" or "5" is passed to the server as a string.
				if (value.equals("0")) {
					setIsKeepAlive(false);
				} else {
					httpServer.setMaxKeepAliveConnections(value);
				}
			} else if (name.equalsIgnoreCase("MaxKeepAliveRequests")) {
				setMaxKeepAliveRequests(Integer.parseInt(value));
			} else if (name.equalsIgnoreCase("ConnectionIOTimeOut")) {
				setConnectionIOTimeout(Integer.parseInt(value));
			} else if (name.equalsIgnoreCase("ConnectionKeepAliveTimeOut")) {
				setConnectionKeepAliveTimeout(Integer.parseInt(value));
			} else if (name.equalsIgnoreCase(HOST)) {
				setHost(value);
			} else if (name.equalsIgnoreCase(PORT)) {
				setPort(value);
			} else if (name.equalsIgnoreCase(MAX_CONNECT_BACKLOG)) {
				setMaxBacklog(value);
			} else if (name.equalsIgnoreCase(TCP_NO_DELAY)) {
				setTcpNoDelay(value);
			} else if (name.equalsIgnoreCase(KEEP_ALIVE_ENABLE)) {
				// new Boolean gives true only for "true" in any case, so a typo turns keep-alive
				// off, unlike setTcpNoDelay where a typo gives true.
				setIsKeepAlive((new Boolean(value)).booleanValue());
			} else {
				throw new TransportException(
					"unknown transport property: " + name);
			}
		}

		// Set before the socket exists, so if the plain ServerSocket constructor throws, alive is
		// already true but no accept thread is started.
		alive = true;

		if (isSecure) {
			scheme = HTTPS;

			if (port == -1) {
				// use the default SSL port.
				port = 443;
			}

			// reuse a server socket supplied by the caller
			// instead of creating our own from a ServerSocketFactory.
			if (socket != null) {
				serverSocket = socket;
			} else {
				SSLServerSocketFactory serverSocketFactory = null;
				SSLServerSocket sslServerSocket = null;
				SSLContext context = null;

				// On this branch no socket was passed, so sslProperties is non-empty. Failures
				// here are logged, not thrown, and leave serverSocketFactory null for the next
				// step.
				try {
					// configure truststore context
					configureTrustManagers(sslProperties); 

					//configure keymanagers needed to access keystores
					configureKeyManagers(sslProperties);

					// Only these five names are passed to getInstance as written; null or any
					// other value, e.g. "TLSv1.2", falls back to "TLS".
					String protocol =
						(String)sslProperties.get("com.ibm.ssl.protocol");
					if (protocol != null
						&& (protocol.equalsIgnoreCase("SSL")
							|| protocol.equalsIgnoreCase("SSL_TLS")
							|| protocol.equalsIgnoreCase("SSLv3")
							|| protocol.equalsIgnoreCase("TLS")
							|| protocol.equalsIgnoreCase("TLSv1"))) {

						context = SSLContext.getInstance(protocol);
					} else {
						context = SSLContext.getInstance("TLS");
					}

					// A null SecureRandom lets the JSSE provider choose its default source.
					context.init(
						kmFact.getKeyManagers(),
						tmFact.getTrustManagers(),
						null);
					serverSocketFactory = context.getServerSocketFactory();
				} catch (Throwable t) {
					Tr.error(tc, "ERROR_INITIALIZING_TRANSPORT", t);
				}

				try {
					// An exception here, including one from a null factory left by the block
					// above, is logged and leaves sslServerSocket null.
					sslServerSocket =
						(SSLServerSocket) serverSocketFactory.createServerSocket(
							getPort());
					
					// Client authentication starts off; configureSSLSocket may turn it on from the
					// properties.
					sslServerSocket.setNeedClientAuth(false);

					configureSSLSocket(sslServerSocket, sslProperties);
				} catch (Throwable t) {
					Tr.error(tc, "ERROR_CREATING_TRANSPORT_SOCKET", t);
				}

				serverSocket = sslServerSocket;
				if (serverSocket != null
					&& tc.isDebugEnabled()) {
					Tr.debug(
						tc,
						"HttpTransport: Socket has been opened for port "
							+ this.port);
				}
			}
		} else {
			if (port == -1) {
				// use the default port.
				port = 80;
			}

			// reuse a server socket supplied by the caller
			// instead of creating our own ServerSocket.
			if (socket != null) {
				serverSocket = socket;
			} else {
				// Binds on every local address; the Host property is stored but not used for
				// binding. An IOException here propagates to the caller, unlike the logged
				// failures on the SSL path.
				serverSocket = new ServerSocket(port, backlog);
				if (serverSocket != null
					&& tc.isDebugEnabled()) {
					Tr.debug(
						tc,
						"HttpTransport: Socket has been opened for port "
							+ this.port);
				}
			}
		}

		// The thread is named from the socket's toString.
		acceptThread = new Thread(this, serverSocket.toString());
		acceptThread.start();

		if (tc.isEntryEnabled()) {
			Tr.exit(tc, "initialize");
		}
	}

	public void run() {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "run");
		}

		Socket socket;

		while (alive) {
			socket = null;

			try {
				// Blocks until a client connects; shutdown depends on its own connection to return
				// from this call.
				socket = serverSocket.accept();
			} catch (IOException ioe) {
				FFDCFilter.processException(ioe, "com.ibm.ws.http.HttpTransport.run", "153");
				// The 30-second pause keeps a persistent accept failure from spinning the loop; a
				// failure after shutdown has cleared alive skips the pause.
				if (alive) {
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "server socket accept failure", ioe);
					}
					//Sleep 30 seconds before trying accept again.
					try {
						java.lang.Thread.sleep(30 * 1000);
					} catch (InterruptedException ee) {
						// do nothing.
					}
				}
			}

			//if we don't have a socket
			// or the server is not ready to handle new connections.
			if (socket == null || !isReady()) {
				// A failed accept or a web container bundle that is not ready skips dispatch for
				// this pass; a socket accepted meanwhile is closed.
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e) {
				}
				continue;
			}

			// if this transport is alive.
			if (alive) {

				HttpConnection conn = null;

				int remotePort = -1;
				String remoteAddress = "unknown";
				try {
					//Only debug to avoid overhead in very common code path
					if (tc.isDebugEnabled()) {
						remotePort = socket.getPort();
						remoteAddress =
							socket.getInetAddress().getHostAddress();
						Tr.debug(
							tc,
							"HttpTransport.run():  accept: remotePort=["
								+ remotePort
								+ "] remoteAddress=["
								+ remoteAddress
								+ "]");
					}

					// A Throwable from allocating, initialising or handing off the connection
					// frees the connection if one was allocated and closes the socket, and the
					// loop goes on.
					conn = httpServer.allocateConnection();
					conn.init(this, socket);
					httpServer.handleConnection(conn);
				} catch (Throwable t) {
					FFDCFilter.processException(t, "com.ibm.ws.http.HttpTransport.run", "175");
					if (conn != null) {
						// release the connection back to the server.
						httpServer.freeConnection(conn);
					}
					if (tc.isDebugEnabled()) {
						Tr.debug(
							tc,
							"HttpTransport.run(): error handling the connection "
								+ t.getMessage()
								+ " remotePort=["
								+ remotePort
								+ "] remoteAddress=["
								+ remoteAddress
								+ "]");
					}

					// trace the full failure
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "failure handling connection", t);
					}

					try {
						socket.close();
					} catch (IOException e) {
						/* ignore */
					}
				}
			} else {
				// HttpTransport is shutting down...
				// clean up the connection...
				try {
					socket.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
		}

		// Only run closes the server socket, once the loop has ended; shutdown never closes it
		// directly.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ioe) {
				FFDCFilter.processException(ioe, "com.ibm.ws.http.HttpTransport.run", "198");
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "error closing server socket", ioe);
				}
			}
		}

		if (tc.isEntryEnabled()) {
			Tr.exit(tc, "run");
		}
	}

	public void shutdown(boolean force) {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "shutdown");
		}

		// Cleared before connecting so that the accept loop woken by the connection sees false and
		// leaves.
		alive = false;

		try {
			try {
				// A TCP connect is enough to make accept return; the socket is closed at once
				// without being used for data.
				if (serverSocket instanceof SSLServerSocket) {
					// Make a connection to ourselves to unblock the accept thread
					SSLSocketFactory factory =
						(SSLSocketFactory) SSLSocketFactory.getDefault();
					SSLSocket s =
						(SSLSocket) factory.createSocket(
							"localhost",
							serverSocket.getLocalPort());
					s.close();
					s = null;
				} else {
					// Make a connection to ourselves to unblock the accept thread
					Socket s =
						new Socket("localhost", serverSocket.getLocalPort());
					s.close();
					s = null;
				}
			} catch (Exception e) {
				//No body is listening on the accept thread....just closed it
				acceptThread.interrupt();
			}

			// Waits at most 10000 ms and returns even if the accept thread is still running.
			acceptThread.join(10000);
		} catch (InterruptedException ie) {
			FFDCFilter.processException(ie, "com.ibm.ws.http.HttpTransport.run", "134");

			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "shutdown", ie);
			}
		}

		if (tc.isEntryEnabled()) {
			Tr.exit(tc, "shutdown");
		}
	}

	public boolean isSecure() {
		return isSecure;
	}

	/**
	 * Looks up the web container bundle on each call; OSGi bundle states are bit flags, so
	 * INSTALLED, RESOLVED or STARTING yields false, and a missing bundle also yields false.
	 */
	public synchronized boolean isReady() {
			
		Bundle bundle = 
			Platform.getBundle("com.ibm.pvc.webcontainer");
		if(bundle == null ){
			return false;
		}
	
		if ((bundle.getState() & (Bundle.UNINSTALLED |
			   Bundle.STOPPING | Bundle.ACTIVE)) == 0)
		{
			
			return false;
		}
	
		return true;
	}

	public void setSecure(boolean secure) {
		isSecure = secure;
	}

	public String getScheme() {
		return scheme;
	}

	public HttpServer getHttpServer() {
		return httpServer;
	}

	public void setHttpServer(HttpServer httpServer) {
		this.httpServer = httpServer;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(String port) {
		// Throws NumberFormatException for non-numeric text, which initialize passes on to its
		// caller.
		this.port = Integer.parseInt(port);
	}

	public int getMaxBacklog() {
		return backlog;
	}

	public void setMaxBacklog(String backlog) {
		this.backlog = Integer.parseInt(backlog);
	}

	public boolean getTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(String tcpNoDelay) {
		// Only "false" in any case disables it; any other text, including typos, gives true.
		if (tcpNoDelay.equalsIgnoreCase("true")) {
			this.tcpNoDelay = true;
		} else if (tcpNoDelay.equalsIgnoreCase("false")) {
			this.tcpNoDelay = false;
		} else {
			this.tcpNoDelay = true;
		}
	}

	public int getConnectionIOTimeout() {
		return connectionIOTimeout;
	}

	public void setConnectionIOTimeout(int value) {
		connectionIOTimeout = value;
	}

	public int getConnectionKeepAliveTimeout() {
		return connectionKeepAliveTimeout;
	}

	public void setConnectionKeepAliveTimeout(int value) {
		connectionKeepAliveTimeout = value;
	}

	public int getMaxKeepAliveRequests() {
		return maxKeepAliveRequests;
	}

	public void setMaxKeepAliveRequests(int value) {
		maxKeepAliveRequests = value;
	}

	public boolean isAlive() {
		return alive;
	}
	public boolean isKeepAlive() {
		return isKeepAlive;
	}
	public void setIsKeepAlive(boolean value) {
		isKeepAlive = value;
	}

	/**
	 * Loads the key store from the file named in the properties, type defaulting to "jks", and
	 * uses one password for both the store and its keys. Any Throwable, such as a
	 * NullPointerException from a missing password, is rethrown wrapped in Exception.
	 */
	private void configureKeyManagers(Properties sslProperties)
		throws Exception {
		String keyStoreFile =
			(String) sslProperties.get("com.ibm.ssl.keyStore");
		String keyStorePwd =
			(String) sslProperties.get("com.ibm.ssl.keyStorePassword");
		String keyStoreType =
			(String) sslProperties.get("com.ibm.ssl.keyStoreType");

		try {
			String alg = KeyManagerFactory.getDefaultAlgorithm();
			this.kmFact = KeyManagerFactory.getInstance(alg);

			KeyStore ks = null;
			if (keyStoreType != null) {
				ks = KeyStore.getInstance(keyStoreType);
			} else {
				ks = KeyStore.getInstance("jks");
			}

			FileInputStream fis = null;

			try {
				fis = new FileInputStream(keyStoreFile);
				ks.load(fis, keyStorePwd.toCharArray());
			} finally {
				// The stream is closed whether or not load succeeded.
				if (fis != null) {
					try {
						fis.close();
						fis = null;
					} catch (IOException e1) {
						// ignore, we have a bigger problem to deal.
					}
				}
			}

			this.kmFact.init(ks, keyStorePwd.toCharArray());

		} catch (Throwable t) {
			throw new Exception(t);
		}
	}

	/**
	 * Loads the trust store the same way as the key store, but the factory is initialised with the
	 * store alone, with no password.
	 */
	private void configureTrustManagers(Properties sslProperties)
		throws Exception {
		String trustStoreFile =
			(String) sslProperties.get("com.ibm.ssl.trustStore");
		String trustStorePwd =
			(String) sslProperties.get("com.ibm.ssl.trustStorePassword");
		String trustStoreType =
			(String) sslProperties.get("com.ibm.ssl.trustStoreType");

		try {
			String alg = TrustManagerFactory.getDefaultAlgorithm();
			this.tmFact = TrustManagerFactory.getInstance(alg);

			KeyStore ks = null;
			if (trustStoreType != null) {
				ks = KeyStore.getInstance(trustStoreType);
			} else {
				ks = KeyStore.getInstance("jks");
			}

			FileInputStream fis = null;

			try {
				fis = new FileInputStream(trustStoreFile);
				ks.load(fis, trustStorePwd.toCharArray());
			} finally {
				if (fis != null) {
					try {
						fis.close();
						fis = null;
					} catch (IOException e1) {
						// ignore, we have a bigger problem to deal.
					}
				}
			}

			this.tmFact.init(ks);
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}

	private void configureSSLSocket(
		SSLServerSocket socket,
		Properties sslProperties) {

		// Only the value "true", in any case, turns client authentication on; anything else leaves
		// the earlier false setting.
		if (sslProperties == null || sslProperties.size() == 0) {
			return;
		}

		String clientAuth =
			(String) sslProperties.get("com.ibm.ssl.clientAuthentication");

		if (clientAuth != null && clientAuth.equalsIgnoreCase("true")) {
			socket.setNeedClientAuth(true);
		}

	}

}
