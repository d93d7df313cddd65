package app.assets;

import android.content.Context;

final class LibraryInitializer
{
    private static boolean loaded;

    private LibraryInitializer()
    {
    }

    /**
     * Loads the native library that holds AssetLoader.enableNative, once per process.
     */
    static synchronized void initialize(Context context)
    {
        if (loaded)
            return;

        System.loadLibrary("assetloader");
        loaded = true;
    }
}
