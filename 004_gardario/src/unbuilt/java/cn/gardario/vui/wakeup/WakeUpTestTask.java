/*
 * Replays each file in a fixed directory on external storage through the wake-up engine on a
 * background thread, as a test of detection. It stores a new WakeUpEngineWrapper and each file's
 * result stream in fields of the shared WakeUpRecognizer. For each file it runs init and start,
 * feeds the file in 1200-byte chunks with getResult after each, then releases the engine. Hits
 * scoring above WakeupManager.benchmark are appended to that file's .txt and broadcast; the start,
 * the file count, each file name and the end are broadcast too. Setting mIsStoped on the
 * recognizer stops audio from being fed.
 */
package cn.gardario.vui.wakeup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.WakeupManager;
import cn.gardario.vui.wakeup.test.FileViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

class WakeUpTestTask extends AsyncTask<String, Void, String> {

	final WakeUpRecognizer mWakeUpRecognizer;
	
	WakeUpTestTask(WakeUpRecognizer wakeUpRecognizer){
		mWakeUpRecognizer = wakeUpRecognizer;
	}
	
	// Feeds every PCM file of the test directory through the wake-up engine and broadcasts the hits.
	protected String runTestFiles(String... value) {
		// Running number of hits across all files, printed in front of each line of resultstr.
		int initCount = 1;
		String commResult = "";
		String resultstr = "";
		String commands = "";
		String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		String testfile = sdDir+"/test/data/wakeup/test_pcm/";
		mWakeUpRecognizer.juc = new WakeUpEngineWrapper();
		String wakeupDataPath =  WakeupManager.wakeupDir;

		if(mWakeUpRecognizer.juc != null){
			List<String> pcmFiles = FileViewer.getAllFileName(testfile);
			if(pcmFiles != null && pcmFiles.size() > 0){
				Intent intentTestStart = new Intent();
				intentTestStart.setAction("cn.gardario.wakeup.teststart");
				if(mWakeUpRecognizer.mContext != null)
					mWakeUpRecognizer.mContext.sendBroadcast(intentTestStart);
				Intent inttentFileSize = new Intent();
				inttentFileSize.setAction("cn.gardario.wakeup.testfilesize");
				inttentFileSize.putExtra("fileSize", ""+pcmFiles.size());
				if(mWakeUpRecognizer.mContext != null)
					mWakeUpRecognizer.mContext.sendBroadcast(inttentFileSize);
				if(WakeupManager.commandList != null  && WakeupManager.commandList.size()>0){
					for (int i = 0; i < WakeupManager.commandList.size(); i++) {
						commands += WakeupManager.commandList.get(i)+"#";
					}
				}
				FileInputStream fis = null;
				for(int i = 0;i<pcmFiles.size();i++){
					
					// The .txt stream is opened through WakeupManager for this file; the finally
					// block closes it and clears the field before the next file.
					mWakeUpRecognizer.fosTxt = WakeupManager.openOutputStreamInDir(testfile,pcmFiles.get(i), ".txt", false);
					mWakeUpRecognizer.juc.init(wakeupDataPath, (short) 0);
					int nError =mWakeUpRecognizer.juc.start("", "你好魔方","");
					
					// A failed start releases the engine and the file is not fed through it.
					if (nError != 0) {
						LogUtil.d("WakeUpRecognizer", "recogniton -> start error="+nError);
						mWakeUpRecognizer.juc.release();
						
					} 
					try {
						Intent inttentFileName = new Intent();
						inttentFileName.setAction("cn.gardario.wakeup.testfilename");
						inttentFileName.putExtra("fileName", pcmFiles.get(i));
						if(mWakeUpRecognizer.mContext != null)
							mWakeUpRecognizer.mContext.sendBroadcast(inttentFileName);
						fis = new FileInputStream(new File(testfile + pcmFiles.get(i)));
						
						byte[] buffer = new byte[1200];
						int len = 0;
						// Reading stops when read returns no bytes or when the recognizer is
						// stopped; a failed start skips the loop entirely.
						while(nError == 0 && !mWakeUpRecognizer.mIsStoped){
							len = fis.read(buffer, 0, buffer.length);
							if (len > 0) {
								int error = mWakeUpRecognizer.juc.recognize(buffer, len);
								if (error >= 0) {
									commResult = mWakeUpRecognizer.juc.getResult();
									LogUtil.d("WakeUpRecognizer", "commResult : "+commResult);
									// The result is split on commas and its second field read as a
									// score; for example "a,0.8" with a benchmark of 0.5 counts as
									// a hit, while a result with no comma is ignored.
									String[] result = commResult.split(",");
									if(result != null && result.length > 1 && !TextUtils.isEmpty(result[1])){
										if (Float.parseFloat(result[1]) > WakeupManager.benchmark) {
											Intent intentResult = new Intent();
											intentResult.setAction("cn.gardario.wakeup.testresult");
											// resultstr accumulates, so each testresult broadcast
											// carries every hit found so far, numbered 1, 2, 3 and
											// onward.
											resultstr +=initCount++ +"."+pcmFiles.get(i) +"\t"+commResult+"\n";
											intentResult.putExtra("fileResult", resultstr);
											if(mWakeUpRecognizer.mContext != null)
												mWakeUpRecognizer.mContext.sendBroadcast(intentResult);
											commResult += "\n";
											mWakeUpRecognizer.fosTxt.write(commResult.getBytes("UTF-8"));
										}
									}
								}
							}else{
								LogUtil.d("WakeUpRecognizer", "AsyncTestTask End");
								break;
							}
						}
						// A failed start has already released the engine, so release runs here
						// only after a successful one.
						if (nError == 0)
							mWakeUpRecognizer.juc.release();
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						if(fis != null){
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(mWakeUpRecognizer.fosTxt != null){
							try {
								mWakeUpRecognizer.fosTxt.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						fis = null;
						mWakeUpRecognizer.fosTxt = null;
					}
				}
				
				Intent intentTestEnd = new Intent();
				intentTestEnd.setAction("cn.gardario.wakeup.testend");
				if(mWakeUpRecognizer.mContext != null)
					mWakeUpRecognizer.mContext.sendBroadcast(intentTestEnd);
			}
		}
		// Results reach the caller only through broadcasts and the .txt files; the task's result
		// is always null.
		return null;
	}

	@Override
	protected String doInBackground(String... params) {
		return runTestFiles(params);
	}
}
