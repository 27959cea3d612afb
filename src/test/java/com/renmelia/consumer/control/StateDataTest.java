/*
 * Saves the ride state to the app's customer preferences and reads it back, as the app does when
 * it starts. A state of 512 and its card id come back unchanged, while a saved state of 16384 is
 * restored as 1.
 */
package com.renmelia.consumer.control;

import static org.junit.Assert.assertEquals;

import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.persistence.CustomerPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ride state outlives the process: saved, then restored as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class StateDataTest {

    @Test
    public void aRideInProgressIsRestoredAndAScrubbedOneRestartsTheSearch() {
        CustomerPreferences prefs = TestHost.app().getSettings();
        StateData state = StateData.restoreState(prefs);
        state.setState(512);
        state.setCardId("card-7");
        StateData.saveState(prefs, state);
        StateData restored = StateData.restoreState(prefs);
        assertEquals(512, restored.getState());
        assertEquals("card-7", restored.getCardId());

        // The same object, with its card id still set, is saved again, and only the restored state
        // is checked.
        state.setState(16384);
        StateData.saveState(prefs, state);
        assertEquals(1, StateData.restoreState(prefs).getState());
    }
}
