/**
 * Prints the given message to standard output with an "ERROR >> " prefix.
 */
public final class ErrorLog {
    // logError：日志；错误记录与调试输出。
    public static void logError(String message) {
        System.out.println(new StringBuffer().append("ERROR >> ").append(message).toString());
    }
}
