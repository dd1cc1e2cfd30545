package jp.telbevo.reader.control.helper;

import app.model.DownloadEntry.FormatType;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.util.LogUtil2;

import app.exception.DatabaseException;

import app.exception.DrmException;

import android.app.Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Drm random access file.
 *
 */
public class DrmRandomAccessFile extends RandomAccessFile
{

    /** mode. */
    private static final String _mode = "r";

    /**
     * Underlying DRM random access file.
     */
    BaseRandomAccessFile mDRMCDRandomAccessFile = null;

    /**
     * Constructor.
     * @param file File
     * @param act Activity
     * @param cid String
     * @param src String
     * @param org String
     * @throws FileNotFoundException FileNotFoundException
     */
    public DrmRandomAccessFile(File file, Activity act, String cid, String src, String org) throws FileNotFoundException
    {
        // Opens the raw file read-only before any DRM work, so a missing file fails here with
        // FileNotFoundException and no lock is taken.
        super(file, _mode);

        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        // This is one process-wide lock shared by every instance, so opening the DRM reader is
        // serialized with all reads and seeks in other threads.
        lock.lock();
        boolean opened = false;
        try
        {

            // get DRM type
            FormatType type = null;
            String fileName = CommonEnvironment.getBaseName(file);
            // With no base name there is no lookup and no reader, so every later read or seek
            // throws IOException.
            if (fileName != null)
            {
                // get DRM type
                String temp = null;
                try
                {
                    // The DRM type comes from the bookshelf database, keyed by the base name.
                    temp = BookShelfDao.getInstance().getDrmType(fileName);
                    if (temp != null)
                    {
                        // A stored name that matches no FormatType constant throws
                        // IllegalArgumentException out of the constructor.
                        type = FormatType.valueOf(temp);
                    }
                }
                catch (DatabaseException e)
                {
                    // A database failure leaves the type null, so it ends in the same DrmException
                    // as an unknown book.
                    LogUtil2.logExceptionDetail(e);
                }

                if (type == null)
                {
                    // This exception leaves the constructor, and the finally block below still
                    // releases the lock.
                    throw new DrmException("NotDrmType");
                }

                switch (type)
                {
                    case DCF:
                        // Only DCF gets a decrypting reader.
                        mDRMCDRandomAccessFile = new MarlinRandomAccessFile(file, act, cid, src, org);
                        break;

                    // Other types leave the reader null, so every I/O call except tell() and
                    // close() then throws IOException.
                    default:
                        LogUtil2.logVerbose("CDRandomAccessFile", "DRM type is not support, type is " + type);
                        break;

                }

            }
            opened = true;
        }
        finally
        {
            if (!opened)
            {
                try
                {
                    super.close();
                }
                catch (IOException e)
                {
                    // the constructor is already failing; nothing more to do with the raw file
                }
            }
            lock.unlock();

        }

    }

    /**
     * Constructor.
     * @param file File
     * @param act Activity
     * @param cid String
     * @param src String
     * @param org String
     * @throws FileNotFoundException FileNotFoundException
     */
    public DrmRandomAccessFile(String file, Activity act, String cid, String src, String org) throws FileNotFoundException
    {
        this(new File(file), act, cid, src, org);
    }

    /**
     * @return always 0
     */
    @Override
    public long getFilePointer()
    {
        // Position is kept by the DRM reader and is read with tell().
        return 0;
    }

    /**
     * Overridden so reads return data from the DRM reader instead of the raw bytes of the file on
     * disk.
     */
    @Override
    public int read() throws IOException
    {
        // Checked before locking, so calls on a file with no reader fail without waiting for the
        // shared lock.
        if (mDRMCDRandomAccessFile == null)
        {
            throw new IOException();
        }

        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        lock.lock();
        try
        {
            return mDRMCDRandomAccessFile.read();
        }
        finally
        {
            lock.unlock();
        }

    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
        if (mDRMCDRandomAccessFile == null)
        {
            throw new IOException();
        }

        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        lock.lock();
        try
        {
            return mDRMCDRandomAccessFile.read(buffer);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException
    {
        if (mDRMCDRandomAccessFile == null)
        {
            throw new IOException();
        }
        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        lock.lock();
        try
        {
            return mDRMCDRandomAccessFile.read(buffer, offset, byteCount);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * read int data.
     * @return int value
     * @throws IOException IOException
     */
    public int readIntCD() throws IOException
    {
        if (mDRMCDRandomAccessFile == null)
        {
            throw new IOException();
        }
        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        lock.lock();
        try
        {

            return mDRMCDRandomAccessFile.readInt();
        }
        finally
        {
            lock.unlock();
        }

    }

    @Override
    public void seek(long pos) throws IOException
    {
        if (mDRMCDRandomAccessFile == null)
        {
            throw new IOException();
        }
        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        lock.lock();
        try
        {
            // The position goes to the DRM reader, not to the raw file opened by the superclass.
            mDRMCDRandomAccessFile.seek(pos);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * @param pos position
     * @param wt way
     * @throws IOException
     */
    public void seek(long pos, int wt) throws IOException
    {
        if (mDRMCDRandomAccessFile == null)
        {
            throw new IOException();
        }
        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        lock.lock();
        try
        {
            // The origin value wt is passed through unchanged to the DRM reader.
            mDRMCDRandomAccessFile.seekFrom(pos, wt);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public int skipBytes(int n) throws IOException
    {
        if (mDRMCDRandomAccessFile == null)
        {
            throw new IOException();
        }
        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        lock.lock();
        try
        {

            return mDRMCDRandomAccessFile.skipBytes(n);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * @see java.io.RandomAccessFile#write(byte[], int, int)
     */
    @Override
    public void write(byte[] p1, int p2, int p3)
    {
        // not supported method
    }

    /**
     * @see java.io.RandomAccessFile#write(byte[])
     */
    @Override
    public void write(byte[] p1)
    {
        // not supported method
    }

    /**
     * @see java.io.RandomAccessFile#write(int)
     */
    @Override
    public void write(int p1)
    {
        // not supported method
    }

    @Override
    public long length() throws IOException
    {
        if (mDRMCDRandomAccessFile == null)
        {
            throw new IOException();
        }
        return mDRMCDRandomAccessFile.size();
    }

    /**
     * @param newLength newLength
     * @see java.io.RandomAccessFile#setLength(long)
     */
    @Override
    public void setLength(long newLength)
    {
        // not supported method
    }

    /**
     * @return current position, or 0 when no DRM file is open
     */
    public long tell()
    {
        if (mDRMCDRandomAccessFile == null)
        {
            return 0;
        }

        // get lock to synchronize among threads
        final ReentrantLock lock = DrmLocks.getLock();
        lock.lock();
        try
        {

            return mDRMCDRandomAccessFile.position();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void close() throws IOException
    {
        // The raw handle is closed first, so it is released even if closing the DRM reader throws.
        super.close();
        try
        {
            // This reader is null when the book's type had no reader, and the catch below absorbs
            // that case.
            mDRMCDRandomAccessFile.close();
        }
        catch (NullPointerException e)
        {
            // the DRM file is null when no supported DRM type was found
        }
    }

}
