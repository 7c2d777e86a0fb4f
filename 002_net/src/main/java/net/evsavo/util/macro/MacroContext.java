package net.evsavo.util.macro;

/**
 * MacroContext is used to pass information back and forth between the user defined macro functions
 * and the parsing engine.
 */
public class MacroContext {
    /**
     * Every field stays null, and count stays 0, until a setter runs. Macro functions must expect
     * null for anything the engine left unset.
     */
    private Object target = null;
    private String label = null;
    private String key = null;
    private Object value = null;
    private int count = 0;
    private String names[] = null;
    private String options[] = null;
    private Object arguments[] = null;
    private String aliases[] = null;
    private String keywords[] = null;
    private String prefix = null;
    private String suffix = null;

    public MacroContext() {
    }

    /**
     * Only the target is filled in; all other fields keep their defaults.
     */
    public MacroContext(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String[] getNames() {
        return names;
    }

    /**
     * The array is stored by reference, not copied, so later changes to the caller's array show
     * through getNames. The other array setters behave the same way.
     */
    public void setNames(String[] names) {
        this.names = names;
    }

    public String[] getOptions() {
        return options;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public String[] getAliases() {
        return aliases;
    }

    public void setAliases(String[] aliases) {
        this.aliases = aliases;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    /**
     * Set to the user suffix information.
     * @param suffix data to be appended to the user field.
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Set to the user prefix information.
     * @param prefix data to be prepended to the user field.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
