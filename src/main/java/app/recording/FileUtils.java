/*
 * Disk helpers for the recording cache. They size directory trees, list stream folders and sort
 * them by the number in their names, age and delete folders, append metadata lines, and pack raw
 * and chunk files into upload groups. Screenshots are compressed, skipped when their hash matches
 * the previous one, and appended to one binary file as length-prefixed records. Paths come from
 * EventLogger and AppConfig, and several methods return -1, false or null on failure instead of
 * throwing.
 */
package app.recording;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class FileUtils {

    /**
     * Any failure gives -1, for example when AppConfig has no instance yet and getCacheDirPath
     * fails. Callers can tell this apart from a missing or empty cache, which gives 0.
     */
    public static long getCacheSize() {
        try {
            final File cacheFile = new File(AppConfig.getCacheDirPath());
            return getFileSize(cacheFile);
        } catch (Exception e) {
            return -1;
        }
    }

    public static long getFileSize(final File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        // Walks the tree breadth-first with a work list instead of recursion. Only regular files
        // add to the total, and directories that vanish or cannot be listed are skipped.
        final List<File> dirs = new LinkedList<>();
        dirs.add(file);
        long result = 0;
        while (!dirs.isEmpty()) {
            final File dir = dirs.remove(0);
            if (!dir.exists())
                continue;
            final File[] listFiles = dir.listFiles();
            if (listFiles == null || listFiles.length == 0)
                continue;
            for (final File child : listFiles) {
                if (child.isDirectory())
                    dirs.add(child);
                else
                    result += child.length();
            }
        }
        return result;
    }

    public static long copyStream(InputStream from, OutputStream to)
            throws IOException {
        // Copies in 8 KB blocks until read returns -1 at end of stream. Neither stream is closed
        // here, so the caller owns both.
        byte[] buffer = new byte[8192];
        int r;
        long dataWrite = 0;
        while ((r = from.read(buffer)) > 0) {
            to.write(buffer, 0, r);
            dataWrite += r;
        }
        return dataWrite;
    }

    public static InputStream openInputStream(String streamPath)
            throws FileNotFoundException {
        return new FileInputStream(streamPath);
    }


    public static List<StreamFolder> listStreamFolders() {
        String streamsPath = EventLogger.getStreamsRootPath();
        final File cacheFile = new File(streamsPath);
        // A missing root gives an empty list, not an error.
        if (!cacheFile.exists()) return new ArrayList<>();

        List<StreamFolder> result = new LinkedList<>();
        File[] list = cacheFile.listFiles();
        if (list != null) {
            for (File f: list) {
                String fName = f.getName();
                long fSize = getFileSize(f);
                // folders of 3 MB or more are marked as large
                boolean fLarge = fSize >= 3145728L;
                // Every folder name must be a decimal long. A name such as tmp makes parseLong
                // throw NumberFormatException, which is not caught here and aborts the whole
                // listing.
                long fTimestamp = Long.parseLong(fName);
                result.add(new StreamFolder(fName, fLarge, fTimestamp));
            }
        }

        // Orders the folders by the number parsed from their names, and
        // DataUtils.compareTimestamps decides the direction. The raw Comparator is why each side
        // is cast back to StreamFolder.
        Collections.sort(result, new Comparator() {
            @Override
            public int compare(Object folderObj1, Object folderObj2) {
                long timestamp1 = ((StreamFolder)folderObj1).getTimestamp();
                long timestamp2 = ((StreamFolder)folderObj2).getTimestamp();
                return DataUtils.compareTimestamps(timestamp1, timestamp2);
            }
        });

        return result;
    }


    public static boolean isOldStreamFolder(String folderName){
        try {
            String fPath = EventLogger.getFolderPath(folderName);
            File directory = new File(fPath);
            if (!directory.exists()) return false;
            // Age is measured from the directory's last-modified time. For example, a folder last
            // touched eight days ago gives 691,200,000 ms, which is above the 604,800,000 ms
            // limit, so it counts as old.
            long localTime = TimeUtils.localTimeMillis();
            // older than seven days
            return localTime - directory.lastModified() > 604800000L;
        } catch (Exception e) {
            UserXLog.logWarning("FileUtils", "Error in isOldStreamFolder! Msg: " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteRecursive(String path){
        File fileOrDirectory = new File(path);
        if (!fileOrDirectory.exists()) return false;
        // Children are deleted first because File.delete fails on a non-empty directory. Failures
        // on children are ignored, so the returned flag only tells whether the top path itself was
        // removed.
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null)
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child.getPath());

        return fileOrDirectory.delete();
    }

    public static boolean appendMetaLine(String metaJson){
        String metaPath = EventLogger.getMetaDirPath();
        File metaDir = new File(metaPath);
        // The directory is created first because FileWriter cannot create missing parent folders.
        if (!metaDir.exists()) metaDir.mkdirs();

        File metaFile = new File(metaPath, "meta.stream");
        // Opens in append mode and writes one JSON document per line, so the file grows as
        // newline-delimited records across calls.
        try (FileWriter fileWriter = new FileWriter(metaFile, true)) {
            fileWriter.write(metaJson);
            fileWriter.write("\n");
            fileWriter.flush();
            return true;
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable("FileUtils", e.getMessage(), e);
            return false;
        }

    }

    /**
     * Walks the folders in the given order. A raw file adds its path to the sent list and its size
     * to preparedSize; a chunk file marks the folder as prepared, adds its size to pendingSize and
     * is packed into a group; a folder with either file is listed as pending. Any exception drops
     * the partial lists and returns null.
     */
    public static ScreenSnapshot buildStreamGroups(List<StreamFolder> streams) {
        try {
            List<String> sentFiles = new ArrayList<>();
            List<ActionLog> groups = new ArrayList<>();
            List<String> pending = new ArrayList<>();
            List<String> preparedForSend = new ArrayList<>();

            long preparedSize = 0, pendingSize = 0;

            for (StreamFolder streamFolder: streams) {
                String streamName = streamFolder.getName();

                String rawPath = EventLogger.getRawStreamPath(streamName);
                File rawFile = new File(rawPath);
                boolean rawExists = rawFile.exists();
                if (rawExists) {
                    sentFiles.add(rawPath);
                    preparedSize += getFileSize(rawFile);
                }

                String chunkPath = EventLogger.getChunkPath(streamName);
                File chunkFile = new File(chunkPath);
                boolean chunkExists = chunkFile.exists();

                if (chunkExists){
                    preparedForSend.add(streamName);
                    long chunkSize = getFileSize(chunkFile);
                    pendingSize += chunkSize;
                    ActionLog groupStream;

                    // chunks are added to the last group until it exceeds 3 MB
                    if (groups.isEmpty()){
                        groupStream = new ActionLog(DataUtils.toList(chunkPath), chunkSize);
                        groups.add(groupStream);
                    } else {
                        ActionLog latestGroup = groups.get(groups.size() - 1);
                        // The limit is checked before adding, so a group can end above 3 MB. With
                        // chunks of 2, 2 and 1 MB, the second joins the first group (2 MB is
                        // within the limit, total 4 MB), and the third starts a new group because
                        // 4 MB is over it.
                        if (latestGroup.getTotalSize() <= 3145728L){
                            latestGroup.addItem(chunkPath);
                            latestGroup.addSize(chunkSize);
                        } else {
                            groupStream = new ActionLog(DataUtils.toList(chunkPath), chunkSize);
                            groups.add(groupStream);
                        }
                    }
                }

                // A folder with neither file is left out of every list.
                if (rawExists || chunkExists) {
                    pending.add(streamName);
                }

            }

            return new ScreenSnapshot(pending, preparedForSend, sentFiles, groups, preparedSize, pendingSize);
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable("FileUtils", "getStreamsGroups err!", e);
            return null;
        }
    }

    /**
     * Returns the new record, or null when the frame matches lastHash or an error occurs. A null
     * lastHash never equals the new hash, so the first frame is written.
     */
    public static ScreenshotRecord saveScreenshot(Bitmap bitmap, String lastHash) {
        String screensDirPath = EventLogger.getScreensDirPath();
        File screensDir = new File(screensDirPath);
        if (!screensDir.exists()) screensDir.mkdirs();

        ScreenshotRecord result = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // WEBP at quality 30 keeps each frame small. The hash covers these compressed bytes,
            // so two frames are treated as identical when their encodings are identical.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 30, bytes);

            byte[] bArray = bytes.toByteArray();
            String newHash = DataUtils.computeHash(bArray);
            if (!newHash.equals(lastHash)) {
                File screensFile = new File(screensDirPath, "screens.bin");

                // each record: timestamp, image length, image bytes
                long ts = TimeUtils.elapsedRealtime();
                try (FileOutputStream fos = new FileOutputStream(screensFile, true)) {
                    // The byte widths of the timestamp and length fields come from
                    // DataUtils.longToBytes and intToBytes. A reader must use the same widths to
                    // find where each image starts.
                    fos.write(DataUtils.longToBytes(ts));
                    fos.write(DataUtils.intToBytes(bArray.length));
                    bytes.writeTo(fos);
                    fos.flush();
                }
                result = new ScreenshotRecord(ts, screensDirPath, bArray.length, newHash);
                // The record reaches EventLogger only after the write succeeded. A write that
                // throws skips this call, so no entry points at unwritten data.
                EventLogger.recordScreenshot(result);
            }

            bytes.flush();
            bytes.close();

        } catch (Exception e){
            UserXLog.logErrorWithThrowable("FileUtils", e.getMessage(), e);
        }

        return result;
    }

    /**
     * Closes the source file when done but leaves fosDest open for the caller.
     */
    public static void copyFileTo(String streamPath, OutputStream fosDest) throws IOException {
        try (InputStream fis = openInputStream(streamPath)) {
            copyStream(fis, fosDest);
        }
    }

}
