/*
 * An activity that checks a pasted stamp. parseInput splits "[STAMPIT!] … [#] id [/#]" text into
 * the stamped text and a short id, and Verify starts VerifyTask to fetch the matching message and
 * its author from the configured server. parseResponse then copies the signature, date and author
 * fields into the activity, and showResult checks the signature with SignatureManager and reports
 * the outcome in the shared CustomDialog. The parsed and fetched values are activity fields shared
 * with the task, and clearFields resets the fetched ones before each run, so a failed parse leaves
 * them null.
 */
package com.renbevia.stampit;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renbevia.stampit.common.CustomDialog;
import com.renbevia.stampit.common.SignatureManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class Verify extends AppCompatActivity {

    EditText editText;
    CustomDialog dialog;
    FragmentManager fragmentManager;
    ClipboardManager clipboard;
    SignatureManager signatureManager;

    String authorName, authorEmail, signature, date, publicKey;
    /**
     * Set by parseInput: stampText is the text whose signature is checked, and shortId selects the
     * message on the server.
     */
    String stampText, shortId;

    /**
     * Read once at creation and sent as the x-access-token header on every fetch; it is null when
     * no token is stored.
     */
    String token;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editText = findViewById(R.id.inputVerify);
        // Removes any compound drawables from the input, so no clear icon is drawn, yet the touch
        // listener still clears on a lift within the right padding.
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        fragmentManager = getSupportFragmentManager();
        dialog = new CustomDialog();
        // One dialog instance is reused for every error and result message, and it gets the
        // clipboard for its copy button.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        dialog.setClipboard(clipboard);

        signatureManager = new SignatureManager();

        this.editText.addTextChangedListener(new VerifyTextWatcher(this));
        this.editText.setOnTouchListener(new VerifyTouchListener(this));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        token = prefs.getString("token", null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Paste, submit and clear reuse the view handlers with a null view, which none of them
        // read; any other item, including the home arrow, goes to the superclass.
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.menu_paste) {
            PasteInput(null);
            handled = true;
        } else if (id == R.id.menu_submit) {
            Verify(null);
            handled = true;
        } else if (id == R.id.menu_clear) {
            ClearInput(null);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    public void PasteInput(View view) {
        if (this.editText != null && this.clipboard != null) {
            // Only the first clip item is used, and coerceToText turns non-text items such as URIs
            // into text.
            if (this.clipboard.hasPrimaryClip()) {
                ClipData.Item item = this.clipboard.getPrimaryClip().getItemAt(0);
                String pastedText = item.coerceToText(this).toString();
                this.editText.setText(pastedText);
                this.editText.setSelection(this.editText.length());
            } else {
                Toast.makeText(this, "Empty", Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void ClearInput(View view) {
        if (this.editText != null) {
            this.editText.setText("");
        }
    }


    // Extracts the stamped text and the short id from "[STAMPIT!] text [#] id [/#]"
    private boolean parseInput(String data) {
        boolean result = false;

        // All three markers must be present and in order, judged by their first occurrences. For
        // example, "[STAMPIT!] hello [#] a1b2 [/#]" gives stampText "hello" and shortId "a1b2",
        // while "[#] x [/#] [STAMPIT!]" fails the order check and returns false.
        if (data != null && !data.isEmpty() &&
                data.indexOf("[STAMPIT!]") != -1 &&
                data.indexOf("[/#]") != -1 &&
                data.indexOf("[#]") != -1) {
            if (data.indexOf("[STAMPIT!]") < data.indexOf("[#]") &&
                    data.indexOf("[#]") < data.indexOf("[/#]")) {
                // Text before [STAMPIT!] and after [/#] is ignored, and the spaces around both
                // parts are trimmed.
                stampText = data.substring(data.indexOf("[STAMPIT!]")+"[STAMPIT!]".length(), data.indexOf("[#]"));
                stampText = stampText.trim();
                shortId = data.substring(data.indexOf("[#]") + "[#]".length(),
                        data.indexOf("[/#]"));
                shortId = shortId.trim();
                // On failure the earlier stampText and shortId are kept, but Verify then shows an
                // error and starts no task.
                result = true;
            }
        }
        return result;
    }


    public void Verify(View view) {
        // Fetched fields are cleared first, so the result dialog never shows values from an
        // earlier check.
        clearFields();
        if (this.editText.getText().length() > 0) {
            if (parseInput(this.editText.getText().toString())) {
                String server = PreferenceManager.getDefaultSharedPreferences(this).getString("server", "https://api.example");
                // The short id is inserted as parsed, and the reply must contain an author object,
                // which parseResponse reads.
                new VerifyTask().execute(server + "/api/message/?populate=author&shortid="+shortId);
            } else {
                this.dialog.setTitle("Error");
                this.dialog.setSingleButton(true);
                this.dialog.setContent("Invalid input");
                this.dialog.show(this.fragmentManager, "");
            }
        } else {
            this.dialog.setTitle("Error");
            this.dialog.setSingleButton(true);
            this.dialog.setContent("Input cannot be empty.");
            this.dialog.show(this.fragmentManager, "");
        }
    }

    private void clearFields() {
        signature = null;
        date = null;
        publicKey = null;
        authorName = null;
        authorEmail = null;
    }


    /**
     * Runs the GET off the main thread with a progress dialog shown for the whole run. The body is
     * held in response between doInBackground and onPostExecute, which AsyncTask runs on the main
     * thread.
     */
    class VerifyTask extends AsyncTask<String, Integer, Boolean> {

        ProgressDialog progressDialog;
        String response;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Verify.this);
            progressDialog.setMessage("Verifying...");
            progressDialog.show();
        }


        @Override
        protected Boolean doInBackground(String... params) {
            return fetchInBackground(params);
        }


        /**
         * Success means a non-empty body, and any IOException gives false. That covers timeouts
         * and the HTTP error statuses that HttpURLConnection reports when getInputStream is
         * called.
         */
        protected Boolean fetchInBackground(String... params) {
            boolean successful = false;
            try {
                response = readUrl(params[0]);
                successful = (response != null && !response.isEmpty());
            } catch (IOException e) {
                if (progressDialog != null) progressDialog.dismiss();
                successful = false;
            }
            return  successful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }


        /**
         * On success the body is parsed and the result dialog is shown even if parsing failed, in
         * which case showResult finds no public key and reports "Invalid Signature". On failure
         * the progress dialog closes and a network toast appears.
         */
        protected void handleResult(final Boolean result) {
            super.onPostExecute(result);
            if (result) {
                parseResponse(response);
                showResult();
            } else {
                if (progressDialog != null) progressDialog.dismiss();
                Toast.makeText(getBaseContext(), "Network error !", Toast.LENGTH_SHORT).show();
            }
        }


        /**
         * Each line is appended with a trailing newline, so a one-line body "{}" becomes "{}\n".
         * An empty body returns an empty string, which fetchInBackground counts as a failure.
         * Connecting and reading each time out after 10 seconds, and the reader is closed even
         * when reading throws.
         */
        private String readUrl(String address) throws IOException {

            StringBuilder result = new StringBuilder();
            BufferedReader reader = null;
            try {
                URL url = new URL(address);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(10000);
                con.setConnectTimeout(10000);
                con.setRequestMethod("GET");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("x-access-token", token);
                con.connect();

                reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            return result.toString();
        }


        /**
         * Expects signature and date at the top level, and publicKey, firstName, lastName and
         * email inside author, with the names joined by one space ("first" and "last" give "first
         * last"). A missing key raises JSONException and shows a toast with its message. Fields
         * assigned after the failing one stay null.
         */
        private boolean parseResponse(String response) {
            boolean result = false;

            if(response != null && !response.equals("")) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject author = object.getJSONObject("author");

                    signature = object.getString("signature");
                    date = object.getString("date");

                    publicKey = author.getString("publicKey");
                    authorName = author.getString("firstName") + " "+author.getString("lastName");
                    authorEmail = author.getString("email");
                    result = true;
                } catch (JSONException e) {
                    Toast.makeText(getBaseContext(), "Invalid Server Response : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            return result;
        }


        /**
         * Verification runs only with a non-empty publicKey. verifyCompleted turns true only when
         * verify returns without throwing; an exception's message becomes the text of the "Error"
         * dialog.
         */
        private void showResult() {
            String resultText = "";
            boolean isVerified = false;
            boolean verifyCompleted = false;

            // A missing or empty key, as after a failed parse, skips verification and shows
            // "Invalid Signature" in the Error dialog.
            if (publicKey != null && !publicKey.equals("")) {
                try {
                    // A non-empty publicKey makes SignatureManager check against the author's key
                    // instead of the device's own certificate.
                    isVerified = signatureManager.verify(stampText, signature, publicKey);
                    verifyCompleted = true;
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                    resultText = e.getMessage();
                } catch (UnrecoverableEntryException e) {
                    e.printStackTrace();
                    resultText = e.getMessage();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    resultText = e.getMessage();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    resultText = e.getMessage();
                } catch (SignatureException e) {
                    e.printStackTrace();
                    resultText = e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    resultText = e.getMessage();
                } catch (CertificateException e) {
                    e.printStackTrace();
                    resultText = e.getMessage();
                }
            } else {
                resultText = "Invalid Signature";
            }

            // There are three outcomes: a verified signature shows the formatted author block, a
            // false verify says the text was modified, and a thrown exception or missing key keeps
            // resultText as the Error message.
            if (verifyCompleted) {
                if (isVerified) {
                    dialog.setTitle("Verified!");
                    // Every value is HTML-escaped before Html.fromHtml renders the markup; e.g.
                    // "a<b" is embedded as "a&lt;b" and displays as "a<b".
                    resultText = "<blockquote>&nbsp;<br/>"+TextUtils.htmlEncode(stampText)+"<br />&nbsp;</blockquote>Originally created by:<br /><b>"+ TextUtils.htmlEncode(authorName) +"</b><br />(<a href='mailto:"+TextUtils.htmlEncode(authorEmail)+"'>"+TextUtils.htmlEncode(authorEmail)+"</a>)";
                    dialog.setSingleButton(true);
                } else {
                    dialog.setTitle("Unverified");
                    dialog.setSingleButton(true);
                    resultText = "Text was already modified!";
                }
            } else {
                dialog.setTitle("Error");
                dialog.setSingleButton(true);
            }

            // Only the verified text is HTML and goes through Html.fromHtml; other messages are
            // plain, so markup-like characters in them show literally.
            if (isVerified) dialog.setSpannedContent(Html.fromHtml(resultText)); else dialog.setContent(resultText);
            // The progress dialog stays up until the result is ready and closes just before the
            // result dialog appears.
            if (progressDialog != null) progressDialog.dismiss();
            dialog.show(fragmentManager, "");
        }

    }
}
