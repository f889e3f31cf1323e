/*
 * Registers the user's profile with a server from one slide of the intro flow and keeps the intro
 * from moving on until that succeeds. The submit button's listener is built with this fragment.
 * RegisterTask shows a progress dialog, then creates a key pair and posts the typed names,
 * occupation, email, device id and public key as JSON in the background. Back on the main thread
 * it stores the reply's fields in the default preferences, sets profileSaved and moves the pager.
 * email and accessToken come only from their setters, so they must be set before the task runs.
 */
package com.renbevia.stampit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.renbevia.stampit.common.SignatureManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroFormSlide extends Fragment implements ISlidePolicy {

    /**
     * Set only by RegisterTask.showResult: true after a reply was fully stored, false after a
     * failed request; isPolicyRespected reports it, so the user cannot page past this slide until
     * registration succeeds.
     */
    boolean profileSaved;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps profileSaved, email and accessToken across configuration
        // changes such as rotation, instead of losing them with a fresh fragment.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_input, container, false);
        firstNameInput = view.findViewById(R.id.slide_input_firstname);
        lastNameInput = view.findViewById(R.id.slide_input_lastname);
        occupationInput = view.findViewById(R.id.slide_input_occupation);
        view.findViewById(R.id.submitProfile).setOnClickListener(new SlideTokenListener(this));
        // Read again each time the view is created; it is saved to the "Stamp" preferences and
        // sent as deviceID in the registration JSON.
        deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return view;
    }
    /**
     * Sent as the x-access-token request header; it stays "" unless setAccessToken is called
     * before the task runs.
     */
    String accessToken = "";
    /**
     * Not typed on this slide but given through setEmail, yet it is validated, stored and posted
     * like the typed fields.
     */
    String email;
    String deviceId;

    EditText lastNameInput;
    EditText firstNameInput;
    EditText occupationInput;

    @Override
    public boolean isPolicyRespected() {
        // AppIntro asks this before letting the user leave the slide; false blocks the move and
        // leads to onUserIllegallyRequestedNextPage.
        return profileSaved;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(getContext(), "Profile is not yet registered", Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers off the main thread, with params[0] as the endpoint URL. The result is the
     * response body, or "" on a key, network or JSON failure, and errorMessage then holds the text
     * to show.
     */
    class RegisterTask extends AsyncTask<String, Integer, Object> {

        /**
         * Filled by registerProfile before postProfile runs, since the request JSON includes it.
         */
        String publicKey = null;
        String response = null;
        /**
         * Read only when the task returns "", as the toast text in showResult.
         */
        String errorMessage = null;
        ProgressDialog progressDialog;
        boolean failed = false;

        @Override
        protected Object doInBackground(String[] params) {
            return registerProfile(params);
        }

        @Override
        protected void onPostExecute(Object r) {
            showResult((String) r);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(IntroFormSlide.this.getContext());
            progressDialog.setMessage("Creating your profile...");
            progressDialog.show();
        }

        /**
         * The key pair is created first so publicKey is set before postProfile builds the JSON.
         * A key creation error is printed and ends the task before the request, as a failure.
         */
        protected String registerProfile(String... params){

            SignatureManager signer = new SignatureManager();

            try {
                publicKey = signer.createKeyPair(IntroFormSlide.this.getContext());
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }

            // email and deviceID go to the private "Stamp" preferences before the key check, so
            // they are kept even when key creation or the request fails.
            SharedPreferences prefs = IntroFormSlide.this.getContext().getSharedPreferences("Stamp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("email", email);
            editor.putString("deviceID", deviceId);
            editor.commit();

            // Each caught key error leaves publicKey null, so this check turns any of them into
            // the "Key creation failed!" result without contacting the server.
            if (publicKey == null) {
                errorMessage = "Key creation failed!";
                return "";
            }

            try {
                // HttpURLConnection.getInputStream throws an IOException for status codes of 400
                // and above, so a rejected request also ends up as "Network error!".
                response = postProfile(params[0]);
                failed = false;
            } catch (IOException e) {
                errorMessage = "Network error!";
                failed = true;
            }catch (JSONException e) {
                errorMessage = "Data Invalid!";
                failed = true;
            }

            // "" is the failure marker showResult tests for; a successful result is the server's
            // text, ending with the newline postProfile appends.
            return failed? "" : response;
        }

        /**
         * Requires "success": true, then copies _id, firstName, lastName, email, occupation,
         * publicKey, token, premiumUser and isPublic into the default preferences under _id,
         * fname, lname, email, occupation, pkey, token, premiumUser and ispub. Each value is
         * committed on its own, so a failed commit stops the chain with a toast and leaves the
         * earlier keys stored; the result is true only if all nine commits succeed. A body that is
         * not JSON or lacks any of these keys lands in the catch and returns false.
         */
        private boolean parseResponse(String response){
            boolean successful = false;
            try {
                JSONObject object = new JSONObject(response);
                if(object.has("success")) {
                    if(object.getBoolean("success")) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IntroFormSlide.this.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("_id", object.getString("_id"));
                        if(!editor.commit()){
                            Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                        } else {
                            editor.putString("fname", object.getString("firstName"));
                            if(!editor.commit()){
                                Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                            } else {
                                editor.putString("lname", object.getString("lastName"));
                                if(!editor.commit()){
                                    Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                                } else {
                                    editor.putString("email", object.getString("email"));
                                    if(!editor.commit()){
                                        Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                                    } else {
                                        editor.putString("occupation", object.getString("occupation"));
                                        if(!editor.commit()){
                                            Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                                        } else {
                                            editor.putString("pkey", object.getString("publicKey"));
                                            if(!editor.commit()){
                                                Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                                            } else {
                                                editor.putString("token", object.getString("token"));
                                                if(!editor.commit()){
                                                    Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    editor.putBoolean("premiumUser", object.getBoolean("premiumUser"));
                                                    if(!editor.commit()){
                                                        Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        editor.putBoolean("ispub", object.getBoolean("isPublic"));
                                                        if(!editor.commit()){
                                                            Toast.makeText(IntroFormSlide.this.getContext(), "Failed to save response ", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            successful = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // "success" is present but false.
                        Toast.makeText(IntroFormSlide.this.getContext(), "Registration Timeout", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // The reply has no "success" field at all.
                    Toast.makeText(IntroFormSlide.this.getContext(), "Cannot Save Response", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(IntroFormSlide.this.getContext(), "Invalid Server Response" , Toast.LENGTH_SHORT).show();
                Log.d("Stamp", e.getMessage());
            }
            return successful;
        }

        /**
         * Runs on the main thread through onPostExecute. A non-empty result that parses fully
         * marks the profile saved and moves the pager to item 4; one that fails parsing moves it
         * to item 2, after parseResponse has shown its own toast. An empty result keeps the user
         * on this slide and shows errorMessage.
         */
        protected void showResult(String response){
            super.onPostExecute(response);
            if(response != ""){

                boolean success = parseResponse(response);
                if(success) {

                    Toast.makeText(IntroFormSlide.this.getContext(), "All done!", Toast.LENGTH_SHORT).show();

                    profileSaved = true;

                    Intro parent = (Intro) IntroFormSlide.this.getActivity();
                    // Paging is re-enabled on both parsed outcomes before the pager is moved.
                    parent.setPagingEnabled(true);
                    parent.getPager().setCurrentItem(4);
                }
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
                if(!success){
                    Intro parent = (Intro) IntroFormSlide.this.getActivity();
                    parent.setPagingEnabled(true);
                    parent.getPager().setCurrentItem(2);
                }
            }else{

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                profileSaved = false;

                Toast.makeText(IntroFormSlide.this.getContext(), errorMessage , Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Builds the profile JSON, posts it with 10-second connect and read timeouts, and returns
         * the body with "\n" after every line; for example the one-line body {"success":true}
         * comes back as that text plus "\n", which JSONObject still parses. Exceptions reach
         * registerProfile after the finally block closes the reader and then the writer.
         */
        private String postProfile(String address) throws IOException, JSONException {

            BufferedReader reader = null;
            BufferedWriter writer = null;

            StringBuilder sb = new StringBuilder();

            try {

                JSONObject json = new JSONObject();
                json.put("firstName",firstNameInput.getText());
                json.put("lastName", lastNameInput.getText());
                json.put("email",email);
                json.put("occupation",occupationInput.getText());
                // isPublic is always sent as true; the stored ispub flag is taken from the reply
                // instead.
                json.put("isPublic",true);
                json.put("publicKey",publicKey);
                json.put("deviceID",deviceId);

                URL url = new URL(address);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(10000 /* milliseconds */);
                con.setConnectTimeout(10000 /* milliseconds */);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("x-access-token", accessToken);
                con.connect();
                OutputStream os = con.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.write(json.toString());
                writer.flush();

                //Get the server response

                InputStream inputStream = con.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line = null;
                // Read Server Response
                while((line = reader.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line).append("\n");
                }

            } finally {
                if(reader != null) reader.close();
                if(writer != null) writer.close();
            }
            return sb.toString();
        }
    }

    /**
     * Checks first name, last name, email and occupation in that order and stops at the first
     * failure with a toast. The text fields need at least 3 characters, since a length of 2 or
     * less is refused: "Al" fails and "Ali" passes. A field whose view is null is skipped. Email
     * is checked only once it has been set and needs at least one character before and after an
     * "@", as in "a@b".
     */
    final boolean validateInput(){
        if(firstNameInput != null) {
            if (firstNameInput.getText().length() <= 2) {
                Toast.makeText(getContext(), "First Name minimal 3 characters", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if(lastNameInput != null) {
            if (lastNameInput.getText().length() <= 2) {
                Toast.makeText(getContext(), "Lastname minimal 3 characters", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if(email !=null) {
            if (email.length() == 0 || !(Pattern.matches("^(.+)@(.+)$", email))) {
                Toast.makeText(getContext(), "Email is not valid", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if(occupationInput != null) {
            if (occupationInput.getText().length() <= 2) {
                Toast.makeText(getContext(), "Occupation minimal 3 characters", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    public void setAccessToken(String r){
        accessToken = r;
    }

    public void setEmail(String r){
        email = r;
    }
}
