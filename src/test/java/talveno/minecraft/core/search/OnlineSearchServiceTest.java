/*
 * Runs the online search against a local StandInServer, reached through the ServerSetting system
 * property. It checks that a query returns one result inside the named country, none when another
 * country is given, and none for meaningless text.
 */
package talveno.minecraft.core.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;
import talveno.minecraft.core.CoordinateImpl;
import talveno.osm.ServerSetting;

class OnlineSearchServiceTest {
    @Test
    void findsAListedPlaceInItsCountryAndNothingForNonsense() throws Exception {
        StandInServer server = StandInServer.start(0);
        // The finally block clears the property, so no later test points at this stopped server.
        System.setProperty(ServerSetting.PROPERTY, server.getUrl());
        try {
            OnlineSearchService service = new OnlineSearchService();
            List<SearchResult> found = service.search("half dome", "US");
            assertEquals(1, found.size());
            assertTrue(found.get(0).getName().startsWith("Half Dome"));
            assertTrue(found.get(0).getViewWindow().contains(new CoordinateImpl(37.7459, -119.5332)));

            // The same query restricted to AU gives an empty list, and a null country code is
            // accepted.
            assertEquals(List.of(), service.search("half dome", "AU"));
            assertEquals(List.of(), service.search("qwzx plonk", null));
        } finally {
            System.clearProperty(ServerSetting.PROPERTY);
            server.stop();
        }
    }
}
