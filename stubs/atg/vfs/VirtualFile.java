/* Stand-in for the host container's virtual file: a file of a VirtualFileSystem. */
package atg.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface VirtualFile {
  VirtualFileSystem getFileSystem();
  /** The path of the file within its file system, starting with "/". */
  String getAbsolutePath();
  boolean exists();
  boolean isFile();
  boolean canRead();
  boolean delete();
  /** Moves this file to pDestination, creating its directory; false if it cannot. */
  boolean renameTo(VirtualFile pDestination);
  InputStream getInputStream() throws IOException;
  /** Writes the file, creating its directory. */
  OutputStream getOutputStream() throws IOException;
}
