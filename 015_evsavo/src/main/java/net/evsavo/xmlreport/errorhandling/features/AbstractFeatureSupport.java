package net.evsavo.xmlreport.errorhandling.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.xmlreport.errorhandling.features.SupportResult.SupportStatus;

/**
 * Holds four lookup tables that registerFeatures fills once and checkSupport only reads. Element
 * names are stored as "prefix:name". A name with no colon becomes "name:", and anything after a
 * second colon is dropped, e.g. "cfRule" -> "cfRule:" and "a:b:c" -> "a:b".
 */
public abstract class AbstractFeatureSupport {
    protected static class FeatureDetail {
        String description;
        /**
         * Keyed by output format. A format with no entry means this detail says nothing about that
         * format, and lookups fall through to the next source.
         */
        Map<Integer, FormatSupport> formats;

        FeatureDetail(String description) {
            this.description = description;
            this.formats = new HashMap<>();
        }
    }

    protected static class FormatSupport {
        SupportStatus status;
        String additionalInfo;

        FormatSupport(SupportStatus status, String additionalInfo) {
            this.status = status;
            this.additionalInfo = additionalInfo;
        }
    }

    protected static class CompositeFeature {
        String name;
        FeatureDetail detail;

        CompositeFeature(String name, String description) {
            this.name = name;
            this.detail = new FeatureDetail(description);
        }
    }

    protected static class SupportRule {
        List<String> parentNodes = new ArrayList<>();
        FeatureDetail detail;
        String attributeName;
        String attributeValue;

        /**
         * Parents are normalized once here, so matchParentPath only has to normalize the actual
         * ancestors. The list runs outer-most parent first, inner-most last.
         */
        SupportRule(List<String> parentNodes, FeatureDetail detail, String attributeName, String attributeValue) {
            for (String p : parentNodes) {
                String[] parts = p.split(":");
                this.parentNodes.add(parts[0] + ":" + (parts.length > 1 ? parts[1] : ""));
            }
            this.detail = detail;
            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
        }
    }


    protected Map<String, Map<String, FeatureDetail>> attributeDetailsByPrefix;
    protected Map<String, CompositeFeature> compositeFeatures;
    protected Map<String, FeatureDetail> attributeValueDetails;
    protected Map<String, List<SupportRule>> rulesByNode;


    /**
     * The maps must exist before registerFeatures runs, since this constructor calls it. It also
     * runs before any subclass field initializers, so implementations can rely only on these maps.
     */
    protected AbstractFeatureSupport() {
        this.attributeDetailsByPrefix = new HashMap<>();
        this.compositeFeatures = new HashMap<>();
        this.attributeValueDetails = new HashMap<>();
        this.rulesByNode = new HashMap<>();
        registerFeatures();
    }


    public abstract void registerFeatures();

    /**
     * Marks an element as unsupported regardless of its parents.
     */
    protected void addElementUnsupported(String node, String description, int ... unsupportedFormats) {
        String[] parts = node.split(":");
        String attribPrefix = parts[0];
        String attribName = parts.length > 1 ? parts[1] : "";
        // Repeated calls for the same element share one detail. The first description is kept, and
        // a later call for the same format replaces the earlier status.
        FeatureDetail details = getOrCreateDetail(attribPrefix, attribName, description);
        for (int format : unsupportedFormats) {
            details.formats.put(format, new FormatSupport(SupportStatus.UNSUPPORTED, null));
        }
    }

    /**
     * Marks an element as partially supported with additional info, regardless of its parents.
     */
    protected void addElementPartial(String node, String description, String additionalInfo, int ... partiallySupportedFormats) {
        String[] parts = node.split(":");
        String attribPrefix = parts[0];
        String attribName = parts.length > 1 ? parts[1] : "";
        FeatureDetail details = getOrCreateDetail(attribPrefix, attribName, description);
        for (int format : partiallySupportedFormats) {
            details.formats.put(format, new FormatSupport(SupportStatus.PARTIALLY_SUPPORTED, additionalInfo));
        }
    }

