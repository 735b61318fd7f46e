/*
 * Provides per-class loggers whose level comes from regex patterns matched against the full class
 * name, plus static helpers that emit pipe-separated MATLAB-style sample records. getLogger caches
 * one Logger2 per class name and its constructor runs checkConfig; loadProperties merges new
 * patterns into the shared config and re-runs checkConfig on every cached logger. The five level
 * methods filter by the logger's own level, format the message and hand it to
 * Logger.sendLogMessage, while the MATLAB helpers are gated by their enable flags and the static
 * logLevel. Config, the logger cache, the sample clock and the static level are shared static
 * state.
 */
package com.telnonex.logging;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.SneakyThrows;

public class Logger2
{
    private final static boolean DEBUG = false;

    /**
     * Levels are ordered by their number, and a message passes when its number is at least the
     * threshold's. VERBOSE and MATLAB share 13, and NONE at 100 is above every other, so a
     * threshold of NONE drops all output from the five instance methods.
     */
    public enum LogLevel
    {

        LOG_LEVEL_VERBOSE( 13, LogColor.PLAIN,   "VERBOSE"  ),
        LOG_LEVEL_MATLAB(  13, LogColor.MATLAB,  "MATLAB"   ),
        LOG_LEVEL_DEBUG(   14, LogColor.DEBUG,   "DEBUG"    ),
        LOG_LEVEL_INFO(    15, LogColor.INFO,    "INFO"     ),
        LOG_LEVEL_WARNING( 16, LogColor.WARNING, "WARN"     ),
        LOG_LEVEL_ERROR(   17, LogColor.ERROR,   "ERROR"    ),
        LOG_LEVEL_PLAIN(   18, LogColor.PLAIN,   "PLAIN"    ),
        LOG_LEVEL_NONE(   100, LogColor.PLAIN,   "NONE"     ),

        ;

        final private int       level;
        final private LogColor  color;
        final private String    label;

        public String toString()
        {
            return label.toString();
        }

        public LogColor getColor()
        {
            return color;
        }

        public int getLevel()
        {
            return level;
        }

        public String getId()
        {
            return label;
        }

        private LogLevel(
                final int            level,
                final LogColor       color,
                final String         label )
        {
            this.level  = level;
            this.color  = color;
            this.label  = label;
        }

        public static LogLevel getLevel(
                final String label )
        {
            for ( LogLevel t : values() )
            {
                // Matching is case-insensitive on the label, so "warn" gives WARNING but "warning"
                // throws.
                if ( label.equalsIgnoreCase( t.label  ) )
                {
                    return t;
                }

            }

            // loadProperties reports this exception as an unknown level on the offending line.
            throw new IllegalArgumentException( label );
        }

        public static LogLevel getLevel(
                final int level )
        {
            // Values are searched in declaration order, so 13 returns VERBOSE rather than MATLAB.
            for ( LogLevel t : values() )
            {
                if ( t.getLevel() == level )
                {
                    return t;
                }
            }

            // Unknown numbers fall back to VERBOSE instead of throwing.
            return LOG_LEVEL_VERBOSE;
        }

    }

    /**
     * Each color carries an ARGB code and a one-letter symbol, and toString returns the symbol.
     */
    public enum LogColor
    {

        ERROR(   0xFF7F0000, "E"   ),  // dark red
        WARNING( 0xFFC0_C000, "W"   ),  // dark yellow
        INFO(    0xFF00_007F, "I"   ),  // dark blue
        DEBUG(   0xFF00_7FC0, "D"   ),  // teal
        MATLAB(  0xFF000000, "M"   ),  // black
        PLAIN(   0xFFFFFFFF, "P"   ),  // white

        ;

        final private int   code;
        final private String   symbol;

        public String toString() {
            return symbol;
        }

        private LogColor(
                final int   code,
                final String   label )
        {
            this.code   = code;
            this.symbol = label;
        }

    }

