package com.pelverel.areddit;

import android.content.Context;
import android.util.Log;

import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.things.Multireddit;
import com.pelverel.areddit.things.Thing;
import com.google.common.io.Files;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to manage access to the 'cache'
 * For now it is implemented as a file storage system.
 */
public class RedditStorage {

    private static final String TAG = "RedditStorage";
    private static final boolean DEBUG = false;

    public final String ROOT_PATH;

    private static final String AREDDIT_DIRNAME = "areddit";
    private static final String USER_DIRNAME = "user";
    private static final String MULTI_DIRNAME = "m";
    private static final String MULTI_DEFAULT_FILENAME = "$default";
    private static final String MULTI_ALL_FILENAME = "$all";
    private static final String MULTI_SUBSCRIBED_FILENAME = "$subscribed";

    private static RedditStorage sInstance;

    /**
     * Reddit must be set up first. The first call fixes ROOT_PATH from its context and client id
     * for the rest of the process.
     */
    public static RedditStorage getInstance() {
        // Ensure that the Reddit singleton instance is set up.
        // Will throw an exception if an instance has not yet been
        // created
        try {
            Reddit.getInstance();
        } catch (IllegalStateException e) {
            throw new IllegalStateException("The Reddit instance must have been instantiated first", e);
        }
        if (sInstance == null) {
            sInstance = new RedditStorage(Reddit.getInstance().getContext());
        }

        return sInstance;
    }

    private RedditStorage(Context context) {
        // Layout is <filesDir>/areddit/<clientId>/user/. It always ends in a separator so account
        // names can be appended directly.
        ROOT_PATH = context.getFilesDir().getAbsolutePath() + File.separator + AREDDIT_DIRNAME +
                File.separator + Reddit.getInstance().getClientId() +
                File.separator + USER_DIRNAME + File.separator;
    }

    public File getRootDirAsFile() {
        return new File(ROOT_PATH);
    }

    /**
     * Write the given thing to the user directory
     * @param accountName the name of the account for
     *                    which the write should be
     *                    done
     * @param filePath the path within the account
     *                 directory to write to.
     * @param thing the thing to write
     */
    public boolean writeThingToUserDir(
            String accountName, String filePath, Thing thing) {
        // The file written is ROOT_PATH + accountName + separator + filePath + ".json".
        return new RedditStorage.Writer(accountName)
                .write(filePath, thing);
    }

    /**
     * Read the thing from the user directory
     * @param accountName the name of the account from which
     *                    the read should be done.
     * @param filePath the path within the user directory to
     *                 read from
     * @return the read thing, returns null if thing could not
     * be found
     */
    public Thing readThingFromUserDir(String accountName, String filePath) {
        return new Reader(accountName).read(filePath);
    }

    /**
     * Delete the thing from the user directory
     * @param accountName the name of the account for which
     *                    the delete should be done
     * @param filePath the path within the account directory to
     *                 delete
     * @return whether the deletion was a success. Returns false
     * if the thing does not exist.
     */
    public boolean deleteThingFromUserDir(String accountName, String filePath) {
        // Writing null deletes the file and returns true only if one existed; see Writer.write.
        return new Writer(accountName).write(filePath, null);
    }

    /**
     * Write thing to multi directory.
     * Useful for writing default multireddit objects using the
     * "path" variable found in Multireddit objects.
     * @param multi the multireddit to save
     */
    public boolean writeMultireddit(Multireddit multi) {
        String accountName;
        String filePath;

        // Special paths map onto files in the "$anonymous" account's "m" directory. An anonymous
        // "$subscribed" shares the "$default" file with "$defaults".
        switch (multi.path) {
            case Multireddit.DEFAULTS:
                accountName = AccountManager.ANONYMOUS_USERNAME;
                filePath = MULTI_DEFAULT_FILENAME;
                break;
            case Multireddit.ALL:
                accountName = AccountManager.ANONYMOUS_USERNAME;
                filePath = MULTI_ALL_FILENAME;
                break;
            case Multireddit.SUBSCRIBED:
                boolean isAnonymous = (multi.accountName == null) ||
                        multi.accountName.equals(AccountManager.ANONYMOUS_USERNAME);
                if (!isAnonymous) {
                    accountName = multi.accountName;
                    filePath = MULTI_SUBSCRIBED_FILENAME;
                } else {
                    accountName = AccountManager.ANONYMOUS_USERNAME;
                    filePath = MULTI_DEFAULT_FILENAME;
                }
                break;
            default:
                // A multipath like "/user/someone/m/pics" splits into ["", "user", "someone", "m",
                // "pics"], hence length 5. The account name and file name come from positions 2
                // and 4; a trailing slash is dropped by split.
                String[] splitPath = multi.path.split("/");
                boolean isValidPath = splitPath.length == 5;
                isValidPath = isValidPath && splitPath[1].equals("user");
                isValidPath = isValidPath && splitPath[3].equals("m");

                if (isValidPath) {
                    accountName = splitPath[2];
                    filePath = splitPath[4];
                } else {
                    throw new IllegalArgumentException("The given multireddit does not have a valid path");
                }
        }

        return new Writer(accountName)
                .enterDirectory(MULTI_DIRNAME)
                .write(filePath, multi);
    }

