/*
 * Checks that PlacesApiResult, built from a JSON place with an id, a name and a location, pads a
 * short name with trailing spaces: the four-letter "Cafe" comes back with fourteen spaces,
 * eighteen characters in all.
 */
package com.mellera.z4mobile.Map;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class PlacesApiResultTest {

    @Test
    public void aShortNameIsPaddedToEighteenCharacters() throws Exception {
        PlacesApiResult place = new PlacesApiResult(new JSONObject("{\"place_id\":\"p1\",\"name\":\"Cafe\","
                + "\"geometry\":{\"location\":{\"lat\":41.5,\"lng\":-90.5}}}"));
        assertEquals("Cafe              ", place.getName());
    }
}
