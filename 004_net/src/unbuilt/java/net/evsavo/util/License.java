/*
 * Loads and describes a license stored as XML that has been bit-permuted with a fixed
 * BitPermutation and then base64 encoded. load and read undo the encoding and hand the text to the
 * stream constructor, which reads flags, id, versions, expiry and footer from /evsavo/license
 * through TinyDocument. It then builds one Key per key element and attaches that element's IpRange
 * entries. At run time findKey picks the first key for a product whose address ranges cover this
 * host, while isExpired and isRevoked check the rest. writeEncoded applies the encoding, and main
 * offers both directions from the command line.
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
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyDocument;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyNode;

/**
 * License file loader/wrapper.
 */
public class License
{
    private boolean checkNumMachines = true;
    private boolean demo = true;
    private boolean expressOld = false; // the express flag really means has page limit
    private boolean oem = false;        // customer is an OEM
    private boolean wedOff = false;
    private boolean student = false;
    private int version;
    private int convertVersion; // from version/@convert, defaults to version
    /**
     * Null when the license has no expire element.
     */
    private Date expire;
    private String company;
    private String contact;
    /**
     * The minimum required version of the REs to use (optional). If no min, then set to 0.
     */
    private int minVersion = 0;
    /** Footer text - null if none. */
    private String footer = null;
    private int id; // license id
    /**
     * Key objects in document order; findKey returns the first match, so earlier key elements win
     * when several fit.
     */
    private List keys;

    /**
     * One permutation object serves both read, which decodes, and writeEncoded, which encodes, so
     * files made by one are readable by the other.
     */
    private static final BitPermutation cipher;

    static
    {
        // bit permutation table and key bytes (placeholder) for the license cipher
        cipher = new BitPermutation(new int[]
                {29, 6, 28, 0, 2, 14, 20, 25, 13, 15, 1, 8, 7, 4, 10, 17, 26, 5, 11, 9, 3, 12, 18, 16, 21, 30, 19, 31, 27, 24, 22, 23},
                new byte[]{0, 0, 0, 0});
    }

    /**
     * @return TRUE if this has ASP support.
     */
    public boolean isAsp()
    {
        return asp;
    }

    private boolean asp = false;

    public boolean isTest()
    {
        return test;
    }

    private boolean test = false;

    public boolean isEnterprise()
    {
        return enterprise;
    }

    private boolean enterprise = false;

    public boolean isCheckNumMachines()
    {
        return checkNumMachines;
    }

    public boolean isDemo()
    {
        return demo;
    }

    /**
     * @return true if the express limits apply.
     */
    public boolean isExpress()
    {
        return expressOld;
    }

    /**
     * @return true if OEM.
     */
    public boolean isOem()
    {
        return oem;
    }

    public boolean isStudent()
    {
        return student;
    }

    public boolean isWedOff()
    {
        return wedOff;
    }

    /**
     * has this license expired?
     */
    public boolean isExpired()
    {
        // A license with no expire element never expires; otherwise it is expired once the current
        // time passes 00:00:00 local time on the day parseExpire built.
        if (expire == null)
            return false;
        return expire.before(new GregorianCalendar().getTime());
    }

    public boolean hasExpire()
    {
        return expire != null;
    }

    public Date getExpire()
    {
        return expire;
    }

    /**
     * return version format: 0xvvrrbb where
     * vv = major version number (hex)
     * rr = minor version number (hex)
     * bb = build number (hex)
     */
    public int getVersion()
    {
        // Packed by parseVersion; an omitted or '*' part reads as 0xff, so "5.2" is 0x0502ff.
        return version;
    }

    public String getCompany()
    {
        return company;
    }

    public String getFooter()
    {
        return footer;
    }

    /**
     * @return The minimum version of the runtime that should be used, in the same format as getVersion.
     */
    public int getMinVersion()
    {
        return minVersion;
    }

    /**
    * 
    * @return license id.
    */
    public int getId()
    {
        return id;
    }

    public boolean isRevoked()
    {
        // Every id under 4000 counts as revoked; above that, only the ids listed in the switch do.
        if (id < 4000)
            return true;

        switch (id)
        {
            case 2452:
            case 2778:
            case 5064:
            case 5107:
            case 5145:
            case 5146:
            case 5187:
            case 5222:
            case 5229:
            case 5236:
            case 5246:
            case 5291:
            case 5292:
            case 5293:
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
            case 6287:
            case 6288:
            case 6346:
            case 6393:
            case 8132:

                return true;
        }

        return false;
    }

