/*
 * The server stand-in: stands in for the app's server (https://<host>.example/deploy/2.7/cmd/...),
 * which can't be had, and for the outside services the app reaches (S3, Facebook Graph, Mixpanel).
 * One HTTPS server on 127.0.0.1:443 inside the JVM (com.sun.net.httpserver), started once per JVM
 * by start(); stubs/server/hosts sends every host name here and stubs/server/standin.p12 (also the
 * trust store) covers those names. It keeps its state in memory and computes every answer from the
 * request and that state. Tests and the start call StandIn.start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {

	/** A command of the app's server, keyed by its path under .../deploy/2.7/cmd/. */
	interface Handler {
		void handle(Call call, State state) throws IOException;
	}

	static final String CMD = "/deploy/2.7/cmd/";
	/** The app's own base (RequestsConstants.SERVER_URL): links the stand-in hands out point here. */
	static final String BASE = "https://app.service.example" + CMD;

	private static StandIn running;

	private final State state = new State();
	private final Map<String, Handler> routes = new HashMap<>();

	private StandIn() {
		Accounts.register(routes);
		Social.register(routes);
		Messaging.register(routes);
		Media.register(routes);
		Sms.register(routes);
		Media.seed(state);
		Sms.seed(state);
	}

	/**
	 * Starts the stand-in once per JVM; later calls do nothing. Robolectric loads test classes in
	 * its own class loaders, so the one server (and its state) lives in the system class loader.
	 */
	public static void start() {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (StandIn.class.getClassLoader() != system) {
			try {
				Class.forName(StandIn.class.getName(), true, system).getMethod("start").invoke(null);
				return;
			} catch (ClassNotFoundException e) {
				// not on the system class path: run it from this loader
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("server stand-in did not start", e);
			}
		}
		startHere();
	}

	private static synchronized void startHere() {
		if (running != null)
			return;
		StandIn standIn = new StandIn();
		try {
			HttpsServer server = bind();
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.createContext("/", standIn::dispatch);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "server-stand-in");
				t.setDaemon(true);
				return t;
			}));
			// the server's dispatcher thread takes the daemon flag of the thread that starts it,
			// so the stand-in ends with the JVM
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (IOException | InterruptedException | java.security.GeneralSecurityException e) {
			throw new IllegalStateException("server stand-in did not start", e);
		}
		running = standIn;
	}

	/**
	 * Binds 127.0.0.1:443. While another JVM on this machine holds the port (several builds can share a
	 * tree), it waits for it, up to ten minutes.
	 */
	private static HttpsServer bind() throws IOException, InterruptedException {
		long giveUp = System.currentTimeMillis() + 600_000;
		while (true) {
			try {
				return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > giveUp)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	/** The key store is the trust store the JVM settings name (stubs/server/standin.p12). */
	private static SSLContext sslContext() throws IOException, java.security.GeneralSecurityException {
		String file = System.getProperty("javax.net.ssl.trustStore", "stubs/server/standin.p12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// sets up the JDK's TLS classes now, with its own providers, before the host adds Conscrypt
		context.createSSLEngine();
		return context;
	}

	private void dispatch(HttpExchange exchange) {
		try {
			String uriPath = exchange.getRequestURI().getPath();
			Call call;
			String host = host(exchange);
			Handler handler;
			if (host.equals("s3.amazonaws.com") || host.endsWith(".s3.amazonaws.com")) {
				call = new Call(exchange, uriPath);
				handler = Media::s3;
			} else if (host.equals("facebook.com") || host.endsWith(".facebook.com")) {
				call = new Call(exchange, uriPath);
				handler = Outside::facebook;
			} else if (host.endsWith(".mixpanel.com")) {
				call = new Call(exchange, uriPath);
				handler = Outside::mixpanel;
			} else if (uriPath.startsWith(CMD)) {
				call = new Call(exchange, uriPath.substring(CMD.length()));
				handler = routes.get(call.path);
			} else {
				call = new Call(exchange, uriPath);
				handler = null;
			}
			if (handler == null) {
				call.text(404, "no such command: " + uriPath);
				return;
			}
			synchronized (state) {
				handler.handle(call, state);
			}
			if (!call.answered())
				call.text(500, "no answer");
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// the answer had begun already
			}
			exchange.close();
		}
	}

	private static String host(HttpExchange exchange) {
		String h = exchange.getRequestHeaders().getFirst("Host");
		if (h == null)
			return "";
		h = h.toLowerCase();
		int colon = h.indexOf(':');
		return colon >= 0 ? h.substring(0, colon) : h;
	}

	/** The phone code the stand-in made for a user (the SMS gateway that would text it is not rebuilt). */
	public static String phoneCode(String userId) {
		return (String) peek("phoneCodeOf", userId);
	}

	/** How many texts a user sent through send_sms.php (recorded; delivering them is a device's job). */
	public static int sentSmsCount(String userId) {
		return (Integer) peek("sentSmsOf", userId);
	}

	private static Object peek(String method, String userId) {
		try {
			start();
			Class<?> c = Class.forName(StandIn.class.getName(), true, ClassLoader.getSystemClassLoader());
			java.lang.reflect.Method read = c.getDeclaredMethod(method, String.class);
			read.setAccessible(true);
			return read.invoke(null, userId);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String phoneCodeOf(String userId) {
		synchronized (running.state) {
			return running.state.phoneCodes.get(Long.parseLong(userId));
		}
	}

	private static Integer sentSmsOf(String userId) {
		synchronized (running.state) {
			int n = 0;
			for (Map<String, Object> sms : running.state.sentSms)
				if (String.valueOf(sms.get("me")).equals(userId))
					n++;
			return n;
		}
	}
}
