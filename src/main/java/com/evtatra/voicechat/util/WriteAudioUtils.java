/*
 * Turns a recorded speech file into text through one shared speech recognizer and reports the text
 * or an error to a caller's Handler. initRecognizer must run first; sendAudio2Server then reads
 * the file for an id, cuts it into 1280-byte pieces with splitBuffer, writes them between
 * startListening and stopListening, and a listener gathers the results. The isConverting flag
 * admits one conversion at a time: it is set before the worker task starts and cleared on the last
 * result, on an error, or on a failed read or write.
 */
package com.evtatra.voicechat.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.evtatra.voicechat.vcinterface.VoiceChatInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WriteAudioUtils {
	/**
	 * Null until initRecognizer runs; sendAudio2Server uses it without a null check.
	 */
	static SpeechRecognizer speechRecognizer = null;
	
	//保证上一个语音转换完成后才能转换下一个
	static volatile boolean isConverting;
	
	
	private static InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			VoiceChatLog.d("SpeechRecognizer init() code = " + code);
		}
	};
	
	/**
	 * 创建recognizer对象
	 * @param context
	 */
	public static void initRecognizer(Context context){
		// Configured only on the first call; later calls keep the existing recognizer and any
		// language set by setVoiceLanguage, but still reset isConverting below.
		if(speechRecognizer ==null){
			// 创建语音识别对象
			speechRecognizer = SpeechRecognizer.createRecognizer(context, mInitListener);
			// 设置超时时间
			speechRecognizer.setParameter("timeout", "10000");
			// 设置语音识别参数
			// 设置听写引擎
			 speechRecognizer.setParameter("domain", "iat");
			// 设置口音
			speechRecognizer.setParameter("accent", "mandarin");
			//设置语言
			speechRecognizer.setParameter("language", "zh_cn");
			// 设置语音源为外部文件
			speechRecognizer.setParameter("audio_source", "-1");
			// 设置识别引擎使用自己录制功能，需要和writeAudio一起使用
			speechRecognizer.setParameter("asr_ptt", "1");
			// 设置采样率
			speechRecognizer.setParameter("sample_rate", "8000");
			// 设置识别结果格式
			speechRecognizer.setParameter("result_type", "json");
			
		}
		isConverting = false;
	}
	    
		/**
		 * 读取文件内容到byte数组里
		 * @param fileName
		 * @return
		 */
	    public static byte[] readFile(String fileName) {
	       File file = new File(fileName);
	       byte[] buffer = null;
	       InputStream ins = null;
	       try {
	           ins = new FileInputStream(file);
	           // available() is taken as the whole file size and filled by one read; if opening
	           // fails the exception is printed and null is returned.
	           buffer = new byte[ins.available()];
	           ins.read(buffer);
	       } catch (Exception e) {
	    	   e.printStackTrace();
	       } finally {
	           if (ins != null) {
	               try {
	            	   ins.close();
	               } catch (IOException e) {
	                   e.printStackTrace();
	               }
	           }
	       }
	       return buffer;
	    }
	    
	    /**
	     * Results arrive as a Message whose Bundle holds the id under "id": what 1 carries the
	     * text under "words", what 0 the reason under "error".
	     */
	    public static synchronized void sendAudio2Server(final long id,final Handler handler){
	    	
	    	// A busy call is refused at once with a what 0 message and is not queued.
	    	if(isConverting){
	    		Bundle bundle = new Bundle();
				bundle.putLong("id", id);
				final Message message = new Message();
				message.setData(bundle);
	    		bundle.putString("error", "请等待前一个语音转换结束！！");
				message.what = 0;
				handler.sendMessage(message);
	    		
	    	}else{
	    		isConverting = true;
		    	// The work runs on the pool thread so the caller returns at once.
		    	ThreadPoolManager.getInstance().execute(new Runnable() { 
		    		@Override
		            public void run() { 
		    			// For example, id 42 reads VOICE_DATA_DIR + "42.wav".
		    			String fileName = FileUtils.VOICE_DATA_DIR+id+".wav";
		    			final Bundle bundle = new Bundle();
		    			bundle.putLong("id", id);
		    			final Message message = new Message();
		    			message.setData(bundle);
		    			
		    			final RecognizerListener recognizerListener = new RecognizerListener() {
		    				
		    				String convertResult = "";
		    				
		    				@Override
		    				public void onVolumeChanged(int v, byte[] data) {
		    					
		    				}
		    				
		    				@Override
		    				public void onResult(RecognizerResult result, boolean islast) {
		    					convertResult += VoiceChatInterface.getRecognizerStr(result);
		    					
		    					// Text accumulates in this listener across partial results; only
		    					// the last one sends the what 1 message and frees the guard.
		    					if(islast){
		    						VoiceChatLog.d("convert result :" +convertResult);
		    						bundle.putString("words", convertResult);
		    						message.what = 1;
		    						handler.sendMessage(message);
		    						isConverting = false;
		    					}
		    					
		    				}
		    				
		    				@Override
		    				public void onError(SpeechError e) {
		    					VoiceChatLog.d("convert error :" + e.getPlainDescription(true));
		    					bundle.putString("error", e.getPlainDescription(true));
								message.what = 0;
								handler.sendMessage(message);
		    					isConverting = false;
		    				}
		    				
		    				@Override
		    				public void onEvent(int eventType, int arg1, int arg2, Bundle extra) {
		    					
		    				}
		    				
		    				@Override
		    				public void onEndOfSpeech() {
		    					VoiceChatLog.d("convert onEndOfSpeech");
		    				}
		    				
		    				@Override
		    				public void onBeginOfSpeech() {

		    				}
		    			};
		    			
		    			byte[] data = readFile(fileName);
		    			
		    			if(data != null){
		    				// A 3000-byte file gives pieces of 1280, 1280 and 440 bytes.
		    				ArrayList<byte[]> arrayList = splitBuffer(data, data.length, 1280);
		    				// Listening must start before any piece is written; stopListening
		    				// after the last piece marks the input complete, and results then come
		    				// through the listener.
		    				speechRecognizer.startListening(recognizerListener);
		    				for(int i=0;i<arrayList.size();i++){
		    					int writeResult = speechRecognizer.writeAudio(arrayList.get(i), 0, arrayList.get(i).length);
	    						// A nonzero return stops listening, sends an error message and
	    						// clears the guard before returning.
	    						if(writeResult != 0){
	    							speechRecognizer.stopListening();
	    							VoiceChatLog.d("writeAudio error :"+writeResult);
	    							bundle.putString("error", "发送语音数据失败");
	    							message.what = 0;
	    							handler.sendMessage(message);
	    							isConverting = false;
	    							return;
	    						}
	    					}
				    		//通知服务端已经发送完数据
		    				speechRecognizer.stopListening();
		    				VoiceChatLog.d("convert voice to word end");
				        }else{
				        	VoiceChatLog.d( "发送语音打开文件失败:"+fileName);
				        	bundle.putString("error", "发送语音数据失败");
				        	message.what = 0;
							handler.sendMessage(message);
			    			isConverting = false;
				        }
		            } 
		        }); 
	    	}
	    }
	    
	    /**
	     * 设置语音转换为文字的语言参数
	     * @param voiceLanguage
	     */
	    public static void setVoiceLanguage(String voiceLanguage){
	    	if(speechRecognizer != null){
	    		speechRecognizer.setParameter("language", voiceLanguage);
	    		VoiceChatLog.d("speechRecognizer setVoiceLanguage to "+voiceLanguage);
	    	}else{
	    		VoiceChatLog.w("speechRecognizer is not initilized!");
	    	}
	    }
		
		
	    /**
	     * 将bufferLength的大小的字节数组分为动态未知的几个字节数组
	     * @param buffer
	     * @param bufferLength
	     * @param MAX_BUFFER_SIZE
	     * @return
	     */
		public static ArrayList<byte[]> splitBuffer(byte[] buffer, int bufferLength, int MAX_BUFFER_SIZE){
			ArrayList<byte[]> arrayList = new ArrayList<byte[]>();
			// Returns an empty list for a non-positive size or length, a null buffer, or a length
			// beyond the array; only the first bufferLength bytes are split.
			if(MAX_BUFFER_SIZE <= 0 || bufferLength <= 0|| buffer==null||buffer.length < bufferLength){
				return arrayList;
			}
			
			int offset = 0;
			byte [] tempBytes =null;
			while(offset < bufferLength){
				// Full pieces are cut while more than MAX_BUFFER_SIZE bytes remain; the rest, 1 to
				// MAX_BUFFER_SIZE bytes, is the last piece, so 2560 bytes at 1280 gives two full
				// pieces.
				if(MAX_BUFFER_SIZE < bufferLength - offset){
					tempBytes = new byte[MAX_BUFFER_SIZE];
					System.arraycopy(buffer, offset, tempBytes, 0, MAX_BUFFER_SIZE);
					arrayList.add(tempBytes);
					offset+= MAX_BUFFER_SIZE;
				}else{
					tempBytes = new byte[bufferLength - offset];
					System.arraycopy(buffer, offset, tempBytes, 0, bufferLength - offset);
					arrayList.add(tempBytes);
					offset = bufferLength;
				}
			}
			return arrayList;
		}
	    
	    /**
	     * Configures the recognizer passed in, not the shared one, and writes the pieces in order;
	     * it never starts or stops listening, so the caller must do both around it.
	     */
	    public static void writeAudio(final ArrayList<byte[]> arrayList,final SpeechRecognizer speechRecognizer){
	    	
			// 设置语音识别参数
			// 设置听写引擎
			speechRecognizer.setParameter("domain", "iat");
			//设置语言
			speechRecognizer.setParameter("language", "zh_cn");
			// 设置语音源为外部文件
			speechRecognizer.setParameter("audio_source", "-1");
			// 设置采样率
			speechRecognizer.setParameter("sample_rate", "8000");
			
			for(int i=0;i<arrayList.size();i++){
				speechRecognizer.writeAudio(arrayList.get(i), 0, arrayList.get(i).length);
			}
	    }
}