    /**
     * @param product Which product to get a key for (0 = any product).
     * @return the first key for the given product whose IP ranges match this machine, null if none.
     */
    public Key findKey(int product)
    {
        // Keys are scanned in order, and null comes back when no key both fits the product and
        // covers a local address.
        for (Iterator iter = keys.iterator(); iter.hasNext();)
        {
            Key key = (Key) iter.next();
            // Product 0 accepts any key; a fitting key with no ranges at all is returned at once.
            if ((key.getProduct() == product) || (product == 0))
            {
                // we want to match IP addresses
                if (key.ranges.size() == 0)
                    return key;
                // A single range spanning every octet also matches without looking up host
                // addresses.
                if (key.ranges.size() == 1)
                {
                    if (((IpRange) key.ranges.get(0)).isAnyAddress())
                        return key;
                }
                // Host addresses are fetched again for each candidate key that has restricting
                // ranges, and the key wins if any of its ranges holds any of them.
                InetAddress[] addrs = SystemWrapper.getAllHostAddresses();
                for (Iterator it = key.ranges.iterator(); it.hasNext();)
                {
                    IpRange ipr = (IpRange) it.next();
                    if (ipr.containsAny(addrs))
                        return key;
                }
            }
        }
        return null;
    }

    private License()
    {
    }

    /**
     * @param stream The XML for the license.
     * @throws LicenseException
     */
    public License(InputStream stream) throws LicenseException
    {
        TinyDocument doc;
        try
        {
            // Any XML parse failure is reported as LicenseException(7), so no field is read from a
            // half-loaded document.
            doc = TinyDocument.load(stream);
        }
        catch (TinyException e)
        {
            throw new LicenseException(7);
        }
        String str;

        str = doc.valueOf("/evsavo/license/@isAsp");
        this.asp = str.equalsIgnoreCase("true");
        str = doc.valueOf("/evsavo/license/@isTest");
        test = str.equalsIgnoreCase("true");
        str = doc.valueOf("/evsavo/license/@isEnterprise");
        enterprise = str.equalsIgnoreCase("true");
        str = doc.valueOf("/evsavo/license/@checkNumMachines");
        // Every other flag is set only by the text "true" in any case; checkNumMachines stays on
        // unless the attribute reads "false", so any other value keeps machine checking.
        checkNumMachines = !str.equalsIgnoreCase("false");
        str = doc.valueOf("/evsavo/license/@isDemo");
        demo = str.equalsIgnoreCase("true");
        str = doc.valueOf("/evsavo/license/@isExpress");
        expressOld = str.equalsIgnoreCase("true");
        str = doc.valueOf("/evsavo/license/@isOem");
        oem = str.equalsIgnoreCase("true");
        str = doc.valueOf("/evsavo/license/@isWedOff");
        wedOff = str.equalsIgnoreCase("true");
        str = doc.valueOf("/evsavo/license/@isStudent");
        student = str.equalsIgnoreCase("true");
        str = doc.valueOf("/evsavo/license/id");
        // The id element must hold an integer; Integer.parseInt throws NumberFormatException for
        // anything else, and that is not turned into a LicenseException here.
        id = Integer.parseInt(str);

        company = doc.valueOf("/evsavo/license/company");
        contact = doc.valueOf("/evsavo/license/contact");
        footer = doc.valueOf("/evsavo/license/footer");
        // An empty footer becomes null so toString and callers of getFooter treat it as absent.
        if ((footer != null) && (footer.length() == 0))
            footer = null;

        // optional minimum version to use with this
        str = doc.valueOf("/evsavo/license/version/@min");
        // minVersion 0 means no minimum; toString prints it only when above 0.
        if ((str != null) && (str.length() != 0))
            minVersion = parseVersion(str);
        else
            minVersion = 0;
        // the version required.
        str = doc.valueOf("/evsavo/license/version");
        version = parseVersion(str);
        // can we convert versions?
        str = doc.valueOf("/evsavo/license/version/@convert");
        if ((str != null) && (str.length() != 0))
            convertVersion = parseVersion(str);
        else
            convertVersion = version;

        str = doc.valueOf("/evsavo/license/expire");
        expire = parseExpire(str);

        keys = new LinkedList();
        // Each key element becomes a Key; its constructor throws LicenseException for an unknown
        // product, template, menu or default menu, which aborts the whole load.
        List candidates = doc.selectNodes("/evsavo/license/key");
        for (Iterator iter = candidates.iterator(); iter.hasNext();)
        {
            TinyNode node = (TinyNode) iter.next();
            // expressOld must already be parsed here; express keys with an empty maxPages
            // attribute get a cap of 10 pages, while other keys keep 0, which toString shows as
            // unlimited.
            String maxPages = node.valueOf("./@maxPages");
            // express originally had no page limit specified in the license.
            if (expressOld && (maxPages.length() == 0))
                maxPages = "10";

            Key key = new Key(node.valueOf("./@isDev"), node.valueOf("./@product"),
                    node.valueOf("./@template"), node.valueOf("./@menu"), node.valueOf("./@defMenu"),
                    node.valueOf("./@numReports"), node.valueOf("./@numMachines"),
                    node.valueOf("./@numCPUs"), node.valueOf("./@numUsers"), maxPages);
            keys.add(key);

            // Ranges are attached after the Key is built, relying on its constructor having
            // created the ranges list; each range element gives start and end in dotted form.
            List ranges = node.selectNodes("./range");
            for (Iterator it = ranges.iterator(); it.hasNext();)
            {
                TinyNode n = (TinyNode) it.next();
                key.addRange(n.valueOf("./@start"), n.valueOf("./@end"));
            }
        }
    }

