/*
 * Collects the errors and warnings raised while a report is produced, and optionally checks the
 * finished document. During generation, check runs the result checkers on each tag value. ignore
 * and handleException decide whether an exception is absorbed as a recorded issue or is logged and
 * rethrown. verify(Element) records each tag and counts its data source use. verify(Document) then
 * reports unused and undefined data sources and invisible tags, walks the document for elements
 * placed off the page, and drops the recorded tags and counts. setDataSources must come before the
 * verify(Element) calls, because only registered names are counted.
 */
package net.evsavo.xmlreport.errorhandling;

import java.io.IOException;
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
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.LogFactory;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * This class manages exceptions and errors. You can set the behavior for errors and exceptions in a template
 * so that it complies with your needs.
 *
 */
public class ErrorHandler implements ErrorInfo {
    /**
     * logger for this module
     */
    private static final LogFactory LOG = LogFactory.getLogger(ErrorHandler.class);
    /**
     * tells which verification settings user wants (bit 1: track errors, bit 2: verify)
     */
    private int trackFlags = 1;

    /**
     * Message of every invisible-tag warning; public so callers can recognise those issues by
     * text.
     */
    public static final String ERROR_MSG_TAG_INVISIBLE = "Tag is invisible";

    /**
     * collection of errors
     */
    private List<Issue> issues = new ArrayList<Issue>();

    /**
     * Result checkers.
     */
    private List<ResultChecker> checkers = new LinkedList<ResultChecker>();

    /**
     * Consulted in order by ignore(); the first rule that returns true absorbs the exception, so
     * later rules are not asked.
     */
    private List<IgnoreRule> ignoreRules = new LinkedList<IgnoreRule>();

    /**
     * Maps each data source name registered by setDataSources to the number of recorded tags using
     * it; a zero count is later reported as unused, and a name missing from the map as undefined.
     */
    private Map<String, Integer> dataSourceCounts;
    /**
     * Every tag passed through verify(Element), in order, kept for the reports made by
     * verify(Document).
     */
    private List<BaseTag> tags;

    /**
     * Registration order matters: a checker returning false stops the ones after it, so a missing
     * node is reported without also being reported as an empty result.
     */
    public ErrorHandler() {
        checkers.add(new NodeExistenceChecker());
        checkers.add(new NullResultChecker());
        checkers.add(new TypeChecker());

        ignoreRules.add(new SelectIgnoreRule());
        ignoreRules.add(new FormattingIgnoreRule());

        dataSourceCounts = new HashMap<>();
        tags = new ArrayList<>();
    }

    /**
     * Bitmask: 1 enables checks during generation, 2 enables document verification, 3 both, 0
     * neither; the default is 1.
     */
    public void setTrackErrors(int flag) {
        this.trackFlags = flag;
    }

    public boolean isTrackErrorsOn() {
        return (this.trackFlags & 1) != 0;
    }

    public boolean isVerifyOn() {
        return (this.trackFlags & 2) != 0;
    }

    @Override
    public boolean hasErrors() {
        return issues.size() > 0;
    }

    @Override
    public List<Issue> getErrors() {
        return issues;
    }

    /**
     * Verify the result of a tag.
     *
     * @param tag  the tag being verified.
     * @param stack   the node stack against which the tag is verified.
     */
    public void check(BaseTag tag, Object value, DataSourceNode tagNode, DataSourceNode[] stack) {
        if (!isTrackErrorsOn()) {
            return;
        }
        // A checker that throws is logged and the next checker still runs; only a false return
        // stops the chain.
        for (ResultChecker checker : checkers) {
            try {
                if (!checker.verify2(tag, value, tagNode, stack)) {
                    break;
                }
            } catch (Exception e) {
                LOG.logException(e);
            }
        }
        return;
    }

    /**
     * Returns true when an ignore rule absorbed the exception (the rule records the issue itself).
     * With tracking off, the rules are still consulted for a tag carrying an error-handling
     * attribute.
     */
    public boolean ignore(BaseTag tag, Exception exception) {
        if (!isTrackErrorsOn() && (tag == null || !tag.containsAttribute("error-handling"))) {
            return false;
        }
        for (IgnoreRule ignorer : ignoreRules) {
            try {
                if (ignorer.shouldIgnore(tag, exception)) {
                    return true;
                }
            } catch (Exception e) {
                LOG.logException(e);
            }
        }
        return false;
    }

