/*
 * Plays one audio file at a time through a MediaPlayer. startPlay stops any current playback,
 * builds a new player from the remembered stream type and channel volumes, prepares it
 * synchronously and starts it; the player is kept only once start succeeds. Pause, resume, stop
 * and position all act on that kept player, and do nothing or report 0 when there is none.
 */
package com.evtatra.voicechat.amr;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evtatra.voicechat.callback.PlayCallBackListener;
import com.evtatra.voicechat.util.VoiceChatLog;

import java.io.IOException;

/**
 * 语音播放器; 没有播放时的设置用于下一次播放
 */
public class AmrPlayer {
	private MediaPlayer mediaPlayer = null;
	private PlayCallBackListener playCallBackListener = null;
	private boolean isPause = false;
	private float leftVolume = 1.0f;
	private float rightVolume = 1.0f;
	private int streamType = AudioManager.STREAM_MUSIC;

	public void setPlayCallBackListener(PlayCallBackListener listener) {
		playCallBackListener = listener;
	}

	/**
	 * 停止当前播放后播放文件
	 * @return 301 开始播放, 302 文件无法播放
	 */
	public int startPlay(String path) {
		stopPlay();
		// Captured now, so replacing the listener later does not change where this playback
		// reports.
		final PlayCallBackListener listener = playCallBackListener;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(streamType);
			player.setDataSource(path);
			player.setVolume(leftVolume, rightVolume);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Only the current player is torn down; the completion of a player that was
					// already replaced must not stop the newer one.
					if (mp == mediaPlayer) {
						stopPlay();
					}
					if (listener != null) {
						listener.onSuccess();
					}
				}
			});
			player.prepare();
			player.start();
		} catch (IOException | IllegalArgumentException e) {
			// Only IOException and IllegalArgumentException become 302; the half-built player is
			// released before the failure is reported.
			VoiceChatLog.e("播放失败: " + path, e);
			player.release();
			if (listener != null) {
				listener.onFailed("播放失败: " + e.getMessage());
			}
			return 302;
		}
		mediaPlayer = player;
		return 301;
	}

	public void pausePlay() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			isPause = true;
		}
	}

	public void resumePlay() {
		if (mediaPlayer != null && isPause) {
			mediaPlayer.start();
			isPause = false;
		}
	}

	public void stopPlay() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cleared even with no player, so isPause never outlives a stop.
		isPause = false;
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public boolean isPause() {
		return isPause;
	}

	/**
	 * @return 当前播放位置(毫秒)
	 */
	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	public void setVolume(float volume) {
		setChannelVolume(volume, volume);
	}

	public void setChannelVolume(float left, float right) {
		leftVolume = left;
		rightVolume = right;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(left, right);
		}
	}

	public void setAudioStreamType(int type) {
		streamType = type;
	}
}
