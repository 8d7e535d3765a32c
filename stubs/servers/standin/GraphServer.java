// Stand-in for Facebook's Graph API server, which cannot be had here: a small HTTPS server on
// 127.0.0.1:443 that answers the calls the game makes through the Facebook SDK, for the users in
// graph-users.txt beside it. The SDK asks for https://graph.facebook.com/v2.2/...; the JVM is
// pointed here by a hosts file (jdk.net.hosts.file=stubs/servers/standin/hosts) and trusts the
// build's self-signed certificate (javax.net.ssl.trustStore=target/standin.jks).
// It answers GET me, me/friends and me/permissions, POST me/feed and batches of these, an unknown
// token with an OAuthException (HTTP 400, code 190) and anything else with a Graph error, and logs
// each call.
// Run: as the README says (it needs org.json, which android-all holds).
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphServer
{
	public static final int PORT = 443;

	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	private final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private GraphServer(int port, Path usersFile, Path keystore) throws Exception
	{
		for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8))
		{
			String[] user = line.split("\\|", -1);
			if (user.length == 7 && !line.startsWith("#"))
			{
				users.put(user[0], user);
				tokens.put(user[1], user);
			}
		}
		TwitterServer.https(port, keystore, this::handle);
	}

	public static GraphServer start(int port, Path usersFile, Path keystore) throws Exception
	{
		return new GraphServer(port, usersFile, keystore);
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port, Paths.get("stubs/servers/standin/graph-users.txt"), Paths.get("target/standin.jks"));
		System.out.println("Graph stand-in listening on https://127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	/** The posts made to me/feed so far, oldest first, each with the poster's id under "from". */
	public List<Map<String, String>> posts()
	{
		return new ArrayList<Map<String, String>>(posts);
	}

	private Object[] handle(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) throws IOException
	{
		if ("gzip".equals(headers.get("content-encoding")) && body.length > 0)
		{
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		Map<String, String> params = new HashMap<String, String>(query);
		params.putAll(TwitterServer.form(new String(body, StandardCharsets.UTF_8)));
		System.err.println("Graph stand-in: " + method + " " + path + " " + params.keySet());
		Object[] answer;
		try
		{
			answer = path.matches("/(v\\d+\\.\\d+/?)?") && params.containsKey("batch")
					? batch(new JSONArray(params.get("batch")), params.get("access_token"))
					: answer(method, path, params);
		}
		catch (JSONException e)
		{
			answer = error(100, "GraphMethodException", "Malformed batch: " + e.getMessage());
		}
		return new Object[] { answer[0], "text/javascript", answer[1] };
	}

	/** Each part of a batch answered as the Graph API does: its code and its body as a string. */
	private Object[] batch(JSONArray parts, String accessToken) throws JSONException
	{
		JSONArray answers = new JSONArray();
		for (int i = 0; i < parts.length(); i++)
		{
			JSONObject part = parts.getJSONObject(i);
			String url = part.getString("relative_url");
			int question = url.indexOf('?');
			Map<String, String> params = TwitterServer.form(question < 0 ? "" : url.substring(question + 1));
			params.putAll(TwitterServer.form(part.optString("body", "")));
			if (!params.containsKey("access_token") && accessToken != null)
			{
				params.put("access_token", accessToken);
			}
			String path = "/" + (question < 0 ? url : url.substring(0, question)).replaceFirst("^/", "");
			Object[] answer = answer(part.optString("method", "GET"), path, params);
			answers.put(new JSONObject().put("code", answer[0]).put("body", answer[1].toString()));
		}
		return new Object[] { 200, answers };
	}

	private Object[] answer(String method, String path, Map<String, String> params)
	{
		String[] user = tokens.get(params.get("access_token"));
		if (user == null)
		{
			return error(190, "OAuthException", "Invalid OAuth access token.");
		}
		String call = method + " " + path.replaceFirst("^/v\\d+\\.\\d+", "").replaceFirst("/$", "");
		try
		{
			if (call.equals("GET /me"))
			{
				return new Object[] { 200, userJson(user) };
			}
			if (call.equals("GET /me/friends"))
			{
				JSONArray friends = new JSONArray();
				for (String id : user[5].split(","))
				{
					if (users.containsKey(id))
					{
						friends.put(userJson(users.get(id)));
					}
				}
				return new Object[] { 200, new JSONObject().put("data", friends) };
			}
			if (call.equals("GET /me/permissions"))
			{
				JSONArray permissions = new JSONArray();
				for (String permission : user[6].split(","))
				{
					if (!permission.isEmpty())
					{
						permissions.put(new JSONObject().put("permission", permission).put("status", "granted"));
					}
				}
				return new Object[] { 200, new JSONObject().put("data", permissions) };
			}
			if (call.equals("POST /me/feed"))
			{
				Map<String, String> post = new HashMap<String, String>(params);
				post.remove("access_token");
				post.put("from", user[0]);
				posts.add(post);
				return new Object[] { 200, new JSONObject().put("id", user[0] + "_" + posts.size()) };
			}
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		return error(100, "GraphMethodException", "Unsupported " + call + " request.");
	}

	private static JSONObject userJson(String[] user)
	{
		try
		{
			return new JSONObject().put("id", user[0]).put("first_name", user[2]).put("name", user[3]).put("pic_square", user[4]);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Object[] error(int code, String type, String message)
	{
		try
		{
			return new Object[] { 400, new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code)) };
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
