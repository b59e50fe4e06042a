/*
 * Stand-in for Hamamatsu's DCAM-API library (libdcamapi), which cannot be had here, and for the
 * camera behind it. dortatia.hamamatsu.DCAMLibrary binds it with JNA; build it with
 *   gcc -shared -fPIC -O2 -o target/native/libdcamapi.so stubs/native/dcamapi.c -lpthread
 * and run with -Djna.library.path=target/native. It emulates one camera (model C4742-95-12NRG,
 * 640x480 sensor): data types UINT8 and UINT16 (12 bits), 8-bit bits through the bits LUT,
 * binning 1, 2 and 4, snap and sequence capture on a thread of its own producing a moving test
 * pattern whose brightness follows the exposure time and binning, dcam_wait events, the
 * dcam_extended parameters the Java code uses, and a few properties. Functions nothing calls at
 * run time fail with DCAMERR_NOTIMPLEMENT.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>

#define ERR_NONE 0
#define ERR_BUSY ((int) 0x80000101)
#define ERR_ABORT ((int) 0x80000102)
#define ERR_NOTREADY ((int) 0x80000103)
#define ERR_TIMEOUT ((int) 0x80000106)
#define ERR_NOTBUSY ((int) 0x80000107)
#define ERR_NOCAMERA ((int) 0x80000206)
#define ERR_INVALIDPARAM ((int) 0x80000808)
#define ERR_INVALIDVALUE ((int) 0x80000821)
#define ERR_INVALIDPROPERTYID ((int) 0x80000825)
#define ERR_NOTIMPLEMENT ((int) 0x80000F02)

#define DATATYPE_UINT8 1
#define DATATYPE_UINT16 2
#define BITSTYPE_INDEX8 1
#define EVENT_FRAMEEND 2
#define EVENT_CAPTUREEND 0x10
#define CAPTURE_SNAP 0
#define CAPTURE_SEQUENCE 1
#define SENSOR_WIDTH 640
#define SENSOR_HEIGHT 480

typedef struct {
	pthread_mutex_t lock;
	pthread_cond_t changed;
	pthread_t thread;
	int open, capturing, thread_running;
	int datatype, bitstype, binning, capture_mode, trigger_mode, trigger_polarity;
	double exposure;
	float gain, shutter, light_mode;
	int scan_mode;
	int lut_in_min, lut_in_max, lut_out_min, lut_out_max;
	int nframes, locked;
	unsigned char **data, **bits;
	int frames_total, newest, seen, capture_end, idle_count;
	int last_error;
} camera_t;

static camera_t cam = {PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER};
static int module_handle = 1;
static int module_error = ERR_NONE;

static int fail(camera_t *c, int err) {
	if (c)
		c->last_error = err;
	else
		module_error = err;
	return 0;
}

static camera_t *camera(void *h) {
	return h == &cam && cam.open ? &cam : NULL;
}

static int width(camera_t *c) { return SENSOR_WIDTH / c->binning; }
static int height(camera_t *c) { return SENSOR_HEIGHT / c->binning; }
static int bytes_per_pixel(camera_t *c) { return c->datatype == DATATYPE_UINT16 ? 2 : 1; }
static int max_value(camera_t *c) { return c->datatype == DATATYPE_UINT16 ? 4095 : 255; }

long dcam_getlasterror(void *h, char *buf, int bufsize) {
	camera_t *c = camera(h);
	if (buf && bufsize > 0)
		buf[0] = 0;
	return c ? c->last_error : module_error;
}

int dcam_init(void **rethdcam, int *count, const char *option) {
	if (rethdcam)
		*rethdcam = &module_handle;
	if (count)
		*count = 1;
	module_error = ERR_NONE;
	return 1;
}

int dcam_uninit(void **hdcam, const char *option) {
	return 1;
}

static const char *id_string(int id) {
	switch (id) {
	case 0x04000101: return "Emulated bus";
	case 0x04000102: return "S/N: 000001";
	case 0x04000103: return "Hamamatsu";
	case 0x04000104: return "C4742-95-12NRG";
	case 0x04000105: return "1.00";
	case 0x04000106: return "1.00 (stand-in)";
	case 0x04000107: return "1.00";
	case 0x04000108: return "3.00";
	default: return NULL;
	}
}

static int copy_string(camera_t *c, int id, char *buf, int size) {
	const char *s = id_string(id);
	if (!s)
		return fail(c, ERR_NOTIMPLEMENT);
	strncpy(buf, s, size - 1);
	buf[size - 1] = 0;
	return 1;
}

int dcam_getmodelinfo(int device, int id, char *buf, int size) {
	if (device != 0)
		return fail(NULL, ERR_NOCAMERA);
	return copy_string(NULL, id, buf, size);
}

int dcam_open(void **rethdcam, int device, char *option) {
	if (device != 0)
		return fail(NULL, ERR_NOCAMERA);
	pthread_mutex_lock(&cam.lock);
	cam.open = 1;
	cam.datatype = DATATYPE_UINT16;
	cam.bitstype = BITSTYPE_INDEX8;
	cam.binning = 1;
	cam.exposure = 0.01;
	cam.gain = 0;
	cam.scan_mode = 1;
	cam.lut_in_min = 0;
	cam.lut_in_max = 4095;
	cam.lut_out_min = 0;
	cam.lut_out_max = 255;
	cam.last_error = ERR_NONE;
	pthread_mutex_unlock(&cam.lock);
	*rethdcam = &cam;
	return 1;
}

/* Called under the camera's lock; waits while dcam_lockdata or dcam_lockbits holds a frame */
static void free_frames(camera_t *c) {
	while (c->locked)
		pthread_cond_wait(&c->changed, &c->lock);
	for (int i = 0; i < c->nframes; i++) {
		free(c->data[i]);
		free(c->bits[i]);
	}
	free(c->data);
	free(c->bits);
	c->data = c->bits = NULL;
	c->nframes = 0;
}