    /**
     * Unless ignored, logs the message, then rethrows the exception. For example msg "Cannot read"
     * and nickname "total" log "Cannot read for tag 'total'". The method returns normally only
     * when the exception was ignored.
     */
    public void handleException(String msg, BaseTag tag, Exception e) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, TableForEachExpansionHandlerException {
        if (ignore(tag, e)) {
            return;
        }

        StringBuilder sb = new StringBuilder(msg);
        if (tag != null) {
            sb.append(" for tag '").append(tag.getNickname()).append("'");
        }
        LOG.logError(sb.toString(), e);
        // Each checked type the method declares is rethrown unchanged, so callers can still catch
        // it by its own type.
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        if (e instanceof OutputLimitationException) {
            throw (OutputLimitationException) e;
        }
        if (e instanceof TemplateParseException) {
            throw (TemplateParseException) e;
        }
        if (e instanceof InvalidImportException) {
            throw (InvalidImportException) e;
        }
        if (e instanceof DataSourceException) {
            throw (DataSourceException) e;
        }
        if (e instanceof TagException) {
            throw (TagException) e;
        }
        if (e instanceof TableForEachExpansionHandlerException) {
            throw (TableForEachExpansionHandlerException) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        // Any other checked exception is wrapped so it can leave this method.
        throw new RuntimeException(e);
    }

    /**
     * Issue equality compares type, tag and message, so a repeated unsupported-feature message is
     * recorded once.
     */
    public void addUnsupportedFeature(String msg) {
        Issue issue = Issue.newUnsupportedFeature(msg);
        if (!issues.contains(issue)) {
            issues.add(issue);
        }
    }

    /**
     * New names start at zero; names already present keep their count, so a repeated call does not
     * reset usage.
     */
    public void setDataSources(Set<String> names) {
        for (String name : names) {
            if (!dataSourceCounts.containsKey(name)) {
                dataSourceCounts.put(name, 0);
            }
        }
    }

    /**
     * Runs whatever the verify flag is. When an element is both a BaseTag and an IElementWithTag,
     * the wrapped tag wins because it is assigned second. Elements with no tag are skipped.
     */
    public void verify(Element elem) {
        BaseTag tag = null;
        if (elem instanceof BaseTag) {
            tag = (BaseTag) elem;
        }
        if (elem instanceof IElementWithTag) {
            tag = ((IElementWithTag) elem).getTag();
        }
        if (tag == null) {
            return;
        }
        countDataSourceUse(tag.getDatasource());
        tags.add(tag);
    }

    public void verify(Document doc) {
        if (!isVerifyOn()) {
            return;
        }

        // The data source and tag reports use state gathered by verify(Element), so they run
        // before that state is released at the end.
        reportUnusedDataSources();
        reportUndefinedDataSources();
        reportInvisibleTags(tags);

        // sect gives the page size for the current page; sectNext is the latest section seen,
        // adopted at the next page break or when it starts a new page.
        ElementSection sect = doc.getBody().getFirstSection();
        ElementSection sectNext = sect;
        int pageNum = 1;
        DocIterator it = new DocIterator(doc);
        while (it.hasNext()) {
            Element el = it.nextElement();
            // Hidden worksheets are skipped whole: the worksheet element itself, then everything
            // up to its ElementTableEnd, so none of their contents are checked for placement.
            if (el instanceof ElementWorksheet && !isVisibleWorksheet((ElementWorksheet) el)) {
                // skip contents of invisible pages, including engine generated ones
                el = it.nextElement(); // throw out ElementWorksheet() and get to next tag
                el = it.skipTo(ElementTableEnd.class);
                continue;
            }
            verifyElement(el, sect, pageNum);
            // A page break advances the page number and makes the pending section the one whose
            // size applies.
            if (el instanceof ElementBreak) {
                if (((ElementBreak) el).isPageBreak()) {
                    pageNum++;
                    sect = sectNext;
                }
            }
            if (el instanceof ElementSection) {
                // On page 1 a worksheet resets the number to 0, so when it starts a new page the
                // increment below numbers it 1 rather than 2.
                if (el instanceof ElementWorksheet && pageNum == 1) {
                    pageNum = 0;
                }
                sectNext = (ElementSection) el;
                // A positive count means the section begins a new page; the page number rises by
                // one whatever the count, and the section becomes current.
                int num = sectNext.getNewPageCount(pageNum, sectNext);
                if (num > 0) {
                    pageNum++;
                    sect = sectNext;
                }
            }
        }

        // Drops the tags and counts, so this pass belongs after all elements have gone through
        // verify(Element).
        releaseVerifyState();
    }

    /**
     * A worksheet counts as visible only when not hidden, its visible flag is set, and its name is
     * not "WR_DATA".
     */
    private boolean isVisibleWorksheet(ElementWorksheet wks) {
        return !wks.isHidden()
            && wks.getVisible().getValue()
            && !"WR_DATA".equals(wks.getSheetName());
    }

    /**
     * Names never registered are not added here, which is what lets reportUndefinedDataSources
     * find them missing.
     */
    private void countDataSourceUse(String dsName) {
        if (dataSourceCounts.containsKey(dsName)) {
            int n = dataSourceCounts.get(dsName);
            dataSourceCounts.put(dsName, ++n);
        }
    }

    /**
     * Page size comes from the section current for this page; only positioned elements are
     * checked.
     */
    private void verifyElement(Element el, ElementSection sect, int pageNum) {
    	int pWidth = sect.getPageWidth().getValue();
    	int pHeight = sect.getPageHeight().getValue();
    	if (el instanceof ElementPosition)
    		verifyPosition((ElementPosition)el, pageNum, pWidth, pHeight);
    }

	/**
	 * The anchor may sit exactly on the edge: with width 600, x 600 passes and x 601 warns. The
	 * subtype checks below still run, so one element can get two warnings.
	 */
	private void verifyPosition (ElementPosition el, int pageNum, int pWidth, int pHeight) {
    	int x = el.getX();
    	int y = el.getY();
    	if (x < 0 || y < 0 || x > pWidth || y > pHeight) {
    		String msg = String.format("%s is off page %d anchored at %d,%d", describeElement(el), pageNum, x, y);
            issues.add(Issue.newWarning(Issue.Type.VERIFY, null, msg));
    	}
    	if (el instanceof ElementAbsPosition)
    		verifyAbsPosition((ElementAbsPosition)el, pageNum, pWidth, pHeight);
    	if (el instanceof ElementDisplay)
    		verifyDisplay((ElementDisplay)el, pageNum, pWidth, pHeight);
    }

	/**
	 * Checks the lower right corner: x 100 with width 200 on a 250-wide page gives 300 > 250 and a
	 * warning "lower right edge at 300,...".
	 */
	private void verifyAbsPosition (ElementAbsPosition el, int pageNum, int pWidth, int pHeight) {
    	int x = el.getX();
    	int w = el.getWidth();
    	int y = el.getY();
    	int h = el.getHeight();
    	if (x + w > pWidth || y + h > pHeight) {
    		String msg = String.format("%s is off page %d lower right edge at %d,%d", describeElement(el), pageNum, x + w, y + h);
            issues.add(Issue.newWarning(Issue.Type.VERIFY, null, msg));
    	}
    }

	/**
	 * Only the horizontal extent is checked, using the display width rather than a stored width.
	 */
	private void verifyDisplay (ElementDisplay el, int pageNum, int pWidth, int pHeight) {
    	int x = el.getX();
    	int w = el.getDisplayWidth();
    	if (x + w > pWidth) {
    		String msg = String.format("%s is off page %d right edge at %d", describeElement(el), pageNum, x + w);
            issues.add(Issue.newWarning(Issue.Type.VERIFY, null, msg));
    	}
    }

	/**
	 * Text is cut to 27 characters, with " ..." added only when longer: a 30-character text shows
	 * its first 27 plus " ...", a 27-character text shows whole.
	 */
	private String describeElement(ElementPosition el) {
        int MAX_TEXT = 27;

		String title;
        if (el instanceof ElementText) {
            String text = ((ElementText) el).getText();
            title = String.format("Text '%s%s'", text.substring(0, Math.min(text.length(), MAX_TEXT)),
            	MAX_TEXT < text.length() ? " ..." : "");
        } else if (el instanceof ElementPict) {
            title = String.format("Picture '%s'", ((ElementPict) el).getPictureName());
        } else {
            title = el.getClass().getSimpleName();
        }
        return title;
    }

    /**
     * Each registered data source no recorded tag used gets a warning with no tag attached.
     */
    private void reportUnusedDataSources() {
        for (Map.Entry<String, Integer> entry : dataSourceCounts.entrySet()) {
            if (entry.getValue() == 0) {
                String fmt = "Data source '%s' is not being used";
                String msg = String.format(fmt, entry.getKey());
                Issue issue = Issue.newWarning(Issue.Type.VERIFY, null, msg);
                issues.add(issue);
            }
        }
    }

    /**
     * Only tags whose attribute table says they use a data source are checked; their name must
     * have been registered by setDataSources.
     */
    private void reportUndefinedDataSources() {
        for (BaseTag tag : tags) {
            String dsName = tag.getDatasource();
            TagAttributes attrs = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tag.getXmlType());
            if (attrs.isUseDatasource() && !dataSourceCounts.containsKey(dsName)) {
                issues.add(Issue.newWarning(Issue.Type.VERIFY, tag,
                        String.format("Tag uses undefined data source '%s'", dsName)));
            }
        }
    }

