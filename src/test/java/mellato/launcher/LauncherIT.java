/*
 * Runs the built launcher jar in child JVMs and checks their merged output and exit codes. run
 * starts any command in the temporary folder and captures what it prints. java adds the current
 * runtime's java binary and user.home to that command. updater runs the Updater class from the
 * copied launcher jar. Tests build an app/ folder with app() and compile the RuneLite class from
 * stubs/ with clientJar. The start test also serves a published build over loopback HTTP using
 * UpdaterTest's helpers.
 */
package mellato.launcher;

import static mellato.launcher.UpdaterTest.publish;
import static mellato.launcher.UpdaterTest.serve;
import static mellato.launcher.UpdaterTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged launcher jar in JVMs of its own, as a user starts it. */
class LauncherIT {

    /**
     * Must already exist under target/ before these tests run. app() copies it into app/, so the
     * copy's parent folder is the app folder that Launcher.appDir reports.
     */
    static final Path JAR = Paths.get("target", Updater.LAUNCHER_JAR).toAbsolutePath();
    static final String JAVA_BIN = Paths.get(System.getProperty("java.home"), "bin").toString();

    /**
     * A fresh folder for each test, and the working directory of every child process. Relative
     * paths such as app/... and client.jar therefore resolve inside it.
     */
    @TempDir
    Path dir;

    /** Runs a command in dir; returns its output, ending with "exit N". */
    String run(String... command) throws IOException, InterruptedException {
        Path output = dir.resolve("output.txt");
        // Error output goes into the same file as normal output, and waitFor blocks until the
        // process exits.
        int exit = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(output.toFile()).start().waitFor();
        // Appending the exit code lets one endsWith check cover both the last printed line and the
        // status, as in "...\nexit 0".
        return UpdaterTest.read(dir, "output.txt") + "exit " + exit;
    }