    // parse a dotted version number; a '*' or missing part becomes 0xff.
    private int parseVersion(String ver)
    {
        // Starts as all wildcard; each present part overwrites its own byte and resets the lower
        // ones to 0xff, so "5" gives 0x05ffff and "5.2.7" gives 0x050207. Each part is masked to 8
        // bits, so 256 wraps to 0.
        int version = 0xffffff;
        StringTokenizer tok = new StringTokenizer(ver, ".");
        if (tok.hasMoreTokens())
        {
            String str = tok.nextToken();
            if (!str.equals("*"))
                version = ((Integer.parseInt(str) & 0xff) << 16) | 0xffff;
            if (tok.hasMoreTokens())
            {
                str = tok.nextToken();
                if (!str.equals("*"))
                    version = (version & 0xff0000) | ((Integer.parseInt(str) & 0xff) << 8) | 0xff;
                if (tok.hasMoreTokens())
                {
                    str = tok.nextToken();
                    if (!str.equals("*"))
                        version = (version & 0xffff00) | (Integer.parseInt(str) & 0xff);
                }
            }
        }
        return version;
    }

    /**
     * @param str The date to parse as an expiration date.
     * @return the expiration date this header represents (null if none). If an error parsing, an exception is thrown.
     */
    private Date parseExpire(String str) throws LicenseException
    {
        if ((str == null) || (str.length() == 0))
            return null;

        // The expected form is month-day-year separated by dashes; non-numeric parts become
        // LicenseException(8).
        StringTokenizer tok = new StringTokenizer(str, "-");
        Calendar cal = new GregorianCalendar();
        try
        {
            int mon = Integer.parseInt(tok.nextToken());
            int day = Integer.parseInt(tok.nextToken());
            int year = Integer.parseInt(tok.nextToken());
            // Calendar months count from 0, hence mon - 1; hour, minute and second are set to
            // zero.
            cal.set(year, mon - 1, day, 0, 0, 0);
        }
        catch (NumberFormatException ex)
        {
            throw new LicenseException(8);
        }

        return cal.getTime();
    }

    /**
     * @return a printable version of this.
     */
    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        // One summary line: id, hex version and minimum, company and contact, a word for each set
        // flag, revocation, and the expiry in medium date format, followed by one indented line
        // per key.
        StringBuffer ret = tmp.append(id).append(" Ver: ").append(Integer.toHexString(version)).append(
                minVersion > 0 ? "MinVer:" + Integer.toHexString(minVersion) : "").append(" Cmpy: ").append(company).append(
                " Email: ").append(contact).append(footer != null ? " HAS-FOOTER" : "").append(demo ? " DEMO" : "").append(
                test ? " TEST" : "").append(enterprise ? " ENTERPRISE" : "").append(expressOld ? " EXPRESS" : "").append(
                asp ? " ASP" : "").append(oem ? " OEM" : "").append(student ? " STUDENT" : "").append(
                wedOff ? " WED-OFF" : "").append(!checkNumMachines ? " DontCheck" : "").append(
                isRevoked() ? " REVOKED" : "").append(
                hasExpire() ? " Expires: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(expire) : "").append('\n');

        for (Iterator iter = keys.iterator(); iter.hasNext();)
            ret.append("  ").append(((Key) iter.next()).toString()).append('\n');
        return ret.toString();
    }

