/*
 * Prints the local host's address and name, then every IP address that name resolution returns for
 * that host name, with each address's own host name.
 */
package net.evsavo.tools;

public class ListNetAddress
{
	static public void main(String[] args) throws java.net.UnknownHostException
	{
		java.net.InetAddress		addr = java.net.InetAddress.getLocalHost();
		System.out.println("local address = "+ addr.getHostAddress());
		System.out.println("local name = "+ addr.getHostName());
		
		// The lookup goes back through the host name, so the list reflects what the resolver maps
		// that name to.
		java.net.InetAddress []	addrs = java.net.InetAddress.getAllByName(addr.getHostName());
		System.out.println("All IP addresses:");
		for (int x=0; x < addrs.length; ++x)
			System.out.println("     "+ addrs[x].getHostAddress() +"  "+ addrs[x].getHostName());
	}
}
