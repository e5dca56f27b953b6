/*
 * Stand-in for the sign-in service at https://partners.example/services/auth_services.asmx, not the
 * service itself: written from LoginActivity's side of the SOAP 1.2 AuthenticateUser exchange. It
 * reads the posted envelope (secretKey, username, password) and looks the user up in stubs/users.txt.
 * A known user with the right password gets an AuthenticateUserResponse carrying the user's record;
 * an unknown user or a wrong password gets the same answer with no record; a body that can't be read
 * gets a SOAP fault with status 500.
 * Run alone from the project root (as root, for port 443):
 *   mvn -q test-compile && java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes stubs.SignInService
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class SignInService implements HttpHandler {
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>%s</soap12:Body></soap12:Envelope>";
	private static final String[] RECORD = { "EUDID", "Title", "FirstName", "LastName", "Email" };

	private static HttpsServer server;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Sign-in stand-in serving https://partners.example/services/auth_services.asmx");
	}

	public static synchronized void start() throws Exception {
		if (server == null) {
			server = StandInServer.start("partners.example", "/services/auth_services.asmx", new SignInService());
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String username;
		String password;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			username = field(request, "username");
			password = field(request, "password");
			field(request, "secretKey");
		} catch (Exception e) {
			String fault = "<soap12:Fault><soap12:Code><soap12:Value>soap12:Sender</soap12:Value></soap12:Code>"
					+ "<soap12:Reason><soap12:Text xml:lang=\"en\">The AuthenticateUser request could not be read.</soap12:Text></soap12:Reason></soap12:Fault>";
			reply(exchange, 500, fault);
			return;
		}

		StringBuilder record = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("stubs/users.txt"), StandardCharsets.UTF_8)) {
			String[] user = line.split("\t");
			if (user.length == 2 + RECORD.length && user[0].equals(username) && user[1].equals(password)) {
				for (int i = 0; i < RECORD.length; i++) {
					record.append('<').append(RECORD[i]).append('>').append(escape(user[2 + i])).append("</").append(RECORD[i]).append('>');
				}
			}
		}
		reply(exchange, 200, "<AuthenticateUserResponse xmlns=\"http://www.melvimex.org/webservices/Esc_Services\">"
				+ "<AuthenticateUserResult>" + record + "</AuthenticateUserResult></AuthenticateUserResponse>");
	}

	private static String field(Document request, String name) {
		NodeList nodes = request.getElementsByTagNameNS("*", name);
		if (nodes.getLength() == 0) {
			throw new IllegalArgumentException("No " + name + " in the request");
		}
		return nodes.item(0).getTextContent();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		StandInServer.respond(exchange, status, "application/soap+xml; charset=utf-8",
				String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8));
	}
}
