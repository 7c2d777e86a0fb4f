package net.evsavo.report.data.foreach;

import net.evsavo.document.element.table.ElementCell;

/**
 * Encapsulates search parameters for finding foreach groups.
 *
 */
public class ExpansionSearch {

    /**
     * Every field is final and set once from the Builder, so later setter calls on that Builder do
     * not change an instance already built. destCell is shared by reference, not copied.
     */
    private final int rowIndex;
    private final int colIndex;
    private final boolean includeNonStartedGroups;
    private final boolean includeFinishedGroups;
    private final boolean includeFinishedSameCellGroups;
    private final boolean useInitialBounds;
    private final boolean checkCurrentCell;
    private final boolean searchEmptyGroups;
    private final ElementCell destCell;

    /**
     * The only way to build an instance is through Builder.build(), which always supplies every
     * field.
     */
    private ExpansionSearch(Builder expansionSearchBuilder) {
        this.rowIndex = expansionSearchBuilder.rowIndex;
        this.colIndex = expansionSearchBuilder.colIndex;
        this.includeNonStartedGroups = expansionSearchBuilder.includeNonStartedGroups;
        this.includeFinishedGroups = expansionSearchBuilder.includeFinishedGroups;
        this.includeFinishedSameCellGroups = expansionSearchBuilder.includeFinishedSameCellGroups;
        this.useInitialBounds = expansionSearchBuilder.useInitialBounds;
        this.checkCurrentCell = expansionSearchBuilder.checkCurrentCell;
        this.searchEmptyGroups = expansionSearchBuilder.searchEmptyGroups;
        this.destCell = expansionSearchBuilder.destCell;
    }

    public int getRowIndex() { return rowIndex; }
    public int getColIndex() { return colIndex; }
    public boolean isIncludeNonStartedGroups() { return includeNonStartedGroups; }
    public boolean isIncludeFinishedGroups() { return includeFinishedGroups; }
    public boolean isIncludeFinishedSameCellGroups() { return includeFinishedSameCellGroups; }
    public boolean isUseInitialBounds() { return useInitialBounds; }
    public boolean isCheckCurrentCell() { return checkCurrentCell; }
    public boolean isSearchEmptyGroups() { return searchEmptyGroups; }
    public ElementCell getDestCell() { return destCell; }

    public static class Builder {

        /**
         * Both indices default to 0. No range check is done, so negative values pass through
         * unchanged.
         */
        private int rowIndex = 0;
        private int colIndex = 0;
        private boolean includeNonStartedGroups = false;
        private boolean includeFinishedGroups = false;
        /**
         * This is the only flag that defaults to true. A search that must leave out finished
         * groups in the same cell has to turn it off explicitly.
         */
        private boolean includeFinishedSameCellGroups = true;
        private boolean useInitialBounds = false;
        private boolean checkCurrentCell = false;
        private boolean searchEmptyGroups = false;
        /**
         * This stays null unless setDestCell is called, so readers of getDestCell must allow for
         * null.
         */
        private ElementCell destCell = null;

        /**
         * Sets row index.
         *
         * @param rowIndex the row index
         */
        public Builder setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
            return this;
        }

        /**
         * Sets column index.
         *
         * @param colIndex the column index
         */
        public Builder setColIndex(int colIndex) {
            this.colIndex = colIndex;
            return this;
        }

        /**
         * Sets whether to include non-started groups.
         *
         * @param includeNonStartedGroups the non-started groups include
         */
        public Builder setIncludeNonStartedGroups(boolean includeNonStartedGroups) {
            this.includeNonStartedGroups = includeNonStartedGroups;
            return this;
        }

        /**
         * Sets whether to include finished groups.
         *
         * @param includeFinishedGroups the finished groups include
         */
        public Builder setIncludeFinishedGroups(boolean includeFinishedGroups) {
            this.includeFinishedGroups = includeFinishedGroups;
            return this;
        }

        /**
         * Sets whether to include finished same cell groups.
         *
         * @param includeFinishedSameCellGroups the finished same cell groups include
         */
        public Builder setIncludeFinishedSameCellGroups(boolean includeFinishedSameCellGroups) {
            this.includeFinishedSameCellGroups = includeFinishedSameCellGroups;
            return this;
        }

        /**
         * Sets whether to use initial or current ranges.
         *
         * @param useInitialBounds the initial bounds use
         */
        public Builder setUseInitialBounds(boolean useInitialBounds) {
            this.useInitialBounds = useInitialBounds;
            return this;
        }

        /**
         * Sets whether to check the current cell.
         *
         * @param checkCurrentCell the current cell check
         */
        public Builder setCheckCurrentCell(boolean checkCurrentCell) {
            this.checkCurrentCell = checkCurrentCell;
            return this;
        }

        /**
         * Sets whether to search only empty groups.
         *
         * @param searchEmptyGroups the empty groups search
         */
        public Builder setSearchEmptyGroups(boolean searchEmptyGroups) {
            this.searchEmptyGroups = searchEmptyGroups;
            return this;
        }

        /**
         * Sets the destination cell.
         *
         * @param  destCell<p> destination cell</p>
         * @return the {@link Builder}
         */
        public Builder setDestCell(ElementCell destCell) {
            this.destCell = destCell;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values. One Builder can
         * therefore produce several searches that differ in a single setting.
         */
        public ExpansionSearch build() {
            return new ExpansionSearch(this);
        }
    }
}
