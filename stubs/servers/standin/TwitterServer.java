// Stand-in for Twitter's API servers, which cannot be had here: a small HTTPS server on loopback
// (twitter4j sends xAuth logins over HTTPS only) that answers the calls the game makes through
// twitter4j, for the accounts in twitter-accounts.txt beside it. twitter4j is pointed at it by its
// own settings (twitter4j.restBaseURL, twitter4j.oauth.accessTokenURL); it serves the build's
// self-signed certificate, target/standin.jks, which the JVM trusts by javax.net.ssl.trustStore.
// Of the OAuth header it reads only the token.
// Run, after mvn test-compile: java -cp target/test-classes standin.TwitterServer [port]
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Request threads write tokens and statuses while others read them, hence the concurrent and
 * synchronized collections; accounts is filled once in the constructor, before the server starts,
 * and is only read afterwards.
 */
public final class TwitterServer
{
	public static final int PORT = 8765;

	/** One HTTP request as a stand-in sees it; the answer is its status, content type and body. */
	public interface Route
	{
		Object[] answer(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) throws Exception;
	}

	/**
	 * Captures the token from an Authorization header such as OAuth oauth_consumer_key="k",
	 * oauth_token="12-ab", oauth_signature="s", giving 12-ab; the other parameters and the
	 * signature are never checked.
	 */
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	/**
	 * Keyed by screen name; each value is the whole line split into id, screen name and password.
	 */
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	/**
	 * Issued token to account; a token stays valid for as long as the server runs.
	 */
	private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
	private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	private final SecureRandom random = new SecureRandom();