int dcam_idle(void *h);

int dcam_close(void *h) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	dcam_idle(h);
	pthread_mutex_lock(&c->lock);
	free_frames(c);
	c->open = 0;
	pthread_mutex_unlock(&c->lock);
	return 1;
}

int dcam_getstring(void *h, int id, char *buf, int size) {
	camera_t *c = camera(h);
	return c ? copy_string(c, id, buf, size) : fail(NULL, ERR_INVALIDPARAM);
}

int dcam_getcapability(void *h, int *capability, int category) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	switch (category) {
	case 0: *capability = 0x2 | 0x4; return 1;                       /* binning 2 and 4 */
	case 1: *capability = DATATYPE_UINT8 | DATATYPE_UINT16; return 1;
	case 2: *capability = BITSTYPE_INDEX8; return 1;
	case 3: *capability = EVENT_FRAMEEND | EVENT_CAPTUREEND; return 1;
	default: return fail(c, ERR_NOTIMPLEMENT);
	}
}

int dcam_getdatatype(void *h, int *datatype) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*datatype = c->datatype;
	return 1;
}

int dcam_getbitstype(void *h, int *bitstype) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*bitstype = c->bitstype;
	return 1;
}

int dcam_setdatatype(void *h, int datatype) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	if (datatype != DATATYPE_UINT8 && datatype != DATATYPE_UINT16)
		return fail(c, ERR_INVALIDVALUE);
	c->datatype = datatype;
	return 1;
}

int dcam_setbitstype(void *h, int bitstype) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	if (bitstype != BITSTYPE_INDEX8)
		return fail(c, ERR_INVALIDVALUE);
	c->bitstype = bitstype;
	return 1;
}

typedef struct { int width, height; } size_t2;

int dcam_getdatasizeex(void *h, size_t2 *size) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	size->width = width(c);
	size->height = height(c);
	return 1;
}

int dcam_getbitssizeex(void *h, size_t2 *size) {
	return dcam_getdatasizeex(h, size);
}

int dcam_queryupdate(void *h, int *kinds, int flags) {
	return fail(camera(h), ERR_NOTIMPLEMENT);
}

int dcam_getbinning(void *h, int *binning) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*binning = c->binning;
	return 1;
}

int dcam_setbinning(void *h, int binning) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	if (binning != 1 && binning != 2 && binning != 4)
		return fail(c, ERR_INVALIDVALUE);
	if (c->capturing)
		return fail(c, ERR_BUSY);
	c->binning = binning;
	return 1;
}

int dcam_getexposuretime(void *h, double *exposure) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*exposure = c->exposure;
	return 1;
}

int dcam_setexposuretime(void *h, double exposure) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	if (exposure < 1e-4 || exposure > 10)
		return fail(c, ERR_INVALIDVALUE);
	c->exposure = exposure;
	return 1;
}