    /*
     * Pass-through wrappers for Logger.
     */

    public static void setEncryptLog( final boolean enable )
    {
        Logger.setEncryptLog( enable );
    }

    public static void setLogFileName( final String fileName )
    {
        Logger.setLogFileName( fileName );
    }

    public static void setLogFileNameToDefault()
    {
        Logger.setLogFileNameToDefault();
    }

    public static boolean isLogFileOpen()
    {
        return  Logger.isLogFileOpen();
    }

    /*
     * Internals
     */

    private static synchronized String composeFullMessage( final String message, final Throwable throwable )
    {
        // messageBuilder is shared by all callers, so it is cleared before and after use, and the
        // method is synchronized so concurrent calls cannot interleave their appends.
        messageBuilder.setLength( 0 );
        messageBuilder.append( message );

        if ( throwable != null )
        {
            final String stack = getStackTrace( throwable );

            messageBuilder.append( stack );
        }

        final String r = messageBuilder.toString();

        messageBuilder.setLength( 0 );

        return r;
    }

    private static void logMessage(
            final String tag,
            final String message,
            final LogLevel level )
    {
        logMessage( tag, message, level.getColor(), level );
    }

    private static void logMessage(
            final String tag,
            final String message,
            final LogColor color,
            final LogLevel level )
    {
        if ( message != null )
        {
            // This path is gated by the static logLevel, not by any Logger2 instance's level; the
            // instance methods go through logitDammit instead.
            if ( Logger2.logLevel.getLevel() <= level.getLevel() )
            {
                Logger.sendLogMessage( tag, message, color );
            }
        }
    }

    public static void enableMatlabOutput( final boolean enable )
    {
        matlabEnabled = enable;
    }

    public static void logMatlabLines( final String type, final String lines )
    {
        if ( matlabEnabled )
        {
            // The value list holds just the word "lines", so the record ends with "|lines" after
            // the text.
            Object[] oa = { "lines" };

            logMatlab( type,lines, oa );
        }
    }

    public static void logMatlabIf( final boolean condition, final String type, final String line )
    {
        if ( matlabEnabled )
        {
            if ( condition )
            {
                // A single empty value leaves the record ending in an empty field after the noun's
                // '|'.
                Object[] oa =  { "" };

                logMatlab( type, line, oa );
            }
        }
    }

    public static void logMatlabIf( final boolean condition, final String type, final String line, final Object[] values )
    {
        if ( matlabEnabled )
        {
            if ( condition )
            {
                logMatlab( type, line, values );
            }
        }
    }

    public static void logMatlabLinesIf( final boolean condition, final String type, final String lines )
    {
        if ( matlabEnabled )
        {
            if ( condition )
            {
                Object[] oa = { "lines" };

                logMatlab( type, lines, oa );
            }
        }
    }

    /**
     * Example: type "ACC", noun "x" and values {1, 2} give "|MATLAB|ACC|<time>|x|1,2", where the
     * time is matlabSampleTime passed through formatUSecTime.
     */
    public static void logMatlab( final String type, final String noun, final Object[] values )
    {
        if ( matlabEnabled )
        {
            final int nChars = 128;

            final StringBuffer mlb = new StringBuffer( nChars );

            mlb.append( "|MATLAB|" );
            mlb.append( type );
            mlb.append( '|' );

            mlb.append( formatUSecTime( matlabSampleTime ) );

            mlb.append( '|' );
            mlb.append( noun );
            mlb.append( '|' );

            final int nVals = values.length;

            for ( int i = 0; i < nVals; i++ )
            {
                final Object o = values[ i ];

                mlb.append( o.toString() );
                mlb.append( ',' );
            }

            // Drops the trailing comma left by the loop; with no values the record ends at the '|'
            // after the noun.
            if ( nVals > 0 )
            {
                mlb.setLength( mlb.length() - 1 );
            }

            // Sent under the fixed tag "Fullpower" at MATLAB level, so it needs the static
            // logLevel at 13 or lower, which the default VERBOSE satisfies.
            logMessage( "Fullpower", mlb.toString(), LogLevel.LOG_LEVEL_MATLAB );
        }
    }

