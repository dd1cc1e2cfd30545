/*
 * Stand-in for libtelbevo, the native XMDF book engine that the jp.co.welrirel.android.xmdf
 * classes (XmdfViewer, BookView, SearchListView, XmdfApp, the *ControllerImpl classes,
 * XmdfTimer, XmdfImageDecoder) and app.shelf.CommonEnvironment load. It implements the native
 * methods those classes declare with plain values: one book at a time, read from a small text
 * file, is opened and has pages that turn. It renders nothing.
 *
 * Book file read by this stand-in: text lines "key=value".
 *   page=<text of one page>   one line per page (at least one page is assumed)
 *   password=<password>       the book is password protected (protect type 2); a wrong password
 *                             opens nothing, and the font info asked next (RefusedFontInfo in
 *                             stubs/) throws the SecurityException that the viewer's bookOpen answers
 *   comic=1                   the book is a comic (flow type comic, comic only)
 *   index=<title>             one line per table-of-contents entry, pointing at the next page line
 *   link=<uri>                a link on the page before it (tel:, mailto: or a web address),
 *                             run by the enter key or a tap on the page
 *   sound=<file>              a sound played once when the page before it is shown
 *   movie=<file>              a movie played when the page before it is shown
 *   vibration=<ms>            a vibration requested when the page before it is shown
 *   backlight=<light>,<dark>,<cycles>  a backlight blink requested when the page before it is shown
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>

#define MAX_PAGES 256
#define MAX_INDEX 64
#define MAX_MARKS 64
#define PAGE_LEN 1024

typedef struct {
    int loaded;
    int opened;
    int comic;
    int pages;
    int page;
    int status;
    int paused;
    char password[128];
    int has_password;
    char text[MAX_PAGES][PAGE_LEN];
    char link[MAX_PAGES][256];
    char sound[MAX_PAGES][256];
    char movie[MAX_PAGES][256];
    int vibration[MAX_PAGES];
    int backlight[MAX_PAGES][3];
    int index_count;
    int index_page[MAX_INDEX];
    char index_title[MAX_INDEX][128];
    int history[MAX_PAGES];
    int history_len;
    int history_pos;
    int mark_color;
    int sound_info;
    int sound_mute;
    int pen_key;
    int page_view_level;
    int select_mode;
    int focused;
    int marks;
    long mark_index[MAX_MARKS], mark_start[MAX_MARKS], mark_end[MAX_MARKS];
    int mark_colors[MAX_MARKS];
    int search_from;
} Book;

static Book book;
static int media_busy;         /* set while the shown page's media requests run */
static int refused;            /* the last open was refused for a wrong password */
static jobject font_info;      /* global ref to the FontInfo last set */
static jobject image_update;   /* global ref to the ImageUpdateListener */
static jobject key_control;    /* global ref to the KeyControlListener */
static jobject vibration;      /* global refs to the VibrationRequestListener, */
static jobject back_light;     /* the BackLightRequestListener */
static jobject media;          /* and the MediaControlCommandListener */

#define XMDF "jp/co/welrirel/android/xmdf/"

