/* Stand-in for the host container's virtual file system: files by path. */
package atg.vfs;

public interface VirtualFileSystem {
  /** The file at pPath (it need not exist). */
  VirtualFile getFile(String pPath);

  /** A name for this file system, for messages. */
  String getVFSName();
}
