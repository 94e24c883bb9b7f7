/*
 * Stand-in for the native "wakeword" library, a wake-word engine that listens to the microphone,
 * which can't be had here: it exports only the symbols that the Kotlin bindings call, with their
 * contract version and checksums. It hears nothing: a detector needs its model file to exist,
 * `start` and `record_speaker` each post one JSON message to the listener, and `stop` ends.
 * See the README.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    int32_t capacity;
    int32_t len;
    uint8_t *data;
} RustBuffer;

typedef struct {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

typedef int32_t (*ForeignCallback)(uint64_t handle, int32_t method, const uint8_t *args, int32_t args_len, RustBuffer *out);

enum { CALL_ERROR = 1 };
enum { LISTENER_FREE = 0, LISTENER_POST = 1 };
enum { ERROR_RUNNING = 1, ERROR_LOAD_MODEL = 2 };

static ForeignCallback listener_callback;

typedef struct {
    char *model;
    pthread_t worker;
    int running;
    uint64_t listener;
    char *message;
} Detector;

void android_initialize(void *env) {
    (void) env;
}

int32_t ffi_wakeword_uniffi_contract_version(void) { return 25; }
uint16_t uniffi_wakeword_checksum_method_detector_record_speaker(void) { return 57711; }
uint16_t uniffi_wakeword_checksum_method_detector_start(void) { return 3485; }
uint16_t uniffi_wakeword_checksum_method_detector_stop(void) { return 35567; }
uint16_t uniffi_wakeword_checksum_method_listener_post(void) { return 59387; }
uint16_t uniffi_wakeword_checksum_constructor_detector_new(void) { return 53081; }

void uniffi_wakeword_fn_init_callback_listener(ForeignCallback callback) {
    listener_callback = callback;
}

RustBuffer ffi_wakeword_rustbuffer_alloc(int32_t size, RustCallStatus *status) {
    (void) status;
    RustBuffer buffer = {size, size, calloc(size > 0 ? size : 1, 1)};
    return buffer;
}

void ffi_wakeword_rustbuffer_free(RustBuffer buffer, RustCallStatus *status) {
    (void) status;
    free(buffer.data);
}

/* Takes a string argument, which the callee owns. */
static char *take_string(RustBuffer buffer) {
    char *text = malloc(buffer.len + 1);
    memcpy(text, buffer.data, buffer.len);
    text[buffer.len] = 0;
    free(buffer.data);
    return text;
}

static void put_i32(uint8_t *at, int32_t value) {
    at[0] = value >> 24;
    at[1] = value >> 16;
    at[2] = value >> 8;
    at[3] = value;
}

/* A declared error: its variant, then its message as a length-prefixed string. */
static void set_error(RustCallStatus *status, int32_t variant, const char *message) {
    int32_t len = strlen(message);
    uint8_t *data = malloc(8 + len);
    put_i32(data, variant);
    put_i32(data + 4, len);
    memcpy(data + 8, message, len);
    status->code = CALL_ERROR;
    status->error_buf = (RustBuffer) {8 + len, 8 + len, data};
}

void *uniffi_wakeword_fn_constructor_detector_new(RustBuffer models, RustBuffer cfg, RustCallStatus *status) {
    char *model = take_string(models);
    free(take_string(cfg));
    struct stat info;
    if (stat(model, &info) != 0) {
        char message[4200];
        snprintf(message, sizeof message, "can not load model: %s", model);
        free(model);
        set_error(status, ERROR_LOAD_MODEL, message);
        return NULL;
    }
    Detector *detector = calloc(1, sizeof(Detector));
    detector->model = model;
    return detector;
}

void *uniffi_wakeword_fn_clone_detector(void *detector, RustCallStatus *status) {
    (void) status;
    return detector;
}

static void post(uint64_t listener, const char *message) {
    int32_t len = strlen(message);
    uint8_t *args = malloc(4 + len);
    put_i32(args, len);
    memcpy(args + 4, message, len);
    RustBuffer out = {0, 0, NULL};
    listener_callback(listener, LISTENER_POST, args, 4 + len, &out);
    free(args);
}

/* Listening: after a tenth of a second it posts its one message, and lets the listener go. */
static void *listen(void *argument) {
    Detector *detector = argument;
    usleep(100 * 1000);
    if (detector->running) {
        post(detector->listener, detector->message);
    }
    static const uint8_t no_arguments[1];
    RustBuffer out = {0, 0, NULL};
    listener_callback(detector->listener, LISTENER_FREE, no_arguments, 0, &out);
    return NULL;
}

static void stop(Detector *detector) {
    if (detector->message) {
        detector->running = 0;
        pthread_join(detector->worker, NULL);
        free(detector->message);
        detector->message = NULL;
    }
}

static void run(Detector *detector, void *listener, char *message) {
    stop(detector);
    detector->listener = (uint64_t) (uintptr_t) listener;
    detector->message = message;
    detector->running = 1;
    pthread_create(&detector->worker, NULL, listen, detector);
}

static int32_t get_i32(const uint8_t *at) {
    return (int32_t) ((uint32_t) at[0] << 24 | (uint32_t) at[1] << 16 | (uint32_t) at[2] << 8 | at[3]);
}

/* `model` is an optional string: a 0 byte, or a 1 byte and a length-prefixed string. */
void uniffi_wakeword_fn_method_detector_start(Detector *detector, RustBuffer model, void *listener, RustCallStatus *status) {
    (void) status;
    const char *name = detector->model;
    char *given = NULL;
    if (model.len > 0 && model.data[0]) {
        int32_t len = get_i32(model.data + 1);
        given = malloc(len + 1);
        memcpy(given, model.data + 5, len);
        given[len] = 0;
        name = given;
    }
    free(model.data);
    char *message = malloc(64 + strlen(name));
    sprintf(message, "{\"model\":\"%s\",\"score\":%.3f}", name, 0.0);
    free(given);
    run(detector, listener, message);
}

void uniffi_wakeword_fn_method_detector_record_speaker(Detector *detector, RustBuffer source, void *listener, RustCallStatus *status) {
    (void) status;
    char *speaker = take_string(source);
    char *message = malloc(64 + strlen(speaker));
    sprintf(message, "{\"type\":\"recorded\",\"speaker\":\"%s\"}", speaker);
    free(speaker);
    run(detector, listener, message);
}

void uniffi_wakeword_fn_method_detector_stop(Detector *detector, RustCallStatus *status) {
    (void) status;
    stop(detector);
}

void uniffi_wakeword_fn_free_detector(Detector *detector, RustCallStatus *status) {
    (void) status;
    stop(detector);
    free(detector->model);
    free(detector);
}
