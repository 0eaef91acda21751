/*
 * An abstract content provider base that holds a per-thread flag, unset for each thread until it
 * stores a value.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
