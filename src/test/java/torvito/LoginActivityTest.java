/*
 * Robolectric tests of the sign-in screen: the app's launcher intent must open LoginActivity, its
 * onboarding pager starts on the second page and a button jumps to the welcome page, and a partly
 * denied permission request shows the location explanation dialog. The class does not extend
 * AppTest, so no backend server is started and Config is not restored around these tests.
 */
package torvito;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.moo.bucks.R;

import torvito.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own LoginActivity; setup runs it through create, start, resume and becoming
 * visible.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @Test
    public void startsOnTheBoardingPageAndSkipsToTheWelcomePage()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves what the launcher would start, so the assertion checks the manifest's launcher
        // entry rather than a hard-coded class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Pager moves and fragment creation are posted to the main looper; idling runs them before
        // the pager is read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.onboarding_view_pager);
        // Item 1 is the second page, whose title is on_boarding_2_title.
        assertEquals(1, pager.getCurrentItem());
        TextView title = (TextView) page(activity, pager, 1).findViewById(R.id.title);
        assertEquals(activity.getString(R.string.on_boarding_2_title), title.getText().toString());

        activity.findViewById(R.id.redirect_login_button).performClick();
        ShadowLooper.idleMainLooper();
        // The redirect button skips straight to item 4 on the same pager, with no pages in between
        // being required.
        assertEquals(4, pager.getCurrentItem());
        View welcome = page(activity, pager, 4);
        assertTrue(welcome.findViewById(R.id.btn_fb).isShown());
        assertTrue(welcome.findViewById(R.id.btn_mobile_number).isShown());
        assertTrue(welcome.findViewById(R.id.invite_link).isShown());
    }

    @Test
    public void aPermissionDeniedBesideAGrantedOneShowsWhyItIsNeeded()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Granting through the shadow makes the app's own permission checks see storage as
        // granted, matching the result array below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        // Storage granted, location and phone state denied; the dialog shown carries the location
        // message.
        activity.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.location_permission_dialog_message), message.getText().toString());
    }

    private static View page(LoginActivity activity, ViewPager pager, int position)
    {
        // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
        // so this finds the fragment for a position; it is null if that page was never created.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return fragment.getView();
    }
}