int dcam_gettriggermode(void *h, int *mode) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*mode = c->trigger_mode;
	return 1;
}

int dcam_gettriggerpolarity(void *h, int *polarity) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*polarity = c->trigger_polarity;
	return 1;
}

int dcam_settriggermode(void *h, int mode) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	c->trigger_mode = mode;
	return 1;
}

int dcam_settriggerpolarity(void *h, int polarity) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	c->trigger_polarity = polarity;
	return 1;
}

int dcam_precapture(void *h, int mode) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	if (mode != CAPTURE_SNAP && mode != CAPTURE_SEQUENCE)
		return fail(c, ERR_INVALIDVALUE);
	c->capture_mode = mode;
	return 1;
}

/* The first value is the largest data value (as HamamatsuCamera reads it), the second 0 */
int dcam_getdatarange(void *h, int *first, int *second) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*first = max_value(c);
	*second = 0;
	return 1;
}

int dcam_getdataframebytes(void *h, int *bytes) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*bytes = width(c) * height(c) * bytes_per_pixel(c);
	return 1;
}

int dcam_allocframe(void *h, int count) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	if (count <= 0)
		return fail(c, ERR_INVALIDVALUE);
	pthread_mutex_lock(&c->lock);
	if (c->capturing) {
		pthread_mutex_unlock(&c->lock);
		return fail(c, ERR_BUSY);
	}
	free_frames(c);
	c->data = calloc(count, sizeof(unsigned char *));
	c->bits = calloc(count, sizeof(unsigned char *));
	for (int i = 0; i < count; i++) {
		c->data[i] = calloc(width(c) * height(c), bytes_per_pixel(c));
		c->bits[i] = calloc(width(c) * height(c), 1);
	}
	c->nframes = count;
	pthread_mutex_unlock(&c->lock);
	return 1;
}

int dcam_getframecount(void *h, int *count) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*count = c->nframes;
	return 1;
}

/* A diagonal ramp with a bright square moving with each frame, scaled by exposure and binning */
static void draw(camera_t *c, int frame, int index) {
	int w = width(c), hgt = height(c), max = max_value(c);
	double scale = max * (c->exposure / 0.01) * c->binning * c->binning * (1 + c->gain / 255.0);
	int sx = (frame * 8) % w, sy = (frame * 4) % hgt;
	for (int y = 0; y < hgt; y++) {
		for (int x = 0; x < w; x++) {
			double level = 0.5 * (x + y) / (w + hgt);
			if (x >= sx && x < sx + w / 8 && y >= sy && y < sy + hgt / 8)
				level = 0.9;
			int v = (int) (level * scale);
			if (v > max)
				v = max;
			if (c->datatype == DATATYPE_UINT16)
				((unsigned short *) c->data[index])[y * w + x] = (unsigned short) v;
			else
				c->data[index][y * w + x] = (unsigned char) v;
		}
	}
}

static void *capture_thread(void *arg) {
	camera_t *c = arg;
	pthread_mutex_lock(&c->lock);
	while (c->capturing) {
		double wait = c->exposure < 0.005 ? 0.005 : c->exposure;
		struct timespec until;
		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_sec += (time_t) wait;
		until.tv_nsec += (long) ((wait - (time_t) wait) * 1e9);
		if (until.tv_nsec >= 1000000000) {
			until.tv_sec++;
			until.tv_nsec -= 1000000000;
		}
		int idle = c->idle_count;
		while (c->capturing && idle == c->idle_count
				&& pthread_cond_timedwait(&c->changed, &c->lock, &until) != ETIMEDOUT)
			;
		if (!c->capturing)
			break;
		int index = c->frames_total % c->nframes;
		draw(c, c->frames_total, index);
		c->newest = index;
		c->frames_total++;
		if (c->capture_mode == CAPTURE_SNAP && c->frames_total >= c->nframes) {
			c->capturing = 0;
			c->capture_end = 1;
		}
		pthread_cond_broadcast(&c->changed);
	}
	pthread_mutex_unlock(&c->lock);
	return NULL;
}

