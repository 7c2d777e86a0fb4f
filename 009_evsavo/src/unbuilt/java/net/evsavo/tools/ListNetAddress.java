package net.evsavo.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Lists all net addresses available. Useful for trouble shooting networking issues. You can support with 'ping(host.address)'
 */
public class ListNetAddress {
			/**
	         * Lists all net addresses available. Useful for trouble shooting networking issues. You can support with 'ping(host.address)'.
	         * @param args command line arguments.
	         */
	public static void main(String [] args) throws UnknownHostException {
        // An unresolvable local host throws UnknownHostException out of main. Every address the
        // host name resolves to is listed, with its reverse-resolved name.
        InetAddress addr = InetAddress.getLocalHost();
        System.out.println("local address = " + addr.getHostAddress());
        System.out.println("local name = " + addr.getHostName());
        InetAddress[] all = InetAddress.getAllByName(addr.getHostName());
        System.out.println("All IP addresses:");
        for (int i = 0; i < all.length; i++)
            System.out.println("     " + all[i].getHostAddress() + "  " + all[i].getHostName());
    }
}
