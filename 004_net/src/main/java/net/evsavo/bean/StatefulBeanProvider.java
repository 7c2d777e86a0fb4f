package net.evsavo.bean;

import java.util.Properties;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.xmlreport.ProcessReport;

/**
 * This exposes everything our tags need from a provider of data from a Java Bean (JavaBean, Hashmap or Collection).
 * 
 */
public interface StatefulBeanProvider extends BeanProvider
{
   // report processing --------------------------------------------------------
   /**
    * This is called just before the report is processed, allowing the provider to do any setup required.
    * @param report the report being processed.
    * @param parms: a list of argements with an optional prefix.
    * @throws BeanProviderException if fails
    */
   public void reportSetup(ProcessReport report, Properties parms) throws BeanProviderException;

   /**
    * This is called just after the report is processed, allowing the provider to do any cleanup required.
    * @throws BeanProviderException if fails
    */
   public void reportTeardown() throws BeanProviderException;

   /**
    * This is called when a new data source is set, allowing the provider to do any setup required.
    *
    * @param root the data source provider.
    * @param startProperty the starting property.
    * @throws BeanProviderException if fails
    */
   public void datasourceSetup(DataSourceProvider root, String startProperty) throws BeanProviderException;

   /**
    * This is called when the data source is done, allowing the provider to do any cleanup required.
    * @throws BeanProviderException if fails
    */
   public void datasourceTeardown() throws BeanProviderException;

}
