/*
 * Loads and checks the product license: readLicense takes a Base64 text stream, decrypts it with
 * the shared cipher, strips trailing padding and hands the resulting XML to the constructor. The
 * constructor fills the license-wide flags, versions and expiry, then builds one Key per key
 * element. Each Key is made by createKey or createLegacyKey, depending on whether the element
 * carries the newer ex-product attribute, and then gets setExtras and its IP ranges, in that
 * order. At run time callers ask findKey for the first key matching a product and platform whose
 * IP ranges cover one of this machine's addresses, and they check isExpired and isRevoked
 * separately. uuencode does the reverse of readLicense, turning an XML file into the encrypted
 * text form, and main exposes both directions on the command line.
 */
package net.evsavo.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.TraceException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.xmlreport.LoadStream;

/**
 * This class is used to manage the license data.
 */
public class License {

    /**
     * If true, this is for an ASP system.
     */
    private boolean asp = false;
    /**
     * If true, this is a test license.
     */
    private boolean test = false;
    /**
     * If true, this is for an enterprise key.
     */
    private boolean enterprise = false;
    /**
     * If true, we check number of machines.
     */
    private boolean checkNumMachines = true;
    /**
     * If true, this is a demo license.
     */
    private boolean demo = true;
    /**
     * If true, this is an express license.
     */
    private boolean express = false;
    /**
     * If true, this is an OEM license.
     */
    private boolean oem = false;
    /**
     * If true, this is a student license.
     */
    private boolean student = false;
    /**
     * If true, this is a 'wed off' license.
     */
    private boolean wedOff = false;
    /**
     * If set, this is the expiry date. If not set then the key does not expire.
     */

    private Date expiry;
    /**
     * The company name to display for the key.
     */
    private String company;
    /**
     * Contact info for the company.
     */
    private String contact;
    /**
     * The footer text. If there is no footer, this is null.
     */
    private String footer = null;
    /**
     * The licensed version.
     */
    private int version;
    /**
     * The version this can convert files for (even though the license is for version).
     */
    private int convertVersion;
    /**
     * The minimal version to use.
     */
    private int minVersion = 0;
    /**
     * Our internal unique id for the license.
     */
    private int licenseId;
    /**
     * The keys in this license.
     */
    private List keys;

    /**
     * One shared cipher instance is used in both directions: readLicense decrypts with it and
     * uuencode encrypts with it. A license written by uuencode can only be read back if both sides
     * use this same table and key array.
     */
    private static final ScrambleCipher cipher = new ScrambleCipher(new int[]{29, 6, 28, 0, 2, 14, 20, 25, 13, 15, 1, 8, 7, 4, 10, 17, 26, 5, 11, 9, 3, 12, 18, 16, 21, 30, 19, 31, 27, 24, 22, 23}, new byte[]{0, 0, 0, 0});

    /**
     * If true, this is for an ASP system.
     *
     * @return If true, this is for an ASP system.
     */
    public boolean isAsp() {
        return asp;
    }

    /**
     * If true, this is a test license.
     *
     * @return True if this is a test license.
     */
    public boolean isTest() {
        return test;
    }

    /**
     * If true, this is for an enterprise key.
     *
     * @return True if this is for an enterprise key.
     */
    public boolean isEnterprise() {
        return enterprise;
    }

    /**
     * If true, we check number of machines.
     *
     * @return True if we check number of machines.
     */
    public boolean isCheckNumMachines() {
        return checkNumMachines;
    }

    /**
     * True iff this is a demo license.
     *
     * @return True iff this is a demo license.
     */
    public boolean isDemo() {
        return demo;
    }

    /**
     * True iff this is an express version.
     *
     * @return True iff this is an express version.
     */
    public boolean isExpress() {
        return express;
    }

    /**
     * True iff this is an OEM version.
     *
     * @return True iff this is an OEM version.
     */
    public boolean isOem() {
        return oem;
    }

    /**
     * True iff this is a student version.
     *
     * @return True iff this is a student version.
     */
    public boolean isStudent() {
        return student;
    }

    /**
     * True iff this is a 'wed off' license.
     *
     * @return True iff this is a 'wed off' license.
     */
    public boolean isWedOff() {
        return wedOff;
    }

    /**
     * True iff this license is expired.
     *
     * @return True iff this license is expired.
     */
    public boolean isExpired() {
        // Without an expiry the license never expires. With one, it counts as expired once the
        // current time passes the stored instant, which parseExpiry sets to midnight at the start
        // of the named day, local time.
        if (expiry == null)
            return false;
        else
            return expiry.before(new GregorianCalendar().getTime());
    }

    /**
     * @return True iff this license has an expiry.
     */
    public boolean hasExpiry() {
        return expiry != null;
    }

    /**
     * Return the expiry date, if any (null if none)
     *
     * @return The expiry date. Null if none.
     */
    public Date getExpiry() {
        return expiry;
    }

    /**
     * The version (of the product engine). This is a number to ease < > comparisons.
     * Bits 16-23 are the major version, bits 8-15 the minor version and bits 0-7 the sub-version.
     * A wildcard part is stored as 0xff.
     *
     * @return The version (of the product engine)
     */
    public int getVersion() {
        return version;
    }

    /**
     * The company name to display for the key.
     *
     * @return The company name to display for the key.
     */
    public String getCompany() {
        return company;
    }

    /**
     * The footer text. If there is no footer, this is null.
     *
     * @return The footer text, null if none.
     */
    public String getFooter() {
        return footer;
    }

    /**
     * The minimal version to use.
     *
     * @return The minimal version to use.
     */
    public int getMinVersion() {
        return minVersion;
    }

    /**
     * Our internal unique id for the license.
     *
     * @return The id for the license.
     */
    public int getLicenseId() {
        return licenseId;
    }

