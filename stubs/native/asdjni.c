/*
 * Stand-in for the app's own native audio engine (libasdjni), which no package serves.
 * There is no audio device: while playing, a thread moves the playhead by the clock at
 * speed 1/stretch (a Spotify track by the frames DataDeliveredNative takes). Files are read
 * with libsndfile; export renders with plain resampling and encodes with LAME.
 * The free version plays and exports the first quarter of a file only.
 */
#include <jni.h>
#include <lame/lame.h>
#include <math.h>
#include <pthread.h>
#include <sndfile.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FREE_LIMIT 0.25         /* fraction of a file the free version plays */
#define SPOTIFY_QUEUE_SEC 1.0   /* Spotify audio accepted ahead of the playhead */

enum { CB_STOP, CB_UPDATE, CB_PRIO, CB_DURATION, CB_START, CB_STOPDEC, CB_SEEK, CB_COUNT };

static JavaVM *vm;
static struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    jobject pm, sp;                 /* global refs: PlayerModel, SpotifyPlayerModel */
    jmethodID mid[CB_COUNT];
    int quality, stereo, bypass;
    int open, spotify, channels, rate;
    long frames;
    float *data;                    /* interleaved samples */
    double total, cur, start, end, stretch, pitch, mix;
    int loop, range[3];             /* slider ranges: stretch, pitch, mix */
    int eqOn;
    float volume, gains[7];
    int playing, feeding, waitLoops, stoppedForWait;
    pthread_t th;
    long loopsLeft;
    double queued;                  /* Spotify: seconds of source audio taken, not yet played */
    int speedOn, pitchOn, nSpeed, pctSpeed, mSpeed, nPitch, semis, mPitch;
    double minTs, maxTs, minP, maxP;
    int keepCounters, speedIncs, pitchIncs;
    long loopsDone;
    double baseStretch, basePitch;
    FILE *out;                      /* export */
    lame_global_flags *lame;
    double exPos, exFrom, exTo, exSpeed;
    float exL, exR;
} P = { .mu = PTHREAD_MUTEX_INITIALIZER, .cv = PTHREAD_COND_INITIALIZER };

#define LOCK pthread_mutex_lock(&P.mu)
#define UNLOCK pthread_mutex_unlock(&P.mu)
#define PM(ret, name) JNIEXPORT ret JNICALL Java_com_belnovio_jniglue_PlayerModel_##name
#define SP(ret, name) JNIEXPORT ret JNICALL Java_com_belnovio_spotify_SpotifyPlayerModel_##name
#define GET(type, expr) { LOCK; type v_ = (expr); UNLOCK; return v_; }

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

