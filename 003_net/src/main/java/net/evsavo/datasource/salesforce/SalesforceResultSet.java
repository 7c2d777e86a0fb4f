package net.evsavo.datasource.salesforce;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import net.evsavo.env.DataSourceException;
import net.evsavo.datasource.abstract_datasource.salesforce.SalesForceRow;
import net.evsavo.env.DebugTrace;

/**
 * Holds query rows as SalesforceRow maps keyed by column text. Values are read through described
 * field types, and dotted columns are followed as relationship paths.
 */
public class SalesforceResultSet {
    private List records;
    private String[] columns;
    private String query;
    private HashMap aliases;
    private PartnerConnection connection;
    /**
     * Per-instance cache from type name to describe result, so each type is described at most once
     * per result set.
     */
    private HashMap describeCache;

    public SalesforceResultSet(PartnerConnection connection, String[] columns, HashMap aliases, String query, int size) {
        this.columns = columns;
        this.query = query;
        // size only sets the initial capacity, except for a count() query.
        records = new ArrayList(size);
        this.aliases = aliases;

        // A sole count() column, matched case-insensitively, gets one synthetic row holding size.
        // That row comes before any records added later.
        if (columns.length == 1 && columns[0].toLowerCase().equals("count()")) {
            HashMap hm = new HashMap();
            hm.put(columns[0], new Integer(size));
            records.add(new SalesForceRow(hm));
        }

        this.connection = connection;

        describeCache = new HashMap();
    }

    public void addRecord(SObject record) throws DataSourceException {
        // AggregateResult records name their function columns exprN and use a separate reading
        // path.
        if (record.getType().equals("AggregateResult")) {
            addAggregateRecord(record);
            return;
        }

        HashMap map = new HashMap();

        for (int i = 0; i < columns.length; ++i) {
            String column = columns[i];
            Object columnValue = null;

            if (column.contains(".")) {
                columnValue = drillDown(record, column);
            } else {
                columnValue = readField(record, column);
            }

            map.put(column, columnValue);
        }

        SalesForceRow row = new SalesForceRow(map);
        records.add(row);
    }

    private void addAggregateRecord(SObject record) throws DataSourceException {
        HashMap map = new HashMap();
        int aggregateCount = 0;

        for (int i = 0; i < columns.length; ++i) {
            String column = columns[i];
            Object columnValue = null;

            // aggregate function columns are read as expr0, expr1, ...
            if (column.trim().matches("(?i)(COUNT|COUNT_DISTINCT|MAX|MIN|SUM|AVG)\\s*\\(.*")) {
                column = "expr" + aggregateCount;
                ++aggregateCount;
            }

            if (column.contains(".")) {
                columnValue = drillDown(record, column);
            } else {
                columnValue = readField(record, column);
            }

            // Stored under the original column text, not the exprN name.
            map.put(columns[i], columnValue);
        }

        SalesForceRow row = new SalesForceRow(map);
        records.add(row);
    }

    /**
     * Replaces only the first segment when it is an alias. With {c=Contact}, "c.Account.Name"
     * becomes "Contact.Account.Name".
     */
    private String resolvePath(String path) {
        String[] fields = path.split("\\.");

        if (fields.length == 1) {
            return fields[0];
        }

        if(aliases.containsKey(fields[0])) {
            fields[0] = (String)aliases.get(fields[0]);
        }

        String result = resolvePath(fields[0]);

        for (int i = 1; i < fields.length; ++i) {
            result = result + '.' + fields[i];
        }

        return result;
    }

    private DescribeSObjectResult describeType(String typeName) {
        // Is describe data cached?
        if (describeCache.containsKey(typeName)) {
            return (DescribeSObjectResult) describeCache.get(typeName);
        }

        DescribeSObjectResult result = null;
        
        try {
            result = connection.describeSObject(typeName);
        } catch (ConnectionException ex) {
            DebugTrace.trace();
        }

        // Cache the result, even if null.
        describeCache.put(typeName, result);
        return result;
    }

    /**
     * Traverses an entity graph in order to identify the value of a particular field.
     * <p>
     * This method retrieves a field value via a path related to the top-level entity instance. The entity
     * instance can be seen as the root of some traversal whose mechanics are captured by the path.
     * <p>
     * For example, a path could be like this: {@code A.B.C.D.E} and a traversal <b>might</b> proceed as follows:
     * {@code a.B.C.D.E} is called first. {@code Object a = drillDown(top, "A");} Then {@code Object b = drillDown(a, "B");}
     * Then {@code Object c = drillDown(b, "C");} Then {@code Object d = drillDown(c, "D");} Then {@code Object e =
     * drillDown(d, "E");}
     *
     * @param record root entity.
     * @param fieldPath path to a field.
     *
     * @return value of a field as referred to by the path.
     *
     * @throws DataSourceException if a value cannot be resolved.
     */
    public Object drillDown(XmlObject record, String fieldPath) throws DataSourceException {
        // Base case.
        if (!fieldPath.contains(".")) {
            return readField(record, fieldPath);
        }

        fieldPath = resolvePath(fieldPath);

        String type = (String) record.getField("type");

        String[] fields = fieldPath.split("\\.");
        String p = fields[0];

        // A path starting with the record's own type drops that segment. On a Contact record,
        // "Contact.Account.Name" continues as "Account.Name".
        if (p.equals(type)) {
            // The path starts with the type of the object itself. Shift to the next field.
            p = fields[1];

            for (int i = 2; i < fields.length; ++i) {
                p = p + '.' + fields[i];
            }

            return drillDown(record, p);
        }

        // Otherwise the first segment names a related object, and the rest of the path is followed
        // on it.
        XmlObject xmlObject = (XmlObject) readField(record, p);
        p = fields[1];

        for (int i = 2; i < fields.length; ++i) {
            p = p + '.' + fields[i];
        }
        
        // A missing related object yields null instead of failing.
        if(xmlObject == null) {
            return null;
        }

        return drillDown(xmlObject, p);
    }