    String java(String... args) throws IOException, InterruptedException {
        // Passing this JVM's user.home makes the child's Launcher.HOME the same folder that the
        // test later reads launcher.log from.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA_BIN + "/java",
                "-Duser.home=" + System.getProperty("user.home")));
        command.addAll(Arrays.asList(args));
        return run(command.toArray(new String[0]));
    }

    String updater(String... args) throws IOException, InterruptedException {
        // The path is relative to dir, so app() must have run first.
        List<String> command = new ArrayList<>(Arrays.asList("-cp", "app/" + Updater.LAUNCHER_JAR,
                "mellato.launcher.Updater"));
        command.addAll(Arrays.asList(args));
        return java(command.toArray(new String[0]));
    }

    /** An app folder holding the launcher jar. */
    Path app() throws IOException {
        Path app = Files.createDirectories(dir.resolve("app"));
        Files.copy(JAR, app.resolve(Updater.LAUNCHER_JAR));
        return app;
    }

    /** Compiles the client stand-in into the jar target. */
    void clientJar(Path target) throws IOException, InterruptedException {
        Files.createDirectories(target.getParent());
        // This path resolves against the build's working directory, not dir. javac writes classes
        // into dir/stub, and jar packs that folder's contents into target.
        String stub = Paths.get("stubs/net/runelite/client/RuneLite.java").toAbsolutePath().toString();
        assertTrue(run(JAVA_BIN + "/javac", "-d", "stub", stub).endsWith("exit 0"));
        assertTrue(run(JAVA_BIN + "/jar", "cf", target.toString(), "-C", "stub", ".").endsWith("exit 0"));
    }

    @Test
    void showConfigPrintsTheModeAndUpdateSource() throws Exception {
        Path app = app();
        String out = updater("--show-config");
        assertTrue(out.contains("config: host=127.0.0.1 update_port=8080 remote=false\nmode: remote\n"
                + "updates: http://127.0.0.1:8080/\nhome: "
                + Paths.get(System.getProperty("user.home"), ".mellato") + "\nexit 0"), out);

        // dir/server lies in app/'s parent, which findServerDir reaches on its walk upward.
        // Together with the default loopback host, this gives local mode.
        Files.createDirectory(dir.resolve("server"));
        out = updater("--show-config");
        assertTrue(out.contains("mode: local (server checkout on this machine, nothing downloaded)\n"
                + "updates: none in local mode\n"), out);

        // A non-loopback host forces remote mode despite the checkout and switches the URL to
        // https.
        write(app, ClientConfig.FILE, "host=game.example.org\nupdate_port=9000\n");
        out = updater("--show-config");
        assertTrue(out.contains("mode: remote\nupdates: https://game.example.org:9000/\n"), out);

        // remote=true keeps remote mode, while port 0 makes updateBase return null.
        write(app, ClientConfig.FILE, "remote=true\nupdate_port=0\n");
        out = updater("--show-config");
        assertTrue(out.contains("mode: remote\nupdates: off (update_port=0)\n"), out);

        // A port that is not a number makes ClientConfig.load throw NumberFormatException, which
        // is expected as a failure with exit 2.
        write(app, ClientConfig.FILE, "update_port=eighty\n");
        out = updater("--show-config");
        assertTrue(out.startsWith("show-config FAILED") && out.endsWith("exit 2"), out);
    }

    @Test
    void probeClientLoadsTheClientClassFromAJar() throws Exception {
        app();
        clientJar(dir.resolve("client.jar"));
        String out = updater("--probe-client", "client.jar");
        assertTrue(out.startsWith("probe OK: net.runelite.client.RuneLite from file:")
                && out.endsWith("exit 0"), out);

        // The launcher jar holds no RuneLite class, so the probe is expected to fail.
        out = updater("--probe-client", "app/" + Updater.LAUNCHER_JAR);
        assertTrue(out.startsWith("probe FAILED") && out.endsWith("exit 2"), out);
    }

    @Test
    void badArgumentsExitWith64() throws Exception {
        app();
        // Exit 64 is expected both for an unknown flag and for --app-dir given alone, which prints
        // usage.
        String out = updater("--app-dir", "app", "--bogus");
        assertTrue(out.startsWith("unknown argument --bogus") && out.endsWith("exit 64"), out);
        out = updater("--app-dir", "app");
        assertTrue(out.startsWith("usage: Updater --app-dir") && out.endsWith("exit 64"), out);
    }

    @Test
    void startUpdatesInRemoteModeThenStartsTheClient() throws Exception {
        Path dist = dir.resolve("dist");
        clientJar(dist.resolve("client/client.jar"));
        Files.copy(JAR, dist.resolve(Updater.LAUNCHER_JAR));
        publish(dist, "B1", "client/client.jar", Updater.LAUNCHER_JAR);
        HttpServer server = serve(dist);
        Path app = app();
        String port = String.valueOf(server.getAddress().getPort());
        write(app, ClientConfig.FILE, "host=127.0.0.1\nupdate_port=" + port + "\nremote=true\n");

        // Only client/client.jar counts as updated, because app/ already holds a byte-identical
        // copy of the published launcher jar. With no installed manifest, the old build reads as
        // unknown.
        String out = java("-jar", "app/" + Updater.LAUNCHER_JAR, "one", "two");
        assertTrue(out.endsWith("Updated build unknown -> B1: [client/client.jar]\n"
                + "Client stand-in started with arguments [one, two]\nexit 0"), out);
        out = java("-jar", "app/" + Updater.LAUNCHER_JAR);
        assertTrue(out.endsWith("Client is up to date (build B1)\n"
                + "Client stand-in started with arguments []\nexit 0"), out);
        // The log only appends, so it may hold lines from earlier runs; only containment is
        // checked.
        assertTrue(UpdaterTest.read(Launcher.HOME, "launcher.log")
                .contains("Client is up to date (build B1)\n"));

        server.stop(0);
        // The update check fails, yet Launcher.main still starts the installed B1 client.
        out = java("-jar", "app/" + Updater.LAUNCHER_JAR);
        assertTrue(out.startsWith("Update check failed (")
                && out.endsWith("starting with build B1\n"
                + "Client stand-in started with arguments []\nexit 0"), out);

        // Local mode: nothing is requested, and a waiting launcher is noticed.
        Files.createDirectory(dir.resolve("server"));
        // With the server folder present and the default loopback host, the mode is local, so the
        // stopped server is never contacted. The .new file is expected to produce only the waiting
        // notice.
        write(app, ClientConfig.FILE, "update_port=" + port + "\n");
        write(app, Updater.LAUNCHER_JAR + ".new", "launcher-2");
        String waitingThenClient = "A new launcher is waiting (" + Updater.LAUNCHER_JAR
                + ".new); it takes over when the client exits\n"
                + "Client stand-in started with arguments []\nexit 0";
        assertEquals(waitingThenClient, java("-jar", "app/" + Updater.LAUNCHER_JAR));

        // Updates off: nothing is requested either.
        write(app, ClientConfig.FILE, "remote=true\nupdate_port=0\n");
        // remote=true restores remote mode, but port 0 leaves no base URL, so Launcher.main skips
        // the update and the output stays the same.
        assertEquals(waitingThenClient, java("-jar", "app/" + Updater.LAUNCHER_JAR));
    }
}