    /**
     * Reads a user multireddit from storage.
     * @param multipath the multipath to read
     */
    public Multireddit readMultireddit(String multipath) {
        Multireddit multi;
        // This uses the same mapping as writeMultireddit, so a multi read here is written back to
        // the file it came from.
        switch (multipath) {
            case Multireddit.DEFAULTS:
                multi = readMultireddit(AccountManager.ANONYMOUS_USERNAME, MULTI_DEFAULT_FILENAME);
                break;
            case Multireddit.ALL:
                multi = readMultireddit(AccountManager.ANONYMOUS_USERNAME, MULTI_ALL_FILENAME);
                break;
            case Multireddit.SUBSCRIBED:
                String accountName = AccountManager.getInstance().getActiveAccountName();
                boolean isAnonymous = (accountName == null) ||
                        accountName.equals(AccountManager.ANONYMOUS_USERNAME);
                if (!isAnonymous) {
                    multi = readMultireddit(accountName, MULTI_SUBSCRIBED_FILENAME);
                } else {
                    accountName = AccountManager.ANONYMOUS_USERNAME;
                    multi = readMultireddit(accountName, MULTI_DEFAULT_FILENAME);
                }
                if (multi != null) {
                    // The account name is stamped on the result so that writing it again as
                    // "$subscribed" picks the same account directory.
                    multi.accountName = accountName;
                }
                break;
            default:
                String[] splitPath = multipath.split("/");
                boolean isValidPath = splitPath.length == 5;
                isValidPath = isValidPath && splitPath[1].equals("user");
                isValidPath = isValidPath && splitPath[3].equals("m");

                if (isValidPath) {
                    accountName = splitPath[2];
                    multi = readMultireddit(accountName, splitPath[4]);
                } else {
                    throw new IllegalArgumentException("The given string is not a valid multipath");
                }
        }

        return multi;
    }

    public Multireddit readMultireddit(String accountName, String multiName) {
        // A file holding a thing of another kind makes this cast throw ClassCastException.
        return (Multireddit) new Reader(accountName)
                .enterDirectory(MULTI_DIRNAME)
                .read(multiName);
    }

    /**
     * Retrieves a list of multireddits associated
     * with the given account.
     * @param accountName the name of the account
     *                    for which to retrieve
     *                    multireddits for
     * @return the list of multireddits
     */
    public List<Multireddit> getUserMultireddits(String accountName) {
        File directory = new Reader(accountName)
                .enterDirectory(MULTI_DIRNAME)
                .getDirectoryAsFile();
        // list() returns null when the directory does not exist, which yields an empty list.
        String[] fileNames = directory.list();
        List<Multireddit> multiList = new ArrayList<>();

        if ((fileNames != null) && (fileNames.length != 0)) {
            Multireddit thisMulti;
            String name;
            for (String file : fileNames) {
                // Every file name is assumed to end in ".json", and the extension is cut off by
                // length. A file that fails to parse adds a null entry.
                name = file.substring(0, file.length() - Reader.JSON_EXTENSION.length());
                thisMulti = readMultireddit(accountName, name);
                multiList.add(thisMulti);
            }
        }

        return multiList;
    }

    /**
     * Deletes all multireddits found in the directory of the
     * given account.
     * @param accountName the name of the account for which
     *                    to delete multireddits from
     * @return whether the deletion of multireddits succeeded.
     * Returns false if there were no multireddits.
     */
    public boolean clearUserMultireddits(String accountName) {
        File directory = new Reader(accountName)
                .enterDirectory(MULTI_DIRNAME)
                .getDirectoryAsFile();
        String[] fileNames = directory.list();

        Writer writer = new Writer(accountName)
                .enterDirectory(MULTI_DIRNAME);
        boolean success = true;
        boolean thisSuccess;
        if ((fileNames != null) && (fileNames.length != 0)) {
            for (String file : fileNames) {
                file = file.substring(0, file.length() - Reader.JSON_EXTENSION.length());
                // write runs before the && so a failed delete does not stop the rest. success
                // stays true only if every file was deleted.
                thisSuccess = writer.write(file, null);
                success = success && thisSuccess;
            }
            return success;
        } else {
            // An empty or missing directory counts as failure.
            return false;
        }
    }

