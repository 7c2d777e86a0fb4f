/*
 * Holds a template's type, its autotag data, and the variable and datasource names taken from the
 * values of two maps. The names are stored as arrays sorted in natural String order.
 */
package net.evsavo.xmlreport;

/**
 * This contains the information on a specific template - what type of template it is and what
 * variables and data sources it pulls from.
 */
public class TemplateInfo {

    private int templateType;
    private String [] vars;
    private String [] datasources;
    private String autotagData;

    /**
     * Only the map values are kept and the keys are ignored. Values must be non-null Strings, or
     * the cast or the sort throws. Duplicate values are kept, and an empty map gives an empty
     * array.
     */
    TemplateInfo(int templateType, java.util.Map datasourceMap, java.util.Map varMap, String autotagData) {
        this.templateType = templateType;
        this.autotagData = autotagData;

        // vars is never null
        vars = new String[varMap.size()];
        int i = 0;
        for (java.util.Iterator j = varMap.values().iterator(); j.hasNext();) {
            vars[i++] = (String)j.next();
        }
        java.util.Arrays.sort(vars);

        datasources = new String[datasourceMap.size()];
        i = 0;
        for (java.util.Iterator j = datasourceMap.values().iterator(); j.hasNext();) {
            datasources[i++] = (String)j.next();
        }
        java.util.Arrays.sort(datasources);
    }

    /**
     * The type of template.
     * @return The type of template.
     */
    public int getTemplateType() {
        return templateType;
    }

    /**
     * The variables used in the template, sorted. May be empty.
     * @return The variables used in the template.
     */
    public String [] getVars() {
        // The stored array itself is returned, so a caller's changes to it are seen by every later
        // call.
        return vars;
    }

    /**
     * The datasources used in the template, sorted. May be empty.
     * @return The datasources used in the template.
     */
    public String [] getDatasources() {
        return datasources;
    }

    /**
     * The autotag data used on this template.
     * @return The autotag data used on this template.
     */
    public String getAutotagData() {
        return autotagData;
    }

}