    /**
     * Load a .uue license from a file.
     *
     * @param filename the name of the license file (whole path).
     * @throws LicenseException
     */
    public static License load(String filename) throws LicenseException
    {
        try
        {
            // Any IOException while loading becomes LicenseException(9) carrying the filename, so
            // callers see only LicenseException.
            InputStream stream = SystemWrapper.loadResource(filename, 0x1f);
            return read(stream);
        }
        catch (IOException ex)
        {
            throw new LicenseException(9, filename);
        }
    }

    /**
     * Load a .uue license from an InputStream.
     *
     * @param input the InputStream.
     * @throws LicenseException
     */
    public static License read(InputStream input) throws LicenseException
    {
        try
        {
            // base64 encoded and bit-permuted
            byte[] bytes = FileUtil.readAll(input);
            // Decoding reverses writeEncoded: base64 first, then the bit permutation, and the
            // resulting text is parsed as license XML.
            bytes = Base64Encoder.decode(bytes);
            bytes = cipher.decode(bytes);
            // Replacing them with spaces lets trim() drop them along with surrounding whitespace;
            // the loop stops above index 0.
            for (int i = bytes.length - 1; (i > 0) && (bytes[i] == 0); i--)
                bytes[i] = ' '; // the decode leaves trailing NULLs
            String str = (new String(bytes)).trim();

            License ret = new License(new ByteArrayInputStream(str.getBytes()));
            return ret;
        }
        catch (IOException ex)
        {
            // I/O failures while reading or decoding surface as LicenseException(2).
            throw new LicenseException(2);
        }
    }

    /**
     * An encoded license is the license XML, bit-permuted and base64 encoded.
     *
     * @param input The input the unencoded license read from.
     * @param output The encoded license goes here.
     * @throws IOException
     */
    public static void writeEncoded(InputStream input, OutputStream output) throws IOException
    {
        // The buffer is sized from available() and the loop fills it, stopping early if the stream
        // ends; the bytes are then permuted and base64 encoded, the reverse of read.
        int bytesRead = input.available();
        byte[] bytes = new byte[bytesRead];
        int remain = bytesRead;
        int pos = 0;

        while (pos < remain)
        {
            int read = input.read(bytes, pos, remain);
            if (read == -1)
                break;
            pos += read;
            remain -= read;
        }

        bytes = cipher.encode(bytes);

        byte[] encode = Base64Encoder.encode(bytes, true);
        output.write(encode);
        output.flush();
    }

    /**
     * With one argument, reads the given .uue license and prints it. With two arguments, encodes the XML license
     * in the first file into the second file.
     */
    public static void main(String[] args) throws IOException, LicenseException
    {
        if ((args.length != 1) && (args.length != 2))
        {
            System.out.println("usage: filename.uue");
            System.out.println("usage: filename.xml filename.uue");
        }
        else if (args.length == 1)
        {
            System.out.println("Reading in license " + args[0]);
            License lic = load(args[0]);
            System.out.println(lic);
        }
        else
        {
            writeEncoded(new FileInputStream(args[0]), new FileOutputStream(args[1]));
            System.out.println("uuencoded file = " + args[1]);
        }
    }

    /**
     * This class takes care of IP addresses match and the like.
     */
    private static class IpRange
    {

        /**
         * Four octets each, 0 to 255; a range is inclusive and checked octet by octet, not as one
         * 32-bit number, so every octet of an address must lie within its own low and high.
         */
        private short[] low;
        private short[] high;

        /**
         * Generate a range from the start to end IP address.
         * @param start Starting IP address.
         * @param end Ending IP address.
         */
        IpRange(String start, String end)
        {
            this.low = parseAddress(start);
            high = parseAddress(end);
        }

        /**
         * Splits dotted decimal text into up to four octets; missing trailing parts stay 0.
         */
        private short[] parseAddress(String node)
        {
            StringTokenizer tokenizer = new StringTokenizer(node, ".");
            int index = 0;
            short[] ret = new short[4];

            while (tokenizer.hasMoreTokens())
            {
                ret[index] = (short) (Integer.parseInt(tokenizer.nextToken()));
                index++;
            }
            return ret;
        }

