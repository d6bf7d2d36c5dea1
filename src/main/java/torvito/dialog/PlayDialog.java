/*
 * Shows a popup with learn, get and close buttons. onCreateView inflates the layout, caches the
 * buttons and clears the window background. onStart attaches the click handlers and sets the
 * window to 80 percent of the screen width, and onStop detaches them. Learn opens WebviewActivity
 * with a page type, address and title in its extras, while get opens a web address through
 * Update.openUrl and then dismisses.
 */
package torvito.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import torvito.activity.WebviewActivity;
import torvito.common.Update;
import torvito.util.ResourcesUtil;
import torvito.util.ScreenSizeUtil;

import com.moo.bucks.R;

public class PlayDialog extends AppCompatDialogFragment implements View.OnClickListener {
  private ImageView closeButton;
  private Button getButton;
  private Button learnButton;

  /**
   * A null bundle is replaced by an empty one, so the arguments are never null.
   */
  public static PlayDialog newInstance(Bundle bundle) {
    PlayDialog fragment = new PlayDialog();
    if (bundle == null) {
      bundle = new Bundle();
    }
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_play, container);

    learnButton = (Button) view.findViewById(R.id.learn_button);
    getButton = (Button) view.findViewById(R.id.get_button);
    closeButton = (ImageView) view.findViewById(R.id.close);
    Window window = getDialog().getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Click listeners are attached in onStart and removed in onStop.
    learnButton.setOnClickListener(this);
    getButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);

    Window window = getDialog().getWindow();
    if (window != null) {
      WindowManager.LayoutParams params = window.getAttributes();
      // The width is the screen width minus 20 percent, truncated; a 720 px screen gives 720 - 144
      // = 576 px.
      params.width = ScreenSizeUtil.getScreenWidth() - (int) (ScreenSizeUtil.getScreenWidth() * 0.2);
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      window.setAttributes(params);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    learnButton.setOnClickListener(null);
    getButton.setOnClickListener(null);
    closeButton.setOnClickListener(null);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close:
        dismiss();
        break;
      case R.id.learn_button:
        // Unlike get, learn does not dismiss, so the dialog is still shown when the user returns
        // from the web page.
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "other_page");
        intent.putExtra("tracking_url", "http://www.rewards-app.example/blog/how-to-earn-money-playing-games/");
        intent.putExtra("webview.title", ResourcesUtil.getString(R.string.blog));
        startActivity(intent);
        break;
      case R.id.get_button:
        Update.openUrl(getContext(), "http://rewards-app.example/");
        dismiss();
        break;
    }
  }
}
