/*
 * A background thread drains stored log rows in batches and POSTs each encrypted batch to
 * serverUrl. The appKey, encrypted parameters and signature travel as request headers. Each batch
 * that succeeds deletes its rows, and the first failure stops the loop.
 */
package cn.gardario.proguard;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogPostThread extends Thread{

	public static int readTimeout = 30000;
	public static int connectTimeout = 10000;
	public static String serverUrl = "http://stats.example/log/Service";
	
	/**
	 * Shared across all post threads. It is reset to 0 on success, incremented on a failed send,
	 * and set to 3 when no data is written.
	 */
	public static int failCount = 0;
	
	/**
	 * Any status other than 200, and any exception, counts as failure. The response body is never
	 * read.
	 */
	public boolean send(LogData logData){
        try {
            RequestHeader header = new RequestHeader(logData);
            HttpURLConnection connection = (HttpURLConnection)new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("appKey", logData.appKey);
            connection.setRequestProperty("ct", header.encodedParams);
            connection.setRequestProperty("sn", header.signature);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            
            OutputStream os = connection.getOutputStream();
            os.write(logData.getPayload());
            os.flush();
            os.close();
            
            if (connection.getResponseCode() != 200){
                return false;
            }
        }
        catch (Exception e){
            AppLog.logException(e);
            return false;
        }
        
        return true;
    }

	@Override
	public void run() {
		super.run();
		
		LogDataTable ldt = LogDataTable.getInstance();
		if (ldt == null) {
			AppLog.error("LogDataPost.run logData == null");
			return;
		}

		boolean bSuccess = true;
		while (true) {
			LogData logData = new LogData();
			logData.netType = LogDeviceInfo.getInstance().getNetworkType()+"";
			
			// A zero or negative count means nothing was written. The loop then ends with bSuccess
			// still true, so onPostSuccess is still called.
			if (0 >= ldt.writeJsonData(logData)) {
				failCount = 3;
				break;
			}
			
			bSuccess = send(logData);
			if (bSuccess) {
				// Rows are deleted only after the server accepts the batch, so a failed send
				// leaves them to be sent on a later run.
				ldt.deleteRowsUpTo(logData.resumeOffset);
				failCount = 0;
			} else {
				++failCount;
				break;
			}
		}
		
		if (bSuccess) {
			UploadScheduler.getInstance().onPostSuccess();
		}
	}
}
