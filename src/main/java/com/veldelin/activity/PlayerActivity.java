/*
 * Plays the entry of the "playlist" extra selected by "selected" (default 0) in a full-screen
 * VideoView with a media controller, and finishes when playback completes. Only when the path
 * names an existing file does it call ASEncrypt.FileEncrypt on it, once before playback starts and
 * once more in onDestroy after stopping.
 */
package com.veldelin.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.veldelin.util.ASEncrypt;

import java.io.File;
import java.util.ArrayList;

/**
 * 播放器：播放 playlist 中选中的地址；本地文件（下载时已加密）播放前还原，关闭时再加密
 */
public class PlayerActivity extends Activity {
	private VideoView videoView;
	private String path;
	private boolean localVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> playlist = getIntent().getStringArrayListExtra("playlist");
		path = playlist.get(getIntent().getIntExtra("selected", 0));
		// isFile is false for a stream url, so a remote path skips both FileEncrypt calls.
		localVideo = new File(path).isFile();
		if (localVideo) {
			encrypt();
		}
		videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoPath(path);
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback is stopped before the second FileEncrypt call, so the player has released the
		// file by then.
		videoView.stopPlayback();
		if (localVideo) {
			encrypt();
		}
	}

	private void encrypt() {
		try {
			ASEncrypt.FileEncrypt(path, 'a');
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
