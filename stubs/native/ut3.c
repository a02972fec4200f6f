/*
 * Stand-in for the game engine's native library (libut3): not the engine, only a plain model of
 * what GameActivity and GameControls poll and send, so that the Java side runs under the
 * Robolectric host. It keeps the engine's state (not started, loading, drawing, exit code), a
 * touch context, a vehicle profile, the weapon details, a movie flag, a rumble value and one text
 * slot, and appends a line for every call it receives to <dataPath>/ut3.log.
 *
 * Its little game: it starts in play with an intro movie running, unless PORT_SKIP_INTRO is 1 in
 * the environment the game hands it (read at the start, as the engine would; under the Robolectric
 * host that environment is the host's shadow, which native code reaches through
 * android.system.Os.getenv over JNI); Escape, the Pause button (128),
 * the pad's Start (on the next frame) and the settings open its menu, Escape there returns to play; Use (16) enters or leaves a
 * vehicle; the weapon buttons (32, 64) and the weapon bar change the slot; firing rumbles. Its
 * menu is split by where the pointer is: a row list at the top, a text field along the bottom
 * (the player's name on the left, the console on the right), taps on the left, a slider in the
 * middle and an option on the right. The name may not be empty. The console takes "exit" (a
 * clean exit, code 0) and "crash" (code 3, with a fault line in ut3-crash.txt).
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define MODE_NONE 1L
#define MODE_PLAY 2L
#define MODE_MENU 3L

static char data_path[4096];
static int started, polls, exit_code = INT_MIN;
static long generation, mode = MODE_NONE;
static int profile, current_slot = 1, movie, rumble, skip_intro;
static int held_buttons, held_pad;
static float pointer_x = 0.5f, pointer_y = 0.5f;
static int keyboard_wanted;
/* The pad's Start opens the menu on the engine's next frame, as the engine reads pads per frame. */
static int menu_next_frame;
static int configured_rate;
static long long drawing_since;
/* The text slot: open, the field (0 name, 1 console), its text, flags and token. */
static int text_open, text_field;
static long long text_token;
static char player_name[256] = "Player";

