/*
 * Static facade for a voice-message SDK: initWithGameId stores the context, creates the player,
 * recorder and a shared Timer, and starts a background lookup of the voice server address, and
 * until it runs the recording methods return 203 and playback returns 0. A recording starts in
 * startRecord, which schedules a 10 ms elapsed-time task and a 150 ms volume task on the shared
 * Timer and reports to the caller through a main-thread Handler. stopRecord then converts
 * RecordAudio.wav to AMR and keeps both under the RecordAudioBak names, and uploadVoiceFile
 * renames those to a timestamped name and hands them to an UploadVoice task. The id returned on
 * upload success is the key from which download, playback and speech-to-text build their <id>.amr
 * and <id>.wav paths. All state is static, so every caller shares one recorder, player, Timer and
 * pending recording.
 */
package com.evtatra.voicechat.vcinterface;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechUtility;
import com.evtatra.voicechat.amr.AmrPlayer;
import com.evtatra.voicechat.amr.ExtAudioRecorder;
import com.evtatra.voicechat.callback.DownloadCallBackListener;
import com.evtatra.voicechat.callback.PlayCallBackListener;
import com.evtatra.voicechat.callback.RecordCallBackListener;
import com.evtatra.voicechat.callback.SendCallBackListener;
import com.evtatra.voicechat.callback.StopCallBackListener;
import com.evtatra.voicechat.callback.TimeOutCallBackListsener;
import com.evtatra.voicechat.callback.UploadCallBackListener;
import com.evtatra.voicechat.callback.VoiceToWordCallBackListener;
import com.evtatra.voicechat.callback.VolumeCallBackListener;
import com.evtatra.voicechat.contants.VoiceMessageParam;
import com.evtatra.voicechat.network.DownloadVoice;
import com.evtatra.voicechat.network.GetVoiceServerIp;
import com.evtatra.voicechat.network.UploadVoice;
import com.evtatra.voicechat.util.FileUtils;
import com.evtatra.voicechat.util.JsonParser;
import com.evtatra.voicechat.util.SortUtil;
import com.evtatra.voicechat.util.ThreadPoolManager;
import com.evtatra.voicechat.util.VoiceChatLog;
import com.evtatra.voicechat.util.WriteAudioUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceChatInterface {
	/**
	 * Application context saved by initWithGameId; uploads and the speech-to-text setup read it
	 * from here.
	 */
	static Context context;
	static AmrPlayer playerInstance = null;//播放器
	static ExtAudioRecorder extRecorderInstance = null;//录音设备
	static DownloadVoice downloadInstance = null;//下载语音文件Runable
	static UploadVoice uploadInstance = null;//上传语音文件Runable
	/**
	 * Created in initWithGameId, which cancels the one before, and kept for every recording.
	 * clearTimerTask only cancels tasks and never cancels the Timer, so it stays usable for the
	 * next recording.
	 */
	static Timer timer;
	/**
	 * The tasks of the current recording; clearTimerTask cancels them and sets both back to null,
	 * so they are null between recordings.
	 */
	static TimerTask timerTask;
	static TimerTask soundMeterTimerTask;
	/**
	 * Elapsed recording time in seconds. It is advanced by the 10 ms timer task and reset to 0 by
	 * stopRecord, the cancel methods and a start that stops a running recording.
	 */
	static float time = 0;
	/**
	 * Current server-address lookup task. Each new lookup disconnects the previous one before
	 * replacing it, and upload and download start a fresh one whenever voiceIp is null or
	 * voicePort is 0.
	 */
	static GetVoiceServerIp getIpInstance = null;
	static String appName;
	static String appVer;
	static AudioManager audioManager = null;

	/**音乐*/
	public static final int STREAM_MUSIC = AudioManager.STREAM_MUSIC;
	/**通知*/
	public static final int STREAM_NOTIFICATION = AudioManager.STREAM_NOTIFICATION;
	/**系统*/
	public static final int STREAM_SYSTEM = AudioManager.STREAM_SYSTEM;
	/**警报*/
	public static final int STREAM_ALARM = AudioManager.STREAM_ALARM;


	static String strAppID = "";//申请的语音转文字AppID
	/**
	 * Set by setVoice2Word; when true a successful upload keeps its WAV copy as <id>.wav so
	 * convertVoice2Word can find it, otherwise that WAV is deleted.
	 */
	static boolean isVoice2WordOpen = false;//是否开启语音转文字
	static String SDK_VERSION = "2.1.246.2016_5_16.Android";//SDK版本

	/**
	 * Must run before recording or playback. Calling it again replaces the Timer, the player, the
	 * recorder reference and the lookup task. It always returns true; a null AudioManager is only
	 * logged, and the speaker and solo methods then do nothing.
	 */
	public static boolean initWithGameId(Context ctx, int gameId, int zoneId, int userId, String appname, String appVersion) {
		VoiceChatLog.d("------------开始初始化语音SDK------------");
		VoiceChatLog.d("当前SDK版本：" + SDK_VERSION);
		VoiceChatLog.d("当前系统Android：" + Build.MODEL + " Version:"
				+ Build.VERSION.SDK_INT + " Release:"
				+ Build.VERSION.RELEASE);
		VoiceChatLog.d("GID=" + gameId + " ZID=" + zoneId + " UID=" + userId
				+ " appName=" + appname + " appVer=" + appVersion);

		context = ctx;
		appName = appname;
		appVer = appVersion;

		// Cancelling the old Timer also drops the tasks of any recording in progress, since the
		// new Timer starts with no tasks.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();


		//使用AudioManager
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			VoiceChatLog.d("获取系统服务失败: audioManager is null");
		}

		VoiceChatLog.d("初始化语音文件目录...");
		// Prepares the voice data directory that every file path in this class is built from
		// through FileUtils.VOICE_DATA_DIR.
		FileUtils.initDataPath(context);
		VoiceChatLog.d("初始化语音文件目录完成");

		VoiceMessageParam.GameID = gameId;
		VoiceMessageParam.ZoneID = zoneId;
		VoiceMessageParam.UserID = userId;

		//初始化播放器
		VoiceChatLog.d("初始化播放器...");
		playerInstance = new AmrPlayer();
		VoiceChatLog.d("初始化播放器完成");

		//初始化录音设备
		VoiceChatLog.d("初始化录音设备...");
		extRecorderInstance = ExtAudioRecorder.getInstanse(false);
		VoiceChatLog.d("初始化播放器完成");

		//获取语音服务器地址
		VoiceMessageParam.voiceIp = null;
		if (getIpInstance != null) {
			getIpInstance.disconnect();
		}
		getIpInstance = new GetVoiceServerIp(gameId, zoneId, appName, appVer);
		VoiceChatLog.d("启动获取语音上传服务器地址线程");
		ThreadPoolManager.getInstance().execute(getIpInstance);

		//清理过期的录音文件
		VoiceChatLog.d("启动旧语音文件清理线程");
		// The cleanup runs on the thread pool, so this method returns before any old file is
		// removed.
		clearOldAudioFiles();
		VoiceChatLog.d("------------语音SDK初始化完成------------");
		return true;
	}

	/**
	 * 获取当前是否为扬声器模式
	 * @return
	 */
	public static boolean getAudioSpeakerOn() {
		// Speaker mode is read as MODE_NORMAL; any other mode, such as MODE_IN_CALL set by
		// setAudioSpeakerOn(false), counts as off, and a missing AudioManager gives false.
		return audioManager != null
				&& audioManager.getMode() == AudioManager.MODE_NORMAL;
	}

	/**
	 * 设置扬声器模式
	 * @param bSpeakerOn
	 */
	public static void setAudioSpeakerOn(boolean bSpeakerOn) {
		if (audioManager == null) {
			VoiceChatLog.d("audioManager is null");
			return;
		}

		// Switching between MODE_NORMAL and MODE_IN_CALL is exactly what getAudioSpeakerOn reads
		// back.
		if (bSpeakerOn) {
			VoiceChatLog.d("扬声器模式");
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			VoiceChatLog.d("扬声器模式");
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	/**
	 * 播放语音
	 * @param audioID 语音ID
	 * @return 播放器返回的结果，文件不存在或播放器未初始化时为0
	 */
	@Deprecated
	public static int playAudio(long audioID) {
		// The local file is <audioID>.amr in the voice directory; a missing file or player gives
		// 0, otherwise the player's own result is returned.
		String strAudioFilePath = FileUtils.VOICE_DATA_DIR + audioID + ".amr";
		if (FileUtils.isFileExist(strAudioFilePath)) {
			VoiceChatLog.d("录音文件的位置为：" + strAudioFilePath);
			VoiceChatLog.d("录音文件的大小为："
					+ FileUtils.FormetFileSize(FileUtils.getFileSize(FileUtils.VOICE_DATA_DIR + audioID + ".amr")));
			if (playerInstance != null) {
				return playerInstance.startPlay(strAudioFilePath);
			}
		}
		VoiceChatLog.w("file " + audioID + ".amr not exist!");
		return 0;
	}
	/**
	 * 播放语音
	 * @param audioID 语音ID
	 * @param playBackListener 播放结果回调
	 * @return 播放器返回的结果，文件不存在或播放器未初始化时为0
	 */
	public static int playAudio(long audioID, PlayCallBackListener playBackListener) {
		String strAudioFilePath = FileUtils.VOICE_DATA_DIR + audioID + ".amr";
		if (FileUtils.isFileExist(strAudioFilePath)) {
			VoiceChatLog.d("录音文件的位置为：" + strAudioFilePath);
			VoiceChatLog.d("录音文件的大小为："
					+ FileUtils.FormetFileSize(FileUtils.getFileSize(FileUtils.VOICE_DATA_DIR + audioID + ".amr")));
			if (playerInstance != null) {
				// The listener is set before startPlay so it is already in place when playback
				// begins.
				playerInstance.setPlayCallBackListener(playBackListener);
				return playerInstance.startPlay(strAudioFilePath);
			}
		}
		VoiceChatLog.w("file " + audioID + ".amr not exist!");
		return 0;
	}

	/**
	 * 暂停播放
	 */
	public static void pauseAudioPlay() {
		if (playerInstance != null) {
			playerInstance.pausePlay();
		}
	}


	/**
	 * 暂停后恢复播放
	 */
	public static void resumeAudioPlay() {
		if (playerInstance != null) {
			playerInstance.resumePlay();
		}
	}

	/**
	 * 停止播放
	 */
	public static void stopAudioPlay() {
		if (playerInstance != null) {
			playerInstance.stopPlay();
		}
	}

	/**
	 * 开始录音
	 * @param recordListener 录音结果的回调接口
	 * @return 成功 : 开始录音,201
	 * 		  失败: 203 SDK还没初始化
	 *  	  213 录音设备发生未知错误，录音启动失败
	 */
	public static int startRecord(RecordCallBackListener recordListener) {
		// Checks the recorder, stops any running recording without converting it, deletes the
		// previous RecordAudioBak files, starts the recorder and only then schedules the timing
		// and volume tasks.
		int ret = 0;

		// SDK还没初始化
		if (extRecorderInstance == null) {
			VoiceChatLog.e("录音设备未初始化.");
			if(recordListener!=null){
				recordListener.onError("录音设备未初始化");
			}
			ret = 203;
			return ret;
		}
		//防止未取消录音
		if (extRecorderInstance.isRecording()) {
			extRecorderInstance.stop();
			VoiceChatLog.d("已取消上次录音");
			clearTimerTask();
			time = 0;
		}
		// Removing the last stopped recording's files means a later uploadVoiceFile fails with 211
		// unless stopRecord produces new ones.
		FileUtils.deleteFile(FileUtils.VOICE_DATA_DIR + "RecordAudioBak.amr");
		FileUtils.deleteFile(FileUtils.VOICE_DATA_DIR + "RecordAudioBak.wav");

		// Runs on the main looper so listener callbacks reach the UI thread while the timer tasks
		// post from the Timer thread. Message what 0 carries the elapsed time, 1 signals the limit
		// and 10 carries the volume.
		final Handler uiHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						VoiceChatLog.d("剩余时间");
						if(recordListener!=null){
							Bundle bd = msg.getData();
							// Example: with record_long_time 60 and an elapsed time of 52.5 in the
							// Bundle, onTimeRemain receives 7.5.
							recordListener.onTimeRemain(VoiceMessageParam.record_long_time - bd.getFloat("time"));
						}
						break;
					case 1://录音时间到
						VoiceChatLog.d("时间到");
						if(recordListener!=null){
							recordListener.onTimeUp("达到"+VoiceMessageParam.record_long_time+"秒录音限制，系统自动停止录音");
						}
						break;
					case 10:
						VoiceChatLog.d("返回声音的大小"+msg.obj);
						if(recordListener!=null){
							recordListener.onVolume((Double)msg.obj);
						}
				}
			}
		};

		// 开始录音
		if (extRecorderInstance.start()==false) {//出错
			VoiceChatLog.e("error occur, try to reset recorder");
			extRecorderInstance.reset();
			ret = 213;
			if(recordListener!=null){
				recordListener.onError("录音设备发生未知错误，录音启动失败");
			}
		} else {//正常启动
			FileUtils.duration = 0;
			// Adds 0.01 s per 10 ms tick to the static time, so time counts ticks rather than
			// reading a clock; schedule uses fixed delay, so late ticks are not made up.
			timerTask = new TimerTask() {
				boolean isTimeUp = false;

				@Override
				public void run() {
					if (!isTimeUp) {
						time += 0.01f;
						// Remaining-time messages go out only in the last 10 seconds: with a limit
						// of 60 that is while time is above 50, about 100 messages per second.
						// isTimeUp keeps this task from acting again if it runs once more after
						// stopRecord cancels it.
						if (time >= VoiceMessageParam.record_long_time) {
							isTimeUp = true;
							// stopRecord runs here on the Timer thread, so its onStop or onError
							// callback arrives on that thread, while onTimeUp follows on the main
							// thread.
							stopRecord();
							uiHandler.sendEmptyMessage(1);
						} else if (time > VoiceMessageParam.record_long_time - 10) {
							Message msg = new Message();
							msg.what = 0;
							Bundle bd = new Bundle();
							bd.putFloat("time", time);
							msg.setData(bd);
							uiHandler.sendMessage(msg);
						}
					}
				}
			};

			// Samples the recorder amplitude every 150 ms after a first delay of 150 ms and posts
			// it as a Double with what 10.
			soundMeterTimerTask = new TimerTask() {
				public void run() {
					double db = extRecorderInstance.getAmplitude();
					Message msg = new Message();
					msg.what = 10;
					msg.obj = db;
					uiHandler.sendMessage(msg);
				}
			};

			timer.schedule(timerTask, 0, 10);
			timer.schedule(soundMeterTimerTask, 150, 150);

			VoiceChatLog.d("录音开始");
			ret = 201;
			if(recordListener!=null){
				recordListener.onStart();
			}
			// Stored only after a successful start, so stopRecord reports onStop or onError to the
			// listener of the recording that actually began.
			recordCallBackListener = recordListener;
		}
		return ret;
	}
	/**
	 * Listener of the last successful startRecord. Neither stop nor cancel clears it, so a later
	 * stopRecord still reports to it.
	 */
	static RecordCallBackListener recordCallBackListener=null;
	/**
	 * 取消本次录音
	 * @return 成功：录音取消,205
	 * 		  失败:211, 当前没有设备正在录音
	 *  	  203, SDK还没初始化
	 *  	  212, 删除录音文件失败
	 */
	public static int cancelRecord() {
		// Stops without converting and deletes only RecordAudio.wav; the result is 205, or 212 if
		// that delete fails after the recording has already stopped.
		int ret = 0;
		// SDK还没初始化
		if (extRecorderInstance == null) {
			VoiceChatLog.e("录音设备还没有准备好.");
			ret = 203;
			return ret;
		}
		// 当前没有设备正在录音
		if (!extRecorderInstance.isRecording()) {
			VoiceChatLog.e("当前没有设备正在录音.");
			ret = 211;
			return ret;
		}
		// 停止录音
		extRecorderInstance.stop();
		FileUtils.duration = 0;
		time = 0;

		clearTimerTask();

		if (!FileUtils.deleteFile(FileUtils.VOICE_DATA_DIR+"RecordAudio.wav")) {
			VoiceChatLog.e("删除录音文件失败");
			ret = 212;
		} else {
			VoiceChatLog.d("录音取消");
			ret = 205;
		}

		return ret;
	}

	/**
	 * 清除所有语音文件
	 */
	public static void clearAllAudioFile() {
		// Deletes every top-level entry in the voice directory, including downloaded <id>.amr
		// files and any pending RecordAudioBak files. Individual delete results are ignored, and a
		// subdirectory that still has content is left in place because File.delete cannot remove
		// it.
		if (!FileUtils.isIsInit()) {
			VoiceChatLog.d("请先调用initWithGameId初始化语音目录");
			return;
		}
		VoiceChatLog.d("clearAllAudioFile 录音目录的位置为：" + FileUtils.VOICE_DATA_DIR);
		try {
			File destDir = new File(FileUtils.VOICE_DATA_DIR);
			if (destDir != null && destDir.isDirectory()) {
				File[] files = destDir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						VoiceChatLog.d("删除文件： " + files[i].getName());
						files[i].delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			VoiceChatLog.e("clearAllAudioFile Error");
		}
	}

	/**
	 * 清除旧的语音文件
	 */
	public static void clearOldAudioFiles() {
		if (!FileUtils.isIsInit()) {
			VoiceChatLog.d("请先调用initWithGameId初始化语音目录");
			return;
		}
		// Deletes only when the directory is above 10 MB (10*1024*1024 bytes). Files are removed
		// one at a time in the order SortUtil.bubbleSort leaves them, and the size is measured
		// again after each delete, stopping once it is under 5 MB; a 12 MB directory therefore
		// ends just under 5 MB, not at 10.
		ThreadPoolManager.getInstance().execute(
				new Runnable() {
					@Override
					public void run() {
						VoiceChatLog.d("clearOldAudioFiles"
								+ "录音目录的位置为：" + FileUtils.VOICE_DATA_DIR);
						VoiceChatLog.d("录音目录的大小为："
								+ FileUtils.FormetFileSize(FileUtils.getDirSize(FileUtils.VOICE_DATA_DIR)));

						try {
							if (FileUtils.getDirSize(FileUtils.VOICE_DATA_DIR) > 10 * 1024 * 1024L) {
								File destDir = new File(FileUtils.VOICE_DATA_DIR);
								File[] files;
								if (destDir != null && destDir.isDirectory()) {
									files = destDir.listFiles();
									if (files != null) {
										SortUtil.bubbleSort(files);
										for (int i = 0; i < files.length; i++) {
											VoiceChatLog.d("删除文件： "
													+ files[i].getName());
											files[i].delete();

											if (FileUtils.getDirSize(FileUtils.VOICE_DATA_DIR) < 5 * 1024 * 1024L) {
												return;
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							VoiceChatLog.e("clearOldVoiceFiles Error");
						}
					}
				});
	}

	/**
	 * 上传录音文件
	 * @param uploadListener 上传录音文件的回调接口
	 * @return 成功 : 录音发送已启动,210
	 * 		  失败: 402, 没有语音服务器地址
	 *  	  211, 上传失败, 录音文件不存在
	 */
	public static int uploadVoiceFile(UploadCallBackListener uploadListener) {
		int ret = 0;

		// With no address the listener gets onFailed at once, nothing is renamed, and a new lookup
		// starts so a later call may find an address.
		if (VoiceMessageParam.voiceIp == null || VoiceMessageParam.voicePort == 0) {
			VoiceChatLog.w("没有语音服务器地址，无法上传");

			VoiceChatLog.d("尝试获取语音服务器地址");
			if (uploadListener != null) {
				uploadListener.onFailed("上传失败, 没有获取语音服务器上传地址");
			}
			if (getIpInstance != null) {
				getIpInstance.disconnect();
			}
			getIpInstance = new GetVoiceServerIp(VoiceMessageParam.GameID, VoiceMessageParam.ZoneID, appName, appVer);
			ThreadPoolManager.getInstance().execute(getIpInstance);
			return 402;
		}

		// The timestamped name keeps each upload's files apart from a new recording written to
		// RecordAudioBak. Renaming the AMR also consumes it: a second call without a new
		// stopRecord finds no RecordAudioBak.amr and returns 211.
		final String uploadFileName = FileUtils.VOICE_DATA_DIR + "ClientRecAudio" + System.currentTimeMillis();
		final String uploadamrfile=uploadFileName + ".amr";
		final String uploadwavfile=uploadFileName + ".wav";
		if(!FileUtils.renameFile(FileUtils.VOICE_DATA_DIR+"RecordAudioBak.amr",uploadFileName + ".amr")) {
			VoiceChatLog.w("上传失败, 录音文件不存在");
			if (uploadListener != null) {
				uploadListener.onFailed("上传失败, 录音文件不存在");
			}
			ret = 211;
			return ret;
		}
		// The result of the WAV rename is not checked.
		FileUtils.renameFile(FileUtils.VOICE_DATA_DIR+"RecordAudioBak.wav",uploadFileName + ".wav");
		// Every outcome other than success deletes both timestamped files; success keeps the AMR
		// under its timestamped name and either renames the WAV to <id>.wav or deletes it. With a
		// null uploadListener the switch is skipped entirely, so the files are left as they are.
		Handler uploadHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (uploadListener != null) {
					switch (msg.what) {
						case 0:// 上传失败
							VoiceChatLog.e("上传失败");
							FileUtils.deleteFile(uploadamrfile);
							VoiceChatLog.e("delete amr file:"+uploadamrfile);
							FileUtils.deleteFile(uploadwavfile);
							VoiceChatLog.e("delete amr file:" + uploadwavfile);
							uploadListener.onFailed("上传失败, 服务器错误");
							break;
						case 1:// 上传成功
							VoiceChatLog.d("上传成功，得到id");
							Bundle bd = msg.getData();

							if(isVoice2WordOpen) {
								// Example: id 123 renames ClientRecAudio<millis>.wav to 123.wav,
								// the name that convertVoice2Word(123, ...) looks for.
								long id=bd.getLong("id");
								FileUtils.renameFile(uploadwavfile,FileUtils.VOICE_DATA_DIR+id+".wav");
								VoiceChatLog.d("renameFile "+uploadwavfile+" to "+FileUtils.VOICE_DATA_DIR+id+".wav");
							}else {
								FileUtils.deleteFile(uploadwavfile);
								VoiceChatLog.d("delete wav file:" + uploadwavfile);
							}
							uploadListener.onSuccess(bd.getLong("id"));
							break;
						case 2:// 取消上传
							VoiceChatLog.e("取消上传");
							FileUtils.deleteFile(uploadamrfile);
							VoiceChatLog.e("delete amr file:" + uploadamrfile);
							FileUtils.deleteFile(uploadwavfile);
							VoiceChatLog.e("delete amr file:" + uploadwavfile);
							uploadListener.onFailed("取消上传");
							break;
						case 3:// 上传超时
							VoiceChatLog.e("上传失败, Socket Time Out!");
							FileUtils.deleteFile(uploadamrfile);
							VoiceChatLog.e("delete amr file:" + uploadamrfile);
							FileUtils.deleteFile(uploadwavfile);
							VoiceChatLog.e("delete amr file:" + uploadwavfile);
							uploadListener.onFailed("上传失败, Socket Time Out!");
							break;
						default:// 未知失败
							VoiceChatLog.e("上传失败");
							FileUtils.deleteFile(uploadamrfile);
							VoiceChatLog.e("delete amr file:" + uploadamrfile);
							FileUtils.deleteFile(uploadwavfile);
							VoiceChatLog.e("delete amr file:" + uploadwavfile);
							uploadListener.onFailed("上传失败, 未知错误");
							break;
					}
				}
			}
		};

		// uploadInstance is overwritten by each call; an earlier upload keeps running and reports
		// through its own handler.
		uploadInstance = new UploadVoice(uploadHandler, context);
		uploadInstance.setUploadFileName(uploadamrfile,uploadwavfile);
		ThreadPoolManager.getInstance().execute(uploadInstance);
		VoiceChatLog.d("录音发送已启动");
		ret = 210;
		return ret;
	}

	/**
	 * 下载录音文件
	 * @param audioID 语音ID
	 * @param downloadListener 下载语音文件的回调接口
	 * @return 成功 : 正在去录音服务器下载录音文件,508
	 * 		  失败: 502, 没有语音服务器地址，重新获取语音服务器地址
	 */
	public static int downloadVoiceFile(long audioID,
										DownloadCallBackListener downloadListener) {
		int ret = 0;

		// The handler takes the id from the message Bundle rather than audioID and reports every
		// code other than 1 through onFailed with that id.
		Handler DLHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bd = msg.getData();
				long id=bd.getLong("id");
				switch (msg.what) {
					case 0:// 下载失败，下载文件大小不对
						VoiceChatLog.w("语音:" + bd.getLong("id") + " 下载失败 ,下载的文件大小不对");
						if (downloadListener != null) {
							downloadListener.onFailed(id,"语音:" + id
									+ " 下载失败 ,下载的文件大小不对");
						}
						break;
					case 1:// 下载成功
						VoiceChatLog.d("语音:" + id + " 下载成功");
						if (downloadListener != null) {
							downloadListener.onSuccess(id);
						}
						break;
					case 2:// 取消下载
						VoiceChatLog.w("语音:" + bd.getLong("id") + " 取消下载");
						if (downloadListener != null) {
							downloadListener.onFailed(id,"语音:" + id + " 取消下载");
						}
						break;
					case 3:// 下载超时
						VoiceChatLog.w("语音:" + bd.getLong("id") + " 下载失败, Socket Time Out!");
						if (downloadListener != null) {
							downloadListener.onFailed(id,"语音:" + id + " 下载失败, Socket Time Out!");
						}
						break;
					default:// 未知失败
						VoiceChatLog.w("语音:" + bd.getLong("id") + " 下载失败");
						if (downloadListener != null) {
							downloadListener.onFailed(id,"语音:" + id + " 下载失败, 未知错误");
						}
						break;
				}
			}
		};

		// Same address handling as uploadVoiceFile: the listener fails at once with audioID, a new
		// lookup starts, and 502 is returned without downloading.
		if (VoiceMessageParam.voiceIp == null
				|| VoiceMessageParam.voicePort == 0) {
			VoiceChatLog.w("没有语音服务器地址，无法下载");

			VoiceChatLog.d("尝试获取语音服务器地址");
			if (downloadListener != null) {
				downloadListener.onFailed(audioID,"语音:" + audioID + " 下载失败, 没有语音服务器地址");
			}
			if (getIpInstance != null) {
				getIpInstance.disconnect();
			}

			getIpInstance = new GetVoiceServerIp(VoiceMessageParam.GameID,
					VoiceMessageParam.ZoneID, appName, appVer);
			ThreadPoolManager.getInstance().execute(getIpInstance);
			return 502;
		}

		// 开启下载线程
		downloadInstance = new DownloadVoice(DLHandler, audioID);
		ThreadPoolManager.getInstance().execute(downloadInstance);
		VoiceChatLog.d("正在去录音服务器下载录音文件");
		ret = 508;
		return ret;
	}

	/**
	 * Cancels both recording tasks and purges them from the Timer but keeps the Timer itself, so
	 * the next recording can schedule on it. It relies on initWithGameId having created timer; its
	 * callers first check extRecorderInstance, which that method sets as well.
	 */
	private static void clearTimerTask() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (soundMeterTimerTask != null) {
			soundMeterTimerTask.cancel();
			soundMeterTimerTask = null;
		}

		timer.purge();

	}

	/**
	 * 判断语音文件是否存在
	 * @param audioID
	 * @return true/false
	 */
	public static boolean isVoiceFileExist(long audioID) {
		// Checks only the .amr file; the .wav that speech-to-text needs is not part of this check.
		return FileUtils.isFileExist(FileUtils.VOICE_DATA_DIR + audioID + ".amr");
	}

	/**
	 * 判断当前是否正在播放录音
	 * @return true/false
	 */
	public static boolean isAudioPlaying() {
		return playerInstance != null ? playerInstance.isPlaying() : false;
	}
	/**
	 * 判断当前是否暂停播放录音
	 * @return true/false
	 */
	public static boolean isAudioPause() {
		return playerInstance != null ? playerInstance.isPause() : false;
	}

	public static int getCurrentPlayPosition() {
		if (playerInstance.isPlaying()) {
			return playerInstance.getCurrentPosition();
		}
		// Returns -1 whenever the player is not playing, including while paused.
		return -1;
	}

	/**
	 * 获取录音文件的路径
	 * @param audioID
	 * @return 录音地址
	 */
	public static String getVoiceNameByID(long audioID) {
		// Builds the path only; whether the file exists is not checked.
		return FileUtils.VOICE_DATA_DIR + audioID + ".amr";
	}


	/**
	 * 根据录音文件ID删除本地录音文件
	 * @param audioID
	 * @return true / false
	 */
	public static boolean deleteVoiceFileByID(long audioID) {
		String strAudioAmr = FileUtils.VOICE_DATA_DIR + audioID + ".amr";
		String strAudioWav = FileUtils.VOICE_DATA_DIR + audioID + ".wav";
		// True only when both deletes report success; if the AMR delete fails, the && skips the
		// WAV delete.
		if (FileUtils.deleteFile(strAudioAmr) && FileUtils.deleteFile(strAudioWav)) {
			return true;
		}
		return false;
	}

	/**
	 * 在游戏中切换区
	 * @param gameId 游戏id
	 * @param zoneId 区id
	 * @param userId 用户id
	 */
	public static void switchGameVoiceServer(int gameId, int zoneId, int userId, String appname, String appVersion) {
		// Unlike initWithGameId this leaves the player, recorder, Timer and files alone; it only
		// changes the ids and app details and restarts the address lookup.
		VoiceMessageParam.voiceIp = null;
		VoiceMessageParam.GameID = gameId;
		VoiceMessageParam.ZoneID = zoneId;
		VoiceMessageParam.UserID = userId;
		appName = appname;
		appVer = appVersion;
		if (getIpInstance != null) {
			getIpInstance.disconnect();
		}
		getIpInstance = new GetVoiceServerIp(gameId, zoneId, appName, appVer);
		ThreadPoolManager.getInstance().execute(getIpInstance);
	}

	/**
	 * 设置最长录音时间
	 * @param recordLongTime 录音的最长时间 (秒为单位)
	 */
	public static void setRecordMaxTime(float recordLongTime) {
		// The timing task reads this on every tick, so a change during a recording moves both the
		// limit and the 10-second warning window at once.
		VoiceMessageParam.record_long_time = recordLongTime;
	}

	/**
	 * 设置最低录音时间
	 * @param recordShortTime
	 */
	public static void setRecordMinTime(float recordShortTime) {
		// stopRecord compares the elapsed time with this value; a recording shorter than it is
		// deleted and gives 207.
		VoiceMessageParam.record_short_time = recordShortTime;
	}

	/**
	 * 设置日志信息输出
	 * @param bDebug true:则输出Voice相关的日志，
	 * 	              false:则关闭Voice相关的日志
	 */
	public static void setLogDebug(boolean bDebug) {
		VoiceChatLog.setDebug(bDebug);
	}

	/**
	 * 设置通道的音量
	 * @param left 左声道的音量
	 * @param right 右声道的音量
	 */
	public static void setChannelVolume(float left, float right) {
		if (playerInstance != null) {
			playerInstance.setChannelVolume(left, right);
		}
	}

	/**
	 * 设置播放语音的音量
	 * @param volume 设置语音播放的音量
	 */
	public static void setPlayVolume(float volume) {
		if (playerInstance != null) {
			playerInstance.setVolume(volume);
		}
	}

	/**
	 * 设置通话音频流的独占(solo)模式
	 * @param isClean true :开启独占
	 * 				  false:关闭独占
	 */
	public static void setRecordSolo(boolean isClean) {
		if (audioManager != null) {
			audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL,
					isClean);
		}
	}

	/**
	 * Takes one of the STREAM_ constants above and passes it to the player; nothing happens before
	 * initWithGameId creates the player.
	 */
	public static void setAudioStreamType(int streamType) {
		if (playerInstance != null) {
			playerInstance.setAudioStreamType(streamType);
		}
	}

	/**
	 * Must follow initWithGameId because it uses the saved context. Passing false only clears the
	 * flag, so later uploads delete their WAV, while the recognizer keeps whatever setup it
	 * already had.
	 */
	public static void setVoice2Word(boolean use,String appid){
		strAppID=appid;
		isVoice2WordOpen=use;
		//创建语音配置对象
		if(isVoice2WordOpen) {
			SpeechUtility.createUtility(context, "appid=" + strAppID);
			Setting.setShowLog(false);
			WriteAudioUtils.initRecognizer(context);
		}
	}
	public static void setVoiceLanguage(String language){
		WriteAudioUtils.setVoiceLanguage(language);
	}

	/**
	 * 转换语音为文字
	 * @param audioID 语音ID
	 * @param convertListener 语音转文字结果的回调接口
	 * @return 成功 : 开始语音转文字,604
	 * 		  失败: 603, 未开启语音转文字或语音文件不存在
	 */
	public static int convertVoice2Word(long audioID, final VoiceToWordCallBackListener convertListener) {
		// Needs <audioID>.wav in the voice directory, which an upload keeps only when it succeeded
		// while isVoice2WordOpen was true. Both failure paths return 603, and each also reports
		// onError.
		if(!isVoice2WordOpen){
			VoiceChatLog.d("游戏并没有开启语音转文字");
			if(convertListener!=null){
				convertListener.onError(audioID,"游戏并没有开启语音转文字！！");
			}
			return 603;
		}
		String strAudioFilePath = FileUtils.VOICE_DATA_DIR + audioID + ".wav";
		// Message what 1 carries "words" and what 0 carries "error", both alongside "id"; any
		// other code is reported as an unknown error.
		Handler Voice2WordHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bd = msg.getData();
				long id=bd.getLong("id");
				switch (msg.what) {
					case 1://转文字成功
						VoiceChatLog.d("语音"+id+"转文字结果："+bd.getString("words"));
						if(convertListener!=null){
							convertListener.onSuccess(id,bd.getString("words"));
						}
						break;
					case 0://转文字失败
						VoiceChatLog.d("语音"+id+"转文字失败："+bd.getString("error"));
						if(convertListener!=null){
							convertListener.onError(id,bd.getString("error"));
						}
						break;
					default:
						VoiceChatLog.d("语音转文字失败：未知错误");
						if(convertListener!=null){
							convertListener.onError(id,"语音转文字失败：未知错误");
						}
						break;
				}
			}
		};
		if (FileUtils.isFileExist(strAudioFilePath)) {
			VoiceChatLog.d("convertVoice2Word start id:" + audioID);
			WriteAudioUtils.sendAudio2Server(audioID,Voice2WordHandler);
			return 604;
		} else {
			if(convertListener!=null){
				convertListener.onError(audioID,"语音文件不存在");
			}
		}
			return 603;
	}

	/**
	 *内存回收
	 */
	public static void systemGC(){
		System.gc();
	}
	public static boolean isVoice2WordOpen(){
	return isVoice2WordOpen;
	}
	/**
	 * Parses the text with JsonParser and reads "sn" from the same JSON string. The map then holds
	 * a single entry, so the result is just the parsed text; a JSON error leaves sn null, which
	 * LinkedHashMap accepts as a key.
	 */
	public static String getRecognizerStr(RecognizerResult rst){
		String text = JsonParser.parseIatResult(rst.getResultString());

		String sn =null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(rst.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> mIatResults = new LinkedHashMap<String, String>();
		mIatResults.put(sn, text);


		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}
		return resultBuffer.toString();
	}

	public static String getAppVersion(){
		return appVer;
	}
	public static String getAppName(){
		return appName;
	}

	/**
	 * 设置服务器的地址及上传端口号
	 * @param ip 上传录音文件的地址
	 * @param port 上传录音文件的服务器端口号
	 */

	public static void setServerAddress(String ip, int port){
		VoiceMessageParam.setServerAddress(ip,port);
	}

	/**
	 * 设置SocketTimeOut的时间
	 * @param timeOut 超时时间
	 */

	public static void setSocketReadTimeOut(int timeOut){
		VoiceMessageParam.SOCKET_READ_TIMEOUT=timeOut;
	}
	
	/**
	 * 开始录音，结束前10s回调剩余时间，时间到时回调{@link TimeOutCallBackListsener#onTimeUp}<br/>
	 * @param timeListener 结束前10s回调接口
	 * @param volumeListener 音量回调接口
	 * @return 成功 : 开始录音,201
	 * 		  失败: 203 SDK还没初始化
	 *  	  213 录音设备发生未知错误，录音启动失败
	 */
	@Deprecated	
	public static int beginRecordingOnMoreThan10s(final TimeOutCallBackListsener timeListener,final VolumeCallBackListener volumeListener){
		// Same setup as startRecord, but the listeners are captured per call instead of stored,
		// and errors are only returned. Reaching the limit only posts onTimeUp(206): this method
		// does not call stopRecord, so the recorder keeps running until stopAudioOnCompletion or
		// stopRecord.
		int ret = 0;

		// SDK还没初始化
		if (extRecorderInstance == null) {
			VoiceChatLog.e("录音设备未初始化.");
			ret = 203;
			return ret;
		}	
		//防止未取消录音
		if (extRecorderInstance.isRecording()) {
			extRecorderInstance.stop();			
			VoiceChatLog.d("已取消上次录音");
			clearTimerTask();
			time = 0;
		}
		FileUtils.deleteFile(FileUtils.VOICE_DATA_DIR + "RecordAudioBak.amr");
		FileUtils.deleteFile(FileUtils.VOICE_DATA_DIR + "RecordAudioBak.wav");
			
		final Handler uiHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					VoiceChatLog.d("剩余时间");
					if(timeListener!=null){
						Bundle bd = msg.getData();
						timeListener.onTimeRemain(VoiceMessageParam.record_long_time - bd.getFloat("time"));
					}
					break;
				case 1://录音时间到
					VoiceChatLog.d("时间到");
					if(timeListener!=null){
						timeListener.onTimeUp(206);
					}
					break;
				case 10:
					VoiceChatLog.d("返回声音的大小"+msg.obj);
					if(volumeListener!=null){
						volumeListener.onVolume((Double)msg.obj);	
					}					
					break;
				}
			}
		};

		// 开始录音
		if (extRecorderInstance.start()==false) {//出错
			VoiceChatLog.e("error occur, try to reset recorder");
			extRecorderInstance.reset();
			ret = 213;			
		} else {//正常启动
			FileUtils.duration = 0;
			timerTask = new TimerTask() {
				boolean isTimeUp = false;

				@Override
				public void run() {
					if (!isTimeUp) {
						time += 0.01f;
						// Once the limit is reached, isTimeUp stops further counting, so time
						// stays at the limit until a stop method reads and resets it, while the
						// task keeps being run every 10 ms.
						if (time >= VoiceMessageParam.record_long_time) {
							isTimeUp = true;
							uiHandler.sendEmptyMessage(1);
						}else if (time>VoiceMessageParam.record_long_time-10){
							Message msg = new Message();
							msg.what = 0;
							Bundle bd = new Bundle();
							bd.putFloat("time", time);
							msg.setData(bd);
							uiHandler.sendMessage(msg);
						}
					}
				}
			};

			soundMeterTimerTask = new TimerTask() {				
				public void run() {
					double db = extRecorderInstance.getAmplitude();					
					Message msg = new Message();		
					msg.what = 10;		
					msg.obj = db;
					uiHandler.sendMessage(msg);
				}
			};
			
			timer.schedule(timerTask, 0, 10);
			timer.schedule(soundMeterTimerTask, 150, 150);

			VoiceChatLog.d("录音开始");
			ret = 201;
		}
		return ret;
	}
	/**
	 * 录音完毕后上传录音文件，录音上传完成后将回调结果到{@see SendCallBackListener}
	 * @param sendListener 上传录音文件的回调接口
	 * @return 成功 : 录音发送已启动,210
	 *         失败: 402, 没有语音服务器地址
	 *         211, 录音文件不存在
	 */
	
	@Deprecated	
	public static int sendAudioOnCompletion(final SendCallBackListener sendListener) {
		// Same flow as uploadVoiceFile but reports through onSend codes: 401 with the result
		// Bundle on success, 407 for cancel, and 406 for failure, timeout, unknown errors and a
		// missing file. No callback is made when the address is missing.
		int ret = 0;
		if (VoiceMessageParam.voiceIp == null || VoiceMessageParam.voicePort == 0) {
			VoiceChatLog.w("没有语音服务器地址，无法上传");
			VoiceChatLog.d("尝试获取语音服务器地址");
			if (getIpInstance != null) {
				getIpInstance.disconnect();
			}
			getIpInstance = new GetVoiceServerIp(VoiceMessageParam.GameID, VoiceMessageParam.ZoneID, appName, appVer);
			ThreadPoolManager.getInstance().execute(getIpInstance);
			return 402;
		}
final String uploadFileName = FileUtils.VOICE_DATA_DIR + "ClientRecAudio"
+ System.currentTimeMillis();
final String uploadamrfile=uploadFileName + ".amr";
final String uploadwavfile=uploadFileName + ".wav";
if(!FileUtils.renameFile(FileUtils.VOICE_DATA_DIR+"RecordAudioBak.amr",uploadFileName + ".amr")) {
VoiceChatLog.w("上传失败, 录音文件不存在");
if (sendListener != null) {
sendListener.onSend(406,null);
}
ret = 211;
return ret;
}
FileUtils.renameFile(FileUtils.VOICE_DATA_DIR+"RecordAudioBak.wav",uploadFileName + ".wav");
Handler uploadHandler = new Handler(Looper.getMainLooper()) {
public void handleMessage(Message msg) {
super.handleMessage(msg);
if (sendListener != null) {
switch (msg.what) {
case 0:// 上传失败
	VoiceChatLog.e("上传失败");
	FileUtils.deleteFile(uploadamrfile);
	VoiceChatLog.e("delete amr file:"+uploadamrfile);
	FileUtils.deleteFile(uploadwavfile);
	VoiceChatLog.e("delete amr file:" + uploadwavfile);
	sendListener.onSend(406,null);
	break;
case 1:// 上传成功
	VoiceChatLog.d("上传成功，得到id");
	Bundle bd = msg.getData();

	if(isVoice2WordOpen) {
		long id=bd.getLong("id");
		FileUtils.renameFile(uploadwavfile,FileUtils.VOICE_DATA_DIR+id+".wav");
		VoiceChatLog.d("renameFile "+uploadwavfile+" to "+FileUtils.VOICE_DATA_DIR+id+".wav");
	}else {
		FileUtils.deleteFile(uploadwavfile);
		VoiceChatLog.d("delete wav file:" + uploadwavfile);
	}
	sendListener.onSend(401,bd);
	break;
case 2:// 取消上传
	VoiceChatLog.e("取消上传");
	FileUtils.deleteFile(uploadamrfile);
	VoiceChatLog.e("delete amr file:" + uploadamrfile);
	FileUtils.deleteFile(uploadwavfile);
	VoiceChatLog.e("delete amr file:" + uploadwavfile);
	sendListener.onSend(407,null);
	break;
			case 3:// 上传超时
				VoiceChatLog.e("上传失败, Socket Time Out!");
				FileUtils.deleteFile(uploadamrfile);
				VoiceChatLog.e("delete amr file:" + uploadamrfile);
				FileUtils.deleteFile(uploadwavfile);
				VoiceChatLog.e("delete amr file:" + uploadwavfile);
				sendListener.onSend(406,null);
				break;
default:// 未知失败
	VoiceChatLog.e("上传失败");
	FileUtils.deleteFile(uploadamrfile);
	VoiceChatLog.e("delete amr file:" + uploadamrfile);
	FileUtils.deleteFile(uploadwavfile);
	VoiceChatLog.e("delete amr file:" + uploadwavfile);
	sendListener.onSend(406,null);
	break;
}
}
}
};

uploadInstance = new UploadVoice(uploadHandler, context);
uploadInstance.setUploadFileName(uploadamrfile,uploadwavfile);
ThreadPoolManager.getInstance().execute(uploadInstance);
VoiceChatLog.d("录音发送已启动");
ret = 210;
return ret;
	}//sendAudioOnCompletion end
	/**
	 * 停止录音并缓存录音，缓存完毕后将回调结果到{@see StopCallBackListener}<br/>
	 * @param stopListener 结束录音的图形化界面回调接口
	 * @return 成功 : 停止录音,204
	 * 		  失败: 203 SDK没有初始化
	 * 		  207 录音时间过短
	 * 		  212 删除wav录音文件失败
	 *  	  211 当前没有设备正在录音
	 */
	@Deprecated
	 public static int stopAudioOnCompletion(final StopCallBackListener stopListener) {
		// Same steps as stopRecord, except it passes the elapsed time to stopListener.totalTime,
		// reports nothing for a short recording, and leaves the play volume unchanged.
		int ret = 0;
		//SDK还没初始化
		if (extRecorderInstance == null) {
			VoiceChatLog.e("录音设备还没有准备好.");
			ret = 203;
			return ret;
		}
		ret = 204;
		// Tasks are cleared before isRecording is checked, so even a call that returns 211 stops
		// the timer callbacks.
		clearTimerTask();
		//当前没有设备正在录音
		if (!extRecorderInstance.isRecording()) {
			VoiceChatLog.w("当前没有设备正在录音.");
			ret = 211;
		}else{				
			// 停止录音
			extRecorderInstance.stop();
			float time = VoiceChatInterface.time;
			VoiceChatLog.d("停止录音, 录音总时间:" + time);
			if (time < VoiceMessageParam.record_short_time) {	
				VoiceChatLog.d("录音时间过短，不发送语音");
				FileUtils.duration = 0;
				if (!FileUtils.deleteFile(FileUtils.VOICE_DATA_DIR+"RecordAudio.wav")) {
					VoiceChatLog.e("删除wav录音文件失败");
					ret = 212;						
				}else{
					ret = 207;
				}
				VoiceChatLog.d("录音取消");							
			}else{	
				FileUtils.duration = time;	
				if(FileUtils.wav2amr(FileUtils.VOICE_DATA_DIR + "RecordAudio.wav")){
					FileUtils.renameFile(FileUtils.VOICE_DATA_DIR + "RecordAudio.amr", FileUtils.VOICE_DATA_DIR + "RecordAudioBak.amr");
					FileUtils.renameFile(FileUtils.VOICE_DATA_DIR + "RecordAudio.wav", FileUtils.VOICE_DATA_DIR + "RecordAudioBak.wav");					
				}else{
					VoiceChatLog.e("wav转换amr失败");
				}
				stopListener.totalTime(time);							
			}						
		}
		VoiceChatInterface.time = 0;
		return ret;
	}
	/**
	 * 停止录音<br/>
	 * @return 成功 : 停止录音,204
	 * 		  失败: 203 SDK没有初始化
	 * 		  207 录音时间过短
	 * 		  212 删除wav录音文件失败
	 *  	  211 当前没有设备正在录音
	 */
	public static synchronized int stopRecord() {
		// synchronized because the Timer thread calls it at the time limit while callers may call
		// it too, so the two stops do not interleave.
		int ret = 0;
		// SDK还没初始化
		if (extRecorderInstance == null) {
			VoiceChatLog.e("录音设备还没有准备好.");
			ret = 203;
			return ret;
		}
		ret = 204;
		clearTimerTask();
		// 当前没有设备正在录音
		if (!extRecorderInstance.isRecording()) {
			VoiceChatLog.w("当前没有设备正在录音.");
			ret = 211;
		} else {
			// 停止录音
			extRecorderInstance.stop();
			// A local copy of the elapsed time, taken after the tasks are cleared so no further
			// tick changes it.
			float time = VoiceChatInterface.time;
			VoiceChatLog.d("停止录音, 录音总时间:" + time);
			// Example: with record_short_time 1 and time 0.8, RecordAudio.wav is deleted, 207 is
			// returned and onError is called; with time 3.2, FileUtils.duration becomes 3.2 and
			// the converted files are kept as RecordAudioBak for upload.
			if (time < VoiceMessageParam.record_short_time) {
				FileUtils.duration = 0;
				if (!FileUtils.deleteFile(FileUtils.VOICE_DATA_DIR+"RecordAudio.wav")) {
					VoiceChatLog.e("删除wav录音文件失败");
					ret = 212;
				}else{
					ret = 207;
				}
				VoiceChatLog.d("录音时间过短");
				if(recordCallBackListener!=null){
					recordCallBackListener.onError("录音时间过短");
				}
			}else{
				FileUtils.duration = time;
				// If conversion fails the files keep their RecordAudio names, yet onStop is still
				// called and 204 returned; a following upload then finds no RecordAudioBak.amr and
				// gives 211.
				if(FileUtils.wav2amr(FileUtils.VOICE_DATA_DIR + "RecordAudio.wav")){
					FileUtils.renameFile(FileUtils.VOICE_DATA_DIR + "RecordAudio.amr", FileUtils.VOICE_DATA_DIR + "RecordAudioBak.amr");
					FileUtils.renameFile(FileUtils.VOICE_DATA_DIR + "RecordAudio.wav", FileUtils.VOICE_DATA_DIR + "RecordAudioBak.wav");
				}else{
					VoiceChatLog.e("wav转换amr失败");
				}
				if(recordCallBackListener!=null){
					recordCallBackListener.onStop(time);
				}
			}
		}
		// Reached on every path after the null check, including 211, so time restarts at 0 and the
		// player returns to full volume after each stop.
		VoiceChatInterface.time = 0;
		VoiceChatInterface.setPlayVolume(1.0f);
		return ret;
	}
	/**
	 * 取消录音并删除本地录音文件RecordAudio.wav<br/>
	 * @return 成功：录音取消,205
	 * 		  失败:203, SDK还没初始化
	 * 		  211, 当前没有设备正在录音
	 * 		  212, 删除录音文件失败
	 */
	@Deprecated
	public static int cancelRecordingOnCompletion() {
		// Follows the same steps and return codes as cancelRecord.
		int ret = 0;
		// SDK还没初始化
		if (extRecorderInstance == null) {
			VoiceChatLog.e("录音设备还没有准备好.");
			ret = 203;
			return ret;
		}
		// 当前没有设备正在录音
		if (!extRecorderInstance.isRecording()) {
			VoiceChatLog.e("当前没有设备正在录音.");
			ret = 211;
			return ret;
		}
		// 停止录音
		extRecorderInstance.stop();
		FileUtils.duration = 0;
		time = 0;

		clearTimerTask();

		// Only RecordAudio.wav is deleted here. A failed delete gives 212, even though recording
		// has already stopped.
		if (!FileUtils.deleteFile(FileUtils.VOICE_DATA_DIR+"RecordAudio.wav")) {
			VoiceChatLog.e("删除录音文件失败");
			ret = 212;
		} else {
			VoiceChatLog.d("录音取消");
			ret = 205;
		}

		return ret;
	}

}
