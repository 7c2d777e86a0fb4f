/*
 * Holds a rectangle of cells and answers whether cells or other ranges fall inside it. An end row
 * or end column equal to UNSET makes the range unbounded, and most checks then accept everything.
 * includesCell picks a test from the owning group's type. The static helpers compare parent and
 * child bounds to decide whether nested groups may coexist.
 */
package net.evsavo.report.data.foreach;

import net.evsavo.document.element.table.ElementCell;

import org.jetbrains.annotations.NotNull;

public class CellRange {

  /**
   * A range whose end row or end column holds this value is treated as open-ended by includesCell,
   * includesChild and containsBounds.
   */
  public static int UNSET = -1;

  public int startRow;
  public int startCol;
  public int endRow;
  public int endCol;

  public CellRange(int startRow, int startCol, int endRow, int endCol) {
    this.startRow = startRow;
    this.startCol = startCol;
    this.endRow = endRow;
    this.endCol = endCol;
  }

  /**
   * Only end columns are compared here, so a range with a set end column but any end row still
   * counts as bounded.
   */
  public static boolean bothUnbounded(CellRange parentBounds, CellRange childBounds) {
    return parentBounds.endCol == -1 && childBounds.endCol == -1;
  }

  /**
   * The group is dereferenced once the range is bounded. COLUMN groups check the row span plus
   * column edges that make room for merged destination cells. ROW_BLOCK groups use plain inclusive
   * containment, and every other type goes through matchesGroupCell with the given mode.
   */
  public boolean includesCell(ForEachGroup group, int rowInd, int colInd, ElementCell destCell, @NotNull ColumnMode mode) {
    if (this.endRow == CellRange.UNSET || this.endCol == CellRange.UNSET) {
      return true;
    }

    GroupType expansionType = group.getType();
    if (expansionType == GroupType.COLUMN) {
      return matchesColumnCell(rowInd, colInd, destCell);
    } else if (expansionType == GroupType.ROW_BLOCK) {
      return containsCell(rowInd, colInd);
    }
    return matchesGroupCell(rowInd, colInd, group, mode);
  }

  /**
   * With no destination cell, COLUMN groups compare column indices directly and make no merge
   * allowance.
   */
  public boolean includesCell(ForEachGroup group, int rowInd, int colInd, ColumnMode mode) {
    return includesCell(group, rowInd, colInd, null, mode);
  }

  private boolean matchesColumnCell(final int rowInd, final int colInd, final ElementCell destCell) {
    if (rowInd < startRow || rowInd > endRow) {
      return false;
    } else if (!coversStartCol(colInd, destCell) || !coversEndCol(colInd, destCell)) {
      return false;
    }
    return true;
  }

  /**
   * A cell left of startCol still passes if it is merged and its span reaches the start. For
   * example, colInd 2 with span 3 and startCol 5 gives 5, which is not below 5, so it passes; with
   * startCol 6 it fails.
   */
  private boolean coversStartCol(final int colInd, final ElementCell destCell) {
    if (destCell == null) {
      return colInd >= startCol;
    }
    if (colInd < startCol) {
      if (!destCell.isMerged() || colInd + destCell.getColumnSpan() < startCol) {
        return false;
      }
    }
    return true;
  }

  /**
   * A column past endCol passes only when the cell is merged and getLastColumn() does not exceed
   * endCol.
   */
  private boolean coversEndCol(final int colInd, final ElementCell destCell) {
    if (destCell == null) {
      return colInd <= endCol;
    }
    if (colInd > endCol) {
      if (!destCell.isMerged() || destCell.getLastColumn() > endCol) {
        return false;
      }
    }
    return true;
  }

  /**
   * The child group cannot extend beyond the parent group
   */
  public static boolean includesChild(final GroupType childExpansionType, final CellRange parentBounds, final CellRange childBounds) {
    // COLUMN and ROW_BLOCK children must fit the whole rectangle. Other children need only stay
    // within the parent's rows.
    if (parentBounds.endRow == CellRange.UNSET || parentBounds.endCol == CellRange.UNSET) {
      return true;
    } else if (childExpansionType == GroupType.COLUMN || childExpansionType == GroupType.ROW_BLOCK) {
      return fitsInside(parentBounds, childBounds);
    }
    return fitsWithinRows(parentBounds, childBounds);
  }

