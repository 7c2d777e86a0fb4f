/*
 * Collects the errors and warnings of one report run in a single list, in two separate roles.
 * During a run, check() passes each tag value through the check rules and ignore() decides whether
 * an exception may be suppressed; both act only when bit 1 of the tracking flags is set. For
 * design-time verification, setDataSources() registers the known sources, verify(Element) records
 * each element's tag and counts its data source, and verify(Document), gated by bit 2, reports
 * unused and undefined sources, invisible tags and off-page elements. verify(Document) then
 * releases the usage map and tag list, so it must come after every other verification call.
 */
package net.evsavo.xmlreport.errorhandling;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.errorhandling.Issue.Type;

import org.apache.log4j.Logger;

/** Lets you see all the errors that occurred in a single report run. */
public class ErrorHandler implements ErrorInfo {

    private static final Logger log = Logger.getLogger(ErrorHandler.class);

    /**
     * Bit flags: value 1 turns on the run-time checks and ignores, and value 2 turns on document
     * verification, so 3 turns on both.
     */
    private int trackFlags = 0;
    /**
     * Holds both errors and warnings in the order they were added; getErrors hands out this same
     * list.
     */
    private List<Issue> issues = new ArrayList<>();
    /**
     * Run in the order the constructor adds them; the first rule that returns false stops the rest
     * for that value.
     */
    private List<CheckRule> checks = new LinkedList<>();
    /**
     * Tried in order, and the first one that matches decides the outcome.
     */
    private List<IgnoreRule> ignorers = new LinkedList<>();
    /**
     * Maps each registered data source name to the number of verified elements whose tag names it;
     * set to null by releaseState.
     */
    private Map<String, Integer> sourceUsage;
    /**
     * Gets one entry per verify(Element) call that finds a tag, so a tag verified twice is listed
     * twice and is reported twice.
     */
    private List<BaseTag> verifiedTags;

    /**
     * An inner class, so its rules add issues straight to the enclosing handler; a false result
     * tells check() to skip the remaining rules.
     */
    abstract class CheckRule {
        abstract boolean check(BaseTag tag, Object value, DataSourceNode node, DataSourceNode ctx[]) throws Exception;

        /**
         * Only null and a zero-length String count as empty; a blank " " or the number 0 does not.
         */
        boolean isEmpty(Object value) {
            return value == null || value instanceof String && ((String)value).length() == 0;
        }
    }

    /**
     * Returns true when the exception may be suppressed, after the rule has recorded it as an
     * issue.
     */
    abstract class IgnoreRule {
        abstract boolean matches(BaseTag tag, Exception ex);
    }

    class ExistenceCheckRule extends CheckRule {

        @Override
        boolean check(BaseTag tag, Object value, DataSourceNode node, DataSourceNode ctx[]) throws Exception {
            if (!tag.getErrorHandling().nodeMustExist())
                return true;
            if (!isEmpty(value))
                return true;
            boolean flag = false;
            try {
                // An exception from the lookup is logged and leaves flag false, so the tag is
                // reported as having no nodes.
                flag = node.isExistingNode(tag, ctx);
            } catch (Exception ex) {
                log.warn(ex);
            }
            if (!flag) {
                String msg = "The tag returned no nodes";
                Type type = Type.NODE_DOES_NOT_EXIST;
                issues.add(Issue.newInstance(type, tag, msg));
                // Returning false stops the null and type rules, so an empty value of a missing
                // node gives one issue rather than two.
                return false;
            }
            return true;
        }

    }

    class NullCheckRule extends CheckRule {

        @Override
        boolean check(BaseTag tag, Object value, DataSourceNode node, DataSourceNode ctx[]) throws Exception {
            if (!tag.getErrorHandling().nodeMustNotReturnNull())
                return true;
            if  (value != null && !(value instanceof String && ((String)value).length() == 0))
                return true;
            String msg = "The tag is empty";
            Type type = Type.NODE_NULL;
            // isReportable always returns true, so an empty value is always recorded and the type
            // rule is skipped.
            if (isReportable(tag)) {
                issues.add(Issue.newInstance(type, tag, msg));
                return false;
            }
            return true;
        }

    }

    class TypeCheckRule extends CheckRule {

