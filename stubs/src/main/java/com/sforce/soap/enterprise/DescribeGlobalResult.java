// Stand-in for the Salesforce enterprise API (com.sforce.soap.enterprise, generated for each Salesforce org; no
// registry serves it): only the members this program calls. It talks to no server.
package com.sforce.soap.enterprise;

public class DescribeGlobalResult {
    /**
     * Never filled, so always empty; the server's answer lists the org's objects.
     */
    private DescribeGlobalSObjectResult[] sobjects = new DescribeGlobalSObjectResult[0];

    public DescribeGlobalSObjectResult[] getSobjects() {
        return sobjects;
    }
}
