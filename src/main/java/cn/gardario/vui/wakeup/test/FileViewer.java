/*
 * Collects the absolute paths of the files under a folder that carry a given extension, searching
 * sub-folders only when asked.
 */
package cn.gardario.vui.wakeup.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the test files of a folder.
 */
public class FileViewer {

	/**
	 * Paths of the files under path whose names end with "." + suffix, in name order; with
	 * isDepth the sub-folders are searched too. A missing folder gives an empty list.
	 */
	public static List<String> getListFiles(String path, String suffix, boolean isDepth) {
		List<String> files = new ArrayList<String>();
		File[] list = new File(path).listFiles();
		if (list == null) {
			return files;
		}
		// Each level is sorted before the loop, so a sub-folder's matches appear where that folder
		// falls among its siblings. The whole list is not sorted as one.
		Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory()) {
				if (isDepth) {
					files.addAll(getListFiles(f.getAbsolutePath(), suffix, isDepth));
				}
			} else if (f.getName().endsWith("." + suffix)) {
				files.add(f.getAbsolutePath());
			}
		}
		return files;
	}
}
