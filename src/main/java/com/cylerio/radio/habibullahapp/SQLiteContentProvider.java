/*
 * Abstract ContentProvider base that holds one per-thread Boolean transaction flag.
 */
package com.cylerio.radio.habibullahapp;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
