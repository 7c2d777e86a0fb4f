// Stand-in for the Salesforce enterprise API (com.sforce.soap.enterprise, generated for each Salesforce org; no
// registry serves it): only the members this program calls. It talks to no server.
package com.sforce.soap.enterprise.sobject;

public class SObject {
    /**
     * Never set: always null.
     */
    private String id;

    public String getId() {
        return id;
    }
}