    /**
     * Marks a child element as unsupported under a specific parent node.
     */
    protected void addChildUnsupported(String parentNode, String node, String description, int ... unsupportedFormats) {
        addUnsupportedWithParents(java.util.Collections.singletonList(parentNode), node, description, unsupportedFormats);
    }

    /**
     * Marks an element as unsupported when it appears under specific parent nodes.
     * <p>
     * Note: Parent nodes are matched against the ancestor chain. Intermediate ancestors may exist
     * between the listed parents and the target node.
     */
    protected void addUnsupportedWithParents(List<String> parentNodes, String node, String description, int ... unsupportedFormats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : unsupportedFormats) {
            detail.formats.put(format, new FormatSupport(SupportStatus.UNSUPPORTED, null));
        }
        // Each call adds a new rule, even for an identical node and parents. Among rules that
        // match at the same depth, the one registered first wins.
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new SupportRule(parentNodes, detail, null, null));
    }

    /**
     * Marks a child element as partially supported under a specific parent node.
     */
    protected void addChildPartial(String parentNode, String node, String description, String additionalInfo, int ... partiallySupportedFormats) {
        addPartialWithParents(java.util.Collections.singletonList(parentNode), node, description, additionalInfo, partiallySupportedFormats);
    }

    /**
     * Marks an element as partially supported when it appears under specific parent nodes.
     * <p>
     * Note: Parent nodes are matched against the ancestor chain. Intermediate ancestors may exist
     * between the listed parents and the target node.
     */
    protected void addPartialWithParents(List<String> parentNodes, String node, String description, String additionalInfo, int ... partiallySupportedFormats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : partiallySupportedFormats) {
            detail.formats.put(format, new FormatSupport(SupportStatus.PARTIALLY_SUPPORTED, additionalInfo));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new SupportRule(parentNodes, detail, null, null));
    }

    /**
     * Marks an attribute as partially supported (e.g. Dropping effects or converting type).
     */
    protected void addAttributePartial(String parentNode, String node, String attribute, String attributeValue, String description, String additionalInfo, int ... formats) {
        addAttributePartialWithParents(java.util.Collections.singletonList(parentNode), node, attribute, attributeValue, description, additionalInfo, formats);
    }

    /**
     * Marks an attribute as partially supported when it appears under specific parent nodes.
     * <p>
     * Note: Parent nodes are matched against the ancestor chain. Intermediate ancestors may exist
     * between the listed parents and the target node.
     */
    protected void addAttributePartialWithParents(List<String> parentNodes, String node, String attribute, String attributeValue, String description, String additionalInfo, int ... formats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : formats) {
            detail.formats.put(format, new FormatSupport(SupportStatus.PARTIALLY_SUPPORTED, additionalInfo));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new SupportRule(parentNodes, detail, attribute, attributeValue));
    }

    /**
     * Marks an attribute as supported (can override a parent unsupported rule).
     * Example:
     * addAttributeSupported("a:themeElements", "a:clrScheme", "name", "Office", "Excel Themes", 3)
     */
    protected void addAttributeSupported(String parentNode, String node, String attribute, String attributeValue, String description, int ... supportedFormats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : supportedFormats) {
            detail.formats.put(format, new FormatSupport(SupportStatus.SUPPORTED, null));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new SupportRule(java.util.Collections.singletonList(parentNode), detail, attribute, attributeValue));
    }

    /**
     * Marks an attribute as supported (can override a parent unsupported rule) with additional info.
     * <p>
     * Note: Parent nodes are matched against the ancestor chain. Intermediate ancestors may exist
     * between the listed parents and the target node.
     */
    protected void addAttributeSupportedInfoWithParents(List<String> parentNodes, String node, String attribute, String attributeValue, String description, String additionalInfo, int ... formats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : formats) {
            detail.formats.put(format, new FormatSupport(SupportStatus.SUPPORTED, additionalInfo));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new SupportRule(parentNodes, detail, attribute, attributeValue));
    }

    /**
     * Marks an attribute as supported (can override a parent unsupported rule) when it appears under specific parent nodes.
     * <p>
     * Note: Parent nodes are matched against the ancestor chain. Intermediate ancestors may exist
     * between the listed parents and the target node.
     */
    protected void addAttributeSupportedWithParents(List<String> parentNodes, String node, String attribute, String attributeValue, String description, int ... formats) {
        addAttributeSupportedInfoWithParents(parentNodes, node, attribute, attributeValue, description, null, formats);
    }

    /**
     * Registers a "Composite" feature that can be reused across multiple locations.
     * Unlike standard features which are anchored to specific attributes, composite features
     * are anchored to element names but apply regardless of context (unless overridden).
     */
    protected CompositeFeature createCompositeFeature(String name, String description) {
        return new CompositeFeature(name, description);
    }

    /**
     * Registers the element for a composite feature.
     * NOTE: Composite features are matched based on the element name defined in `node`.
     * Example: registerCompositeFeature(sparklines, "x14:sparklineGroup");
     */
    protected void registerCompositeFeature(CompositeFeature compositeFeature, String node) {
        String[] parts = node.split(":");
        String attribPrefix = parts[0];
        String attribName = parts.length > 1 ? parts[1] : "";
        // Same key form as normalizeNode, so findElementRuleSupport finds it by the normalized
        // node.
        compositeFeatures.put(attribPrefix + ":" + attribName, compositeFeature);
    }

    /**
     * Registers a composite feature to an element under a specific parent node.
     * Example:
     * registerCompositeFeatureUnder(comments, "comp:cpage", "cmnt:comment");
     */
    protected void registerCompositeFeatureUnder(CompositeFeature compositeFeature, String parentNode, String node) {
        registerCompositeFeatureWithParents(compositeFeature, java.util.Collections.singletonList(parentNode), node);
    }

    /**
     * Registers a composite feature to an element under specific parent nodes.
     * <p>
     * Note: Parent nodes are matched against the ancestor chain. Intermediate ancestors may exist
     * between the listed parents and the target node.
     */
    protected void registerCompositeFeatureWithParents(CompositeFeature compositeFeature, List<String> parentNodes, String node) {
        String normalizedNode = normalizeNode(node);
        // The rule holds the composite's own detail object, so formats added later through
        // addCompositeFormats also apply here.
        SupportRule rule = new SupportRule(parentNodes, compositeFeature.detail, null, null);
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(rule);
    }

    /**
     * Marks an attribute as unsupported when it appears under a specific parent.
     * Example:
     * addAttributeUnsupported("a:themeElements", "a:clrScheme", "name", "*", "Excel Themes", ...)
     */
    protected void addAttributeUnsupported(String parentNode, String node, String attribute, String attributeValue, String description, int ... unsupportedFormats) {
        addAttributeUnsupportedWithParents(java.util.Collections.singletonList(parentNode), node, attribute, attributeValue, description, unsupportedFormats);
    }

    /**
     * Marks an attribute as unsupported when it appears under specific parent nodes.
     * <p>
     * Note: Parent nodes are matched against the ancestor chain. Intermediate ancestors may exist
     * between the listed parents and the target node.
     */
    protected void addAttributeUnsupportedWithParents(List<String> parentNodes, String node, String attribute, String attributeValue, String description, int ... unsupportedFormats) {
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = new FeatureDetail(description);
        for (int format : unsupportedFormats) {
            detail.formats.put(format, new FormatSupport(SupportStatus.UNSUPPORTED, null));
        }
        rulesByNode.computeIfAbsent(normalizedNode, k -> new ArrayList<>()).add(new SupportRule(parentNodes, detail, attribute, attributeValue));
    }

    /**
     * Marks an attribute with a specific value as globally unsupported (regardless of parent).
     * It matches the attribute if its value matches the pattern.
     * Example: Mark any sheetFormatPr with outlineLevelRow="*" unsupported (or specific values)
     */
    protected void addGlobalAttributeUnsupported(String node, String attribute, String attributeValue, String description, int ... unsupportedFormats) {
        String key = buildAttributeKey(null, node, attribute, attributeValue);
        // The key has the form "node:@attr=value", with the node split as in normalizeNode, e.g.
        // "sheetFormatPr:@outlineLevelRow=*". The first description for a key is kept, and a later
        // call for the same format overwrites its status.
        FeatureDetail detail = attributeValueDetails.computeIfAbsent(key, k -> new FeatureDetail(description));
        for (int format : unsupportedFormats) {
            detail.formats.put(format, new FormatSupport(SupportStatus.UNSUPPORTED, null));
        }
    }

    /**
     * Marks an attribute with a specific value as globally supported (regardless of parent).
     */
    protected void addGlobalAttributeSupported(String node, String attribute, String attributeValue, String description, int ... supportedFormats) {
        String key = buildAttributeKey(null, node, attribute, attributeValue);
        FeatureDetail detail = attributeValueDetails.computeIfAbsent(key, k -> new FeatureDetail(description));
        for (int format : supportedFormats) {
            detail.formats.put(format, new FormatSupport(SupportStatus.SUPPORTED, null));
        }
    }

    /**
     * Generic method to add multiple formats to a Composite Feature (e.g. Unsupported or Supported)
     */
    protected void addCompositeFormats(CompositeFeature composite, SupportStatus status, String additionalInfo, int ... formats) {
        for (int format : formats) {
            // This mutates the shared detail, so every registration of this composite sees the
            // change, including ones made earlier.
            composite.detail.formats.put(format, new FormatSupport(status, additionalInfo));
        }
    }

    /**
     * Determines the support level for a given feature/element in a specific report format.
     * Returns a list of `SupportResult` objects — collected from all matching rules.
     *
     * @param node       The XML tag name (e.g. "c:chart") to check.
     * @param attributes A runtime map of attributes currently present on the node.
     * @param parentNodes The ordered list of ancestor tag names (nearest parent last).
     * @param format     The target output format.
     */
    public List<SupportResult> checkSupport(String node, Map<String, String> attributes, List<String> parentNodes,
                                            int format) {
        // Several entries can result: one per attribute from parented rules, one per attribute
        // from the global table, and one for the element. With no match, a single SUPPORTED result
        // with a null description is returned.
        List<SupportResult> results = new ArrayList<>();
        List<String> reversedParents;
        if (parentNodes != null) {
            // Reverse for easier matching (nearest parent first)
            reversedParents = new ArrayList<>(parentNodes);
            Collections.reverse(reversedParents);
        } else {
            // This does not mean parent nodes don't exist, but rather that the information wasn't passed correctly.
            // By not supplying the parent nodes, we just check if it's globally (un)supported.
            reversedParents = new ArrayList<>();
        }

        results.addAll(findAttributeRuleSupport(node, attributes, reversedParents, format));
        results.addAll(findElementRuleSupport(node, attributes, reversedParents, format));

        if (results.isEmpty()) {
            results.add(new SupportResult(SupportStatus.SUPPORTED, null, null));
        }

        return results;
    }

    /**
     * True when a rule of this checker names the element: an element entry (or a "*" entry under
     * its prefix), a rule under parents, a composite feature, or an attribute rule on it.
     */
    public boolean isKnown(String node) {
        String normalizedNode = normalizeNode(node);
        int separator = normalizedNode.indexOf(':');
        Map<String, FeatureDetail> prefixFeatures = attributeDetailsByPrefix.get(normalizedNode.substring(0, separator));
        if (prefixFeatures != null && (prefixFeatures.containsKey(normalizedNode.substring(separator + 1)) || prefixFeatures.containsKey("*")))
            return true;
        if (rulesByNode.containsKey(normalizedNode) || compositeFeatures.containsKey(normalizedNode))
            return true;
        // Attribute keys are "node@attr=value" or "parent/node@attr=value".
        for (String key : attributeValueDetails.keySet()) {
            int at = key.indexOf('@');
            if (at > 0 && key.substring(key.lastIndexOf('/', at) + 1, at).equals(normalizedNode))
                return true;
        }
        return false;
    }

    // ========== Private helper methods ==========

    private List<SupportResult> findAttributeRuleSupport(String node, Map<String, String> attributes,
                                                         List<String> parents, int format) {
        List<SupportResult> results = new ArrayList<>();
        // Null or empty attributes skip both the attribute rules and the global attribute table.
        if (attributes == null || attributes.isEmpty()) return results;

        String normalizedNode = normalizeNode(node);

        // Check specific rules for this node (highest priority)
        // and collect the best specific match per attribute
        // Map<AttributeName, BestMatchDetail>
        Map<String, FeatureDetail> bestDetailPerAttribute = new HashMap<>();
        // Map<AttributeName, BestMatchPriority>
        Map<String, Integer> bestPriorityPerAttribute = new HashMap<>();

        if (rulesByNode.containsKey(normalizedNode)) {
            for (SupportRule rule : rulesByNode.get(normalizedNode)) {
                // Rules without attributeName are element rules and are handled in
                // findElementRuleSupport.
                if (rule.attributeName != null) {
                    // For this rule, check if the specific attribute exists on the node
                    String actualValue = attributes.get(rule.attributeName);
                    if (actualValue != null) {
                        // Check if the attribute value matches the rule pattern
                        boolean valueMatch = matchesPattern(rule.attributeValue, actualValue);
                        if (valueMatch) {
                            // Check if this rule matches the requested format
                            if (rule.detail.formats.containsKey(format)) {
                                int match = matchParentPath(parents, rule.parentNodes);
                                if (match != -1) {
                                    // This rule matches both attribute and parent context
                                    String key = rule.attributeName;
                                    int currentBest = bestPriorityPerAttribute.getOrDefault(key, Integer.MAX_VALUE);
                                    // A lower match means the inner-most required parent is nearer
                                    // the node. The strict comparison keeps the earlier-registered
                                    // rule on a tie. So a specific value such as "Office" must be
                                    // registered before a "*" rule for the same attribute and
                                    // parents.
                                    if (match < currentBest || !bestDetailPerAttribute.containsKey(key)) {
                                        bestPriorityPerAttribute.put(key, match);
                                        bestDetailPerAttribute.put(key, rule.detail);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Add one SupportResult per attribute found from the specific rules logic
            for (FeatureDetail detail : bestDetailPerAttribute.values()) {
                FormatSupport fs = detail.formats.get(format);
                results.add(new SupportResult(fs.status, detail.description, fs.additionalInfo));
            }
        }
        // Then check attribute-value specific details (only check against actual attributes)
        for (Map.Entry<String, String> attr : attributes.entrySet()) {
            String attrName = attr.getKey();
            String attrValue = attr.getValue();
            FeatureDetail attrDetail = null;

            // Try exact match first: node@attr=value
            String genericKey = buildAttributeKey(null, node, attrName, attrValue);
            if (attributeValueDetails.containsKey(genericKey)) {
                attrDetail = attributeValueDetails.get(genericKey);
            } else {
                // Try wildcard value match: node@attr=*
                String anyValueKey = buildAttributeKey(null, node, attrName, "*");
                if (attributeValueDetails.containsKey(anyValueKey)) {
                    attrDetail = attributeValueDetails.get(anyValueKey);
                }
            }

            // Check if this detail has an entry for the requested format
            if (attrDetail != null && attrDetail.formats.containsKey(format)) {
                FormatSupport fs = attrDetail.formats.get(format);
                results.add(new SupportResult(fs.status, attrDetail.description, fs.additionalInfo));
            }
        }
        return results;
    }

    private List<SupportResult> findElementRuleSupport(String node, Map<String, String> attributes,
                                                       List<String> parents, int format) {
        List<SupportResult> results = new ArrayList<>();
        String normalizedNode = normalizeNode(node);
        FeatureDetail detail = null;

        if (rulesByNode.containsKey(normalizedNode)) {
            int bestMatch = Integer.MAX_VALUE;
            // Check element rules (without attribute) that match the parent path
            for (SupportRule rule : rulesByNode.get(normalizedNode)) {
                // Check that the rule is not attribute-specific and that it has details for the format
                if (rule.attributeName == null && rule.detail.formats.containsKey(format)) {
                    int match = matchParentPath(parents, rule.parentNodes);
                    if (match != -1) {
                        // Find the best match based on parent depth
                        if (match < bestMatch || detail == null) {
                            bestMatch = match;
                            detail = rule.detail;
                        }
                    }
                }
            }
        }

        // If no specific rule or specific match, fall back to attribute prefix info OR composite feature
        // (Note: If specific rule exists but doesn't cover this FORMAT, we ALSO fall back)
        if (detail == null || !detail.formats.containsKey(format)) {
            String[] parts = node.split(":");
            detail = findPrefixDetail(parts[0], parts.length > 1 ? parts[1] : "");
        }

        // Composite fallback
        if ((detail == null || !detail.formats.containsKey(format)) && compositeFeatures.containsKey(normalizedNode)) {
            detail = compositeFeatures.get(normalizedNode).detail;
        }

        if (detail != null && detail.formats.containsKey(format)) {
            FormatSupport formatSupport = detail.formats.get(format);
            results.add(new SupportResult(formatSupport.status, detail.description, formatSupport.additionalInfo));
        }
        return results;
    }

    private FeatureDetail findPrefixDetail(String attribPrefix, String attribName) {
        if (!attributeDetailsByPrefix.containsKey(attribPrefix)) return null;
        Map<String, FeatureDetail> prefixMap = attributeDetailsByPrefix.get(attribPrefix);
        // A "*" entry covers every name under the prefix and takes precedence over a name-specific
        // entry.
        if (prefixMap.containsKey("*")) return prefixMap.get("*");
        if (prefixMap.containsKey(attribName)) return prefixMap.get(attribName);
        return null;
    }

    private FeatureDetail getOrCreateDetail(String attribPrefix, String attribName, String description) {
        Map<String, FeatureDetail> prefixMap = attributeDetailsByPrefix.computeIfAbsent(attribPrefix, k -> new HashMap<>());
        // The description is used only when the detail is first created.
        return prefixMap.computeIfAbsent(attribName, k -> new FeatureDetail(description));
    }

    /**
     * Matches a list of required parent nodes against the actual parent nodes (in reversed order,
     * nearest parent first).
     *
     * @param parents         Actual parent nodes (reversed, nearest first)
     * @param requiredParents Required parent nodes for the rule
     * @return The index in `parents` where the deepest (last) required parent was matched,
     * or Integer.MAX_VALUE if requiredParents is empty (fallback/global rule),
     * or -1 if no match.
     */
    private int matchParentPath(List<String> parents, List<String> requiredParents) {
        // Matching is greedy and in order. Each required parent, inner-most first, is sought
        // further out than the one found before it, so gaps are allowed but order must hold.
        // Example: ancestors nearest-first [xdr:spPr, xdr:sp, mc:Fallback, mc:AlternateContent,
        // xdr:twoCellAnchor] against required [mc:Fallback, xdr:sp, xdr:spPr] match at 2, 1, 0 and
        // return 0. Required [xdr:spPr, xdr:sp, mc:Fallback] finds mc:Fallback at 2, then finds no
        // xdr:sp beyond it, and returns -1.
        if (requiredParents.isEmpty()) {
            return Integer.MAX_VALUE; // Lowest priority match
        }

        if (parents.isEmpty()) {
            return -1;
        }

        int index = 0;
        int firstMatchIndex = -1;

        // requiredParents is outer->inner.
        // We iterate backwards from requiredParents.size()-1 (inner-most)
        // down to 0 (outer-most).
        // We search for each required parent in the parents list (which is nearest->furthest).

        for (int i = requiredParents.size() - 1; i >= 0; i--) {
            String required = requiredParents.get(i);
            boolean found = false;

            while (index < parents.size()) {
                // Ancestors may arrive unprefixed or with extra colons. Normalizing makes them
                // comparable to the rule's stored form.
                String actual = normalizeNode(parents.get(index));

                if (actual.equals(required)) {
                    found = true;
                    if (firstMatchIndex == -1) {
                        firstMatchIndex = index;
                    }
                    index++; // Found, consume and move to next actual parent (further out)
                    break;
                }

                index++; // Gap, move to next actual parent
            }

            if (!found) {
                return -1;
            }
        }

        // Only the position of the inner-most required parent counts. Rules anchored at the same
        // nearest parent therefore tie, however many outer parents they list.
        return firstMatchIndex;
    }

    private String buildAttributeKey(String parentNode, String node, String attribute, String attributeValue) {
        if (parentNode != null) {
            String[] parts = parentNode.split(":");
            String parentPrefix = parts[0];
            String parentName = parts.length > 1 ? parts[1] : "";
            parts = node.split(":");
            String nodePrefix = parts[0];
            String nodeName = parts.length > 1 ? parts[1] : "";
            // Produces "pp:parent/np:node@attr=value".
            return parentPrefix + ":" + parentName + "/" + nodePrefix + ":" + nodeName + "@" + attribute + "=" + attributeValue;
        }
        String[] parts = node.split(":");
        String nodePrefix = parts[0];
        String nodeName = parts.length > 1 ? parts[1] : "";
        return nodePrefix + ":" + nodeName + "@" + attribute + "=" + attributeValue;
    }

    /**
     * Matches a pattern against an attribute value using simple wildcard semantics.
     * Supported patterns:
     * - "*"      : matches any value
     * - "start*" : matches values that start with "start"
     * - "*end"   : matches values that end with "end"
     * - "*mid*"  : matches values that contain "mid"
     * - otherwise exact match
     */
    private boolean matchesPattern(String pattern, String actualValue) {
        // Scenario 1: Only star
        boolean isOnlyWild = pattern.equals("*");
        // This check must come first, because for "*" the both-ends branch would call substring(1,
        // 0) and throw.
        if (isOnlyWild) return true;

        boolean startsWithWild = pattern.startsWith("*");
        boolean endsWithWild = pattern.endsWith("*");

        // Scenario 2: Middle star
        if (startsWithWild && endsWithWild) {
            String inner = pattern.substring(1, pattern.length() - 1);
            // "**" leaves an empty inner part and matches any value. Examples: "Off*" and "*ice"
            // both match "Office", and "*fic*" does too.
            return inner.isEmpty() || actualValue.contains(inner);
        }

        // Scenario 3: Starting star
        if (startsWithWild) {
            return actualValue.endsWith(pattern.substring(1));
        }

        // Scenario 4: Last star
        if (endsWithWild) {
            return actualValue.startsWith(pattern.substring(0, pattern.length() - 1));
        }

        // Exact and case-sensitive. A star in the middle, such as "a*b", is compared literally.
        return pattern.equals(actualValue);
    }

    private String normalizeNode(String node) {
        String[] parts = node.split(":");
        String prefix = parts[0];
        String name = parts.length > 1 ? parts[1] : "";
        return prefix + ":" + name;
    }
}
