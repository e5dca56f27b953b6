/*
 * Stand-in support, not part of the app: starts an HTTPS server on this machine for one of the
 * outside services that the app calls by name. The JVM finds the name in stubs/hosts
 * (-Djdk.net.hosts.file) and trusts the certificate in stubs/standins.p12, which names both hosts
 * (-Djavax.net.ssl.trustStore); surefire's argLine and the README's commands set both.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a TLS context from the keys in stubs/standins.p12 and serves one handler path on port 443
 * of the host's address; respond sends the body length before writing the body.
 */
public final class StandInServer {
	private static final char[] PASSWORD = "standins".toCharArray();

	private StandInServer() {
	}

	/** Serves the handler at path on port 443 of the address that host resolves to. */
	public static HttpsServer start(String host, String path, HttpHandler handler) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standins.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(path, handler);
		server.start();
		return server;
	}

	public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
