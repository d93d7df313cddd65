/*
 * Reads packaged app assets through an AssetManager that is held only weakly. initialize must run
 * first: it stores the manager, runs LibraryInitializer and then the native enableNative hook, and
 * every helper dereferences assets.get() without checking for null. findNearestVersion picks the
 * closest numbered asset name under "lm/", readAssetBytes returns a whole asset, and getAssetSize
 * returns the open stream's available() count. Each helper returns 0 or null on IOException
 * instead of throwing.
 */
package app.assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AssetLoader
{
    private static native void enableNative();

    public static String LOG_TAG = "SecurePIN.LMA";

    private static WeakReference<AssetManager> assets;

    /**
     * type is "folder/prefix", and the version is the number that follows the prefix in each name
     * under lm/folder. Flag bit 1 allows a lower match and bit 2 a higher one, and a tie goes to
     * the lower. Example: with version 5 and names v3 and v7, flags 3 gives 3 (both are 2 away),
     * while flags 2 gives 7.
     */
    private static int findNearestVersion(String type, int version, int flags)
    {
        try
        {
            // A type without '/' makes lastIndexOf return -1, so substring(0, -1) throws, and that
            // exception is not caught here.
            String folder = type.substring(0, type.lastIndexOf('/'));
            String prefix = type.substring(type.lastIndexOf('/') + 1);

            String[] list = assets.get().list("lm/" + folder);

            int candidate;
            // 0 means "none found", so only positive candidates can ever be chosen.
            int best_lower = 0;
            int best_higher = 0;

            int strip = prefix.length();

            for (int i = 0; i < list.length; i++)
            {
                if (list[i].startsWith(prefix))
                {
                    try
                    {
                        candidate = Integer.parseInt(list[i].substring(strip));

                        if (candidate == version)
                            return version; // exact match

                        if (candidate < version && candidate > best_lower)
                            best_lower = candidate;

                        if (candidate > version && (best_higher == 0 || candidate < best_higher))
                            best_higher = candidate;
                    }
                    catch (NumberFormatException ex)
                    {
                        // ignore "unparsable" names
                    }
                }
            }

            // The masks are applied after the scan, so an exact match is returned whatever the
            // flags are.
            if ((flags & 1) == 0)
                best_lower = 0;

            if ((flags & 2) == 0)
                best_higher = 0;

            // if we have a lower number
            if (best_lower != 0)
            {
                // and no higher number, or lower is closer
                if (best_higher == 0 || (version - best_lower) <= (best_higher - version))
                {
                    return best_lower;
                }
                else
                {
                    return best_higher;
                }
            }
            else if (best_higher != 0)
            {
                return best_higher;
            }

            return 0; // no matching lower or higher version
        }
        catch (IOException e)
        {
        }

        return 0;
    }

    private static byte [] readAssetBytes(String path)
    {
        try (InputStream is = assets.get().open(path, AssetManager.ACCESS_BUFFER))
        {
            byte [] buffer = new byte[65536];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int size;

            // The loop stops on -1 at end of stream, and also on a zero-length read.
            while ((size = is.read(buffer, 0, buffer.length)) > 0)
            {
                baos.write(buffer, 0, size);
            }

            return baos.toByteArray();
        }
        catch (IOException e)
        {
        }

        return null;
    }

    public static void initialize(Context context)
    {
        assets = new WeakReference<>(context.getAssets());

        LibraryInitializer.initialize(context);

        enableNative();

    }

    private static int getAssetSize(String path)
    {
        InputStream is = null;

        try
        {
            is = assets.get().open(path, AssetManager.ACCESS_BUFFER);
            // A failed open also yields 0, so a missing asset cannot be told apart from an empty
            // one.
            return is.available();
        }
        catch (IOException ioe)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ioe)
                {
                    // ignore all
                }
            }
        }

        return 0;
    }
}
