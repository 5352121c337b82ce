/*
 * Stand-in for the vendor's native library libBLNetworkUnit.so behind
 * cn.com.broadlink.BLNetworkUnit.BLNetworkUnit (the Wi-Fi configuration of a new device).
 * It implements the native methods that class declares:
 *   BLNetworkUnit_WiFiConfigration: sends the ASCII datagram "BLCONFIG\n<ssid>\n<password>" to
 *     the gateway at UDP port 80 (OrderUnit.DEFAULT_LOCAL_PORT), where stubs/DeviceStandIn.java
 *     answers "BLCONFIG-ACK\n<ssid>", and waits up to 60 s for that answer; then it calls the
 *     Java method BLNetworkUnit_NetworkConfigration_Success or _Timeout with the callback.
 *   BLNetworkUnit_WiFiConfigration_Stop: ends the wait; the configuration call then returns
 *     without a callback (the caller has already closed its progress window).
 *   BLNetworkUnit_GetServerList: keeps the hosts and ports it is given.
 *   BLNetworkUnit_RecvThread_Start: nothing calls it; it does nothing.
 * Built by the pom into target/native/libBLNetworkUnit.so.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>
#include <poll.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define CONFIG_PORT		80
#define CONFIG_TIMEOUT	60

static volatile int stop_config = 0;
static char main_host[256];
static int main_port;
static char backup_host[256];
static int backup_port;

static void call_java(JNIEnv *env, jobject thiz, const char *name, jobject callback)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID mid = (*env)->GetMethodID(env, cls, name,
			"(Lcn/com/broadlink/BLNetworkUnit/BLNetworkUnit$BLNetworkUnit_Callback;)V");
	(*env)->CallVoidMethod(env, thiz, mid, callback);
}

JNIEXPORT jint JNICALL Java_cn_com_broadlink_BLNetworkUnit_BLNetworkUnit_BLNetworkUnit_1WiFiConfigration(
		JNIEnv *env, jobject thiz, jstring gateway, jstring ssid, jstring pwd, jobject callback)
{
	char msg[512], ack[512], buff[512];
	struct sockaddr_in addr;
	struct pollfd pfd;
	time_t end;
	int fd, len, done = 0;
	const char *g = (*env)->GetStringUTFChars(env, gateway, NULL);
	const char *s = (*env)->GetStringUTFChars(env, ssid, NULL);
	const char *p = (*env)->GetStringUTFChars(env, pwd, NULL);

	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons(CONFIG_PORT);
	inet_pton(AF_INET, g, &addr.sin_addr);
	len = snprintf(msg, sizeof(msg), "BLCONFIG\n%s\n%s", s, p);
	snprintf(ack, sizeof(ack), "BLCONFIG-ACK\n%s", s);
	(*env)->ReleaseStringUTFChars(env, gateway, g);
	(*env)->ReleaseStringUTFChars(env, ssid, s);
	(*env)->ReleaseStringUTFChars(env, pwd, p);

	stop_config = 0;
	fd = socket(AF_INET, SOCK_DGRAM, 0);
	sendto(fd, msg, len, 0, (struct sockaddr *)&addr, sizeof(addr));
	/* Waits in short slices so that a stop is seen soon. */
	end = time(NULL) + CONFIG_TIMEOUT;
	pfd.fd = fd;
	pfd.events = POLLIN;
	while (!done && !stop_config && time(NULL) < end) {
		if (poll(&pfd, 1, 100) > 0) {
			len = recv(fd, buff, sizeof(buff) - 1, 0);
			if (len >= 0) {
				buff[len] = 0;
				done = strcmp(buff, ack) == 0;
			}
		}
	}
	close(fd);

	if (done) {
		call_java(env, thiz, "BLNetworkUnit_NetworkConfigration_Success", callback);
		return 0;
	}
	if (!stop_config) {
		call_java(env, thiz, "BLNetworkUnit_NetworkConfigration_Timeout", callback);
	}
	return -1;
}

JNIEXPORT jint JNICALL Java_cn_com_broadlink_BLNetworkUnit_BLNetworkUnit_BLNetworkUnit_1WiFiConfigration_1Stop(
		JNIEnv *env, jobject thiz)
{
	stop_config = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_cn_com_broadlink_BLNetworkUnit_BLNetworkUnit_BLNetworkUnit_1GetServerList(
		JNIEnv *env, jobject thiz, jstring mainhost, jint mainport, jstring backuphost, jint backupport)
{
	const char *m = (*env)->GetStringUTFChars(env, mainhost, NULL);
	const char *b = (*env)->GetStringUTFChars(env, backuphost, NULL);

	snprintf(main_host, sizeof(main_host), "%s", m);
	main_port = mainport;
	snprintf(backup_host, sizeof(backup_host), "%s", b);
	backup_port = backupport;
	(*env)->ReleaseStringUTFChars(env, mainhost, m);
	(*env)->ReleaseStringUTFChars(env, backuphost, b);
}

JNIEXPORT void JNICALL Java_cn_com_broadlink_BLNetworkUnit_BLNetworkUnit_BLNetworkUnit_1RecvThread_1Start(
		JNIEnv *env, jobject thiz)
{
}