    public static void enableGreatOutput( final boolean enable )
    {
        greatEnabled = enable;
    }

    public static void logGreatLines( final String lines )
    {
        if ( greatEnabled )
        {
            Object[] oa = { "lines" };

            logGreat( lines,oa );
        }
    }

    public static void logGreatIf( final boolean condition, final String line )
    {
        if ( greatEnabled )
        {
            if ( condition )
            {
                final Object[] oa =  { "" };

                logGreat( line, oa );
            }
        }
    }

    public static void logGreatIf( final boolean condition, final String line, final Object[] values )
    {
        if ( greatEnabled )
        {
            if ( condition )
            {
                logGreat( line, values );
            }
        }
    }

    public static void logGreatLinesIf( final boolean condition, final String lines )
    {
        if ( greatEnabled )
        {
            if ( condition )
            {
                final Object[] oa = { "lines" };

                logGreat( lines, oa );
            }
        }
    }

    /**
     * Same record layout as logMatlab with the type fixed to AUDIO, but gated by greatEnabled;
     * both read the same matlabSampleTime.
     */
    public static void logGreat( final String noun, final Object[] values )
    {
        if ( greatEnabled )
        {
            final int nChars = 128;

            final StringBuffer mlb = new StringBuffer( nChars );

            mlb.append( "|MATLAB|AUDIO|" );
            mlb.append( formatUSecTime( matlabSampleTime ) );
            mlb.append( '|' );
            mlb.append( noun );
            mlb.append( '|' );

            final int nVals = values.length;

            for ( int i = 0; i < nVals; i++ )
            {
                final Object o = values[ i ];

                mlb.append( o.toString() );
                mlb.append( ',' );
            }

            if ( nVals > 0 )
            {
                mlb.setLength( mlb.length() - 1 );
            }

            logMessage( "Fullpower", mlb.toString(), LogLevel.LOG_LEVEL_MATLAB );
        }
    }

    public static String formatUSecTime( final double microSeconds )
    {
        return Logger.format( microSeconds, 6 );
    }

    /**
     * The great and MATLAB clocks are the same field.
     */
    public static void addGreatTime( final int mxTicks )
    {
        addMatlabTime( mxTicks );
    }

    public static void addMatlabTime( final int mxTicks )
    {
        // Ticks are scaled by 1e-06, so 500 ticks advance the clock by 0.0005.
        matlabSampleTime += ( mxTicks * 1e-06 );
    }

    public static double getGreatTime()
    {
        return getMatlabTime();
    }

    private static double getMatlabTime()
    {
        return matlabSampleTime;
    }

    /**
     * Only affects the MATLAB and great records sent through logMessage; per-class loggers keep
     * their own level.
     */
    public static void setLogLevel( final LogLevel level )
    {
        logLevel = level;
    }

    public static String format( final int value, final int fw )
    {
        return Logger.format( value, fw );
    }

    public static String format( final double value, final int fw )
    {
        return Logger.format( value, fw );
    }

    public static String format( final double value, final int fw, final int dec )
    {
        return Logger.format( value, fw, dec );
    }

	private static String getStackTrace(final Throwable throwable)
    {
        if ( throwable == null )
        {
            return  "";
        }

        final StringWriter   writer   = new StringWriter();
        final PrintWriter   printWriter = new PrintWriter(writer);
        // The trace is prefixed with a newline so it starts below the message text it is appended
        // to.
        throwable.printStackTrace(printWriter);

        return "\n" + writer.toString();
	}

    /**
     * Stores the compiled pattern with its level so checkConfig does not recompile on each lookup;
     * the key is the regex source, so putting the same source again replaces its level.
     */
    private static void put( final Map<String, Object[]> map, final String key, final LogLevel level )
    {
        Object[] data = { Pattern.compile( key ), level };

        map.put( key, data );
    }

