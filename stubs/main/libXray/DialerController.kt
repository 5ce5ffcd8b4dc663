// Stand-in for libXray's DialerController from the Go build of the Xray core, which can't be had
// here: the callback through which the core has each socket it opens protected from the TUN.
package libXray

fun interface DialerController {
    fun protectFd(fd: Long): Boolean
}
