/*
 * Gives StatelessBeanProvider's server setup and teardown empty bodies, leaving tag handling to
 * the inherited BeanProviderImpl methods.
 */
package net.evsavo.bean;

import java.util.Properties;

public class StatelessBeanProviderImpl extends BeanProviderImpl implements StatelessBeanProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.StatelessBeanProvider#serverSetup(java.util.Properties)
	 */
	public void serverSetup(Properties parms) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.StatelessBeanProvider#serverTeardown()
	 */
	public void serverTeardown() {
	}
}
