/*
 * Drives each sign-in path of LoginActivity end to end: Facebook and Account Kit logins,
 * invitation codes typed in or taken from install referrers, the email prompt, and the offline,
 * suspended, VPN and second-account errors. A login is simulated by building the form activity
 * LoginActivity asked for, filling its fields, clicking its button and feeding its result back
 * with receiveResult, so the activity's own result handling runs. The backend from AppTest records
 * members and sessions, and tests query it once the UI has settled. Replies reach the UI after the
 * click that asked for them, so most checks wait with waitFor.
 */
package torvito;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.facebook.FacebookActivity;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.moo.bucks.R;

import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.core.Http;
import torvito.database.MemberTable;
import torvito.stub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in jobs, driven from LoginActivity's welcome page through the stand-in forms and the backend stand-in.
 */
public class SignInTest extends AppTest
{
    @Test
    public void facebookNewUserRegistersWithTheCheckedCodeAndOpensTheProfile()
    {
        LoginActivity activity = start();
        // The code is checked before the login so that the registration carries RETURN as its
        // referrer.
        checkInvite(activity, "RETURN");
        // The invite link hides once the code is accepted; waiting for that keeps the check's
        // reply from racing the login.
        waitFor(() -> view(activity, 4, R.id.invite_link).getVisibility() == View.GONE);

        facebook(activity, "New User", "new@example.com");
        assertProfileOpened(activity);
        BackendServer.Member member = backend.member("new@example.com");
        assertEquals("New User", member.name);
        assertEquals("RETURN", member.referrer.inviteCode);
        // The local MemberTable keeps the server's id of the signed-in member in its first row.
        assertEquals(member.id, MemberTable.findById(MemberTable.class, 1).getMid());
    }