        boolean isAnyAddress()
        {
            for (int i = 0; i < 4; i++)
            {
                // Any address means every low octet is 0 and every high octet is 255.
                if ((low[i] != 0) || (high[i] != 0xff))
                    return false;
            }
            return true;
        }

        /**
         * Does the given IP address match what we're looking for?
         * @param addrs The list of ip addresses to check (true is we pass for one of these).
         * @return TRUE if it matches any
         */
        boolean containsAny(InetAddress[] addrs)
        {
            // Returns at the first matching address; an empty array gives false.
            for (int i = 0; i < addrs.length; i++)
            {
                if (matches(addrs[i].getAddress()))
                    return true;
            }
            return false;
        }

        /**
         * Does the given IP address match what we're looking for?
         * @param addrs The IP address to check.
         * @return TRUE if yes.
         */
        boolean matches(byte[] addrs)
        {
            for (int i = 0; i < 4; i++)
            {
                // Java bytes are signed, so masking with 0xff turns a byte of -64 back into 192
                // before comparing.
                short b = (short) (addrs[i] & 0xff);
                if ((b < low[i]) || (high[i] < b))
                    return false;
            }
            return true;
        }

        public String toString()
        {
            String ret = "" + low[0] + "." + low[1] + "." + low[2] + "." + low[3] + " - "
                    + high[0] + "." + high[1] + "." + high[2] + "." + high[3];
            return ret;
        } // toString()

    } // IpRange class

    /**
     * Information about a key
     */
    public static class Key
    {
        /**
         * Lookup tables for toString: productCodes and productNames are indexed by product,
         * templateNames by the template bitmask, menuNames by the menu bitmask.
         */
        private static String[] productCodes = {"unk", "ReportEngine", "Bear", "netReportEngine", "Portal", "AutoTagMax"};
        private static String[] productNames = {"UNKNOWN", "Java ReportEngine", "AutoTag", ".NET Report Engine", "Portal", "AutoTagMax"};
        private static String[] templateNames = {"unk", "Word", "Excel", "Word & Excel", "PowerPoint", "Word & PowerPoint", "Excel & PowerPoint", "All"};
        private static String[] menuNames = {"unk", "design", "udt", "design & udt", "arrow", "design & arrow", "ust & arrow", "All"};

        /**
         * Defaults used when the matching attribute is missing or empty; the constructor overrides
         * them.
         */
        private boolean dev = true;
        private int product = 0;
        private int limit = 0;
        private int template = 7;
        private int menu = 3;
        /** Menu to display by default. 1=design, 2=udt, 4=arrow*/
        private int defMenu = 1;
        private int numReports = 0;
        private int numMachines = 1;
        private int numCpus = 2;
        private int numUsers = 0;
        /** Optional list of allowed ranges of IP addresses. */
        private List ranges = null;
        /** Max page limit. */
        private int maxPages = 0;

        public static int getPlatform()
        {
            // Returns the product index of the running platform, 3 when SystemWrapper.isJSharp()
            // is true and 1 otherwise, in the numbering getProduct uses.
            if (SystemWrapper.isJSharp())
                return 3;
            else
                return 1;
        }

