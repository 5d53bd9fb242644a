/*
 * Shortens a list of slash-separated paths by dropping the directory prefix that every entry after
 * the first shares.
 */
package com.meltelix.torrnado.ui;

import java.util.ArrayList;
import java.util.List;

public abstract class PathUtils {

	// Removes the directory prefix shared by all entries after the first; the first entry is kept as is.
	public static List<String> stripCommonPrefix(List<String> pathList) {

		// A single entry has nothing to compare against and is returned unchanged.
		if (pathList.size() == 1) {
			return pathList;
		}

		String shortestString = findShortestString(pathList);
		String[] parts = shortestString.split("/");

		// If the shortest entry has no slash, there is no directory to strip.
		if (parts.length == 1) {
			return pathList;
		}

		String prefix = "";
		int prefixLength = 0;
		// The last segment is a file name, so only directory segments are tried, growing one at a
		// time until one fails; e.g. "a/b/x" and "a/b/y" give prefixLength 4 for "a/b/".
		for (int i = 0; i < parts.length - 1; i++) {
			prefix += parts[i] + "/";
			boolean allStartWithPrefix = true;
			for (int j = 1; j < pathList.size(); j++) {
				String path = pathList.get(j);
				if (!path.startsWith(prefix)) {
					allStartWithPrefix = false;
				}
			}
			if (allStartWithPrefix) {
				prefixLength = prefix.length();
			} else {
				break;
			}
		}

		// Returns the input list itself when nothing is stripped, otherwise a new list.
		List<String> files = pathList;
		if (prefixLength > 0) {
			files = new ArrayList<>();
			files.add(pathList.get(0));
			for (int i = 1; i < pathList.size(); i++) {
				String fullName = pathList.get(i);
				files.add(fullName.substring(prefixLength, fullName.length()));
			}
		}
		return files;
	}

	// Shortest of the entries after the first one.
	private static String findShortestString(List<String> strings) {
		String shortest = null;
		for (int i = 1; i < strings.size(); i++) {
			String curString = strings.get(i);
			if (shortest == null || shortest.length() > curString.length()) {
				shortest = curString;
			}
		}
		return shortest;
	}
}