static double now_sec(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* Calls a Java callback through the refs and method ids taken when the objects reached us;
 * never with the lock held. Calls none while an exception is pending. */
static jint callback(JNIEnv *env, int which, jint arg)
{
    if ((*env)->ExceptionCheck(env))
        return 0;
    LOCK;
    jobject ref = which <= CB_PRIO ? P.pm : P.sp;
    jobject o = ref ? (*env)->NewLocalRef(env, ref) : NULL;
    jmethodID m = P.mid[which];
    UNLOCK;
    jint r = 0;
    if (!o)
        return 0;
    jvalue a[1];
    if (which == CB_STOP)
        a[0].f = 0.0f;              /* seconds of output still queued: none, there is no device */
    else
        a[0].i = arg;
    if (which == CB_DURATION)
        r = (*env)->CallIntMethodA(env, o, m, a);
    else
        (*env)->CallVoidMethodA(env, o, m, a);
    (*env)->DeleteLocalRef(env, o);
    return r;
}

/* At a new loop: every N loops change the speed by X % of the starting speed or the pitch by
 * S semitones, at most M times, within the data's limits. Lock held. */
static void change_at_new_loop(void)
{
    P.loopsDone++;
    if (P.speedOn && P.nSpeed > 0 && P.loopsDone % P.nSpeed == 0 && P.speedIncs < P.mSpeed) {
        double speed = (1.0 / P.baseStretch) * (1.0 + ++P.speedIncs * P.pctSpeed / 100.0);
        P.stretch = speed > 0 ? clampd(1.0 / speed, P.minTs, P.maxTs) : P.maxTs;
    }
    if (P.pitchOn && P.nPitch > 0 && P.loopsDone % P.nPitch == 0 && P.pitchIncs < P.mPitch)
        P.pitch = clampd(P.basePitch + ++P.pitchIncs * P.semis, P.minP, P.maxP);
}

/* A Spotify track's position in ms. Lock held. */
static int ms_at(double pos) { return (int)(pos * P.total * 1000.0); }

static void *play_thread(void *arg)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "asdjni-player", NULL };
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &args);
#define TCALL(which, a) do { callback(env, which, a); \
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); } } while (0)
    TCALL(CB_PRIO, 0);
    LOCK;
    double last = now_sec();
    while (P.playing) {
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_nsec += 15000000;
        if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
        pthread_cond_timedwait(&P.cv, &P.mu, &ts);
        double t = now_sec(), dt = t - last;
        last = t;
        if (!P.playing || !P.feeding)
            continue;
        double speed = P.bypass ? 1.0 : 1.0 / P.stretch;
        if (P.spotify) {
            double c = dt * speed < P.queued ? dt * speed : P.queued;
            P.queued -= c;
            P.cur += c / P.total;
        } else {
            P.cur += dt * speed / P.total;
        }
        int stop = 0, update = 0, seek = -1;
        if (P.loop && P.cur >= P.end && P.end <= FREE_LIMIT) {
            if (--P.loopsLeft <= 0) {
                P.cur = P.end;
                stop = 1;
            } else {
                P.cur = P.start;
                P.queued = 0;
                change_at_new_loop();
                update = 1;
                if (P.waitLoops)
                    stop = P.stoppedForWait = 1;
                else if (P.spotify)
                    seek = ms_at(P.start);
            }
        } else if (P.cur >= FREE_LIMIT) {
            P.cur = FREE_LIMIT;
            stop = 1;
        }
        if (stop)
            P.feeding = 0;
        if (stop || update || seek >= 0) {
            UNLOCK;
            if (seek >= 0)
                TCALL(CB_SEEK, seek);
            if (stop)
                TCALL(CB_STOP, 0);
            if (update)
                TCALL(CB_UPDATE, 0);
            LOCK;
        }
    }
    UNLOCK;
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}
#undef TCALL

/* Ends the playback thread; returns whether it was playing. */
static int stop_thread(void)
{
    LOCK;
    int was = P.playing;
    P.playing = P.feeding = 0;
    pthread_cond_broadcast(&P.cv);
    pthread_t th = P.th;
    UNLOCK;
    if (was)
        pthread_join(th, NULL);
    return was;
}

static void set_position(JNIEnv *env, double v)
{
    LOCK;
    P.cur = clampd(v, 0, 1);
    P.queued = 0;
    int seek = P.open && P.spotify ? ms_at(P.cur) : -1;
    UNLOCK;
    if (seek >= 0)
        callback(env, CB_SEEK, seek);
}

/* Ends playback; a Spotify track's decoder stops too. */
static void stop_playback(JNIEnv *env)
{
    LOCK;
    int spotify = P.spotify;
    UNLOCK;
    if (stop_thread() && spotify)
        callback(env, CB_STOPDEC, 0);
}

/* Finishes and closes an export in progress. Lock held. */
static void end_export(void)
{
    unsigned char mp3[7200];
    if (P.lame) {
        int bytes = lame_encode_flush(P.lame, mp3, sizeof mp3);
        if (bytes > 0)
            fwrite(mp3, 1, bytes, P.out);
        lame_mp3_tags_fid(P.lame, P.out);
        lame_close(P.lame);
        fclose(P.out);
        P.lame = NULL;
        P.out = NULL;
    }
}