static const char *str_of(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s && c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static int read_book(const char *path, Book *b) {
    FILE *f = fopen(path, "r");
    char line[PAGE_LEN + 64];
    if (!f) return 0;
    memset(b, 0, sizeof(*b));
    while (fgets(line, sizeof line, f)) {
        size_t n = strlen(line);
        while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r')) line[--n] = 0;
        if (!strncmp(line, "page=", 5) && b->pages < MAX_PAGES) {
            strncpy(b->text[b->pages++], line + 5, PAGE_LEN - 1);
        } else if (!strncmp(line, "password=", 9)) {
            strncpy(b->password, line + 9, sizeof b->password - 1);
            b->has_password = 1;
        } else if (!strncmp(line, "link=", 5) && b->pages > 0) {
            strncpy(b->link[b->pages - 1], line + 5, sizeof b->link[0] - 1);
        } else if (!strncmp(line, "sound=", 6) && b->pages > 0) {
            strncpy(b->sound[b->pages - 1], line + 6, sizeof b->sound[0] - 1);
        } else if (!strncmp(line, "movie=", 6) && b->pages > 0) {
            strncpy(b->movie[b->pages - 1], line + 6, sizeof b->movie[0] - 1);
        } else if (!strncmp(line, "vibration=", 10) && b->pages > 0) {
            b->vibration[b->pages - 1] = atoi(line + 10);
        } else if (!strncmp(line, "backlight=", 10) && b->pages > 0) {
            int *l = b->backlight[b->pages - 1];
            sscanf(line + 10, "%d,%d,%d", &l[0], &l[1], &l[2]);
        } else if (!strncmp(line, "comic=", 6)) {
            b->comic = atoi(line + 6);
        } else if (!strncmp(line, "index=", 6) && b->index_count < MAX_INDEX) {
            strncpy(b->index_title[b->index_count], line + 6, sizeof b->index_title[0] - 1);
            b->index_page[b->index_count++] = b->pages;
        }
    }
    fclose(f);
    if (b->pages == 0) b->pages = 1;
    b->loaded = 1;
    return 1;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID ctor;
    jobject o;
    va_list ap;
    if (!c) return NULL;
    ctor = (*env)->GetMethodID(env, c, "<init>", sig);
    if (!ctor) return NULL;
    va_start(ap, sig);
    o = (*env)->NewObjectV(env, c, ctor, ap);
    va_end(ap);
    return o;
}

static void call_void(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    jclass c;
    jmethodID m;
    va_list ap;
    if (!o) return;
    c = (*env)->GetObjectClass(env, o);
    m = (*env)->GetMethodID(env, c, name, sig);
    if (!m) { (*env)->ExceptionClear(env); return; }
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, o, m, ap);
    va_end(ap);
}

static jlong get_long(JNIEnv *env, jobject o, const char *getter) {
    jclass c;
    jmethodID m;
    if (!o) return 0;
    c = (*env)->GetObjectClass(env, o);
    m = (*env)->GetMethodID(env, c, getter, "()J");
    if (!m) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->CallLongMethod(env, o, m);
}

static jobject bookmark_at(JNIEnv *env, int page) {
    jobject bm = new_object(env, XMDF "BookMark", "()V");
    if (!bm) return NULL;
    call_void(env, bm, "setFlowID", "(J)V", (jlong) 1);
    call_void(env, bm, "setFlowIndex", "(J)V", (jlong) page);
    call_void(env, bm, "setOffset", "(J)V", (jlong) page * PAGE_LEN);
    return bm;
}

static int page_of_bookmark(JNIEnv *env, jobject bm) {
    jlong index;
    if (!bm) return 0;
    index = get_long(env, bm, "getFlowIndex");
    if (index == 0) index = get_long(env, bm, "getOffset") / PAGE_LEN;
    if (index < 0) index = 0;
    if (index >= book.pages) index = book.pages - 1;
    return (int) index;
}

/* one render: the engine tells the app's ImageUpdateListener that an update starts and ends */
static void render(JNIEnv *env) {
    jclass c;
    jmethodID m;
    if (!image_update || !book.opened) return;
    c = (*env)->GetObjectClass(env, image_update);
    m = (*env)->GetMethodID(env, c, "start", "()I");
    if (m) (*env)->CallIntMethod(env, image_update, m);
    if ((*env)->ExceptionCheck(env)) return;
    m = (*env)->GetMethodID(env, c, "completed", "()I");
    if (m) (*env)->CallIntMethod(env, image_update, m);
}

static jint call_int(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    jclass c;
    jmethodID m;
    jint r;
    va_list ap;
    if (!o) return 0;
    c = (*env)->GetObjectClass(env, o);
    m = (*env)->GetMethodID(env, c, name, sig);
    if (!m) { (*env)->ExceptionClear(env); return 0; }
    va_start(ap, sig);
    r = (*env)->CallIntMethodV(env, o, m, ap);
    va_end(ap);
    return r;
}

/* the shown page's sound, movie, vibration and backlight requests go to the app's listeners */
static void page_requests(JNIEnv *env) {
    int p = book.page;
    media_busy = 1;
    if (book.sound[p][0] && media)
        call_int(env, media, "playSound", "(Ljava/lang/String;JIL" XMDF "SoundControlCommandInfo;)I",
                (*env)->NewStringUTF(env, book.sound[p]), (jlong) 0, (jint) 0, new_object(env, XMDF "SoundControlCommandInfo", "()V"));
    if (!(*env)->ExceptionCheck(env) && book.movie[p][0] && media)
        call_int(env, media, "playMovie", "(Ljava/lang/String;JIL" XMDF "MovieControlCommandInfo;)I",
                (*env)->NewStringUTF(env, book.movie[p]), (jlong) 0, (jint) 0, new_object(env, XMDF "MovieControlCommandInfo", "()V"));
    if (!(*env)->ExceptionCheck(env) && book.vibration[p] > 0 && vibration)
        call_int(env, vibration, "start", "(I)I", (jint) book.vibration[p]);
    if (!(*env)->ExceptionCheck(env) && book.backlight[p][2] > 0 && back_light)
        call_int(env, back_light, "start", "(IIIL" XMDF "BackLightRequestInfo;)I", (jint) book.backlight[p][0],
                (jint) book.backlight[p][1], (jint) book.backlight[p][2], new_object(env, XMDF "BackLightRequestInfo", "()V"));
    media_busy = 0;
}

