/*
 * Shows one of several popup layouts, chosen by a "dialog_type" string argument, fills it from the
 * other arguments and reports the user's choice to a Listener. onCreate copies the arguments into
 * fields. onCreateView inflates the layout for the type and sets its texts and images. onResume
 * attaches the click handlers and sizes the window, and onPause removes the handlers. onDestroy
 * tells the listener that the dialog is gone and drops it. The listener lives only in a field, so
 * a recreated fragment has none until setListener is called again.
 */
package torvito.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import torvito.util.ScreenSizeUtil;
import torvito.util.SharedPreferencesUtil;

import com.moo.bucks.R;

import java.util.ArrayList;

public class MooDialog extends AppCompatDialogFragment implements View.OnClickListener {
  private Listener listener;
  private String dialogType;
  private Button positiveButton;
  private Button dontShowButton;
  private ImageView closeButton;
  private SharedPreferencesUtil prefs;
  private ImageView coverImage;
  private String cashoutImageUrl;
  /**
   * Stays true when there are no arguments or the "dialog_gem_ready" key is absent, so the gem
   * dialog counts as ready by default.
   */
  private boolean gemReady = true;
  private ArrayList<String> affiliateContent;
  private TableLayout contentLayout;
  private String affiliateTitle;
  private String affiliateDisclaimer;

