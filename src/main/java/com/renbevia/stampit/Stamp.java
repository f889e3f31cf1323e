/*
 * Lets the user type or paste text, sign it with the stored profile key, register the signature
 * with the server, and then shows the result as stamp text. onCreate reads _id, email and token
 * from the default preferences once. Stampit checks the input and the id, then runs SignTask,
 * which signs through SignatureManager, posts the signature and author id to server +
 * "/api/message" and reads back a "shortid". One CustomDialog instance, kept in dialog, shows
 * every error and the final stamp.
 */
package com.renbevia.stampit;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renbevia.stampit.common.CustomDialog;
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
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public class Stamp extends AppCompatActivity {

    EditText inputField;

    ClipboardManager clipboard;

    FragmentManager fragmentManager;
    CustomDialog dialog;

    SignatureManager signer;

    String authorId;
    String email;
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inputField = findViewById(R.id.inputStamp);
        // Zero resource ids clear any left, top, right and bottom drawables on the input field.
        inputField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        fragmentManager = getSupportFragmentManager();
        dialog = new CustomDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        // The dialog is given the same clipboard service that PasteInput reads from.
        dialog.setClipboard(clipboard);

        signer = new SignatureManager();

        inputField.addTextChangedListener(new InputTextWatcher(this));
        inputField.setOnTouchListener(new StampTouchListener(this));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The same keys the intro registration writes on success; they are read only here, so
        // later changes show up only when the activity is created again.
        authorId = prefs.getString("_id", null);
        email = prefs.getString("email", null);
        token = prefs.getString("token", null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_paste) {
            // None of the menu handlers reads its View argument, so null is passed.
            PasteInput(null);
        }else if(id == R.id.menu_submit){
           Stampit(null);
        }else if(id == R.id.menu_clear){
            ClearInput(null);
        }else{
            return super.onOptionsItemSelected(item);
        }

        // true marks paste, submit and clear as handled; any other item goes to the superclass.
        return true;

    }

    public void PasteInput(View view){
        if(inputField != null) {
            if (clipboard != null) {
                if (clipboard.hasPrimaryClip()) {
                    // coerceToText turns the first clip item into text whatever its type; the text
                    // is appended after the existing input, and the cursor then moves to the end.
                    String clipboardText =
                            clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString();
                    inputField.append(clipboardText);
                    inputField.setSelection(inputField.length());
                }else{
                    // A null clipboard or input field does nothing; only a clipboard with no
                    // primary clip shows a toast.
                    Toast.makeText(this, "Empty", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void ClearInput(View view){
        if(inputField != null){
            inputField.setText("");
        }
    }

    public void Stampit(View view){
        // Whitespace-only input trims to empty and is refused below; the trimmed text is what gets
        // signed and later shown.
        String message = inputField.getText().toString().trim();
        if(message.length() > 0){
            if(authorId != null && !authorId.isEmpty()) {
                // params[0] is the endpoint from the "server" preference, or from the default when
                // unset; params[1] is the message.
                String server = PreferenceManager.getDefaultSharedPreferences(this).getString("server", "https://backend.example");
                new SignTask().execute(server + "/api/message", message);
            }else{
                dialog.setTitle("Error");
                dialog.setSingleButton(true);
                dialog.setContent("Cannot find Profile Signature");
                dialog.show(fragmentManager, "");
            }
        }else{
            dialog.setTitle("Error");
            dialog.setSingleButton(true);
            dialog.setContent("Input cannot be empty.");
            dialog.show(fragmentManager, "");
        }
    }

    /**
     * Signs and posts in the background and returns true only when signing produced a signature
     * and the POST completed. errorMessage and response are written in the background and read by
     * showResult on the main thread.
     */
    class SignTask extends AsyncTask<String, Integer, Boolean> {

        String signature = null;
        String response = null;
        String errorMessage = null;
        String shortId = null;
        ProgressDialog progressDialog;
        String message = null;
        boolean failed = false;

        @Override
        protected Boolean doInBackground(String[] params) {
            return sign(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Stamp.this);
            progressDialog.setMessage("Signing text, please wait...");
            progressDialog.show();
        }

        protected Boolean sign(String... params){
            message = params[1];
            try {
                // authorId is passed to SignatureManager.sign as the name of the key to sign with.
                signature = signer.sign(message, authorId);
            } catch (KeyStoreException e) {
                failed = true;
                errorMessage = e.getMessage();
            } catch (UnrecoverableEntryException e) {
                failed = true;
                errorMessage = e.getMessage();
            } catch (NoSuchAlgorithmException e) {
                failed = true;
                errorMessage = e.getMessage();
            } catch (InvalidKeyException e) {
                failed = false;
                errorMessage = e.getMessage();
            } catch (SignatureException e) {
                failed = true;
                errorMessage = e.getMessage();
            } catch (IOException e) {
                failed = true;
                errorMessage = e.getMessage();
            } catch (CertificateException e) {
                failed = true;
                errorMessage = e.getMessage();
            }
            // When sign throws, signature stays null, so this branch replaces that exception text
            // with "No signature found" and skips the network call.
            if(signature == null || signature.isEmpty()){
                failed = true;
                errorMessage = "No signature found";
            }else{
                try {
                    response = postMessage(params[0]);
                }catch (IOException e) {
                    failed = true;
                    errorMessage = "Network failure " + e.getMessage();
                    e.printStackTrace();
                }catch (JSONException e) {
                    failed = true;
                    errorMessage = "Cannot send data " + e.getMessage();
                    e.printStackTrace();
                }
            }
            // failed starts false, so the result is true only when no step set it.
            return !failed;
        }

        /**
         * Reads the "shortid" string into shortId; a body that is not JSON or lacks that key
         * returns false and sets errorMessage for the dialog.
         */
        private boolean parseShortId(String response){
            boolean found = false;
            try {
                JSONObject object = new JSONObject(response);
                shortId = object.getString("shortid");
                found = true;
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Invalid response " + e.getMessage();
            }
            return found;
        }

        protected void showResult(Boolean result){
            super.onPostExecute(result);
            if(result) {
                // A true result means postMessage returned, so response is not null here.
                boolean validResponse = parseShortId(response);
                if(validResponse) {
                    // For example, message "hello" and shortid "x7" give
                    // "[STAMPIT!]\nhello\n[#]x7[/#]": a header line, the signed text, then the id
                    // tag.
                    String stampText = "[STAMPIT!]\n" + message + "\n[#]" + shortId + "[/#]";
                    dialog.setTitle("Success");
                    dialog.setSingleButton(false);
                    dialog.setContent(stampText);
                }else {
                    dialog.setTitle("Error");
                    dialog.setSingleButton(true);
                    dialog.setContent(errorMessage);
                }
            }else{
                dialog.setTitle("Error");
                dialog.setSingleButton(true);
                dialog.setContent(errorMessage);
            }
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            // The progress dialog is closed on every path before the result dialog opens.
            dialog.show(fragmentManager,"");
        }

        /**
         * Sends only the signature and author id, not the message text, with the stored token in
         * x-access-token and 10-second timeouts, and returns the body with "\n" after each line.
         * Status codes of 400 and above make getInputStream throw an IOException, which sign
         * reports as a network failure.
         */
        private String postMessage(String address) throws IOException, JSONException {

            BufferedReader reader = null;
            BufferedWriter writer = null;

            StringBuilder sb = new StringBuilder();

            try {

                JSONObject json = new JSONObject();
                json.put("signature",signature);
                json.put("author",authorId);

                URL url = new URL(address);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(10000 /* milliseconds */);
                con.setConnectTimeout(10000 /* milliseconds */);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("x-access-token", token);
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

}
