// libsystem: the native side of SystemJava.
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

// Connects to the unix socket at socketName and passes fd over it with SCM_RIGHTS: 0, or -1.
JNIEXPORT jint JNICALL Java_ao_decarte_kaiho_SystemJava_sendfd(JNIEnv *env, jclass cls, jint fd, jstring socketName) {
    struct sockaddr_un addr;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    const char *path = (*env)->GetStringUTFChars(env, socketName, NULL);
    strncpy(addr.sun_path, path, sizeof(addr.sun_path) - 1);
    (*env)->ReleaseStringUTFChars(env, socketName, path);

    int sock = socket(AF_UNIX, SOCK_STREAM, 0);
    if (sock < 0) return -1;
    if (connect(sock, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        close(sock);
        return -1;
    }

    char byte = 0;
    struct iovec iov = { &byte, 1 };
    char control[CMSG_SPACE(sizeof(int))];
    memset(control, 0, sizeof(control));
    struct msghdr msg;
    memset(&msg, 0, sizeof(msg));
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control;
    msg.msg_controllen = sizeof(control);
    struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
    cmsg->cmsg_level = SOL_SOCKET;
    cmsg->cmsg_type = SCM_RIGHTS;
    cmsg->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(cmsg), &fd, sizeof(int));

    int ret = sendmsg(sock, &msg, 0) < 0 ? -1 : 0;
    close(sock);
    return ret;
}

JNIEXPORT void JNICALL Java_ao_decarte_kaiho_SystemJava_jniclose(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}
