/*
 * Replays a recorded track, or simulates driving it when app.isSimulating is set, reusing the
 * recording screen from RecordingFragment. playTrack switches between started and stopped, and
 * pausePlayback switches pause on and off. Both mirror their state into flags on mainActivity.app
 * (playbackPaused, playbackStopped, playbackActive) and into AppConfig.ENABLE_DEFAULT.
 * initSeekBars wires one bar that sets AppConfig.REFRESH_INTERVAL_MS, the replay speed, and one
 * that requests a jump by writing app.seekDistance. updateUI receives each replayed Location,
 * moves the progress bar to the "dist" extra, and treats speed -1 as the end of the track.
 */
package com.elderix.mb.android.ui.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.service.QNaviSvc;
import com.elderix.mb.android.service.TrackPlaybackService;
import com.elderix.mb.android.ui.MainActivity;

import unnamed.LogHolder;
import unnamed.NavigationListener;
import unnamed.WorkTrackType;

public class PlaybackFragment extends RecordingFragment implements NavigationListener {

    int trackId = 0;
    private SeekBar progressBar3 = null;
    private SeekBar speedBar = null;
    /**
     * Both seek fields hold -1 while no drag is pending; updateUI and playTrack reset them to -1.
     */
    int seekStartProgress = -1;        //拖动前状态
    int seekTarget = -1;             //拖动的目标位置
    private String startLabel;
    private String endLabel;
    private TextView timeText;

    public PlaybackFragment() {
        super();
        // The base class reads trackMode and isPlayback, so they are fixed here before any
        // lifecycle call.
        trackMode = WorkTrackType.PLAYBACK;
        isPlayback = true;
    }

