/*
 * Holds one authorization reply from the license server, read from the XML root's Success,
 * LicenseKey, Message, MessageGuid and Nonce children. The object offers getters only, so its
 * values are fixed once it is constructed.
 */
package net.evsavo.util;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

public class AuthorizeResponse {
    private boolean success;
    private String licenseKey;
    private String message;
    private String messageGuid;
    private int nonce;

    public AuthorizeResponse(boolean success, String licenseKey, String message, String msgGuid, int nonce) {
        this.success = success;
        this.licenseKey = licenseKey;
        this.message = message;
        this.messageGuid = msgGuid;
        this.nonce = nonce;
    }

    public static AuthorizeResponse parse(XmlDocument document) {
        XmlElement2 root = document.getRoot();

        // Success is true only for the exact text "true"; "True" or "1" give false.
        boolean success = root.selectNode("Success").getText().equals("true");
        String licenseKey = root.selectNode("LicenseKey").getText();
        String message = root.selectNode("Message").getText();
        String messageGuid = root.selectNode("MessageGuid").getText();
        // A Nonce that isn't a plain int string makes parseInt throw NumberFormatException, so
        // parse fails instead of returning a response.
        int nonce = Integer.parseInt(root.selectNode("Nonce").getText());

        return new AuthorizeResponse(success, licenseKey, message, messageGuid, nonce);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageGuid() {
        return messageGuid;
    }

    public int getNonce() {
        return nonce;
    }
}
