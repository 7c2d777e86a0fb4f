package net.evsavo.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import net.evsavo.env.LicenseDaemon;
import net.evsavo.xmlreport.LocaleUtil;

public class ListServers implements Runnable
{
	// the multicast (Class-D) group address the server query is sent to
	// (Range from 224.0.0.0 to 239.255.255.255)
	private static String groupAddress = "224.168.101.200";
	// the predefined port used for socket communication
	private static int port = 1707;

	/**
	 * Convenience function to retrieve all the servers.
	 * @param timeout time in milleseconds between asking for information and when it is too late for it to be there.
	 * @return a list of all the servers that answered the query.
	 * @throws java.io.IOException error accessing network information; see message for details.
	 * @throws java.lang.InterruptedException internal error; see message for details.
	 */
	public static ServerInfo[] getServers(int timeout) throws java.io.IOException, java.lang.InterruptedException {
		ListServers serv = new ListServers();
		serv.sendQuery();
		// Only replies that arrive within timeout milliseconds after the query is sent are
		// returned.
		Thread.sleep(timeout);
		// at this point we are done pounding the multicast, so close the multicast socket so no more
		// servers can happen
		serv.socket.close();
		ServerInfo [] ret = new ServerInfo[serv.servers.size()];
		for (int i=0; i < ret.length; ++i)
			ret[i] = serv.servers.get(i);
		return ret;
	}

	private DatagramSocket socket = null;
	ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();

	public class ServerInfo {
		private String version;
		private String hostAddress;
		private String hostName;
		public ServerInfo(String vers, String hostAddress, String hostName) {
			this.version = vers;
			this.hostAddress = hostAddress;
			this.hostName = hostName;
		}
		public String getVersion() {
			return version;
		}
		public String getHostAddress2() {
			return hostAddress;
		}
		public String getHostName2() {
			return hostName;
		}
	}

	/**
	 * Opens a fresh unbound socket on each call. Replies are read from this same socket, so it
	 * must exist before the receiver thread starts.
	 */
	private void sendQuery() throws InterruptedException, IOException {
		socket = new DatagramSocket();

		// get the multicast address - where to send server queries to
		InetAddress mcastaddr = InetAddress.getByName(groupAddress);

		// creates a thread for the receiver of incoming server information
		Thread serverEnumerator = new Thread(this);
		serverEnumerator.setName("ServerEnumerator");
		serverEnumerator.start();

		// sleep briefly to allow the receiver thread to start, so the answers are not missed.
		Thread.sleep(100);

		// the query message sent to any listening servers.
		byte[] data = ("XWR cmd=QUERY").getBytes();

		// construct a new datagram packet containing the above data.
		DatagramPacket packet = new DatagramPacket(data, data.length, mcastaddr, port);

		// sends the packet
		socket.send(packet);
	}

	/**
	 * Listens for datagrams on a UDP socket and decodes the information in them.
	 */
	public void run() {
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[100], 100);
				socket.receive(p);
				String message = new String(p.getData(), p.getOffset(), p.getLength());
				// Two reply formats are accepted. One is "WR:SERVER:" followed by the version, and
				// substring(10) drops that 10-character prefix. The other is "XWR " followed by
				// cmd and version parameters.
				if (message.startsWith("WR:SERVER:"))
					servers.add(new ServerInfo(message.substring(10), p.getAddress().getHostAddress(), p.getAddress().getHostName()));
				else if (message.startsWith("XWR ")) {
					message = message.substring(4).trim();
					if (LicenseDaemon.getParameter(message, "cmd").equals("SERVER"))
						servers.add(new ServerInfo(LicenseDaemon.getParameter(message, "version"), p.getAddress().getHostAddress(),
												   p.getAddress().getHostName()));
				}
			}
		} catch (SocketException se) {  // someone else closed the socket - just exit
		} catch (IOException e) {
			System.out.println("Error: "+ e);
		}
	}


	/**
	 * Main entry point to list servers.
	 *
	 * @param args Java style command line arguments. See the function description which will be shown if they are wrong.
	 */
	public static void main(String[] args) throws Exception {
		// Two or more arguments, or "-?" or "/?", print usage and exit.
		if (args.length > 1 || (args.length == 1 && (args[0].equals("-?") || args[0].equals("/?"))))
		{
			System.out.println(LocaleUtil.getResource("listservers.cmd1"));
			return;
		}

		// A single argument such as "-p1707" overrides the static port before any query is sent.
		// "-p" without digits prints usage and rethrows.
		if (args.length > 0 && args[0].startsWith("-p"))
		{
			try
			{
				port = Integer.parseInt(args[0].substring(2));
			}
			catch (NumberFormatException nfe)
			{
				System.out.println(LocaleUtil.getResource("listservers.cmd1"));
				System.out.println(LocaleUtil.getResource("listservers.cmd2"));
				throw nfe;
			}
		}

		System.out.println(LocaleUtil.formatMessage("listservers.cmd3", Integer.toString(port)));
		System.out.println(LocaleUtil.getResource("listservers.cmd4"));

		// Repeats forever, querying every 5 seconds with a new socket and a new receiver thread
		// each round.
		while (true) {
			System.out.println();
			System.out.println(LocaleUtil.getResource("listservers.cmd5"));
			ServerInfo[] servers = getServers(5000);
			for (int i=0; i < servers.length; ++i) {
				System.out.println(LocaleUtil.formatMessage("listservers.server", new Object[] {servers[i].getVersion(), servers[i].getHostAddress2(), servers[i].getHostName2()}));
			}
		}
	}
}
