/*
 * Stand-in for the native PDF renderer (the Java side of libAdobeReader.so), which is outside code
 * that this project cannot have. Nothing native is loaded: the stand-in's PageView draws the pages
 * itself, so there is nothing to initialise.
 */
package com.adobe.reader;

public final class JNIInitializer
{
    private JNIInitializer()
    {
    }

    /**
     * Always succeeds; the library path is not used because no native library is loaded.
     */
    public static boolean ensureInit(String libraryPath)
    {
        return true;
    }
}
