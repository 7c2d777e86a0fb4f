/*
 * Runs license HTTP requests on background threads and hands each result back by numeric id.
 * submitRequest starts a RequestTask that posts XML, reads the reply, checks its signature and
 * puts either the XML text or a LicenseException into responses. awaitResponse takes that entry,
 * first waiting on a Gate stored in waiters if the entry has not arrived yet. Each result is
 * removed once read, so an id can be awaited only once.
 */
package net.evsavo.env.license;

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

public class LicenseClient {
	public static class RequestTask implements Runnable {
		public RequestTask(String url, String entity, long requestId, boolean reportRunning) {
			this.url = url;
			this.body = entity;
			this.requestId = requestId;
			this.signed = reportRunning;
		}

		@Override
		public void run() {
			HttpURLConnection connection;
			try {
			    URL url = new URL(this.url);
			    
			    connection = (HttpURLConnection) url.openConnection();
			    connection.setUseCaches(false);
			    connection.setDoOutput(true);
			    connection.setDoInput(true);
			    connection.setRequestProperty("Content-Type", "text/xml");
			    // The length is counted in default-charset bytes, the same charset that
			    // PrintStream uses for the body below.
			    connection.setRequestProperty("Content-Length", "" + this.body.getBytes().length);
			    
			    PrintStream printout = new PrintStream(connection.getOutputStream());
			    printout.print(this.body);
			    printout.close();
			} catch (IOException e) {
		    	responses.put(requestId, new LicenseException(e.getMessage(), e, 27));
		    	notifyWaiter(requestId);
		    	return;
			}
			    
			StringBuffer response = null;
			    
			try {
			    BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			    response = new StringBuffer();
			        
			    String line = null;
			    // readLine strips line breaks, so a multi-line reply is joined into one string
			    // without them.
			    while ((line = input.readLine()) != null) {
			        response.append(line);
			    }
			} catch (IOException e) {
			    responses.put(requestId, new LicenseException(e.getMessage(), e, 27));
			    notifyWaiter(requestId);
			    return;
			}
			    
			String xmlData = response.toString();
			if (xmlData.length() == 0) {
			    responses.put(requestId, new LicenseException(26, "Xml Empty"));
			    notifyWaiter(requestId);
			    return;
			}		    
			// Check the signature on the response.
			if (!XmlSignatureVerifier.verify(xmlData, signed)) {
			    responses.put(requestId, new LicenseException(26, "Xml Not Signed"));
			    notifyWaiter(requestId);
			    return;
			}
			responses.put(requestId, xmlData);
			notifyWaiter(requestId);
		}
		
		private String url;
		private String body;
		private long requestId;
		private boolean signed;
	}
	
	public static long submitRequest(String api, String postString) throws LicenseException {
		boolean report = (Boolean)Props.get(Property.JBOSS_SECURITY_PROVIDER);
		// The task gets the current nextId before it is incremented, so ids start at 0 and the
		// caller receives the same id the task stores its result under.
		Thread t = new Thread(new RequestTask(ScoutConfig.url + api, postString, nextId, report));
		t.start();
		return nextId++;
	}
	
	public static String awaitResponse(long requestId) throws LicenseException, InterruptedException {
		Gate gate;
		synchronized (LicenseClient.class) {
			if (responses.containsKey(requestId)) {
				Object data = responses.get(requestId);
				responses.remove(requestId);
				if (data instanceof Exception) {
					throw (LicenseException)data; 
				} else {
					return (String)data;
				}
			}
			
			gate = new Gate(false);
			waiters.put(requestId, gate);
		}
		
		// The wait's return value is not used; whether a response was stored decides the outcome,
		// and a missing one gives the "Wait timeout" error with code 23.
		gate.awaitTimeout(ScoutConfig.timeoutMillis);
		waiters.remove(requestId);
		gate.close();
		
		if (!responses.containsKey(requestId)) {
			throw new LicenseException(23, "Wait timeout");			
		}
		
		Object data = responses.get(requestId);
		responses.remove(requestId);
		if (data instanceof Exception) {
			throw (LicenseException)data; 
		} else {
			return (String)data;
		}
	}

	private static void notifyWaiter(long requestId) {
		synchronized(LicenseClient.class) {
			// With no waiter registered, the result just stays in responses, where awaitResponse
			// finds it on its first check.
			if (!waiters.containsKey(requestId)) {
				return;
			}
			waiters.get(requestId).open();
		}
	}
	
	private static HashMap<Long, Object> responses = new HashMap<Long, Object>();
	private static HashMap<Long, Gate> waiters = new HashMap<Long, Gate>();
	private static long nextId = 0;
}
