/*
 * Binds the Java side of native image resources in the architect library, loading that library
 * unless it is already loaded. Ids returned by createImageResource key the other calls. Those
 * calls toggle load and error triggers, deliver decoded pixel data or an error message, and query
 * size and load state.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Vector;

public final class ImageResourceInterface extends ArchitectInterface
{
    static
    {
        // Skips the load when ArchitectView has already loaded the library.
        if ( !ArchitectView.nativeLoaded )
        {
            System.loadLibrary( "architect" );
        }
    }

    static final String interfaceName = "imageResourceInterface";

    public ImageResourceInterface( final Context context )
    {
        super( context );
    }

    @Override
    String getInterfaceName()
    {
        return interfaceName;
    }

    public Vector<Bitmap> bitmaps = new Vector<Bitmap>();

    public native long createImageResource( String url, boolean onLoadedEvent, boolean onErrorEvent );

    public native void setOnLoadedTriggerActive( long imageId, boolean active );

    public native void setOnErrorTriggerActive( long imageId, boolean active );

    public native boolean finishedLoadingImage( long id, int width, int height, byte[] tmpBytes, int internalFormat, boolean descending, boolean mipmaps, int format, int type );

    public native void errorLoadingImage( long id, String errorMessage );

    public native int getWidth( long id );

    public native int getHeight( long id );

    public native boolean isLoaded( long id );
}
