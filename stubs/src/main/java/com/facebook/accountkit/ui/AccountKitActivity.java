// Stand-in for Facebook Account Kit's login screen (no servers behind it).
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A plain form: a phone number, "Continue" and "Cancel". "Continue" answers RESULT_OK with the
 * number (trimmed), an account id (a number from the phone number) and a token; "Cancel" answers
 * RESULT_CANCELED, marked cancelled. AccountKit.loginResultWithIntent reads the answer.
 */
public class AccountKitActivity extends Activity
{
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_CANCELLED = "cancelled";
    public static final String EXTRA_ERROR = "error";

    public enum ResponseType
    {
        TOKEN,
        CODE
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText phone = new EditText(this);
        phone.setHint("Phone number");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phone);

        Button proceed = new Button(this);
        proceed.setText("Continue");
        proceed.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                String number = phone.getText().toString().trim();
                // Any text gives RESULT_OK: the account id is the string's hash masked to be
                // non-negative and the token is built from it, whereas Account Kit first confirms
                // the number with an SMS code and gets both from its servers.
                String accountId = Integer.toString(number.hashCode() & Integer.MAX_VALUE);
                Intent data = new Intent();
                data.putExtra(EXTRA_PHONE_NUMBER, number);
                data.putExtra(EXTRA_ACCOUNT_ID, accountId);
                data.putExtra(EXTRA_ACCESS_TOKEN, "token-" + accountId);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(proceed);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Intent data = new Intent();
                data.putExtra(EXTRA_CANCELLED, true);
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }
}