    /**
     * True iff this key is revoked
     *
     * @return True iff this key is revoked
     */
    public boolean isRevoked() {
        // Every id below 4000 is treated as revoked. Higher ids are revoked only if they appear in
        // the fixed list below; any other id returns false.
        if (licenseId < 4000)
            return true;
        switch (licenseId) {
            case 2452:
            case 2778:
            case 5064:
            case 5076:
            case 5077:
            case 5107:
            case 5145:
            case 5146:
            case 5187:
            case 5222:
            case 5229:
            case 5236:
            case 5246:
            case 5259:
            case 5291:
            case 5292:
            case 5293:
            case 5297:
            case 5323:
            case 5326:
            case 5340:
            case 5350:
            case 5357:
            case 5358:
            case 5359:
            case 5369:
            case 5433:
            case 5434:
            case 5465:
            case 5474:
            case 5475:
            case 5476:
            case 5492:
            case 5503:
            case 5507:
            case 5521:
            case 6009:
            case 6038:
            case 6051:
            case 6055:
            case 6060:
            case 6076:
            case 6078:
            case 6081:
            case 6088:
            case 6094:
            case 6105:
            case 6119:
            case 6143:
            case 6287:
            case 6288:
            case 6346:
            case 6393:
            case 6517:
            case 6754:
            case 6770:
            case 6776:
            case 6777:
            case 6778:
            case 8132:
                return true;

            default:
                return false;
        }
    }

    /**
     * Given a specific product and platform, find a matching key (and appropriate match of IP address ranges.
     * If found, returns the key.
     *
     * @param product  a product index, or 0 which matches any product.
     * @param platform a platform index, 0 which matches any platform, or 3 for the platform we are running on.
     * @return the key, or null if not found.
     */
    public Key findKey(int product, int platform) {
        // 3 means the platform we are running on
        if (platform == 3)
            platform = SystemWrapper.isJSharp() ? 2 : 1;

        // Keys are tried in the order they appeared in the XML, and the first one that passes all
        // checks wins. A key that matches product and platform but none of this machine's
        // addresses does not stop the search; the loop simply moves on to the next key.
        for (Iterator p = keys.iterator(); p.hasNext(); ) {
            Key key = (Key) p.next();
            // A product argument of 0 accepts any key. The key's own product is never 0, because
            // both factory methods either set it to a real index or throw.
            if ((key.getProduct() == product || product == 0))
                if ((key.getPlatform() == platform || platform == 0)) {
                    // no ranges, or a single wildcard range, matches any machine
                    if (key.ipRanges.size() == 0)
                        return key;
                    else if (key.ipRanges.size() == 1) {
                        if (((IpRange) key.ipRanges.get(0)).isWildcard())
                            return key;
                    }

                    // The host addresses are fetched again for every key that reaches this point,
                    // rather than once per findKey call.
                    InetAddress[] addrs = SystemWrapper.getAllHostAddresses();
                    for (Iterator i = key.ipRanges.iterator(); i.hasNext(); ) {
                        IpRange range = (IpRange) i.next();
                        // Any one range covering any one host address is enough for the key to be
                        // returned.
                        if (range.matchesAny(addrs))
                            return key;
                    }
                }
        }

        // Null means no key fits this product, platform and machine; callers must handle that
        // case.
        return null;
    }

    /**
     * Used only inside this class; outside code builds a License through the stream constructor or
     * through readLicense and loadLicense.
     */
    private License() {
    }

    /**
     * Load a license from an XML file.
     *
     * @param stream The XML file that defines the license.
     */
    public License(InputStream stream) throws LicenseException {
        XmlDocument xd;
        try {
            xd = XmlDocument.parse(stream);
        } catch (TinyException e) {
            // Any XML parse failure is reported as LicenseException code 7, and the parser's
            // exception is not kept.
            throw new LicenseException(7);
        }
        // Each flag is true only when its attribute reads "true" in any letter case; any other
        // text leaves it false. The result of selectValue is used directly here, without a null
        // check.
        asp = xd.selectValue("/evsavo/license/@isAsp").equalsIgnoreCase("true");
        test = xd.selectValue("/evsavo/license/@isTest").equalsIgnoreCase("true");
        enterprise = xd.selectValue("/evsavo/license/@isEnterprise").equalsIgnoreCase("true");
        // Unlike the other flags, this one is true by default: it becomes false only when the
        // attribute reads "false".
        checkNumMachines = !xd.selectValue("/evsavo/license/@checkNumMachines").equalsIgnoreCase("false");
        demo = xd.selectValue("/evsavo/license/@isDemo").equalsIgnoreCase("true");
        express = xd.selectValue("/evsavo/license/@isExpress").equalsIgnoreCase("true");
        oem = xd.selectValue("/evsavo/license/@isOem").equalsIgnoreCase("true");
        wedOff = xd.selectValue("/evsavo/license/@isWedOff").equalsIgnoreCase("true");
        student = xd.selectValue("/evsavo/license/@isStudent").equalsIgnoreCase("true");
        // The id must be a decimal integer. Non-numeric text throws NumberFormatException, which
        // is not converted into a LicenseException.
        licenseId = Integer.parseInt(xd.selectValue("/evsavo/license/id"));
        company = xd.selectValue("/evsavo/license/company");
        contact = xd.selectValue("/evsavo/license/contact");
        footer = xd.selectValue("/evsavo/license/footer");
        // An empty footer element is stored as null, so getFooter and toString treat an empty
        // footer and a missing one the same way.
        if ((footer != null) && (footer.length() == 0))
            footer = null;
        // When the min attribute is missing or empty, minVersion is 0, which means there is no
        // lower bound.
        String ver = xd.selectValue("/evsavo/license/version/@min");
        if ((ver == null) || (ver.length() == 0))
            minVersion = 0;
        else
            minVersion = parseVersion(ver);
        ver = xd.selectValue("/evsavo/license/version");
        // The version element is parsed without an emptiness check. Empty text gives 0xffffff, the
        // all-wildcard value from parseVersion.
        version = parseVersion(ver);
        ver = xd.selectValue("/evsavo/license/version/@convert");
        // When no convert version is given, it defaults to the licensed version; toString then
        // leaves ConvertVer out because the two values are equal.
        if ((ver == null) || (ver.length() == 0))
            convertVersion = version;
        else
            convertVersion = parseVersion(ver);
        // Expiry is parsed after the version fields, so a bad date (LicenseException 8) is raised
        // only once those fields have been read.
        expiry = parseExpiry(xd.selectValue("/evsavo/license/expire"));

        keys = new LinkedList();
        for (Iterator i = xd.selectNodes("/evsavo/license/key").iterator(); i.hasNext(); ) {
            XmlNode node = (XmlNode) i.next();
            String pages = node.selectValue("./@maxPages");
            // An express license whose key has no maxPages attribute is capped at 10 pages.
            // Non-express keys keep the default of 0, which means unlimited.
            if (express && (pages.length() == 0))
                pages = "10";
            Key key;
            // A non-empty ex-product attribute selects the newer key format (product, platform and
            // modes names). Otherwise the legacy format is used, with its product type, menu and
            // defMenu attributes.
            if ((node.selectValue("./@ex-product") != null) && (node.selectValue("./@ex-product").length() != 0))
                key = Key.createKey(node.selectValue("./@isDev"), node.selectValue("./@ex-product"), node.selectValue("./@ex-platform"), node.selectValue("./@ex-modes"), node.selectValue("./@template"), node.selectValue("./@numReports"), node.selectValue("./@numMachines"), node.selectValue("./@numCPUs"), node.selectValue("./@numUsers"), pages, node.selectValue("./@isSite"), node.selectValue("./@numThreads"));
            else
                key = Key.createLegacyKey(node.selectValue("./@isDev"), node.selectValue("./@product"), node.selectValue("./@template"), node.selectValue("./@menu"), node.selectValue("./@defMenu"), node.selectValue("./@numReports"), node.selectValue("./@numMachines"), node.selectValue("./@numCPUs"), node.selectValue("./@numUsers"), pages, node.selectValue("./@isSite"), node.selectValue("./@numThreads"));
            // setExtras must run after the factory call, because it reads the dev flag that the
            // factory has just set in order to compute isDevOrDeclared.
            key.setExtras(node.selectValue("./@isClient"), node.selectValue("./@ex-webMode"), node.selectValue("./@outputFormat"), node.selectValue("./@allowMultipleUsers"), node.selectValue("./@accountName"), node.selectValue("./@apiKey"), node.selectValue("./@numOfflineReports"));
            // The key is added before its ranges. This is safe because the list holds the same
            // object, so ranges added below still apply to it.
            keys.add(key);
            for (Iterator ni = node.selectNodes("./range").iterator(); ni.hasNext(); ) {
                XmlNode nn = (XmlNode) ni.next();
                // Each range child adds one start-end pair. Addresses are parsed at once, so a
                // malformed address fails while the license is loading, not later during findKey.
                key.addIpRange(nn.selectValue("./@start"), nn.selectValue("./@end"));
            }
        }
    }

