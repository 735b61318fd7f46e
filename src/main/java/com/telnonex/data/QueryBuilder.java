package com.telnonex.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A utility class that assists with database SQL query generation.
 */
abstract class QueryBuilder
{
    private ArrayList<String> columns = new ArrayList<>();
    ArrayList<String> tables = new ArrayList<>();
    HashMap<String, String> join = new HashMap<>();
    private ArrayList<String> where = new ArrayList<>();
    private String sql = null;
    private String suffix = null;

    QueryBuilder() { }

    /**
     * The copy shares the source's lists and map instead of copying them, so later edits through
     * either builder show in both.
     */
    public QueryBuilder(QueryBuilder in) { assign(in); }

    // Setters

    public void setColumns(ArrayList<String> in) { columns = in; }
    /**
     * Clears the current list in place, so a list passed in earlier by a caller, or shared through
     * assign, is emptied too.
     */
    public void setColumns(String in) { columns.clear(); columns.add(in); }
    public void setTables(ArrayList<String> in) { tables = in; }
    public void setTables(String in) { tables.clear(); tables.add(in); }
    public void setJoinMap(HashMap<String, String> in) { join = in; }
    public void setWhere(ArrayList<String> in) { where = in; }
    public void setWhere(String in) { where.clear(); where.add(in); }
    public void setSuffixStr(String in) { suffix = in; }

    // Utility

    /**
     * Generate an SQL query for this object.
     */
    public String sql() { return sql(true); }

    /**
     * Generate an SQL query for this object.
     *
     * @param useCache if true, the cached SQL value is used if available,
     *                 otherwise the value is regenerated from internal state.
     */
    public String sql(boolean useCache)
    {
        // No setter resets the cached string. After changing columns, tables, where or suffix,
        // pass false or the previous query comes back.
        if (!useCache || (sql == null))
        {
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT ");
            sb.append(this.commafy_flatten(columns));
            sb.append(" FROM ");
            sb.append(this.commafy_flatten(tables));

            // The JOIN text comes from the subclass and goes between the FROM list and WHERE.
            if (join.size() != 0)
                sb.append(' ').append(this.generateJoin());

            if (where.size() != 0)
                sb.append(" WHERE ").append(this.AND_flatten(where));

            // The suffix goes last, after WHERE, for example an ORDER BY ... LIMIT clause.
            if ((suffix != null) && (suffix.length() != 0))
                sb.append(' ').append(suffix);

            sql = sb.toString();
        }

        return sql;
    }

    /**
     * Reset this object to its initial state.
     */
    void clear()
    {
        this.columns.clear();
        this.tables.clear();
        this.join.clear();
        this.where.clear();
        this.suffix = null;
        this.sql = null;
    }

    // Hooks for use by class

    /**
     * Get access to the HashMap containing query Join relationships
     *
     * @return Returns a mutable HashMap instance.
     */
    public HashMap<String, String> mapJoinRef()
    {
        return join;
    }

    // Util / helpers

    protected abstract String generateJoin();

    /**
     * Assign a different QueryBuilder object's state in place of our own.
     */
    void assign(QueryBuilder in)
    {
        columns = in.columns;
        tables  = in.tables;
        join	= in.join;
        where = in.where;
        suffix = in.suffix;
        sql = in.sql;
    }

    // Formatting functions

    String delim_flatten(ArrayList<String> in, String delim)
    {
        return StoreUtil.toStringWithDelim(in, delim, false);
    }

    String AND_flatten(ArrayList<String> in)
    {
        return delim_flatten(in, " AND ");
    }

    String commafy_flatten(ArrayList<String> in)
    {
        return delim_flatten(in, ",");
    }
}