static void close_file(void)
{
    stop_thread();
    LOCK;
    end_export();
    free(P.data);
    P.data = NULL;
    P.open = P.spotify = 0;
    P.frames = 0;
    P.total = 0;
    UNLOCK;
}

static char *path_from(JNIEnv *env, jbyteArray arr)
{
    jsize n = (*env)->GetArrayLength(env, arr);
    char *s = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

/* ------------------------------------------------------------------ player */

PM(void, sayHelloNative)(JNIEnv *env, jobject thiz) {}
PM(void, SetJavaAppNameEndingWithSlashNative)(JNIEnv *env, jobject thiz, jbyteArray name) {}

PM(jboolean, CreatePlayerNative)(JNIEnv *env, jobject thiz, jint sampleRate, jint framesPerBuffer,
        jint quality, jboolean stereo, jboolean bypass, jboolean defaultSpotify)
{
    close_file();
    jclass c = (*env)->GetObjectClass(env, thiz);
    LOCK;
    if (P.pm)
        (*env)->DeleteGlobalRef(env, P.pm);
    P.pm = (*env)->NewGlobalRef(env, thiz);
    P.mid[CB_STOP] = (*env)->GetMethodID(env, c, "SendBroadcast_StopNotification_JNI_Callback", "(F)V");
    P.mid[CB_UPDATE] = (*env)->GetMethodID(env, c, "SendBroadcast_UpdateControls_JNI_Callback", "()V");
    P.mid[CB_PRIO] = (*env)->GetMethodID(env, c, "ChangeFeederThreadPriority_JNI_Callback", "()V");
    P.quality = quality;
    P.stereo = stereo;
    P.bypass = bypass;
    P.cur = P.start = 0;
    P.end = 1;
    P.loop = 0;
    P.stretch = 1;
    P.pitch = 0;
    P.mix = 0.5;
    P.range[0] = P.range[1] = P.range[2] = 1000;
    P.eqOn = 0;
    P.volume = 1;
    for (int i = 0; i < 7; i++)
        P.gains[i] = 1;
    P.loopsLeft = 0x7fffffff;
    P.waitLoops = P.stoppedForWait = P.keepCounters = 0;
    P.speedOn = P.pitchOn = 0;
    UNLOCK;
    return JNI_TRUE;
}

PM(jint, GetProcessingQualityNative)(JNIEnv *env, jobject thiz) GET(jint, P.quality)
PM(jboolean, IsStereoProcessingNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.stereo)
PM(jboolean, GetBypassNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.bypass)
PM(jboolean, IsMonoFileNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.open && P.channels == 1)
PM(jboolean, IsOpenNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.open)
PM(jboolean, IsPlayingNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.playing)
PM(jfloat, GetTotalPlayingTimeNative)(JNIEnv *env, jobject thiz) GET(jfloat, P.total)
PM(jint, GetAverageProcessingTimeNative)(JNIEnv *env, jobject thiz) { return 0; }

PM(jlong, PGetSystemTimeNative)(JNIEnv *env, jobject thiz) { return (jlong)(now_sec() * 1000.0); }

PM(jint, GetNumPhysicalProcessorCoresNative)(JNIEnv *env, jclass cls)
{
    return (jint)sysconf(_SC_NPROCESSORS_ONLN);
}

/* ------------------------------------------------------------------ EQ (kept; export applies the volume) */

PM(void, SetRMMasterVolumeNative)(JNIEnv *env, jobject thiz, jfloat v) { LOCK; P.volume = v; UNLOCK; }
PM(void, EnableRMEQNative)(JNIEnv *env, jobject thiz, jboolean on) { LOCK; P.eqOn = on; UNLOCK; }
PM(void, SetRMEQGainNative)(JNIEnv *env, jobject thiz, jint i, jfloat g)
{
    LOCK;
    if (i >= 0 && i < 7)
        P.gains[i] = g;
    UNLOCK;
}

/* ------------------------------------------------------------------ files */

PM(jboolean, OpenFileNative)(JNIEnv *env, jobject thiz, jbyteArray pathArr)
{
    char *path = path_from(env, pathArr);
    close_file();
    int ok = 0;
    if (strncmp(path, "spotify:track:", 14) == 0) {
        jint ms = callback(env, CB_DURATION, 0);
        if (ms > 0 && !(*env)->ExceptionCheck(env)) {
            LOCK;
            P.spotify = 1;
            P.channels = 2;
            P.rate = 44100;
            P.total = ms / 1000.0;
            UNLOCK;
            ok = 1;
        }
    } else {
        SF_INFO info;
        memset(&info, 0, sizeof info);
        SNDFILE *sf = sf_open(path, SFM_READ, &info);
        if (sf) {
            long cap = 65536, n = 0;
            float *d = malloc(cap * info.channels * sizeof(float));
            sf_count_t got;
            while ((got = sf_readf_float(sf, d + n * info.channels, cap - n)) > 0) {
                n += got;
                if (n == cap)
                    d = realloc(d, (cap *= 2) * info.channels * sizeof(float));
            }
            sf_close(sf);
            if (n > 0 && info.samplerate > 0) {
                LOCK;
                P.data = d;
                P.frames = n;
                P.channels = info.channels;
                P.rate = info.samplerate;
                P.total = (double)n / info.samplerate;
                UNLOCK;
                ok = 1;
            } else {
                free(d);
            }
        }
    }
    free(path);
    LOCK;
    P.open = ok;
    P.cur = P.start = 0;
    P.end = 1;
    P.loop = 0;
    UNLOCK;
    return ok;
}

PM(void, CloseFileNative)(JNIEnv *env, jobject thiz) { close_file(); }

/* ------------------------------------------------------------------ playback */

PM(jboolean, PlayStopNative)(JNIEnv *env, jobject thiz, jboolean fromStart, jint loopsToPlay)
{
    LOCK;
    int playing = P.playing;
    UNLOCK;
    if (playing) {
        stop_playback(env);
        return JNI_TRUE;
    }
    LOCK;
    int open = P.open, spotify = P.spotify;
    double from = P.loop ? P.start : 0;
    UNLOCK;
    if (!open)
        return JNI_FALSE;
    if (fromStart)
        set_position(env, from);
    LOCK;
    if (P.playing) {                /* another caller started it meanwhile */
        UNLOCK;
        return JNI_TRUE;
    }
    if (loopsToPlay != -1)
        P.loopsLeft = loopsToPlay;
    if (!P.keepCounters) {
        P.loopsDone = 0;
        P.speedIncs = P.pitchIncs = 0;
        P.baseStretch = P.stretch;
        P.basePitch = P.pitch;
    }
    P.keepCounters = 0;
    P.playing = P.feeding = 1;
    P.queued = 0;
    pthread_create(&P.th, NULL, play_thread, NULL);
    UNLOCK;
    if (spotify)
        callback(env, CB_START, 0);
    return JNI_TRUE;
}

PM(void, StopPlaybackNative)(JNIEnv *env, jobject thiz) { stop_playback(env); }

PM(void, DontResetChangeSpeedPitchAtStartInitializeNative)(JNIEnv *env, jobject thiz) { LOCK; P.keepCounters = 1; UNLOCK; }
PM(void, ClearStoppedForWaitBetweenLoopsNative)(JNIEnv *env, jobject thiz) { LOCK; P.stoppedForWait = 0; UNLOCK; }
PM(jboolean, GetStoppedForWaitBetweenLoopsNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.stoppedForWait)
PM(void, SetWaitBetweenLoopsNative)(JNIEnv *env, jobject thiz, jboolean w) { LOCK; P.waitLoops = w; UNLOCK; }
PM(jboolean, GetWaitBetweenLoopsNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.waitLoops)
PM(jlong, GetLoopsLeftToPlayNative)(JNIEnv *env, jobject thiz) GET(jlong, P.loopsLeft)

PM(void, SetChangeAtNewLoopDataNative)(JNIEnv *env, jobject thiz, jobject d)
{
    jclass c = (*env)->GetObjectClass(env, d);
#define FI(name) (*env)->GetIntField(env, d, (*env)->GetFieldID(env, c, name, "I"))
#define FZ(name) (*env)->GetBooleanField(env, d, (*env)->GetFieldID(env, c, name, "Z"))
#define FD(name) (*env)->GetDoubleField(env, d, (*env)->GetFieldID(env, c, name, "D"))
    int speedOn = FZ("bChangeSpeedEnabled"), pitchOn = FZ("bChangePitchEnabled");
    int nSpeed = FI("iNumberOfLoopsBeforeNewSpeed"), pct = FI("iChangeSpeedByPercentAtNewLoop");
    int mSpeed = FI("iChangeSpeedNumberIncrements"), nPitch = FI("iNumberOfLoopsBeforeNewPitch");
    int semis = FI("iChangePitchAtNewLoop"), mPitch = FI("iChangePitchNumberIncrements");
    double minTs = FD("kMinTimeStretch"), maxTs = FD("kMaxTimeStretch");
    double minP = FD("kMinPitchChange"), maxP = FD("kMaxPitchChange");
    LOCK;
    P.speedOn = speedOn; P.pitchOn = pitchOn;
    P.nSpeed = nSpeed; P.pctSpeed = pct; P.mSpeed = mSpeed;
    P.nPitch = nPitch; P.semis = semis; P.mPitch = mPitch;
    P.minTs = minTs; P.maxTs = maxTs; P.minP = minP; P.maxP = maxP;
    UNLOCK;
}

/* ------------------------------------------------------------------ positions (fractions 0..1) */

PM(void, SetLoopOnNative)(JNIEnv *env, jobject thiz, jboolean on) { LOCK; P.loop = on; UNLOCK; }
PM(jboolean, GetLoopOnNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.loop)
PM(void, SetCurrentPositionNative)(JNIEnv *env, jobject thiz, jfloat v) { set_position(env, v); }
PM(jfloat, GetCurrentPositionNative)(JNIEnv *env, jobject thiz) GET(jfloat, P.cur)
PM(void, SetStartPositionNative)(JNIEnv *env, jobject thiz, jfloat v) { LOCK; P.start = clampd(v, 0, 1); UNLOCK; }
PM(jfloat, GetStartPositionNative)(JNIEnv *env, jobject thiz) GET(jfloat, P.start)
PM(void, SetEndPositionNative)(JNIEnv *env, jobject thiz, jfloat v) { LOCK; P.end = clampd(v, 0, 1); UNLOCK; }
PM(jfloat, GetEndPositionNative)(JNIEnv *env, jobject thiz) GET(jfloat, P.end)

/* ------------------------------------------------------------------ speed, pitch, mix and their sliders */
/* Speed: full 25 %..200 %, limited 50 %..150 %, linear in speed on each half; stretch = 1/speed.
 * Pitch: full -12..+12 semitones, limited -3..+3. Mix: pos/range. */

static const double kSpeedLo[2] = { 0.25, 0.5 }, kSpeedHi[2] = { 2.0, 1.5 }, kPitchMax[2] = { 12, 3 };

PM(void, SetTimeStretchFromSliderPositionNative)(JNIEnv *env, jobject thiz, jboolean lim, jint pos, jint range)
{
    double h = range / 2.0, lo = kSpeedLo[lim != 0], hi = kSpeedHi[lim != 0];
    double speed = pos <= h ? lo + (1 - lo) * pos / h : 1 + (hi - 1) * (pos - h) / h;
    LOCK;
    P.range[0] = range;
    P.stretch = 1.0 / speed;
    UNLOCK;
}

PM(jint, GetSliderPositionFromTimeStretchNative)(JNIEnv *env, jobject thiz, jboolean lim)
{
    double lo = kSpeedLo[lim != 0], hi = kSpeedHi[lim != 0];
    LOCK;
    double h = P.range[0] / 2.0, speed = clampd(1.0 / P.stretch, lo, hi);
    UNLOCK;
    double pos = speed <= 1 ? (speed - lo) / (1 - lo) * h : h + (speed - 1) / (hi - 1) * h;
    return (jint)lround(pos);
}

PM(void, SetTimeStretchNative)(JNIEnv *env, jobject thiz, jfloat s) { LOCK; P.stretch = s; UNLOCK; }
PM(jfloat, GetTimeStretchNative)(JNIEnv *env, jobject thiz) GET(jfloat, P.stretch)

PM(void, SetPitchFromSliderPositionNative)(JNIEnv *env, jobject thiz, jboolean lim, jint pos, jint range, jboolean snap)
{
    double h = range / 2.0, p = (pos - h) / h * kPitchMax[lim != 0];
    if (snap)
        p = round(p);
    LOCK;
    P.range[1] = range;
    P.pitch = p;
    UNLOCK;
}

PM(jint, GetSliderPositionFromPitchNative)(JNIEnv *env, jobject thiz, jboolean lim)
{
    double max = kPitchMax[lim != 0];
    LOCK;
    double h = P.range[1] / 2.0, p = clampd(P.pitch, -max, max);
    UNLOCK;
    return (jint)lround(h + p / max * h);
}

PM(void, SetPitchNative)(JNIEnv *env, jobject thiz, jfloat p) { LOCK; P.pitch = p; UNLOCK; }
PM(jfloat, GetPitchNative)(JNIEnv *env, jobject thiz) GET(jfloat, P.pitch)

PM(void, SetMixFromSliderPositionNative)(JNIEnv *env, jobject thiz, jint pos, jint range)
{
    LOCK;
    P.range[2] = range;
    P.mix = (double)pos / range;
    UNLOCK;
}

PM(jint, GetSliderPositionFromMixNative)(JNIEnv *env, jobject thiz) GET(jint, (jint)lround(P.mix * P.range[2]))
PM(void, SetMixNative)(JNIEnv *env, jobject thiz, jfloat m) { LOCK; P.mix = m; UNLOCK; }
PM(jfloat, GetMixNative)(JNIEnv *env, jobject thiz) GET(jfloat, P.mix)

/* ------------------------------------------------------------------ export */

PM(jboolean, InitOfflineNative)(JNIEnv *env, jobject thiz, jbyteArray pathArr)
{
    char *path = path_from(env, pathArr);
    int ok = 0;
    LOCK;
    end_export();
    if (P.open && !P.spotify && (P.out = fopen(path, "w+b"))) {
        P.lame = lame_init();
        lame_set_in_samplerate(P.lame, P.rate);
        lame_set_out_samplerate(P.lame, 44100);
        lame_set_num_channels(P.lame, 2);
        lame_set_mode(P.lame, JOINT_STEREO);
        lame_set_brate(P.lame, 128);
        if (lame_init_params(P.lame) < 0) {
            end_export();
        } else {
            double from = P.loop ? P.start : 0, to = P.loop ? P.end : 1;
            to = to < FREE_LIMIT ? to : FREE_LIMIT;
            P.exFrom = P.exPos = from * P.frames;
            P.exTo = to * P.frames;
            P.exSpeed = P.bypass ? 1.0 : 1.0 / P.stretch;
            float vol = P.eqOn ? P.volume : 1.0f;
            P.exL = vol * (P.mix > 0.5 ? 2 * (1 - P.mix) : 1);
            P.exR = vol * (P.mix < 0.5 ? 2 * P.mix : 1);
            ok = 1;
        }
    }
    UNLOCK;
    free(path);
    return ok;
}

PM(jboolean, DecodeOfflineNative)(JNIEnv *env, jobject thiz, jfloatArray progress)
{
    enum { N = 4096 };
    static float L[N], R[N];
    static unsigned char mp3[N * 5 / 4 + 7200];
    LOCK;
    if (!P.lame) {
        UNLOCK;
        return JNI_FALSE;
    }
    int n = 0, ch = P.channels;
    while (n < N && P.exPos < P.exTo - 1) {
        long i = (long)P.exPos;
        float f = (float)(P.exPos - i);
        const float *a = P.data + i * ch, *b = a + ch;
        float l = a[0] + (b[0] - a[0]) * f;
        float r = ch > 1 ? a[1] + (b[1] - a[1]) * f : l;
        L[n] = l * P.exL;
        R[n] = r * P.exR;
        n++;
        P.exPos += P.exSpeed;
    }
    int bytes = n ? lame_encode_buffer_ieee_float(P.lame, L, R, n, mp3, sizeof mp3) : 0;
    if (bytes > 0)
        fwrite(mp3, 1, bytes, P.out);
    int more = n == N && P.exPos < P.exTo - 1;
    float done = more ? (float)((P.exPos - P.exFrom) / (P.exTo - P.exFrom)) : 1.0f;
    UNLOCK;
    (*env)->SetFloatArrayRegion(env, progress, 0, 1, &done);
    return more;
}

PM(void, DeinitOfflineNative)(JNIEnv *env, jobject thiz) { LOCK; end_export(); UNLOCK; }

/* ------------------------------------------------------------------ Spotify */

SP(void, SetGlobalRefNative)(JNIEnv *env, jobject thiz)
{
    jclass c = (*env)->GetObjectClass(env, thiz);
    LOCK;
    if (P.sp)
        (*env)->DeleteGlobalRef(env, P.sp);
    P.sp = (*env)->NewGlobalRef(env, thiz);
    P.mid[CB_DURATION] = (*env)->GetMethodID(env, c, "GetDuration_JNI_Callback", "()I");
    P.mid[CB_START] = (*env)->GetMethodID(env, c, "StartDecoder_JNI_Callback", "()V");
    P.mid[CB_STOPDEC] = (*env)->GetMethodID(env, c, "StopDecoder_JNI_Callback", "()V");
    P.mid[CB_SEEK] = (*env)->GetMethodID(env, c, "SeekToPosition_JNI_Callback", "(I)V");
    UNLOCK;
}

/* Takes what fits in the queue while playing; the playback thread plays it out. */
SP(jint, DataDeliveredNative)(JNIEnv *env, jobject thiz, jshortArray frames, jint numFrames, jint sampleRate, jint channels)
{
    jint taken = 0;
    LOCK;
    if (P.open && P.spotify && P.playing && P.feeding && sampleRate > 0) {
        double room = (SPOTIFY_QUEUE_SEC - P.queued) * sampleRate;
        taken = room <= 0 ? 0 : numFrames < room ? numFrames : (jint)room;
        P.queued += (double)taken / sampleRate;
    }
    UNLOCK;
    return taken;
}

SP(void, FlushBufferNative)(JNIEnv *env, jobject thiz) { LOCK; P.queued = 0; UNLOCK; }
SP(jboolean, InsideReadLoopNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.playing && P.feeding)
SP(jboolean, InsideSpotifyLooppNative)(JNIEnv *env, jobject thiz) GET(jboolean, P.playing && P.feeding && P.spotify)
SP(void, SignalEventsNative)(JNIEnv *env, jobject thiz) { LOCK; pthread_cond_broadcast(&P.cv); UNLOCK; }
SP(void, SignalSpotifyLoopEventNative)(JNIEnv *env, jobject thiz) { LOCK; pthread_cond_broadcast(&P.cv); UNLOCK; }
