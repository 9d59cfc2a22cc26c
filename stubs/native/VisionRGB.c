/*
 * Stand-in for the VisionRGB capture card's JNI library (libVisionRGB.so): the natives that
 * com.briberia.streaming.tools.media.capture.VisionRGB.Capture declares, over NUM_INPUTS
 * simulated inputs. Each input carries a 1024x768 RGB signal with a moving test pattern
 * (scrolling colour bars and a sweeping white line). Reads are cropped from the input, scaled to
 * the format size, given the brightness/contrast/black level, packed in the format's palette and
 * paced at the frame rate (the sample rate, in hundredths of a frame per second).
 *
 * Build (from the repository root, as .ci/run does):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o stubs/target/native/libVisionRGB.so stubs/native/VisionRGB.c
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <time.h>

#define NUM_INPUTS 1
#define IN_W 1024
#define IN_H 768

enum { BRIGHTNESS, CONTRAST, BLACK_LEVEL, PHASE, HOR_SCALE, HOR_OFFSET, VER_OFFSET, SAMPLE_RATE, NUM_CTRLS };
/* min, max, default */
static const long RANGE[NUM_CTRLS][3] = {
	{ 0, 255, 128 }, { 0, 255, 128 }, { 0, 64, 0 }, { 0, 31, 0 },
	{ 1024, 2048, 1344 }, { 0, 320, 160 }, { 0, 64, 29 }, { 100, 6000, 3000 }
};

typedef struct {
	int opened;
	long val[NUM_CTRLS];
	int palette, width, height;          /* palette is one-based, as Capture passes it */
	long left, top, right, bottom;
	long frame;
	double next;                         /* time of the next frame, in seconds */
} Input;

static Input g_In[NUM_INPUTS];

static Input *dev(jint i) { return (i >= 0 && i < NUM_INPUTS && g_In[i].opened) ? &g_In[i] : NULL; }

static double now(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec + t.tv_nsec / 1e9; }

static jlong get(jint i, int c, jlong flag)
{
	Input *d = dev(i);
	if (flag == 0 || flag == 1 || flag == 2) return RANGE[c][flag];
	return d ? d->val[c] : 0;
}

static jboolean set(jint i, int c, jlong v)
{
	Input *d = dev(i);
	if (!d || v < RANGE[c][0] || v > RANGE[c][1]) return JNI_FALSE;
	d->val[c] = v;
	return JNI_TRUE;
}

static void setInputSize(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "m_InputWidth", "I"), IN_W);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "m_InputHeight", "I"), IN_H);
}

/* The input signal at (x, y) in frame f, as 0xRRGGBB. */
static unsigned pattern(long x, long y, long f)
{
	static const unsigned BARS[8] = { 0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000 };
	long row = (f * 4) % IN_H;
	if (y == row || y == row + 1) return 0xFFFFFF;
	return BARS[(((x + f * 8) % IN_W + IN_W) % IN_W) * 8 / IN_W];
}