    public static PlaybackFragment newInstance(int index) {
        PlaybackFragment fragment = new PlaybackFragment();
        // Only a positive index is stored; otherwise no arguments are set and trackId stays 0.
        if (index > 0) {
            Bundle args = new Bundle();
            args.putInt(AppConfig.COLUMN_ID, index);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        isActive = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        naviActive = this.mainActivity.app.playbackActive;
        super.onCreateView(inflater, container, savedInstanceState);
        timeText = (TextView) rootView.findViewById(R.id.tbs_playback_time);
        timeText.setText("时间快照");
        mainActivity.updateActionBarTitle(this.mainActivity.app.isSimulating ? R.string.frg_snavi : R.string.frg_playback);
        // initSeekBars reads the current track's GPS span and distance, so the app's current track
        // must already be set here.
        initSeekBars();

        speechButton = (ImageButton) rootView.findViewById(R.id.pl_btnSpeech);
        speechButton.setOnClickListener(buttonClickListener);

        rootView.findViewById(R.id.ll_right_btns).setVisibility(View.GONE);

        rootView.findViewById(R.id.ll_liveshareMsg).setVisibility(View.GONE);

        liveButton.setVisibility(View.GONE);
        liveListButton.setVisibility(View.GONE);

        routeButton.setVisibility(View.GONE);

        LogHolder.getLogger().d("com.elderix",
                pageName + String.format(" ----- ll_right_btns is visible? %s  ",
                        (rootView.findViewById(R.id.ll_liveshareMsg).getVisibility() == View.VISIBLE)));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // playTrack below toggles isPlaying, so it starts playback only when isPlaying is still
        // false at this point; starting then sets playbackPaused back to false.
        mainActivity.app.playbackPaused = true;

        Bundle args = getArguments();
        if (args != null) {
            this.trackId = args.getInt(AppConfig.COLUMN_ID);
        }
        loadRoadbook();
        // The labels must be set before playTrack, which shows and speaks them.
        startLabel = this.mainActivity.app.isSimulating ? "模拟开始" : "回放开始";
        endLabel = this.mainActivity.app.isSimulating ? "模拟结束" : "回放结束";
        playTrack();
        if (tabHost != null) {
            tabHost.setCurrentTab(1);
        }
    }

    protected void applyTrackEdits() {
        LinearLayout footmark = (LinearLayout) rootView.findViewById(R.id.tab_footmark);
        if (footmark != null) {
            footmark.setVisibility(View.INVISIBLE);
        }
        if (mapToggleButton != null) {
            mapToggleButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void playTrack() {
        isPlaying = !isPlaying;
        if (isPlaying) {
            speedView.setText(startLabel);
            // The spoken announcement is skipped whenever AppConfig.INIT_COUNTER_B equals 2; the
            // text is still shown.
            if (AppConfig.INIT_COUNTER_B != 2)
                mainActivity.app.speech(startLabel, 0);

            isPaused = false;
            mainActivity.app.playbackStopped = false;
            playButton.setImageResource(R.drawable.icon_plstop);
            mainActivity.app.playbackPaused = false;
            pausePlayButton.setImageResource(R.drawable.icon_plpause);
            mainActivity.startTrackPlayBack(trackId);
            // The pause and off totals restart from zero on every new run.
            pauseTotal = 0;
            offTotal = 0;
            topSpeedView.setText("0.00");
            refreshTrackView();
        } else {
            speedView.setText(endLabel);
            if (mainActivity.app.isSpeaking()) {
                mainActivity.app.stopSpeech();
            }
            if (AppConfig.INIT_COUNTER_B != 2)
                mainActivity.app.speech(endLabel, 0);

            Intent serviceIntent = new Intent(mainActivity, TrackPlaybackService.class);
            // The playback service is always stopped; the QNaviSvc service is stopped as well only
            // in simulation mode.
            mainActivity.stopService(serviceIntent);
            if (mainActivity.app.isSimulating) {
                serviceIntent = new Intent(mainActivity, QNaviSvc.class);
                mainActivity.stopService(serviceIntent);
            }
            mainActivity.app.playbackActive = false;
            mainActivity.app.playbackStopped = true;
            mainActivity.app.playbackPaused = false;
            playButton.setImageResource(R.drawable.icon_play);
            pausePlayButton.setImageResource(R.drawable.icon_plpause);
        }
        // Seek state is cleared on both start and stop, so a drag made in an earlier run cannot
        // move the bar in this one.
        seekTarget = -1;
        seekStartProgress = -1;
        mainActivity.app.seekDistance = -1;
        // The pause button and ENABLE_DEFAULT follow isPlaying, so pausing is only possible during
        // a run.
        pausePlayButton.setEnabled(isPlaying);
        AppConfig.ENABLE_DEFAULT = (isPlaying);
    }

    @Override
    protected void pausePlayback() {
        isPaused = !isPaused;
        if (isPaused) {
            mainActivity.app.playbackPaused = true;
            pausePlayButton.setImageResource(R.drawable.icon_plresume);
            bearingView.setVisibility(View.GONE);
        } else {
            mainActivity.app.playbackPaused = false;
            pausePlayButton.setImageResource(R.drawable.icon_plpause);
        }
        // ENABLE_DEFAULT is the inverse of isPaused.
        AppConfig.ENABLE_DEFAULT = (isPaused ? false : true);
        String words = (this.mainActivity.app.isSimulating ? "模拟" : "回放") + (isPaused ? "暂停" : "继续");
        speedView.setText(words);
        // The spoken text combines the mode word and the pause or resume word, matching the label
        // just shown.
        mainActivity.app.speech(words, 10);
    }

    private void initSeekBars() {
        speedBar = (SeekBar) rootView.findViewById(R.id.pl_speed_bar);
        int span = mainActivity.app.getCurrentTrack().getTrackBean().getGpsSpan();
        // A span of zero or less falls back to 1000.
        span = span > 0 ? span : 1000;
        speedBar.setMax(30);
        // Integer division: speedStep is span / DEFAULT_SPEED_LEVEL / 30, truncated at each step.
        final int speedStep = (span / AppConfig.DEFAULT_SPEED_LEVEL) / 30;

        speedBar.setProgress(15);
        // Starting interval for the middle position 15 is 15*step + 5*step = 20*step; with step 10
        // that is 200.
        AppConfig.REFRESH_INTERVAL_MS = (speedStep * 30 / 2) + (speedStep * 5);

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts from the current progress of 15, so a release without movement still yields a
            // value.
            int progressValue = speedBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 becomes 1 and higher values drop by 1, giving 1..29. The interval is
                // then (30 - p)*step + 5*step. For example, 30 gives 6*step, 15 gives 21*step and
                // 0 gives 34*step, so moving right replays faster.
                progressValue = progressValue == 0 ? 1 : progressValue;
                progressValue = progressValue > 1 ? progressValue - 1 : progressValue;
                AppConfig.REFRESH_INTERVAL_MS = ((30 - progressValue) * speedStep) + (speedStep * 5);
            }
        });
        int sumdist = (int) mainActivity.app.getCurrentTrack().getTrackBean().getDistance();
        LogHolder.getLogger().d("com.elderix", "sumdist is " + sumdist);
        progressBar3 = (SeekBar) rootView.findViewById(R.id.pl_progress_bar);
        // The progress bar runs in whole distance units, because the track distance is truncated
        // to int.
        progressBar3.setMax(sumdist);
        progressBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressValue = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Records where the drag began, which updateUI compares against the target.
                seekStartProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // seekDistance asks the app to replay from this distance; seekTarget lets updateUI
                // hold the bar until the replay catches up.
                mainActivity.app.seekDistance = progressValue;
                seekTarget = progressValue;
            }
        });
    }

    @Override
    public void updateUI(Location location, Boolean isOnPause) {
        // While paused, no location moves the bar or the map.
        if (isPaused || mainActivity.app.playbackPaused) return;
        if (location == null) return;
        float speed = location.getSpeed();
        // Speed -1 marks the end of the track. Any other location is ignored unless its extras
        // carry "wptime".
        if (speed > -1f && (location.getExtras() == null || !location.getExtras().containsKey("wptime")))
            return;

        float progress = 0;
        if (speed == -1f) {
            // At the end the bar is pushed to its maximum.
            progress = progressBar3.getMax();
        } else {
            Bundle extras = location.getExtras();
            progress = extras.getFloat("dist");
        }
        // A maximum of 0 means the distance was not known when the bar was built; it is re-read
        // from the current track.
        if (progressBar3.getMax() == 0) {
            int sumdist = (int) mainActivity.app.getCurrentTrack().getTrackBean().getDistance();
            LogHolder.getLogger().d("com.elderix", "sumdist is " + sumdist);
            progressBar3 = (SeekBar) rootView.findViewById(R.id.pl_progress_bar);
            progressBar3.setMax(sumdist);
        }

        // After a seek back the service replays from the first point at or beyond the target, so
        // the bar follows once the replayed distance is back below where the drag began.
        if ((seekTarget == seekStartProgress) || (seekTarget > seekStartProgress && progress >= (float) seekTarget) || (seekTarget < seekStartProgress && progress <= (float) seekStartProgress)) {
            // For example, a drag forward from 500 to 800 keeps the bar still until a reported
            // dist of at least 800 arrives. With no drag, both fields are -1 and equal, so every
            // update moves it.
            progressBar3.setProgress((int) progress);
            seekTarget = -1;
            seekStartProgress = -1;
        }
        // Reaching the end while playing stops the run here instead of through playTrack. Every
        // other location goes to the base class for the normal map and stats update.
        if (isPlaying && speed == -1f) {
            speedView.setText(endLabel);
            mainActivity.app.speech(endLabel, 0);
            AppConfig.ENABLE_DEFAULT = (false);
            bearingView.setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.icon_play);
            pausePlayButton.setEnabled(false);
            isPlaying = false;
            mainActivity.stopNaviService();
        } else {
            super.updateUI(location, isOnPause);
        }
    }

    @Override
    protected void resetTrackView() {
        // Only rebinds to the app's current track and its bean; nothing is redrawn here.
        this.currentTrack = mainActivity.app.getCurrentTrack();
        this.trackBean = currentTrack.getTrackBean();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        naviActive = mainActivity.app.playbackActive;
        mainActivity.app.currentTag = getFTag();
        // When not playing, the app is kept paused; otherwise it follows this fragment's pause
        // state.
        mainActivity.app.playbackPaused = (isPlaying ? isPaused : true);
        pausePlayButton.setEnabled(isPlaying);
        applyTrackEdits();
        loadRoadbook();
        mainActivity.updateTabVisibility(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        // playbackPaused becomes true only when naviActive and isPlaying are both set and
        // DEFAULT_RECORD_SCREEN_OFF is false; in every other case it becomes false.
        mainActivity.app.playbackPaused = (naviActive && !AppConfig.DEFAULT_RECORD_SCREEN_OFF && isPlaying);
    }

    @Override
    public void onDestroy() {
        this.isActive = false;
        // Clears the app-wide active flag so other screens do not treat playback as running.
        mainActivity.app.playbackActive = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void setFTag() {
        // The same tag string is returned by getFTag and getCurrentTag; all three must stay
        // identical.
        this.pageName = "com.elderix.Playback_fragment";
    }


    public static String getFTag() {
        return "com.elderix.Playback_fragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.Playback_fragment";
    }

    @Override
    public void setTabOnFiling() {
        // Tab index 1 matches the tab selected in onActivityCreated.
        this.mapViewTabIndex = 1;
        this.lastTabIndex = 1;
    }
}