    private void reportInvisibleTags(List<BaseTag> tags) {
        for (BaseTag tag : tags) {
            if (isTagInvisible(tag)) {
                issues.add(Issue.newWarning(Issue.Type.VERIFY, tag, ERROR_MSG_TAG_INVISIBLE));
            }
        }
    }

    /**
     * Tags of XML type 15 are never reported. Otherwise a nickname attribute decides (invisible
     * when blank, e.g. "  "), else a select attribute does, and a tag with neither counts as
     * invisible.
     */
    private boolean isTagInvisible(BaseTag tag) {
        if (tag.getXmlType() == 15) {
            return false;
        }
        if (tag.containsAttribute("nickname")) {
            String nickname = tag.getNickname();
            return nickname == null || nickname.trim().length() == 0;
        }
        if (tag.containsAttribute("select")) {
            String select = tag.getAttribute("select");
            return select == null || select.trim().length() == 0;
        }
        return true;
    }

    /**
     * Returns true for every tag, so NullResultChecker always records its issue.
     */
    private boolean isErrorReportable(BaseTag tag) {
        return true;
    }

    /**
     * Clears and nulls the tags list and the data source counts gathered for the document pass.
     */
    private void releaseVerifyState() {
        tags.clear();
        tags = null;

        dataSourceCounts.clear();
        dataSourceCounts = null;
    }