        @Override
        boolean check(BaseTag tag, Object value, DataSourceNode node, DataSourceNode ctx[]) throws Exception {
            // The type is compared only when the tag's ignoreType setting is on, and a value
            // without a "type" attribute is never compared.
            if (!tag.getErrorHandling().ignoreType())
                return true;
            if  (value == null || !tag.containsAttribute("type"))
                return true;
            String type = tag.getAttribute("type");
            // && binds tighter than ||, so the NUMBER test and the date test stand alone; type
            // DATE with the String value "2020" is flagged, and any other type name, such as TEXT,
            // never is.
            if (type.equals("NUMBER") && !(value instanceof Number) ||
                    (type.equals("DATE") || type.equals("TIME") || type.equals("BOTH")) &&
                            !(value instanceof Date)) {
                // For an Integer 12 against DATE this gives "'12' is Integer while DATE expected".
                String msg = String.format("'%s' is %s while %s expected", value, value.getClass().getSimpleName(), type);
                Issue error = Issue.newInstance(Type.TYPE, tag, msg);
                issues.add(error);
            }
            // Returns true even after adding an issue, so a type mismatch never stops later rules.
            return true;
        }

    }

    class SelectIgnoreRule extends IgnoreRule {

        @Override
        boolean matches(BaseTag tag, Exception ex) {
            if (!tag.getErrorHandling().ignoreSelect())
                return false;
            // Matches only a DataSourceException whose subtype is INVALID_SELECT; any other
            // exception is left for the next rule.
            if (!(ex instanceof DataSourceException && ((DataSourceException)ex).getSubType() == DataSourceException.INVALID_SELECT))
                return false;
            Issue error = Issue.newInstance(Type.SELECT, tag, ex.getMessage());
            issues.add(error);
            return true;
        }

    }

    class FormatIgnoreRule extends IgnoreRule {

        @Override
        boolean matches(BaseTag tag, Exception ex) {
            if (!tag.getErrorHandling().ignoreFormatting())
                return false;
            // Accepts a NumberFormatException, either thrown directly or wrapped as the cause of a
            // DataSourceException.
            if  (!(ex instanceof DataSourceException && ex.getCause() instanceof NumberFormatException) &&
                    !(ex instanceof NumberFormatException))
                return false;
            issues.add(Issue.newInstance(Type.FORMATTING, tag, ex.getMessage()));
            return true;
        }

    }

    public ErrorHandler() {
        // The order here fixes the rule order: existence, then null, then type; then select before
        // format among the ignore rules.
        checks.add(new ExistenceCheckRule());
        checks.add(new NullCheckRule());
        checks.add(new TypeCheckRule());
        ignorers.add(new SelectIgnoreRule());
        ignorers.add(new FormatIgnoreRule());
        sourceUsage = new HashMap<>();
        verifiedTags = new ArrayList<>();
    }

    public void setTrackErrors(int flags) {
        this.trackFlags = flags;
    }

	public boolean isTrackErrorsOn() {
        return ((this.trackFlags & 1) != 0);
    }

	public boolean isVerifyOn() {
        return ((this.trackFlags & 2) != 0);
    }

    public void addUnsupportedFeature(String msg) {
        Issue issue = Issue.newUnsupportedFeature(msg);
        // Issue.equals compares type, tag and message but not the creation date, so the same
        // unsupported feature is listed only once per run.
        if (!issues.contains(issue)) {
            issues.add(issue);
        }
    }

    @Override
    public boolean hasErrors() {
        // True for warnings as well, since the list holds both kinds.
        return (issues.size() > 0);
    }

    @Override
    public List<Issue> getErrors() {
        return issues;
    }

    public void check(BaseTag tag, Object value, DataSourceNode node, DataSourceNode ctx[]) {
        if (!isTrackErrorsOn())
            return;
        // An exception from a rule is logged and the loop goes on to the next rule, whereas a
        // false result ends the loop.
        for (CheckRule rule : checks)
            try {
                if (!rule.check(tag, value, node, ctx))
                    break;
            } catch (Exception ex) {
                log.warn(ex);
            }
    }

	public boolean ignore(BaseTag tag, Exception ex) {
        if (!isTrackErrorsOn())
            return false;
        for (IgnoreRule rule : ignorers) {
            try {
                // A true result tells the caller it may suppress the exception; a matcher that
                // throws is logged and the next matcher is tried.
                if (rule.matches(tag, ex))
                    return true;
            } catch (Exception sub) {
                log.warn(sub);
            }
        }
        return false;
    }