	private TwitterServer(int port, Path accountsFile, Path keystore) throws Exception
	{
		for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8))
		{
			// A line "12 alice secret" gives three fields and is kept; blank lines and lines with
			// any other field count are skipped, and a repeated screen name keeps its last line.
			String[] account = line.trim().split("\\s+");
			if (account.length == 3 && !line.startsWith("#"))
			{
				accounts.put(account[1], account);
			}
		}
		// The accept loop runs on its own daemon thread, so the constructor returns at once while
		// the server keeps serving.
		https(port, keystore, this::answer);
	}

	public static TwitterServer start(int port, Path accountsFile, Path keystore) throws Exception
	{
		return new TwitterServer(port, accountsFile, keystore);
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port, Paths.get("stubs/servers/standin/twitter-accounts.txt"), Paths.get("target/standin.jks"));
		System.out.println("Twitter stand-in listening on https://127.0.0.1:" + port);
		// Joining its own thread never returns; this keeps the JVM alive, since the accepting
		// thread is a daemon.
		Thread.currentThread().join();
	}

	/** The statuses posted so far, oldest first. */
	public List<String> statuses()
	{
		// A copy, so the caller's list does not change as later posts arrive.
		return new ArrayList<String>(statuses);
	}

	private Object[] answer(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body)
	{
		// The body is read as a form whatever its content type; an empty body gives an empty map.
		Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
		if (path.equals("/oauth/access_token"))
		{
			String[] account = accounts.get(form.get("x_auth_username"));
			// A GET, an unknown name and a wrong password all get the same 401.
			if (!method.equals("POST") || account == null || !account[2].equals(form.get("x_auth_password")))
			{
				return new Object[] { 401, "text/plain", "Invalid user name or password" };
			}
			// The token is the user id plus random hex, such as 12-3f9c0a; the secret returned
			// with it is random too and is never checked later.
			String token = account[0] + "-" + Long.toHexString(random.nextLong());
			tokens.put(token, account);
			return new Object[] { 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + Long.toHexString(random.nextLong())
					+ "&user_id=" + account[0] + "&screen_name=" + account[1] };
		}
		Matcher token = TOKEN.matcher(headers.getOrDefault("authorization", ""));
		// OAuth header values are percent-encoded, so the token is decoded before lookup; a
		// missing header becomes "", which does not match and leaves user null.
		String[] user = token.find() ? tokens.get(URLDecoder.decode(token.group(1), StandardCharsets.UTF_8)) : null;
		if (user == null)
		{
			return new Object[] { 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}" };
		}
		if (path.equals("/1.1/account/verify_credentials.json"))
		{
			return new Object[] { 200, "application/json", userJson(user) };
		}
		if (path.equals("/1.1/statuses/update.json") && method.equals("POST"))
		{
			String text = form.getOrDefault("status", "");
			statuses.add(text);
			// The id is the count after adding, so the first status gets id 1, the second id 2.
			long id = statuses.size();
			return new Object[] { 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + quote(text)
					+ ",\"created_at\":\"Thu Dec 17 08:00:00 +0000 2026\",\"user\":" + userJson(user) + "}" };
		}
		// Anything else, including a GET to statuses/update.json, gets the 404.
		return new Object[] { 404, "application/json", "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}" };
	}

	/** Form fields, or a query string's, decoded. */
	public static Map<String, String> form(String encoded)
	{
		Map<String, String> form = new HashMap<String, String>();
		// A null query gives an empty map; pairs with no '=' or an empty name are dropped, and a
		// repeated name keeps its last value.
		for (String pair : encoded == null ? new String[0] : encoded.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String userJson(String[] account)
	{
		// The id goes in unquoted, so it must be numeric for the reply to be valid JSON.
		return "{\"id\":" + account[0] + ",\"id_str\":\"" + account[0] + "\",\"screen_name\":" + quote(account[1])
				+ ",\"name\":" + quote(account[1]) + "}";
	}

	private static String quote(String text)
	{
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return quoted.append('"').toString();
	}

	/**
	 * An HTTPS server on loopback that serves the certificate in keystore (password "standin"),
	 * one request a connection, each on its own thread.
	 */
	public static ServerSocket https(int port, Path keystore, Route route) throws Exception
	{
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(keystore), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		// Trust managers and randomness are left null, so the defaults apply; the socket binds to
		// loopback only, with a backlog of 50.
		ServerSocket server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accepting = new Thread(() -> {
			// Once the socket is closed, accept throws IOException and the loop ends on its next
			// check.
			while (!server.isClosed())
			{
				try
				{
					Socket socket = server.accept();
					new Thread(() -> exchange(socket, route)).start();
				}
				catch (IOException closed)
				{
				}
			}
		}, "stand-in server " + port);
		accepting.setDaemon(true);
		accepting.start();
		return server;
	}

	private static void exchange(Socket socket, Route route)
	{
		try (Socket connection = socket)
		{
			InputStream in = new BufferedInputStream(connection.getInputStream());
			// A request line "POST /oauth/access_token HTTP/1.1" gives method, target and version.
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String header = line(in); !header.isEmpty(); header = line(in))
			{
				int colon = header.indexOf(':');
				// Names are lowercased, so every lookup uses lowercase; a header line without a
				// colon throws here and the connection closes with no reply.
				headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
			}
			byte[] body;
			if (headers.containsKey("content-length"))
			{
				// Content-Length wins over chunked encoding when both are sent.
				body = in.readNBytes(Integer.parseInt(headers.get("content-length")));
			}
			else if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding")))
			{
				ByteArrayOutputStream chunks = new ByteArrayOutputStream();
				int size;
				// Each size line is hex with any extension after ';' dropped; a size of 0 ends the
				// body, and the line read after each chunk consumes its trailing CRLF.
				while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0)
				{
					chunks.write(in.readNBytes(size));
					line(in);
				}
				body = chunks.toByteArray();
			}
			else
			{
				body = new byte[0];
			}
			URI uri = URI.create(request[1]);
			// getPath decodes the path, while the raw query goes to form, which decodes each name
			// and value once.
			Object[] answer = route.answer(request[0], uri.getPath(), form(uri.getRawQuery()), headers, body);
			byte[] reply = answer[2].toString().getBytes(StandardCharsets.UTF_8);
			OutputStream out = connection.getOutputStream();
			// The reason phrase is only OK or Error; Connection: close matches serving one request
			// per connection.
			out.write(("HTTP/1.1 " + answer[0] + (answer[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + answer[1]
					+ "; charset=utf-8\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply);
			out.flush();
		}
		catch (Exception e)
		{
			// Any failure, including one thrown by the route, is printed, and the socket is closed
			// by the try block.
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads one byte at a time up to LF, dropping CR; end of stream before LF throws.
		// ISO-8859-1 maps each byte to one character.
		for (int b = in.read(); b != '\n'; b = in.read())
		{
			if (b < 0)
			{
				throw new IOException("connection closed mid-request");
			}
			if (b != '\r')
			{
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
