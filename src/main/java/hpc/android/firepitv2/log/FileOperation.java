package hpc.android.firepitv2.log;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

/**
 * Static helpers. The internal-storage methods resolve names through Context, while the SD methods
 * treat fileName as a file path.
 */
public final class FileOperation {

    public static final String KEY = "KEY_PLACEHOLDER";
    public static final String DIR_NAME = "/FirePit";
    public static final String FILE_NAME = "/logFile.txt";
    /**
     * Evaluated once when the class loads, using the external storage directory at that moment.
     */
    public static final String PATH = Environment.getExternalStorageDirectory() + DIR_NAME + FILE_NAME;

    /**
     * sets default constructor as private so that this class cannot be instantiated
     */
    private FileOperation() {

    }

    /**
     * This method used for writing object to internal storage
     *
     * @param context  {@link Context}
     * @param fileName fileName
     * @param object   {@link Object}
     * @throws IOException
     */
    public static void writeObject(final Context context, final String fileName, final Object object) throws IOException {

        final FileOutputStream fileOutputStream;
        final ObjectOutputStream objectOutputStream;

        // MODE_PRIVATE truncates an existing file, so each call replaces the whole stored object.
        fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        objectOutputStream = new ObjectOutputStream(fileOutputStream);

        objectOutputStream.writeObject(object);

        // Closing the object stream first flushes its buffer before the file stream is closed.
        objectOutputStream.close();
        fileOutputStream.close();

    }

    /**
     * This method used for reading object from internal storage
     *
     * @param context  {@link Context}
     * @param fileName fileName
     * @return {@link Object}
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object readObject(final Context context, final String fileName) throws IOException, ClassNotFoundException {

        final FileInputStream fileInputStream;
        final ObjectInputStream objectInputStream;

        // A name with no file yet reads as nothing stored.
        if (!context.getFileStreamPath(fileName).exists()) {
            return null;
        }
        fileInputStream = context.openFileInput(fileName);
        // The file is closed however the read ends; closing it also ends the object stream on it.
        try {
            objectInputStream = new ObjectInputStream(fileInputStream);

            return objectInputStream.readObject();
        } finally {
            fileInputStream.close();
        }

    }

    /**
     * write object to SDcard
     *
     * @param context  {@link Context}
     * @param fileName path where to write file
     * @param object   {@link Object}
     * @throws IOException
     */
    public static void writeObjectSD(final Context context, final String fileName, final Object object) throws IOException {

        final ObjectOutputStream outputStream;

        // Opening the stream truncates the file, so the new list fully replaces the old one.
        outputStream = new ObjectOutputStream(new FileOutputStream(new File(fileName)));

        outputStream.writeObject(object);
        outputStream.flush();
        outputStream.close();

    }

    /**
     * read object from SDcard
     *
     * @param context  {@link Context}
     * @param fileName path from where to read file
     * @return object
     */
    public static Object readObjectSD(final Context context, final String fileName) throws IOException, ClassNotFoundException {

        Object object = null;

        // Only ArrayList, LogPojo and String may be deserialized. Any other class in the stream
        // fails with InvalidClassException before an instance is built. A new non-String field in
        // LogPojo must be added here too.
        final FileInputStream fileInputStream = new FileInputStream(new File(fileName));
        // Closed also when the read fails, such as on the empty file that checkFile creates.
        try {
            final ObjectInputStream inputStream = new ObjectInputStream(fileInputStream) {
                @Override
                protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    final String name = desc.getName();
                    if (!ArrayList.class.getName().equals(name)
                            && !LogPojo.class.getName().equals(name)
                            && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unsupported class");
                    }
                    return super.resolveClass(desc);
                }
            };

            object = inputStream.readObject();

            inputStream.close();
        } finally {
            fileInputStream.close();
        }

