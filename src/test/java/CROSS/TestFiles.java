package CROSS;

import CROSS.os.filesystem.File;

/**
 * Writes a text file at a Windows path (mapped under system.c_root), making its folders first.
 */
public class TestFiles {
    public static File write(String path, String text) {
        File f = new File(path);
        // Folders are made first so writing into a new directory does not fail.
        File.safeMakeDirs(f.getParentFile());
        File.writeToFile("", f, text);
        return f;
    }
}
