/*
 * Stand-in for the servers the page's files come from (the user's device, the knowledge file host
 * files.app.example:16667, the update host, the printer relay): serves the files under a folder by
 * their URL path, with Content-Length, a content type from the extension and
 * Content-Disposition: attachment with the file's name, and answers 404 for what it lacks.
 * A URL that names a folder holding one file (a stored object under its id, such as
 * .../media/<id>/file) gets that file, with the type and name of its own name.
 */
package standins;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class FileServer extends Dispatcher {
    private final File root;

    public FileServer(File root) {
        this.root = root;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            File file = new File(root, java.net.URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
            File[] stored = file.listFiles();
            if (stored != null && stored.length == 1) file = stored[0];
            if (!"GET".equals(request.getMethod()) || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)
                    || !file.isFile()) {
                return new MockResponse().setResponseCode(404);
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) type = "application/octet-stream";
            return new MockResponse()
                    .setHeader("Content-Type", type)
                    .setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                            + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"))
                    .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (Exception failure) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
