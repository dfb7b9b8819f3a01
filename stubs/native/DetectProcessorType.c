/*
 * Stand-in for the app's processor detector (libDetectProcessorType): answers from the
 * architecture this library is compiled for.
 */
#include <jni.h>

#define DPT(name) JNIEXPORT jboolean JNICALL Java_com_belnovio_myjavalibrary_MyDetectProcessorType_##name(JNIEnv *env, jclass cls)

#if defined(__x86_64__) || defined(__i386__)
#define IS_X86 JNI_TRUE
#else
#define IS_X86 JNI_FALSE
#endif

#if defined(__aarch64__) || defined(__ARM_NEON)
#define HAVE_NEON JNI_TRUE
#else
#define HAVE_NEON JNI_FALSE
#endif

#if defined(__arm__)
#define IS_ARMV7 JNI_TRUE
#else
#define IS_ARMV7 JNI_FALSE
#endif

#if defined(__aarch64__)
#define IS_AARCH64 JNI_TRUE
#else
#define IS_AARCH64 JNI_FALSE
#endif

#if defined(__x86_64__)
#define IS_X86_64 JNI_TRUE
#else
#define IS_X86_64 JNI_FALSE
#endif

DPT(HaveNEONNative) { return HAVE_NEON; }
DPT(IsARMv7Native) { return IS_ARMV7; }
DPT(IsX86Native) { return IS_X86; }
DPT(Isaarch64Native) { return IS_AARCH64; }
DPT(Isx8664Native) { return IS_X86_64; }
