/*
 * Fetches a JSON array of episodes over HTTP with Volley and converts each object into an Episode
 * for the caller's listener. execute builds the URL from a base, which the lessons.url system
 * property can override, plus the collection name and ".json". It queues the request on the
 * app-wide queue and returns at once. The listener is called later with the parsed list, or with
 * null on a request error.
 */
package com.learning.esllearningenglish.baseclass;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.interfaces.onLoadEpisodesComplete;
import com.learning.esllearningenglish.model.Episode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyEpisodesRequest {
    private static final String FIREBASE_URL = "https://lessons-db.example/";

    MainActivity activity;
    private onLoadEpisodesComplete listener;
    ArrayList<Episode> arrEpisode = null;

    public VolleyEpisodesRequest(Context context, onLoadEpisodesComplete callerListener){
        // The context must be a MainActivity or the cast throws.
        this.activity = (MainActivity)context;
        listener = callerListener;
    }

    public void execute(final String firebaseName){
        arrEpisode = new ArrayList<>();
        final String requestUrl;
        String baseUrl = System.getProperty("lessons.url", FIREBASE_URL);

        // A null or empty name falls back to SmallTalk; the name Grammar, for example, gives base
        // + "Grammar.json".
        if(firebaseName != null && !firebaseName.isEmpty() ){
            requestUrl = baseUrl + firebaseName + ".json";
        }
        else{
            requestUrl = baseUrl  + "SmallTalk.json";
        }

        JsonArrayRequest jsonReq = new JsonArrayRequest(Request.Method.GET,
                requestUrl, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                try {
                    // Parsing json array response
                    // loop through each json object
                    for (int i = 0; i < response.length(); i++) {

                        JSONObject currentObj = response.getJSONObject(i);

                        Episode objEpisode = new Episode();
                        // Id is required: a missing Id throws JSONException, which ends the loop,
                        // so the listener receives only the episodes parsed before that object.
                        objEpisode.setId(currentObj.getString("Id"));

                        // isNull is true for both an absent key and a JSON null, so in either case
                        // the optional field is simply not set.
                        if(!currentObj.isNull("FileUrl")){
                            objEpisode.setFileUrl(currentObj.getString("FileUrl"));
                        }

                        if(!currentObj.isNull("FileUrl1")){
                            objEpisode.setSecondFileUrl(currentObj.getString("FileUrl1"));
                        }

                        if(!currentObj.isNull("Title")){
                            objEpisode.setTitle(currentObj.getString("Title"));
                        }

                        if(!currentObj.isNull("Category")){
                            objEpisode.setCategory(currentObj.getString("Category"));
                        }

                        if(!currentObj.isNull("Transcript")){
                            objEpisode.setTranscript(currentObj.getString("Transcript"));
                        }

                        if(!currentObj.isNull("Order")){
                            // A non-numeric Order throws and ends parsing the same way a missing
                            // Id does.
                            objEpisode.setOrder(currentObj.getInt("Order"));
                        }


                        arrEpisode.add(objEpisode);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after parsing even when parsing stopped early, so a partly filled list can
                // reach the listener on a successful response.
                listener.onLoadEpisodesComplete(arrEpisode);

            }
        }, new Response.ErrorListener() {
            // On a network or HTTP error the listener gets null.
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onLoadEpisodesComplete(null);
            }
        });

        // Initial timeout 0 ms, one retry and backoff multiplier 1.0, following the argument order
        // of Volley's DefaultRetryPolicy.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(jsonReq);

    }

}
