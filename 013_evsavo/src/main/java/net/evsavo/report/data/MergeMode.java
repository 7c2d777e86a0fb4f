/*
 * Four merge modes, with helpers to copy all constants and look one up by name.
 */
package net.evsavo.report.data;

enum MergeMode {
    NONE,
    LEGACY,
    ROW,
    COLUMN;

    public static MergeMode[] copyValues() {
        return values().clone();
    }

    public static MergeMode fromName(String name) {
        // Throws IllegalArgumentException unless the name matches a constant exactly.
        return Enum.valueOf(MergeMode.class, name);
    }
}