    @Test
    public void facebookReturningUserSignsIn()
    {
        LoginActivity activity = start();
        facebook(activity, "Returning User", "returning@example.com");
        assertProfileOpened(activity);
        // A returning member gets the login_success toast; a new member is checked through the
        // backend record instead.
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.signedIn(backend.member("returning@example.com")));
        assertEquals(0, backend.plainRequests());
    }

    @Test
    public void facebookWithoutEmailAsksForOne()
    {
        LoginActivity activity = start();
        // An empty email from Facebook makes the app ask for one before it registers.
        facebook(activity, "No Mail", "");
        AlertDialog dialog = dialogWith(R.id.email);
        EditText email = (EditText) dialog.findViewById(R.id.email);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        email.setText("typed@example");
        assertFalse(ok.isEnabled());
        email.setText("typed@example.com");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertProfileOpened(activity);
        assertEquals("No Mail", backend.member("typed@example.com").name);
    }

    @Test
    public void phoneNumberRegistersAndCancelChangesNothing()
    {
        LoginActivity activity = start();
        view(activity, 4, R.id.btn_mobile_number).performClick();
        // 1002 is the request code the Account Kit form must be started with; Cancel has to leave
        // no activity, no toast and no member.
        fill(activity, AccountKitActivity.class, 1002, "Cancel", "+15550100");
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(backend.member("+15550100"));

        view(activity, 4, R.id.btn_mobile_number).performClick();
        fill(activity, AccountKitActivity.class, 1002, "Continue", "+15550100");
        assertProfileOpened(activity);
        assertTrue(backend.signedIn(backend.member("+15550100")));

        // signing in again: the server knows the number, has no email for it and asks for one
        view(activity, 4, R.id.btn_mobile_number).performClick();
        // Same number as before, but now the backend already knows the member, so the email prompt
        // appears.
        fill(activity, AccountKitActivity.class, 1002, "Continue", "+15550100");
        AlertDialog dialog = dialogWith(R.id.email);
        ((EditText) dialog.findViewById(R.id.email)).setText("phone@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertProfileOpened(activity);
        assertEquals("phone@example.com", backend.member("+15550100").email);
    }

    @Test
    public void invitationCodeFromTheWelcomePage()
    {
        LoginActivity activity = start();
        checkInvite(activity, "");
        // An empty code is rejected locally with a toast; NOPE next goes to the server, whose
        // message is shown as a toast.
        assertEquals(activity.getString(R.string.invite_code_cannot_empty), ShadowToast.getTextOfLatestToast());
        checkInvite(activity, "NOPE");
        waitFor(() -> "This invitation code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        // After a rejected code the invite link stays so the user can try again.
        assertTrue(view(activity, 4, R.id.invite_link).isShown());

        checkInvite(activity, "RETURN");
        assertReferralShown(activity);
    }

    @Test
    public void installReferrerChecksTheCode()
    {
        LoginActivity activity = start();
        // the code only comes from the app's own receiver, which skips a referrer it cannot decode
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("login.referral.received").putExtra("ivc", "RETURN"));
        // A trailing % with no two hex digits after it cannot be URL-decoded, so this referrer is
        // dropped and the link stays visible.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=100%"));
        settle();
        assertTrue(view(activity, 4, R.id.invite_link).isShown());
        // A referrer that decodes and carries ivc=RETURN is what finally fills in the referral.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=play&ivc=RETURN");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        assertReferralShown(activity);
    }

    @Test
    public void anotherAccountOnThisDeviceIsSignedOut()
    {
        LoginActivity activity = start();
        // The first account signs in on this device; a second one then gets the banned message,
        // loses its cookie and opens no profile.
        facebook(activity, "First User", "first@example.com");
        assertProfileOpened(activity);

        facebook(activity, "Returning User", "returning@example.com");
        waitFor(() -> activity.getString(R.string.banned_message).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> Http.getCookie().isEmpty());
        assertFalse(backend.signedIn(backend.member("returning@example.com")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineBannedAndVpnErrors()
    {
        LoginActivity activity = start();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A disconnected Wi-Fi info makes the app see no network, so the login stops with
        // error_offline before anything reaches the server.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        facebook(activity, "New User", "new@example.com");
        waitFor(() -> activity.getString(R.string.error_offline).equals(ShadowToast.getTextOfLatestToast()));
        // The saved network info is put back so the next two logins can reach the server.
        shadowOf(manager).setActiveNetworkInfo(online);

        // A suspended account gets the server's own message as a toast.
        facebook(activity, "Banned User", "banned@example.com");
        waitFor(() -> "This account is suspended.".equals(ShadowToast.getTextOfLatestToast()));

        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        facebook(activity, "New User", "new@example.com");
        TextView title = (TextView) dialogWith(R.id.alertTitle).findViewById(R.id.alertTitle);
        assertEquals(activity.getString(R.string.vpn_dialog_title), title.getText().toString());
        assertNull(backend.member("new@example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** LoginActivity on its welcome page, on a device with an id (Robolectric's has none). */
    private static LoginActivity start()
    {
        // The id is written before the activity is built, so every read during the test sees the
        // same value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This button leads to the onboarding pager, whose pages the helpers below look up.
        activity.findViewById(R.id.redirect_login_button).performClick();
        settle();
        return activity;
    }

    private static View view(LoginActivity activity, int page, int id)
    {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>; page 4 holds
        // the sign-in buttons and invite link, and page 0 the referral header. The page must
        // already exist, or the lookup returns null and this throws.
        String tag = "android:switcher:" + R.id.onboarding_view_pager + ":" + page;
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    private static void facebook(LoginActivity activity, String name, String email)
    {
        view(activity, 4, R.id.btn_fb).performClick();
        // LoginActivity must have started the Facebook form with request code 64206; the values
        // fill the name field and then the email field.
        fill(activity, FacebookActivity.class, 64206, "Log in", name, email);
    }

    /**
     * Fills the stand-in form the activity started, field by field, clicks its button and hands its answer back.
     */
    private static void fill(LoginActivity activity, Class<? extends Activity> type, int requestCode, String button, String... values)
    {
        // Pops the most recent start-for-result record; the request code shows which form
        // LoginActivity asked for.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Starting for a result is also recorded as a plain start; dropping it here means later
        // null checks and assertProfileOpened see only activities started afterwards.
        shadowOf(activity).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(type, started.intent).setup().get();
        // The first child of the content frame is the form's root, and its direct children are the
        // fields and buttons.
        ViewGroup layout = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        // values[i] goes to child i, so the values follow the form's child order and the array
        // must reach the last EditText's index. Any child that is not an EditText is read as a
        // TextView, and only the one labelled with button is clicked.
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View child = layout.getChildAt(i);
            if (child instanceof EditText)
            {
                ((EditText) child).setText(values[i]);
            }
            else if (((TextView) child).getText().toString().equals(button))
            {
                child.performClick();
            }
        }
        // Hands the form's result code and intent back through onActivityResult, as the system
        // would when the form finishes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private static void checkInvite(LoginActivity activity, String code)
    {
        view(activity, 4, R.id.invite_link).performClick();
        // Takes the latest dialog to be the invitation dialog the link just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_invitation)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the posted check start; callers that need the server's reply wait for it
        // themselves.
        ShadowLooper.idleMainLooper();
    }

    private void assertReferralShown(LoginActivity activity)
    {
        // The header is formatted with the referrer's name and 100, and the pager must jump back
        // to page 0 to show it.
        String title = activity.getString(R.string.login_referral_title, "Returning User", "100");
        waitFor(() -> title.equals(((TextView) view(activity, 0, R.id.title)).getText().toString()));
        assertEquals(0, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.onboarding_view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, view(activity, 0, R.id.referral_layout).getVisibility());
        assertEquals(View.GONE, view(activity, 4, R.id.invite_link).getVisibility());
    }

    /** The dialog shown next that holds this view (the progress dialog does not). */
    private static AlertDialog dialogWith(int id)
    {
        // A progress dialog may be the latest one first, so this waits until the latest dialog
        // holds the asked-for view.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(id) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertProfileOpened(LoginActivity activity)
    {
        // The one-slot array lets the lambda store the intent it pops; each call consumes one
        // recorded start until a non-null one turns up.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ProfileActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
