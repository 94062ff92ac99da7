/*
 * Plays one or more video clips from the app's assets full screen on a SurfaceView and tells a
 * Unity game object when the activity ends. onCreate reads the launch extras and picks the first
 * clip name with nextVideo, but playback only begins in surfaceCreated, which calls play. play
 * loads the current asset into the one shared MediaPlayer and prepares it asynchronously. Its
 * completion listener advances with nextVideo and calls play again until the clips run out, then
 * finishes. onPause saves the position that the next prepare seeks back to, and onDestroy releases
 * the player and sends the Unity message.
 */
package com.torvilia.unityplugin;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class MyVideoActivity extends Activity {
	
	private VideoView _videoView = null;
	private SurfaceView _surfaceView = null;
	private MediaPlayer _mediaPlayer = null;
	private String _videoName = "";
	private String _currentPlayingVideoName = "";
	/**
	 * Number of clips, and the 1-based index of the clip nextVideo will choose next; an index
	 * above the count means no clips are left.
	 */
	private int _videoClipCount = 1;
	private int _currentVideoIndx = 1;
	
	/**
	 * The size and scale extras are read in onCreate with these same defaults.
	 */
	private int _videoWidth = 1136;
	private int _videoHeight = 640;
	private int _screenWidth = 1136;
	private int _screenHeight = 640;
	private int _modeScale = 1;
	/**
	 * onPause stores the playback position here. When the surface returns, the player seeks to it
	 * once the clip is prepared again and then clears it, so 0 means start a fresh clip.
	 */
	int _lastPosition = 0;

	/**
	 * Name of the Unity game object that receives the destroy message; onCreate replaces it with
	 * the "goName" extra, which may be absent.
	 */
	String _gameOjectCallback = "Singleton";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_videoName = getIntent().getStringExtra("video");
		_videoClipCount = getIntent().getIntExtra("videoClipCount", 1);
		_videoWidth = getIntent().getIntExtra("videoWidth", 1136);
		_videoHeight = getIntent().getIntExtra("videoHeight", 640);
		_screenWidth = getIntent().getIntExtra("screenWidth", 1136);
		_screenHeight = getIntent().getIntExtra("screenHeight", 640);
		_modeScale = getIntent().getIntExtra("mode", 1);
		_gameOjectCallback = getIntent().getStringExtra("goName");
		
		// Each failed setup step shows a numbered toast and finishes the activity.
		if (TextUtils.isEmpty(_videoName)){
		    Toast.makeText(getApplicationContext(), "Error 101: 视频参数错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		final int LayoutId = SystemUtilsOperation.getResId("wd_playvideo", "layout");
		if(LayoutId == 0){
		    Toast.makeText(getApplicationContext(), "Error 102: 加载播放窗口错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(LayoutId);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final int VideoId = SystemUtilsOperation.getResId("wd_surfaceViewForVideo", "id");
		_mediaPlayer = new MediaPlayer();
		_surfaceView = findViewById(VideoId);
		if(_surfaceView == null){
			Toast.makeText(getApplicationContext(), "Error 103: 加载播放组件错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		_surfaceView.getHolder().setKeepScreenOn(true);
	    _surfaceView.getHolder().addCallback(new SurfaceListener());
	    _surfaceView.getHolder().setFixedSize(1136,640);
		
		// This only picks the first clip name, and nextVideo fails here only when the
		// "videoClipCount" extra is below 1, since index 1 then exceeds the count.
		if (!nextVideo())
		{
		    Toast.makeText(getApplicationContext(), "Error 104: 没找到视频文件", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Skipping finishes the activity at once, which leads to onDestroy and the Unity callback.
		Button videoJumpButton = findViewById(SystemUtilsOperation.getResId("wd_videoJump", "id"));
		videoJumpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyVideoActivity.this.finish();				
			}
		});
	}
	
	private class SurfaceListener implements SurfaceHolder.Callback{
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Both branches call play. On a resumed surface any exception is only logged and the
			// activity stays open, while on a fresh start an IOException from opening the asset
			// finishes it.
			if (_lastPosition > 0) {
				try {
					play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					play();
				} catch (IOException e) {
					e.printStackTrace();
					finish();
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

	private void play() throws IOException {

		_mediaPlayer.setDisplay(null);
		// reset returns the player to the idle state from any state, including the stopped state
		// onPause leaves, so setDataSource can be called again.
		_mediaPlayer.reset();
		_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		AssetFileDescriptor afd = getResources().getAssets().openFd(_currentPlayingVideoName);
		_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// The descriptor is closed once setDataSource has returned.
		afd.close();

		_mediaPlayer.setDisplay(_surfaceView.getHolder());
		_mediaPlayer.prepareAsync();

		_mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Seeking is valid only once prepared, so a resumed clip seeks here.
				if (_lastPosition > 0) {
					_mediaPlayer.seekTo(_lastPosition);
					_lastPosition = 0;
				}
				_mediaPlayer.start();
			}
		});

		// 监听视频播放完毕事件
		_mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				if(!nextVideo())//没有视频了
				{
					finish();
				}
				else
				{
					try {
						play();
					} catch (IOException e) {
						e.printStackTrace();
						finish();
					}
				}
			}
		});		       
	}
	
	/**
	 * Builds the clip name for the current index. With one clip the name is used as given;
	 * otherwise it is split on dots and the index inserted, so "intro.mp4" with a count of 3 gives
	 * "intro_1.mp4", "intro_2.mp4" and "intro_3.mp4" on successive calls, then false on the
	 * fourth.
	 */
	private boolean nextVideo(){
		if(_currentVideoIndx > _videoClipCount )
		{
			return false;//没有视频了
		}
		
		if(_videoClipCount == 1)
		{
			_currentPlayingVideoName = _videoName;
		}
		else
		{
			String[] parts = _videoName.split("\\.");
			_currentPlayingVideoName = parts[0] + "_" + _currentVideoIndx + "." + parts[1];
		}
		
		_currentVideoIndx++;

		return true;
	}

	/**
	 * Returns false without calling the superclass, so no key press is handled in this method.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	protected void onPause() {
		// 如果用户离开此 Activity,记录位置并停止播放
		if (_mediaPlayer.isPlaying()) {
			_lastPosition = _mediaPlayer.getCurrentPosition();
			_mediaPlayer.stop();
		};
		super.onPause();
	}
	

	@Override
	protected void onDestroy() {
		// The player is released before the Unity message, which carries the original "video"
		// extra, not the name of the clip last played.
		if(_mediaPlayer != null){
			if(_mediaPlayer.isPlaying()){
				_mediaPlayer.stop();
			}
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		
		// An empty or absent "goName" extra makes onDestroy throw before super.onDestroy runs.
		if (TextUtils.isEmpty(_gameOjectCallback)) {
			throw new NullPointerException("gameObject is null, please set gameObject first");
		}
		UnityPlayer.UnitySendMessage(_gameOjectCallback, "onPlayVideoActivityDestroyed", _videoName);
		super.onDestroy();
	}
}
