/*
 * Runs one pass over the library's main features and prints each result. It builds an AppClient
 * and checks that App0.getApp() hands back the same object. It maps a Windows path and runs echo
 * with a five-second wait. It writes a file into a new folder, zips that folder into memory,
 * unzips it into a second folder and reads the file back. Last it builds an HTTP request. The zip
 * output stream is closed before its bytes are taken, because a ZipOutputStream writes the
 * archive's central directory only on finish or close.
 */
import CROSS.global.Os;
import CROSS.global.app.App0;
import CROSS.global.app.AppClient;
import CROSS.global.io.Zip;
import CROSS.http.HttpRequest;
import CROSS.os.filesystem.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A caller of the CROSS library: constructs the app, then maps a Windows path, runs a process,
 * zips and unzips a folder and builds an HTTP request, printing what each returns.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AppClient app = new AppClient();
        System.out.println("app found again: " + (App0.getApp() == app));

        System.out.println("C:\\CROSSUPD\\notes.txt -> " + Os.compatFilePath("C:\\CROSSUPD\\notes.txt"));

        Process p = Os.runtimeExecAndWait(new String[] {"echo", "hello"}, 5000);
        System.out.println("echo hello exited with " + Os.resultOf(p));

        File.safeMakeDirs("C:\\example\\in\\sub");
        File.writeToFile("", new File("C:\\example\\in\\sub\\a.txt"), "some text");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Leaving this block closes the stream, which writes the central directory; reading
        // zipped.toByteArray() before that would give an archive ZipInputStream cannot list fully.
        try (ZipOutputStream zos = new ZipOutputStream(zipped)) {
            System.out.println("zipped folder: " + Zip.zipAllFilesFromFolder(zos, new File("C:\\example\\in")));
        }
        // The unzip reads the same bytes back through a new stream, so the restored tree under out
        // must mirror in, with sub/a.txt inside.
        System.out.println("unzipped: " + Zip.unzipAll(new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray())), new File("C:\\example\\out")));
        System.out.println("restored text: " + File.readEntireFileNoNull(new File("C:\\example\\out\\sub\\a.txt")));

        HttpRequest r = HttpRequest.newRequest("IGETBACKUPS");
        System.out.println("request path " + r.getRequestPath() + ", req header " + r.getHeader("req"));
        // Exits explicitly so the JVM ends even if non-daemon threads are still running.
        System.exit(0);
    }
}