static int level(Input *d, int v)
{
	v = (v - 128) * (int)d->val[CONTRAST] / 128 + 128 + (int)(d->val[BRIGHTNESS] - 128) + (int)d->val[BLACK_LEVEL];
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIEXPORT jint JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1Init(JNIEnv *env, jclass c)
{
	return NUM_INPUTS;
}

JNIEXPORT jboolean JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1Open(JNIEnv *env, jclass c, jint i)
{
	int k;
	if (i < 0 || i >= NUM_INPUTS) return JNI_FALSE;
	if (g_In[i].opened++ == 0) {
		for (k = 0; k < NUM_CTRLS; k++) g_In[i].val[k] = RANGE[k][2];
		g_In[i].palette = 3; g_In[i].width = 640; g_In[i].height = 480;
		g_In[i].left = 0; g_In[i].top = 0; g_In[i].right = IN_W; g_In[i].bottom = IN_H;
		g_In[i].frame = 0; g_In[i].next = 0;
	}
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1Close(JNIEnv *env, jclass c, jint i)
{
	if (dev(i)) g_In[i].opened--;
}

JNIEXPORT jint JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1setFormat(JNIEnv *env, jobject self, jint i, jint depth, jint palette, jint w, jint h, jfloat fps)
{
	Input *d = dev(i);
	if (!d || palette < 1 || palette > 6 || w <= 0 || h <= 0 || w > 1600 || h > 1200) return 0;
	d->palette = palette; d->width = w; d->height = h;
	if (fps > 0) d->val[SAMPLE_RATE] = (long)(fps * 100 + 0.5f);
	setInputSize(env, self);
	return 1;
}

/*
 * Writes the next frame into pixels as the bytes of the current palette (native byte order:
 * one int a pixel for RGB-888, two bytes a pixel for 555/565, planar Y, U, V for the YUV420P
 * palettes) and returns the number of bytes written, or 0 if bytes is too small.
 */
JNIEXPORT jint JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1Read(JNIEnv *env, jobject self, jint i, jintArray pixels, jint bytes)
{
	Input *d = dev(i);
	int x, y, w, h, need;
	double t, period;
	unsigned char *out;
	if (!d || !pixels) return 0;
	w = d->width; h = d->height;
	need = d->palette == 3 ? w * h * 4 : (d->palette < 3 ? w * h * 2 : w * h * 3 / 2);
	if (bytes < need || (*env)->GetArrayLength(env, pixels) * 4 < need) return 0;

	period = 100.0 / d->val[SAMPLE_RATE];
	t = now();
	if (d->next < t - period) d->next = t;
	while ((t = now()) < d->next) {
		struct timespec s = { 0, (long)((d->next - t) * 1e9) };
		nanosleep(&s, NULL);
	}
	d->next += period;

	out = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
	for (y = 0; y < h; y++) {
		long iy = d->top + (long)y * (d->bottom - d->top) / h;
		for (x = 0; x < w; x++) {
			long ix = d->left + (long)x * (d->right - d->left) / w;
			unsigned p = pattern(ix + d->val[HOR_OFFSET] - RANGE[HOR_OFFSET][2], iy + d->val[VER_OFFSET] - RANGE[VER_OFFSET][2], d->frame);
			int r = level(d, p >> 16), g = level(d, (p >> 8) & 0xFF), b = level(d, p & 0xFF);
			int yy = (66 * r + 129 * g + 25 * b + 128) / 256 + 16;
			switch (d->palette) {
			case 1: ((unsigned short *)out)[y * w + x] = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3); break;
			case 2: ((unsigned short *)out)[y * w + x] = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3); break;
			case 3: ((unsigned *)out)[y * w + x] = (r << 16) | (g << 8) | b; break;
			default:
				out[y * w + x] = yy;
				if (!(x & 1) && !(y & 1)) {
					out[w * h + (y / 2) * (w / 2) + x / 2] = (-38 * r - 74 * g + 112 * b + 128) / 256 + 128;
					out[w * h * 5 / 4 + (y / 2) * (w / 2) + x / 2] = (112 * r - 94 * g - 18 * b + 128) / 256 + 128;
				}
			}
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, pixels, out, 0);
	d->frame++;
	setInputSize(env, self);
	return need;
}

JNIEXPORT jboolean JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1isVideoPresent(JNIEnv *env, jclass c, jint i) { return dev(i) ? JNI_TRUE : JNI_FALSE; }

#define CONTROL(Name, C) \
JNIEXPORT jboolean JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1set##Name(JNIEnv *env, jclass c, jint i, jlong v) { return set(i, C, v); } \
JNIEXPORT jlong JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1get##Name(JNIEnv *env, jclass c, jint i, jlong flag) { return get(i, C, flag); }

CONTROL(Brightness, BRIGHTNESS)
CONTROL(Contrast, CONTRAST)
CONTROL(BlackLevel, BLACK_LEVEL)
CONTROL(Phase, PHASE)
CONTROL(HorScale, HOR_SCALE)
CONTROL(HorOffset, HOR_OFFSET)
CONTROL(VerOffset, VER_OFFSET)
CONTROL(SampleRate, SAMPLE_RATE)

JNIEXPORT jstring JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1getDescription(JNIEnv *env, jclass c, jint i)
{
	char s[80];
	snprintf(s, sizeof s, "VisionRGB stand-in input %d, %dx%d test pattern", (int)i, IN_W, IN_H);
	return (*env)->NewStringUTF(env, s);
}

/* The crop rectangle in input pixels, right and bottom exclusive. */
JNIEXPORT jboolean JNICALL Java_com_briberia_streaming_tools_media_capture_VisionRGB_Capture__1crop(JNIEnv *env, jclass c, jint i, jlong l, jlong t, jlong r, jlong b)
{
	Input *d = dev(i);
	if (!d || l < 0 || t < 0 || r > IN_W || b > IN_H || l >= r || t >= b) return JNI_FALSE;
	d->left = l; d->top = t; d->right = r; d->bottom = b;
	return JNI_TRUE;
}
