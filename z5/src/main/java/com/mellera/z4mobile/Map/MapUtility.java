/*
 * Wraps the Places web service and map-position persistence for the map screens. Searches and
 * detail lookups go through one Retrofit interface built when the class loads. responseToJson
 * reads each response body into a JSONObject, and that object reaches the caller's callback.
 * Separately, saveMapLocation writes the camera target and zoom to default SharedPreferences, and
 * the two getters read them back with fixed defaults. A helper strips a place's phone number down
 * to its digits.
 */
package com.mellera.z4mobile.Map;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.Z5MapActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class MapUtility {

    public static void getPlacesSearchResult(Context context, final double lat, final double lon,
                                             String query, final float radius,
                                             final Z5MapActivity.MapSearchResultCallback callback) {
        // The API key comes from a string resource and is sent as the key query parameter on each
        // request.
        String googlePlacesKey = context.getResources().getString(R.string.maps_api_key);
        // The location is sent as "lat,lon", so 41.5 and -90.25 give "41.5,-90.25", and the float
        // radius goes as its string form, so 1500.0f gives "1500.0". The type is always
        // establishment.
        placeApiService.search(String.valueOf(lat) + "," + String.valueOf(lon),
                String.valueOf(radius), query, googlePlacesKey, "establishment", new Callback<Response>() {

                    @Override
                    public void success(Response response, Response response2) {
                        // The search centre and radius are handed back with the parsed body, so
                        // the caller knows which area the results cover. The JSON is null if
                        // reading or parsing failed.
                        callback.success(lat, lon, radius, responseToJson(response2));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }

                });
    }

    public static void getPlaceDetails(Context context, String placeId,
                                       final Callback<JSONObject> callback) {
        String googlePlacesKey = context.getResources().getString(R.string.maps_api_key);
        placeApiService.getDetails(placeId, googlePlacesKey,
                new Callback<Response>() {

                    @Override
                    public void success(Response response, Response response2) {
                        // This parses the first Response argument, whereas the search parses the
                        // second. A null JSONObject reaches the callback if parsing failed.
                        callback.success(responseToJson(response), response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Static fields initialise when the class loads, before any static method runs, so the service
     * exists for both lookups even though it is declared below them. A JVM system property can
     * replace the endpoint, otherwise the public Places URL is used, and request logging is off.
     */
    private static PlaceApiService placeApiService = new RestAdapter.Builder().
            setEndpoint(System.getProperty("com.mellera.z4mobile.map.endpoint", "https://maps.googleapis.com/maps/api/place")).
            setLogLevel(RestAdapter.LogLevel.NONE).build().create(PlaceApiService.class);

    /**
     * Joins the body's lines without separators and parses the whole text. An I/O or JSON error is
     * printed and yields null instead of being thrown.
     */
    private static JSONObject responseToJson(Response response) {
        JSONObject jsonObject = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(response.getBody().in());
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                jsonObject = new JSONObject(stringBuilder.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public interface PlaceApiService {

        @GET("/textsearch/json")
        void search(@Query("location") String location, @Query("radius") String radius,
                    @Query("query") String query, @Query("key") String key,
                    @Query("type") String type, Callback<Response> callback);

        @GET("/details/json")
        void getDetails(@Query("placeid") String placeId, @Query("key") String key,
                        Callback<Response> callback);
    }

    /**
     * Keeps only the characters Character.isDigit accepts, so "+1 (555) 010-2030" gives
     * "15550102030". The place needs its details first: getPhoneNumber is null until
     * addDetailedData runs, and an empty number gives an empty string.
     */
    public static String getOnlyDigitPhoneNumber(PlacesApiResult place) {
        String originalPhoneNumber = place.getPhoneNumber();
        StringBuilder updatedPhoneNumber = new StringBuilder();
        for (int i = 0; i < originalPhoneNumber.length(); i++) {
            char c = originalPhoneNumber.charAt(i);
            if (Character.isDigit(c)) {
                updatedPhoneNumber.append(originalPhoneNumber.charAt(i));
            }
        }
        return updatedPhoneNumber.toString();
    }

    /**
     * Latitude and longitude are stored as strings because SharedPreferences has no double type,
     * and commit writes synchronously before returning.
     */
    public static void saveMapLocation(Context context, LatLng position, float zoom) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.mellera.z4mobile.map.lat", String.valueOf(position.latitude));
        editor.putString("com.mellera.z4mobile.map.lon", String.valueOf(position.longitude));
        editor.putFloat("com.mellera.z4mobile.map.zoom", zoom);
        editor.commit();
    }

    public static LatLng getCachedMapLocation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults apply until saveMapLocation has run once, and Double.valueOf parses the
        // stored strings back.
        return new LatLng(Double.valueOf(prefs.getString("com.mellera.z4mobile.map.lat",
                "41.648816680633594")),
                Double.valueOf(prefs.getString("com.mellera.z4mobile.map.lon",
                        "-90.11113129556179")));
    }

    public static float getCachedZoom(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat("com.mellera.z4mobile.map.zoom", 3.9095953F);
    }

}
