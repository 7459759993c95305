/*
 * Runs an offline wake-word test over the .pcm files under wakeup/pcm_test on external storage. It
 * loads the models, puts a fresh WakeUpEngine on the recognizer and builds one '#'-joined word
 * list. Then, for each file, it re-inits and starts the engine, feeds the file in chunks and
 * writes each result whose score beats WakeUpConfig.benchmark to a .txt stream. A start broadcast
 * goes out per file and one end broadcast after the loop; the task's String result is null on
 * every path.
 */
package cn.gardario.vui.wakeup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.WakeUpConfig;
import cn.gardario.vui.wakeup.test.FileViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class AsyncTestTask extends AsyncTask<String, Integer, String> {
	
	final WakeUpRecognizer recognizer;
	
	AsyncTestTask(WakeUpRecognizer recognizer) {
		this.recognizer = recognizer;
	}

	protected String runTest(String... params) {
		String pcmPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wakeup/pcm_test/";
		// If model loading fails, the task returns at once, so no files are processed and neither
		// broadcast is sent.
		if (!ModelLoader.getInstance().initModels(recognizer.mContext, true)) {
			return null;
		} else {
			recognizer.juc = new WakeUpEngine();

			int ret = 0;
			String USC_MODEL_T = WakeUpConfig.modelDir;
			// the result of this first init is not checked
			ret = recognizer.juc.init(USC_MODEL_T, (short) 0);
			String recText = null;
			if (recognizer.juc != null) {
				List<String> pcmList = FileViewer.getListFiles(pcmPath, "pcm",
						true);
				// wake-up words joined with '#'
				StringBuilder words = new StringBuilder();
				// With commandData ["hello", "hi"] this builds "hello#hi#", with a trailing '#'
				// after the last word; an empty or null list gives "".
				if (WakeUpConfig.commandData!= null && WakeUpConfig.commandData.size() > 0) {
					for (int i = 0; i < WakeUpConfig.commandData.size(); i++) {
						words.append((String) WakeUpConfig.commandData.get(i));
						words.append("#");
					}
				}
				InputStream fis = null;
				for (int j = 0; j < pcmList.size(); j++) {
					// The result stream is reassigned for each file, so recognizer.fosTxt refers
					// to the output for the file now being processed.
					recognizer.fosTxt = WakeUpConfig
							.openOutputStreamInDir(pcmPath, pcmList.get(j), ".txt", false);
					// The engine is re-initialised for each file because every pass ends in
					// release(), either after a failed start or at end of file.
					recognizer.juc.init(USC_MODEL_T, (short) 0);
					ret = recognizer.juc.start("", words.toString(), "");
					// A failed start releases the engine and the file is skipped.
					if (ret != 0) {
						LogUtil.d("WakeUpRecognizer", "recogniton -> start error=" + ret);
						recognizer.juc.release();
						continue;
					}

					try {
						Intent intent = new Intent();
						// The start broadcast is sent only after the engine started, so skipped
						// files produce none.
						intent.setAction("cn.gardario.wakeup.teststart");
						recognizer.mContext.sendBroadcast(intent);
						String pcmName = pcmList.get(j);
						FileInputStream fos = new FileInputStream(new File(
								pcmName));
						fis = fos;
						// Each chunk is 1200 bytes; the last chunk passes only the bytes
						// actually read.
						byte[] buf = new byte[1200];
						while (true) {
							int rbr = fis.read(buf, 0, buf.length);
							// Both -1 (end of stream) and 0 end the file and release the engine.
							if (rbr <= 0) {
								LogUtil.d("WakeUpRecognizer", "AsyncTestTask End");
								recognizer.juc.release();
								break;
							}
							int rr = recognizer.juc.recognize(buf,
									rbr);
							// Only non-negative recognize() returns fetch a result; negative
							// returns just move on to the next chunk.
							if (rr >= 0) {
								String record = recognizer.juc.getResult();
								// the score is the second comma-separated field
								String[] strArr = record.split(",");
								if (strArr != null && strArr.length > 1
										&& !TextUtils.isEmpty(strArr[1])) {
									// For a record "word,0.85" with benchmark 0.5, strArr[1] is
									// "0.85" and the line "word,0.85\n" is written as UTF-8.
									if (Float.parseFloat(strArr[1]) > WakeUpConfig.benchmark) {
										recText = record + "\n";
										recognizer.fosTxt
												.write(recText.getBytes("UTF-8"));
									}
								}
							}
						}
					} catch (IOException e) {
						// An IOException ends only the current file; the loop continues with the
						// next one.
						e.printStackTrace();
					}
				}
				// The end broadcast is sent once, after all files, whether or not any were
				// skipped.
				Intent intent = new Intent();
				intent.setAction("cn.gardario.wakeup.testend");
				recognizer.mContext.sendBroadcast(intent);
			}
		}
		return null;
	}

	@Override
	protected String doInBackground(String... params) {
		return runTest(params);
	}
}
