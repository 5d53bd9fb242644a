/*
 * Starts a transmission-daemon process for integration tests and builds app accounts that point at
 * it. The constructor creates a temporary tree for config, downloads and logs, picks two free
 * ports, and launches the daemon in the foreground. RPC login is on, and port mapping, DHT and LPD
 * are off. It then waits until the RPC port accepts connections. createTorrent writes content
 * under the download dir and runs transmission-create. stop ends the process.
 */
package com.meltelix.torrnado;

import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.ClientType;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A real transmission-daemon on 127.0.0.1 with its own temporary folders, for the tests.
 */
public class TransmissionDaemon {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    public final File dir;
    public final File downloadDir;
    public final int port;
    private final Process process;

    public TransmissionDaemon() throws Exception {
        dir = Files.createTempDirectory("transmission").toFile();
        downloadDir = new File(dir, "downloads");
        downloadDir.mkdirs();
        // ports[0] is the RPC port the app talks to; ports[1] is the peer port.
        int[] ports = freePorts();
        port = ports[0];
        // -f keeps the daemon in the foreground so that the Process object tracks it. -i binds
        // peer traffic, and -r binds the RPC server, to 127.0.0.1.
        process = new ProcessBuilder("transmission-daemon", "-f", "--config-dir", new File(dir, "config").getPath(),
                "-w", downloadDir.getPath(), "-p", String.valueOf(port), "-t", "-u", USER, "-v", PASSWORD,
                "--no-portmap", "--no-dht", "--no-lpd", "-P", String.valueOf(ports[1]), "-i", "127.0.0.1", "-r", "127.0.0.1")
                .redirectErrorStream(true).redirectOutput(new File(dir, "daemon.log")).start();
        // Polls for about 10 seconds at most, 100 tries 100 ms apart. The first successful
        // connection returns, and the try-with-resources closes the probe socket.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("transmission-daemon did not start");
    }

    /** An account of the app for this daemon, as the account form makes it. */
    public Account account(String name) {
        return account(name, port);
    }

    /** The account stored as the account form stores it, and made the active one. */
    public Account activeAccount(String name) throws java.sql.SQLException {
        // Writes through the real AccountManager and AppState singletons, so TestState.reset
        // should run first to start from an empty state.
        Account account = account(name);
        com.meltelix.torrnado.core.AccountManager.getInstance().saveAccount(account);
        com.meltelix.torrnado.core.AppState.getInstance().setActiveAccount(account);
        return account;
    }

    /**
     * Static, so a test can build an account for any port without starting a daemon, as
     * AccountManagerTest does.
     */
    public static Account account(String name, int port) {
        Account account = new Account();
        account.name = name;
        account.server = "http://127.0.0.1";
        account.serverPort = port;
        account.serverApiPath = ClientType.TRANSMISSION.defaultApiPath;
        account.userName = USER;
        account.password = PASSWORD;
        account.allowNotTrustedCertificate = false;
        account.clientType = ClientType.TRANSMISSION;
        return account;
    }

    /** Writes a content file (or folder of files) under the download dir and makes a .torrent of it. */
    public File createTorrent(String name, String tracker, String... files) throws Exception {
        File content = new File(downloadDir, name);
        // With no file names, the content is a single file called name. Otherwise name becomes a
        // folder that holds the given relative paths, with parent folders created:
        // createTorrent("multi", t, "a/one.txt") writes multi/a/one.txt.
        if (files.length == 0) {
            Files.write(content.toPath(), ("content of " + name).getBytes());
        }
        for (String file : files) {
            File f = new File(content, file);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("content of " + file).getBytes());
        }
        File torrent = new File(dir, name + ".torrent");
        Process create = new ProcessBuilder("transmission-create", "-o", torrent.getPath(), "-t", tracker,
                "-c", "comment of " + name, content.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "create.log")).start();
        // The tool's output goes to create.log, and any non-zero exit code fails the call.
        if (create.waitFor() != 0) {
            throw new IllegalStateException("transmission-create failed");
        }
        return torrent;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // waitFor makes sure the process has ended before the next test starts its own daemon.
        process.waitFor();
    }

    /** Two ports free at once, so that the RPC and the peer port differ. */
    private static int[] freePorts() throws IOException {
        // Both sockets are open at the same time, so the system cannot hand out the same port
        // twice.
        try (ServerSocket rpc = new ServerSocket(0); ServerSocket peer = new ServerSocket(0)) {
            return new int[] {rpc.getLocalPort(), peer.getLocalPort()};
        }
    }
}