    public LogLevel getLevel()
    {
        return level;
    }

    private Logger2( final String id, final String tag )
    {
        this.id     = id;
        this.tag    = tag;

        // The level is set from config at construction; until some pattern matches it stays
        // VERBOSE.
        checkConfig();
    }

    private static Logger2 getLogger( final String id, final String name )
    {
        // Loggers are cached by full class name, so the tag given on the first call for a class
        // stays; a later call with a different suffix gets the cached logger and its first tag.
        Logger2 logger2 = loggers.get( id );

        if ( logger2 == null )
        {
            logger2 = new Logger2( id, name );

            loggers.put( id, logger2 );
        }

        return logger2;
    }

    /**
     * Moves the package after the simple name: "com.telnonex.core.Foo" becomes
     * "Foo{com.telnonex.core}". A name with no dot is returned unchanged.
     */
    private static String getTrimmedName( final String id )
    {
        final String[]  micros = id.split( "\\." );
        final int       len    = micros.length;
        String name   = micros[ len - 1 ];

        if ( len > 1 )
        {
            String class_preamble = "";

            for ( int i = 0; i < len - 1 ; i++ )
            {
                class_preamble = class_preamble.length() == 0 ? "{" : (class_preamble + ".");
                class_preamble += micros[ i ];
            }

            name += class_preamble + "}";
        }

        return name;
    }

    public static Logger2 getLogger( final Class< ? > clazz )
    {
        final String className = clazz.getName();

        return getLogger( className, getTrimmedName( className ) );
    }

    public static Logger2 getLogger( final Class< ? > clazz, final String suffix )
    {
        final String className = clazz.getName();

        // Example: class com.telnonex.core.Foo with suffix "rx" gives the tag
        // "Foo{com.telnonex.core}.rx".
        return getLogger( className, getTrimmedName( className ) + "." + suffix );
    }

    /**
     * Each pattern is tried with find(), so it may match anywhere in the class name. The last
     * match in config order wins, and with no match the current level stays. Example:
     * "com.telnonex.core.X" matches "com\.telnonex" (INFO), then "com\.telnonex\.core"
     * (WARNING), and ends at WARNING.
     */
    private void checkConfig()
    {
        LogLevel s    = null;

        for ( final Map.Entry< String, Object[] > entry : config.entrySet() )
        {
            final Pattern  pattern = (Pattern)   entry.getValue()[ 0 ];
            final LogLevel level   = (LogLevel)  entry.getValue()[ 1 ];

            if ( pattern.matcher( id ).find() )
            {
                final String key = entry.getKey();

                s = level;
            }
        }

        // When nothing matches, s stays null and the logger keeps its current level rather than
        // returning to VERBOSE.
        if ( s != null && s != level )
        {
            this.level  = s;
        }
    }

    public static boolean loadProperties( final String fileName )
    {
        boolean success = false;

        // The name is looked up on the classpath first and only then opened as a file path.
        InputStream fis  = Logger2.class.getClassLoader().getResourceAsStream( fileName );

        if ( fis == null )
        {
            try
            {
                fis = new FileInputStream( fileName );
            }
            catch ( Exception x )
            {
                System.err.println( "Failed to find " + fileName + " on classpath or file system." );

                // Returns false without throwing when the name is found in neither place; parse
                // errors below also give false, after their stack trace is printed.
                return  false;
            }
        }

        try
        {
            loadProperties( fis );

            success = true;
        }
        catch ( Exception x )
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                fis.close();
            }