int dcam_capture(void *h) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	pthread_mutex_lock(&c->lock);
	if (c->capturing) {
		pthread_mutex_unlock(&c->lock);
		return fail(c, ERR_BUSY);
	}
	if (c->nframes == 0) {
		pthread_mutex_unlock(&c->lock);
		return fail(c, ERR_NOTREADY);
	}
	int joinable = c->thread_running;
	pthread_t old = c->thread;
	pthread_mutex_unlock(&c->lock);
	if (joinable)
		pthread_join(old, NULL);
	pthread_mutex_lock(&c->lock);
	c->frames_total = c->seen = c->capture_end = 0;
	c->newest = -1;
	c->capturing = 1;
	c->thread_running = 1;
	pthread_create(&c->thread, NULL, capture_thread, c);
	pthread_mutex_unlock(&c->lock);
	return 1;
}

/* Stops the capture and wakes whoever waits in dcam_wait */
int dcam_idle(void *h) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	pthread_mutex_lock(&c->lock);
	c->capturing = 0;
	c->idle_count++;
	int joinable = c->thread_running;
	c->thread_running = 0;
	pthread_t thread = c->thread;
	pthread_cond_broadcast(&c->changed);
	pthread_mutex_unlock(&c->lock);
	if (joinable)
		pthread_join(thread, NULL);
	return 1;
}

/* Waits for an event of the mask; a negative timeout (DCAMWAIT_TIMEOUT_INFINITE) waits forever */
int dcam_wait(void *h, int *event, int timeout, void **opened) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	int mask = *event, err = ERR_NONE;
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	if (timeout >= 0) {
		until.tv_sec += timeout / 1000;
		until.tv_nsec += (timeout % 1000) * 1000000L;
		if (until.tv_nsec >= 1000000000) {
			until.tv_sec++;
			until.tv_nsec -= 1000000000;
		}
	}
	pthread_mutex_lock(&c->lock);
	int idle = c->idle_count;
	for (;;) {
		if ((mask & EVENT_FRAMEEND) && c->frames_total > c->seen) {
			c->seen = c->frames_total;
			*event = EVENT_FRAMEEND;
			break;
		}
		if ((mask & EVENT_CAPTUREEND) && c->capture_end) {
			c->capture_end = 0;
			c->seen = c->frames_total;
			*event = EVENT_CAPTUREEND;
			break;
		}
		if (idle != c->idle_count) {
			err = ERR_ABORT;
			break;
		}
		if (!c->capturing) {
			err = ERR_NOTBUSY;
			break;
		}
		int r = timeout >= 0 ? pthread_cond_timedwait(&c->changed, &c->lock, &until)
				: pthread_cond_wait(&c->changed, &c->lock);
		if (r == ETIMEDOUT) {
			err = ERR_TIMEOUT;
			break;
		}
	}
	pthread_mutex_unlock(&c->lock);
	return err == ERR_NONE ? 1 : fail(c, err);
}

int dcam_getstatus(void *h, int *status) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	*status = c->capturing ? 1 : c->nframes > 0 ? 2 : 3;  /* BUSY, READY, STABLE */
	return 1;
}

int dcam_gettransferinfo(void *h, int *newest, int *count) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	pthread_mutex_lock(&c->lock);
	*newest = c->newest;
	*count = c->frames_total;
	pthread_mutex_unlock(&c->lock);
	return 1;
}

int dcam_freeframe(void *h) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	pthread_mutex_lock(&c->lock);
	if (c->capturing) {
		pthread_mutex_unlock(&c->lock);
		return fail(c, ERR_BUSY);
	}
	free_frames(c);
	pthread_mutex_unlock(&c->lock);
	return 1;
}

int dcam_attachbuffer(void *h, void **buffers, int bytes) {
	return fail(camera(h), ERR_NOTIMPLEMENT);
}

int dcam_releasebuffer(void *h) {
	return fail(camera(h), ERR_NOTIMPLEMENT);
}

static int frame_index(camera_t *c, int index) {
	if (index == -1)
		index = c->newest;
	return index >= 0 && index < c->nframes ? index : -1;
}

int dcam_lockdata(void *h, void **buffer, int *rowbytes, int index) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	pthread_mutex_lock(&c->lock);
	int i = frame_index(c, index);
	if (i < 0) {
		pthread_mutex_unlock(&c->lock);
		return fail(c, ERR_INVALIDPARAM);
	}
	*buffer = c->data[i];
	*rowbytes = width(c) * bytes_per_pixel(c);
	c->locked = 1;
	pthread_mutex_unlock(&c->lock);
	return 1;
}

