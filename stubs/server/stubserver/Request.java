// Part of the stand-in for the booking web service: one HTTP request as the replacement server
// reads it (path, query, url-encoded or multipart form fields, Basic credentials).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)\"?", Pattern.CASE_INSENSITIVE);

	final String method;
	/** The path's segments, each decoded ("%2F" becomes "/" inside its segment). */
	final List<String> segments = new ArrayList<>();
	final String path;
	final Map<String, List<String>> params = new LinkedHashMap<>();
	private final String authorization;

	Request(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		String rawPath = exchange.getRequestURI().getRawPath();
		for (String segment : rawPath.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
			}
		}
		path = "/" + String.join("/", segments);
		addEncoded(exchange.getRequestURI().getRawQuery());
		authorization = exchange.getRequestHeaders().getFirst("Authorization");
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			Matcher m = BOUNDARY.matcher(type);
			if (m.find()) {
				addMultipart(body, m.group(1));
			}
		} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			addEncoded(new String(body, StandardCharsets.UTF_8));
		}
	}

	private void addEncoded(String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			add(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** Text parts only; each is decoded with the charset its Content-Type names (UTF-8 if none). */
	private void addMultipart(byte[] body, String boundary) {
		// ISO-8859-1 maps each byte to one char, so positions in the text are positions in the bytes
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : text.split(Pattern.quote(delimiter))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			String content = part.substring(headersEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher name = NAME.matcher(headers);
			if (!name.find() || headers.contains("filename=")) {
				continue;
			}
			Matcher charset = CHARSET.matcher(headers);
			Charset cs = charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
			add(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), cs));
		}
	}

	private void add(String name, String value) {
		params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	/** The first value of the field, trimmed, or "" when absent. */
	String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? "" : values.get(0).trim();
	}

	/** {email, password} of a Basic Authorization header, or null. */
	String[] basicCredentials() {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		try {
			String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
