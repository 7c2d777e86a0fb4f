/*
 * Holds registered rules about XML elements and answers, for one element and one output format,
 * whether it is supported, partly supported or unsupported, with a description and optional
 * message. Subclasses fill the maps from registerRules, which the constructor calls. checkSupport
 * normalizes the node name, collects attribute-dependent results from context rules and from
 * parent-independent attribute entries, then adds at most one node-level result chosen from the
 * closest matching context rule, falling back to a prefix-level element entry and then a
 * composite. Every node and parent name is compared in the "prefix:local" form from normalizeNode,
 * with unprefixed names carrying a trailing colon.
 */
package net.evsavo.xmlreport.errorhandling.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FeatureRegistry {

    /**
     * An unprefixed node such as "calcChain" is kept under prefix "calcChain" with local name "",
     * matching the normalized form "calcChain:"; a local name of "*" applies to every name under
     * that prefix.
     */
    protected Map<String, Map<String, FeatureDetail>> elementFeatures; // Map of <prefix, <local name, FeatureDetail>>
    /**
     * Filled only by addComposite and consulted only as the last fallback in matchNodeRules.
     */
    protected Map<String, CompositeFeature> compositeFeatures; // Map of <node, compositeFeatures>
    /**
     * Values are either exact strings or a literal "*"; unlike context rules, no "prefix*" or
     * "*suffix" patterns are applied to these keys.
     */
    protected Map<String, FeatureDetail> attributeFeatures; // Map of <node@attribute=value, FeatureDetail>
    /**
     * Checked first in matchAttributeRules, so nodes not listed skip building and looking up any
     * attribute keys.
     */
    private Set<String> attributeNodes; // HashSet of nodes that lead down to attributeFeatures, use to potentially shortcircuit matching
    /**
     * Each list keeps registration order, which decides ties between rules that match at the same
     * depth.
     */
    protected Map<String, List<ContextRule>> rulesByNode; // Map of <node, List of ContextRules>

    /**
     * A format missing from supportByFormat means the rule is silent for that format; matching
     * skips it rather than reporting anything.
     */
    protected static class FeatureDetail {
        String description; // Name of the feature
        Map<Integer, FormatSupport> supportByFormat; // Format level, FormatSupport
        FeatureDetail(String description) {
            this.description = description;
            this.supportByFormat = new HashMap<>();
        }
    }

    protected static class FormatSupport { // Feature support of one format
        SupportResult.SupportStatus status;
        String additionalInfo; // Additional message
        FormatSupport(SupportResult.SupportStatus status, String additionalInfo) {
            this.status = status;
            this.additionalInfo = additionalInfo;
        }
    }

    /**
     * The detail is one shared instance referenced by every ContextRule built from this composite.
     */
    protected static class CompositeFeature {
        String name;
        FeatureDetail detail;
        CompositeFeature(String name, String description) {
            this.name = name;
            this.detail = new FeatureDetail(description);
        }
    }

    /**
     * parentNodes run outermost to innermost and must all appear among the node's ancestors in
     * that order, with other elements allowed between them.
     */
    protected static class ContextRule {
        List<String> parentNodes; // List of required parents to match (ex: {mc:Fallback, xdr:sp, xdr:spPr})
        FeatureDetail detail;
        String attributeName; // nullable
        String attributeValue; // nullable

        /**
         * Parents are stored in the same form normalizeNode produces, e.g. "ThreadedComments"
         * becomes "ThreadedComments:" and "a:b:c" becomes "a:b", so matchParentDepth can compare
         * them with equals.
         */
        ContextRule(List<String> parentNodes, FeatureDetail detail, String attrName, String attrValue) {
            this.parentNodes = new ArrayList<>();
            for (String p : parentNodes) {
                String[] parts = p.split(":");
                this.parentNodes.add(parts[0] + ":" + (parts.length > 1 ? parts[1] : ""));
            }
            this.detail = detail;
            this.attributeName = attrName;
            this.attributeValue = attrValue;
        }
    }

    protected FeatureRegistry() {
        this.elementFeatures = new HashMap<>();
        this.compositeFeatures = new HashMap<>();
        this.attributeFeatures = new HashMap<>();
        this.attributeNodes = new HashSet<>();
        this.rulesByNode = new HashMap<>();
        // registerRules runs once the maps exist but before any subclass constructor body or field
        // initializer, so rule registration can rely only on state created here.
        registerRules();
    }

    /**
     * Calling it a second time appends duplicate context rules, while element and attribute
     * entries merge with the existing ones.
     */
    public abstract void registerRules();

    // Example, addUnsupported("mc:Fallback", "Fallback", 9, 2, 3)
    protected void addUnsupported(String node, String description, int... unsupportedFormats) {
        // The node is split by hand with the same result as normalizeNode: "calcChain" gives
        // prefix "calcChain" and local name "".
        String[] parts = node.split(":");
        String attribPrefix = parts[0];
        String attribName = parts.length > 1 ? parts[1] : "";

        // A second registration of the same node reuses this entry: the first description stays
        // and later calls overwrite the status per format.
        FeatureDetail details = getOrCreateDetail(attribPrefix, attribName, description);
        for (int format : unsupportedFormats) {
            details.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.UNSUPPORTED, null));
        }
    }

    // Partial support of a feature without attribute
    protected void addPartial(String node, String description, String additionalInfo, int... partiallySupportedFormats) {
        String[] parts = node.split(":");
        String attribPrefix = parts[0];
        String attribName = parts.length > 1 ? parts[1] : "";
        // Shares the element entry with addUnsupported for the same node, so whichever call sets a
        // format last decides it.
        FeatureDetail details = getOrCreateDetail(attribPrefix, attribName, description);

        for (int format : partiallySupportedFormats) {
            details.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.PARTIALLY_SUPPORTED, additionalInfo));
        }
    }

    protected void addUnsupportedUnderParent(String parentNode, String node, String description, int... unsupportedFormats) {
        addUnsupportedUnderParents(Collections.singletonList(parentNode), node, description, unsupportedFormats);
    }

    /**
     * Every call makes a fresh detail and appends a new rule; with a null attribute name only
     * matchNodeRules considers it.
     */
    protected void addUnsupportedUnderParents(List<String> parentNodes, String node, String description, int... unsupportedFormats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : unsupportedFormats) {
            detail.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.UNSUPPORTED, null));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new ContextRule(parentNodes, detail, null, null));
    }

    // Partial support of a feature under parent without attribute
    protected void addPartialUnderParent(String parentNode, String node, String description, String additionalInfo, int... partiallySupportedFormats) {
        addPartialUnderParents(Collections.singletonList(parentNode), node, description, additionalInfo, partiallySupportedFormats);
    }

    protected void addPartialUnderParents(List<String> parentNodes, String node, String description, String additionalInfo, int... partiallySupportedFormats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : partiallySupportedFormats) {
            detail.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.PARTIALLY_SUPPORTED, additionalInfo));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new ContextRule(parentNodes, detail, null, null));
    }

    // Partial support of an attribute (ex: support certain values but not others)
    protected void addPartialAttribute(String parentNode, String node, String attribute, String attributeValue, String description, String additionalInfo, int... formats) {
        addPartialAttributeUnderParents(Collections.singletonList(parentNode), node, attribute, attributeValue, description, additionalInfo, formats);
    }

    /**
     * attributeValue may be a "*", "prefix*", "*suffix" or "*inner*" pattern, tested by
     * matchesPattern.
     */
    protected void addPartialAttributeUnderParents(List<String> parentNodes, String node, String attribute, String attributeValue, String description, String additionalInfo, int... formats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : formats) {
            detail.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.PARTIALLY_SUPPORTED, additionalInfo));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new ContextRule(parentNodes, detail, attribute, attributeValue));
    }

    // Note that the parent node is irrelevant
    // Case sensitivity
    protected void addUnsupportedAnyParent(String node, String attribute, String attributeValue, String description, int... unsupportedFormats) {
        // Produces a key like "sheetFormatPr:@outlineLevelRow=*"; a later addSupportedAnyParent
        // with the same key reuses this detail and overwrites statuses per format.
        String normalizedNode = normalizeNode(node);
        String key = attributeKey(null, normalizedNode, attribute, attributeValue);
        attributeNodes.add(normalizedNode);

        FeatureDetail detail = attributeFeatures.computeIfAbsent(key, k -> new FeatureDetail(description));
        for (int format : unsupportedFormats) {
            detail.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.UNSUPPORTED, null));
        }
    }

    // Note that the parent node is irrelevant
    protected void addSupportedAnyParent(String node, String attribute, String attributeValue, String description, int... supportedFormats) {
        String normalizedNode = normalizeNode(node);
        String key = attributeKey(null, normalizedNode, attribute, attributeValue);
        attributeNodes.add(normalizedNode);

        FeatureDetail detail = attributeFeatures.computeIfAbsent(key, k -> new FeatureDetail(description));
        for (int format : supportedFormats) {
            detail.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.SUPPORTED, null));
        }
    }

    protected void addSupportedAttribute(String parentNode, String node, String attribute, String attributeValue, String description, int... supportedFormats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : supportedFormats) {
            detail.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.SUPPORTED, null));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new ContextRule(Collections.singletonList(parentNode), detail, attribute, attributeValue));
    }

    /**
     * additionalInfo is attached to every listed format and comes back in the SupportResult.
     */
    protected void addSupportedAttributeWithInfo(List<String> parentNodes, String node, String attribute, String attributeValue, String description, String additionalInfo, int... formats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : formats) {
            detail.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.SUPPORTED, additionalInfo));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new ContextRule(parentNodes, detail, attribute, attributeValue));
    }

    protected void addSupportedAttributeUnderParents(List<String> parentNodes, String node, String attribute, String attributeValue, String description, int... formats) {
        addSupportedAttributeWithInfo(parentNodes, node, attribute, attributeValue, description, null, formats);
    }

    protected CompositeFeature createComposite(String name, String description) {
        return new CompositeFeature(name, description);
    }

    protected void addComposite(CompositeFeature compositeFeature, String node) {
        // Builds the key like normalizeNode for one- or two-part names, so "dataValidations" is
        // stored as "dataValidations:".
        String[] parts = node.split(":");
        String attribPrefix = parts[0];
        String attribName = parts.length > 1 ? parts[1] : "";
        compositeFeatures.put(attribPrefix + ":" + attribName, compositeFeature);
    }

    protected void addCompositeUnderParent(CompositeFeature compositeFeature, String parentNode, String node) {
        addCompositeUnderParents(compositeFeature, Collections.singletonList(parentNode), node);
    }

    protected void addCompositeUnderParents(CompositeFeature compositeFeature, List<String> parentNodes, String node) {
        String normalizedNode = normalizeNode(node);
        // The rule references the composite's shared detail, so statuses added later still reach
        // it.
        ContextRule rule = new ContextRule(parentNodes, compositeFeature.detail, null, null);
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(rule);
    }

    protected void addUnsupportedAttribute(String parentNode, String node, String attribute, String attributeValue, String description, int... unsupportedFormats) {
        addUnsupportedAttributeUnderParents(Collections.singletonList(parentNode), node, attribute, attributeValue, description, unsupportedFormats);
    }

    protected void addUnsupportedAttributeUnderParents(List<String> parentNodes, String node, String attribute, String attributeValue, String description, int... unsupportedFormats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : unsupportedFormats) {
            detail.supportByFormat.put(format, new FormatSupport(SupportResult.SupportStatus.UNSUPPORTED, null));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new ContextRule(parentNodes, detail, attribute, attributeValue));
    }

    protected void addCompositeStatus(CompositeFeature composite, SupportResult.SupportStatus status, String additionalInfo, int... formats) {
        for (int format : formats) {
            // Mutates the shared detail, which changes every rule already registered for this
            // composite.
            composite.detail.supportByFormat.put(format, new FormatSupport(status, additionalInfo));
        }
    }

    /**
     * A null parents list is treated as empty, so any rule that requires parents fails to match.
     * The result may be an immutable empty or singleton list from Collections when only one side
     * produced results.
     */
    public List<SupportResult> checkSupport(String node, Map<String, String> attributes, List<String> parents, int format) {
        String normalizedNode = normalizeNode(node);
        List<String> parentNodes = parents != null ? parents : Collections.emptyList();
        List<SupportResult> attributeResults = matchAttributeRules(normalizedNode, attributes, parentNodes, format);
        List<SupportResult> nodeResults = matchNodeRules(normalizedNode, parentNodes, format);
        // Combine attribute and node errors
        if (attributeResults.isEmpty()) {
            return nodeResults;
        }
        if (nodeResults.isEmpty()) {
            return attributeResults;
        }

        // Attribute results come first, followed by the single node result.
        List<SupportResult> results = new ArrayList<>(attributeResults.size() + nodeResults.size());
        results.addAll(attributeResults);
        results.addAll(nodeResults);
        return results;
    }

    /**
     * True when any structure mentions the node, regardless of format, parents or attributes; e.g.
     * "calcChain" normalizes to "calcChain:", giving prefix "calcChain" and name "", which the
     * element entries contain.
     */
    public boolean isKnown(String node) {
        String normalizedNode = normalizeNode(node);
        // normalizeNode always returns a string with a colon, so separator is never -1 here.
        int separator = normalizedNode.indexOf(':');
        String prefix = normalizedNode.substring(0, separator);
        String name = normalizedNode.substring(separator + 1);
        Map<String, FeatureDetail> prefixFeatures = elementFeatures.get(prefix);
        return ((prefixFeatures != null && prefixFeatures.containsKey(name)) || (prefixFeatures != null && prefixFeatures.containsKey("*"))
                || attributeNodes.contains(normalizedNode)
                || rulesByNode.containsKey(normalizedNode)
                || compositeFeatures.containsKey(normalizedNode));
    }

    /**
     * Two passes: context rules with an attribute name, keeping the closest match per attribute
     * name, then parent-independent attribute entries for each attribute present. Both passes can
     * report on the same attribute.
     */
    private List<SupportResult> matchAttributeRules(String normalizedNode, Map<String, String> attributes, List<String> parents, int format) {
        List<SupportResult> results = Collections.emptyList();
        if (attributes != null && !attributes.isEmpty()) {
            List<ContextRule> contextChains = rulesByNode.get(normalizedNode);
            if (contextChains != null) {
                // Per attribute, keep the rule whose parent chain matches closest to the node
                Map<String, FeatureDetail> bestDetailPerAttribute = null;
                Map<String, Integer> bestPriorityPerAttribute = null;
                for (ContextRule rule : contextChains) {
                    if (rule.attributeName == null) { // Apply only attribute dependent rules
                        continue;
                    }
                    // An absent attribute skips the rule, so even a "*" pattern needs the
                    // attribute to be present.
                    String actualValue = attributes.get(rule.attributeName);
                    if (actualValue == null) {
                        continue;
                    }
                    boolean valueMatch = matchesPattern(rule.attributeValue, actualValue);
                    // Rules silent for this format are dropped before depth is compared, so they
                    // never shadow a rule that does cover it.
                    if (!(valueMatch && rule.detail.supportByFormat.containsKey(format))) {
                        continue;
                    }

                    int match = matchParentDepth(parents, rule.parentNodes);
                    if (match != -1) {
                        String key = rule.attributeName;
                        if (bestDetailPerAttribute == null) {
                            bestDetailPerAttribute = new HashMap<>();
                            bestPriorityPerAttribute = new HashMap<>();
                        }
                        // The strict less-than keeps the earlier rule on equal depth; the
                        // containsKey test admits the first match, including depth
                        // Integer.MAX_VALUE from a rule with no parents.
                        if (match < bestPriorityPerAttribute.getOrDefault(key, Integer.MAX_VALUE) || !bestDetailPerAttribute.containsKey(key)) {
                            bestPriorityPerAttribute.put(key, match);
                            bestDetailPerAttribute.put(key, rule.detail);
                        }
                    }
                }
                if (bestDetailPerAttribute != null) {
                    // One result per attribute name; the iteration order of a HashMap is not
                    // defined, so results for different attributes come in no fixed order.
                    for (FeatureDetail detail : bestDetailPerAttribute.values()) {
                        FormatSupport fs = detail.supportByFormat.get(format);
                        if (results.isEmpty()) {
                            results = new ArrayList<>();
                        }

                        results.add(new SupportResult(fs.status, detail.description, fs.additionalInfo));
                    }
                }
            }

            if (attributeNodes.contains(normalizedNode)) {
                for (Map.Entry<String, String> attr : attributes.entrySet()) {
                    String attrName = attr.getKey();
                    String attrValue = attr.getValue();
                    FeatureDetail attrDetail = null;

                    // Try exact match
                    String genericKey = attributeKey(null, normalizedNode, attrName, attrValue);
                    attrDetail = attributeFeatures.get(genericKey);

                    // Try wildcard match if no match yet
                    if (attrDetail == null) {
                        String anyValueKey = attributeKey(null, normalizedNode, attrName, "*");
                        attrDetail = attributeFeatures.get(anyValueKey);
                    }

                    FormatSupport fs = (attrDetail != null) ? attrDetail.supportByFormat.get(format) : null;
                    if (fs != null) {
                        if (results.isEmpty()) {
                            results = new ArrayList<>();
                        }
                        results.add(new SupportResult(fs.status, attrDetail.description, fs.additionalInfo));
                    }
                }
            }
        }
        return results;
    }

    /**
     * Returns at most one result: the closest attribute-free context rule, else the prefix-level
     * element entry, else a composite.
     */
    private List<SupportResult> matchNodeRules(String normalizedNode, List<String> parents, int format) {
        FeatureDetail detail = null;
        List<ContextRule> contextChains = rulesByNode.get(normalizedNode);
        if (contextChains != null) {
            int bestMatch = Integer.MAX_VALUE;
            // Keep the rule whose parent chain matches closest to the node
            for (ContextRule rule : contextChains) {
                if (rule.attributeName != null || !rule.detail.supportByFormat.containsKey(format)) {
                    continue;
                }

                int match = matchParentDepth(parents, rule.parentNodes);
                // A rule with no required parents scores Integer.MAX_VALUE, so it is chosen only
                // when no chained rule matches, through the detail == null test.
                if (match != -1 && (match < bestMatch || detail == null)) {
                    bestMatch = match;
                    detail = rule.detail;
                }
            }
        }

        // A rule's detail always covers the format because of the filter above, so this fallback
        // runs only when no rule matched.
        if (detail == null || !detail.supportByFormat.containsKey(format)) {
            int separator = normalizedNode.indexOf(':');
            detail = findPrefixDetail(normalizedNode.substring(0, separator), normalizedNode.substring(separator + 1)); // Fall back to prefix-level features
        }

        if (detail == null || !detail.supportByFormat.containsKey(format)) {
            // Reached when neither a context rule nor an element entry covers this format.
            CompositeFeature compositeFeature = compositeFeatures.get(normalizedNode);
            if (compositeFeature != null) {
                detail = compositeFeature.detail;
            }
        }

        FormatSupport formatSupport = (detail != null) ? detail.supportByFormat.get(format) : null;
        if (formatSupport != null) {
            return Collections.singletonList(new SupportResult(formatSupport.status, detail.description, formatSupport.additionalInfo));
        }
        return Collections.emptyList();
    }

    private FeatureDetail findPrefixDetail(String attribPrefix, String attribName) {
        Map<String, FeatureDetail> prefixMap = elementFeatures.get(attribPrefix);
        if (prefixMap == null) {
            return null;
        }
        FeatureDetail wildcard = prefixMap.get("*");
        // A "*" entry under the prefix overrides an exact local-name entry.
        return wildcard != null ? wildcard : prefixMap.get(attribName);
    }


    private FeatureDetail getOrCreateDetail(String attribPrefix, String attribName, String description) {
        Map<String, FeatureDetail> prefixMap = elementFeatures.computeIfAbsent(attribPrefix, k -> new HashMap<>());
        // computeIfAbsent keeps the first description given for a prefix and name.
        return prefixMap.computeIfAbsent(attribName, k -> new FeatureDetail(description));
    }

    // Returns the distance of the closest matched parent, Integer.MAX_VALUE if no parents are required,
    // or -1 if the required parents are not found in order
    private int matchParentDepth(List<String> parents, List<String> requiredParents) {
        if (requiredParents.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        if (parents.isEmpty()) {
            return -1;
        }

        int index = parents.size() - 1; // Index of Parents stack
        int firstMatchIndex = -1;

        for (int i = requiredParents.size() - 1; i >= 0; i--) { // Loop required parents from the innermost one outwards
            String required = requiredParents.get(i);
            boolean found = false;


            while (index >= 0) { // Find from deepest parent to most shallow parent that matches required
                // Actual parents are normalized on every comparison because callers pass raw
                // names.
                String actual = normalizeNode(parents.get(index));

                if (actual.equals(required)) {
                    found = true;

                    // Record the depth of the very first match
                    if (firstMatchIndex == -1) {
                        // Distance 0 means the innermost required parent is the node's direct
                        // parent.
                        firstMatchIndex = (parents.size() - 1) - index;
                    }
                    // Move the pointer one step shallower for the next iteration (to parent) to ensure strict hierarchy
                    index--;
                    break;
                }
                index--;
            }
            // If we ran past the parents list without finding a required match, it doesn't match.
            if (!found) {
                return -1;
            }
        }
        return firstMatchIndex;
    }

    private String attributeKey(String parentNode, String node, String attribute, String attributeValue) {
        if (parentNode != null) {
            // With a parent the key reads "x:a/x:b@attr=value", otherwise "x:b@attr=value".
            return normalizeNode(parentNode) + "/" + normalizeNode(node) + "@" + attribute + "=" + attributeValue;
        }
        return normalizeNode(node) + "@" + attribute + "=" + attributeValue;
    }

    private boolean matchesPattern(String pattern, String actualValue) {
        // Matching is case-sensitive, and a "*" in the middle is compared literally, so "a*b"
        // matches only "a*b".
        boolean isOnlyWild = pattern.equals("*");
        if (isOnlyWild) {
            return true; // Matches absolutely anything (even null)
        }

        boolean startsWithWild = pattern.startsWith("*");
        boolean endsWithWild = pattern.endsWith("*");

        if (startsWithWild && endsWithWild) {
            // Ex: "*Fg*"
            String inner = pattern.substring(1, pattern.length() - 1);
            // A pattern of "**" leaves an empty inner part and matches every value.
            return inner.isEmpty() || actualValue.contains(inner);
        }
        if (startsWithWild) {
            // Ex: "*suffix"
            return actualValue.endsWith(pattern.substring(1));
        }
        if (endsWithWild) {
            // Ex: "prefix*"
            return actualValue.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return pattern.equals(actualValue);
    }


    /**
     * "cfRule" becomes "cfRule:", "x:row" is returned as is, and "a:b:c" is cut to "a:b".
     */
    private String normalizeNode(String node) {
        int separator = node.indexOf(':');
        if (separator == -1) return node + ":";
        int nextSeparator = node.indexOf(':', separator + 1);
        return (nextSeparator == -1) ? node : node.substring(0, nextSeparator); // Return up to, but excluding, the second ':'
    }
}
