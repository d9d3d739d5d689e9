package mellato.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The launcher's settings, read from client.properties next to the launcher
 * jar. A missing file or key takes its default.
 */
final class ClientConfig {

    static final String FILE = "client.properties";

    /** The game server's host. */
    final String host;
    /** The update server's port on that host; 0 turns updates off. */
    final int updatePort;
    /** Forces remote mode even where a server checkout is on this machine. */
    final boolean remote;

    private ClientConfig(String host, int updatePort, boolean remote) {
        this.host = host;
        this.updatePort = updatePort;
        this.remote = remote;
    }

    /** Throws NumberFormatException when update_port is not a number. */
    static ClientConfig load(Path appDir) throws IOException {
        Properties properties = new Properties();
        Path file = appDir.resolve(FILE);
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return new ClientConfig(properties.getProperty("host", "127.0.0.1").trim(),
                Integer.parseInt(properties.getProperty("update_port", "8080").trim()),
                Boolean.parseBoolean(properties.getProperty("remote", "false").trim()));
    }

    boolean isLoopbackHost() {
        return isLoopbackHost(host);
    }

    /** localhost, 127.x.x.x or ::1: this machine, which no one on the network can stand in for. */
    static boolean isLoopbackHost(String host) {
        return host.equals("localhost") || host.matches("127(\\.[0-9]{1,3}){3}") || host.equals("::1")
                || host.equals("[::1]");
    }

    /** The update server's base URL, HTTPS unless the host is loopback, or null when updates are off. */
    String updateBase() {
        return updatePort == 0 ? null
                : (isLoopbackHost() ? "http://" : "https://") + host + ":" + updatePort + "/";
    }

    @Override
    public String toString() {
        return "host=" + host + " update_port=" + updatePort + " remote=" + remote;
    }
}
