/*
 * Runs the sign-in screen: a swipeable boarding tour, a permission prompt, and login through
 * Facebook or Account Kit phone verification, with registration used when the backend does not
 * accept the login. Each sign-in builds a parameter Bundle kept in pendingBundle, and each backend
 * task is started by name through the BackgroundWorker, which calls onBackgroundTask to run the
 * matching LoginBackend call and then hands its Result to onBackgroundResult. A login with no
 * success and no ban falls back to registerAccount, and a successful login or registration ends in
 * checkMember, which checks the stored member row before opening ProfileActivity. Invitation codes
 * arrive from a local broadcast or the invite dialog, are checked, and are added to a later
 * registration. Once permissions are settled the tour advances itself through a Handler, and stops
 * when the user swipes.
 */
package torvito.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import torvito.adapter.BoardingAdapter;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.MemberTable;
import torvito.fragment.BoardingFragment;
import torvito.fragment.WelcomeFragment;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.orm.query.Select;
import com.orm.query.Condition;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.moo.bucks.R;
import com.viewpagerindicator.CirclePageIndicator;

public class LoginActivity extends FragmentActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, Facebook.Listener,
        BackgroundWorker.Callbacks, WelcomeFragment.Listener
{
    /**
     * Requested and checked as one set, so lacking any single one of these is enough for
     * checkPermissions and requestPermissions to ask again.
     */
    private final static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    private SharedPreferences prefs;
    private BroadcastReceiver referralReceiver;
    private ProgressDialog progressDialog;
    /**
     * Set once the tour page at index 3 is selected; used only to log a tutorial-completion event
     * after a successful registration.
     */
    private boolean tutorialCompleted;
    /**
     * Read once in onCreate; when true, onResume sends the user straight to ProfileActivity.
     */
    private boolean hasProfile = false;
    /**
     * Filled by the referral broadcast or the invite dialog and cleared when the invite check
     * reports failure; copied into pendingBundle and preferences just before registration.
     */
    private String invitationCode;
    private LoginBackend loginBackend;
    /**
     * Parameters of the latest Facebook or Account Kit sign-in, reused for the register task and
     * the email dialog; while it is null those paths do nothing.
     */
    private Bundle pendingBundle;
    private BackgroundWorker worker;
    private Button redirectButton;

    // Boarding Tour
    private boolean firstTime;
    private BoardingAdapter boardingAdapter;
    private ViewPager viewPager;
    private FragmentManager fragmentManager;
    private AlertDialog permissionDialog;
    private Handler handler;
    /**
     * Last scroll state seen, kept so onPageScrollStateChanged can spot a drag that turns into a
     * settle.
     */
    private int scrollState;
    /**
     * Next page index the auto swipe shows; starts at 1 because onCreate opens the pager on page
     * 1.
     */
    private int visiblePage = 1;
    private View container;

    /**
     * Reschedules itself every 5 seconds and moves one page per run until visiblePage passes the
     * last index. With 5 pages: the first run selects page 1 (already shown) and sets visiblePage
     * to 2, later runs show 2, 3 and 4, and at 5 the test fails and nothing more is posted.
     */
    Runnable autoSwipeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (visiblePage <= (boardingAdapter.getCount() - 1))
            {
                Logger.debug("mViewPagerVisibleScroll:" + visiblePage);
                viewPager.setCurrentItem(visiblePage, true);
                handler.postDelayed(this, 5000);
                visiblePage++;
            }
        }
    };

    /**
     * Does nothing until a sign-in has filled pendingBundle. An email in the facebook.com domain
     * sends the user to the email dialog, whose confirm button then runs the register task; any
     * other email, or none, registers at once.
     */
    public void registerAccount()
    {
        if (pendingBundle != null)
        {
            String[] emailParts = null;
            String email = pendingBundle.getString("email");
            if (email != null)
            {
                emailParts = email.split("@");
            }
            if (emailParts != null && emailParts.length > 1 && emailParts[1].equalsIgnoreCase("facebook.com"))
            {
                showEmailDialog("login_backend.register");
            }
            else
            {
                if (invitationCode != null && !invitationCode.isEmpty())
                {
                    // Added to the request and also saved to preferences, so the code used for
                    // this registration stays stored.
                    pendingBundle.putString("invitation_code", invitationCode);
                    prefs.edit().putString("pref_invitation_code", invitationCode).apply();
                }
                worker.execute("login_backend.register", pendingBundle, this);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boarding);

        // The user agent of a throwaway WebView is stored in the shared Http.userAgent field, so
        // it reflects the device's web engine.
        Http.userAgent = new WebView(this).getSettings().getUserAgentString();

        container = findViewById(R.id.container);

        // setStatusBarColor exists only from Lollipop, and the colour shows only with translucent
        // status cleared and system bar backgrounds drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.red));
        }
        setContentView(R.layout.activity_boarding);

        redirectButton = (Button) findViewById(R.id.redirect_login_button);

        viewPager = (ViewPager) findViewById(R.id.onboarding_view_pager);

        // Keeps up to four pages on each side of the current one alive, so the fragments found by
        // tag in onBackgroundResult still exist while another page is shown.
        viewPager.setOffscreenPageLimit(4);
        fragmentManager = getSupportFragmentManager();

        boardingAdapter = new BoardingAdapter(fragmentManager);
        viewPager.setAdapter(boardingAdapter);
        viewPager.addOnPageChangeListener(this);

        // Starts on page 1; page 0 is where a valid invitation's referral is shown in
        // onBackgroundResult.
        viewPager.setCurrentItem(1);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        if (circlePageIndicator != null)
        {
            circlePageIndicator.setViewPager(viewPager);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flag defaults to true and is cleared right away on first launch, so later
        // launches jump to page 4. The field itself stays true for this session, which lets auto
        // swipe and the pre-Marshmallow permission dialog run on the first launch only.
        firstTime = prefs.getBoolean("login.first", true);
        Logger.debug("mIsFirstTime:" + firstTime);
        if (!firstTime)
        {
            viewPager.setCurrentItem(4);
        }
        else
        {
            prefs.edit().putBoolean("login.first", false).apply();
        }

        hasProfile = ProfileBackend.isProfileStored();

        worker = new BackgroundWorker(this);
        // A LoginBackend retained earlier under this key is reused; only when none is found is a
        // new one made and retained.
        loginBackend = (LoginBackend)worker.getRetained("login_backend");
        if (loginBackend == null)
        {
            loginBackend = new LoginBackend();
            worker.retain("login_backend", loginBackend);
        }

        referralReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The code comes from the "ivc" extra. A non-empty code is checked through the
                // worker with the spinner shown, and the outcome arrives in the check_invite
                // branch of onBackgroundResult.
                invitationCode = intent.getStringExtra("ivc");
                if (!invitationCode.isEmpty())
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("invitation_code", invitationCode);
                    worker.execute("profile_backend.check_invite", bundle, LoginActivity.this);
                    showProgress();
                }
            }
        };
        // Listens only on the local broadcast manager for this action; onDestroy unregisters the
        // same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(referralReceiver, new IntentFilter("login.referral.received"));
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permissions parameter shadows the field, so the checks below look at the array that
        // came back with this result.
        switch (requestCode)
        {
            case 1000:
            {
                // Request 1000 comes from requestPermissions. When the set is granted, calling it
                // again starts the auto swipe; otherwise a dialog that cannot be cancelled asks
                // again from its OK button, so the user is asked until all are granted.
                if (grantResults.length > 0 && Utils.hasPermissions(permissions))
                {
                    requestPermissions();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
                    builder.setTitle(R.string.location_permission_dialog_title);
                    builder.setMessage(R.string.location_permission_dialog_message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    requestPermissions();
                                }
                            });
                    builder.show();
                }
                break;
            }
            case 1003:
                // Only the first entry of request 1003 is tested; when granted, the phone-number
                // login is started at once.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    onMobileNumberClick();
                }
                break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start, so on Marshmallow and later a permission withdrawn in settings
        // brings the dialog back.
        checkPermissions();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Analytics.getEventsLogger().logEvent("fb_mobile_activate_app");

        Intent intent = getIntent();
        if (intent != null)
        {
            // An Update launch requested through the intent takes priority; the extra is removed
            // so a later resume does not launch it again, and the early return skips the profile
            // redirect.
            String hydraUrl = intent.getStringExtra("from_hydra");
            if (hydraUrl != null)
            {
                Update.launch(this, hydraUrl);
                intent.removeExtra("from_hydra");
                return;
            }
        }

        // A profile already stored on the device bypasses the whole login screen.
        if (hasProfile)
        {
            openProfile();
        }

        redirectButton.setOnClickListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        redirectButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes the registration from onCreate, closes any spinner still showing and stops the
        // pending auto-swipe runnable so it cannot touch the pager afterwards.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(referralReceiver);
        dismissProgress();

        stopAutoSwipe();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook helper first, so a Facebook login result can reach
        // this activity's Facebook.Listener methods.
        Facebook.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1001:

                // Request 1001 continues the permission flow only if overlay drawing is now
                // allowed; otherwise nothing happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (Settings.canDrawOverlays(this))
                    {
                        requestPermissions();
                    }
                }
                break;
            case 1002:
                // Result of the Account Kit screen started by onMobileNumberClick. A null or
                // cancelled result is ignored silently, an error is shown and tracked, and only a
                // result holding an access token goes on to login.
                AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);
                if (loginResult == null)
                {
                    break;
                }
                else if (loginResult.wasCancelled())
                {
                    break;
                }
                else if (loginResult.getError() != null)
                {
                    Utils.showMessage("Account Kit" + loginResult.getError().getErrorType().getMessage(), this);
                    Analytics.trackEvent("Log", "account_kit_error", loginResult.getError().getErrorType().getMessage());
                    break;
                }

                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null)
                {
                    loginWithAccountKit(accessToken.getToken());
                    break;
                }
                // onMobileNumberClick asks for a TOKEN response, so reaching this point means the
                // result held neither an error nor a token.
                Analytics.trackEvent("Log", "account_kit_error", "Unknown response type");
                Utils.showMessage("Unknown response type:", this);
                break;
            default:
                break;
        }
    }

    private void loginWithAccountKit(final String accessToken)
    {
        // Asks Account Kit for the account behind the current token; the login runs only from
        // onSuccess.
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>()
        {
            @Override
            public void onSuccess(final Account account)
            {
                String id = account.getId();
                // The phone number serves as both name and phone_number. The phone_number key is
                // what onBackgroundResult later uses to pick register rather than login after an
                // email prompt.
                String phone = account.getPhoneNumber().getRawPhoneNumber();
                String email = account.getEmail();
                Bundle bundle = new Bundle();
                bundle.putString("from", "accountkit");
                bundle.putString("id", id);
                bundle.putString("name", phone);
                bundle.putString("phone_number", phone);
                if (email != null && !email.isEmpty())
                {
                    bundle.putString("email", email);
                }
                bundle.putString("access_token", accessToken);
                // Kept as pendingBundle so a failed login can fall back to registerAccount with
                // the same data.
                pendingBundle = bundle;
                worker.execute("login_backend.login", pendingBundle, LoginActivity.this);
            }

            @Override
            public void onError(final AccountKitError error)
            {
                Analytics.trackEvent("Log", "account_kit_error_getAccountInformation", error.getUserFacingMessage());
                Utils.showMessage("Account Kit:" + error.getUserFacingMessage(), LoginActivity.this);
            }
        });
    }

    /**
     * Clearing the field after dismiss makes a second call do nothing and lets showProgress build
     * a new dialog.
     */
    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Built once, cannot be cancelled by the user, and reused until dismissProgress clears it.
     */
    private void showProgress()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_loading));
        }
        progressDialog.show();
    }

    /**
     * task names the worker task the confirm button runs with the typed email placed in
     * pendingBundle; cancel only closes the spinner and leaves pendingBundle unchanged.
     */
    private void showEmailDialog(final String task)
    {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.email, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.email);
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setView(dialogView)
                .setCancelable(false)
                .setMessage(getString(R.string.login_email_desc))
                .setPositiveButton(R.string.login_email_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if (pendingBundle != null)
                        {
                            if (invitationCode != null && !invitationCode.isEmpty())
                            {
                                // The invitation code goes in here too, because registerAccount
                                // sends this path to the dialog without adding it.
                                pendingBundle.putString("invitation_code", invitationCode);
                                prefs.edit().putString("pref_invitation_code", invitationCode).apply();
                            }
                            pendingBundle.putString("email", editText.getText().toString());
                            worker.execute(task, pendingBundle, LoginActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dismissProgress();
                    }
                })
                .create();

        // The confirm button is only enabled for a valid email address
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Both an empty field and an invalid address disable confirm; only a valid address
                // enables it.
                if (charSequence.length() == 0)
                {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                else if (Utils.isValidEmail(charSequence))
                {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                else
                {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
        dialog.show();
        // The button is disabled after show, since the dialog's buttons do not exist before it is
        // shown and the watcher runs only on edits, so the empty field would otherwise start with
        // confirm enabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void openProfile()
    {
        dismissProgress();

        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        // Clearing the task removes this screen from the back stack, so Back from the profile does
        // not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // A stored member that does not match this id and device is treated as banned
    private void checkMember(int mid)
    {
        // Row 1 is created on the first successful login and stores that member id with this
        // device's id. Later, some row must match both the returned mid and the device id.
        // Example: row 1 holds mid 42 and device A; mid 42 on device A passes, while mid 7 on
        // device A gets the banned message and a logout.
        String deviceId = Utils.getUdid();
        MemberTable memberTable = MemberTable.findById(MemberTable.class, 1);
        if (memberTable == null)
        {
            memberTable = new MemberTable();
            memberTable.setMid(mid);
            memberTable.setDeviceId(deviceId);
            memberTable.save();
        }
        else
        {
            MemberTable foundMember = Select.from(MemberTable.class)
                    .where(
                            Condition.prop("mid").eq(mid),
                            Condition.prop("device_id").eq(deviceId)
                    )
                    .first();
            if (foundMember == null)
            {
                Utils.showMessage(ResourcesUtil.getString(R.string.banned_message), this);
                // No profile is opened here; the logout result clears the session in
                // onBackgroundResult.
                worker.execute("login_backend.logout", null, this);
                return;
            }
        }
        dismissProgress();
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void checkPermissions()
    {
        // From Marshmallow on, the dialog appears whenever any permission in the set is missing.
        // Earlier versions have no runtime grants, so it appears on the first launch only, as
        // information, and its OK starts the auto swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Utils.hasPermissions(permissions))
            {
                showPermissionDialog();
            }
        }
        else
        {
            if (firstTime)
            {
                showPermissionDialog();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions()
    {
        Logger.debug("enableSystemPermission:" + !Utils.hasPermissions(permissions));
        // Asks with request code 1000 while anything is missing; only once all are granted does
        // the tour begin auto swiping.
        if (!Utils.hasPermissions(permissions))
        {
            ActivityCompat.requestPermissions(this, permissions, 1000);
        }
        else
        {
            startAutoSwipe();
        }
    }

    @Override
    public void onFacebookClick()
    {
        // The result comes back through onSuccess or onFailure of this activity.
        Facebook.login(this, this);
    }

    @Override
    public void onMobileNumberClick()
    {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        // Phone login with a TOKEN response; onActivityResult handles request code 1002.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, 1002);
    }

    @Override
    public void onInviteLinkClick()
    {
        View view = getLayoutInflater().inflate(R.layout.custom_invite_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText_invitation);
        // Opens with any code already received, so the user can see or edit it.
        if (invitationCode != null)
        {
            editText.setText(invitationCode);
        }
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setView(view)
                .setMessage(R.string.welcome_invitation_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        String code = editText.getText().toString();
                        if (code.isEmpty())
                        {
                            Utils.showMessage(getString(R.string.invite_code_cannot_empty), LoginActivity.this);
                        }
                        else
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("invitation_code", code);
                            // Stored before the check so a valid code is sent with a later
                            // registration; a failed check sets it back to null.
                            invitationCode = code;
                            showProgress();
                            worker.execute("profile_backend.check_invite", bundle, LoginActivity.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public Result onBackgroundTask(String task, Bundle params)
    {
        // Runs the named task and returns its Result; UI work inside goes through runOnUiThread.
        // An unknown task name returns null.
        Result result = null;
        switch (task)
        {
            case "login_backend.login":
                result = loginBackend.login(params);
                break;
            case "login_backend.register":
                // Registration needs a cached notice first; a failed fetch returns that failure
                // and skips registration.
                if (NoticeBackend.getCachedNotice() == null)
                {
                    result = new NoticeBackend().fetchNotice();
                    if (!result.isSuccess())
                    {
                        break;
                    }
                }

                // On a VPN connection the user sees a dialog, the task ends with a NETWORK error,
                // and register is never called.
                if (Utils.getNetworkType().equalsIgnoreCase("vpn"))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dismissProgress();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.AlertDialog));
                            builder.setCancelable(false)
                                    .setTitle(R.string.vpn_dialog_title)
                                    .setMessage(R.string.vpn_dialog_message)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                    result = new Result(torvito.core.Error.NETWORK);
                    break;
                }
                result = loginBackend.register(params);
                break;
            case "profile_backend.check_invite":
                result = loginBackend.invite(params);
                break;
            case "login_backend.logout":
                result = loginBackend.logout();
                break;
        }
        return result;
    }

    @Override
    public void onBackgroundResult(String task, Result result)
    {
        // Every branch that does not return falls through to the shared error handling at the end
        // of this method.
        if (task.equals("login_backend.login"))
        {
            if (result.isSuccess())
            {
                dismissProgress();
                LoginResponse response = (LoginResponse)result.getData();
                if (response.success)
                {
                    ProfileBackend.setProfileStored(true);
                    // When the backend asks for an email, a phone login re-runs as registration
                    // with it, while a Facebook login retries login.
                    if (response.prompt_email)
                    {
                        if (pendingBundle != null)
                        {
                            if (pendingBundle.getString("phone_number", null) != null)
                            {
                                showEmailDialog("login_backend.register");
                            }
                            else
                            {
                                showEmailDialog("login_backend.login");
                            }
                        }
                        return;
                    }
                    Utils.showMessage(ResourcesUtil.getString(R.string.login_success), this);
                    // Only a logged-in member that passes the member and device check reaches
                    // ProfileActivity.
                    checkMember(response.id);
                    return;
                }
                else
                {
                    if (response.banned)
                    {
                        Utils.showMessage(response.reason.em, this);
                        return;
                    }
                    else
                    {
                        // No success and no ban means the account is unknown, so the same sign-in
                        // data is registered; with no pendingBundle it falls through to the error
                        // tail.
                        if (pendingBundle != null)
                        {
                            dismissProgress();
                            registerAccount();
                            return;
                        }
                    }
                }
            }
            else
            {
                Analytics.trackEvent("log", "login_error", result.getErrorMessage());
                Utils.showMessage(result.getErrorMessage(), this);
            }
        }
        else if (task.equals("login_backend.register"))
        {
            if (result.isSuccess())
            {
                // Set for any result that arrived successfully, whether or not the response
                // reports success.
                prefs.edit().putBoolean("loginActivity.registered", true).apply();
                LoginResponse response = (LoginResponse)result.getData();
                if (response.success)
                {
                    ProfileBackend.setProfileStored(true);
                    Analytics.getEventsLogger().logEvent("fb_mobile_complete_registration");
                    if (tutorialCompleted)
                    {
                        Analytics.getEventsLogger().logEvent("fb_mobile_tutorial_completion");
                    }
                    checkMember(response.id);
                }
                else
                {
                    if (response.banned)
                    {
                        Utils.showMessage(ResourcesUtil.getString(R.string.banned_message), this);
                    }
                    else if (response.reason != null)
                    {
                        dismissProgress();
                        Utils.showMessage(response.reason.em, this);
                        Analytics.trackEvent("log", "register_error", response.reason.em);
                    }
                }
                // Every successful result ends here, so the error tail only handles a failed
                // request.
                return;
            }
            else
            {
                Utils.showMessage(result.getErrorMessage(), this);
            }
        }
        else if (task.equalsIgnoreCase("profile_backend.check_invite"))
        {
            if (result.isSuccess())
            {
                InviteResponse inviteResponse = (InviteResponse)result.getData();
                dismissProgress();
                if (inviteResponse.success)
                {
                    dismissProgress();
                    // Fragments are found by the tag format FragmentPagerAdapter gives its pages,
                    // "android:switcher:" plus pager id and position: position 0 shows the
                    // referral and the last position hides its invite link.
                    if (Config.referralEnabled)
                    {
                        viewPager.setCurrentItem(0);
                        ((BoardingFragment)fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":0")).showReferral(inviteResponse);
                        ((WelcomeFragment)fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + (boardingAdapter.getCount() - 1))).hideInviteLink();
                    }
                    if (inviteResponse.message != null)
                    {
                        Utils.showMessage(inviteResponse.message, this);
                    }
                    return;
                }
                // A rejected code is dropped so it is not sent with registration; the server's
                // message is shown in place of the default one when it has one.
                invitationCode = null;
                String message = getString(R.string.invite_code_not_valid);
                if (inviteResponse.message != null)
                {
                    message = inviteResponse.message;
                }
                Logger.debug("Show invite snakbar");
                Utils.showMessage(message, this);
                return;
            }
        }
        else if (task.equalsIgnoreCase("login_backend.logout"))
        {
            if (result.isSuccess())
            {
                // Clears the HTTP session, both sign-in providers and the stored profile, so the
                // next start shows the login screen again.
                Http.clearSession();
                Facebook.logout();
                AccountKit.logOut();
                ProfileBackend.clearProfile();
                return;
            }
        }
        // Shared tail for every failure not handled above: closes the spinner, shows the error and
        // tracks it.
        dismissProgress();
        Utils.showMessage(result.getErrorMessage(), this);
        Analytics.trackEvent("Log", "login_error", result.getErrorMessage());
    }

    @Override
    public void onSuccess(final Bundle params)
    {
        // Posted to the UI thread and skipped if the activity is finishing, because the spinner
        // and worker need a live activity.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    showProgress();
                    pendingBundle = params;
                    worker.execute("login_backend.login", pendingBundle, LoginActivity.this);
                }
            }
        });
    }

    @Override
    public void onFailure(Exception e, String message)
    {
        // The exception is optional; the message is shown and tracked either way.
        if (e != null)
        {
            Analytics.logException(e);
        }
        Utils.showMessage(message, this);
        Analytics.trackEvent("Log", "fb_login_error", message);
    }

    @Override
    public void onClick(View view)
    {
        // The redirect button skips the tour to the last page and stops the auto swipe so it does
        // not move the pager back.
        switch (view.getId())
        {
            case R.id.redirect_login_button:
            {
                if (viewPager != null)
                {
                    stopAutoSwipe();
                    viewPager.setCurrentItem(4);
                }
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        // Writes toggles into the global Config flags; switches with other ids are ignored.
        switch (compoundButton.getId())
        {
            case R.id.phone_switch:
            {
                Config.phoneLoginEnabled = b;
                break;
            }
            case R.id.enable_uploadhub_switch:
            {
                Config.uploadHubEnabled = b;
                break;
            }
            case R.id.enable_tester_switch:
            {
                Config.testerEnabled = b;
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Colour resource ids are positive, so 0 means an index with no case and the status bar
        // keeps its colour. Page 4 hides the redirect button because it is already the page it
        // leads to.
        int color = 0;
        redirectButton.setVisibility(View.VISIBLE);
        switch (position)
        {
            case 0:
                color = R.color.red;
                break;
            case 1:
                color = R.color.orange;
                break;
            case 2:
                color = R.color.green;
                break;
            case 3:
                color = R.color.blue;
                tutorialCompleted = true;
                break;
            case 4:
                color = R.color.grey;
                redirectButton.setVisibility(View.GONE);
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && color > 0)
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(color));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Only a user drag that turns into settling stops the auto swipe; setCurrentItem from the
        // runnable settles without dragging, so it does not cancel itself.
        if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING)
        {
            stopAutoSwipe();
        }
        scrollState = state;
    }

    private void showPermissionDialog()
    {
        // Skips building a second dialog while one is already showing, since onStart can run again
        // while it is open.
        if (permissionDialog == null || !permissionDialog.isShowing())
        {
            permissionDialog = new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(this, R.style.AlertDialog))
                    .setTitle(String.format(ResourcesUtil.getString(R.string.permission_dialog_title), ResourcesUtil.getString(R.string.app_name)))
                    .setMessage(getResources().getText(R.string.permission_dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                requestPermissions();
                            }
                            else
                            {
                                startAutoSwipe();

                            }
                        }
                    })
                    .setNegativeButton(R.string.privacy_policy, null)
                    .create();
            permissionDialog.show();
            // Set after show, when the button exists; replacing its listener opens the privacy
            // policy while leaving the permission dialog open.
            permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Utils.openPrivacyPolicy();
                }
            });
        }
    }

    private void startAutoSwipe()
    {
        Logger.debug("startAutoSwipe:" + firstTime);
        // Clearing firstTime makes the auto swipe start at most once per session, so a second call
        // cannot post the runnable twice.
        if (firstTime)
        {
            firstTime = false;
            handler = new Handler();
            handler.post(autoSwipeRunnable);
        }
    }

    private void stopAutoSwipe()
    {
        Logger.debug("stopAutoSwipe:");
        // The handler is null if the auto swipe never started; otherwise any pending run is
        // removed.
        if (handler != null)
        {
            handler.removeCallbacks(autoSwipeRunnable);
        }
    }
}
