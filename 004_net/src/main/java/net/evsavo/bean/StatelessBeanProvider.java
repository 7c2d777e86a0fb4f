package net.evsavo.bean;

import java.util.Properties;

/**
 * This exposes everything our tags need from a provider of data from a Java Bean (JavaBean, Hashmap or Collection).
 * 
 */
public interface StatelessBeanProvider extends BeanProvider
{
	// report processing --------------------------------------------------------

	/**
	 * This is called before the batch is processed, allowing the provider to do any setup required.
	 * @param parms: a list of arguments with an optional prefix.
	 * @throws BeanProviderException if fails
	 */
	public void serverSetup(Properties parms) throws BeanProviderException;

	/**
	 * This is called just after the batch is processed, allowing the provider to do any cleanup required.
	 * @throws BeanProviderException if fails
	 */
	public void serverTeardown() throws BeanProviderException;

}
