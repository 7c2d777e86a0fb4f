/*
 * Gives the StatefulBeanProvider setup and teardown hooks empty bodies, so a subclass keeps the
 * tag handling inherited from BeanProviderImpl and overrides only the report or data source steps
 * it needs.
 */
package net.evsavo.bean;

import java.util.Properties;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.xmlreport.ProcessReport;

/**
 * None of the four hooks keeps state or throws BeanProviderException, although the interface
 * allows it, so a caller can invoke any of them in any order.
 */
public class StatefulBeanProviderImpl extends BeanProviderImpl implements StatefulBeanProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.StatefulBeanProvider#reportSetup(net.evsavo.xmlreport.ProcessReport, java.util.Properties)
	 */
	public void reportSetup(ProcessReport report, Properties parms) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.StatefulBeanProvider#reportTeardown()
	 */
	public void reportTeardown() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.StatefulBeanProvider#datasourceSetup(net.evsavo.datasource.DataSourceProvider, java.lang.String)
	 */
	public void datasourceSetup(DataSourceProvider root, String startProp) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.StatefulBeanProvider#datasourceTeardown()
	 */
	public void datasourceTeardown() {
	}
}
