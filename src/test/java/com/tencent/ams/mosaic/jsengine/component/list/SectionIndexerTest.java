/*
 * Each test builds a SectionIndexer from per-section row counts, with or without one header
 * position per section. The tests check how flat list positions map to (section, row) pairs and
 * back, and that changing a section's rows moves the start of every later section.
 */
package com.tencent.ams.mosaic.jsengine.component.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 20: list positions and (section, row) pairs. */
public class SectionIndexerTest {

    /**
     * rebuild takes the section count, each section's row count and whether each section gets a
     * header position.
     */
    private static SectionIndexer indexer(boolean headers, int... rows) {
        SectionIndexer indexer = new SectionIndexer();
        indexer.rebuild(rows.length, rows, headers);
        return indexer;
    }

    /** Every flat position maps to its (section, row) and back. */
    private static void assertRoundTrips(SectionIndexer indexer) {
        for (int position = 0; position < indexer.getTotalItemCount(); position++) {
            int section = indexer.getSectionForPosition(position);
            int row = indexer.getRowForPosition(position);
            assertEquals("position " + position, position, indexer.getFlatPosition(section, row));
            // A header's row is -1, which is below every count, so headers pass this check too.
            assertTrue("position " + position, row < indexer.getRowCount(section));
        }
    }

    @Test
    public void withoutHeadersAPositionBelongsToTheSectionThatHoldsTheRow() {
        // Counts 2, 0 and 3 without headers give positions 0–1 for section 0 and 2–4 for section
        // 2; the empty section 1 also starts at 2, so position 2 belongs to section 2. The start
        // of section 3 is 5, the end of the list.
        SectionIndexer indexer = indexer(false, 2, 0, 3);
        assertEquals(5, indexer.getTotalItemCount());
        assertEquals(2, indexer.getSectionStartPosition(1));
        assertEquals(2, indexer.getSectionStartPosition(2));
        assertEquals(5, indexer.getSectionStartPosition(3));
        assertEquals(0, indexer.getSectionForPosition(1));
        assertEquals(2, indexer.getSectionForPosition(2));
        assertEquals(0, indexer.getRowForPosition(2));
        assertEquals(2, indexer.getRowForPosition(4));
        assertFalse(indexer.isSectionHeader(0));
        assertRoundTrips(indexer);
        assertRoundTrips(indexer(false, 0, 0, 1, 0, 2));
    }

    @Test
    public void withHeadersEachSectionStartsWithItsHeader() {
        // With headers each section gains one position, 3 + 1 + 4 = 8: section 0's header is at 0,
        // section 1's at 3 and section 2's at 4, so row -1 of section 2 is position 4. Section 3
        // and position 8 are out of range.
        SectionIndexer indexer = indexer(true, 2, 0, 3);
        assertEquals(8, indexer.getTotalItemCount());
        assertEquals(3, indexer.getSectionStartPosition(1));
        assertEquals(4, indexer.getSectionStartPosition(2));
        assertTrue(indexer.isSectionHeader(3));
        assertFalse(indexer.isSectionHeader(5));
        assertEquals(-1, indexer.getRowForPosition(4));
        assertEquals(1, indexer.getSectionForPosition(3));
        assertEquals(2, indexer.getSectionForPosition(7));
        assertEquals(2, indexer.getRowForPosition(7));
        assertEquals(4, indexer.getFlatPosition(2, -1));
        assertEquals(-1, indexer.getFlatPosition(3, 0));
        assertFalse(indexer.isSectionHeader(8));
        assertRoundTrips(indexer);
    }

    @Test
    public void rowChangesMoveTheFollowingSections() {
        SectionIndexer indexer = indexer(true, 2, 0, 3);
        // Adding 2 rows to section 1 moves section 2's start from 4 to 6; taking 5 from section
        // 0's 2 rows clamps it at 0, which moves the start back to 4. A delta for a section that
        // does not exist changes nothing.
        indexer.applyRowsDelta(1, 2);
        assertEquals(2, indexer.getRowCount(1));
        assertEquals(6, indexer.getSectionStartPosition(2));
        assertEquals(10, indexer.getTotalItemCount());
        indexer.applyRowsDelta(0, -5);
        assertEquals("clamped at no rows", 0, indexer.getRowCount(0));
        assertEquals(4, indexer.getSectionStartPosition(2));
        assertEquals(8, indexer.getTotalItemCount());
        indexer.applyRowsDelta(5, 1);
        assertEquals(8, indexer.getTotalItemCount());

        // applyRowCount sets a count rather than adding to it: counts 0, 2, 1 give 3 headers plus
        // 3 rows, 6 in all, and setting section 1 to 4 rows puts section 2 at 1 + 1 + 4 = 6, with
        // 8 in all.
        indexer.applyRowCount(2, 1);
        assertEquals(6, indexer.getTotalItemCount());
        indexer.applyRowCount(0, -4);
        assertEquals(0, indexer.getRowCount(0));
        indexer.applyRowCount(1, 4);
        assertEquals(6, indexer.getSectionStartPosition(2));
        assertEquals(8, indexer.getTotalItemCount());
        assertRoundTrips(indexer);
    }
}
