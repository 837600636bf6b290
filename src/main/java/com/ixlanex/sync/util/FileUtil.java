/*
 * File-system helpers for building directory chains that end up read-only.
 * createReadOnlyDirectories walks a relative path prefix by prefix and resolves each prefix
 * against the root. For each one it makes the parent writable just long enough to create the
 * missing child, then marks the new child non-writable. circumventReadOnly performs that temporary
 * unlock around any operation and restores the earlier write flag afterwards, while
 * AppendingIterator supplies the growing prefixes.
 */
package com.ixlanex.sync.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// APIs for more code readable handling of files
//
public class FileUtil
{
  private static final Logger logger = LoggerFactory.getLogger( FileUtil.class );

  public static List<Path> createReadOnlyDirectories( Path rootFolder, Path relativePath ) throws IOException
  {
    if( rootFolder == null || !rootFolder.isAbsolute() || !rootFolder.toFile().isDirectory() ) throw new IllegalArgumentException( "rootFolder path must be absolute & represent existing directory: " + rootFolder );
    if( relativePath == null || relativePath.isAbsolute() ) throw new IllegalArgumentException( "relativePath must be a non-null relative path: " + relativePath );

    if( logger.isTraceEnabled() ) logger.trace( "Creating read-only directories " + relativePath + " under " + rootFolder );

    List<Path> result = new ArrayList<>();

    for( Path nextChildRelativeFolder : iterableThroughHierarchy( relativePath ) )
    {
      Path nextChildAbsolute = rootFolder.resolve( nextChildRelativeFolder );
      forceCreateFolder( nextChildAbsolute );
      result.add( nextChildAbsolute );
    }
    // Example: root /r and relative a/b create /r/a, then /r/a/b (briefly unlocking /r/a), and
    // return [/r/a/b, /r/a]. Folders that already existed are listed too but keep their
    // permissions.
    Collections.reverse(result); // so that file structure set up logically: all children 1st, and then parent
    return result;
  }

  private static void forceCreateFolder(final Path child ) throws IOException
  {
    if( !child.isAbsolute() )
    {
      throw new IllegalArgumentException( "Cannot create folder at relative path: " + child );
    }
    // The parent is never null here because the child is absolute and was resolved one or more
    // levels under the root.
    circumventReadOnly( child.getParent(), new FileOpWithException<Void, IOException>()
    {
      public Void execute() throws IOException
      {
        if( !child.toFile().exists() )
        {
          Files.createDirectory( child ).toFile().setWritable( false );
        }
        return null;
      }
    } );
  }

  public interface FileOp<R>
  {
    R execute(); 
  }
  
  public interface FileOpWithException<R, T extends Throwable>
  {
    R execute() throws T; 
  }
  
  public static <R> R circumventReadOnly( Path folder, FileOp<R> op )
  {
    File folderAsFile = folder.toFile();

    // The original write flag is captured before unlocking so the finally block can put it back,
    // whether op returns or throws.
    boolean folderCouldWrite = folderAsFile.canWrite();
    try
    {
      folderAsFile.setWritable( true );
      return op.execute();
    }
    finally
    {
      if( folderAsFile.exists() ) // beware: execute might delete the folder!
      {
        folderAsFile.setWritable( folderCouldWrite );
      }
    }
  }
  
  /**
   * Same as the FileOp overload, but lets op throw the checked type T, which passes straight
   * through to the caller after the flag is restored.
   */
  public static <R, T extends Throwable> R circumventReadOnly( Path folder, FileOpWithException<R, T> op ) throws T
  {
    File folderAsFile = folder.toFile();

    boolean folderCouldWrite = folderAsFile.canWrite();
    try
    {
      folderAsFile.setWritable( true );
      return op.execute();
    }
    finally
    {
      if( folderAsFile.exists() ) // beware: execute might delete the folder!
      {
        folderAsFile.setWritable( folderCouldWrite );
      }
    }
  }

  
  
  public static Iterable<Path> iterableThroughHierarchy( final Path path )
  {
    return new Iterable<Path>()
    {
      public Iterator<Path> iterator()
      {
        return iteratorThroughHierarchy( path );
      }
    };
  }

  public static Iterator<Path> iteratorThroughHierarchy( Path path )
  {
    return new AppendingIterator( path );
  }
  
  
  private static class AppendingIterator implements Iterator<Path>
  {
    private final Iterator<Path> vanillaIter;
    private       Path           alreadyIterated = null;

    public AppendingIterator( Path path )
    {
      this.vanillaIter = path.iterator();
    }
    
    public boolean hasNext()
    {
      return vanillaIter.hasNext();
    }

    /**
     * Each call resolves the next name onto the prefix built so far: a/b/c yields a, a/b, then
     * a/b/c. Path iteration skips any root, so the prefixes are relative.
     */
    public Path next()
    {
      Path part = vanillaIter.next();
      alreadyIterated = ( alreadyIterated == null ? part : alreadyIterated.resolve( part ) );
      return alreadyIterated;
    }

    public void remove()
    {
      throw new UnsupportedOperationException( "remove is not supported for this Iterator" );
    }
  }
}