            catch ( Exception x )
            {
                ;
            }
        }

        return success;
    }

    @SneakyThrows
    public static void loadProperties( final InputStream fis )
    {
        final BufferedReader    br = new BufferedReader( new InputStreamReader( fis ) );

        int                 n  = 0;
        final Map<String,Object[]>  m  = new LinkedHashMap<String,Object[]>();

        try
        {
            for ( ;; )
            {
                final String l = br.readLine();

                if ( l == null )
                {
                    break;
                }

                // n counts every line read, blank and comment lines included, so error messages
                // give the line's position in the file.
                ++n;

                final String trim = l.trim();

                if ( trim.length() == 0  )
                {
                    continue;
                }

                if ( trim.startsWith( "#" ) )
                {
                    continue;
                }

                final int idx = trim.indexOf( '=' );

                // idx < 1 covers both a missing '=' (-1) and an empty key, i.e. a line starting
                // with '='.
                if ( idx < 1 )
                {
                    throw new Exception( "Error on line " + n + ", not of form <key>=<value>" );
                }

                final String         key = trim.substring( 0, idx ).trim();
                // The value is taken as is after '=', so a space there, as in "a= DEBUG", makes
                // the level lookup fail.
                final String       size  = trim.substring( idx + 1 );

                // Example: the key "com.telnonex.*" becomes the pattern "com\.telnonex\..*".
                try
                {
                    // keys use '.' literally and '*' as a wildcard
                    put( m, key.replace( ".", "\\." ).replace( "*", ".*" ), LogLevel.getLevel( size ) );
                }

                catch ( PatternSyntaxException x )
                {
                    // PatternSyntaxException extends IllegalArgumentException, so this clause must
                    // stay ahead of the next one; Java rejects the reverse order.
                    throw new Exception( "Error on line " + n + ", invalid pattern '" + key +  "'" );
                }

                catch ( final IllegalArgumentException x )
                {
                    throw new Exception( "Error on line " + n + ", unknown log level '" + size + "' must be one of: " + Arrays.asList( LogLevel.values() ) );
                }

                catch ( final Exception x )
                {
                    throw new Exception( "Error on line " + n + ": " + x.getClass().getSimpleName() + " " + x.getMessage() );
                }
            }
        }
        catch ( final IOException x )
        {
            throw x;
        }
        catch ( final Exception x )
        {
            x.printStackTrace();
            // Any line error is rethrown as an IOException carrying the line message; since it
            // escapes before the merge below, a file with one bad line changes no config.
            throw new IOException( x.getMessage(), x );
        }
        finally
        {
            br.close();
        }

        // Removing matching keys before putAll moves them to the end of the LinkedHashMap order,
        // so reloaded patterns are tried last and win in checkConfig. Example: reloading
        // "com.telnonex" at DEBUG places it after "com\.telnonex\.core", so core classes become
        // DEBUG too.
        for ( final String key : m.keySet() )
        {
            config.remove( key );
        }

        config.putAll( m );

        for ( final String id : Logger2.loggers.keySet() )
        {
            final Logger2 logger2 = loggers.get(id);

            // Every cached logger is re-evaluated, so a reload also affects loggers created
            // earlier.
            logger2.checkConfig();
        }
    }

    private final void logitDammit( final LogLevel level, final LogColor color, String message, Object ... args )
    {
        // The level filter comes first so messages below the threshold skip formatting entirely.
        if ( level.level <  this.level.level )
        {
            return;
        }

        try
        {
            if ( args != null && args.length > 0 )
            {
                // A lone Throwable argument appends its stack trace instead of formatting, so any
                // %s in the message stays literal; a Throwable alongside other arguments goes
                // through String.format and no trace is added.
                if ( args.length == 1 && args[ 0 ] instanceof Throwable )
                {
                    message = composeFullMessage( message, (Throwable) args[ 0 ]);
                }
                else
                {
                    message = String.format( message, args );
                }
            }
        }
        catch ( final Exception x )
        {
            // On a formatting failure the message is still sent, unformatted, after the error goes
            // to stderr.
            System.err.println( "Formatting exception on msg: " + message + "\n   " + x.getMessage() );
            x.printStackTrace();
        }

        Logger.sendLogMessage( tag,message,color );
    }

    public void verbose( final String msg, Object ... args )
    {
        // Verbose output uses the MATLAB color, not the PLAIN color of its level.
        logitDammit( LogLevel.LOG_LEVEL_VERBOSE, LogColor.MATLAB, msg, args );
    }

    public void debug( final String msg, Object ... args )
    {
        logitDammit( LogLevel.LOG_LEVEL_DEBUG,   LogColor.DEBUG, msg, args );
    }

    public void info( final String msg, Object ... args )
    {
        logitDammit( LogLevel.LOG_LEVEL_INFO,    LogColor.INFO,msg, args );
    }

    public void warn( final String msg, Object ... args )
    {
        logitDammit( LogLevel.LOG_LEVEL_WARNING, LogColor.WARNING, msg, args );
    }

    public void error( final String msg, Object ... args )
    {
        logitDammit( LogLevel.LOG_LEVEL_ERROR,   LogColor.ERROR,msg,args );
    }

    public boolean isEnabled( final LogLevel level )
    {
        // Uses the same comparison as logitDammit, so callers can check it before building costly
        // arguments.
        return level.level >= this.level.level;
    }

    private static boolean             greatEnabled                    = false;
    private static boolean             matlabEnabled                   = false;

    /**
     * Sample clock advanced by addMatlabTime; shared by MATLAB and great records.
     */
    private static double              matlabSampleTime                = 0.0;

    private static LogLevel       logLevel                        = LogLevel.LOG_LEVEL_VERBOSE;

    private static final Map<String,Logger2>   loggers                         = new HashMap<String,Logger2>();
    /**
     * Maps pattern source to {compiled Pattern, LogLevel}; insertion order is the order
     * checkConfig tries patterns, so later entries take precedence.
     */
    private static final LinkedHashMap<String, Object[]>    config = new LinkedHashMap<String, Object[]>();

    private static final StringBuilder   messageBuilder                  = new StringBuilder();

    static
    {
        // Defaults go from general to specific so the more specific pattern, tried later, sets the
        // level; e.g. com.telnonex.location.Gps matches the INFO entry and then the DEBUG one,
        // ending at DEBUG.
        put( config, "com\\.telnonex",                LogLevel.LOG_LEVEL_INFO );
        put( config, "com\\.telnonex\\.core",         LogLevel.LOG_LEVEL_WARNING );
        put( config, "com\\.telnonex\\.motionlib",    LogLevel.LOG_LEVEL_WARNING );
        put( config, "com\\.telnonex\\.activitystorage\\.db",     LogLevel.LOG_LEVEL_DEBUG );
        put( config, "com\\.telnonex\\.location",     LogLevel.LOG_LEVEL_DEBUG );

        put( config, "com\\.telnonex\\.applications\\.mxaeservice\\.ipc",      LogLevel.LOG_LEVEL_WARNING );

        put( config, "com\\.telnonex\\.synchromesh",       LogLevel.LOG_LEVEL_DEBUG );
        put( config, "com\\.telnonex\\.bandito",           LogLevel.LOG_LEVEL_DEBUG );
        put( config, "com\\.telnonex\\.activeband",        LogLevel.LOG_LEVEL_DEBUG );
        put( config, "com\\.telnonex\\.bandwireless",      LogLevel.LOG_LEVEL_DEBUG );
        put( config, "com\\.telnonex\\.hareband",          LogLevel.LOG_LEVEL_DEBUG );
        put( config, "com\\.telnonex\\.hsos",              LogLevel.LOG_LEVEL_DEBUG );

        put( config, "com\\.fullpower\\.types\\.band\\.*",  LogLevel.LOG_LEVEL_DEBUG );
    }

    private final String            tag;
    private final String            id;
    /**
     * Starts at VERBOSE, letting every message through until checkConfig finds a match.
     */
    private LogLevel                level   = LogLevel.LOG_LEVEL_VERBOSE;

}
