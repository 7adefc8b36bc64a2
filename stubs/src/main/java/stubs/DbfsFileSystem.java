// Hadoop's local file system, which also reads dbfs: paths from the DBFS stand-in's folder (stubs.DbfsServer).
package stubs;

import java.io.File;

import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

/**
 * Registered as fs.file.impl and fs.dbfs.impl of the Spark Thrift Server, so that LOAD DATA LOCAL
 * INPATH 'dbfs:/x' reads the file /x of the folder named by the system property stubs.dbfs.root.
 * Other paths are the local file system's.
 */
public class DbfsFileSystem extends LocalFileSystem {

    public DbfsFileSystem() {
        super(new Raw());
    }

    static class Raw extends RawLocalFileSystem {

        private static boolean isDbfs(Path path) {
            return "dbfs".equals(path.toUri().getScheme());
        }

        @Override
        protected void checkPath(Path path) {
            if (!isDbfs(path)) {
                super.checkPath(path);
            }
        }

        @Override
        public File pathToFile(Path path) {
            if (isDbfs(path)) {
                return new File(System.getProperty("stubs.dbfs.root"), path.toUri().getPath());
            }
            return super.pathToFile(path);
        }
    }
}