    public void setDataSources(Set<String> sourceNames) {
        for (String name : sourceNames) {
            // Names already registered keep their counts, so calling this again does not reset
            // usage to zero.
            if (sourceUsage.containsKey(name))
                continue;
            sourceUsage.put(name, 0);
        }
    }

    public void verify(Element element) {
        // A tag supplied through IElementWithTag wins over the element itself being a BaseTag; an
        // element with neither is skipped.
        BaseTag target = (element instanceof BaseTag ? (BaseTag)element : null);
        if (element instanceof IElementWithTag)
            target = ((IElementWithTag)element).getTag();
        if (target == null)
            return;
        // Runs whether or not bit 2 is set, so tags and counts are collected even when
        // verify(Document) will do nothing.
        String datasource = target.getDatasource();
        countDataSourceUse(datasource);
        verifiedTags.add(target);
    }

    public void verify(Document template) {
        if (!isVerifyOn())
            return;
        // The three reports use the state built up by earlier verify(Element) calls, so they run
        // before the walk and before releaseState.
        reportUnusedDataSources();
        reportUndefinedDataSources();
        reportInvisibleTags(verifiedTags);
        ElementSection section = template.getHeader().getSection();
        // section holds the page size in effect for the current page; nextSection is the last
        // section seen, and it takes over only at the next page break.
        ElementSection nextSection = section;
        int pageNumber = 1;
        for (DocIterator itr = new DocIterator(template); itr.hasNext(); ) {
            Element element = itr.nextElement();
            // skip the contents of worksheets that are not verified
            if (element instanceof ElementWorksheet) {
                if (!shouldVerifySheet((ElementWorksheet)element)) {
                    // Steps past the element that follows the worksheet, then jumps to the next
                    // ElementTableEnd, so none of the sheet's contents are checked.
                    itr.nextElement();
                    itr.findNext(ElementTableEnd.class);
                    continue;
                }
            }
            // Checks the element before the page break handling, so a break element is measured
            // against the page it ends.
            verifyElement(element, section, pageNumber);
            if (element instanceof ElementBreak && ((ElementBreak)element).isPageBreak()) {
                pageNumber++;
                section = nextSection;
            }
            if (element instanceof ElementSection) {
                if (element instanceof ElementWorksheet && pageNumber == 1)
                    pageNumber = 0;
                nextSection = (ElementSection)element;
                if (nextSection.getNumPageBreaks(pageNumber, nextSection) > 0) {
                    pageNumber += 1;
                    section = nextSection;
                }
            }
        }
        // After this, the usage map and the tag list are null, so a later setDataSources or
        // verify(Element) call on this handler cannot use them.
        releaseState();
    }

    private boolean shouldVerifySheet(ElementWorksheet worksheet) {
        // A sheet is verified only when it is not frozen, is selected, and is not named "WR_DATA".
        return !worksheet.isFrozen() &&
               worksheet.getSelected().getValue() &&
               !"WR_DATA".equals(worksheet.getName());
    }

    private void countDataSourceUse(String sourceName) {
        // Names not registered through setDataSources are not added here;
        // reportUndefinedDataSources reports them instead.
        if (!sourceUsage.containsKey(sourceName))
            return;
        int useCount = sourceUsage.get(sourceName);
        sourceUsage.put(sourceName, ++useCount);
    }

    private void verifyElement(Element target, ElementSection currentSection, int pageNumber)  {
        // Page size comes from the section currently in effect, and only ElementPosition elements
        // are measured against it.
        int pageWidth = currentSection.getPaperWidth().getValue();
        int pageHeight = currentSection.getPaperHeight().getValue();
        if (target instanceof ElementPosition)
            checkPosition((ElementPosition)target, pageNumber, pageWidth, pageHeight);
    }

	private void checkPosition(ElementPosition target, int pageNumber, int pageWidth, int pageHeight) {
		int x = target.getXPos();
		int y = target.getYPos();
		// The bounds are inclusive, so an anchor exactly at the page width or height passes, while
		// x of -1 is flagged; the extent checks below still run, so one element can give two
		// warnings.
		if (x < 0 || y < 0 || x > pageWidth || y > pageHeight) {
			String message = String.format("%s is off page %d anchored at %d,%d",
                    describeElement(target), pageNumber, x, y);
            issues.add(Issue.newWarning(Issue.Type.VERIFY, null, message));
		}
        if (target instanceof ElementAbsPosition)
            checkAbsPosition((ElementAbsPosition)target, pageNumber, pageWidth, pageHeight);
        if (target instanceof ElementDisplay)
            checkDisplayPosition((ElementDisplay)target, pageNumber, pageWidth, pageHeight);
	}

