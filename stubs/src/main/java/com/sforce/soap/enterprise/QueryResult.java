// Stand-in for the Salesforce enterprise API (com.sforce.soap.enterprise, generated for each Salesforce org; no
// registry serves it): only the members this program calls. It talks to no server.
package com.sforce.soap.enterprise;

import com.sforce.soap.enterprise.sobject.SObject;

public class QueryResult {
    /**
     * Fixed values: done, no locator, no records, size zero.
     */
    private boolean done = true;
    private String queryLocator;
    private SObject[] records = new SObject[0];
    private int size;

    public boolean isDone() {
        return done;
    }

    public String getQueryLocator() {
        return queryLocator;
    }

    public SObject[] getRecords() {
        return records;
    }

    public int getSize() {
        return size;
    }
}
