/*
 * Ant-style matching of one lookup path against one pattern, returning the form of the pattern
 * that matched, or null if none did. The checks run in order: exact equality, plain Ant match,
 * then the pattern with "/" appended. Two shared AntPathMatcher instances are held statically, a
 * default case-sensitive one and a case-insensitive one configured in the static block.
 */
package com.drarenor.http.client.utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 以 Ant path pattern 判斷路徑是否符合
 */
public class DWPathPatternHelper {
	/**
	 * 是否要採用 後綴字首配方式 (若 pattern 沒有後綴字, 照理說後綴字首配沒意義)
	 */
	private static boolean useSuffixPatternMatch = false;

	/*** 是否要比對以斜線收尾的 pattern*/
	private static final boolean useTrailingSlashMatch = true;

	/**
	 * Shared by every caller of the case-sensitive overloads.
	 */
	private static PathMatcher pathMatcher = new AntPathMatcher();

	/*** 不分大小寫使用的 Ant path matcher 實體*/
	private static AntPathMatcher caseInsensitivePathMatcher = null;


	private static final List<String> fileExtensions;

	static {
		caseInsensitivePathMatcher = new AntPathMatcher();
		caseInsensitivePathMatcher.setCaseSensitive(false);
		fileExtensions = new ArrayList<>();
	};

	public static String getMatchingPattern(String pattern, String lookupPath) {
		return getMatchingPattern(pattern, lookupPath, true);
	}

	public static String getMatchingPattern(String pattern, String lookupPath, boolean caseSensitive) {
		return getMatchingPattern((caseSensitive) ? pathMatcher : caseInsensitivePathMatcher, pattern, lookupPath);
	}

	public static String getMatchingPattern(PathMatcher assignedPathMatcher, String pattern, String lookupPath) {

		// Equality is checked before the matcher, so a pattern containing wildcard characters
		// still matches an identical literal path.
		if (pattern.equals(lookupPath)) {
			// Exact path pattern match
			return pattern;
		}

		if (useSuffixPatternMatch) {
			// Has non-empty file extensions registered?
			if (!fileExtensions.isEmpty() && lookupPath.indexOf('.') != -1) {
				for (String extension : fileExtensions) {
					if (assignedPathMatcher.match(pattern + extension, lookupPath)) {
						return pattern + extension;
					}
				}
			} else {
				boolean hasSuffix = pattern.indexOf('.') != -1;
				if (!hasSuffix && assignedPathMatcher.match(pattern + ".*", lookupPath)) {
					return pattern + ".*";
				}
			}
		}

		// 一般 pattern 比對
		if (assignedPathMatcher.match(pattern, lookupPath)) {
			return pattern;
		}

		/** 判斷 tailing slash */
        if (useTrailingSlashMatch) {

        	/** pattern 尾端沒有斜線時, 補上斜線再比對*/
            if (!pattern.endsWith("/") && assignedPathMatcher.match(pattern + "/", lookupPath)) {
                return pattern +"/";
            }
        }

		// Null means no match; DWHttpRetryPredicates.matchPath relies on this.
		return null;
	}
}
