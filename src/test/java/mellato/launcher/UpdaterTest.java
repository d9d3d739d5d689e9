/*
 * Tests Updater in-process against a small HTTP file server on loopback. publishBuild1 writes
 * three files into dist/, records their sizes and hashes in version.json with publish, and starts
 * serve. Each update test then points Updater.update at an app folder under the temporary
 * directory. Other tests parse hand-built manifests or call changedFiles directly. The static
 * helpers are shared with LauncherIT, and stopServer shuts down whatever server a test left in the
 * field.
 */
package mellato.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

    @TempDir
    Path dir;
    /**
     * A test that stops the server itself sets this to null, so that stopServer skips it.
     */
    private HttpServer server;

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the files under root on 127.0.0.1 and a free port. */
    static HttpServer serve(Path root) throws IOException {
        // Port 0 lets the system pick a free port; url and LauncherIT read the chosen port back
        // through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under root without its leading slash, so
            // /client/client.jar maps to root/client/client.jar.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(file);
            // A length of -1 sends the 404 with no body. For a found file, the exact size tells
            // the client where the body ends.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
            if (found) {
                Files.copy(file, exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Writes root/version.json for the given files, which are already under root. */
    static void publish(Path root, String buildId, String... paths) throws IOException {
        // The JSON is built by hand, with buildId and paths inserted without escaping.
        StringBuilder json = new StringBuilder("{\"buildId\": \"" + buildId + "\", \"files\": [");
        for (String path : paths) {
            Path file = root.resolve(path);
            // The first path gets no leading comma. Each entry records the file's size and
            // Updater.sha256 hash at the moment of the call, so later rewrites of that file leave
            // the manifest unchanged.
            json.append(path.equals(paths[0]) ? "" : ", ").append("{\"path\": \"").append(path)
                    .append("\", \"size\": ").append(Files.size(file))
                    .append(", \"sha256\": \"").append(Updater.sha256(file)).append("\"}");
        }
        write(root, Updater.MANIFEST, json.append("]}").toString());
    }

    static void write(Path root, String path, String text) throws IOException {
        Path file = root.resolve(path);
        // Creating parent folders first lets nested paths such as client/lib/data.txt be written
        // into an empty root.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(UTF_8));
    }

    static String read(Path root, String path) throws IOException {
        return new String(Files.readAllBytes(root.resolve(path)), UTF_8);
    }

    private Path publishBuild1() throws IOException {
        Path dist = dir.resolve("dist");
        write(dist, "client/client.jar", "client-1");
        write(dist, "client/lib/data.txt", "data");
        write(dist, Updater.LAUNCHER_JAR, "launcher-2");
        publish(dist, "B1", "client/client.jar", "client/lib/data.txt", Updater.LAUNCHER_JAR);
        server = serve(dist);
        return dist;
    }

    @Test
    void updateInstallsTheBuildRemovesStaleJarsThenIsUpToDate() throws IOException {
        Path dist = publishBuild1();
        Path app = dir.resolve("app");
        // A jar under client/ that the manifest does not list; the update is expected to delete
        // it.
        write(app, "client/old.jar", "stale");
        write(app, Updater.LAUNCHER_JAR, "launcher-1");

        Updater.Result result = Updater.update(app, url(server), false);
        assertTrue(result.ok, result.message);
        assertEquals("Updated build unknown -> B1: [client/client.jar, client/lib/data.txt, "
                + Updater.LAUNCHER_JAR + "]", result.message);
        assertEquals("client-1", read(app, "client/client.jar"));
        assertEquals("data", read(app, "client/lib/data.txt"));
        assertEquals("launcher-2", read(app, Updater.LAUNCHER_JAR));
        assertFalse(Files.exists(app.resolve("client/old.jar")));
        // The installed manifest is a verbatim copy of the served one, and the second update below
        // compares against it.
        assertEquals(read(dist, Updater.MANIFEST), read(app, "client/version.json"));

        result = Updater.update(app, url(server), false);
        assertTrue(result.ok);
        assertEquals("Client is up to date (build B1)", result.message);
        assertEquals(Collections.emptyList(), result.changed);
    }

    @Test
    void failedUpdateKeepsTheInstalledBuild() throws IOException {
        Path dist = publishBuild1();
        Path app = dir.resolve("app");
        assertTrue(Updater.update(app, url(server), false).ok);

        write(dist, "client/client.jar", "client-2");
        // B2 drops the launcher entry and records the hash of client-2.
        publish(dist, "B2", "client/client.jar", "client/lib/data.txt");
        write(dist, "client/client.jar", "client-X"); // same size, other SHA-256
        // The download matches the listed size but not the listed hash, so B1 must stay installed
        // with no staging folder left behind.
        Updater.Result result = Updater.update(app, url(server), false);
        assertFalse(result.ok);
        assertTrue(result.message.startsWith("Update to build B2 failed ("), result.message);
        assertTrue(result.message.endsWith("starting with build B1"), result.message);
        assertEquals("client-1", read(app, "client/client.jar"));
        assertTrue(read(app, "client/version.json").contains("\"B1\""));
        assertFalse(Files.exists(app.resolve("client/.staging")));

        // With nothing listening, the manifest request itself fails, which is reported as a failed
        // check rather than a failed update.
        server.stop(0);
        result = Updater.update(app, url(server), false);
        assertFalse(result.ok);
        assertTrue(result.message.startsWith("Update check failed ("), result.message);
        server = null;

        // Plain HTTP is refused for any host but this machine.
        result = Updater.update(app, "http://game.example.org/", false);
        // No request is needed for this refusal, because plain HTTP is allowed only to loopback
        // hosts.
        assertTrue(result.message.contains("refusing plain HTTP to game.example.org"), result.message);
    }

    @Test
    void dryRunDownloadsAndVerifiesButSwapsNothing() throws IOException {
        publishBuild1();
        Path app = dir.resolve("app");

        Updater.Result result = Updater.update(app, url(server), true);
        assertTrue(result.ok, result.message);
        // 22 bytes is the sum of the three published files: client-1 has 8 bytes, data 4 and
        // launcher-2 10.
        assertEquals("Dry run: build unknown -> B1, 3 file(s) (22 bytes) downloaded and verified,"
                + " nothing swapped: " + result.changed, result.message);
        assertEquals(3, result.changed.size());
        assertFalse(Files.exists(app.resolve("client/client.jar")));
        assertFalse(Files.exists(app.resolve(Updater.LAUNCHER_JAR)));
        assertFalse(Files.exists(app.resolve("client/version.json")));
        assertFalse(Files.exists(app.resolve("client/.staging")));
    }

    @Test
    void manifestRefusesUnsafeDuplicateAndMalformedEntries() {
        // Sixty-four hex digits make a well-formed hash, so each case below fails only on its one
        // bad field. substring(1) leaves 63 digits, and replacing a with g brings in a non-hex
        // character.
        String sha = String.join("", Collections.nCopies(4, "0123456789abcdef"));
        // The refused paths cover parent steps, a folder other than client/, the bare client
        // folder, a dot-prefixed name, a case variant of version.json, and two paths that differ
        // only in case. Sizes must be non-negative JSON integers.
        for (String files : Arrays.asList(
                entry("../evil.jar", "1", sha),
                entry("client/../evil.jar", "1", sha),
                entry("server/x.jar", "1", sha),
                entry("client", "1", sha),
                entry("client/.hidden", "1", sha),
                entry("client/Version.JSON", "1", sha),
                entry("client/a.jar", "1", sha) + ", " + entry("client/A.jar", "1", sha),
                entry("client/a.jar", "-1", sha),
                entry("client/a.jar", "1.5", sha),
                entry("client/a.jar", "\"1\"", sha),
                entry("client/a.jar", "1", sha.substring(1)),
                entry("client/a.jar", "1", sha.replace('a', 'g')))) {
            String json = "{\"buildId\": \"B\", \"files\": [" + files + "]}";
            assertThrows(IOException.class, () -> Updater.Manifest.parse(json), json);
        }
        // Also refused: a top-level array, a missing or empty buildId, files given as an object,
        // and text after the closing brace.
        for (String json : Arrays.asList("[]", "{\"files\": []}", "{\"buildId\": \"\", \"files\": []}",
                "{\"buildId\": \"B\", \"files\": {}}", "{\"buildId\": \"B\", \"files\": []} x")) {
            assertThrows(IOException.class, () -> Updater.Manifest.parse(json), json);
        }
    }

    private static String entry(String path, String size, String sha) {
        return "{\"path\": \"" + path + "\", \"size\": " + size + ", \"sha256\": \"" + sha + "\"}";
    }

    @Test
    void onlyANewBuildIdChecksTheHashOfFilesOfTheRightSize() throws IOException {
        Path app = dir.resolve("app");
        write(app, "client/client.jar", "client-1");
        write(app, Updater.LAUNCHER_JAR + ".new", "launcher-2");
        write(app, Updater.LAUNCHER_JAR, "launcher-1");
        // The launcher is hashed under its .new name. Renaming the path in the JSON then makes the
        // manifest list the launcher jar with launcher-2's size and hash, which only the .new file
        // holds.
        publish(app, "B1", "client/client.jar", Updater.LAUNCHER_JAR + ".new");
        String json = read(app, Updater.MANIFEST).replace(".jar.new", ".jar");
        Updater.Manifest b1 = Updater.Manifest.parse(json);
        Updater.Manifest b2 = Updater.Manifest.parse(json.replace("B1", "B2"));
        // client-X has the same 8 bytes as client-1 but different content. With an unchanged build
        // id, only sizes are compared, so the b1-to-b1 check finds nothing.
        write(app, "client/client.jar", "client-X");

        // The launcher waiting as .new counts as installed in either case.
        assertEquals(0, Updater.changedFiles(b1, b1, app).size());
        // A new build id rechecks hashes, so client.jar alone is reported.
        assertEquals(Collections.singletonList(b2.files.get(0)),
                Updater.changedFiles(b2, b1, app));
        // A null installed manifest is expected to give the same result as a new build id:
        // client.jar alone.
        assertEquals(Collections.singletonList(b1.files.get(0)),
                Updater.changedFiles(b1, null, app));
    }
}