        return object;

    }

    /**
     * This method used for saving the log in internal storage
     *
     * @param context {@link Context}
     * @param logFile {@link LogPojo}
     * @throws Exception
     */
    public static void saveLogInternal(final Context context, final String fileName, final LogPojo logFile) throws Exception {

        // Read errors propagate. The empty list is used when nothing was stored, including when
        // no file with this name exists yet.
        final Object object = FileOperation.readObject(context, fileName);
        ArrayList<LogPojo> firePitlogFile;

        // Unchecked cast: a stored object that is not an ArrayList fails here with
        // ClassCastException.
        firePitlogFile = (object != null) ? (ArrayList<LogPojo>) object : new ArrayList<LogPojo>();

        firePitlogFile.add(logFile);

        // The entire list is rewritten on every append, so the cost grows with log length.
        FileOperation.writeObject(context, fileName, firePitlogFile);

    }

    /**
     * This method used for getting the log from internal storage
     *
     * @param context {@link Context}
     * @return return log if found else null
     * @throws Exception
     */
    public static ArrayList<LogPojo> getLogInternal(final Context context, final String fileName) throws Exception {

        return (ArrayList<LogPojo>) FileOperation.readObject(context, fileName);

    }

    /**
     * This method used for save the log file in SDcard
     *
     * @param context {@link Context}
     * @param logFile {@link LogPojo}
     * @throws Exception
     */
    public static void saveLogSD(final Context context, final String fileName, final LogPojo logFile) throws Exception {

        ArrayList<LogPojo> firePitlogFile;

        // Any failure starts a fresh list, including the EOFException from the empty file
        // checkFile creates. That list then overwrites whatever could not be read.
        try {

            // checkFile creates the fixed default file, not necessarily the one named by fileName.
            checkFile(); // file may not exists
            Object object = readObjectSD(context, fileName);
            firePitlogFile = (object != null) ? (ArrayList<LogPojo>) object : new ArrayList<LogPojo>();

        } catch (Exception e) {

            firePitlogFile = new ArrayList<>();

        }

        firePitlogFile.add(logFile);

        FileOperation.writeObjectSD(context, fileName, firePitlogFile);

    }

    /**
     * This method used for getting the log file from SDcard
     *
     * @param context {@link Context}
     * @return logFile {@link LogPojo}
     * @throws Exception
     */
    public static ArrayList<LogPojo> getLogSD(final Context context, final String fileName) throws Exception {

        ArrayList<LogPojo> firePitlogFile;

        // Never returns null and never throws; any failure yields an empty list.
        try {
            checkFile(); // file may not exists
            Object object = FileOperation.readObjectSD(context, fileName);
            firePitlogFile = object == null ? new ArrayList<LogPojo>() : (ArrayList<LogPojo>) object;

        } catch (Exception e) {

            firePitlogFile = new ArrayList<>();

        }

        return firePitlogFile;

    }

    /**
     * This method checks for both directory and file if it does not exists then create it
     *
     * @throws Exception
     */
    public static void checkFile() throws Exception {

        // The results of mkdirs and createNewFile are ignored, so a failure surfaces later when
        // the file is opened.
        final File directory = new File((Environment.getExternalStorageDirectory()).getAbsolutePath() + DIR_NAME);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        // FILE_NAME starts with a slash, but File(parent, child) still resolves it under
        // directory.
        final File file = new File(directory, FILE_NAME);

        if (!file.exists()) {
            file.createNewFile();
        }

    }

    /**
     * This method deletes the file for which path passed as parameter
     *
     * @param context {@link Context}
     * @param path    where to delete file
     * @return boolean
     */
    public static boolean deleteLog(final Context context, final String path) throws Exception {

        boolean result = false;

        final File file = new File(path);

        // Returns false both when the file is absent and when delete fails.
        if (file.exists()) {
            // delete the file
            result = file.delete();
        }

        return result;
    }

    public static void writeLogFile(final String path, final String text) throws Exception {

        checkFile();

        // true opens the file in append mode; each call adds one CRLF-terminated line.
        final FileWriter fileWriter = new FileWriter(new File(path), true);

        final BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(text + "\r\n");
        bufferedWriter.close();

    }

    public static String readLogFile() throws Exception {

        checkFile();

        final File textFile = new File(Environment.getExternalStorageDirectory() + DIR_NAME, FILE_NAME);

        final BufferedReader br = new BufferedReader(new FileReader(textFile));

        String line;
        final StringBuilder strBuilder = new StringBuilder();

        // readLine drops line terminators, so "a\r\nb\r\n" comes back as "a\nb\n". An empty file
        // gives "".
        while ((line = br.readLine()) != null) {
            strBuilder.append(line);
            strBuilder.append('\n');
        }

        br.close();

        return strBuilder.toString();
    }
}
