package net.evsavo.env.b;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import net.evsavo.util.LicenseException;
import net.evsavo.util.Property;
import net.evsavo.util.Props;

// sends requests (in the form of xml) to the license server, each on its own thread,
// and lets the caller wait for the signed xml response by its request id.

public class LicenseRequests
{
    /**
     * Ids start at 0 and go up by one per request; they are the keys into both maps below.
     */
    private static long nextRequestId = 0;

    /**
     * Each value is either the response String or a LicenseException. awaitResponse removes it
     * once read, so each id's result can be taken only once.
     */
    private static HashMap<Long, Object> responses = new HashMap<Long, Object>();
    private static HashMap<Long, WaitEvent> pendingEvents = new HashMap<Long, WaitEvent>();

    /**
     * Returns at once with the id to pass to awaitResponse. Each call starts a new thread, and the
     * URL is LicenseSettings.URL_PREFIX followed by serverUrl.
     */
    public static long sendRequest(String serverUrl, String xml) throws LicenseException {
        boolean jboss = (Boolean) Props.get(Property.JBOSS_SECURITY_PROVIDER);

        new Thread(new RequestSender(LicenseSettings.URL_PREFIX + serverUrl, xml, nextRequestId, jboss)).start();
        return nextRequestId++;
    }

    /**
     * The presence check and the registration of the wait event run under the class lock, the same
     * lock notifyWaiter takes.
     */
    public static String awaitResponse(long requestId) throws LicenseException, InterruptedException {
        WaitEvent eventPending;
        synchronized (LicenseRequests.class) {
            if (responses.containsKey(requestId)) {

                Object result = responses.get(requestId);
                responses.remove(requestId);
                if (result instanceof Exception) throw (LicenseException)result;
                return (String)result;
            }

            // no response yet - create pending event and block.
            eventPending = new WaitEvent(false);
            // Registered so that notifyWaiter can find this event and signal it.
            pendingEvents.put(requestId, eventPending);
        }

        // wait for the sender thread to signal us, or time out.
        eventPending.waitFor(LicenseSettings.WAIT_TIMEOUT);
        // With the event gone, a response that arrives late finds no waiter and stays in
        // responses.
        pendingEvents.remove(requestId);                // get rid of us so if notified no one will try and notify.
        eventPending.close();                                           // free up resources.

        // we are here if timed out or (most likely) received it.
        if (!responses.containsKey(requestId))
            throw new LicenseException(23, "Wait timeout");

        // A stored LicenseException is rethrown to the caller; anything else is the verified
        // response text.
        Object result = responses.get(requestId);
        responses.remove(requestId);
        if (result instanceof LicenseException) throw (LicenseException)result;

        return (String)result;
    }

    // called by the sender thread once a response is stored, to wake the waiting caller
    private static void notifyWaiter(long requestId) {
        synchronized (LicenseRequests.class) {
            // No waiter registered means the caller has not started waiting yet; the stored result
            // is picked up by awaitResponse's first check.
            if (!pendingEvents.containsKey(requestId)) return;
            pendingEvents.get(requestId).signal();
        }
    }


    /**
     * Every path stores exactly one entry for its id and then notifies: code 26 for an empty body
     * or a bad signature, code 27 for an IOException.
     */
    public static class RequestSender implements Runnable
    {
        private String url;
        private String requestXml;
        private long requestId;

        private boolean useJbossSecurity;

        public RequestSender(String url, String requestXml, long requestId, boolean useJbossSecurity) {
            this.url = url;
            this.requestXml = requestXml;
            this.requestId = requestId;
            this.useJbossSecurity = useJbossSecurity;
        }


        @Override
        public void run() {
            try {
	    // build connection

                URL postUrl = new URL(url);
                HttpURLConnection con = (HttpURLConnection) postUrl.openConnection();

 	            con.setUseCaches(false);
 	            con.setDoOutput(true);
	            con.setDoInput(true);
                con.setRequestProperty("Content-Type", "text/xml");
                // The byte count uses the default charset, the same one the PrintStream below uses
                // to encode the body.
                con.setRequestProperty("Content-Length", "" + requestXml.getBytes().length);

	            // post up the data
	            PrintStream out = new PrintStream(con.getOutputStream());
	            out.print(requestXml);
	            out.close();

                BufferedReader buffReader = new BufferedReader(new InputStreamReader((con.getInputStream())));
                StringBuffer sb = new StringBuffer();
                String inputLine = null;
                // readLine drops line terminators, so the lines are joined with no separator, and
                // the signature is checked on that joined text.
                while ((inputLine = buffReader.readLine()) != null)
                    sb.append(inputLine);
                String xml = sb.toString();

                if (xml.length() == 0) {
                    responses.put(requestId, new LicenseException(26, "Xml Empty"));
                    notifyWaiter(requestId);
                    return;
                }

                // Uses the security provider flag captured when the request was sent.
                if (!SignatureVerifier.verify(xml, useJbossSecurity)) {
                    responses.put(requestId, new LicenseException(26, "Xml Not Signed"));
                    notifyWaiter(requestId);
                    return;
                }

                responses.put(requestId, xml);
                notifyWaiter(requestId);
            } catch (IOException e) {
                responses.put(requestId, new LicenseException(e.getMessage(), e, 27));
                notifyWaiter(requestId);
            }
        }
    }
}
