package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the update server: serves the files of a folder on this machine over HTTP on 127.0.0.1.
 * Start: java stubs/update-server/UpdateServer.java <folder> <port>   (the sample app asks port 8089)
 * The app asks, below its setting update_server_url:
 *   app_config/version                       newest app configuration version, a plain number
 *   app_config/android_app_config.tar        that configuration (app_config.json, whose "version" it is, and icons)
 *   events/<event>/<package>/version         newest version of an event package, a plain number
 *   events/<event>/<package>/<package>.tar   that package: <package>/config.json and its files
 * A missing file answers 404.
 */
public class UpdateServer {

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + args[1] + "/");
	}

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
