/*
 * Passes reads through to the wrapped stream and copies every byte returned into a HexLogBuffer
 * for a hex dump, capped at 512 bytes by default.
 */
package com.telnonex.logging;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoggingInputStream extends FilterInputStream
{
    private HexLogBuffer     buffer = new HexLogBuffer();

    public LoggingInputStream( final InputStream in, final int inLimit )
    {
        super( in );
        buffer.setLimit( inLimit );
    }

    public LoggingInputStream( final InputStream in )
    {
        this( in, 512 );
    }

    public int read() throws IOException
    {
        final int result = super.read();
        if ( result >= 0 )
        {
            buffer.append( (byte)result );
        }
        return result;
    }

    public int read( final byte[] b, final int off, final int len ) throws IOException
    {
        final int result = super.read( b, off, len );
        // At end of stream result is -1, so the loop in append runs zero times and nothing is
        // logged.
        buffer.append( b, off, result );
        return result;
    }

    public String getLog( final String header )
    {
        return buffer.getLog( header );
    }

    public String getLog( )
    {
        // Example: after 20 bytes the header reads "in[20]:".
        return buffer.getLog( "in[%d]:" );
    }

    public void resetLog( )
    {
        buffer.resetLog();
    }

}
