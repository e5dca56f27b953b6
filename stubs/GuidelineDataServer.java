/*
 * Stand-in for the guideline data server at https://guideline-data.example, not the server itself:
 * it serves the files under stubs/guideline-data at /data/mdguideline/<guideline tag>/<file>,
 * answers 404 for a file it lacks and 403 for a path that leaves that folder.
 * Run alone from the project root (as root, for port 443):
 *   mvn -q test-compile && java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes stubs.GuidelineDataServer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class GuidelineDataServer implements HttpHandler {
	private static final String PREFIX = "/data/mdguideline/";
	private static final Path ROOT = Paths.get("stubs", "guideline-data").toAbsolutePath().normalize();

	private static HttpsServer server;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Guideline data stand-in serving https://guideline-data.example" + PREFIX);
	}

	public static synchronized void start() throws Exception {
		if (server == null) {
			server = StandInServer.start("guideline-data.example", PREFIX, new GuidelineDataServer());
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(PREFIX.length())).normalize();
		if (!file.startsWith(ROOT)) {
			StandInServer.respond(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
		} else if (!Files.isRegularFile(file)) {
			StandInServer.respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.respond(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(file));
		}
	}
}