        private Key(String isDev, String product, String template, String menu, String defaultMenu, String numReports, String numMachines, String numCpus, String numUsers, String maxPages) throws LicenseException
        {
            // A null isDev keeps dev true; any non-null value other than "true" turns it off.
            if (isDev != null)
                dev = isDev.equalsIgnoreCase("true");
            if (product == null)
                throw new LicenseException(11);
            else
            {
                // The product code is matched case-insensitively against productCodes and its
                // index kept; a match at index 0 keeps product 0.
                for (int i = 0; i < productCodes.length; i++)
                {
                    if (product.equalsIgnoreCase(productCodes[i]) || (product.startsWith("ex") && product.equalsIgnoreCase(productCodes[i].substring(2))))
                    {
                        this.product = i;
                        break;
                    }
                }
                // A non-empty code that matches no entry is rejected; an empty one leaves product
                // 0, a key that findKey returns only when asked for product 0.
                if ((this.product == 0) && (product.length() > 0))
                    throw new LicenseException(13, "key is for " + product);
            }
            // Numeric limits are parsed only when given; a non-numeric value throws
            // NumberFormatException.
            if ((numReports != null) && (numReports.length() > 0))
                this.numReports = Integer.parseInt(numReports);
            if ((numMachines != null) && (numMachines.length() > 0))
                this.numMachines = Integer.parseInt(numMachines);
            if ((numCpus != null) && (numCpus.length() > 0))
                this.numCpus = Integer.parseInt(numCpus);
            if ((numUsers != null) && (numUsers.length() > 0))
                this.numUsers = Integer.parseInt(numUsers);
            if ((maxPages != null) && (maxPages.length() > 0))
                this.maxPages = Integer.parseInt(maxPages);

            // The list is created here so addRange can append to it after construction; the
            // template default that follows relies on numReports already being parsed, giving 7
            // (all bits) for unlimited reports and 1 otherwise.
            ranges = new LinkedList();

            // template bits: 1=word, 2=excel, 4=powerpoint, 7=all
            if ((template == null) || (template.length() == 0))
                this.template = (this.numReports == 0 ? 7 : 1); // if numReports=0 then unlimited
            else if (template.equals("word"))
                this.template = 1;
            else if (template.equals("excel"))
                this.template = 2;
            else if (template.equals("powerpoint"))
                this.template = 4;
            else if (template.equals("all"))
                this.template = 7;
            else
                throw new LicenseException(18, "unknown template type " + template);

            if ((menu == null) || (menu.length() == 0))
                this.menu = (this.product == 5 ? 7 : 3);	// AutoTagMax defaults to all menus, all others to design/udt
            else
            {
                // The menu text is a semicolon list ORed into bits, so "design;arrow" gives 1|4=5;
                // unknown words are skipped, but a list with no known word throws.
                this.menu = 0;
                StringTokenizer tok = new StringTokenizer(menu, ";");
                while (tok.hasMoreTokens())
                {
                    String cur = tok.nextToken();
                    if (cur.equals("design"))
                        this.menu |= 1;
                    else if (cur.equals("udt"))
                        this.menu |= 2;
                    else if (cur.equals("arrow"))
                        this.menu |= 4;
                }
                if (this.menu == 0)
                    throw new LicenseException(18, "unknown menu " + menu);
            }

            // defMenu takes a single name only and stays 1 when empty.
            if ((defaultMenu == null) || (defaultMenu.length() == 0))
                defMenu = 1;
            else if (defaultMenu.equals("design"))
                defMenu = 1;
            else if (defaultMenu.equals("udt"))
                defMenu = 2;
            else if (defaultMenu.equals("arrow"))
                defMenu = 4;
            else
                throw new LicenseException(18, "unknown default menu " + defaultMenu);
        }

        private void addRange(String start, String end)
        {
            ranges.add(new IpRange(start, end));
        }

        public boolean isDev()
        {
            return dev;
        }

        /**
         * @return The product. 0=unk, 1=ReportEngine (JAVA), 2=Bear, 3=netReportEngine, 4=Portal, 5=AutoTagMax
         */
        public int getProduct()
        {
            return product;
        }

        public int getLimit()
        {
            return limit;
        }

        public int getTemplate()
        {
            return template;
        }

        public int getNumReports()
        {
            return numReports;
        }

        public int getNumMachines()
        {
            return numMachines;
        }

        public int getNumCpus()
        {
            return numCpus;
        }

        public boolean isUnlimitedReports()
        {
            return numReports == 0;
        }

        public int getMaxPages()
        {
            return maxPages;
        }

        public String toString()
        {
            StringBuffer tmp = new StringBuffer();
            // Template values 1, 2, 4, 7, menu values 1 to 7 and defMenu 1, 2, 4 all fall within
            // the eight-entry name tables, and product 0 to 5 within productNames, so these
            // lookups stay in range.
            StringBuffer ret = tmp.append("  ").append(productNames[product]).append(", Tmpl: ").append(
                    templateNames[template]).append(dev ? ", DEV" : "").append(", Menu: ").append(
                    menuNames[menu]).append(", DefMnu:").append(menuNames[defMenu]).append(", Reports: ").append(
                    isUnlimitedReports() ? "unlimited" : Integer.toString(numReports)).append(", Pages: ").append(
                    maxPages == 0 ? "unlimited" : Integer.toString(maxPages)).append(", Machines: ").append(
                    numMachines).append(", CPUs: ").append(
                    numCpus).append(", Users: ").append(numUsers);

            return ret.toString();
        }
    }
}
