package com.elderix.mb.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderix.mb.android.R;

/**
 * The launcher: the app's icon and name for a moment, then MainActivity. Opened with the extra
 * "noani" = "1" (from the recording notification) it goes on to MainActivity at once, without the
 * splash or a transition.
 */
public class Welcome extends Activity {
	public static final String EXTRA_NO_ANIMATION = "noani";
	static final long SPLASH_MS = 1500;

	private final Handler handler = new Handler();
	private boolean noAnimation;

	private final Runnable startMain = new Runnable() {
		@Override
		public void run() {
			// An open MainActivity is brought back instead of a second one being started.
			Intent intent = new Intent(Welcome.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			if (noAnimation) {
				overridePendingTransition(0, 0);
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noAnimation = "1".equals(getIntent().getStringExtra(EXTRA_NO_ANIMATION));
		if (noAnimation) {
			startMain.run();
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		ImageView icon = new ImageView(this);
		icon.setImageResource(R.drawable.ic_launcher);
		layout.addView(icon);
		TextView name = new TextView(this);
		name.setText(R.string.app_name);
		name.setTextSize(22);
		name.setGravity(Gravity.CENTER);
		layout.addView(name);
		setContentView(layout);
		handler.postDelayed(startMain, SPLASH_MS);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(startMain);
		super.onDestroy();
	}
}