    /**
     * Packs up to three dot-separated parts into one byte each (major, minor, sub-version). Each
     * part keeps only its low 8 bits, so 300 becomes 44. Parts after the third are ignored.
     */
    private int parseVersion(String ver) {
        // Starting from all 0xff means any part that is missing or written as "*" stays at 0xff,
        // the highest value. An empty string therefore yields 0xffffff.
        int v = 0xffffff;
        StringTokenizer st = new StringTokenizer(ver, ".");
        if (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (!s.equals("*"))
                v = ((Integer.parseInt(s) & 0x0ff) << 16) | 0xffff;
            if (st.hasMoreTokens()) {
                s = st.nextToken();
                if (!s.equals("*"))
                    v = (v & 0xff0000) | ((Integer.parseInt(s) & 0x0ff) << 8) | 0x00ff;
                if (st.hasMoreTokens()) {
                    s = st.nextToken();
                    if (!s.equals("*"))
                        v = (v & 0xffff00) | (Integer.parseInt(s) & 0x0ff);
                }
            }
        }

        return v;
    }

    /**
     * Reads dates written as month-day-year, with the parts separated by '-'. Missing or empty
     * text means the key never expires.
     */
    private Date parseExpiry(String exp) throws LicenseException {
        if ((exp == null) || (exp.length() == 0))
            return null;

        StringTokenizer st = new StringTokenizer(exp, "-");
        Calendar ex = new GregorianCalendar();
        try {
            // The order is month first, then day, then year. Fewer than three parts makes
            // nextToken throw NoSuchElementException, which is not caught here.
            int month = Integer.parseInt(st.nextToken());
            int day = Integer.parseInt(st.nextToken());
            int year = Integer.parseInt(st.nextToken());
            // Calendar months count from 0, hence month - 1. The calendar is lenient by default,
            // so an out-of-range day or month rolls over into the next month or year instead of
            // failing.
            ex.set(year, month - 1, day, 0, 0, 0);
        } catch (NumberFormatException e) {

            // Only non-numeric parts are turned into LicenseException code 8.
            throw new LicenseException(8);
        }

        return ex.getTime();
    }

