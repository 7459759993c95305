/*
 * Global wakeup state shared through static fields: the model and recording folders, the keyword
 * and command lists, debug flags, and time-based names for log and recording files. init must run
 * first, because it fills appContext, modelDir and commandData and reads the debug flag from
 * preferences. After that, the setters replace a list only with a non-empty one. The open helpers
 * then build a File from a folder, a name and one of two extensions, and open a stream that either
 * appends or truncates.
 */
package cn.gardario.preference;

import android.content.Context;

import cn.gardario.common.FileTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static state and file helpers for wakeup logging and recording. Call init before anything that
 * reads appContext-derived paths.
 */
public class WakeUpConfig {
    public static double benchmark = -8;
	public static boolean superDebug = false;
	
	private static Context appContext = null;
	/**
	 * Millisecond precision with underscores only, so each name is usable as a file name and sorts
	 * in time order.
	 */
	public static final SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",Locale.getDefault());
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	
	/**
	 * Hour granularity: every call within the same hour formats to the same string.
	 */
	public static final SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd_HH",Locale.getDefault());
	
	public static String modelDir = "";
	public static String recordingDataDir = "";
	public static List keywordList;
	public static List commandData;
	/**
	 * Set by the init task once the native engine has loaded the models in modelDir.
	 */
	public static boolean modelInitialized = false;
	
	public static boolean superDebugEnabled = false;

	/**
	 * The context must be non-null, because getFilesDir is called on it right away.
	 */
	public static void init(Context context){

		appContext = context;
		
		// modelDir ends with a separator, so a model file name can be appended directly.
		modelDir = appContext.getFilesDir().getAbsolutePath() + File.separator + "GardaRio/wakeup/";
		// An empty or missing "wakeup_command" gives a one-element list holding "". The list from
		// Arrays.asList is fixed-size.
		commandData = Arrays.asList((PrivatePreference.getValue("wakeup_command", "")).split(","));
		// parseBoolean gives true only for "true" in any letter case; any other stored text gives
		// false.
		superDebugEnabled = Boolean.parseBoolean(PrivatePreference.getValue("wakeup_super_debug", "false"));
	}
	
	/**
	 * A null or empty list is ignored, so the previous keyword list is kept.
	 */
	public static void setKeywordList(List keywordList){
		if(keywordList!=null&&keywordList.size()>0){
    		WakeUpConfig.keywordList = keywordList;
    	}
	}
	
	public static List getKeywordList(){	
		return keywordList;
	}
	
	/**
	 * Gives a new value every millisecond, unlike getPcmFileName, which changes only hourly.
	 */
	public static String getFileTimestamp(){
		String timestamp = fileTimeFormat.format(new Date(System.currentTimeMillis()));
		return timestamp;
	}
	
	/**
	 * A null or empty list is ignored, so the previous command list is kept.
	 */
	public static void setCommandData(List commandData){
		if(commandData!=null&&commandData.size()>0){
			WakeUpConfig.commandData = commandData;
		}
	}
	
	public static List getCommandData(){
		return commandData;
	}
	
	/**
	 * One recording file per hour, so the chunks of a session are appended to the same file.
	 */
	public static String getPcmFileName(){
		return hourFormat.format(new Date(System.currentTimeMillis()));
	}
	
	public static String getTimeStamp(){
		String timestamp = dateTimeFormat.format(new Date(System.currentTimeMillis()));
		return timestamp;
	}
	
	/**
	 * Writes into recordingDataDir, which is "" unless something else sets it. An extension other than
	 * ".pcm" or ".txt" leaves file null. A missing folder only prints a stack trace, so callers
	 * must check for a null return.
	 */
	public static FileOutputStream openOutputStream(String filename, String extension, boolean append){
		File file = null;
		FileOutputStream fos = null;
		
		String fileFolder;
		fileFolder = recordingDataDir;

		FileTool.isPathValid(fileFolder);
		if(extension.equals(".pcm")){
			file = new File(fileFolder, filename + ".pcm");
		}else if(extension.equals(".txt")){
			file = new File(fileFolder, filename + ".txt");
		}

		try {
			// With append true, bytes go to the end of an existing file; with false, the file is
			// truncated first.
			fos = new FileOutputStream(file, append);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fos;
	}
	
	/**
	 * Works like openOutputStream, except that the caller chooses the folder instead of
	 * recordingDataDir.
	 */
	public static FileOutputStream openOutputStreamInDir(String fileFolder, String filename, String extension, boolean append){
		File file = null;
		FileOutputStream fos = null;
		FileTool.isPathValid(fileFolder);

		if(extension.equals(".pcm")){
			file = new File(fileFolder, filename + ".pcm");
		}else if(extension.equals(".txt")){
			// Only the ".txt" case drops anything up to the last '/', so "a/b/log" becomes
			// "log.txt" in fileFolder.
			file = new File(fileFolder, filename.substring(filename.lastIndexOf("/")+1) + ".txt");
		}

		try {
			fos = new FileOutputStream(file, append);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fos;
	}
}
