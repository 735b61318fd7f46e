/*
 * Wraps one SQLiteStatement compiled by an ActivityDatabase, binds Java values to its parameters
 * and runs it as a command, an insert, an update/delete or a single-value query. The ok flag is
 * set once compilation returns a statement and is cleared by close. bindArgs, simpleQueryForInt
 * and close check that flag, while the other execute and query methods use the statement directly.
 * Single-value queries turn SQLiteDoneException, thrown when the query yields no row, into a
 * fallback value: -1, null or 0.
 */
package com.telnonex.data;

import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

class ActivityStatement
{
    private static final String LOG_TAG = "ActivityDBStatement";
    
    private SQLiteStatement statement;
    private ActivityDatabase activityDB;
    /**
     * True from a successful compile until close(); while it is false, bindArgs does nothing and
     * simpleQueryForInt returns 0.
     */
    private boolean ok;

    /**
     * Compiles without binding, since null args skip bindArgs; parameters can be bound later
     * through bindArgs.
     */
    ActivityStatement(ActivityDatabase database, String sqlStatement)
    {
        this(database, sqlStatement, null);
    }

    private ActivityStatement(ActivityDatabase database, String sqlStatement, Object[] args)
    {
        Log.d(LOG_TAG, "ActivityDBStatement CONSTRUCTOR: database = " + database + ", sqlStatement = " + sqlStatement);
        printArgs(args);
        statement = database.compileStatement(sqlStatement);
        ok = statement != null;
        if (ok)
        {
            activityDB = database;
            bindArgs(args);
        }
        Log.d(LOG_TAG, "ActivityDBStatement CONSTRUCTOR: ok = " + ok);
    }

    public void execute()
    {
        statement.execute();
    }

    public long executeInsert()
    {
        return statement.executeInsert();
    }

    public int executeUpdateDelete()
    {
        // From API 11 the platform returns the changed row count directly; older versions run the
        // statement and then ask SQLite for the count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            return statement.executeUpdateDelete();
        }
        else
        {
            // SQLite's changes() counts the rows touched by the most recent statement on the
            // connection, so it is queried right after execute inside one transaction. If execute
            // throws, the transaction ends without being marked successful.
            activityDB.beginTransaction();
            try
            {
                statement.execute();
                int numRows = activityDB.intForQuery("SELECT changes()");
                activityDB.setTransactionSuccessful();
                return numRows;
            }
            finally
            {
                activityDB.endTransaction();
            }
        }
    }

    public long simpleQueryForLong()
    {
        long value = -1;
 
        try
        {
            value = statement.simpleQueryForLong();
        }
        catch (SQLiteDoneException e)
        {
            // value stays -1
        }
        
        return value;
    }

    public String simpleQueryForString()
    {
        String value = null;
        try
        {
            value = statement.simpleQueryForString();
        }
        catch (SQLiteDoneException e)
        {
            // value stays null
        }

        return value;
    }

    @Override
    public String toString()
    {
        return statement.toString();
    }

    /**
     * Replaces all bindings with args at 1-based indices: {5, "a", null} binds long 5 at 1, string
     * "a" at 2 and NULL at 3. Integer and Long bind as long, Float and Double as double, and
     * byte[] as a blob. A value of any other type binds nothing, so after clearBindings that
     * parameter is left unbound. With null args or a closed statement, earlier bindings stay.
     */
    void bindArgs(Object[] args)
    {
        if (ok
                && args != null)
        {
            statement.clearBindings();
            final int count = args.length;
            for (int i = 0; i < count; i++)
            {
                Object argObj = args[i];
                if (argObj == null)
                    statement.bindNull(i + 1);
                else if (argObj instanceof Long)
                    statement.bindLong(i + 1, ((Long) argObj).longValue());
                else if (argObj instanceof Integer)
                    statement.bindLong(i + 1, ((Integer) argObj).longValue());
                else if (argObj instanceof Double)
                    statement.bindDouble(i + 1, ((Double) argObj).doubleValue());
                else if (argObj instanceof String)
                    statement.bindString(i + 1, argObj.toString());
                else if (argObj instanceof byte[])
                    statement.bindBlob(i + 1, (byte[]) argObj);
                else if (argObj instanceof Float)
                    statement.bindDouble(i + 1, ((Float) argObj).doubleValue());
            }
        }
    }

    int simpleQueryForInt()
    {
        return simpleQueryForInt(null);
    }

    /**
     * Returns the first column of the first row as an int, or 0 when not ok or when the query
     * yields no row. When success is a non-empty array, success[0] tells which case applied.
     */
    int simpleQueryForInt(boolean[] success)
    {
        Log.d(LOG_TAG, "simpleQueryForInt(): ok = " + ok);
        int value = 0;
        boolean succeeded = false;
        if (ok)
        {
            // don't print exceptions in Log
            try
            {
                // The cast keeps only the low 32 bits of the long result.
                value = (int) statement.simpleQueryForLong();
                succeeded = true;
            }
            catch (SQLiteDoneException e)
            {
                // value stays 0
            }
        }
        if (success != null
                && success.length != 0)
            success[0] = succeeded;
        Log.d(LOG_TAG, "simpleQueryForInt(): returning result = " + value + ", success = " + succeeded);
        return value;
    }
    
    boolean isOk()
    {
        return ok;
    }

    void close()
    {
        Log.d(LOG_TAG, "close()");
        // Acts only once: ok is cleared first, so a later call just logs. Afterwards the statement
        // field is null.
        if (isOk())
        {
            Log.d(LOG_TAG, "close(): closing");
            ok = false;
            statement.close();
            statement = null;
        }
    }

    private void printArgs(Object[] args)
    {
        if (args != null)
        {
            Log.d(LOG_TAG, "args.length: " + args.length);
            for (int i = 0; i < args.length; i++)
            {
                Log.d(LOG_TAG, "args[" + i + "] = " + args[i]);
            }
        }
        else
        {
            Log.d(LOG_TAG, "args are NULL");
        }
    }

}