    /**
     * A summary of the license, followed by one line per key.
     */
    public String toString() {
        // Versions print in hex, so 0x0205ff shows as 205ff. ConvertVer appears only when it is
        // set and differs from the version, and MinVer only when it is above 0. Each true flag
        // adds one upper-case word. The expiry uses the default locale's medium date style.
        StringBuffer rc = new StringBuffer(licenseId + " Ver: " + Integer.toHexString(version) + ((convertVersion > 0) && (convertVersion != version) ? " ConvertVer:" + Integer.toHexString(convertVersion) : "") + ((minVersion > 0) ? " MinVer:" + Integer.toHexString(minVersion) : "") + " Cmpy: " + company + " Email: " + contact + ((footer != null) ? " HAS-FOOTER" : "") + (demo ? " DEMO" : "") + (test ? " TEST" : "") + (enterprise ? " ENTERPRISE" : "") + (express ? " EXPRESS" : "") + (asp ? " ASP" : "") + (oem ? " OEM" : "") + (student ? " STUDENT" : "") + (wedOff ? " WED-OFF" : "") + (!checkNumMachines ? " DontCheck" : "") + (isRevoked() ? " REVOKED" : "") + (hasExpiry() ? " Expires: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiry) : "") + "\n");
        for (Iterator p = keys.iterator(); p.hasNext(); )
            rc.append("  ").append(p.next().toString()).append('\n');
        return rc.toString();
    }

    public static License loadLicense(String name) throws LicenseException {
        try {
            // Loads the named resource through SystemWrapper, passing its numeric option
            // unchanged; the license text is then read from the returned stream.
            LoadStream ls = SystemWrapper.loadResource(name, 31);
            License license = readLicense(ls.getStream());
            // The stream is closed only after readLicense has returned successfully.
            ls.getStream().close();
            return license;
        } catch (IOException e) {
        }
        // Reached only after an IOException, which is reported as code 9 together with the
        // resource name. A LicenseException thrown by readLicense passes straight through instead.
        throw new LicenseException(9, name);
    }

    public static License readLicense(InputStream uistrm) throws LicenseException {
        try {
            // The whole stream is read and Base64-decoded before decryption starts, so the entire
            // file must fit in memory.
            byte[] source = Base64Encoder.decode(IoUtils.readAll(uistrm));
            byte[] decoded = cipher.decrypt(source);

            // replace any dangling 0s on the end with spaces
            for (int i = decoded.length - 1; (i > 0) && (decoded[i] == 0); i--)
                decoded[i] = ' ';

            // Bytes are turned into text and back with the platform default charset on both sides.
            String str = new String(decoded).trim();

            // The decrypted XML goes through the stream constructor, so parse and field errors
            // keep their own LicenseException codes.
            return new License(new ByteArrayInputStream(str.getBytes()));
        } catch (IOException e) {
        }

        // Only IOException ends up here, mapped to code 2; LicenseException from the constructor
        // is thrown through unchanged.
        throw new LicenseException(2);
    }

    /**
     * Inverse of readLicense: reads the plain XML, encrypts it with the shared cipher and writes
     * it Base64-encoded. Neither stream is closed here, so the caller owns them.
     */
    public static void uuencode(InputStream instrm, OutputStream outstrm) throws IOException {
        // The buffer size comes from available(), so the whole input must be available up front,
        // as it is for a file stream; anything beyond that count is not read.
        int num = instrm.available();
        byte[] buf = new byte[num];
        int pos = 0;
        while (pos < num) {
            // num shrinks by the bytes already read, so each call asks for no more than the space
            // left after pos; a -1 (end of stream) stops early.
            int bytes = instrm.read(buf, pos, num);
            if (bytes == -1)
                break;
            pos += bytes;
            num -= bytes;
        }

        // If the loop stopped early, the rest of buf is still zero and gets encrypted as well;
        // readLicense later turns such trailing zeros into spaces.
        byte[] encrypt = cipher.encrypt(buf);
        byte[] uu = Base64Encoder.encode(encrypt, true);

        outstrm.write(uu);
        outstrm.flush();
    }

    /**
     * Command line to load a license file and output infof on it OR to read in a xml file and write out an uue file.
     *
     * @param args filename to load OR filename of file ot read in and filename to write out.
     * @throws IOException      for io errors
     * @throws LicenseException for license errors
     */
    public static void main(String[] args) throws IOException, LicenseException {

        // One argument decodes and prints a license; two arguments encode an XML file into the
        // text form. Any other count prints the usage and returns.
        if ((args.length != 1) && (args.length != 2)) {
            System.out.println("usage: filename.uue");
            System.out.println("usage: filename.xml filename.uue");
            return;
        } else if (args.length == 1) {
            System.out.println("Reading in license " + args[0]);
            // Goes through loadLicense, so the name is resolved as a resource by SystemWrapper and
            // may not be a plain file path.
            License license = loadLicense(args[0]);
            System.out.println(license);
        } else {
            // The output stream is opened here and handed to uuencode, which flushes it.
            uuencode(new FileInputStream(args[0]), new FileOutputStream(args[1]));
            System.out.println("uuencoded file = " + args[1]);
        }
    }

    /**
     * IP address range for a key.
     */
    private static class IpRange {

        /**
         * From address, all IP addresses are stored as 4 values 0-255.
         */
        private short[] from;
        /**
         * To address, all IP addresses are stored as 4 values 0-255.
         */
        private short[] to;

        /**
         * Both ends are parsed as soon as the range is created, so a bad address throws
         * NumberFormatException while the license loads.
         */
        IpRange(String f, String t) {
            from = parseAddress(f);
            to = parseAddress(t);
        }

        /**
         * Splits a dotted IPv4 string into up to four numbers. Missing parts stay 0, so "10.1"
         * becomes 10.1.0.0. A fifth part overflows the array, and values are not checked against
         * 0-255.
         */
        private short[] parseAddress(String adr) {
            StringTokenizer st = new StringTokenizer(adr, ".");
            short[] ip = new short[4];
            int pos = 0;
            while (st.hasMoreTokens()) {
                ip[pos] = (short) Integer.parseInt(st.nextToken());
                pos++;
            }
            return ip;
        }

        boolean isWildcard() {
            for (int i = 0; i < 4; i++)
                if ((from[i] != 0) || (to[i] != 255))
                    return false;
            return true;
        }

        /**
         * Given an array of InetAddress, return true iff any of the addresses match (within range) of this IpRange.
         *
         * @param addrs Array of InetAddress to match again
         * @return true iff any of the addresses match (within range) of this IpRange
         */
        boolean matchesAny(InetAddress[] addrs) {
            // getAddress gives 4 bytes for IPv4 and 16 for IPv6; matches reads only the first four
            // bytes either way.
            for (int i = 0; i < addrs.length; i++)
                if (matches(addrs[i].getAddress()))
                    return true;
            return false;
        }

        /**
         * Given a 4 byte array of an address, return true iff the address matches (within range) of this IpRange.
         *
         * @param adr the address to match again
         * @return true iff the address matches (within range) of this IpRange.
         */

        boolean matches(byte[] adr) {
            // Compares the octets from the most significant down. An octet equal to either bound
            // passes control to the next octet, an octet outside the bounds rejects, and an octet
            // strictly between them accepts at once without looking at later octets.
            for (int i = 0; i < 4; i++) {
                // Java bytes are signed, so the mask turns a byte such as -56 into 200 before it
                // is compared with the 0-255 bounds.
                short val = (short) ((short) adr[i] & 0xff);
                if (val == from[i] || to[i] == val) // ok, matches from value
                    continue;
                if ((val < from[i]) || (to[i] < val)) // not within range
                    return false;

                return true;
            }
            // Reached when all four octets equal a bound, for example an address equal to from or
            // to itself.
            return true;
        }

        public String toString() {
            // Prints both ends in dotted form, as "from - to".
            return from[0] + "." + from[1] + "." + from[2] + "." + from[3] + " - " + to[0] + "." + to[1] + "." + to[2] + "." + to[3];
        }
    }

    /** csv */
    public static final int FORMAT_CSV = 1;
    /** word 2007+ .docx */
    public static final int FORMAT_DOCX = 2;
    /** sml */
    public static final int FORMAT_SML = 4;
    /** html */
    public static final int FORMAT_HTML = 8;
    /** pdf */
    public static final int FORMAT_PDF = 0x10;
    /** PowerPoint .pptx */
    public static final int FORMAT_PPTX = 0x20;
    /** Printer */
    public static final int FORMAT_PRINTER = 0x40;
    /** rtf */
    public static final int FORMAT_RTF = 0x80;
    /** txt */
    public static final int FORMAT_TXT = 0x100;
    /** Word ML */
    public static final int FORMAT_WML = 0x200;
    /** xls */
    public static final int FORMAT_XLS = 0x400;
    /** .xlsx (Excel 2007+) */
    public static final int FORMAT_XLSX = 0x800;
    /** all output formats */
    public static final int FORMAT_ALL = 0xFFF;

    /**
     * One entitlement inside a license. It is built by createKey or createLegacyKey, completed by
     * setExtras and addIpRange in the License constructor, and then only read. findKey matches on
     * its product, platform and ipRanges.
     */
    public static class Key {
        /**
         * Indexed by product. Index 0 also serves as the "any product" value in findKey.
         */
        private static String[] productNames = new String[]{"unknown", "engine", "autotag", "arrow", "javelin"};

        /**
         * Indexed by platform. findKey maps its platform argument 3 onto index 1 or 2 according to
         * the runtime.
         */
        private static String[] platformNames = new String[]{"unknown", "java", "dotnet"};

        /**
         * Bit i of modes stands for modeNames[i]; createKey parses modes with this table and
         * modesToString prints them from it.
         */
        private static String[] modeNames = new String[]{"standard", "pod-only", "max", "jax", "bi-design", "bi-query"};

        /**
         * Legacy product tags, indexed by productType; index 0 "unk" is the unset value, which the
         * legacy factory rejects.
         */
        private static String[] productTypeNames = new String[]{"unk", "ReportEngine", "Bear", "netReportEngine", "Portal", "AutoTagMax", "Javelin", "AutoTagBI", "AutoTagJavelin"};
        /**
         * Display labels for the same productType indexes as productTypeNames.
         */
        private static String[] productDisplayNames = new String[]{"UNKNOWN", "Java ReportEngine", "AutoTag", ".NET Report Engine", "Portal", "AutoTagMax", "Javelin", "AutoTag BI", "AutoTag Javelin"};

        /**
         * Indexed by the template bit mask itself, so 3 (Word | Excel) reads "Word & Excel" and 7
         * reads "All".
         */
        private static String[] templateNames = new String[]{"unk", "Word", "Excel", "Word & Excel", "PowerPoint", "Word & PowerPoint", "Excel & PowerPoint", "All"};

        /**
         * Name i goes with menu bit 1 << i, for example index 4 "BI" with 0x10.
         */
        private static String[] menuNames = new String[]{"design", "udt", "arrow", "unk", "BI"};

        /**
         * The product, an index into productNames. 0 matches any product.
         */
        private int product = 0;
        /**
         * Extra product level (0 by default).
         */
        private int extra = 0;
        /**
         * The platform, an index into platformNames. 0 matches any platform.
         */
        private int platform = 0;
        /**
         * The modes this key is configured for. Bit i is set for modeNames[i].
         */
        private int modes = 0;
        /**
         * If true, this is for a development key.
         */
        private boolean dev = true;
        /**
         * The product type, an index into productTypeNames.
         */
        private int productType = 0;
        /**
         * Never assigned in this class, so getReserved always returns 0.
         */
        private int spare = 0;
        /**
         * Templates user can use. Bits: 1 word, 2 excel, 4 powerpoint.
         */
        private int template = 7;
        /**
         * Menus available to user. Bits: 0x01 design, 0x02 udt, 0x04 arrow, 0x10 bi.
         */
        private int menu = 3;
        /**
         * The default menu to load, one of the menu bits.
         */
        private int defaultMenu = 1;
        /**
         * The max number of unique report templates allowed. If 0, then unlimited reports.
         */
        private int reports = 0;
        /**
         * The number of machines the key may run on.
         */
        private int machines = 1;
        /**
         * Max number of CPUs a run can be on.
         */
        private int cpus = 2;
        /**
         * The max users.
         */
        private int users = 0;
        /**
         * The list of valid IP address for the key.
         */
        private List ipRanges;
        /**
         * True if this is a 'site' license, false if this is a developer license.
         */
        private boolean isSite = true;
        /**
         * The number of threads the license allows.
         */
        private int threads = 2;
        /**
         * The max pages allowed. 0 means unlimited.
         */
        private int pages = 0;
        /**
         * The output formats the key allows, FORMAT_* bits.
         */
        private int outputFormats = FORMAT_ALL;
        /**
         * The web mode: 0 unknown, 1 report, 2 device.
         */
        private int webMode = 1;
        /**
         * Set only by setExtras; false when the attribute is absent.
         */
        private boolean allowMultipleUsers;
        /**
         * True only when the isClient attribute reads "true".
         */
        private boolean isDeclared = false;
        /**
         * Computed once in setExtras from dev and isDeclared; it does not follow later changes to
         * either.
         */
        private boolean isDevOrDeclared = false;
        /**
         * Copied unchanged from the accountName attribute, and may be null.
         */
        private String accountName;
        private String apiKey;
        /**
         * -1 marks an absent numOfflineReports attribute.
         */
        private int numOfflineReports = -1;

        /**
         * Create a key for a legacy key.
         *
         * @param isDev    true is this is a dev key
         * @param product  the product type name. Same as old <product> tag.
         * @param template word, excel, powerpoint or all. Same as old <template> tag.
         * @param menu     ';' separated list of design, udt, arrow, bi. Same as old <menu> tag.
         * @param defMenu  design, udt, arrow or bi. Same as old <defMenu> tag.
         * @param reports  the max number of report templates. If 0, then means unlimited.
         * @param machines The number of machines for the key.
         * @param cpus     The number of CPUS for the key.
         * @param users    The number of users for the key.
         * @param pages    the max pages.
         * @param isSite   true is this is a site key, false if a dev key. If null, defaulted to true.
         * @param threads  the number threads allowed. If null (not set), we default to 2.
         */
        private static Key createLegacyKey(String isDev, String product, String template, String menu, String defMenu, String reports, String machines, String cpus, String users, String pages, String isSite, String threads) throws LicenseException {
            // dev and isSite both default to true when their attributes are absent; any present
            // value other than "true" makes them false.
            Key key = new Key();
            if (isDev != null)
                key.dev = isDev.equalsIgnoreCase("true");
            if (isSite != null)
                key.isSite = isSite.equalsIgnoreCase("true");
            // An absent or empty product tag is treated as ReportEngine, productType 1.
            if ((product == null) || (product.length() == 0))
                product = "ReportEngine";
            // Names are compared ignoring case and the first match wins. A name that matches only
            // "unk" or nothing at all leaves productType at 0 and throws code 13.
            for (int i = 0; i < productTypeNames.length; i++)
                if (product.equalsIgnoreCase(productTypeNames[i]) || (product.startsWith("ex") && product.equalsIgnoreCase(productTypeNames[i].substring(2)))) {
                    key.productType = i;
                    break;
                }
            if (key.productType == 0)
                throw new LicenseException(13, "key is for " + product);

            // Each count is optional; absent or empty text keeps the field default (reports 0
            // meaning unlimited, machines 1, cpus 2, users 0, pages 0, threads 2). Non-numeric
            // text throws NumberFormatException.
            if ((reports != null) && (reports.length() > 0))
                key.reports = Integer.parseInt(reports);
            if ((machines != null) && (machines.length() > 0))
                key.machines = Integer.parseInt(machines);
            if ((cpus != null) && (cpus.length() > 0))
                key.cpus = Integer.parseInt(cpus);
            if ((users != null) && (users.length() > 0))
                key.users = Integer.parseInt(users);
            if ((pages != null) && (pages.length() > 0))
                key.pages = Integer.parseInt(pages);
            if ((threads != null) && (threads.length() > 0))
                key.threads = Integer.parseInt(threads);

            // The range list is created here and in createKey only; addIpRange relies on it, so
            // keys must come from these factories.
            key.ipRanges = new LinkedList();

            // This has to come after reports is parsed. A default template depends on it:
            // unlimited reports (0) allow all templates (7), a limited count allows Word only (1).
            // Template names are case-sensitive.
            if ((template == null) || (template.length() == 0))
                key.template = (key.reports == 0) ? 7 : 1;
            else if (template.equals("word"))
                key.template = 1;
            else if (template.equals("excel"))
                key.template = 2;
            else if (template.equals("powerpoint"))
                key.template = 4;
            else if (template.equals("all"))
                key.template = 7;
            else {
                throw new LicenseException(18, "unknown template type " + template);
            }

            if ((menu == null) || (menu.length() == 0)) {
                // Default menus follow the product type: 7 gets 0x17, 5 or 8 gets 0x07, and
                // anything else 0x03.
                if (key.productType == 7)
                    key.menu = 0x17; // design, udt, arrow, bi
                else if (key.productType == 5 || key.productType == 8)
                    key.menu = 0x07; // design, udt, arrow
                else
                    key.menu = 0x03; // design, udt
            } else {
                // Names are case-sensitive and unknown ones are skipped silently, so "design;bi"
                // gives 0x11. Only a list with no known name at all fails.
                key.menu = 0;
                StringTokenizer st = new StringTokenizer(menu, ";");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (s.equals("design"))
                        key.menu |= 0x01;
                    else if (s.equals("udt"))
                        key.menu |= 0x02;
                    else if (s.equals("arrow"))
                        key.menu |= 0x04;
                    else if (s.equals("bi")) {
                        key.menu |= 0x10;
                    }
                }
                if (key.menu == 0)
                    throw new LicenseException(18, "unknown menu " + menu);
            }

            // The default menu is not checked against the menu bits just built, so it can name a
            // menu the key does not grant.
            if ((defMenu == null) || (defMenu.length() == 0))
                key.defaultMenu = 1;
            else if (defMenu.equals("design"))
                key.defaultMenu = 1;
            else if (defMenu.equals("udt"))
                key.defaultMenu = 2;
            else if (defMenu.equals("arrow"))
                key.defaultMenu = 4;
            else if (defMenu.equals("bi"))
                key.defaultMenu = 16;
            else {
                throw new LicenseException(18, "unknown default menu " + defMenu);
            }

            // derive product, platform and modes from the product type
            switch (key.productType) {
                case 1:
                    key.product = 1;
                    key.platform = 1;
                    break;

                case 2:
                    key.product = 2;
                    key.platform = 2;
                    key.modes = 3; // standard, pod-only
                    break;

                case 3:
                    key.product = 1;
                    key.platform = 2;
                    break;

                case 4:
                    key.product = 3;
                    key.platform = 2;
                    break;

                case 5:
                    key.product = 2;
                    key.platform = 2;
                    key.modes = 7; // standard, pod-only, max
                    break;

                case 6:
                    TraceException.trace();
                    key.product = 4;
                    key.platform = 2;
                    break;

                case 7:
                    key.product = 2;
                    key.platform = 2;
                    key.modes = 51; // standard, pod-only, bi-design, bi-query
                    break;

                case 8:
                    TraceException.trace();
                    key.product = 2;
                    key.platform = 2;
                    key.modes = 11; // standard, pod-only, jax
                    break;

                default:
                    break;
            }

            return key;
        }

        /**
         * Create a key for a non-legacy key.
         *
         * @param isDev        true is this is a dev key
         * @param product      a name from productNames. The <ex-product> tag.
         * @param platform     a name from platformNames. The <ex-platform> tag.
         * @param modes        ';' separated names from modeNames. The <ex-modes> tag.
         * @param template     word, excel, powerpoint or all. Same as old <template> tag.
         * @param reports      the max number of report templates. If 0, then means unlimited.
         * @param machines     The number of machines for the key.
         * @param cpus         The number of CPUS for the key.
         * @param users        The number of users for the key.
         * @param pages        the max pages.
         * @param isSite       true is this is a site key, false if a dev key. If null, defaulted to true.
         * @param threadsLimit the number threads allowed. If null (not set), we default to 2.
         */
        private static Key createKey(String isDev, String product, String platform, String modes, String template, String reports, String machines, String cpus, String users, String pages, String isSite, String threadsLimit) throws LicenseException {
            // dev and isSite default to true as in createLegacyKey. Menus are not taken from
            // attributes here; deriveType sets them for autotag, and other products keep the field
            // defaults, menu 3 and default menu 1.
            Key key = new Key();
            if (isDev != null)
                key.dev = isDev.equalsIgnoreCase("true");
            if (isSite != null)
                key.isSite = isSite.equalsIgnoreCase("true");
            if (product == null)
                throw new LicenseException(11);

            // Compared ignoring case; "unknown" or an unlisted name leaves product 0 and throws
            // code 13.
            for (int i = 0; i < productNames.length; i++)
                if (product.equalsIgnoreCase(productNames[i])) {
                    key.product = i;
                    break;
                }
            if (key.product == 0)
                throw new LicenseException(13, "key is for product " + product);

            // platform is used without a null check; "unknown" or an unlisted name leaves platform
            // 0 and throws code 13.
            for (int i = 0; i < platformNames.length; i++)
                if (platform.equalsIgnoreCase(platformNames[i])) {
                    key.platform = i;
                    break;
                }
            if (key.platform == 0)
                throw new LicenseException(13, "key is for platform " + platform);

            if ((reports != null) && (reports.length() > 0))
                key.reports = Integer.parseInt(reports);
            if ((machines != null) && (machines.length() > 0))
                key.machines = Integer.parseInt(machines);
            if ((cpus != null) && (cpus.length() > 0))
                key.cpus = Integer.parseInt(cpus);
            if ((users != null) && (users.length() > 0))
                key.users = Integer.parseInt(users);
            if ((pages != null) && (pages.length() > 0))
                key.pages = Integer.parseInt(pages);
            if ((threadsLimit != null) && (threadsLimit.length() > 0))
                key.threads = Integer.parseInt(threadsLimit);

            key.ipRanges = new LinkedList();

            // Same rule as the legacy factory: with no template given, the choice depends on
            // whether reports is 0, so this must follow the reports parse.
            if ((template == null) || (template.length() == 0))
                key.template = (key.reports == 0) ? 7 : 1;
            else if (template.equals("word"))
                key.template = 1;
            else if (template.equals("excel"))
                key.template = 2;
            else if (template.equals("powerpoint"))
                key.template = 4;
            else if (template.equals("all"))
                key.template = 7;
            else
                throw new LicenseException(18, "unknown template type " + template);


            // Each token is lower-cased and trimmed before an exact match, so "Max; BI-Design"
            // gives 0x04 | 0x10 = 0x14. Unknown tokens are ignored unless none is recognised,
            // which throws code 18.
            if ((modes == null) || (modes.length() == 0))
                key.modes = 0;
            else {
                StringTokenizer st = new StringTokenizer(modes, ";");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken().toLowerCase().trim();
                    for (int i = 0; i < modeNames.length; i++)
                        if (modeNames[i].equals(s))
                            key.modes |= 0x01 << i;
                }
                if (key.modes == 0)
                    throw new LicenseException(18, "unknown modes " + modes);
            }

            // Runs last because it reads product, platform and modes, all of which are final by
            // this point.
            deriveType(key);

            return key;
        }

        /**
         * Derive the product type and the menus for the key from its product, platform and modes.
         *
         * @param key The key to modify.
         */
        private static void deriveType(Key key) {
            // For autotag the mode bits are tested in a fixed order, bi-design, then jax, then
            // max, so the first bit found decides the type. Modes 0x14 (max plus bi-design)
            // therefore become type 7 with menu 23 and default menu 16.
            switch (key.product) {
                case 1: // "engine"
                    // Engine keys become type 1 on platform 1 and type 3 on any other platform.
                    key.productType = (key.platform == 1) ? 1 : 3;
                    break;

                case 2: // "autotag"
                    if ((key.modes & 0x10) != 0) {
                        // bi-design
                        key.menu = 23;
                        key.defaultMenu = 16;
                        key.productType = 7;
                    } else if ((key.modes & 0x08) != 0) {
                        // jax
                        TraceException.trace();
                        key.menu = 7;
                        key.defaultMenu = 4;
                        key.productType = 8;
                    } else if ((key.modes & 0x04) != 0) {
                        // max
                        key.menu = 7;
                        key.defaultMenu = 4;
                        key.productType = 5;
                    } else {
                        key.menu = 3;
                        key.defaultMenu = 1;
                        key.productType = 2;
                    }
                    break;

                case 3: // "arrow"
                    key.productType = 4;
                    break;

                case 4: // "javelin"
                    key.productType = 6;
                    break;

                default:
                    break;
            }
        }

        /**
         * Add an IP range to the list of ranges. If the range is for 0.0.0.0 - 255.255.255.255, then the key is always applied.
         *
         * @param from The from address of the added range.
         * @param to   The to address of the added range.
         */
        private void addIpRange(String from, String to) {
            // The range is appended in file order; findKey treats a lone wildcard range specially
            // only when it is the sole entry.
            ipRanges.add(new IpRange(from, to));
        }

        /**
         * The product, an index into productNames.
         * If 0, then we should ignore if matching.
         *
         * @return The product, an index into productNames.
         */
        public int getProduct() {
            // Always 1 to 4 once a factory has returned, because both factories throw rather than
            // leave 0.
            return product;
        }

        /**
         * The extra product level.
         *
         * @return The extra product level.
         */
        public int getExtra() {
            return extra;
        }

        /**
         * The platform, an index into platformNames.
         *
         * @return The platform, an index into platformNames.
         */
        public int getPlatform() {
            return platform;
        }

        /**
         * If true, this is for a development key.
         *
         * @return True if this is a development key.
         */
        public boolean isDev() {
            return dev;
        }

        /**
         * The product type, an index into productTypeNames.
         *
         * @return The product type, an index into productTypeNames.
         */
        public int getProductType() {
            return productType;
        }

        /**
         * Which templates the user can use.
         *
         * @return Which templates the user can use.
         */
        public int getTemplate() {
            return template;
        }

        /**
         * The max number of templates. 0 is unlimited.
         *
         * @return The max number of templates. 0 is unlimited.
         */
        public int getNumReports() {
            return reports;
        }

        /**
         * The number of machines for the key.
         *
         * @return The number of machines for the key.
         */
        public int getNumMachines() {
            return machines;
        }

        /**
         * The number of CPus for the key.
         *
         * @return The number of CPus for the key.
         */
        public int getNumCpus() {
            return cpus;
        }

        /**
         * The number of threads the key allows.
         *
         * @return The number of threads the key allows.
         */
        public int getNumThreads() {
            return threads;
        }

        /**
         * True iff this is an unlimited reports key.
         *
         * @return True iff this is an unlimited reports key.
         */
        public boolean isUnlimitedReports() {
            // Derived from reports, so it stays consistent with getNumReports returning 0.
            return reports == 0;
        }

        /**
         * The max number of pages allowed. 0 means unlimited.
         *
         * @return The max number of pages allowed. 0 means unlimited.
         */
        public int getNumPages() {
            return pages;
        }

        /**
         * Reads the attributes of the newer licence files: declared device, web mode, output formats, multiple
         * users, and the account, key and offline report limit of the web modes.
         */
        private void setExtras(String isDeclaredStr, String typeStr, String formatsStr, String allowMRU, String accInc, String accApi, String numReportsOff) throws LicenseException {
            // Must run after dev has been set, since isDevOrDeclared is computed here from dev and
            // isDeclared together.
            if (isDeclaredStr != null)
                isDeclared = isDeclaredStr.equalsIgnoreCase("true");
            if (dev || isDeclared)
                isDevOrDeclared = true;

            if (formatsStr == null || formatsStr.length() == 0) {
                // replicate what we thought at the time license was created for old versions.
                outputFormats = FORMAT_ALL;
            } else {
                // Tokens are case-sensitive and OR their bits together, so "pdf;docx" gives 0x12.
                // A single unknown token fails the whole key with code 25; "all" sets every bit.
                outputFormats = 0;
                StringTokenizer st = new StringTokenizer(formatsStr, ";");
                while (st.hasMoreTokens()) {
                    String t = st.nextToken();
                    if (t.equals("csv"))
                        outputFormats |= FORMAT_CSV;
                    else if (t.equals("docx"))
                        outputFormats |= FORMAT_DOCX;
                    else if (t.equals("sml"))
                        outputFormats |= FORMAT_SML;
                    else if (t.equals("html"))
                        outputFormats |= FORMAT_HTML;
                    else if (t.equals("pdf"))
                        outputFormats |= FORMAT_PDF;
                    else if (t.equals("pptx"))
                        outputFormats |= FORMAT_PPTX;
                    else if (t.equals("printer"))
                        outputFormats |= FORMAT_PRINTER;
                    else if (t.equals("rtf"))
                        outputFormats |= FORMAT_RTF;
                    else if (t.equals("txt"))
                        outputFormats |= FORMAT_TXT;
                    else if (t.equals("wml"))
                        outputFormats |= FORMAT_WML;
                    else if (t.equals("xls"))
                        outputFormats |= FORMAT_XLS;
                    else if (t.equals("xlsx"))
                        outputFormats |= FORMAT_XLSX;
                    else if (t.equals("all"))
                        outputFormats |= FORMAT_ALL;
                    else
                        throw new LicenseException(25, "unknown output format type " + formatsStr);
                }
            }

            if (typeStr != null && typeStr.length() > 0) {
                // The mode name must match exactly, and the index becomes the value, so "device"
                // gives 2. An unrecognised name keeps the default of 1.
                String[] typeNames = {"unknown", "report", "device"};
                for (int i = 0; i < typeNames.length; i++)
                    if (typeNames[i].equals(typeStr))
                        webMode = i;
            }

            if (allowMRU != null && allowMRU.length() > 0)
                allowMultipleUsers = allowMRU.toLowerCase().trim().equals("true");

            // Account name and key text are stored as given, including null, without any checks.
            accountName = accInc;
            apiKey = accApi;
            // An absent or empty attribute leaves -1; non-numeric text throws
            // NumberFormatException.
            if (numReportsOff != null && numReportsOff.length() > 0)
                numOfflineReports = Integer.parseInt(numReportsOff);
        }

        /**
         * The output formats the key allows (FORMAT_* bits).
         */
        public int getOutputFormats() {
            return outputFormats;
        }

        /**
         * True if this machine has more processors than the key allows.
         */
        public boolean exceedsCpuLimit() {
            // if limitThreads is false, act like it is set and matches.
            if (threads == 0)
                return false;
            // Compares the processor count reported by SystemWrapper with the key's CPU limit, so
            // exactly cpus processors still passes.
            return (SystemWrapper.getNumProcessors() > cpus);
        }

        /**
         * True if the key is for a declared device.
         */
        public boolean isDcl() {
            return isDeclared;
        }

        /**
         * True if this is a developer key or a declared device.
         */
        public boolean isDevOrDcl() {
            return isDevOrDeclared;
        }

        public boolean isAllowMultipleUsers() {
            return allowMultipleUsers;
        }

        /**
         * The web mode: 1 report, 2 device.
         */
        public int getWebMode() {
            return webMode;
        }

        /**
         * The account name that the licence server knows the key by.
         */
        public String getPrimaryTag() {
            return accountName;
        }

        /**
         * The key text that goes to the licence server with the account name.
         */
        public String getSecondaryKey() {
            return apiKey;
        }

        /**
         * The daily limit of reports made while the licence server can't be reached; 0 or less for none.
         */
        public int getLimit() {
            // -1 when the attribute was absent, so callers checking for "0 or less" treat absent
            // and 0 alike.
            return numOfflineReports;
        }

        public int getReserved() {
            return spare;
        }

        /**
         * A one line summary of the key.
         */
        public String toString() {
            // The platform is shown only for engine keys. templateNames is indexed by the template
            // value, which the factories only ever set to 1, 2, 4 or 7.
            return "  " + productNames[product] + ((product == 1) ? ", " + platformNames[platform] : "") + ", Tmpl: " + templateNames[template] + (dev ? ", DEV" : "") + ", Modes: " + modesToString(modes) + ", Reports: " + (isUnlimitedReports() ? "unlimited" : Integer.toString(reports)) + ", Pages: " + ((pages == 0) ? "unlimited" : Integer.toString(pages)) + ", Machines: " + machines + ", CPUs: " + cpus + ", Users: " + users + ", isSite: " + isSite + ", Threads: " + threads;
        }

        /**
         * Joins the names of the set bits with ';' in table order; 51 gives
         * "standard;pod-only;bi-design;bi-query". Bits above index 5 are ignored and 0 gives an
         * empty string.
         */
        static String modesToString(int modes) {
            StringBuffer rc = new StringBuffer();
            for (int i = 0; i < modeNames.length; i++)
                if ((modes & (0x01 << i)) != 0) {
                    if (rc.length() > 0)
                        rc.append(";");
                    rc.append(Key.modeNames[i]);
                }

            return rc.toString();
        }
    }


}
