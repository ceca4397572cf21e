package com.pritarex.racecarsounds;

import android.content.ContentProvider;

/**
 * Base ContentProvider for SQLite databases.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
    /**
     * This flag is per thread, and a thread that never set it reads null, not false.
     */
    private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<>();
}