/* The frame through the bits LUT: input range onto output range, either may run downwards */
int dcam_lockbits(void *h, void **buffer, int *rowbytes, int index) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	pthread_mutex_lock(&c->lock);
	int i = frame_index(c, index);
	if (i < 0) {
		pthread_mutex_unlock(&c->lock);
		return fail(c, ERR_INVALIDPARAM);
	}
	int n = width(c) * height(c);
	int in_span = c->lut_in_max - c->lut_in_min;
	int out_low = c->lut_out_min < c->lut_out_max ? c->lut_out_min : c->lut_out_max;
	int out_high = c->lut_out_min < c->lut_out_max ? c->lut_out_max : c->lut_out_min;
	for (int p = 0; p < n; p++) {
		int v = c->datatype == DATATYPE_UINT16 ? ((unsigned short *) c->data[i])[p] : c->data[i][p];
		int out = in_span == 0 ? c->lut_out_max
				: c->lut_out_min + (v - c->lut_in_min) * (c->lut_out_max - c->lut_out_min) / in_span;
		c->bits[i][p] = (unsigned char) (out < out_low ? out_low : out > out_high ? out_high : out);
	}
	*buffer = c->bits[i];
	*rowbytes = width(c);
	c->locked = 1;
	pthread_mutex_unlock(&c->lock);
	return 1;
}

/* Ends the lock of dcam_lockdata or dcam_lockbits and wakes whoever waits to free the frames */
int dcam_unlockdata(void *h) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	pthread_mutex_lock(&c->lock);
	c->locked = 0;
	pthread_cond_broadcast(&c->changed);
	pthread_mutex_unlock(&c->lock);
	return 1;
}

int dcam_unlockbits(void *h) {
	return dcam_unlockdata(h);
}

int dcam_setbitsinputlutrange(void *h, int inmin, int inmax) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	c->lut_in_min = inmin;
	c->lut_in_max = inmax;
	return 1;
}

int dcam_setbitsoutputlutrange(void *h, unsigned char outmin, unsigned char outmax) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	c->lut_out_min = outmin;
	c->lut_out_max = outmax;
	return 1;
}

#define IDMSG_SETPARAM 0x201
#define IDMSG_GETPARAM 0x202
#define IDMSG_SETGETPARAM 0x203
#define FEATURE_GAIN 2
#define FEATURE_SHUTTER 0x0E
#define FEATURE_LIGHTMODE 0x11

/* The parameter block: header {size, id, input flags, output flags} then its own fields */
int dcam_extended(void *h, int idmsg, void *param, int size) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	int *p = param;
	float *f = param;
	switch ((unsigned int) p[1]) {
	case 0xC00001E1: {                                 /* feature: id, flags, value */
		float *value = &f[6];
		float *field = p[4] == FEATURE_GAIN ? &c->gain : p[4] == FEATURE_SHUTTER ? &c->shutter
				: p[4] == FEATURE_LIGHTMODE ? &c->light_mode : NULL;
		if (!field)
			return fail(c, ERR_NOTIMPLEMENT);
		if (idmsg == IDMSG_SETPARAM || idmsg == IDMSG_SETGETPARAM) {
			if (*value != *value || *value < 0 || (p[4] == FEATURE_LIGHTMODE && *value > 1)
					|| (p[4] == FEATURE_GAIN && *value > 255))
				return fail(c, ERR_INVALIDVALUE);
			*field = *value;
		}
		*value = *field;
		return 1;
	}
	case 0x800001A1: {                                 /* feature inquiry */
		float min, max, step;
		const char *units;
		switch (p[4]) {
		case FEATURE_GAIN: min = 0; max = 255; step = 0; units = ""; break;
		case FEATURE_SHUTTER: min = 0.1f; max = 10000; step = 0.1f; units = "ms"; break;
		case FEATURE_LIGHTMODE: min = 0; max = 1; step = 1; units = ""; break;
		default: return fail(c, ERR_NOTIMPLEMENT);
		}
		p[5] = 0x2;                                    /* manual */
		f[6] = min;
		f[7] = max;
		f[8] = step;
		f[9] = min;
		memset(&p[10], 0, 16);
		strncpy((char *) &p[10], units, 15);
		return 1;
	}
	case 0x800001A2:                                   /* sub-array inquiry for hsize p[4] */
		p[5] = width(c);
		p[6] = height(c);
		p[7] = p[8] = p[9] = p[10] = 8 / c->binning > 0 ? 8 / c->binning : 1;
		return 1;
	case 0x800001A3:                                   /* frame readout time */
		*(double *) &p[4] = height(c) * 30e-6;
		return 1;
	case 0xC00001E4:                                   /* scan mode */
		if (idmsg == IDMSG_SETPARAM || idmsg == IDMSG_SETGETPARAM) {
			if (p[4] < 1 || p[4] > 2)
				return fail(c, ERR_INVALIDVALUE);
			c->scan_mode = p[4];
		}
		p[4] = c->scan_mode;
		return 1;
	case 0x800001A4:                                   /* scan mode inquiry: two modes */
		p[3] |= 1;
		p[4] = 2;
		return 1;
	default:
		return fail(c, ERR_NOTIMPLEMENT);
	}
}

