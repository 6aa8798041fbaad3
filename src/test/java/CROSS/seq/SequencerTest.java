/*
 * Checks that Sequencer(3, 5) hands out 3, 4 and 5 in turn and then OUT_OF_RANGE on every later
 * call.
 */
package CROSS.seq;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SequencerTest {

    @Test
    void handsOutItsRangeThenTheEndMarker() {
        Sequencer s = new Sequencer(3, 5);
        assertEquals(3, s.next());
        assertEquals(4, s.next());
        assertEquals(5, s.next());
        assertEquals(Sequencer.OUT_OF_RANGE, s.next());
        assertEquals(Sequencer.OUT_OF_RANGE, s.next());
    }
}
