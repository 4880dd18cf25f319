/*
 * Stand-in for the native PDF renderer (the Java side of libAdobeReader.so), which is outside code
 * that this project cannot have. The app only passes null where this type is asked for.
 */
package com.adobe.reader;

public class ARDocViewManager
{
}