  /**
   * The bundle is stored as given; if it is null, onCreate skips every argument read and the
   * fields keep their defaults.
   */
  public static MooDialog newInstance(Listener listener, Bundle bundle) {
    MooDialog fragment = new MooDialog();
    fragment.setListener(listener);
    fragment.setArguments(bundle);
    return fragment;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    if (bundle != null) {
      dialogType = bundle.getString("dialog_type");
      gemReady = bundle.getBoolean("dialog_gem_ready", true);
      cashoutImageUrl = bundle.getString("cashout_image_url");
      affiliateContent = bundle.getStringArrayList("dialog_affiliate_content");
      affiliateTitle = bundle.getString("dialog_affiliate_title");
      affiliateDisclaimer = bundle.getString("dialog_affiliate_disclaimer");
      Logger.debug("MooDilaog:mIsReady:" + gemReady);
    }
    // Created here because onCreateView and onClick both write flags through it.
    prefs = new SharedPreferencesUtil(getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view;
    // An unrecognised type falls to the default branch, which returns the base view early and
    // skips all of the shared setup below, including the preferences flag.
    switch (dialogType) {
      case "dialog_install":
        view = inflater.inflate(R.layout.dialog_app_install, container);
        break;
      case "dialog_cashback":
        view = inflater.inflate(R.layout.dialog_cashback, container);
        break;
      case "dialog_third_party":
        view = inflater.inflate(R.layout.dialog_third_party, container);
        break;
      case "dialog_no_app_offer":
        view = inflater.inflate(R.layout.dialog_no_app_offer, container);
        break;
      case "dialog_gem":
        view = inflater.inflate(R.layout.dialog_daily_gem, container);
        break;
      case "dialog_cashout":
        view = inflater.inflate(R.layout.dialog_cashout_proof, container);
        coverImage = (ImageView) view.findViewById(R.id.cover);
        if (cashoutImageUrl != null) {
          App.getImageLoader().load(cashoutImageUrl).into(coverImage);
        }
        break;
      case "dialog_affiliate":
        view = inflater.inflate(R.layout.dialog_affiliate, container);
        contentLayout = (TableLayout) view.findViewById(R.id.content_layout);
        coverImage = (ImageView) view.findViewById(R.id.cover);
        // The affiliate layout reuses the "cashout_image_url" argument for its cover image.
        if (cashoutImageUrl != null) {
          App.getImageLoader().load(cashoutImageUrl).into(coverImage);
        }

        //set title
        TextView textviewTitle = (TextView) view.findViewById(com.facebook.R.id.title);
        if (affiliateTitle != null) {
          textviewTitle.setText(affiliateTitle);
        }

        //set content
        if (!affiliateContent.isEmpty()) {
          for (String content : affiliateContent) {
            // Each content string becomes one inflated TableRow with a bottom margin of 8dp
            // converted to pixels. For example, at a display density of 2.0 that is 16 px, and the
            // cast drops any fraction.
            TableRow tbrow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.dialog_affiliate_row, null);
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());
            lp.setMargins(0, 0, 0, bottomMargin);
            tbrow.setLayoutParams(lp);
            ((TextView) tbrow.findViewById(R.id.content)).setText(content);
            contentLayout.addView(tbrow);
          }
        }

        //set disclaimer
        if (affiliateDisclaimer != null) {
          ((TextView) view.findViewById(R.id.disclaimer)).setText(affiliateDisclaimer);
        }
        break;
      default:
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    closeButton = (ImageView) view.findViewById(R.id.close);
    positiveButton = (Button) view.findViewById(R.id.positive_button);
    TextView content = (TextView) view.findViewById(R.id.content);
    // For the gem type, a not-ready state swaps in the not-ready text and hides the positive
    // button, leaving close as the only action. The switch above has already required an exact
    // match, so ignoring case here changes nothing.
    if (!gemReady && dialogType.equalsIgnoreCase("dialog_gem")) {
      content.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_not_ready_content));
      positiveButton.setVisibility(View.GONE);
    } else if (dialogType.equalsIgnoreCase("dialog_gem")) {
      content.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_content));
      positiveButton.setVisibility(View.VISIBLE);
    } else if (dialogType.equalsIgnoreCase("dialog_cashout")) {
      //set dialog content = congrat + cashout value
      ProfileResponse cache = ProfileBackend.getCachedProfile();
      // The congratulation text is set only when a cached profile exists and lifetime_earned is
      // non-empty; otherwise the layout's own text stays.
      if (cache != null && !cache.profile.lifetime_earned.isEmpty()) {
        content.setText(String.format(ResourcesUtil.getString(R.string.cashout_success_desc_dialog), cache.profile.lifetime_earned));
      }
    }
    // A transparent window background lets the layout's own shape show instead of the default
    // dialog frame.
    Window window = getDialog().getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    // Every type except "dialog_third_party" is stored as true in preferences, keyed by the type
    // string, each time its view is built.
    if (!dialogType.equalsIgnoreCase("dialog_third_party")) {
      prefs.putBoolean(dialogType, true);
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // These buttons are null when the layout lacks the id or when the default branch skipped the
    // lookups, hence the checks.
    if (closeButton != null) {
      closeButton.setOnClickListener(this);
    }
    if (dontShowButton != null) {
      dontShowButton.setOnClickListener(this);
    }
    if (positiveButton != null) {
      positiveButton.setOnClickListener(this);
    }
    Window window = getDialog().getWindow();
    if (window != null) {
      WindowManager.LayoutParams params = window.getAttributes();
      // The width is the screen width minus 20 percent, truncated; a 1080 px screen gives 1080 -
      // 216 = 864 px.
      params.width = ScreenSizeUtil.getScreenWidth() - (int) (ScreenSizeUtil.getScreenWidth() * 0.2);
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      window.setAttributes(params);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (closeButton != null) {
      closeButton.setOnClickListener(null);
    }
    if (dontShowButton != null) {
      dontShowButton.setOnClickListener(null);
    }
    if (positiveButton != null) {
      positiveButton.setOnClickListener(null);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The listener is notified and then cleared so that the fragment keeps no reference to its
    // caller after destruction.
    if (listener != null) {
      listener.onDialogDismissed();
    }
    listener = null;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close:
        dismiss();
        break;
      case R.id.positive_button:
        // With no listener the positive button does nothing, and the dialog stays open.
        if (listener != null) {
          listener.onDialogConfirmed(dialogType);
          dismiss();
        }
        break;
      // Stores the type flag and confirms, the same way as the positive button.
      case R.id.dont_show:
        //save pref
        prefs.putBoolean(dialogType, true);
        //push event
        listener.onDialogConfirmed(dialogType);

        dismiss();
        break;
    }
  }

  /**
   * onDialogConfirmed receives the dialog type string, and onDialogDismissed is called from
   * onDestroy.
   */
  public interface Listener {
    void onDialogConfirmed(String type);
    void onDialogDismissed();
  }
}