    /**
     * Reads from a field in a given entity instance.
     *
     * @param record entity instance.
     * @param fieldName field in the entity instance.
     *
     * @return value of the field.
     *
     * @throws DataSourceException if the field's value cannot be resolved.
     */
    public Object readField(XmlObject record, String fieldName) throws DataSourceException {
        // Field metadata is matched by exact, case-sensitive name against the described fields of
        // the record's own type.
        DescribeSObjectResult describe = describeType((String)record.getField("type"));
        Object descriptor = record.getField(fieldName);
        Field fieldHandle = null;

        // Without describe data the raw value is returned without type conversion.
        if (describe == null) {
            return descriptor;
        }

        Field[] fields = describe.getFields();

        for (int i = 0; i < fields.length; ++i) {
            if ((fields[i].getName()).equals(fieldName)) {
                fieldHandle = fields[i];
                break;
            }

            // Reached only when no described field matched, in which case the raw value is
            // returned without type conversion.
            if (i == fields.length - 1) {
                return descriptor;
            }
        }

        // Null descriptors.
        if (descriptor == null) {
            // Null values return before any parsing.
            return null;
        }

        if (fieldHandle == null) {
            DebugTrace.trace();
        }

        // The type is compared by its toString() against the names in parseValue. A null type is
        // treated as "string".
        Object xsdType = fieldHandle.getType();

        if (xsdType == null) {
            xsdType = "string";
        }

        Object value;

        try {
            // Any parse failure becomes a DataSourceException with code 5, naming the value and
            // the type.
            value = parseValue(xsdType.toString(), descriptor.toString());
        } catch (Exception ex) {
            throw new DataSourceException("Unable to parse object: " + descriptor.toString() + ", to type: " + xsdType.toString(), 5);
        }

        return value;
    }

    /**
     * Parses a string {@code o} as a given type {@code type} and returns the value.
     *
     * @param type the Salesforce.com field type name.
     * @param o string object representation of a non-null value.
     *
     * @return a parsed string in the form of the given data type, or null for an unknown type.
     *
     * @throws ParseException if parsing cannot proceed due to incompatible types.
     */
    private Object parseValue(String type, String o) throws ParseException {
        // Primitives.
        if (type.equals("string")) {
            return o;
        } else if (type.equals("_int") ) {
            return Integer.valueOf(o);
        } else if (type.equals("_double")) {
            return Double.valueOf(o);
        } else if (type.equals("base64")) {
            return DatatypeConverter.parseBase64Binary(o);
        } else if (type.equals("_boolean")) {
            // Never throws. Anything other than "true", ignoring case, becomes false.
            return Boolean.valueOf(o);
        } else if (type.equals("byte")) {
            return Byte.valueOf(o);
        }

        // Date(Time)s.
        if (type.equals("date")) {
            // A new formatter on each call keeps SimpleDateFormat instances unshared, because they
            // are not thread-safe.
            return new SimpleDateFormat("yyyy-MM-dd").parse(o);
        } else if (type.equals("datetime")) {
            // Requires exactly three millisecond digits and a literal trailing Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(o);
        }

        // Numbers.
        if (type.equals("currency")) {
            // Currency and percent are returned as Double; time is parsed as a UTC clock time.
            return Double.valueOf(o);
        } else if (type.equals("time")) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(o);
        } else if (type.equals("percent")) {
            return Double.valueOf(o);
        }

        // Types returned as strings.
        if (type.equals("address")) {
            return o;
        } else if (type.equals("anyType")) {
            return o;
        } else if (type.equals("calculated")) {
            return o;
        } else if (type.equals("combobox")) {
            return o;
        } else if (type.equals("datacategorygroupreference")) {
            return o;
        } else if (type.equals("email")) {
            return o;
        } else if (type.equals("encryptedstring")) {
            return o;
        } else if (type.equals("id")) {
            return o;
        } else if (type.equals("location")) {
            return o;
        } else if (type.equals("masterrecord")) {
            return o;
        } else if (type.equals("multipicklist")) {
            return o;
        } else if (type.equals("phone")) {
            return o;
        } else if (type.equals("picklist")) {
            return o;
        } else if (type.equals("reference")) {
            return o;
        } else if (type.equals("textarea")) {
            return o;
        } else if (type.equals("url")) {
            return o;
        }

        DebugTrace.trace();
        
        // Unknown types yield null, so readField returns null even for a present value.
        return null;
    }

    public SalesForceRow getRecord(int index) {
        // When the query was count(), index 0 holds the synthetic count row.
        return (SalesForceRow)records.get(index);
    }

    public int getRecordCount() {
        return records.size();
    }
}
