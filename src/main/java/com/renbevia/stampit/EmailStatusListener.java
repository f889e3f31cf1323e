/*
 * Click handler for the intro email form: once the form accepts the email, it runs the form's
 * StatusTask on the configured server, or the default one, plus "/security/status/" and the typed
 * email.
 */
package com.renbevia.stampit;

import android.preference.PreferenceManager;
import android.view.View;

class EmailStatusListener implements View.OnClickListener {

    final IntroEmailForm form;


    EmailStatusListener(IntroEmailForm form) {
        this.form = form;
    }


    @Override
    public void onClick(View view) {
        if(form.isEmailValid()) {
            String server = PreferenceManager.getDefaultSharedPreferences(form.getContext()).getString("server", "https://api.example");
            form.new StatusTask().execute(server + "/security/status/" + form.emailInput.getText());
        }
    }
}
