/*
 * Runs one client update pass: it fetches a JSON manifest of relative paths with sizes and SHA-256
 * hashes, validates it, and works out which files on disk differ. Those files are downloaded into
 * a staging directory and verified, then moved into place one by one. The local manifest copy is
 * rewritten only after every move, so a recorded buildId means every listed file was installed. On
 * Windows, a launcher jar that cannot be replaced is parked beside the live one, and a shutdown
 * hook starts a script that swaps it in after exit. A built-in JSON reader and a command-line
 * entry point for tests and diagnostics complete the file.
 */
package mellato.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Staged and verified client update.
 *
 * Files listed in the downloaded manifest are fetched into client/.staging,
 * checked against their size and SHA-256, and only then atomically renamed
 * into their final location. client/version.json is written last. Any
 * failure is reported in the returned Result instead of being thrown.
 */
final class Updater {

    /**
     * Name of the manifest both on the server (appended to the base URL) and inside client/ on
     * disk.
     */
    static final String MANIFEST = "version.json";
    /**
     * The one manifest path allowed outside client/; it is also the only entry that may fall back
     * to a deferred swap.
     */
    static final String LAUNCHER_JAR = "mellato-launcher.jar";
    static final String CLIENT_DIR = "client";

    private Updater() { }

    /**
     * One manifest file: a slash-separated path relative to the app directory, its exact byte size
     * and its hash.
     */
    static final class Entry {
        final String path;
        final long size;
        final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            // Stored in lower case because hex() produces lower-case digits, so a manifest with
            // "AB…" still compares equal to a computed hash.
            this.sha256 = sha256.toLowerCase();
        }
    }

    static final class Manifest {
        final String buildId;
        final List<Entry> files;
        /** The raw JSON text, kept verbatim so it can be stored on disk. */
        final String text;

        Manifest(String buildId, List<Entry> files, String text) {
            this.buildId = buildId;
            this.files = files;
            this.text = text;
        }

        /**
         * Any schema problem becomes an IOException, so update() reports it like a network failure
         * and installs nothing.
         */
        static Manifest parse(String json) throws IOException {
            Object root = new Json(json).value();
            if (!(root instanceof Map)) {
                throw new IOException("version.json is not an object");
            }
            Map<?, ?> map = (Map<?, ?>) root;
            Object buildId = map.get("buildId");
            Object files = map.get("files");
            if (!(buildId instanceof String) || ((String) buildId).isEmpty()
                    || !(files instanceof List)) {
                throw new IOException("version.json needs a buildId and a files list");
            }
            List<Entry> list = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Object f : (List<?>) files) {
                if (!(f instanceof Map)) {
                    throw new IOException("version.json: a files entry is not an object");
                }
                Map<?, ?> entry = (Map<?, ?>) f;
                Object path = entry.get("path");
                Object size = entry.get("size");
                Object sha = entry.get("sha256");
                // The size must be a Long because Json only produces Long for numbers; a decimal
                // is already rejected there, and a negative size is rejected here.
                if (!(path instanceof String) || !(size instanceof Long)
                        || !(sha instanceof String)
                        || !((String) sha).matches("[0-9a-fA-F]{64}")
                        || (Long) size < 0) {
                    throw new IOException("version.json: bad files entry " + entry);
                }
                // Checked before the entry is used, so appDir.resolve(path) elsewhere can only
                // land in client/ or on the launcher jar.
                if (!isSafePath((String) path)) {
                    throw new IOException("version.json: refusing path " + path);
                }
                // Paths are compared in lower case, so "client/A.jar" and "client/a.jar" count as
                // duplicates; on a case-insensitive disk both would be the same file.
                if (!seen.add(((String) path).toLowerCase())) {
                    throw new IOException("version.json: duplicate path " + path);
                }
                list.add(new Entry((String) path, (Long) size, (String) sha));
            }
            // Keeps the exact downloaded text so the copy written to client/version.json is the
            // same document that was checked.
            return new Manifest((String) buildId, Collections.unmodifiableList(list), json);
        }
    }

    /**
     * The outcome of an update pass. {@code message} describes what happened;
     * {@code changed} lists the manifest paths that needed downloading.
     */
    static final class Result {
        /**
         * True when the pass finished, whether or not files changed; false when the check or the
         * download failed.
         */
        final boolean ok;
        final String message;
        final List<String> changed;

        Result(boolean ok, String message, List<String> changed) {
            this.ok = ok;
            this.message = message;
            this.changed = changed;
        }
    }

    /** Only files under client/ and the launcher itself may ever be written. */
    static boolean isSafePath(String path) {
        // Examples: "client/lib/a.jar" passes; "client/../x", "client//a", "client/" and
        // "/client/a" all fail, because each segment must start with a letter, digit or underscore
        // and must not be empty.
        if (path.equals(LAUNCHER_JAR)) {
            return true;
        }
        // The limit of -1 keeps trailing empty segments, so "client/" gives ["client", ""] and is
        // rejected instead of collapsing to ["client"].
        String[] parts = path.split("/", -1);
        if (parts.length < 2 || !parts[0].equals(CLIENT_DIR)) {
            return false;
        }
        for (int i = 1; i < parts.length; i++) {
            // Segments cannot contain '+' or start with '.', so the '+'-joined staging names
            // cannot collide, and no entry can land in client/.staging.
            if (!parts[i].matches("[A-Za-z0-9_][A-Za-z0-9._-]*")) {
                return false;
            }
        }
        // The manifest itself may not be listed as a file, in any letter case.
        return parts.length != 2 || !parts[1].equalsIgnoreCase(MANIFEST);
    }

    /**
     * Streams the file through the digest in 64 KiB chunks, so large jars are never held in
     * memory.
     */
    static String sha256(Path file) throws IOException {
        MessageDigest digest = sha256Digest();
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            byte[] buffer = new byte[65536];
            while (in.read(buffer) >= 0) { /* consumed via the digest */ }
        }
        // Returns 64 lower-case hex characters, the same form Entry stores.
        return hex(digest.digest());
    }

    /**
     * The cheap size test runs first; the hash is only computed for a regular file of exactly the
     * listed size. A missing file gives false, not an exception.
     */
    static boolean verify(Path file, Entry entry) throws IOException {
        if (!Files.isRegularFile(file) || Files.size(file) != entry.size) {
            return false;
        }
        return sha256(file).equals(entry.sha256);
    }

    /**
     * The entries that need downloading, given what is on disk. localManifest
     * is what client/version.json records from the last successful pass; a
     * different buildId forces a full hash check of every file.
     */
    static List<Entry> changedFiles(Manifest remote, Manifest localManifest, Path appDir)
            throws IOException {
        List<Entry> changed = new ArrayList<>();
        // A missing or unreadable local manifest counts as a different build, so every file is
        // hashed.
        boolean sameBuild = localManifest != null && localManifest.buildId.equals(remote.buildId);
        for (Entry entry : remote.files) {
            Path target = appDir.resolve(entry.path);
            // Trusts any file of the right size when the build is unchanged, so a same-size
            // corruption is not detected on such passes.
            if (sameBuild && Files.isRegularFile(target)
                    && Files.size(target) == entry.size) {
                continue; // same buildId: the size check is enough
            }
            // Reached on a new build, or when the size differs; the full hash decides whether the
            // file is kept.
            if (verify(target, entry)) {
                continue;
            }
            // A new launcher already waiting next to the old one for its swap.
            if (entry.path.equals(LAUNCHER_JAR)
                    && verify(appDir.resolve(LAUNCHER_JAR + ".new"), entry)) {
                continue;
            }
            // The result keeps manifest order, which is also the download and move order used by
            // update().
            changed.add(entry);
        }
        return changed;
    }

    /**
     * Returns null when the file is absent or cannot be parsed; callers treat both the same as a
     * first install.
     */
    static Manifest readLocal(Path appDir) {
        Path file = appDir.resolve(CLIENT_DIR).resolve(MANIFEST);
        try {
            if (Files.isRegularFile(file)) {
                return Manifest.parse(new String(Files.readAllBytes(file),
                        StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A broken manifest only forces a full verification pass.
            Launcher.log("Ignoring the local " + file + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Run one update pass. Never fatal: any problem yields Result.ok = false
     * and leaves the installed files as they were.
     */
    static Result update(Path appDir, String baseUrl, boolean dryRun) {
        // The local manifest is read before anything is fetched, so failure messages can name the
        // build still in use.
        Manifest local = readLocal(appDir);
        String oldBuild = local != null ? local.buildId : "unknown";
        Manifest remote;
        try {
            URL url = new URL(baseUrl + MANIFEST);
            // The manifest's hashes vouch for every file, the launcher too, so
            // it may come over plain HTTP only from this machine.
            if (!url.getProtocol().equals("https") && !ClientConfig.isLoopbackHost(url.getHost())) {
                throw new IOException("refusing plain HTTP to " + url.getHost() + ", use https");
            }
            // Called with no target, so the body comes back in memory, capped at 1 MiB.
            byte[] body = fetch(url, null, -1);
            remote = Manifest.parse(new String(body, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return new Result(false, "Update check failed (" + baseUrl + MANIFEST
                    + ": " + e + "); starting with build " + oldBuild, Collections.emptyList());
        }

        // Staging lives inside client/, so staged files are on the same disk as their targets when
        // they are moved.
        Path staging = appDir.resolve(CLIENT_DIR).resolve(".staging");
        List<String> changed = new ArrayList<>();
        try {
            // The changed list is filled before any download, so a failed Result still names the
            // files that were needed.
            List<Entry> needed = changedFiles(remote, local, appDir);
            for (Entry entry : needed) {
                changed.add(entry.path);
            }
            if (needed.isEmpty()) {
                // Everything is on disk and intact; refresh the manifest copy.
                if (!dryRun && (local == null || !local.buildId.equals(remote.buildId))) {
                    // Only the manifest copy is refreshed here: on a new build where every file
                    // already matched, recording the buildId lets later passes use the size-only
                    // check.
                    writeAtomically(appDir.resolve(CLIENT_DIR).resolve(MANIFEST),
                            remote.text.getBytes(StandardCharsets.UTF_8));
                }
                return new Result(true, "Client is up to date (build " + remote.buildId + ")",
                        changed);
            }

            // Download everything first, into the staging directory. No
            // final name is touched until every file has been verified.
            deleteTree(staging);
            // Any leftovers from an interrupted pass were deleted on the line before, so staging
            // holds only this pass's downloads.
            Files.createDirectories(staging);
            long total = 0;
            for (Entry entry : needed) {
                // Flattens the path into one name, e.g. "client/lib/a.jar" becomes
                // "client+lib+a.jar", so staging needs no subdirectories.
                Path target = staging.resolve(entry.path.replace('/', '+'));
                // The cap is the listed size: a longer body fails during the download, and a
                // shorter one fails the verify below.
                fetch(new URL(baseUrl + entry.path), target, entry.size);
                // A failure here aborts before any move, so installed files stay untouched; the
                // finally block clears staging.
                if (!verify(target, entry)) {
                    throw new IOException(entry.path + " failed its size or SHA-256 check");
                }
                total += entry.size;
            }
            // A dry run downloads and verifies the full set but moves nothing and writes no
            // manifest; staging is still deleted in finally.
            if (dryRun) {
                return new Result(true, "Dry run: build " + oldBuild + " -> " + remote.buildId
                        + ", " + needed.size() + " file(s) (" + total
                        + " bytes) downloaded and verified, nothing swapped: " + changed, changed);
            }

            // Atomic swaps. A launcher jar that cannot be replaced is parked as .new.
            boolean launcherDeferred = false;
            // Once the first move succeeds, a later failure leaves a mix of builds on disk. The
            // old manifest stays, though, so the next pass checks hashes again.
            for (Entry entry : needed) {
                Path staged = staging.resolve(entry.path.replace('/', '+'));
                Path target = appDir.resolve(entry.path);
                // Creates nested directories such as client/lib the first time a new subpath
                // appears.
                Files.createDirectories(target.getParent());
                try {
                    // REPLACE_EXISTING with ATOMIC_MOVE means the target name shows either the old
                    // complete file or the new one, never a partial copy.
                    move(staged, target);
                } catch (FileSystemException e) {
                    // Only the launcher jar gets this fallback; any other file that cannot be
                    // moved aborts the pass.
                    if (entry.path.equals(LAUNCHER_JAR)) {
                        move(staged, appDir.resolve(LAUNCHER_JAR + ".new"));
                        launcherDeferred = true;
                    } else {
                        throw e;
                    }
                }
            }

            // Runs after the moves, so the jars just installed are in place and match the keep
            // set.
            removeStaleJars(appDir, remote);

            // Last step: recording the buildId is what declares the
            // directory consistent.
            writeAtomically(appDir.resolve(CLIENT_DIR).resolve(MANIFEST),
                    remote.text.getBytes(StandardCharsets.UTF_8));

            // The hook is added after the manifest is written. Once the manifest lists the new
            // build and the .new jar verifies, changedFiles will not download the launcher again.
            if (launcherDeferred) {
                scheduleLauncherSwap(appDir);
            }
            return new Result(true, "Updated build " + oldBuild + " -> " + remote.buildId
                    + ": " + changed + (launcherDeferred
                            ? " (the new launcher takes over at the next start)" : ""), changed);
        } catch (IOException | RuntimeException e) {
            // The message names both builds; the manifest on disk still records oldBuild because
            // it is written last.
            return new Result(false, "Update to build " + remote.buildId + " failed ("
                    + e + "); starting with build " + oldBuild, changed);
        } finally {
            try {
                // Runs on every return path, success, dry run and failure alike, so staged files
                // never outlive the pass.
                deleteTree(staging);
            } catch (IOException ignored) {
                // The next pass deletes the leftovers.
            }
        }
    }

    /** Resume a launcher swap that a previous run could not yet perform. */
    static void retryPendingLauncherSwap(Path appDir) {
        // Called with no manifest check: any regular .new file is handed to the same scheduling as
        // a deferred swap.
        if (Files.isRegularFile(appDir.resolve(LAUNCHER_JAR + ".new"))) {
            Launcher.log("A new launcher is waiting (" + LAUNCHER_JAR
                    + ".new); it takes over when the client exits");
            scheduleLauncherSwap(appDir);
        }
    }

    /**
     * Guards against a second shutdown hook when both the retry and an update ask for a swap in
     * one JVM.
     */
    private static boolean swapScheduled;

    /**
     * On Windows the running launcher jar cannot be replaced, so the new one
     * waits next to it as .new and a shutdown hook starts a script that
     * retries moving it into place after this JVM has exited. Other systems
     * are left alone.
     */
    private static synchronized void scheduleLauncherSwap(Path appDir) {
        // Synchronized together with the flag, so concurrent callers still register at most one
        // hook; on other systems nothing is registered.
        if (swapScheduled
                || !System.getProperty("os.name", "").toLowerCase().contains("win")) {
            return;
        }
        swapScheduled = true;
        // Paths are made absolute now because the script runs from a temp file in its own working
        // directory.
        Path live = appDir.resolve(LAUNCHER_JAR).toAbsolutePath();
        Path staged = appDir.resolve(LAUNCHER_JAR + ".new").toAbsolutePath();
        // Runs while this JVM shuts down; the started process keeps going after exit, when the jar
        // is no longer locked.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Path script = Files.createTempFile("mellato-launcher-swap", ".cmd");
                // Tries the move up to 30 times with a pause between attempts, stops at the first
                // success, then deletes the script itself.
                String body = "@echo off\r\n"
                        + "for /l %%i in (1,1,30) do (\r\n"
                        + "  move /y \"%MELLATO_NEW%\" \"%MELLATO_LIVE%\" >nul 2>&1 && goto done\r\n"
                        + "  ping -n 2 127.0.0.1 >nul\r\n"
                        + ")\r\n"
                        + ":done\r\n"
                        + "del \"%~f0\"\r\n";
                // The script body is plain ASCII, so a single-byte charset writes it unchanged.
                Files.write(script, body.getBytes(StandardCharsets.ISO_8859_1));
                // The paths go in the environment, which keeps every character,
                // and not in the script, which is read in the console's code page.
                ProcessBuilder swap = new ProcessBuilder("cmd.exe", "/c", script.toString());
                swap.environment().put("MELLATO_NEW", staged.toString());
                swap.environment().put("MELLATO_LIVE", live.toString());
                // The process is started and not waited on; waiting would keep the JVM, and so the
                // jar lock, alive.
                swap.start();
            } catch (IOException ignored) {
                // The new launcher stays in place; the next start retries.
            }
        }, "mellato-launcher-swap"));
    }

    /** Delete client jars that are not in the manifest. */
    private static void removeStaleJars(Path appDir, Manifest manifest) throws IOException {
        // Paths are normalized and lower-cased so the keep set matches directory entries despite
        // differences in case or form.
        Set<String> keep = new HashSet<>();
        for (Entry entry : manifest.files) {
            keep.add(appDir.resolve(entry.path).toAbsolutePath().normalize().toString().toLowerCase());
        }
        // Lists only *.jar files directly in client/; jars in subdirectories and other file types
        // are never deleted.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(appDir.resolve(CLIENT_DIR),
                "*.jar")) {
            for (Path jar : jars) {
                if (!keep.contains(jar.toAbsolutePath().normalize().toString().toLowerCase())) {
                    Files.deleteIfExists(jar);
                }
            }
        }
    }

    /**
     * With ATOMIC_MOVE, a move that cannot be done as one step throws rather than copying, and
     * update() catches that exception.
     */
    private static void move(Path source, Path target) throws IOException {
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Writes a sibling temp file and then renames it over the target, so a crash never leaves a
     * half-written manifest.
     */
    private static void writeAtomically(Path target, byte[] data) throws IOException {
        Files.createDirectories(target.getParent());
        // For version.json the temp file is version.json.tmp in the same directory, which keeps
        // the rename on one disk.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temp, data);
        move(temp, target);
    }

    /**
     * A missing root is a no-op, so the pass can clear staging whether or not a previous run left
     * it behind.
     */
    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        List<Path> all = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.forEach(all::add);
        }
        // Reverse order puts every child before its parent, e.g. "x/a/b" before "x/a" before "x",
        // so each directory is empty when it is deleted.
        all.sort(Comparator.reverseOrder());
        for (Path p : all) {
            Files.deleteIfExists(p);
        }
    }

    /**
     * GET {@code url}. With a target file the body is streamed there, capped
     * at maxBytes; without one the body is returned in memory, capped at 1 MiB.
     */
    private static byte[] fetch(URL url, Path target, long maxBytes) throws IOException {
        // Timeouts are in milliseconds: 4 s to connect and 15 s for each read.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            // For the manifest, maxBytes is ignored and the cap is 1 048 576 bytes; for files it
            // is the manifest size.
            long cap = target != null ? maxBytes : 1024 * 1024;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = target != null ? Files.newOutputStream(target)
                         : new ByteArrayOutputStream()) {
                byte[] buffer = new byte[65536];
                long copied = 0;
                int read;
                // Bytes are counted before they are written, so the first chunk over the cap
                // throws before it reaches the output.
                while ((read = in.read(buffer)) >= 0) {
                    copied += read;
                    // Example with cap 1000: chunks of 600 then 500 bring copied to 1100, which
                    // throws after only 600 bytes are written.
                    if (copied > cap) {
                        throw new IOException(url + " is larger than " + cap + " bytes");
                    }
                    out.write(buffer, 0, read);
                }
                // Returns null when streaming to a file, so only the in-memory call may use the
                // result.
                return target != null ? null : ((ByteArrayOutputStream) out).toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Wraps the checked exception, since every Java platform must provide SHA-256.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each byte becomes two lower-case hex digits, the form stored in Entry.sha256.
     */
    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask undoes sign extension: for 0xAB (byte -85), -85 >> 4 is -6, and & 0xf gives
            // 10, so the output is "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** Test and diagnostic entry point. */
    public static void main(String[] args) {
        // Flags may appear in any order; --show-config and --probe-client exit as soon as they are
        // reached, so later flags are ignored.
        Path appDir = null;
        String url = null;
        boolean dryRun = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--app-dir":
                    // Takes the next argument as the value and skips past it.
                    appDir = Paths.get(args[++i]);
                    break;
                case "--url":
                    url = args[++i];
                    break;
                case "--dry-run":
                    dryRun = true;
                    break;
                case "--show-config":
                    // Print the resolved configuration and the mode and
                    // update source it selects.
                    try {
                        ClientConfig config = ClientConfig.load(Launcher.appDir());
                        boolean remoteMode = Launcher.remoteMode(config);
                        String base = config.updateBase();
                        System.out.println("config: " + config);
                        System.out.println("mode: " + (remoteMode
                                ? "remote" : "local (server checkout on this machine, nothing downloaded)"));
                        System.out.println("updates: " + (!remoteMode
                                ? "none in local mode"
                                : base == null ? "off (update_port=0)" : base));
                        System.out.println("home: " + Launcher.HOME);
                        System.exit(0);
                    } catch (Exception e) {
                        System.out.println("show-config FAILED: " + e);
                        System.exit(2);
                    }
                    break;
                case "--probe-client": {
                    // Checks that the given client jar yields a RuneLite class
                    // with a main method and prints where it was loaded from.
                    try {
                        Path jar = Paths.get(args[++i]);
                        Class<?> runelite = Launcher.loadRuneLite(jar, false);
                        runelite.getMethod("main", String[].class);
                        System.out.println("probe OK: " + runelite.getName() + " from "
                                + runelite.getProtectionDomain().getCodeSource().getLocation());
                        System.exit(0);
                    } catch (Exception | LinkageError e) {
                        System.out.println("probe FAILED: " + e);
                        System.exit(2);
                    }
                    break;
                }
                default:
                    System.err.println("unknown argument " + args[i]);
                    System.exit(64);
            }
        }
        // Exit code 64 marks bad usage; 0 and 2 below mark success and failure of the pass.
        if (appDir == null || url == null) {
            System.err.println("usage: Updater --app-dir <dir> --url https://host:port/ [--dry-run]");
            System.exit(64);
        }
        // A trailing slash is added so that the manifest and file names join onto the base URL as
        // path segments.
        Result result = update(appDir, url.endsWith("/") ? url : url + "/", dryRun);
        Launcher.log(result.message);
        System.exit(result.ok ? 0 : 2);
    }

    /** A small, dependency-free JSON reader for the fixed manifest schema. */
    static final class Json {
        /**
         * Parses the whole text with one cursor: each method reads from pos and leaves it just
         * after what it consumed.
         */
        private final String text;
        private int pos;

        Json(String text) {
            // A leading UTF-8 byte order mark is dropped, since some editors save JSON files with
            // one.
            this.text = text.startsWith("\uFEFF") ? text.substring(1) : text;
        }

        /**
         * Whitespace is allowed after the value, but any other trailing text fails.
         */
        Object value() throws IOException {
            Object v = parse();
            skip();
            if (pos != text.length()) {
                throw new IOException("trailing JSON at " + pos);
            }
            return v;
        }

        /**
         * The type is chosen from the first character after whitespace: objects, arrays, strings,
         * the three literals, or integers.
         */
        private Object parse() throws IOException {
            skip();
            if (pos >= text.length()) {
                throw new IOException("JSON ends early");
            }
            char c = text.charAt(pos);
            // Objects keep key order; with a repeated key, the last value wins.
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                skip();
                if (consume('}')) {
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, parse());
                    skip();
                } while (consume(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                skip();
                if (consume(']')) {
                    return list;
                }
                do {
                    list.add(parse());
                    skip();
                } while (consume(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            // Only a prefix is checked: "trueX" is read as true, and the value() or separator
            // checks then fail on the rest.
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            // Only integers are accepted, returned as Long: "42" gives 42L, while "12.5" stops at
            // '.' and throws, as does "1e3".
            int start = pos;
            if (c == '-') {
                pos++;
            }
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
            // The condition requires at least one character read and no fraction or exponent next.
            if (pos != start && (pos >= text.length() || ".eE".indexOf(text.charAt(pos)) < 0)) {
                return Long.parseLong(text.substring(start, pos));
            }
            throw new IOException("unsupported JSON value at " + start);
        }

        /**
         * Expects the cursor on an opening quote; it returns the decoded text and leaves the
         * cursor after the closing quote.
         */
        private String string() throws IOException {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    break;
                }
                // Escapes not listed, such as \" \\ and \/, keep the character after the
                // backslash.
                char e = text.charAt(pos++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    // Reads exactly four hex digits as one UTF-16 unit; a surrogate pair arrives
                    // as two such escapes.
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw new IOException("bad \\u escape");
                        }
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default:
                        sb.append(e);
                }
            }
            throw new IOException("unterminated JSON string");
        }

        /**
         * Skips any Character.isWhitespace character, a wider set than JSON's space, tab, CR and
         * LF.
         */
        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Advances only on a match, so callers can test for an optional separator or closing
         * bracket.
         */
        private boolean consume(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Error messages include the cursor offset to locate the bad character.
         */
        private void expect(char c) throws IOException {
            if (!consume(c)) {
                throw new IOException("expected '" + c + "' at " + pos);
            }
        }
    }
}