    private void checkAbsPosition(ElementAbsPosition target, int pageNumber, int pageWidth, int pageHeight) {
        int x = target.getXPos();
        int y = target.getYPos();
        // The width and height are added to the anchor as extents. For example, x 100 plus 50
        // gives 150, checked against the page width.
        int maxX = x + target.getWidth().getValue();
        int maxY = y + target.getHeight().getValue();
        if (maxX > pageWidth ||
            maxY  > pageHeight) {
            // Only the right and bottom edges are tested here, since checkPosition has already
            // tested the anchor.
            String message = String.format("%s is off page %d lower right edge at %d,%d",
                    describeElement(target), pageNumber, maxX, maxY);
            issues.add(Issue.newWarning(Issue.Type.VERIFY, null, message));
        }
    }

    private void checkDisplayPosition(ElementDisplay target, int pageNumber, int pageWidth, int pageHeight) {
        int x = target.getXPos();
        int w = target.getWidth();
        // Only the width is added to the anchor; the height of a display element is not checked.
        if (x + w > pageWidth) {
            String message = String.format("%s is off page %d right edge at %d",
                    describeElement(target), pageNumber, x + w);
            issues.add(Issue.newWarning(Issue.Type.VERIFY, null, message));
        }
    }

    private String describeElement(ElementPosition target) {
        String description;
        if (target instanceof ElementText) {
            String text = ((ElementText)target).getText();
            int c = 27;
            // Text longer than 27 characters is cut to its first 27 and followed by " ..."; text
            // of exactly 27 characters is shown whole.
            String q = c < text.length() ? " ..." : "";
            description = String.format("Text '%s%s'", text.substring(0, Math.min(text.length(), c)), q);
        }
        else if (target instanceof ElementPict)
            description = String.format("Picture '%s'", ((ElementPict)target).getName());
        else
            description = target.getClass().getSimpleName();
        return description;
    }

    private void reportUnusedDataSources() {
        // HashMap iteration order is unspecified, so the order of these warnings can differ
        // between runs.
        for (Map.Entry<String, Integer> entry : sourceUsage.entrySet())
            if (entry.getValue() == 0) {
                String msg = String.format("Data source '%s' is not being used", entry.getKey());
                Issue e = Issue.newWarning(Issue.Type.VERIFY, null, msg);
                issues.add(e);
            }
    }

    private void reportUndefinedDataSources() {
        for (BaseTag target : verifiedTags) {
            String datasource = target.getDatasource();
            // Tag types whose attributes say they use no data source are skipped, and any other
            // tag whose source was never registered gets a warning that carries the tag.
            if (!DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, target.getXmlType()).isUseDatasource())
                continue;
            if (!sourceUsage.containsKey(datasource)) {
                String message = String.format("Tag uses undefined data source '%s'", datasource);
                issues.add(Issue.newWarning(Issue.Type.VERIFY, target, message));
            }
        }
    }

    private void reportInvisibleTags(List<BaseTag> list) {
        for (BaseTag target : list) {
            if (!isInvisibleTag(target))
                continue;
            String message = "Tag is invisible";
            issues.add(Issue.newWarning(Issue.Type.VERIFY, target, message));
        }
    }

    private boolean isInvisibleTag(BaseTag target) {
        // Type CHART is never invisible. A tag with a nickname attribute is invisible only when the
        // nickname is blank, and a tag without the attribute always is.
        if (target.getXmlType() == BaseTag.CHART)
            return false;
        if (target.containsAttribute("nickname")) {
            String name = target.getNickname();
            return name == null || name.trim().length() == 0;
        }
        return true;
    }

    private boolean isReportable(BaseTag target) {
        // every tag is currently reported
        return true;
    }

    private void releaseState() {
        verifiedTags.clear();
        verifiedTags = null;
        sourceUsage.clear();
        sourceUsage = null;
    }


}  // end of class ErrorHandler
