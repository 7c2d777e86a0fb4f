/*
 * Enumerates the cell-merge modes and parses one from its exact name.
 */
package net.evsavo.engine;

enum MergeMode {
    NONE,
    LEGACY,
    ROW,
    COLUMN;

    public static MergeMode[] allValues() {
        return values().clone();
    }

    public static MergeMode parse(String name) {
        // Enum.valueOf throws IllegalArgumentException for a name that matches no constant,
        // including one that differs only in case.
        return MergeMode.valueOf(MergeMode.class, name);
    }
}
