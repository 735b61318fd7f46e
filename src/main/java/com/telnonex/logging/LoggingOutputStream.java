/*
 * Passes writes through to the wrapped stream and copies each byte into a HexLogBuffer, capped at
 * 512 bytes by default.
 */
package com.telnonex.logging;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoggingOutputStream extends FilterOutputStream
{
    private HexLogBuffer     buffer = new HexLogBuffer();

    public LoggingOutputStream( final OutputStream in, final int inLimit )
    {
        super( in );
        buffer.setLimit( inLimit );
    }

    public LoggingOutputStream( final OutputStream in )
    {
        this( in, 512 );
    }

    public void write( final int b ) throws IOException
    {
        super.write( b );
        // A byte is logged only after its write returns, so a write that throws is not recorded;
        // array writes reach here byte by byte through FilterOutputStream.
        buffer.append( (byte)b );
    }

    public String getLog( final String header )
    {
        return buffer.getLog( header );
    }

    public String getLog( )
    {
        return buffer.getLog( "out[%d]:" );
    }

    public void resetLog( )
    {
        buffer.resetLog();
    }

}