  /**
   * Two groups cannot partially overlap unless they start and end on the same rows
   */
  public static boolean isChildAllowed(final GroupType parentExpansionType, final GroupType childExpansionType,
                                final CellRange parentBounds, final CellRange childBounds) {

    // A COLUMN or ROW_BLOCK parent refuses the child unless both share exactly the same rows with
    // different edge columns, or the child is a single LEGACY cell.
    if (parentBounds.sharesRowsOnly(childBounds)) {
      return true;
    } else if (parentExpansionType != GroupType.COLUMN && parentExpansionType != GroupType.ROW_BLOCK) {
      return true;
    } else if (childExpansionType == GroupType.LEGACY && childBounds.isSingleCell()) {
      return true;
    }
    return false;
  }

  private boolean containsCell(final int rowInd, final int colInd) {
    if (rowInd < startRow || colInd < startCol) {
      return false;
    } else if (rowInd > endRow || colInd > endCol) {
      return false;
    }
    return true;
  }

  /**
   * The group's own start cell is excluded unless a break is pending, and a null group counts as
   * none pending. Example with startRow 3, startCol 2 and ANY_COLUMN: (3,2) fails, (3,4) passes
   * and (3,1) fails. FIRST_COLUMN instead excludes (3,0) and accepts every other column.
   */
  private boolean matchesGroupCell(final int rowInd, final int colInd, final ForEachGroup group, final ColumnMode mode) {
    if (rowInd < startRow || rowInd > endRow) {
      return false;
    }

    int expansionStartCol = mode == ColumnMode.ANY_COLUMN ? startCol : 0;
    if (rowInd == startRow && colInd == expansionStartCol && (group == null || !group.isBreakPending())) {
      return false;
    }

    if (mode == ColumnMode.ANY_COLUMN) {
      return colInd >= expansionStartCol;
    }
    return true;
  }

  private boolean matchesMode(final int rowInd, final int colInd, final ColumnMode mode) {
    return matchesGroupCell(rowInd, colInd, null, mode);
  }

  public boolean isSingleCell() {
    return startRow == endRow && startCol == endCol;
  }

  public boolean isSingleRow() {
    return startRow == endRow;
  }

  /**
   * The end column is compared only when both ranges end on the same row, so a child ending on an
   * earlier row may reach past the parent's end column.
   */
  private static boolean fitsInside(final CellRange parentBounds, final CellRange childBounds) {
    if (childBounds.endRow == parentBounds.endRow && childBounds.endCol > parentBounds.endCol) {
      return false;
    } else if (childBounds.startRow < parentBounds.startRow || childBounds.startCol < parentBounds.startCol) {
      return false;
    } else if (childBounds.endRow > parentBounds.endRow) {
      return false;
    }
    return true;
  }

  /**
   * This check works like fitsInside, except that the child's start column is never checked.
   */
  private static boolean fitsWithinRows(final CellRange parentBounds, final CellRange childBounds) {
    if (childBounds.startRow < parentBounds.startRow) {
      return false;
    } else if (childBounds.endRow > parentBounds.endRow) {
      return false;
    } else if (childBounds.endRow == parentBounds.endRow && childBounds.endCol > parentBounds.endCol) {
      return false;
    }
    return true;
  }

  /**
   * Identical ranges return false. For rows 1..4, columns 0..3 against 2..5 gives true, while 0..3
   * against 0..5 gives false.
   */
  public boolean sharesRowsOnly(final CellRange adjBound) {
    if (startRow != adjBound.startRow || endRow != adjBound.endRow) {
      return false;
    }
    return startCol != adjBound.startCol && endCol != adjBound.endCol;
  }

  public static boolean hasSameStart(final CellRange boundsA, final CellRange boundsB) {
    if (boundsA.startRow != boundsB.startRow) {
      return false;
    } else {
      return boundsA.startCol == boundsB.startCol;
    }
  }

  /**
   * Open end columns never match, even when both ranges are open.
   */
  public static boolean hasSameEnd(final CellRange boundsA, final CellRange boundsB) {
    if (boundsA.endCol == CellRange.UNSET || boundsB.endCol == CellRange.UNSET) {
      return false;
    }
    return boundsA.endRow == boundsB.endRow && boundsA.endCol == boundsB.endCol;
  }

  /**
   * An unbounded range checks only that logicBounds starts at or after its own start.
   */
  public boolean containsBounds(final CellRange logicBounds) {
    if (endRow == CellRange.UNSET || endCol == CellRange.UNSET) {
      return startRow <= logicBounds.startRow && startCol <= logicBounds.startCol;
    }
    return startRow <= logicBounds.startRow && startCol <= logicBounds.startCol &&
            endRow >= logicBounds.endRow && endCol >= logicBounds.endCol;
  }

}
