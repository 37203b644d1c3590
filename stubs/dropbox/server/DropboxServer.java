/*
 * Stand-in for Dropbox's API servers, for the tests: an HttpRequestor that answers the SDK's routes
 * in process, in Dropbox's JSON, from a local folder.
 */
package dropbox.server;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.util.ProgressOutputStream;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DropboxServer extends HttpRequestor {

	// entries per list_folder page: few, so that clients follow the cursor
	private static final int PAGE = 2;

	private final File root;
	private final String token;

	public DropboxServer(File root, String token) {
		this.root = root;
		this.token = token;
	}

	@Override
	public Response doGet(String url, Iterable<Header> headers) throws IOException {
		throw new IOException(url);
	}

	@Override
	public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
		throw new IOException(url);
	}

	@Override
	public Uploader startPost(final String url, final Iterable<Header> headers) {
		return new Uploader() {
			private final ByteArrayOutputStream body = new ByteArrayOutputStream();
			private volatile boolean aborted;

			@Override
			public OutputStream getBody() {
				return new ProgressOutputStream(body, progressListener);
			}

			@Override
			public void close() {
			}

			@Override
			public void abort() {
				aborted = true;
			}

			@Override
			public Response finish() throws IOException {
				if (aborted)
					throw new IOException("upload aborted");
				return answer(url.substring(url.indexOf("/2/") + 3), headers, body.toByteArray());
			}
		};
	}

	private Response answer(String route, Iterable<Header> headers, byte[] body) throws IOException {
		Map<String, String> args = new HashMap<String, String>();
		for (Header header : headers)
			args.put(header.getKey(), header.getValue());
		if (!("Bearer " + token).equals(args.get("Authorization")))
			return response(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
		String arg = args.get("Dropbox-API-Arg");
		JsonParser parser = new JsonFactory().createParser(arg != null ? arg.getBytes("UTF-8") : body);
		while (parser.nextToken() != null)
			if (parser.getCurrentToken() == JsonToken.VALUE_STRING)
				args.put(parser.getCurrentName(), parser.getText());
		String path = args.containsKey("from_path") ? args.get("from_path") : args.get("path");
		File file = new File(root, path == null ? "" : path);

		if (route.equals("files/upload")) {
			Files.write(file.toPath(), body);
			return response(200, metadata(path));
		}
		if (route.equals("files/create_folder_v2") && !file.mkdirs())
			return error("path", "conflict");
		if (route.startsWith("files/list_folder")) {
			String[] cursor = args.containsKey("cursor") ? args.get("cursor").split(":", 2) : new String[] { "0", path };
			int offset = Integer.parseInt(cursor[0]);
			String[] names = new File(root, cursor[1]).list();
			if (names == null)
				return error("path", file.exists() ? "not_folder" : "not_found");
			Arrays.sort(names);
			StringBuilder entries = new StringBuilder();
			for (int i = offset; i < names.length && i < offset + PAGE; i++)
				entries.append(i > offset ? "," : "").append(metadata(cursor[1] + "/" + names[i]));
			int next = offset + PAGE;
			return response(200, "{\"entries\":[" + entries + "],\"cursor\":" + quote(next + ":" + cursor[1]) + ",\"has_more\":" + (next < names.length) + "}");
		}
		if (!file.exists())
			return error(route.equals("files/delete_v2") ? "path_lookup" : args.containsKey("from_path") ? "from_lookup" : "path", "not_found");
		String metadata = metadata(path);
		if (route.equals("files/get_metadata"))
			return response(200, metadata);
		if (route.equals("files/download"))
			return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())),
					Collections.singletonMap("dropbox-api-result", Collections.singletonList(metadata)));
		if (route.equals("files/delete_v2")) {
			delete(file);
		} else if (route.equals("files/copy_v2") || route.equals("files/move_v2")) {
			path = args.get("to_path");
			// Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when the
			// target exists, so the client sees an IOException here, whereas Dropbox answers an
			// existing target with a 409 to/conflict error.
			copy(file, new File(root, path));
			metadata = metadata(path);
			if (route.equals("files/move_v2"))
				delete(file);
		} else if (!route.equals("files/create_folder_v2")) {
			return response(400, "Unknown API function: " + route);
		}
		return response(200, "{\"metadata\":" + metadata + "}");
	}

	private String metadata(String path) {
		File file = new File(root, path);
		String common = "\"name\":" + quote(file.getName()) + ",\"id\":" + quote("id:" + path) + ",\"path_display\":" + quote(path);
		if (file.isDirectory())
			return "{\".tag\":\"folder\"," + common + "}";
		String time = quote(Instant.ofEpochSecond(file.lastModified() / 1000).toString());
		return "{\".tag\":\"file\"," + common + ",\"client_modified\":" + time + ",\"server_modified\":" + time
				+ ",\"rev\":\"" + String.format("%016x", file.lastModified()) + "\",\"size\":" + file.length() + "}";
	}

	private static String quote(String text) {
		return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(text)) + "\"";
	}

	private static Response error(String tag, String reason) throws IOException {
		return response(409, "{\"error_summary\":\"" + tag + "/" + reason + "/\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"" + reason + "\"}}}");
	}

	private static Response response(int status, String body) throws IOException {
		return new Response(status, new ByteArrayInputStream(body.getBytes("UTF-8")), Collections.<String, List<String>>emptyMap());
	}

	private static void copy(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath());
		String[] names = from.list();
		for (int i = 0; names != null && i < names.length; i++)
			copy(new File(from, names[i]), new File(to, names[i]));
	}

	private static void delete(File file) {
		String[] names = file.list();
		for (int i = 0; names != null && i < names.length; i++)
			delete(new File(file, names[i]));
		file.delete();
	}
}
