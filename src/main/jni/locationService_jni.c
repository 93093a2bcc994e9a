/*
 * Native side of InfoDraw: keeps the gps info in the POSIX shared memory object /locationShare,
 * which the camera's watermark maps by that name. Layout, native 32-bit ints: [0] preview sequence
 * counter, [1] recording sequence counter, [2] width, [3] height, then GPS_INFO_COUNT ints of gps
 * info. Each InfoDraw maps it once and unmaps it once; the last unmap releases the mapping.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <sys/mman.h>
#include <unistd.h>

#define SHARE_NAME "/locationShare"
#define GPS_INFO_COUNT 100
#define SHARE_INTS (4 + GPS_INFO_COUNT)

static jint *gShare = NULL;
static int gUsers = 0;
static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_com_brarobex_android_atcLocationService_InfoDraw_locationShareInit(
		JNIEnv *env, jclass clazz, jint waterMarkWidth, jint waterMarkHeight) {
	pthread_mutex_lock(&gLock);
	if (gShare == NULL) {
		int fd = shm_open(SHARE_NAME, O_RDWR | O_CREAT, 0666);
		if (fd >= 0) {
			if (ftruncate(fd, SHARE_INTS * sizeof(jint)) == 0) {
				void *map = mmap(NULL, SHARE_INTS * sizeof(jint), PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
				if (map != MAP_FAILED) {
					gShare = map;
				}
			}
			close(fd);
		}
	}
	if (gShare != NULL) {
		gUsers++;
		gShare[2] = waterMarkWidth;
		gShare[3] = waterMarkHeight;
	}
	pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_brarobex_android_atcLocationService_InfoDraw_locationShareUnInit(
		JNIEnv *env, jclass clazz, jint waterMarkWidth, jint waterMarkHeight) {
	pthread_mutex_lock(&gLock);
	if (gShare != NULL && --gUsers == 0) {
		munmap(gShare, SHARE_INTS * sizeof(jint));
		gShare = NULL;
	}
	pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_brarobex_android_atcLocationService_InfoDraw_locationShareWriteBuf(
		JNIEnv *env, jclass clazz, jint waterMarkWidth, jint waterMarkHeight, jintArray gpsInfo) {
	jsize count = (*env)->GetArrayLength(env, gpsInfo);
	if (gShare != NULL) {
		(*env)->GetIntArrayRegion(env, gpsInfo, 0, count < GPS_INFO_COUNT ? count : GPS_INFO_COUNT, gShare + 4);
	}
}

JNIEXPORT void JNICALL Java_com_brarobex_android_atcLocationService_InfoDraw_lockSeqAdd(JNIEnv *env, jclass clazz) {
	if (gShare != NULL) {
		__atomic_add_fetch(&gShare[0], 1, __ATOMIC_SEQ_CST);
	}
}

JNIEXPORT void JNICALL Java_com_brarobex_android_atcLocationService_InfoDraw_lockSeqRecAdd(JNIEnv *env, jclass clazz) {
	if (gShare != NULL) {
		__atomic_add_fetch(&gShare[1], 1, __ATOMIC_SEQ_CST);
	}
}
