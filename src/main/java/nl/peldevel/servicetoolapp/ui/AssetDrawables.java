/*
 * Loads a Drawable from a named file through an AssetProvider, returning null instead of throwing
 * when there is no name or no stream.
 */
package nl.peldevel.servicetoolapp.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import nl.peldevel.servicetoolapp.util.assets.AssetProvider;

/**
 * Utility methods for dealing with Drawables.
 */
public class AssetDrawables
{
    public static final String TAG = "AssetDrawables";
    private final AssetProvider m_assetProvider;

    public AssetDrawables(final AssetProvider assetProvider)
    {
        m_assetProvider = assetProvider;
    }

    public Drawable drawableFromAsset(Activity activity, String drawableString)
    {
        if (drawableString == null)
        {
            return null;
        }

        InputStream inputStream = m_assetProvider.inputStreamFromExternalFile(drawableString);
        if (inputStream == null)
        {
            return null;
        }
        try
        {
            // The finally block closes the stream whether decoding returns or throws; a failing
            // close is ignored, since the drawable is already built or the original exception is
            // on its way out.
            return Drawable.createFromStream(inputStream, null);
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

}
