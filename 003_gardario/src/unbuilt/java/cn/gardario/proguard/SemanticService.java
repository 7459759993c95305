/*
 * Sets out the contract for a semantic service: registering error and response callbacks, reading
 * config and session, checking readiness, resolving addresses, and sending requests. Disconnect,
 * readiness, resolution and sending are declared to throw SemanticException.
 */
package cn.gardario.proguard;

import java.net.InetAddress;
import java.util.List;

public interface SemanticService {
    void addErrorCallback(ErrorCallback errorCallback);

    void addResponseListener(ResponseListener responseListener);

    void disconnect() throws SemanticException;

    ModeListener getConfig();

    ServiceSession getSession();

    boolean isReady() throws SemanticException;

    List resolveAddresses(InetAddress inetAddress) throws SemanticException;

    ResponseData request(RequestData requestData) throws SemanticException;

    void send(RequestSender requestSender) throws SemanticException;
}
