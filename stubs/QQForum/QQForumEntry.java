// STAND-IN for the forum SDK's entry points (an outside SDK for a forum server that cannot be had
// here). Every request fails as if the server could not be reached and is answered at once.
package QQForum;

public class QQForumEntry {
    public static void open(int page) {
    }

    public static void openWith(int request, InfoListener listener) {
        listener.a(request);
    }
}
