package mellato.launcher;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/** Finds the launcher's folders, logs, and loads the game client. */
final class Launcher {

    /** The client jar that the update server publishes, under client/. */
    static final String CLIENT_JAR = "client.jar";

    /** The launcher's own folder, where launcher.log goes. */
    static final Path HOME = Paths.get(System.getProperty("user.home"), ".mellato");

    private Launcher() { }

    /**
     * Update the client where the settings ask for it, then start it with
     * this program's arguments. A failed update is logged and the installed
     * client starts all the same.
     */
    public static void main(String[] args) throws Exception {
        Path appDir = appDir();
        ClientConfig config = ClientConfig.load(appDir);
        Updater.retryPendingLauncherSwap(appDir);
        String base = config.updateBase();
        if (remoteMode(config) && base != null) {
            log(Updater.update(appDir, base, false).message);
        }
        loadRuneLite(appDir.resolve(Updater.CLIENT_DIR).resolve(CLIENT_JAR), true)
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Print a message and append it to HOME/launcher.log, if that can be written. */
    static void log(String message) {
        System.out.println(message);
        try {
            Files.createDirectories(HOME);
            Files.write(HOME.resolve("launcher.log"),
                    (message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The log is a convenience; the message is already on standard output.
        }
    }

    /**
     * The folder of the running launcher jar, which holds client/; the
     * current directory when the classes don't run from a jar.
     */
    static Path appDir() {
        try {
            Path code = Paths.get(Launcher.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            if (Files.isRegularFile(code)) {
                return code.toAbsolutePath().getParent();
            }
        } catch (URISyntaxException ignored) {
            // Fall back to the current directory.
        }
        return Paths.get("").toAbsolutePath();
    }

    /**
     * The game server's checkout on this machine: the nearest of appDir() and
     * its parents that holds a folder named server, or null.
     */
    static Path findServerDir() {
        for (Path dir = appDir(); dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("server"))) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Remote mode updates before each start: no server checkout is here, the
     * settings force it, or the host is not this machine.
     */
    static boolean remoteMode(ClientConfig config) {
        return findServerDir() == null || config.remote || !config.isLoopbackHost();
    }

    /** The client's main class from the given jar, in a class loader of its own. */
    static Class<?> loadRuneLite(Path jar, boolean initialize)
            throws IOException, ClassNotFoundException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()});
        return Class.forName("net.runelite.client.RuneLite", initialize, loader);
    }
}
