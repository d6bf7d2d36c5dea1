// Stand-in for the Facebook SDK's login screen (no servers behind it).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A plain form: name, email, "Log in" and "Cancel". "Log in" answers RESULT_OK with the extras
 * name and email as typed (trimmed); "Cancel" answers RESULT_CANCELED.
 */
public class FacebookActivity extends Activity
{
    /** The request code LoginManager starts this activity with. */
    public static final int REQUEST_CODE = 64206;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The SDK's screen signs in with Facebook; this form accepts any name and email, with no
        // password.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText name = new EditText(this);
        name.setHint("Name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(name);

        final EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Intent data = new Intent();
                data.putExtra("name", name.getText().toString().trim());
                data.putExtra("email", email.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(login);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }
}
