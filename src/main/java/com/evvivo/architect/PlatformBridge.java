/*
 * Passes string messages to native code, either synchronously, returning its reply, or
 * asynchronously. Asynchronous calls are dropped unless resume has been called since the last
 * pause, and resumed starts false.
 */
package com.evvivo.architect;

import android.content.Context;

class PlatformBridge extends ArchitectInterface
{

    static final String interfaceName = "PlatformBridge";

    public PlatformBridge( final Context context )
    {
        super( context );
    }

    @Override
    String getInterfaceName()
    {
        return interfaceName;
    }

    public String callSync( String callMethodMessage )
    {
        return this.callSyncImpl( callMethodMessage );
    }

    public void callAsync( String callMethodMessage )
    {

        // Synchronous calls are not gated by this flag.
        if ( !this.resumed )
        {
            return;
        }
        this.callAsyncImpl( callMethodMessage );
    }

    public void destroy()
    {

    }

    public native String callSyncImpl( String callMethodMessage );

    public native void callAsyncImpl( String callMethodMessage );

    private boolean resumed;

    public void resume()
    {
        this.resumed = true;
    }

    public void pause()
    {
        this.resumed = false;
    }
}