static long long now_us(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

static void say(const char *format, ...) {
    if (!data_path[0]) return;
    char path[4200];
    snprintf(path, sizeof path, "%s/ut3.log", data_path);
    FILE *log = fopen(path, "a");
    if (!log) return;
    va_list args;
    va_start(args, format);
    vfprintf(log, format, args);
    va_end(args);
    fputc('\n', log);
    fclose(log);
}

static void fault(const char *text) {
    char path[4200];
    snprintf(path, sizeof path, "%s/ut3-crash.txt", data_path);
    FILE *file = fopen(path, "w");
    if (file) {
        fputs(text, file);
        fclose(file);
    }
}

static jlong context(void) { return (jlong) (generation << 2 | mode); }

/* The environment's PORT_SKIP_INTRO is "1". */
static int skip_intro_set(JNIEnv *env) {
    jclass os = (*env)->FindClass(env, "android/system/Os");
    jmethodID getenv = (*env)->GetStaticMethodID(env, os, "getenv",
                                                 "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, os, getenv,
                                                   (*env)->NewStringUTF(env, "PORT_SKIP_INTRO"));
    if (!value) return 0;
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int set = strcmp(v, "1") == 0;
    (*env)->ReleaseStringUTFChars(env, value, v);
    return set;
}

static void enter(long next) {
    if (next == mode) return;
    mode = next;
    generation++;
    held_buttons = 0;
    say("context %ld", (long) context());
}

static int current(jlong value, long wanted) {
    return started && exit_code == INT_MIN && value == context() && (wanted == 0 || mode == wanted);
}

static void finish(int code, const char *why) {
    say("exit %d: %s", code, why);
    fault(code == 0 ? "Clean exit\n" : "Fatal error: the stand-in engine was told to crash\n");
    exit_code = code;
    enter(MODE_NONE);
}

static void command(const char *text) {
    say("console %s", text);
    if (strcmp(text, "exit") == 0 || strcmp(text, "quit") == 0) finish(0, "console");
    else if (strcmp(text, "crash") == 0) finish(3, "console");
}

/* The owned weapons are slots 1 to 3. */
static void step_weapon(int delta) {
    current_slot = (current_slot - 1 + delta + 3) % 3 + 1;
    say("weapon slot %d", current_slot);
}

static void play_buttons(int buttons) {
    int pressed = buttons & ~held_buttons;
    held_buttons = buttons;
    if (pressed & 128) enter(MODE_MENU);
    if (pressed & 16) {
        profile = profile ? 0 : 1;
        say("vehicle profile %d", profile);
    }
    if (pressed & 64) step_weapon(1);
    if (pressed & 32) step_weapon(-1);
    rumble = (buttons & 1) ? 0x4000C000 : 0;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_org_ut3_port_GameActivity_##name

NATIVE(void, nativeSurface)(JNIEnv *env, jclass c, jobject surface) {
    say("surface %s", surface ? "set" : "gone");
}

NATIVE(jint, nativeConfigure)(JNIEnv *env, jclass c, jint rate, jint query, jint precache, jboolean benchmark) {
    configured_rate = rate;
    say("configure rate=%d query=%d precache=%d benchmark=%d", rate, query, precache, benchmark);
    return 0;
}

NATIVE(jint, nativePostfx)(JNIEnv *env, jclass c, jboolean scaling, jboolean smoothing) {
    say("postfx scaling=%d smoothing=%d", scaling, smoothing);
    return 0;
}

NATIVE(jint, nativeStart)(JNIEnv *env, jclass c, jstring path, jstring renderer, jboolean seed,
                          jint width, jint height, jint execution) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(data_path, sizeof data_path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    /* Each start is a new session, as a new game process would be. */
    polls = profile = movie = rumble = held_buttons = held_pad = keyboard_wanted = text_open = menu_next_frame = 0;
    exit_code = INT_MIN;
    current_slot = 1;
    drawing_since = 0;
    mode = MODE_NONE;
    snprintf(player_name, sizeof player_name, "Player");
    skip_intro = skip_intro_set(env);
    const char *r = (*env)->GetStringUTFChars(env, renderer, NULL);
    started = 1;
    say("start %s renderer=%s size=%dx%d rate=%d seed=%d execution=%d", data_path, r, width, height,
        configured_rate, seed, execution);
    (*env)->ReleaseStringUTFChars(env, renderer, r);
    fault("");
    return 0;
}

/* Loading on the first poll after the start, drawing from the second. */
NATIVE(jint, nativeStatus)(JNIEnv *env, jclass c) {
    if (exit_code != INT_MIN) return exit_code;
    if (!started || polls++ == 0) return INT_MIN;
    if (!drawing_since) {
        drawing_since = now_us();
        movie = !skip_intro;
        enter(MODE_PLAY);
        say("drawing");
        say(movie ? "intro movie playing" : "intro skipped (PORT_SKIP_INTRO=1)");
    }
    if (menu_next_frame && mode == MODE_PLAY) enter(MODE_MENU);
    menu_next_frame = 0;
    return INT_MAX;
}

NATIVE(jlong, nativeFrameTimes)(JNIEnv *env, jclass c, jintArray times) {
    jsize count = (*env)->GetArrayLength(env, times);
    jint interval = drawing_since ? 16667 : 0;
    for (jsize i = 0; i < count; i++) (*env)->SetIntArrayRegion(env, times, i, 1, &interval);
    return drawing_since ? (now_us() - drawing_since) / 16667 + 1 : 0;
}

NATIVE(void, nativeKey)(JNIEnv *env, jclass c, jint code, jboolean pressed) {
    say("key %d %s", code, pressed ? "down" : "up");
    if (code == 27 && pressed && started && exit_code == INT_MIN)
        enter(mode == MODE_MENU ? MODE_PLAY : MODE_MENU);
}

NATIVE(void, nativeControlsVisible)(JNIEnv *env, jclass c, jboolean visible) {
    say("controls %s", visible ? "shown" : "hidden");
}

/* The callers send x, y, dx, dy, the held buttons and the context. */
NATIVE(jboolean, nativeTouch)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat dx, jfloat dy,
                              jint buttons, jlong ctx) {
    if (!current(ctx, 0) || mode == MODE_NONE) return JNI_FALSE;
    say("touch %.3f %.3f %.3f %.3f buttons=%d", x, y, dx, dy, buttons);
    if (mode == MODE_PLAY) {
        play_buttons(buttons);
    } else {
        // A tap released on the text field asks for the keyboard.
        if (!buttons && held_buttons && pointer_y >= 0.8f) keyboard_wanted = 1;
        held_buttons = buttons;
    }
    return JNI_TRUE;
}

NATIVE(jlong, nativeTouchContext)(JNIEnv *env, jclass c) { return context(); }

/* Low word: weapons owned (slots 1 to 3), the slot in bits 10 to 13, the bar, the map; high
 * word: the vehicle's flags (two seats). */
NATIVE(jlong, nativeTouchDetails)(JNIEnv *env, jclass c) {
    if (!started || mode != MODE_PLAY) return 0;
    jlong low = 0xE | (current_slot << 10) | (profile ? 0 : 0x4000) | 0x8000;
    jlong high = profile ? 128 | 0x300 : 0;
    return high << 32 | low;
}

/* Request 1 previews a slot, 2 commits it, 3 ends without a change. */
NATIVE(jboolean, nativeTouchWeapon)(JNIEnv *env, jclass c, jint request, jint slot, jlong ctx) {
    if (!current(ctx, MODE_PLAY)) return JNI_FALSE;
    say("weapon request %d slot %d", request, slot);
    if (request == 2) current_slot = slot;
    return JNI_TRUE;
}

NATIVE(jint, nativeTouchVehicle)(JNIEnv *env, jclass c) {
    return started && exit_code == INT_MIN && drawing_since ? profile : -1;
}

NATIVE(jboolean, nativeTouchStick)(JNIEnv *env, jclass c, jfloat x, jfloat y, jlong ctx) {
    if (!current(ctx, MODE_PLAY)) return JNI_FALSE;
    say("stick %.3f %.3f", x, y);
    return JNI_TRUE;
}

NATIVE(void, nativeTouchReset)(JNIEnv *env, jclass c) {
    held_buttons = 0;
    rumble = 0;
    say("touch reset");
}

NATIVE(jboolean, nativePointer)(JNIEnv *env, jclass c, jfloat x, jfloat y, jboolean down) {
    if (!started || mode != MODE_MENU) return JNI_FALSE;
    pointer_x = x;
    pointer_y = y;
    say("pointer %.3f %.3f%s", x, y, down ? " down" : "");
    return JNI_TRUE;
}

NATIVE(jboolean, nativeUiBegin)(JNIEnv *env, jclass c, jlong ctx) {
    if (!current(ctx, MODE_MENU)) return JNI_FALSE;
    keyboard_wanted = 0;
    say("ui begin %.3f %.3f", pointer_x, pointer_y);
    return JNI_TRUE;
}

/* The control under the pointer, as UiTouchInput's flags; -2 once a text field asks for the
 * keyboard. */
NATIVE(jint, nativeUiControl)(JNIEnv *env, jclass c, jlong ctx) {
    if (!current(ctx, MODE_MENU)) return -1;
    if (keyboard_wanted) {
        keyboard_wanted = 0;
        say("ui keyboard");
        return -2;
    }
    if (pointer_y >= 0.8f) return 16 | 1;
    if (pointer_y < 0.2f) return 2 | 1;
    if (pointer_x < 0.33f) return 1;
    if (pointer_x < 0.66f) return 4 | 1;
    return 8;
}

NATIVE(jboolean, nativeUiScroll)(JNIEnv *env, jclass c, jint direction, jlong ctx) {
    if (!current(ctx, MODE_MENU)) return JNI_FALSE;
    say("ui scroll %d", direction);
    return JNI_TRUE;
}

/* A field with the local bit (the console) is written through here. */
NATIVE(jboolean, nativeText)(JNIEnv *env, jclass c, jstring value, jlong ctx) {
    if (!current(ctx, MODE_MENU) || !text_open) return JNI_FALSE;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    say("text %s", text);
    if (text_field == 1) command(text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return JNI_TRUE;
}

/* Request 1 opens the field under the pointer, 2 commits its text with the token, 3 cancels. */
NATIVE(jboolean, nativeTextDialogRequest)(JNIEnv *env, jclass c, jint kind, jstring prompt,
                                          jlong ctx, jlong token) {
    if (!current(ctx, MODE_MENU)) return JNI_FALSE;
    if (kind == 1) {
        text_open = 1;
        text_field = pointer_x >= 0.5f;
        text_token++;
        say("text open %s", text_field ? "console" : "name");
        return JNI_TRUE;
    }
    if (!text_open) return JNI_FALSE;
    if (kind == 2) {
        if (token != text_token || !prompt) return JNI_FALSE;
        const char *text = (*env)->GetStringUTFChars(env, prompt, NULL);
        /* A player needs a name: an empty one is refused and the field stays open. */
        if (!text[0]) {
            say("text refused");
            (*env)->ReleaseStringUTFChars(env, prompt, text);
            return JNI_FALSE;
        }
        snprintf(player_name, sizeof player_name, "%s", text);
        say("text commit %s", text);
        (*env)->ReleaseStringUTFChars(env, prompt, text);
    } else {
        say("text cancel");
    }
    text_open = 0;
    return JNI_TRUE;
}

/* The open field as GameControls reads it: its text, its flags with the length limit above the
 * low byte, and the token. */
NATIVE(jobjectArray, nativeTextDialogState)(JNIEnv *env, jclass c, jlong ctx) {
    if (!current(ctx, MODE_MENU) || !text_open) return NULL;
    char flags[32], token[32];
    snprintf(flags, sizeof flags, "%d", text_field ? (255 << 8) | 4 | 2 : 16 << 8);
    snprintf(token, sizeof token, "%lld", text_token);
    jobjectArray state = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, state, 0, (*env)->NewStringUTF(env, text_field ? "" : player_name));
    (*env)->SetObjectArrayElement(env, state, 1, (*env)->NewStringUTF(env, flags));
    (*env)->SetObjectArrayElement(env, state, 2, (*env)->NewStringUTF(env, token));
    return state;
}

NATIVE(void, nativeButton)(JNIEnv *env, jclass c, jboolean pressed) {
    say("button %s", pressed ? "down" : "up");
}

NATIVE(jboolean, nativeMoviePlaying)(JNIEnv *env, jclass c) { return movie ? JNI_TRUE : JNI_FALSE; }

NATIVE(void, nativeSkipMovie)(JNIEnv *env, jclass c) {
    movie = 0;
    say("movie skipped");
}

/* The callers send: present, buttons, left trigger, right trigger, left x, left y, right x,
 * right y. Start opens the menu in play; the right trigger fires and rumbles. */
NATIVE(jboolean, nativeGamepad)(JNIEnv *env, jclass c, jboolean present, jint buttons, jint left,
                                jint right, jint lx, jint ly, jint rx, jint ry) {
    if (!started) return JNI_FALSE;
    say("gamepad present=%d buttons=%d triggers=%d,%d left=%d,%d right=%d,%d", present, buttons,
        left, right, lx, ly, rx, ry);
    if ((buttons & ~held_pad & 16) && mode == MODE_PLAY) menu_next_frame = 1;
    held_pad = buttons;
    rumble = present && mode == MODE_PLAY && right > 128 ? 0x8000FFFF : 0;
    return JNI_TRUE;
}

NATIVE(jint, nativeRumble)(JNIEnv *env, jclass c) { return rumble; }

NATIVE(void, nativePower)(JNIEnv *env, jclass c, jint plugged, jint present, jint level, jint scale, jint status) {
    say("power plugged=%d present=%d level=%d/%d status=%d", plugged, present, level, scale, status);
}

NATIVE(void, nativeSettings)(JNIEnv *env, jclass c) {
    say("settings");
    if (started && exit_code == INT_MIN) enter(MODE_MENU);
}

NATIVE(void, nativePause)(JNIEnv *env, jclass c, jboolean paused) {
    say("pause %d", paused);
}

NATIVE(jstring, nativeGpuStrings)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "Stand-in GPU\nStand-in GLES 3.2 driver");
}