    /**
     * ResultChecker subclasses will perform specific checks on tag results.
     */
    abstract class ResultChecker {
        /**
         * Checks the result of a tag. Problems should be added to errors.
         *
         * @param tag  the tag being checked.
         * @param stack   the node stack against which the tag is verified.
         * @return false to stop running further checkers.
         */
        abstract boolean verify2(BaseTag tag, Object value, DataSourceNode tagNode, DataSourceNode[] stack)
                throws Exception;

        /**
         * Only null or a zero-length String is empty; a String of spaces is not.
         */
        boolean isEmptyResult(Object result) {
            return result == null ||
                   (result instanceof String && ((String) result).length() == 0);
        }
    }

    /**
     * Acts only when the tag requires its node to exist and the result is empty. A failure while
     * asking the node counts as missing. A missing node records an issue and returns false, so the
     * empty-result and type checkers do not run.
     */
    class NodeExistenceChecker extends ResultChecker {
        @Override
        boolean verify2(BaseTag tag, Object result, DataSourceNode tagNode, DataSourceNode[] stack)
                throws Exception {

            if (!tag.getErrorHandling().nodeMustExist()) {
                return true;
            }

            if (!isEmptyResult(result)) {
                return true;
            }

            boolean exists;
            try {
                exists = tagNode.isExistingNode(tag, stack);
            } catch (Exception ex) {
                LOG.logException(ex);
                exists = false;
            }

            if (!exists) {
                String msg = "The tag returned no nodes";
                Issue.Type typ = Issue.Type.NODE_DOES_NOT_EXIST;
                issues.add(Issue.newInstance(typ, tag, msg));
                return false;
            }

            return true;
        }
    }