static void remember(void) {
    if (book.history_len < MAX_PAGES) {
        book.history_len = book.history_pos + 1;
        book.history[book.history_len - 1] = book.page;
        book.history_pos = book.history_len - 1;
    }
}

static jboolean go_to(JNIEnv *env, int page) {
    if (!book.opened) return JNI_FALSE;
    if (page < 0 || page >= book.pages) return JNI_FALSE;
    book.page = page;
    remember();
    render(env);
    if (!(*env)->ExceptionCheck(env)) page_requests(env);
    return JNI_TRUE;
}

/* ---- XmdfApp ---- */
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfApp_JNI_1InitializeAll(JNIEnv *env, jclass c, jint reserved) {
    memset(&book, 0, sizeof book);
    book.mark_color = 0x61d6ff;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfApp_JNI_1finalizeAll(JNIEnv *env, jclass c) {
    book.opened = 0;
}

/* ---- XmdfViewer ---- */
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1checkTurnBackward(JNIEnv *env, jobject o) {
    return book.opened && book.page > 0;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1checkTurnForward(JNIEnv *env, jobject o) {
    return book.opened && book.page < book.pages - 1;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1drawControl(JNIEnv *env, jobject o, jchar spec) {
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getActiveContentsInfo(JNIEnv *env, jobject o) {
    if (!book.opened) return 0;
    return book.comic ? (4 | 8) : 1; /* DISPLAY_FLOW_COMIC|DISPLAY_BOOK_COMIC_ONLY, or DISPLAY_FLOW_BODY */
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getActiveStatus(JNIEnv *env, jobject o) {
    return media_busy; /* ACTIVE_STATUS_MEDIA_BUSY only while a page's media requests run */
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getFlowDefaultAttribute(JNIEnv *env, jobject o) {
    return new_object(env, XMDF "FlowDefaultAttribute", "(IIIIIILjava/lang/String;IIIZBBBZBBBI)V",
            0, 0, 0, 0, 0, 0, (*env)->NewStringUTF(env, ""), 0, 0, 0, JNI_FALSE,
            (jbyte) 1, (jbyte) 1, (jbyte) 0, JNI_FALSE, (jbyte) 1, (jbyte) 0, (jbyte) 0, 100);
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getFontInfo(JNIEnv *env, jobject o) {
    if (refused) {
        refused = 0;
        return new_object(env, XMDF "RefusedFontInfo", "()V");
    }
    if (font_info) return (*env)->NewLocalRef(env, font_info);
    return new_object(env, XMDF "FontInfo", "()V");
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getScrollBarInfo(JNIEnv *env, jobject o) {
    return new_object(env, XMDF "ScrollBarInfo", "()V");
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getSimpleBookInfo(JNIEnv *env, jobject o, jstring path) {
    Book b;
    const char *p = str_of(env, path);
    int ok = p && read_book(p, &b);
    release(env, path, p);
    if (!ok) return NULL;
    return new_object(env, XMDF "SimpleBookInfo", "(ISS)V", b.has_password ? 2 : 0, (jshort) 0, (jshort) 0);
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getStatus(JNIEnv *env, jobject o) {
    return book.opened ? book.status : 0;
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getWindowRect(JNIEnv *env, jobject o) {
    return new_object(env, "android/graphics/Rect", "()V");
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1interrupt(JNIEnv *env, jobject o) {
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1pause(JNIEnv *env, jobject o) {
    book.paused = 1;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1pauseCheck(JNIEnv *env, jobject o) {
    return book.paused;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1redraw(JNIEnv *env, jobject o) {
    render(env);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1resume(JNIEnv *env, jobject o) {
    book.paused = 0;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setActiveObject(JNIEnv *env, jclass c,
        jobject draw, jobject decoder, jobject timer, jobject imageUpdate, jobject vibrationListener, jobject mediaUpdate,
        jobject keyControl, jobject indicator, jobject closeEvent, jobject backLight, jobject mediaListener,
        jobject scroll, jstring path) {
    if (image_update) (*env)->DeleteGlobalRef(env, image_update);
    image_update = imageUpdate ? (*env)->NewGlobalRef(env, imageUpdate) : NULL;
    if (key_control) (*env)->DeleteGlobalRef(env, key_control);
    key_control = keyControl ? (*env)->NewGlobalRef(env, keyControl) : NULL;
    if (vibration) (*env)->DeleteGlobalRef(env, vibration);
    vibration = vibrationListener ? (*env)->NewGlobalRef(env, vibrationListener) : NULL;
    if (back_light) (*env)->DeleteGlobalRef(env, back_light);
    back_light = backLight ? (*env)->NewGlobalRef(env, backLight) : NULL;
    if (media) (*env)->DeleteGlobalRef(env, media);
    media = mediaListener ? (*env)->NewGlobalRef(env, mediaListener) : NULL;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setFontInfo(JNIEnv *env, jobject o, jobject fi) {
    if (font_info) (*env)->DeleteGlobalRef(env, font_info);
    font_info = fi ? (*env)->NewGlobalRef(env, fi) : NULL;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setWindowRect(JNIEnv *env, jobject o, jobject rect) {
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1stopDecodeImage(JNIEnv *env, jobject o) {
}

/* ---- BookView ---- */
JNIEXPORT jlong JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1initialize(JNIEnv *env, jobject o) {
    return 1;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1open(JNIEnv *env, jobject o, jstring bookPath,
        jstring password, jobject bookMark, jobject fontInfo, jobject canvas, jobject rect, jint left, jint top) {
    Book b;
    const char *p = str_of(env, bookPath);
    const char *pw;
    int ok = p && read_book(p, &b);
    release(env, bookPath, p);
    if (!ok) {
        throw_new(env, "java/lang/IllegalStateException", "book file cannot be read");
        return;
    }
    if (b.has_password) {
        int match;
        pw = str_of(env, password);
        match = pw && !strcmp(pw, b.password);
        release(env, password, pw);
        if (!match) {
            book.opened = 0;
            book.status = 0;
            refused = 1;
            return;
        }
    }
    b.mark_color = book.mark_color ? book.mark_color : 0x61d6ff;
    book = b;
    book.opened = 1;
    book.status = 1; /* STATUS_OPENED */
    Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setFontInfo(env, o, fontInfo);
    book.page = page_of_bookmark(env, bookMark);
    book.history_pos = -1;
    remember();
    render(env);
    if (!(*env)->ExceptionCheck(env)) page_requests(env);
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1close(JNIEnv *env, jobject o) {
    jobject bm = bookmark_at(env, book.page);
    book.opened = 0;
    book.status = 0;
    return bm;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1finalize(JNIEnv *env, jobject o) {
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getBookMark(JNIEnv *env, jobject o) {
    return bookmark_at(env, book.page);
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getBookConfig(JNIEnv *env, jobject o) {
    jobject conf = new_object(env, XMDF "BookConfig", "()V");
    jclass c;
    if (!conf) return NULL;
    c = (*env)->GetObjectClass(env, conf);
    (*env)->SetBooleanField(env, conf, (*env)->GetFieldID(env, c, "directionAvailable", "Z"), !book.comic);
    (*env)->SetBooleanField(env, conf, (*env)->GetFieldID(env, c, "fontSizeAvailable", "Z"), !book.comic);
    (*env)->SetBooleanField(env, conf, (*env)->GetFieldID(env, c, "topOfBookAvailable", "Z"), JNI_TRUE);
    (*env)->SetBooleanField(env, conf, (*env)->GetFieldID(env, c, "endOfBookAvailable", "Z"), JNI_TRUE);
    (*env)->SetBooleanField(env, conf, (*env)->GetFieldID(env, c, "historyBackwardAvailable", "Z"), book.history_pos > 0);
    (*env)->SetBooleanField(env, conf, (*env)->GetFieldID(env, c, "indexAvailable", "Z"), book.index_count > 0);
    return conf;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1drawCacheOutput(JNIEnv *env, jobject o, jobject canvas,
        jint l, jint t, jint r, jint b, jint mode) {
}
/* cells: the pages (comics) or the table-of-contents entries */
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getAllCellCount(JNIEnv *env, jobject o) {
    return book.opened ? book.pages : -1;
}
JNIEXPORT jobjectArray JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getPageBookmark(JNIEnv *env, jobject o) {
    jclass c = (*env)->FindClass(env, XMDF "BookMark");
    jobjectArray a = (*env)->NewObjectArray(env, 2, c, NULL);
    (*env)->SetObjectArrayElement(env, a, 0, bookmark_at(env, book.page));
    (*env)->SetObjectArrayElement(env, a, 1, bookmark_at(env, book.page));
    return a;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1openTableOfContents(JNIEnv *env, jobject o, jobject rect) {
    if (book.opened) book.status = 3; /* STATUS_INDEX */
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1openBookInfo(JNIEnv *env, jobject o, jobject rect) {
    if (book.opened) book.status = 4; /* STATUS_BOOKINFO */
}
/* reading rate in percent: first page 0, last page 100 */
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCurrentRate(JNIEnv *env, jobject o) {
    if (!book.opened) return -1;
    return book.pages > 1 ? book.page * 100 / (book.pages - 1) : 100;
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCurrentCellNumber(JNIEnv *env, jobject o) {
    return book.opened ? book.page + 1 : -1;
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getDrawableDotsInfo(JNIEnv *env, jobject o, jint x, jint y,
        jintArray buffer, jbooleanArray touchImage) {
    return 0;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1jumpDots(JNIEnv *env, jobject o, jint dots) {
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getFileData(JNIEnv *env, jobject o, jstring name, jint index) {
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getZoomRate(JNIEnv *env, jobject o) {
    return new_object(env, XMDF "Fraction", "(II)V", 1, 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1setZoomRate(JNIEnv *env, jobject o, jint m, jint s, jobject p) {
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getImage(JNIEnv *env, jobject o, jint id, jint idx) {
    return NULL;
}
JNIEXPORT jlong JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getIndexNum(JNIEnv *env, jobject o) {
    return book.opened ? book.index_count : 0;
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getIndexInfo(JNIEnv *env, jobject o, jlong index) {
    jobject bm;
    /* index entries are numbered from 1 */
    if (index < 1 || index > book.index_count) return NULL;
    bm = bookmark_at(env, book.index_page[index - 1]);
    if (bm) call_void(env, bm, "setSioriString", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, book.index_title[index - 1]));
    return bm;
}
/* text search: the next (or previous) page whose text holds the keyword */
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1searchBodyNextPrev(JNIEnv *env, jobject o, jstring keyword,
        jboolean isNext, jint isNormal) {
    const char *k = str_of(env, keyword);
    int i, found = -1;
    if (k && *k && book.opened) {
        if (isNext) {
            for (i = book.page + 1; i < book.pages && found < 0; i++) if (strstr(book.text[i], k)) found = i;
        } else {
            for (i = book.page - 1; i >= 0 && found < 0; i--) if (strstr(book.text[i], k)) found = i;
        }
    }
    release(env, keyword, k);
    if (found < 0) return JNI_FALSE;
    return go_to(env, found);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1startSearchBody(JNIEnv *env, jobject o) {
    if (book.opened) book.status = 11; /* STATUS_SEARCH_BODY */
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1searchIndex(JNIEnv *env, jobject o, jstring keyword, jint kind) {
    const char *k = str_of(env, keyword);
    int i, found = -1;
    for (i = 0; k && *k && i < book.pages && found < 0; i++) if (strstr(book.text[i], k)) found = i;
    release(env, keyword, k);
    return found >= 0 ? go_to(env, found) : JNI_FALSE;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1startSelectMode(JNIEnv *env, jobject o, jint mode, jint kind) {
    book.select_mode = mode;
    if (book.opened) book.status = mode != 0 ? 6 : 1; /* STATUS_CHAR_SELECT or back to STATUS_OPENED */
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCharSleMode(JNIEnv *env, jobject o) {
    return book.select_mode;
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getFocusedEventKind(JNIEnv *env, jobject o) {
    return 0;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1moveNextWord(JNIEnv *env, jobject o) {
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1setSearchListRect(JNIEnv *env, jobject o, jint n) {
}

/* vertical text (FontInfo direction true) turns pages leftwards */
static int vertical(JNIEnv *env) {
    jclass c;
    jmethodID m;
    if (!font_info) return 1;
    c = (*env)->GetObjectClass(env, font_info);
    m = (*env)->GetMethodID(env, c, "getDirection", "()Z");
    if (!m) { (*env)->ExceptionClear(env); return 1; }
    return (*env)->CallBooleanMethod(env, font_info, m);
}

/* ---- KeyControllerImpl: down and page-down turn forward, up and page-up back; left turns forward in vertical text and back in horizontal text, right the other way ---- */
#define KEY(name, delta) \
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1##name(JNIEnv *env, jobject o, jboolean a, jboolean b, jint n) { \
    return go_to(env, book.page + (delta)); }
#define KEY2(name, delta) \
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1##name(JNIEnv *env, jobject o, jboolean a, jboolean b) { \
    return go_to(env, book.page + (delta)); }
KEY(pressUpKey, -1)
KEY(pressDownKey, 1)
KEY(pressLeftKey, vertical(env) ? 1 : -1)
KEY(pressRigthKey, vertical(env) ? -1 : 1)
KEY2(pressPageDownKey, 1)
KEY2(pressPageUpKey, -1)
KEY2(pressLineUpKey, -1)
KEY2(pressLineDownKey, 1)
KEY2(pressSlideUpKey, -1)
KEY2(pressSlideDownKey, 1)
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressPrevIndexKey(JNIEnv *env, jobject o, jboolean a, jboolean b) {
    int i;
    for (i = book.index_count - 1; i >= 0; i--) if (book.index_page[i] < book.page) return go_to(env, book.index_page[i]);
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressNextIndexKey(JNIEnv *env, jobject o, jboolean a, jboolean b) {
    int i;
    for (i = 0; i < book.index_count; i++) if (book.index_page[i] > book.page) return go_to(env, book.index_page[i]);
    return JNI_FALSE;
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1checkDirectionKey(JNIEnv *env, jobject o) {
    return 0;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressClearKey(JNIEnv *env, jobject o) {
    if (book.opened) book.status = 1;
}
/* runs the link of the shown page through the app's KeyControlListener; returns its event */
static jobject run_link(JNIEnv *env) {
    const char *uri;
    jlong kind;
    jobject info, rect;
    jclass c;
    jmethodID m;
    if (!book.opened || !key_control || !book.link[book.page][0]) return NULL;
    uri = book.link[book.page];
    kind = !strncmp(uri, "tel:", 4) ? 0x800 : !strncmp(uri, "mailto:", 7) ? 0x1000 : 0x400;
    rect = new_object(env, "android/graphics/Rect", "()V");
    info = new_object(env, XMDF "EventExecInfo", "(JLjava/lang/String;SJJJLandroid/graphics/Rect;Landroid/graphics/Rect;)V",
            kind, (*env)->NewStringUTF(env, uri), (jshort) 0, (jlong) book.page, (jlong) 0, (jlong) 0, rect, rect);
    if (!info) return NULL;
    c = (*env)->GetObjectClass(env, key_control);
    m = (*env)->GetMethodID(env, c, "enterKeyPressed", "(L" XMDF "EventExecInfo;)I");
    if (m) (*env)->CallIntMethod(env, key_control, m, info);
    return info;
}
/* enter runs the link of the shown page */
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressEnterKey(JNIEnv *env, jobject o) {
    run_link(env);
}

/* ---- ComicControllerImpl ---- */
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1openPageView(JNIEnv *env, jobject o) {
    if (book.opened && book.comic) book.status = 13; /* STATUS_COMIC_PAGEVIEW */
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1getPageViewLevelNum(JNIEnv *env, jobject o) {
    return book.comic ? 2 : 0;
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1getPageViewLevel(JNIEnv *env, jobject o) {
    return book.page_view_level;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1setPageViewLevel(JNIEnv *env, jobject o, jint level) {
    book.page_view_level = level;
}

/* ---- MarkControllerImpl ---- */
static jobject pointer_info(JNIEnv *env, const char *text, long start, long end) {
    return new_object(env, "jp/co/welrirel/android/xmdfBook/PointerInfo", "(Ljava/lang/String;JJJIIIIIIIIII)V",
            (*env)->NewStringUTF(env, text ? text : ""), (jlong) book.page, (jlong) start, (jlong) end,
            0, 0, 16, 16, 16, 0, 16, 16, 1, 1);
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1changeCharSelRange(JNIEnv *env, jobject o,
        jboolean startSelect, jint x, jint y) {
    char sel[8] = {0};
    strncpy(sel, book.text[book.page], 2);
    return pointer_info(env, sel, (long) book.page * PAGE_LEN, (long) book.page * PAGE_LEN + 2);
}
/* user marks: the ranges the app sets, kept while the book is open */
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1clearAllUserMark(JNIEnv *env, jobject o) {
    book.marks = 0;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1clearUserMark(JNIEnv *env, jobject o, jobject m) {
    long start = (long) get_long(env, m, "getStartOffset"), end = (long) get_long(env, m, "getEndOffset");
    int i, n = 0;
    for (i = 0; i < book.marks; i++) {
        if (book.mark_start[i] == start && book.mark_end[i] == end) continue;
        book.mark_index[n] = book.mark_index[i];
        book.mark_start[n] = book.mark_start[i];
        book.mark_end[n] = book.mark_end[i];
        book.mark_colors[n++] = book.mark_colors[i];
    }
    book.marks = n;
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1getMarkColor(JNIEnv *env, jobject o) {
    return book.mark_color;
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1getMarkRect(JNIEnv *env, jobject o, jobject m) {
    return pointer_info(env, "", get_long(env, m, "getStartOffset"), get_long(env, m, "getEndOffset"));
}
/* a mark on the shown page covers the page */
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1getUserMarkPos(JNIEnv *env, jobject o, jint x, jint y) {
    int i;
    for (i = 0; i < book.marks; i++) {
        if (book.mark_index[i] != book.page) continue;
        return new_object(env, XMDF "MarkInfo", "(JJJJLjava/lang/String;DII)V", (jlong) 1, (jlong) book.mark_index[i],
                (jlong) book.mark_start[i], (jlong) book.mark_end[i], (*env)->NewStringUTF(env, book.text[book.page]),
                (jdouble) (book.pages > 1 ? book.page * 100.0 / (book.pages - 1) : 100.0), (jint) book.mark_colors[i], (jint) 0);
    }
    return NULL;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1jumpUserMark(JNIEnv *env, jobject o, jobject m) {
    long index = (long) get_long(env, m, "getFlowIndex");
    go_to(env, (int) index);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1setMarkColor(JNIEnv *env, jobject o, jint color) {
    book.mark_color = color;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_MarkControllerImpl_JNI_1setUserMark(JNIEnv *env, jobject o, jobject m) {
    jclass c;
    jmethodID color;
    if (!m || book.marks >= MAX_MARKS) return;
    book.mark_index[book.marks] = (long) get_long(env, m, "getFlowIndex");
    book.mark_start[book.marks] = (long) get_long(env, m, "getStartOffset");
    book.mark_end[book.marks] = (long) get_long(env, m, "getEndOffset");
    c = (*env)->GetObjectClass(env, m);
    color = (*env)->GetMethodID(env, c, "getMarkColor", "()I");
    if (!color) { (*env)->ExceptionClear(env); return; }
    book.mark_colors[book.marks++] = (*env)->CallIntMethod(env, m, color);
}

/* ---- PageControllerImpl ---- */
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1checkTurnBackward(JNIEnv *env, jobject o) {
    return book.opened && book.page > 0;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1checkTurnForward(JNIEnv *env, jobject o) {
    return book.opened && book.page < book.pages - 1;
}
/* cell numbers are 1-based */
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByCell(JNIEnv *env, jobject o, jint cell) {
    go_to(env, cell - 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByIndex(JNIEnv *env, jobject o, jint cell,
        jint position, jboolean furigana, jboolean bookmark) {
    if (cell >= 0 && cell < book.index_count) go_to(env, book.index_page[cell]);
    if (book.opened) book.status = 1;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByRate(JNIEnv *env, jobject o, jint rate) {
    go_to(env, book.pages > 1 ? rate * (book.pages - 1) / 100 : 0);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToBookMark(JNIEnv *env, jobject o, jobject bm) {
    go_to(env, page_of_bookmark(env, bm));
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToEnd(JNIEnv *env, jobject o) {
    go_to(env, book.pages - 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToTop(JNIEnv *env, jobject o) {
    go_to(env, 0);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1nextHistory(JNIEnv *env, jobject o) {
    if (book.history_pos + 1 < book.history_len) {
        book.page = book.history[++book.history_pos];
        render(env);
    }
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1prevHistory(JNIEnv *env, jobject o) {
    if (book.history_pos > 0) {
        book.page = book.history[--book.history_pos];
        render(env);
    }
}

/* ---- PointerControllerImpl: a page's link (if any) is the one event on it and covers the page ---- */
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1changePenKeyStatus(JNIEnv *env, jobject o, jboolean s) {
    book.pen_key = s;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1getPenKeyStatus(JNIEnv *env, jobject o) {
    return book.pen_key;
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1getPointerStatus(JNIEnv *env, jobject o, jint x, jint y) {
    jboolean event = book.opened && book.link[book.page][0];
    jlong text = book.opened && book.text[book.page][0] ? 1 : 0; /* object type 1: characters */
    return new_object(env, XMDF "PointerStatusInfo", "(JZZSJ)V", text, event, (jboolean) (event && book.focused),
            (jshort) 0, (jlong) 0);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1movePointer(JNIEnv *env, jobject o, jint x, jint y) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1pressPointer(JNIEnv *env, jobject o, jint x, jint y) {
    return JNI_FALSE;
}
/* releasing the pointer runs the focused event; in character selection it answers with the
   selected range: the shown page's text */
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1releasePointer(JNIEnv *env, jobject o, jint x, jint y) {
    jobject rect;
    long start = (long) book.page * PAGE_LEN;
    if (book.focused) {
        book.focused = 0;
        return run_link(env);
    }
    if (!book.opened || book.status != 6) return NULL;
    rect = new_object(env, "android/graphics/Rect", "()V");
    return new_object(env, XMDF "EventExecInfo", "(JLjava/lang/String;SJJJLandroid/graphics/Rect;Landroid/graphics/Rect;)V",
            (jlong) 0, (*env)->NewStringUTF(env, book.text[book.page]), (jshort) 0, (jlong) book.page, (jlong) start,
            (jlong) (start + strlen(book.text[book.page])), rect, rect);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1setFocus(JNIEnv *env, jobject o, jint x, jint y) {
    book.focused = book.opened && book.link[book.page][0];
    return book.focused;
}

/* ---- SoundControllerImpl ---- */
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1getSoundInfo(JNIEnv *env, jobject o) {
    return book.sound_info;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1getSoundMute(JNIEnv *env, jobject o) {
    return book.sound_mute;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1setSoundInfo(JNIEnv *env, jobject o, jint s) {
    book.sound_info = s;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1setSoundMute(JNIEnv *env, jobject o, jboolean m) {
    book.sound_mute = m;
}

/* ---- SearchListView: no search over several books here ---- */
JNIEXPORT jlong JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1initialize(JNIEnv *env, jobject o) {
    return 1;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1closeBooks(JNIEnv *env, jobject o, jint a, jboolean r) {
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1finalize(JNIEnv *env, jobject o) {
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getBookMark(JNIEnv *env, jobject o, jint d, jint s, jstring p) {
    return 0;
}
JNIEXPORT jintArray JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiData(JNIEnv *env, jobject o, jstring p,
        jint res, jint bits, jint a, jint b) {
    return (*env)->NewIntArray(env, 0);
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiDataSize(JNIEnv *env, jobject o, jstring p, jint c, jint r) {
    return 0;
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiDataWidth(JNIEnv *env, jobject o, jstring p, jint c, jint r) {
    return 0;
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getSearchStatus(JNIEnv *env, jobject o) {
    return 0;
}
JNIEXPORT jstring JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getSimpleExplanation(JNIEnv *env, jobject o, jobject bm) {
    return (*env)->NewStringUTF(env, "");
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1nextSearch(JNIEnv *env, jobject o) {
}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1searchAll(JNIEnv *env, jobject o, jboolean del, jstring k,
        jint s, jint e, jint sa, jint ea, jint info, jboolean cache) {
    return new_object(env, XMDF "SearchAllListInfo", "()V");
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1setSearchDisplaySetting(JNIEnv *env, jobject o, jlong bg,
        jobject canvas, jobject size, jobject redraw, jobject choice, jobject current, jint pos, jint full,
        jobjectArray dll, jboolean addr) {
}

/* ---- depend.XmdfTimer / XmdfImageDecoder: the engine's own callbacks, nothing pending here ---- */
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_depend_XmdfTimer_JNI_1TimerProc(JNIEnv *env, jobject o, jint id) {
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_depend_XmdfImageDecoder_JNI_1AsyncDecodeImageCallBack(JNIEnv *env, jobject o,
        jbyteArray data, jint w, jint h, jlong info, jint result) {
    return 0;
}