    public void printRootDir() {
        printDir(getRootDirAsFile(), 0);
    }

    /**
     * Logs each entry at debug level, with one dash per depth level and file contents appended.
     */
    private void printDir(File directory, int level) {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("File must be a directory");
        }
        String prepend = "";
        for (int i = 0; i < level; i++) {
            prepend += "-";
        }

        for (File file : directory.listFiles()) {
            String fileName = prepend + " " + file.getName();
            if (file.isFile()) {
                try {
                    String contents = Files.toString(file, Charset.defaultCharset());
                    fileName += " // " + contents;
                } catch (IOException e) {
                    // ignore errors
                }
            } else if (file.isDirectory()) {
                fileName += "/";
            }
            Log.d(TAG, fileName);

            if (file.isDirectory()) {
                printDir(file, level + 1);
            }
        }
    }

    /**
     * The self-referencing type parameter lets enterDirectory return the concrete Reader or Writer
     * for chaining.
     */
    private static abstract class PathController<S extends PathController> {

        private String mPath = "";

        public PathController(String accountName) {
            // Constructing any controller calls getInstance, so Reddit must already be set up.
            this.mPath = getInstance().ROOT_PATH +
                    accountName + File.separator;
        }

        /**
         * Mutates this controller's path; each call nests one directory deeper and keeps the
         * trailing separator.
         */
        public S enterDirectory(String directoryName) {
            mPath += directoryName + File.separator;
            return getThis();
        }

        public File getDirectoryAsFile() {
            return new File(mPath);
        }

        protected String getPath() {
            return mPath;
        }

        protected abstract S getThis();

    }

    public static class Reader extends PathController<Reader> {

        private static final String JSON_EXTENSION = ".json";

        public Reader(String accountName) {
            super(accountName);
        }

        /**
         * Read thing at the given path
         * @param name the path and name of the thing to read,
         *             relative to the current directory.
         * @return the gson-parsed thing. Returns null if the
         * thing's json cannot be parsed
         */
        public Thing read(String name) {
            // name may contain subdirectories; ".json" is always appended.
            String filePath = getPath() + name + JSON_EXTENSION;
            File file = new File(filePath);

            try {
                // Missing files, unreadable files and malformed JSON all return null. Parsing as
                // Thing lets the stored "kind" choose the concrete class.
                return !file.exists() ? null :
                        RedditParser.getGson().fromJson(Files.toString(
                                file, Charset.defaultCharset()), Thing.class);
            } catch (JsonSyntaxException | IOException e) {
                return null;
            }
        }

        @Override
        protected Reader getThis() {
            return this;
        }

    }

    public static class Writer extends PathController<Writer> {

        public Writer(String accountName) {
            super(accountName);
        }

        /**
         * Write thing at the given path. Will create the parent
         * directories if needed. Will overwrite any existing
         * Thing.
         * @param thing the thing to write. Writing a null thing
         *              will delete the thing at the current path.
         * @param name the name of the thing
         * @return whether the thing was written. When deleting,
         * returns true only if an existing thing was deleted.
         */
        public boolean write(String name, Thing thing) {
            boolean success = false;

            // A null thing still yields JSON here, but it is never written because null means
            // delete.
            String json = RedditParser.getGson().toJson(thing);
            String filePath = getPath() + name + Reader.JSON_EXTENSION;
            File file = new File(filePath);

            try {
                // mkdirs is true only when it created directories. The body is skipped only when
                // the parent already existed and something other than a regular file, such as a
                // directory, sits at the path.
                if (file.getParentFile().mkdirs() ||
                        !file.exists() ||
                        file.isFile()) {
                    if (thing != null) {
                        // The default charset matches Reader, so files read back as written.
                        Files.write(json, file, Charset.defaultCharset());
                        success = true;
                    } else {
                        // Deleting reports true only when a file existed and was removed.
                        success = file.exists() && file.delete();
                    }
                }
            } catch (IOException e) {
                // ignore errors
            }

            // Any IOException leaves success false.
            return success;
        }

        @Override
        protected Writer getThis() {
            return this;
        }

    }

}
