/*
 * Stand-in for the forum's server and the sites the app reads: one small HTTP server on localhost that answers
 * XML-RPC at /forum with the forum held by ForumData (loaded from a data file), and serves the files under a
 * folder (stubs/www: RSS feeds, web pages, avatars) to plain GET requests.
 *
 * Start: java -cp target/test-classes:$(cat target/stub-server.classpath) forumserver.ForumServer PORT [DATA] [WWW] [PID]
 * With PID it stops once that process has ended and no request has come for 15 seconds.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path www = Paths.get(args.length > 2 ? args[2] : "stubs/www").toAbsolutePath().normalize();
		ForumData forum = new ForumData(new File(args.length > 1 ? args[1] : "stubs/forum-data.xml"), "http://localhost:" + port);
		XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
		};
		rpc.setErrorLogger(new XmlRpcErrorLogger() {
			@Override
			public void log(String message, Throwable error) {
				if (!(error instanceof XmlRpcException))
					error.printStackTrace();
			}
		});
		rpc.setHandlerMapping(name -> request -> {
			Object[] params = new Object[request.getParameterCount()];
			for (int i = 0; i < params.length; i++)
				params[i] = request.getParameter(i);
			return forum.call(request.getMethodName(), params);
		});
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		long[] lastRequest = {System.currentTimeMillis()};
		server.createContext("/", exchange -> {
			lastRequest[0] = System.currentTimeMillis();
			serveFile(exchange, www);
		});
		server.createContext("/forum", exchange -> {
			lastRequest[0] = System.currentTimeMillis();
			try {
				XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
				config.setEncoding("UTF-8");
				config.setTimeZone(TimeZone.getTimeZone("UTC"));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				synchronized (forum) {
					forum.beginRequest(exchange.getRequestHeaders().getFirst("Cookie"));
					rpc.execute(config, new ServerStreamConnection() {
						public InputStream newInputStream() {
							return exchange.getRequestBody();
						}

						public OutputStream newOutputStream() {
							return out;
						}

						public void close() {
						}
					});
					if (forum.newCookie != null)
						exchange.getResponseHeaders().add("Set-Cookie", forum.newCookie + "; Path=/");
				}
				exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
				send(exchange, 200, out.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
			}
		});
		server.start();
		System.out.println("Stub server on http://localhost:" + port + " (forum at /forum, files from " + www + ")");
		if (args.length > 3) {
			long parent = Long.parseLong(args[3]);
			while (ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false) || System.currentTimeMillis() - lastRequest[0] < 15000)
				Thread.sleep(1000);
			System.exit(0);
		}
	}

	private static void serveFile(HttpExchange exchange, Path www) throws IOException {
		Path file = www.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(www) || !Files.isRegularFile(file)) {
			send(exchange, 404, "Not found".getBytes("UTF-8"));
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".xml") ? "application/xml" : name.endsWith(".html") ? "text/html; charset=UTF-8"
				: name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp3") ? "audio/mpeg"
				: "application/octet-stream";
		exchange.getResponseHeaders().add("Content-Type", type);
		send(exchange, 200, Files.readAllBytes(file));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * For tests and the app's start: starts the server in its own process on the port of metadata.json's forum
	 * module unless something already listens there. It stops after this JVM, once no other has used it for 15
	 * seconds, so each run starts from the data file.
	 */
	public static synchronized void ensureRunning() throws Exception {
		String metadata = new String(Files.readAllBytes(Paths.get("src/main/assets/metadata.json")), "UTF-8");
		Matcher matcher = Pattern.compile("http://localhost:(\\d+)/forum").matcher(metadata);
		if (!matcher.find())
			throw new IllegalStateException("metadata.json names no forum on localhost");
		ensureRunning(Integer.parseInt(matcher.group(1)));
	}

	/** The same on a port of the caller's choice: a test that changes the forum gets one of its own. */
	public static synchronized void ensureRunning(int port) throws Exception {
		if (listening(port))
			return;
		String classPath = "target/test-classes" + File.pathSeparator
				+ new String(Files.readAllBytes(Paths.get("target/stub-server.classpath")), "UTF-8").trim();
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath,
				ForumServer.class.getName(), String.valueOf(port), "stubs/forum-data.xml", "stubs/www",
				String.valueOf(ProcessHandle.current().pid()))
				.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
		for (int i = 0; i < 100 && !listening(port); i++) {
			if (process.waitFor(200, TimeUnit.MILLISECONDS))
				throw new IllegalStateException("The stub server stopped; see target/stub-server.log");
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
