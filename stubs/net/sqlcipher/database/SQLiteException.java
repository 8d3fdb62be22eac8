// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (the native library cannot load on the JVM).
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SQLiteException() {
        super();
    }

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
