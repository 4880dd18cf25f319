/*
 * Injectable singleton that builds I/O objects through instance methods: buffered file input and
 * output streams with default or given buffer sizes, zip readers, MD5 digests, and a byte-counting
 * input wrapper. The monitored variant stacks file, buffer and counter, so its count reflects
 * bytes handed to the caller.
 */
package pl.welnelix.gdynia.android.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
  /**
   * Passes every read to the wrapped stream and adds the bytes returned to a running total.
   */
  public static class MonitoredInputStream extends InputStream
  {
    private final InputStream _inputStream;
    private int _bytesRead = 0;

    public MonitoredInputStream(InputStream inputStream) throws FileNotFoundException
    {
      _inputStream = inputStream;
    }

    @Override
    public int read() throws IOException
    {
      int nextByte = _inputStream.read();
      // -1 marks end of stream and is not counted.
      if (nextByte != -1)
      {
        ++_bytesRead;
      }
      return nextByte;
    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
      int retVal = _inputStream.read(buffer);
      // -1 at end and 0 for an empty request add nothing; a read returning 512 adds 512.
      if (retVal > 0)
      {
        _bytesRead += retVal;
      }
      return retVal;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
      int retVal = _inputStream.read(buffer, offset, length);
      if (retVal > 0)
      {
        _bytesRead += retVal;
      }
      return retVal;
    }

    @Override
    public void close() throws IOException
    {
      _inputStream.close();
      // Base InputStream close does nothing, so closing the wrapped stream is what releases the
      // file.
      super.close();
    }
  }

  @Inject
  public StreamFactory()
  {
  }

  public InputStream createFileInputStream(File file) throws FileNotFoundException
  {
    return new BufferedInputStream(new FileInputStream(file));
  }

  public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException
  {
    return new BufferedInputStream(new FileInputStream(file), bufferSize);
  }

  public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException
  {
    // Counter sits above the buffer, so it counts bytes given to the caller, not bytes the buffer
    // has fetched from the file.
    return new MonitoredInputStream(createFileInputStream(file, bufferSize));
  }

  public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException
  {
    // With append false an existing file is truncated.
    return new BufferedOutputStream(new FileOutputStream(file, append));
  }

  public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException
  {
    return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
  }

  public ZipInputStream createZipInputStream(InputStream source)
  {
    // Reading entries consumes source, and closing the zip stream closes source too.
    return new ZipInputStream(source);
  }

  public MessageDigest getMD5Digest() throws NoSuchAlgorithmException
  {
    // Returns a new digest on each call; throws if no installed provider offers MD5.
    return MessageDigest.getInstance("MD5");
  }
}
