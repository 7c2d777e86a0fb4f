// Stand-in for the Salesforce enterprise API (com.sforce.soap.enterprise, generated for each Salesforce org; no
// registry serves it): only the members this program calls. It talks to no server.
package com.sforce.soap.enterprise;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

public class Connector {
    /** Logging in talks to the server: the stand-in cannot. */
    public static EnterpriseConnection newConnection(ConnectorConfig config) throws ConnectionException {
        throw new ConnectionException(EnterpriseConnection.NOT_IN_BUILD);
    }
}