/* Properties: exposure time, binning, image width and height, bits per channel */
static const int property_ids[] = {0x001F0110, 0x00401110, 0x00420210, 0x00420220, 0x00420180};
static const char *property_names[] = {"EXPOSURE TIME", "BINNING", "IMAGE WIDTH", "IMAGE HEIGHT",
	"BIT PER CHANNEL"};
#define PROPERTY_COUNT 5

static int property(int id) {
	for (int i = 0; i < PROPERTY_COUNT; i++)
		if (property_ids[i] == id)
			return i;
	return -1;
}

static double property_value(camera_t *c, int i) {
	switch (i) {
	case 0: return c->exposure;
	case 1: return c->binning;
	case 2: return width(c);
	case 3: return height(c);
	default: return c->datatype == DATATYPE_UINT16 ? 12 : 8;
	}
}

typedef struct {
	int size, id, option, reserved1, attribute, group, unit, attribute2;
	double min, max, step, def;
	int maxchannel, reserved3, maxview, numberofelement, arraybase, stepelement;
} propertyattr_t;

int dcam_getpropertyattr(void *h, propertyattr_t *attr) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	int i = property(attr->id);
	if (i < 0)
		return fail(c, ERR_INVALIDPROPERTYID);
	attr->attribute = 0x00010000 | (i < 2 ? 0x00020000 : 0) | 0x40000000 | 0x20000000;
	attr->min = i == 0 ? 1e-4 : 1;
	attr->max = i == 0 ? 10 : i == 1 ? 4 : i == 2 ? SENSOR_WIDTH : i == 3 ? SENSOR_HEIGHT : 12;
	attr->step = i == 0 ? 1e-4 : 1;
	attr->def = property_value(c, i);
	attr->maxchannel = attr->maxview = 1;
	return 1;
}

int dcam_getpropertyvalue(void *h, int id, double *value) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	int i = property(id);
	if (i < 0)
		return fail(c, ERR_INVALIDPROPERTYID);
	*value = property_value(c, i);
	return 1;
}

int dcam_setpropertyvalue(void *h, int id, double value) {
	int i = property(id);
	if (i == 0)
		return dcam_setexposuretime(h, value);
	if (i == 1)
		return dcam_setbinning(h, (int) value);
	return fail(camera(h), i < 0 ? ERR_INVALIDPROPERTYID : ERR_INVALIDVALUE);
}

int dcam_setgetpropertyvalue(void *h, int id, double *value, int mode) {
	return dcam_setpropertyvalue(h, id, *value) && dcam_getpropertyvalue(h, id, value);
}

int dcam_querypropertyvalue(void *h, int id, double *value, int flags) {
	return dcam_getpropertyvalue(h, id, value);
}

/* The next larger property id of all after *id; fails after the last */
int dcam_getnextpropertyid(void *h, int *id, int option) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	unsigned int next = 0;
	for (int i = 0; i < PROPERTY_COUNT; i++)
		if ((unsigned int) property_ids[i] > (unsigned int) *id && (next == 0 || (unsigned int) property_ids[i] < next))
			next = property_ids[i];
	*id = next;
	return next ? 1 : fail(c, ERR_INVALIDPROPERTYID);
}

int dcam_getpropertyname(void *h, int id, char *buf, int size) {
	camera_t *c = camera(h);
	if (!c)
		return fail(NULL, ERR_INVALIDPARAM);
	int i = property(id);
	if (i < 0)
		return fail(c, ERR_INVALIDPROPERTYID);
	strncpy(buf, property_names[i], size - 1);
	buf[size - 1] = 0;
	return 1;
}

int dcam_getpropertyvaluetext(void *h, void *param) {
	return fail(camera(h), ERR_NOTIMPLEMENT);
}
