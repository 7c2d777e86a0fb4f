package net.evsavo.xmlreport.layout;

import java.util.ListIterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;

/**
 * The column-height balancer of the multi-column layout: estimates a target
 * column height, re-lays the body out at that height and converges, attempting
 * to re-balance the columns to equal height. Pure numeric logic plus the
 * re-layout pass driver.
 */
class ColumnBalancer {
    private int passCount;
    private int targetHeight;
    private int tryDiff;
    private int minLineHeight;
    private int lastYMax;
    private int bestYMax;
    private boolean exhausted;
    private PageCursor cursor;

    /** Reset the pass counter (before a fresh sequence of balance passes). */
    void resetPassCount() {
        passCount = 0;
    }

    /** @return the number of passes done so far. */
    int getPassCount() {
        return passCount;
    }

    /** @return true once the balancer has run out of headroom. */
    boolean isExhausted() {
        return exhausted;
    }

    /** Pure: clamp a (possibly unset) minimum line height to [90, 720]. */
    static int clampLineHeight(int rawMinLineHt) {
        // An unset height of Integer.MAX_VALUE gives 720, 40 gives 90, 300 stays 300.
        return Math.max(Math.min(rawMinLineHt, 720), 90);
    }

    /** Pure: the average column height given start top and column lines. */
    static int averageColumnHeight(int[] yMaxColumns, int yPosStart, int numColumns, int lineHt) {
        // Columns ending at or above the start add nothing but still count in the divisor. Heights
        // 1500, 900, 700 from start 700 over 3 columns give (800+200+0)/3 = 333; the result is at
        // least lineHt + 1. numColumns must be non-zero.
        int sum = 0;
        for (int yMaxCol : yMaxColumns) {
            if (yMaxCol > yPosStart)
                sum += (yMaxCol - yPosStart);
        }
        sum = sum / numColumns;
        return Math.max(sum, lineHt + 1);
    }

    /**
     * Pure: the next (tryHeight, tryDiff, lastYMax, bestYMax) for a balance
     * pass that produced ymax: move towards or away from the last try height
     * and shrink the step.
     */
    static int[] nextTryHeights(int yMax, int ymaxLastPass, int ymaxBestPass, int tryDiff, boolean overflow) {
        // From last 2000 with step 400, a taller result or overflow tries 2400, otherwise 1600;
        // the step becomes 300 and the best keeps the smallest ymax seen.
        int tryHeight = ymaxLastPass;
        if (yMax > ymaxLastPass || overflow)
            tryHeight += tryDiff;
        else
            tryHeight -= tryDiff;
        int newTryDiff = (int) (tryDiff * 0.75);
        int newBest = Math.min(ymaxBestPass, yMax);
        return new int[]{tryHeight, newTryDiff, yMax, newBest};
    }

    /**
     * Re-lay the multi-column body out at a different height so the columns
     * balance, for a limited number of passes.
     *
     * @return true if a re-layout pass was run.
     */
    boolean layoutPass(DocIterator docIterator, boolean overflow, StoryContext story, PageCursor startPage, PageCursor startSection, FloatLayout handlerPictures, MiscHandler handlerMisc) {
        // Clearing exhausted on the way out lets the next balance sequence start afresh.
        if ((!story.isActive() || !story.section.getColumns().isBalanced()) || passCount > 5 || exhausted) {
            exhausted = false;
            return false;
        }

        // not totally accurate if we had reached the end
        if (story.state.lastPara != null) { // add in spacing after
            // The last paragraph's spacing after counts in the current column's height.
            story.state.yOffset += story.state.lastPara.getParaProperties().getSpacing().getAfter().intValue();
        }
        story.state.columnHeights[story.state.columnIndex] = story.state.yOffset;

        if (passCount == 0)
            cursor = startPage.getStartIndex() >= startSection.getStartIndex()?  startPage : startSection;

        // back up to the later of the page start and the section start
        int indexStart = cursor.getStartIndex();
            LayoutState stateStart = cursor.getState();
            cursor.applyTo(story);

        TableIterator tiBody = docIterator.tableAt(0);

        // the tallest column of this pass
        int yMax = 0;
        for (int ind = 0; ind < story.state.columnHeights.length; ind++)
            yMax = Math.max(yMax, story.state.columnHeights[ind]);

        if (passCount == 0) {
            minLineHeight = Integer.MAX_VALUE;

            // first pass: estimate an even column height, using the smallest line
            // height in the range being re-laid out.

            ListIterator<Element> liRootBody = tiBody.getBody().listIterator(indexStart);
            // Only the range already laid out, from indexStart up to the body iterator's position,
            // is scanned.
            for (Element bodyElement; liRootBody.hasNext() && (liRootBody.nextIndex() < tiBody.nextIndex());) {
                bodyElement = liRootBody.next();
                // only elements with a body hold lines.
                if (!(bodyElement instanceof IElementBody))
                    continue;
                for (Element subElement : ((IElementBody) bodyElement).getBody()) {
                    if (subElement instanceof ElementLine)
                    minLineHeight = Math.min(minLineHeight, ((ElementLine) subElement).getLineHeight());
                }
            }

            // With no lines found the clamp turns MAX_VALUE into 720.
            minLineHeight = clampLineHeight(minLineHeight);

            bestYMax = yMax;
            lastYMax = yMax;

            int evenColHeight = averageColumnHeight(story.state.columnHeights, stateStart.yStart, story.section.getColumns().getCount(), minLineHeight);
            targetHeight = evenColHeight + stateStart.yStart;

            // An even height of 1000 gives a first step of 750.
            tryDiff = (int) (evenColHeight * 0.75);

            // next pass will undo what we just did, and set the column limit
        } else {
            targetHeight = lastYMax;
            // Stepping stops once the step is below half the smallest line height or at pass 5;
            // the last pass lays out at the best height plus one so all columns fit, unless the
            // limit already equals that height.
            if (tryDiff < minLineHeight / 2 || passCount == 5) {

                // we do one more pass if needed to get to the best column.
                if (bestYMax == story.state.columnLimit)
                    return false;
                // we want all columns to "fit"
                targetHeight = bestYMax + 1;
                exhausted = true; // don't even try again.
            } else {
                int[] step = nextTryHeights(yMax, lastYMax, bestYMax, tryDiff, overflow);
                targetHeight = step[0];
                tryDiff = step[1];
                lastYMax = step[2];
                bestYMax = step[3];
            }
        }

        // The target never exceeds the story's maximum height.
        targetHeight = Math.min(targetHeight, story.state.maxHeight(story));

        // cut the laid out range from the body
        ListBody body = tiBody.getBody();
        // Removes the elements laid out in this pass so the re-layout builds them again.
        body.cutRange(indexStart, tiBody.nextIndex() - indexStart);

        // The limit is set after the start state is restored, so the re-layout runs with this
        // target.
        story.applyState(stateStart);
        story.state.columnLimit = targetHeight;

        // redo
        docIterator.seekTo(indexStart);

        // A page starting at body index 0 is the first page again.
        if (startPage.getStartIndex() == 0)
            story.setFirstPage(true);

        // if we are moving pictures, we need to undo what passes we have done.
        handlerPictures.restorePass();
        // reset the misc handler for the new pass
        handlerMisc.reset();
        // Counted only when a pass is actually run; passes stop once the count exceeds 5.
        ++passCount;
        return true;
    }
}
