/* Stand-in for the host container's local file system: VirtualFiles over java.io.File below a root directory. */
package atg.vfs.file;

import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A path "/a/b" names the file a/b below root (default "/"). */
public class LocalFileSystem implements VirtualFileSystem {
  private File mRoot;

  public LocalFileSystem() { this(new File("/")); }
  public LocalFileSystem(File pRoot) { mRoot = pRoot; }

  public File getRoot() { return mRoot; }
  public void setRoot(File pRoot) { mRoot = pRoot; }

  public VirtualFile getFile(String pPath) {
    String path = pPath.replace(File.separatorChar, '/');
    while (path.startsWith("/"))
      path = path.substring(1);
    return new LocalFile("/" + path, new File(mRoot, path));
  }

  public String getVFSName() { return "local:" + mRoot.getPath(); }

  public String toString() { return getVFSName(); }

  class LocalFile implements VirtualFile {
    private final String mPath;
    private final File mFile;

    LocalFile(String pPath, File pFile) {
      mPath = pPath;
      mFile = pFile;
    }

    public VirtualFileSystem getFileSystem() { return LocalFileSystem.this; }
    public String getAbsolutePath() { return mPath; }
    public boolean exists() { return mFile.exists(); }
    public boolean isFile() { return mFile.isFile(); }
    public boolean canRead() { return mFile.canRead(); }
    public boolean delete() { return mFile.delete(); }

    public boolean renameTo(VirtualFile pDestination) {
      if (!(pDestination instanceof LocalFile))
        return false;
      File to = ((LocalFile) pDestination).mFile;
      try {
        makeParent(to);
        Files.move(mFile.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return true;
      } catch (IOException e) {
        try {
          Files.move(mFile.toPath(), to.toPath());
          return true;
        } catch (IOException e2) {
          return false;
        }
      }
    }

    public InputStream getInputStream() throws IOException { return new FileInputStream(mFile); }

    public OutputStream getOutputStream() throws IOException {
      makeParent(mFile);
      return new FileOutputStream(mFile);
    }

    private void makeParent(File pFile) throws IOException {
      File dir = pFile.getAbsoluteFile().getParentFile();
      if (dir != null && !dir.isDirectory() && !dir.mkdirs())
        throw new IOException("cannot create directory " + dir);
    }

    public String toString() { return getVFSName() + mPath; }
  }
}
