/*
 * Holds a primary host and port plus a backup host and port, and turns the primary host into a
 * numeric address through a cached DNS lookup. getAddress resolves on first use and returns the
 * backup host while resolution fails. setHost, copyFrom and reset clear the cache, so the next
 * getAddress looks the name up again.
 */
package cn.gardario.asr.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerAddress {
    private String host = "203.0.113.10";
    private int port = 80;
    private String resolvedAddress = "";
    private String backupHost = "203.0.113.10";
    private int backupPort = 80;
    private boolean resolved = false;

    public ServerAddress(String host, int port, String backupHost, int backupPort) {
        this.host = host;
        this.port = port;
        this.backupPort = backupPort;
        this.backupHost = backupHost;
    }

    /**
     * The cached address is not copied, so the new instance resolves on its own at its first
     * getAddress.
     */
    public ServerAddress(ServerAddress src) {
        host = src.host;
        port = src.port;
        backupHost = src.backupHost;
        backupPort = src.backupPort;
    }

    public void copyFrom(ServerAddress src) {
        host = src.host;
        port = src.port;
        backupHost = src.backupHost;
        backupPort = src.backupPort;
        resolved = false;
    }

    public void setBackupHost(String backupHost) {
        this.backupHost = backupHost;
    }

    public String getAddress() {
        resolve();
        return resolved ? resolvedAddress : backupHost;
    }

    public void setBackupPort(int backupPort) {
        this.backupPort = backupPort;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
        resolved = false;
    }

    public int getPort() {
        return port;
    }

    /**
     * Only the host is resolved, so a port change keeps the cached address.
     */
    public void setPort(int port) {
        this.port = port;
    }

    private void resolve() {
        if (!resolved) {
            try {
                // getByName blocks while the lookup runs; on UnknownHostException, resolved stays
                // false and the next call tries again.
                resolvedAddress = InetAddress.getByName(host).getHostAddress();
                resolved = true;
            } catch (UnknownHostException e) {
                LogUtil.e("InetAddress.getByName fail");
            }
        }

    }

    public void reset() {
        resolved = false;
    }
}
