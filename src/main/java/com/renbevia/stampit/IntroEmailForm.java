/*
 * Email step of onboarding. The slide inflates its layout, keeps the email field for isEmailValid
 * and StatusTask, and hands the submit button to an EmailStatusListener. StatusTask reads the
 * email on the UI thread, fetches a JSON reply off it, and on success writes the email and token
 * into slide 3 of the parent Intro, locks paging and moves the pager to that slide. On failure it
 * only toasts, so the user stays on this slide. The parent must be an Intro with the profile slide
 * at index 3, or the casts fail.
 */
package com.renbevia.stampit;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intro slide that asks the server for an access token for the typed email. The email and token
 * go to the profile slide, which then registers with them.
 */
public class IntroEmailForm extends Fragment {

    EditText emailInput;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_email, container, false);
        emailInput = view.findViewById(R.id.slide_input_email);
        view.findViewById(R.id.submitEmail).setOnClickListener(new EmailStatusListener(this));
        return view;
    }

    /**
     * Same rule as the profile slide's email check: text on both sides of an "@".
     */
    final boolean isEmailValid(){
        String email = emailInput.getText().toString();
        // An empty string fails before the regex runs; "ada.example.org" fails for lack of an "@".
        // Pattern.matches must match the whole string, and because .+ is greedy, "a@b@c" passes.
        if (email.length() == 0 || !(Pattern.matches("^(.+)@(.+)$", email))) {
            // The onboarding test matches this exact toast text.
            Toast.makeText(getContext(), "Email is not valid", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * GETs params[0]; the result is the reply's token, or null on a network or JSON failure, and
     * errorMessage then holds the text to show.
     */
    class StatusTask extends AsyncTask<String, Integer, String> {

        /**
         * Read once in onPreExecute, before the request starts, so the email handed to the profile
         * slide is the one typed at submit time, even if the field changes while the task runs.
         */
        String email;
        /**
         * Set on the background thread only when a catch runs; onPostExecute reads it after
         * doInBackground has finished.
         */
        String errorMessage = null;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            email = emailInput.getText().toString();
            progressDialog = new ProgressDialog(IntroEmailForm.this.getContext());
            progressDialog.setMessage("Checking your email...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String[] params) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
                // Ten seconds each for connecting and for reading. A timeout is an IOException
                // subclass, so it ends in the network message.
                con.setReadTimeout(10000 /* milliseconds */);
                con.setConnectTimeout(10000 /* milliseconds */);
                con.setRequestMethod("GET");
                // HttpURLConnection.getInputStream throws IOException for status 400 and above, so
                // a refused request lands in the network branch, not in JSON parsing.
                reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                // getString throws JSONException when "token" is absent, which gives the
                // invalid-response message. For example, {"email":"a@b","token":"x"} returns "x".
                return new JSONObject(sb.toString()).getString("token");
            } catch (IOException e) {
                errorMessage = "Network error!";
            } catch (JSONException e) {
                errorMessage = "Invalid Server Response";
            } finally {
                try {
                    // reader is still null if the connection failed before the stream opened.
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after one of the two catches, so a null result always comes with
            // errorMessage set.
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            // Dismissed before either outcome so the dialog does not stay over the toast or the
            // next page.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (token == null) {
                Toast.makeText(IntroEmailForm.this.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            Intro parent = (Intro) IntroEmailForm.this.getActivity();
            // Index 3 follows the slide order in Intro.onCreate; the profile slide receives the
            // email and token before it is shown.
            IntroFormSlide slide = (IntroFormSlide) parent.getSlides().get(3);
            slide.setEmail(email);
            slide.setAccessToken(token);
            // Swiping is switched off from here on. The move to page 3 is made in code, and the
            // tests show it still takes effect with paging off.
            parent.setPagingEnabled(false);
            parent.getPager().setCurrentItem(3);
        }
    }
}