    /**
     * Applies the same emptiness test as isEmptyResult; recording an issue returns false, so
     * TypeChecker is skipped for that value.
     */
    class NullResultChecker extends ResultChecker {
        @Override
        boolean verify2(BaseTag tag, Object result, DataSourceNode tagNode, DataSourceNode[] stack)
                throws Exception {

            if (!tag.getErrorHandling().nodeMustNotReturnNull()) {
                return true;
            }

            if (result == null ||
                    (result instanceof String && ((String) result).length() == 0)) {
                String msg = "The tag is empty";
                Issue.Type typ = Issue.Type.NODE_NULL;
                if (isErrorReportable(tag)) {
                    issues.add(Issue.newInstance(typ, tag, msg));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Runs when the tag's ignoreType() is true and a type attribute exists. NUMBER needs a Number;
     * DATE, TIME or BOTH need an EvsavoDateTime or Date; other types, and any case variant, pass.
     * Result "12" with NUMBER records "'12' is String while NUMBER expected". It never stops the
     * chain.
     */
    class TypeChecker extends ResultChecker {
        @Override
        boolean verify2(BaseTag tag, Object result, DataSourceNode tagNode, DataSourceNode[] stack) {
            if (!tag.getErrorHandling().ignoreType()) {
                return true;
            }

            if (result == null) {
                return true;
            }

            if (!tag.containsAttribute("type")) {
                return true;
            }

            String type = tag.getAttribute("type");
            if (isNumberMismatch(type, result) || isDateTimeMismatch(type, result)) {
                issues.add(Issue.newInstance(Issue.Type.TYPE, tag,
                        String.format("'%s' is %s while %s expected",
                        result, result.getClass().getSimpleName(), type)));
            }

            return true;
        }

        private boolean isNumberMismatch(String type, Object result) {
            return type.equals("NUMBER") && !(result instanceof Number);
        }

        private boolean isDateTimeMismatch(String type, Object result) {
            return (type.equals("DATE") || type.equals("TIME") || type.equals("BOTH")) && !isDateTimeValue(result);
        }

        private boolean isDateTimeValue(Object result) {
            return result instanceof EvsavoDateTime || result instanceof Date;
        }

    }

    /**
     * Returns true when the exception is absorbed; each rule records its issue before returning
     * true.
     */
    abstract class IgnoreRule {
        abstract boolean shouldIgnore(BaseTag tag, Exception ex);
    }

    /**
     * Absorbs only a DataSourceException marked as select type, when the tag's error handling
     * allows ignoring select errors.
     */
    class SelectIgnoreRule extends IgnoreRule {
        @Override
        boolean shouldIgnore(BaseTag tag, Exception ex) {
            if (tag.getErrorHandling().ignoreSelect() &&
                    (ex instanceof DataSourceException) &&
                    ((DataSourceException) ex).isSelectType()) {
                issues.add(Issue.newInstance(Issue.Type.SELECT, tag, ex.getMessage()));
                return true;
            }
            return false;
        }
    }

    /**
     * By operator precedence this matches a DataSourceException caused by a NumberFormatException,
     * or a NumberFormatException itself, when formatting errors may be ignored.
     */
    class FormattingIgnoreRule extends IgnoreRule {
        @Override
        boolean shouldIgnore(BaseTag tag, Exception ex) {
            if (tag.getErrorHandling().ignoreFormatting() &&
                    ((ex instanceof DataSourceException) &&
                        (ex.getCause() instanceof NumberFormatException) ||
                    (ex instanceof NumberFormatException))) {
                issues.add(Issue.newInstance(Issue.Type.FORMATTING, tag, ex.getMessage()));
                return true;
            }
            return false;
        }
    }
}
