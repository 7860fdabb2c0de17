/*
 * Stand-in server for the hosts this machine can't reach: the Graph and REST API behind the
 * Facebook stand-in, tinyurl's api-create.php and the feedback page. It signs in one user, keeps
 * what it is sent in memory for a run or a test to read back, and prints a line a request. It
 * listens on port 80; stubs/hosts points the names at this machine.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StandInServer {
	public final String mUid = "1001";
	public final String mName;
	/** token to uid */
	public final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
	/** each kept with its fields; a photo's file part is under "photo", as ISO-8859-1 text */
	public final List<Map<String, String>> mPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> mPhotos = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> mFeedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** short address to long address */
	public final Map<String, String> mShortUrls = new ConcurrentHashMap<String, String>();
	/** when set, a photo upload waits for it, 2 s at the most, before it is kept */
	public volatile CountDownLatch mHoldPhotos;
	private final HttpServer mServer;

	public StandInServer(String name) throws IOException {
		mName = name;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Issues a token for the one user, as the sign-in does. */
	public String signIn() {
		String token = "T" + System.nanoTime();
		mTokens.put(token, mUid);
		return token;
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> p = params(exchange);
		String path = exchange.getRequestURI().getPath();
		System.out.println("stand-in server: " + exchange.getRequestMethod() + " "
				+ exchange.getRequestHeaders().getFirst("Host") + path + " " + p.keySet());
		String uid = (p.get("access_token") == null) ? null : mTokens.get(p.get("access_token"));
		String method = path.equals("/restserver.php") ? p.get("method") : path;
		Map<String, Object> json = new HashMap<String, Object>();
		String body = null;
		int status = 200;
		if (method == null) {
			status = 404;
		} else if (method.equals("/oauth/access_token") && p.get("client_id") != null) {
			// Any request with a client_id gets a fresh token for the one user; no app secret or
			// code is checked, as Graph API sign-in requires.
			json.put("access_token", signIn());
		} else if (method.equals("/api-create.php")) {
			// Short addresses are numbered in order of creation from the map's size, 1, 2 and so
			// on, rather than tinyurl's own codes.
			body = "http://tinyurl.com/" + (mShortUrls.size() + 1);
			mShortUrls.put(body, p.get("url"));
		} else if (method.equals("/thankyou.php")) {
			if (p.get("email") == null || !p.get("email").contains("@")) {
				status = 400;
			} else {
				mFeedback.add(p);
			}
			body = (status == 200) ? "Thank you" : "Bad request";
		} else if (method.equals("auth.expireSession")) {
			body = String.valueOf(uid != null && mTokens.remove(p.get("access_token")) != null);
		} else if (uid == null) {
			status = 400;
			json.put("error", new JSONObject(Map.of("type", "OAuthException",
					"message", "Invalid OAuth access token.")));
		} else if (method.equals("/me")) {
			// Gives only id and name, fewer fields than the Graph API's /me.
			json.put("id", uid);
			json.put("name", mName);
		} else if (method.equals("/me/feed")) {
			mPosts.add(p);
			json.put("id", uid + "_" + mPosts.size());
		} else if (method.equals("photos.upload") && p.get("photo") != null) {
			try {
				if (mHoldPhotos != null) {
					mHoldPhotos.await(2, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mPhotos.add(p);
			json.put("src", "http://photos.example/" + uid + "_" + mPhotos.size() + ".jpg");
		} else {
			status = 404;
		}
		byte[] out = ((body != null) ? body : new JSONObject(json).toString()).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The query's fields, then the body's: form-encoded or multipart. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new ConcurrentHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			decodeForm(query, p);
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo(buffer);
		String body = buffer.toString(StandardCharsets.ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null) {
			return p;
		} else if (type.startsWith("application/x-www-form-urlencoded")) {
			decodeForm(body, p);
		} else if (type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(boundary)) {
				int split = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				if (split < 0 || name < 0) {
					continue;
				}
				String key = part.substring(name + 6, part.indexOf('"', name + 6));
				String value = part.substring(split + 4, part.length() - 2);
				// text fields back to UTF-8; a file part stays as its bytes
				p.put(key, part.substring(0, split).contains("filename=") ? value
						: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static void decodeForm(String form, Map<String, String> p) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}
