/*
 * Holds up to ten integer settings, indexed 0 to 9, with a bitmask that records which ids were
 * assigned. The OrDefault-style getters fall back when an id's bit is clear, and merge copies only
 * assigned entries.
 */
package app.frame;

import java.util.Arrays;

public final class Settings2 {
    static final int COUNT = 10;
    /**
     * Bit i set means values[i] was assigned; for example 2 marks id 1 and 128 marks id 7.
     */
    private int set;
    private final int[] values = new int[COUNT];

    Settings2() {
    }

    void clear() {
        this.set = 0;
        Arrays.fill(this.values, 0);
    }

    int get(int id) {
        return this.values[id];
    }

    int getPushOrMinusOne() {
        return (this.set & 2) != 0 ? this.values[1] : -1;
    }

    int getFrameSizeOrMax() {
        return (this.set & 128) != 0 ? this.values[7] : 0xFFFF;
    }

    int getTableSizeOrDefault(int defaultValue) {
        return (this.set & 16) != 0 ? this.values[4] : defaultValue;
    }

    int getWindowSizeOrDefault(int defaultValue) {
        return (this.set & 32) != 0 ? this.values[5] : defaultValue;
    }

    boolean isSet(int id) {
        int bit = 1 << id;
        return (this.set & bit) != 0;
    }

    void merge(Settings2 other) {
        for(int i = 0; i < COUNT; ++i) {
            if (other.isSet(i)) {
                this.set(i, other.get(i));
            }
        }

    }

    Settings2 set(int id, int value) {
        // Ids outside 0 to 9 are ignored without error. Setting the same id again overwrites the
        // value and leaves size unchanged.
        if (id >= 0 && id < this.values.length) {
            int bit = 1 << id;
            this.set |= bit;
            this.values[id] = value;
        }

        return this;
    }

    int size() {
        return Integer.bitCount(this.set);
    }
}
