// STAND-IN for the forum SDK's listener interface (an outside SDK that cannot be had here).
package QQForum;

public interface InfoListener {
    void a(int info);
}
