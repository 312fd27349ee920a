/*
 * Fragment that, once created, runs a background request and opens a screen based on the reply.
 * onCreate stores the activity as context and starts LoadAllLocations, which shows a
 * non-cancelable progress dialog and sends a GET with no parameters through JSONParser. When the
 * reply's success field is 1, it checks every entry of the products array and then starts
 * UiDashboard; any other value starts UiRegister. onPostExecute dismisses the dialog whatever the
 * outcome.
 */
package com.drararen.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.drararen.android.activity.UiDashboard;
import com.drararen.android.activity.UiRegister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Try extends Fragment {

    private ProgressDialog pDialog;

    JSONParser jParser = new JSONParser();

    ArrayList<HashMap<String, String>> productsList;

    private static String url_all_products = "http://server.example/projects/phoondiapp/login.php";

    private static final String TAG_SUCCESS = "success";
    private static final String TAG_PRODUCTS = "products";
    private static final String TAG_PID = "pid";
    private static final String TAG_NAME = "username";

    JSONArray products = null;


    public Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        productsList = new ArrayList<HashMap<String, String>>();
        // Captured here because getApplicationContext and the progress dialog both read it later;
        // it must be set before the task starts.
        context = getActivity();


        new LoadAllLocations().execute();
    }


    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    class LoadAllLocations extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Loggin In... Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... args) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);
            Log.d("All Products: ", json.toString());
            try {
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    products = json.getJSONArray(TAG_PRODUCTS);
                    // getString throws JSONException for a missing key, so one incomplete entry
                    // ends the loop and jumps to the catch, and neither screen is started.
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject c = products.getJSONObject(i);

                        // Values are read only to make sure the entry is complete
                        c.getString(TAG_PID);
                        c.getString(TAG_NAME);
                        c.getString("password");



                    }
                    // The contacts are a page of the dashboard, which is opened once
                    Intent ii = new Intent(getApplicationContext(), UiDashboard.class);
                    startActivity(ii);
                } else {
                    Intent i = new Intent(getApplicationContext(), UiRegister.class);
                    startActivity(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }


        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
        }

    }

}
