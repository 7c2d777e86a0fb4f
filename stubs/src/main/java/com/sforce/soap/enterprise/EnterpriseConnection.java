// Stand-in for the Salesforce enterprise API (com.sforce.soap.enterprise, generated for each Salesforce org; no
// registry serves it): only the members this program calls. It talks to no server.
package com.sforce.soap.enterprise;

import com.sforce.ws.ConnectionException;

public class EnterpriseConnection {
    static final String NOT_IN_BUILD = "the org's generated Salesforce enterprise API is not in this build (stand-in)";

    /**
     * Every call throws here, where the generated API sends the request to the org.
     */
    public QueryResult query(String soql) throws ConnectionException {
        throw new ConnectionException(NOT_IN_BUILD);
    }

    public QueryResult queryMore(String queryLocator) throws ConnectionException {
        throw new ConnectionException(NOT_IN_BUILD);
    }

    public DescribeGlobalResult describeGlobal() throws ConnectionException {
        throw new ConnectionException(NOT_IN_BUILD);
    }

    public DescribeSObjectResult describeSObject(String sObjectType) throws ConnectionException {
        throw new ConnectionException(NOT_IN_BUILD);
    }

    public void logout() throws ConnectionException {
        throw new ConnectionException(NOT_IN_BUILD);
    }
}
