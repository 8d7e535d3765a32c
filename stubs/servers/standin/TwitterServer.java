// Stand-in for Twitter's API servers, which cannot be had here: a small HTTPS server on loopback
// (twitter4j sends xAuth logins over HTTPS only) that answers the calls the game makes through
// twitter4j, for the accounts in twitter-accounts.txt beside it. twitter4j is pointed at it by its
// own settings (twitter4j.restBaseURL, twitter4j.oauth.accessTokenURL); it serves the build's
// self-signed certificate, target/standin.jks, which the JVM trusts by javax.net.ssl.trustStore.
// Of the OAuth header it reads only the token.
// Run, after mvn test-compile: java -cp target/test-classes standin.TwitterServer [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

public final class TwitterServer
{
	public static final int PORT = 8765;

	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	private final HttpsServer server;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
	private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	private final SecureRandom random = new SecureRandom();

	private TwitterServer(int port, Path accountsFile, Path keystore) throws Exception
	{
		for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8))
		{
			String[] account = line.trim().split("\\s+");
			if (account.length == 3 && !line.startsWith("#"))
			{
				accounts.put(account[1], account);
			}
		}
		server = https(port, keystore);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/account/verify_credentials.json", exchange -> {
			String[] user = user(exchange);
			if (user != null)
			{
				reply(exchange, 200, "application/json", userJson(user));
			}
		});
		server.createContext("/1.1/statuses/update.json", exchange -> {
			String[] user = user(exchange);
			if (user != null)
			{
				String text = form(exchange).getOrDefault("status", "");
				statuses.add(text);
				long id = statuses.size();
				reply(exchange, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + quote(text)
						+ ",\"created_at\":\"Thu Dec 17 08:00:00 +0000 2026\",\"user\":" + userJson(user) + "}");
			}
		});
		server.start();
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
	}

	/** An HTTPS server on loopback that serves the certificate in keystore (password "standin"). */
	public static HttpsServer https(int port, Path keystore) throws Exception
	{
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(keystore), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		return server;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The statuses posted so far, oldest first. */
	public List<String> statuses()
	{
		return new ArrayList<String>(statuses);
	}

	private void accessToken(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = form(exchange);
		String[] account = accounts.get(form.get("x_auth_username"));
		if (!"POST".equals(exchange.getRequestMethod()) || account == null || !account[2].equals(form.get("x_auth_password")))
		{
			reply(exchange, 401, "text/plain", "Invalid user name or password");
			return;
		}
		String token = account[0] + "-" + Long.toHexString(random.nextLong());
		String secret = Long.toHexString(random.nextLong());
		tokens.put(token, account);
		reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id="
				+ account[0] + "&screen_name=" + account[1]);
	}

	/** The account of the request's OAuth token, or null after answering 401. */
	private String[] user(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher token = TOKEN.matcher(authorization == null ? "" : authorization);
		String[] account = token.find() ? tokens.get(URLDecoder.decode(token.group(1), StandardCharsets.UTF_8)) : null;
		if (account == null)
		{
			reply(exchange, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
		}
		return account;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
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
		return "{\"id\":" + account[0] + ",\"id_str\":\"" + account[0] + "\",\"screen_name\":" + quote(account[1])
				+ ",\"name\":" + quote(account[1]) + "}";
	}

	private static String quote(String text)
	{
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\')
			{
				quoted.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				quoted.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
