/*
 * Counts how many servers sharing this license run on the local network and, for some keys,
 * confirms the key with a web service. start() first runs ReceiveDaemon, which builds the shared
 * message strings and opens a direct datagram socket, then runs this object as a multicast
 * listener on port 1707, then sends one CHECK through CheckThread. Peers answer CHECK on the
 * direct socket, and ReceiveDaemon records each distinct responder. reportOverLimit() later
 * compares those counts with the licensed count, and notifyThreadStart/End feed the per-host
 * thread limit kept in run(). The fields are written by these daemon threads and read by callers,
 * and the offline report counters are static across instances.
 */
package net.evsavo.env;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;

import net.evsavo.env.xml.DomDocument;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseConfig;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class LicenseReporter implements Runnable {
    /**
     * Base of the license service; checkWithServer appends the report path to it.
     */
    private static String serverUrl = "http://license-server.example";
    /**
     * Number of distinct responders recorded by ReceiveDaemon since the last start();
     * reportOverLimit throws once it exceeds licensedCount.
     */
    private int responseCount= 0;
    /**
     * Copied from key.getMaxLicensedCount() by ReceiveDaemon, so it stays 0 until that thread has
     * run.
     */
    private int licensedCount;
    /**
     * Set by ReceiveDaemon when the key allows zero reports; ranReport then sends nothing.
     */
    private boolean skipReports = false;

    private LicenseConfig config;
    private LicenseConfig.Key key;

    private MulticastSocket multicastSocket = null;
    private DatagramSocket datagramSocket = null;
    /**
     * Each flag is set by its daemon thread once its socket exists; start() polls both with a
     * bounded wait.
     */
    private boolean receiverReady = false;
    private boolean multicastReady = false;
    
    /**
     * Net count of THREAD_START minus THREAD_END messages carrying this host's NEW_GUID and cert,
     * kept by run().
     */
    private int threadCount = 0;
    /**
     * Fair semaphore with key.getMaxThreads() permits, created only for thread-limited keys and
     * otherwise null; run() takes a permit per counted start and returns one per counted end.
     */
    Semaphore threadSemaphore;

    /**
     * The four strings below are built by ReceiveDaemon before it sets receiverReady, so they are
     * null until then and every sender depends on that order.
     */
    private String requestPrefix;
    private String certId;
    private String serverInfo;
    private String certInfo;
    
    /**
     * Responder addresses and user GUID strings, both recreated by each start(), appended by
     * ReceiveDaemon without duplicates and read by reportOverLimit.
     */
    private ArrayList responderAddresses;
    private ArrayList userGuids;

    /**
     * Group joined by run(); the resolved address goes into the static multicastGroup, which every
     * sender uses.
     */
    private static String multicastAddress = "224.168.101.200";
    private static InetAddress multicastGroup;

    /**
     * Set to true by run() when the thread limit is exceeded and never cleared in this class, so
     * every later reportOverLimit call throws code 21.
     */
    boolean overLimit = false;
    
    // Number of offline reports made on the current day of the year.
    private static int offlineReportsToday = 0;
    /**
     * -1 means no offline report has been made yet; checkWithServer sets it on the first offline
     * fallback and resets offlineReportsToday whenever the day of year changes.
     */
    private static int reportDayOfYear = -1;
    
    /**
     * Pending report count shared by all instances and touched only through updateCounter under
     * lock.
     */
    private static int reportCounter = 0;
    private static final Object lock = new Object();
    
    private static Logger log = Logger.getLogger(LicenseReporter.class);

    private static boolean logging = false;
    
    static {
        // Licensing logs are on only when the property, trimmed and lower-cased, equals "true"; a
        // missing property leaves them off.
        String tmp = EvsavoWrapper.getProperty("logging.licensing");
        if (tmp != null)
            logging = tmp.toLowerCase().trim().equals("true");
    }

    /**
     * Closing a socket makes a blocked receive() in ReceiveDaemon or run() throw, which ends that
     * loop through its catch and finally blocks.
     */
    public void stopSockets() {
        try {
            Thread.sleep(10);
            // Close all the sockets.
            if (multicastSocket != null)
                closeSocket(multicastSocket);
            if (datagramSocket != null)
                closeSocket(datagramSocket);
            Thread.sleep(10);
        } catch (Exception ex) {
            if (logging)
                log.warn("close error", ex);
        }
    }

    /**
     * Checks state first, so calling it on an already closed socket does nothing.
     */
    private static void closeSocket(DatagramSocket sock) {
        if (sock.isConnected())
            sock.disconnect();

        if (!sock.isClosed())
            sock.close();
    }
    
    /**
     * Throws code 21 while the thread limit is latched, returns when no more responders than
     * licensed were seen, and otherwise throws code 14 listing the responders. For example, with
     * licensedCount 2 and three responders, where address A holds users a and b, the detail reads
     * like "Running: 3, Licensed: 2 Addr: A (users: a, b), B, C", with addresses in HashMap order.
     */
    public void reportOverLimit() throws LicenseException {
    	if (this.overLimit)
    		throw new LicenseException(21, " " + key.getMaxThreads() + " threads");
           
    	if (this.responseCount <= this.licensedCount)
    		return;
    
        String detailMesg = "Running: " + responseCount + ", Licensed: " + licensedCount;
        // Place all the addresses in a HashMap and remove duplicates.
        Map usersbyAddress = new HashMap();
        if (responderAddresses != null && responderAddresses.size() > 0) {
        	for (int i = 0; i < responderAddresses.size(); i++) {
                String stAddr = ((InetAddress)responderAddresses.get(i)).getHostAddress(); 
        		usersbyAddress.put(stAddr, new DupInfo(stAddr));
        	}
        }
        
        // Now go through the userguid buffer and add each user to its address.
        if (userGuids != null && userGuids.size() > 0) {
        	for (int i = 0; i < userGuids.size(); i++) {
        		String stGuid =  (String)userGuids.get(i);
        		// Entries are split at their first two colons: "g:A:alice" gives address A and
        		// user alice; entries with fewer than two colons are skipped.
        		int start = stGuid.indexOf(':');
        		if (start == -1)
        			continue;
        		int start2 = stGuid.indexOf(':', start + 1);
        		if (start2 == -1)
        			continue;

        		String stAddr = stGuid.substring(start + 1, start2);
        		String stUser = stGuid.substring(start2 + 1);
        		
                if (!usersbyAddress.containsKey(stAddr))
                	usersbyAddress.put(stAddr, new DupInfo(stAddr));
        		((DupInfo)usersbyAddress.get(stAddr)).users.put(stUser, stUser);
        	}
        }
               
        if (usersbyAddress.size() > 0) {
            detailMesg += " Addr: ";
            Iterator it = usersbyAddress.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                DupInfo dupInfo = (DupInfo)entry.getValue(); 
                // An address with zero or one user is printed bare; only shared addresses list
                // their users.
                if (dupInfo.users.size() <= 1)
                    detailMesg += dupInfo.address;
                else {
                    detailMesg += dupInfo.address + " (users: ";
                    Iterator itu = dupInfo.users.keySet().iterator();
                    while (itu.hasNext()) {
                    	detailMesg +=  itu.next();
                    	if (itu.hasNext())
                            detailMesg +=  ", ";
                    }
                    detailMesg += ")";
                }
                if (it.hasNext())
                    detailMesg += ", ";
            }
        }

    	throw new LicenseException(14, detailMesg);
    }

    // An address and the users seen from it.
    private class DupInfo {
        String address;
        Map users;
        
        private DupInfo(String address) {
            this.address = address;
            this.users = new HashMap();
        }
    }

    /**
     * Must run before the other methods: it resets the counters and lists, and does nothing more
     * when the config is disabled. The receiver starts first because run() and CheckThread use the
     * strings and the direct socket it creates; any setup failure is only logged.
     */
    public void start(LicenseConfig config, LicenseConfig.Key key) {
        this.config = config;
        this.key = key;
        this.responseCount = 0;
        responderAddresses = new ArrayList();
        userGuids = new ArrayList();
        
        if (!config.isEnabled())
            return;

        if (key.isThreadLimited())
			threadSemaphore = new Semaphore(key.getMaxThreads(), true);
        
        try {
            // Set up the receiving datagram socket.
            Thread marco = new Thread(new ReceiveDaemon());
            marco.setName("marco");
            marco.setDaemon(true);
            marco.start();

            // Wait briefly until the receiver is ready.
            int waitTime = 1;
            while (this.receiverReady == false && waitTime < 500) {
                Thread.sleep(waitTime);
                waitTime *= 2;
            }

            // A receiver that failed or has not yet opened its socket leaves it null, so no
            // multicast listener or CHECK is started.
            if (this.datagramSocket == null)
            	return;
            
            // Set up the multicast socket.
            Thread polo = new Thread(this);
            polo.setName("polo");
            polo.setDaemon(true);
            polo.start();

            // Wait briefly until the multicast socket is ready.
            waitTime = 1;
            while (this.multicastReady == false && waitTime < 500) {
                Thread.sleep(waitTime);
                waitTime *= 2;
            }

            if (this.multicastSocket == null)
            	return;

            // Ask the other servers on the network to report their licenses.
            Thread shout = new Thread(new CheckThread());
            shout.setName("shout");
            shout.setDaemon(true);
            shout.start();
    		Thread.sleep(0);
        } catch (Exception ex) {
            if (logging)
                log.warn("deamon", ex);
        }
    }
    
    /**
     * Only ex-product 5 or 6 is checked with the web service; any LicenseException from
     * checkWithServer reaches the caller.
     */
    public void checkLicense() {
        if (key.getExProduct() == 5 || key.getExProduct() == 6)
            checkWithServer();
    }

    /**
     * Multicasts a REPORT with this host's certInfo to the group; send errors are only logged.
     */
    public void ranReport() {
        try {
            if (skipReports || multicastSocket == null) // skipReports only true if numReports == 0.
                return;

            String mesg = "XWR cmd=REPORT;" + certInfo;
            if (logging && log.isDebugEnabled())
                log.debug("ran report: " + mesg);
            byte[] msg = mesg.getBytes();
            DatagramPacket hi = new DatagramPacket(msg, msg.length, multicastGroup, 1707);
            multicastSocket.send(hi);
        } catch (IOException ex) {
            if (logging)
                log.warn("ranReport", ex);
        }
    }
    
    /**
     * run() on each listener counts this message only when its NEW_GUID and cert match that host's
     * own, so the count depends on the group delivering the packet back to the sender.
     */
    public void notifyThreadStart() {
        try {
            if (key == null || !key.isThreadLimited())
                return;
            if (multicastSocket == null)
                return;

            String mesg = "XWR cmd=THREAD_START;" + certInfo;
            if (logging && log.isDebugEnabled())
                log.debug("thread start: " + mesg);
            byte[] msg = mesg.getBytes();
            DatagramPacket hi = new DatagramPacket(msg, msg.length, multicastGroup, 1707);
            multicastSocket.send(hi);
        } catch (IOException ex) {
            if (logging)
                log.warn("thread start", ex);
        }
    }

    /**
     * Mirror of notifyThreadStart; the matching run() branch releases a permit and lowers
     * threadCount.
     */
    public void notifyThreadEnd() {
        try {
            if (key == null || !key.isThreadLimited())
                return;

            if (multicastSocket == null)
                return;

            String mesg = "XWR cmd=THREAD_END;" + certInfo;
            if (logging && log.isDebugEnabled())
                log.debug("thread end: " + mesg);
            byte[] msg = mesg.getBytes();
            DatagramPacket hi = new DatagramPacket(msg, msg.length, multicastGroup, 1707);
            multicastSocket.send(hi);
        } catch (IOException ex) {
            if (logging)
                log.warn("thread end", ex);
        } 
    }

    @Override
    public void run() {
        try {
            // multicastReady is set only after the group is joined, which start() waits for before
            // sending CHECK.
            multicastGroup = InetAddress.getByName(multicastAddress);
            multicastSocket = new MulticastSocket(1707);
            multicastSocket.joinGroup(multicastGroup);
            multicastReady = true;
            // Old-format requests carry requestPrefix, so they are answered only by peers with the
            // same cert, report count and dev flag.
            String checkTag = requestPrefix + "CHECK";
            
            while (true) {
                // Datagrams longer than 1024 bytes are cut to the buffer; text is decoded in the
                // platform charset, matching getBytes() on the sending side.
                DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                multicastSocket.receive(p);
                String mesg = new String(p.getData(), p.getOffset(), p.getLength());
    			if (logging && log.isDebugEnabled())
    				log.debug("multi: " + p.getAddress() + ":" + p.getPort() + " " + mesg);
                
    			// Replies go out on the direct socket to the sender's own address and port.
    			if (mesg.equals("WR:QUERY")) {
                    byte[] msg = ("WR:SERVER:" + ProcessReport.getVersion()).getBytes();
    			    DatagramPacket dp = new DatagramPacket(msg, msg.length, p.getAddress(), p.getPort());
    	            datagramSocket.send(dp);
    			} else if (mesg.startsWith(checkTag)) {
                    // the reply port follows the ';'
    			    int pos = mesg.indexOf(';');
    			    if (pos == -1)
    			        continue;
    			    int port = 0;
    			    try {
    			        port = Integer.parseInt(mesg.substring(pos + 1));
    			    } catch (Exception ex) {
    			        continue; // not a valid port
    			    }
	                // For example "WR:7:3:0:CHECK;5000" from a peer with the same prefix gets
	                // "WR:7:3:0:REPLY" sent to its address at port 5000; a missing ';' or a
	                // non-numeric port is ignored.
	                byte[] msgReply = (requestPrefix + "REPLY").getBytes();
                    DatagramPacket dpReply = new DatagramPacket(msgReply, msgReply.length, p.getAddress(), port);
                    datagramSocket.send(dpReply);
    			} else if (mesg.startsWith("XWR ")) {
    			    // The rest is parsed as key=value pairs separated by ';' through
    			    // getQueryParam.
    			    mesg = mesg.substring(4).trim();
    			    String engine = getQueryParam(mesg, "engine");
    			    // A message without engine is treated as addressed to this engine.
    			    if (engine.length() > 0 && !engine.equals("JAVA"))
    			        continue; // a different engine, not for us.
    			    String cmd = getQueryParam(mesg, "cmd");
    			    // With maxThreads 2, the third counted start makes threadCount 3 and latches
    			    // overLimit; a failed tryAcquire latches it too, and then code 21 is thrown.
    			    if (cmd.equals("THREAD_START")) {
    			        if (config == null || !key.isThreadLimited())
    			            continue;
    			        String newGuid = getQueryParam(mesg, "NEW_GUID");
                        String cert = getQueryParam(mesg, "cert");
    			        if (newGuid.equals(SystemWrapper.getHostGUID()) && cert.equals(Integer.toString(config.getCert()))) {
    			            threadCount++;
    			            if (!overLimit) {
                                overLimit = threadCount > key.getMaxThreads();
                                if (threadSemaphore != null && !threadSemaphore.tryAcquire())
                                    overLimit = true;
    			            } 
    			            if (overLimit)
                                throw new LicenseException(21, " " + key.getMaxThreads() + " threads");
    			        } else {
    			            // Starts from a different host GUID or cert are not counted.
    			            Checks.flagMismatch();
    			        }
    			    } else if (cmd.equals("THREAD_END")) {
                        if (config == null || !key.isThreadLimited())
                            continue;
                        String newGuid = getQueryParam(mesg, "NEW_GUID");
                        String cert = getQueryParam(mesg, "cert");
                        if (newGuid.equals(SystemWrapper.getHostGUID()) && cert.equals(Integer.toString(config.getCert()))) {
                            if (threadSemaphore != null)
                                threadSemaphore.release();
                            threadCount--;
                        } else {
                            Checks.flagMismatch();
                        }
                    } else if (cmd.equals("QUERY")) {
                        byte[] msg = serverInfo.getBytes();
                        DatagramPacket dp = new DatagramPacket(msg, msg.length, p.getAddress(), p.getPort());
                        datagramSocket.send(dp);
                    } else if (cmd.equals("CHECK")) {
                        try {
                            int port = Integer.parseInt(getQueryParam(mesg, "port"));
                            byte[] msg = ("XWR cmd=REPLY;" + certInfo).getBytes();
                            DatagramPacket dp = new DatagramPacket(msg, msg.length, p.getAddress(), port);
                            datagramSocket.send(dp);
                        } catch (Exception ex) { 
                        }
                    }
    			}
            }
        } catch (IOException ex) {
            if (logging)
                log.warn("multi", ex);
        } finally {
            try {
                // Leaves the group and closes the socket however the loop ended.
                multicastSocket.leaveGroup(multicastGroup);
                multicastSocket.close();
            } catch (IOException ex) {
                if (logging)
                    log.warn("multi", ex);
            }
        }
    }
    
    /**
     * Gets the value for the desired key in a query string formatted as:
     * key1=value1;key2=value2
     * @param mesg query string to search
     * @param key key to get value on.
     * @return value of the requested key, or an empty string if not found.
     */
    public static String getQueryParam(String mesg, String key) {
        // Keys match only at the start or right after a ';', so "report=" is not found for key
        // "port", and the first match wins. For example "cmd=CHECK;port=5000" with key "port"
        // finds ";port=" at 9, starts at 15 and returns "5000"; values cannot contain ';'.
        int startMesg;
        String keyString = key + "=";
        if (mesg.startsWith(keyString))
            startMesg = keyString.length();
        else {
            startMesg = mesg.indexOf(";" + keyString);
            if (startMesg == -1)
                return "";
            startMesg += keyString.length() + 1;
        }
        int endMesg = mesg.indexOf(';', startMesg);
        if (endMesg == -1)
            endMesg = mesg.length();
        
        return mesg.substring(startMesg, endMesg);
    }
    
    private void checkWithServer() {
        String variable = "n";

        String name = key.getLicenseName();
        String keyEncrypted = key.getLicenseKey();

        // Takes the pending count and resets it, adding one for this report. Offline calls put the
        // count back, so after two offline calls reports is 1 then 2, and the next reachable call
        // sends 3.
        int reports = updateCounter(true, 0) + 1;
        Random generator = new Random();
        // A random digit 0 to 7 sent as t; the server must echo it, tying the reply to this
        // request.
        String r1 = (new Integer(generator.nextInt(8))).toString();

        String hostname = "";
        try {
            InetAddress myHost = InetAddress.getLocalHost();
            hostname = myHost.getCanonicalHostName();
            // Names longer than 30 characters are cut to their first 29.
            if (hostname.length() > 30)
                hostname = hostname.substring(0, 29);
        } catch (Exception e) {
            // hostname stays empty
        }

        byte[] data;
        try {
            String xml = "<a n=\"" + name + "\" k=\"" + keyEncrypted + "\" r=\"" + reports + "\" t=\"" + r1 + "\" d=\"" + hostname +
                            "\"/>";
            // The 122-character cap keeps the UTF-16LE request at 244 bytes or less, since
            // sendRequest encrypts it as one block; the error text shows the key's length, not the
            // key.
            if (xml.length() > 122)
                throw new LicenseException(15, "String length greater than maximum of 122" +
                                ": <a n=\"" + name + "\" k=\"" + keyEncrypted.length() + "\" r=\"" + reports + "\" t=\"" + r1 + "\" d=\"" +
                                hostname + "\"/>");
            data = xml.getBytes("UTF-16LE");
        } catch (Exception e) {
            throw new LicenseException(15, "Failed to encode request. " + e.getMessage());
        }

        URL url;
        try {
            url = new URL(serverUrl + "/LicenseService.svc/v1/report");
        } catch (Exception e) {
            throw new LicenseException(15, "Failed to create URL. " + e.getMessage());
        }

        // Mode 1 requires the service: any failure other than a LicenseException becomes code 24.
        if (key.getMode() == 1) {
            try {
                DomDocument dom = sendRequest(url, data);

                String embedded = dom.evaluateString("/d/@e");
                String tt = dom.evaluateString("/d/@t");
                // The reply must have e equal to "y" and t equal to the digit sent, both compared
                // ignoring case.
                if (embedded.compareToIgnoreCase("y") != 0 || r1.compareToIgnoreCase(tt) != 0)
                    throw new LicenseException(24, "License key is not valid.");
            } catch (LicenseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new LicenseException(24, "Error contacting license server.\n" + ex.getMessage() + "\n" + ex.getStackTrace());
            }
        } else if (key.getMode() == 2) {
            // An invalid embedded key or a wrong value of t both give the same error.
            try {
                DomDocument dom = sendRequest(url, data);

                String embedded = dom.evaluateString("/d/@e");
                String tt = dom.evaluateString("/d/@t");
                if (embedded.compareToIgnoreCase("y") != 0 || r1.compareToIgnoreCase(tt) != 0)
                    throw new LicenseException(24, "License key is not valid.");
            } catch (LicenseException ex) {
                throw ex;
            } catch (Exception ex) {
                // Mode 2 falls back to a daily allowance only when the service cannot be reached
                // or answers badly, not when it rejects the key.
                if (key.getDailyOfflineMax() > 0) {
                    // Server not reachable: allow a limited number of offline reports per day.
                    GregorianCalendar gc = new GregorianCalendar();
                    if (reportDayOfYear == -1)
                        reportDayOfYear = gc.get(Calendar.DAY_OF_YEAR); // when first run, set days to start from first report.
                    // With a maximum of 3, the fourth offline call on the same day of year throws
                    // code 4; the first call on a different day starts again from 0.
                    if (gc.get(Calendar.DAY_OF_YEAR) != reportDayOfYear) {
                        reportDayOfYear = gc.get(Calendar.DAY_OF_YEAR);
                        offlineReportsToday = 0;
                    }
                    if (offlineReportsToday >= key.getDailyOfflineMax()) {
                        throw new LicenseException(4, "You have reached the daily maximum number of offline reports this license is set to allow.");
                    }
                    offlineReportsToday++;
                    // Puts this report's count back so it is sent with the next reachable report.
                    updateCounter(false, reports);
                }
            }
        } else
            throw new LicenseException(15, "Web-based mode: '" + key.getMode() + "' not supported in this version.");
    }

    /**
     * Returns the old value, then clears it when reset is true and adds newMax, all under the
     * shared lock. From 4, (true, 0) returns 4 and leaves 0; from 0, (false, 5) returns 0 and
     * leaves 5.
     */
    private int updateCounter(boolean reset, int newMax) {
        int results;
        synchronized (lock) {
            results = reportCounter;
            if (reset)
                reportCounter = 0;
            reportCounter += newMax;
        }
        return results;
    }

    /**
     * Encrypts the data with the license server's RSA public key, posts it to the url and parses the XML reply.
     */
    private DomDocument sendRequest(URL url, byte[] data) throws Exception {
    	byte[] encryptedText;
    	{
    		final String modulusDecoded = "nqmPlOkNDM09sPyDizBCm0KSAPAqOk2YnvJetpP83Gq36bU4SGeeTMLGOWISZlQKNHhexP0DcN0Ey0Bs6PFA8SyjAt0UaKaZuZzClchYK2Os/eInlboPxlsVm6kckGsdeBw8sPyOUQEcSZp0agPQgy3yxVfpRwscXxA9ZQewvdkueQdWlNGCqjkIYUmFS/UjcfEpeB+qU4Ag7vH5zx1I6oYfTjdfAgxtvGRNEyvdYKPJ1Hypd14VUBOm+bdvU4YkhB8aPI969QjtsZpVJoUG/ureww6lLSlAys8Gp8RyE5bzSuaYAwohxSawQvYpNkeXVKmX/sae50awdobubsQ7BQ==";
    		final String exponentDecoded = "AQAB";
    		// The key is built from a fixed Base64 modulus and exponent, read as unsigned
    		// big-endian numbers.
    		byte[] modulusBytes = Base64.decodeBase64(modulusDecoded.getBytes());
    		byte[] exponentBytes = Base64.decodeBase64(exponentDecoded.getBytes());

    		BigInteger modulus = new BigInteger(1, modulusBytes);
    		BigInteger exponent = new BigInteger(1, exponentBytes);

    		// Get a PublicKey instance using RSA
    		RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
    		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    		PublicKey pubKey2 = keyFactory.generatePublic(rsaPublicKeySpec);
    		// PKCS#1 padding with one doFinal call, so data longer than one RSA block makes
    		// doFinal throw.
    		Cipher cipher2 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    		cipher2.init(Cipher.ENCRYPT_MODE, pubKey2);
    		encryptedText = cipher2.doFinal(data);
    	}

        // POST the encrypted data using chunked streaming.
        HttpURLConnection ssConn = (HttpURLConnection) url.openConnection();
        ssConn.setDoOutput(true);
        ssConn.setDoInput(true);
        // Chunk length 0 selects the default chunk size, so no Content-Length is needed.
        ssConn.setChunkedStreamingMode(0);
        ssConn.setRequestProperty("Content-Type", "text/plain");
        ssConn.setRequestMethod("POST");

        OutputStream os = new BufferedOutputStream(ssConn.getOutputStream());
        os.write(encryptedText);
        os.flush();

        InputStream is = new BufferedInputStream(ssConn.getInputStream());
        // The reply body is parsed as XML before the connection is released.
        DomDocument dom = DomDocument.parse(is);

        ssConn.disconnect();
        os.close();
        is.close();

        return dom;
    }

    /**
     * Daemon thread that receives the direct replies from other servers and counts the licenses in use.
     */
    private class ReceiveDaemon implements Runnable {
        /**
         * Builds the message strings and licensed count first, then opens the socket, and only
         * then sets receiverReady, since start() and the other threads read those fields after
         * that flag. It returns, closing the socket, once responseCount passes licensedCount.
         */
        @Override
        public void run() {
            try {
                if (logging && log.isDebugEnabled())
                    log.debug("starting deamon host NEW_GUID=" + SystemWrapper.getHostGUID() + ", IP=" + SystemWrapper.getHostAddress());

                // Format is WR:CERT:NUM_REPORTS:DEV:
                requestPrefix = "WR:" + Integer.toString(config.getCert()) + ":" + Integer.toString(key.getNumReports()) +
                                (key.isDev() ? ":1:" : ":0:");
                // With cert 7, 3 reports and a dev key, requestPrefix above is "WR:7:3:1:";
                // certInfo carries the same cert and report count as key=value pairs for XWR
                // messages.
                certInfo = "cert=" + config.getCert() + ";NEW_GUID=" + SystemWrapper.getHostGUID() +
                					";NO_USER_GUID=" + SystemWrapper.getHostGUIDNoUsername() +
                                    ";GUID=" + SystemWrapper.oldGetHostGUID() + ";engine=JAVA" +
                                    ";numReports=" + Integer.toString(key.getNumReports()) + ";" + (key.isDev() ? "isDev=1" : "isDev=0");
	          	serverInfo = "XWR cmd=SERVER;version=" + ProcessReport.getVersion() + ";cert=" + config.getCert() + ";product=" + key.getProduct() +
	                  			";ex-product=" + key.getExProduct() + ";ex-platform=" + key.getExPlatform() + ";NEW_GUID=" + SystemWrapper.getHostGUID() + 
	        	                ";NO_USER_GUID=" + SystemWrapper.getHostGUIDNoUsername() +
	                  			";GUID=" + SystemWrapper.oldGetHostGUID();
                certId = Integer.toString(config.getCert());
                licensedCount = key.getMaxLicensedCount();
                skipReports = key.getNumReports() == 0;
                
                // Binds to any free local port; CheckThread advertises that port to peers.
                datagramSocket = new DatagramSocket();
                receiverReady = true;
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    datagramSocket.receive(p);
                    String data = new String(p.getData(), p.getOffset(), p.getLength());
    				if (logging && log.isDebugEnabled()) {
    					log.debug("direct: " + p.getAddress() + ":" + p.getPort() + " " + data);
    				}
                    
                    // Old-format replies count one per distinct address.
                    if (data.equals(requestPrefix + "REPLY")) {
                        // No need to put the same IP in the buffer twice.
                        boolean duplicate = false;
                        for (int i = 0; i < responderAddresses.size(); i++)
                            if (responderAddresses.get(i).equals(p.getAddress())) {
                                duplicate = true;
                                break;
                            }
                        if (duplicate)
                            continue;

    	                responderAddresses.add(p.getAddress());
                        responseCount++;
                        // Stop listening once over the licensed count.
                        if (responseCount > licensedCount)
                            return;
                    }

                    // New-format replies with this cert count one per distinct user GUID, using
                    // NO_USER_GUID instead when the key asks for it and the reply has one, so two
                    // users on one address count twice; the address is stored once for
                    // reportOverLimit.
                    if (data.startsWith("XWR ")) {
                        data = data.substring(4).trim();
                        if (getQueryParam(data, "cmd").equals("REPLY") && getQueryParam(data, "cert").equals(certId)) {
                            boolean duplicate = false;
                            String userGuid = getQueryParam(data, "NEW_GUID");
                            if (key.useNoUserGuid()) {
                            	String mesg2 = getQueryParam(data, "NO_USER_GUID");
                            	if (mesg2 != null && mesg2.length() > 0)
                            		userGuid = mesg2;
                            }
                            if (userGuid == null || userGuid.length() == 0)
                            	continue;

                            // No need to put the same user guid in the buffer twice.
                            for (int i = 0; i < userGuids.size(); i++)
                                if (userGuids.get(i).equals(userGuid)) {
                                    duplicate = true;
                                    break;
                                }
                            if (duplicate)
                                continue;

                            // store the user guid so we can report who ran the reports when we have an overage.
                            userGuids.add(userGuid);
                            
        	                duplicate = false;
        	                for (int i = 0; i < responderAddresses.size(); i++)
        	                    if (responderAddresses.get(i).equals(p.getAddress())) {
        	                        duplicate = true;
        	                        break;
        	                    }
        	                if (!duplicate)
        	                	responderAddresses.add(p.getAddress());
                            responseCount++;
                            if (responseCount > licensedCount)
                                return;
                        }
    				}
                }
            } catch (IOException e) { 
                if (logging)
                    log.warn("direct", e);
            } finally {
                if (datagramSocket != null)
                    datagramSocket.close();
            }
        }
    }
    
    /**
     * Sends one CHECK with the direct socket's port and certInfo to the group, then ends; start()
     * runs it only after both sockets exist.
     */
    private class CheckThread implements Runnable {
        @Override
        public void run() {
            try {
                String mesg = "XWR cmd=CHECK;port=" + Integer.toString(datagramSocket.getLocalPort()) + ";" + certInfo;
                if (logging && log.isDebugEnabled())
                    log.debug("check licenses: " + mesg);
                byte[] msg = mesg.getBytes();
                DatagramPacket hi = new DatagramPacket(msg, msg.length, multicastGroup, 1707);
                multicastSocket.send(hi);
            } catch (IOException ex) {
                if (logging)
                    log.warn("checkLicenses", ex);
            }
        }
    }
}
