/*
 * STAND-IN for the native service tool library (libservice_tool_async.so) and the heating device
 * behind its WiFi gateway. The real library is not available here; this file does its part for
 * the app: the SWIG director plumbing of ServiceToolLibJNI, exactly one delayed response per
 * request sent from its own worker thread, abort, status reports, the version info and a plain
 * simulated device with a table of values that reads return and writes and commands change.
 * In Bluetooth mode (gateway "gtw35") the connect and each request travel as an STL frame over the
 * direct channel and are answered once the gateway's reply frame has come back; a gateway that
 * does not reply within 3 s is reported lost (connectionState 2, then result 2 a second later).
 *
 * The device is described by a text file, one entry a line ("#" starts a comment; a JSON value
 * may run over several lines):
 *   protocol <n>                           protocol.nr of the discovery
 *   device <key> <json>                    a device of the discovery ("devices" entry)
 *   viewmodel <key> <json>                 the "data" part of that device's view model
 *   value <key> <type> <id> <json> [state] a value of a data type, with its metadata state
 *   command <name> <key|*> <type> <id> <json>   a command sets this value ("$sse" in it: the
 *                                          seconds of the date and time the command carries)
 *   readonly <key> <type> <id>             a write of this value is refused (result 1)
 *   connectfailures <n>                    the first n connects answer a communication error
 *   messagereport <json>                   a message report the gateway sends after each connect
 * getVersionInfo reports the ObdVersion="M.m" of the OBD configuration that the app handed over;
 * the configuration that the app handed over goes back to the app's cache in 1 KB blocks
 * (onCacheConfigurationData, path "configuration_<protocol>_<manufacturer>_<boilercode>_<param>").
 * The gateway's device file is named by the Java system property "servicetool.device", read at
 * start and again at a connect when it names another file. Demo data
 * (addDemoDataBlock) uses the same format and replaces the gateway's device while demo mode is on.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define P(name) Java_nl_peldevel_service_1tool_1async_ServiceToolLibJNI_##name

/* ---------------------------------------------------------------- small string helpers */

typedef struct { char *s; size_t n, cap; } Buf;

static void buf_add(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}
static void buf_str(Buf *b, const char *s) { buf_add(b, s, strlen(s)); }
static void buf_fmt(Buf *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    buf_str(b, tmp);
}
static char *dupn(const char *s, size_t n) {
    char *r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}
static char *dup(const char *s) { return s ? dupn(s, strlen(s)) : NULL; }

/* ---------------------------------------------------------------- minimal JSON reading */

static const char *ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}
/* Returns the end of the JSON value starting at p. */
static const char *value_end(const char *p) {
    p = ws(p);
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++)
            if (*p == '\\' && p[1]) p++;
        return *p ? p + 1 : p;
    }
    if (*p == '{' || *p == '[') {
        int depth = 0;
        for (; *p; p++) {
            if (*p == '"') { p = value_end(p) - 1; continue; }
            if (*p == '{' || *p == '[') depth++;
            if (*p == '}' || *p == ']') { if (--depth == 0) return p + 1; }
        }
        return p;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\n' && *p != '\r') p++;
    return p;
}
/* Copies a JSON string (without quotes, "\/" and "\"" unescaped) or a bare value into out. */
static void text_of(const char *v, const char *end, char *out, size_t n) {
    size_t i = 0;
    if (*v == '"') { v++; end--; }
    for (; v < end && i + 1 < n; v++) {
        if (*v == '\\' && v + 1 < end) v++;
        out[i++] = *v;
    }
    out[i] = 0;
}
typedef void (*member_fn)(const char *key, const char *v, const char *vend, void *ctx);
/* Calls fn for each member of the object at p (or each element of an array, with key ""). */
static void each(const char *p, member_fn fn, void *ctx) {
    p = ws(p);
    int array = *p == '[';
    if (*p != '{' && !array) return;
    p = ws(p + 1);
    while (*p && *p != '}' && *p != ']') {
        char key[256] = "";
        if (!array) {
            const char *kend = value_end(p);
            text_of(p, kend, key, sizeof key);
            p = ws(kend);
            if (*p == ':') p = ws(p + 1);
        }
        const char *vend = value_end(p);
        fn(key, p, vend, ctx);
        p = ws(vend);
        if (*p == ',') p = ws(p + 1);
    }
}
typedef struct { const char *key; const char *v, *vend; } Find;
static void find_fn(const char *key, const char *v, const char *vend, void *ctx) {
    Find *f = ctx;
    if (!f->v && strcmp(key, f->key) == 0) { f->v = v; f->vend = vend; }
}
/* Finds a member of the object at p; returns 0 when it is absent. */
static int get(const char *p, const char *key, const char **v, const char **vend) {
    Find f = { key, NULL, NULL };
    if (p) each(p, find_fn, &f);
    if (!f.v) return 0;
    *v = f.v;
    *vend = f.vend;
    return 1;
}
static int get_text(const char *p, const char *key, char *out, size_t n) {
    const char *v, *e;
    if (!get(p, key, &v, &e)) { out[0] = 0; return 0; }
    text_of(v, e, out, n);
    return 1;
}
static int get_int(const char *p, const char *key) {
    char t[32];
    return get_text(p, key, t, sizeof t) ? atoi(t) : 0;
}

/* ---------------------------------------------------------------- the simulated device */

typedef struct { char *key, *discovery, *viewmodel; } Device;
typedef struct { char *dev, *type, *id, *value, *state; } Value;
typedef struct { char *name, *dev, *type, *id, *value; } Command;
typedef struct {
    int protocol, connect_failures;
    char *message_report;
    Device dev[8];
    int ndev;
    Value *val;
    int nval, capval;
    Command cmd[32];
    int ncmd;
    char *readonly[16];
    int nreadonly;
} Model;

static void model_free(Model *m) {
    for (int i = 0; i < m->ndev; i++) { free(m->dev[i].key); free(m->dev[i].discovery); free(m->dev[i].viewmodel); }
    for (int i = 0; i < m->nval; i++) { free(m->val[i].dev); free(m->val[i].type); free(m->val[i].id); free(m->val[i].value); free(m->val[i].state); }
    for (int i = 0; i < m->ncmd; i++) { free(m->cmd[i].name); free(m->cmd[i].dev); free(m->cmd[i].type); free(m->cmd[i].id); free(m->cmd[i].value); }
    for (int i = 0; i < m->nreadonly; i++) free(m->readonly[i]);
    free(m->val);
    free(m->message_report);
    memset(m, 0, sizeof *m);
}
static Device *find_device(Model *m, const char *key) {
    for (int i = 0; i < m->ndev; i++)
        if (strcmp(m->dev[i].key, key) == 0) return &m->dev[i];
    return NULL;
}
static Value *find_value(Model *m, const char *dev, const char *type, const char *id) {
    for (int i = 0; i < m->nval; i++)
        if (!strcmp(m->val[i].dev, dev) && !strcmp(m->val[i].type, type) && !strcmp(m->val[i].id, id)) return &m->val[i];
    return NULL;
}
static void set_value(Model *m, const char *dev, const char *type, const char *id, const char *value, size_t n) {
    Value *v = find_value(m, dev, type, id);
    if (!v) {
        if (m->nval == m->capval) {
            m->capval = m->capval ? m->capval * 2 : 32;
            m->val = realloc(m->val, m->capval * sizeof(Value));
        }
        v = &m->val[m->nval++];
        v->dev = dup(dev); v->type = dup(type); v->id = dup(id); v->state = dup("Ok");
        v->value = NULL;
    }
    free(v->value);
    v->value = dupn(value, n);
}
/* Reads the next space separated word of a line into out and returns the rest of the line. */
static const char *word(const char *p, char *out, size_t n) {
    size_t i = 0;
    while (*p == ' ' || *p == '\t') p++;
    while (*p && *p != ' ' && *p != '\t' && *p != '\n' && *p != '\r') {
        if (i + 1 < n) out[i++] = *p;
        p++;
    }
    out[i] = 0;
    while (*p == ' ' || *p == '\t') p++;
    return p;
}
/* Parses a device description; a JSON value may run over several lines. */
static void model_parse(Model *m, const char *text, size_t len) {
    char *all = dupn(text, len);
    const char *p = all;
    while (*p) {
        char kw[32], a[64], b[64], id[64];
        const char *rest = word(p, kw, sizeof kw), *end = rest;
        if (!strcmp(kw, "protocol")) m->protocol = atoi(rest);
        else if (!strcmp(kw, "connectfailures")) m->connect_failures = atoi(rest);
        else if (!strcmp(kw, "readonly") && m->nreadonly < 16) {
            char line[200];
            rest = word(word(word(rest, a, sizeof a), b, sizeof b), id, sizeof id);
            snprintf(line, sizeof line, "%s %s %s", a, b, id);
            m->readonly[m->nreadonly++] = dup(line);
        } else if (!strcmp(kw, "messagereport")) {
            end = value_end(rest);
            free(m->message_report);
            m->message_report = dupn(rest, end - rest);
        }
        else if (!strcmp(kw, "device") && m->ndev < 8) {
            rest = word(rest, a, sizeof a);
            end = value_end(rest);
            m->dev[m->ndev].key = dup(a);
            m->dev[m->ndev].discovery = dupn(rest, end - rest);
            m->dev[m->ndev].viewmodel = dup("{}");
            m->ndev++;
        } else if (!strcmp(kw, "viewmodel")) {
            rest = word(rest, a, sizeof a);
            end = value_end(rest);
            Device *d = find_device(m, a);
            if (d) { free(d->viewmodel); d->viewmodel = dupn(rest, end - rest); }
        } else if (!strcmp(kw, "value")) {
            char state[32];
            rest = word(word(word(rest, a, sizeof a), b, sizeof b), id, sizeof id);
            end = value_end(rest);
            set_value(m, a, b, id, rest, end - rest);
            end = word(end, state, sizeof state);
            if (state[0]) { Value *v = find_value(m, a, b, id); free(v->state); v->state = dup(state); }
        } else if (!strcmp(kw, "command") && m->ncmd < 32) {
            char name[64];
            rest = word(word(word(word(rest, name, sizeof name), a, sizeof a), b, sizeof b), id, sizeof id);
            end = value_end(rest);
            Command *cm = &m->cmd[m->ncmd++];
            cm->name = dup(name); cm->dev = dup(a); cm->type = dup(b); cm->id = dup(id);
            cm->value = dupn(rest, end - rest);
        }
        while (*end && *end != '\n') end++;
        p = *end ? end + 1 : end;
    }
    free(all);
}

/* ---------------------------------------------------------------- JNI directors */

enum { K_RESPONSE, K_STATUS, K_DEMO, K_LOG, K_MESSAGE, K_PUSHDEMO, K_PUSHCONF, K_PUSHDATAPOINTS,
       K_PUSHCOMMANDOS, K_PUSHOBD, K_PUSHCACHED, K_DIRECT, K_CACHEDATA, K_COUNT };
static const char *UPCALL[K_COUNT][2] = {
    { "SwigDirector_ResponseHandlerProxy_onResponse", "(Lnl/peldevel/service_tool_async/ResponseHandlerProxy;Ljava/lang/String;)V" },
    { "SwigDirector_StatusReportHandlerProxy_onStatusReport", "(Lnl/peldevel/service_tool_async/StatusReportHandlerProxy;Ljava/lang/String;)V" },
    { "SwigDirector_IsDemoModeEnabledHandlerProxy_onIsDemoModeEnabled", "(Lnl/peldevel/service_tool_async/IsDemoModeEnabledHandlerProxy;)S" },
    { "SwigDirector_LogHandlerProxy_onLogMessage", "(Lnl/peldevel/service_tool_async/LogHandlerProxy;Ljava/lang/String;)V" },
    { "SwigDirector_MessageReportHandlerProxy_onMessageReport", "(Lnl/peldevel/service_tool_async/MessageReportHandlerProxy;Ljava/lang/String;)V" },
    { "SwigDirector_PushDemodataHandlerProxy_onPushDemodata", "(Lnl/peldevel/service_tool_async/PushDemodataHandlerProxy;)V" },
    { "SwigDirector_PushDeviceConfigurationHandlerProxy_onPushDeviceConfiguration", "(Lnl/peldevel/service_tool_async/PushDeviceConfigurationHandlerProxy;IIIIS)V" },
    { "SwigDirector_PushDeviceDatapointsConfigurationHandlerProxy_onPushDeviceDatapointsConfiguration", "(Lnl/peldevel/service_tool_async/PushDeviceDatapointsConfigurationHandlerProxy;IIIIS)V" },
    { "SwigDirector_PushDeviceCommandosConfigurationHandlerProxy_onPushDeviceCommandosConfiguration", "(Lnl/peldevel/service_tool_async/PushDeviceCommandosConfigurationHandlerProxy;IIIIS)V" },
    { "SwigDirector_PushOBDConfigurationHandlerProxy_onPushOBDConfiguration", "(Lnl/peldevel/service_tool_async/PushOBDConfigurationHandlerProxy;)V" },
    { "SwigDirector_PushCachedConfigurationHandlerProxy_onPushCachedConfiguration", "(Lnl/peldevel/service_tool_async/PushCachedConfigurationHandlerProxy;Ljava/lang/String;)V" },
    { "SwigDirector_TransferDirectChannelDataCallbackProxy_onTransferDirectChannelData", "(Lnl/peldevel/service_tool_async/TransferDirectChannelDataCallbackProxy;[BJJ)V" },
    { "SwigDirector_CacheConfigurationDataCallbackProxy_onCacheConfigurationData", "(Lnl/peldevel/service_tool_async/CacheConfigurationDataCallbackProxy;[BJJLjava/lang/String;)V" },
};

typedef struct { int kind; jweak self; } Director;

static JavaVM *vm;
static jclass jni_class;
static jmethodID upcall_id[K_COUNT];
static Director *registered[K_COUNT];

/* ---------------------------------------------------------------- state and worker queue */

enum { JOB_RESPONSE, JOB_STATUS, JOB_MESSAGE, JOB_LOAD, JOB_CONNECT, JOB_FRAME, JOB_CONNECTED };
typedef struct Job { long long due; int kind; char *text; struct Job *next; } Job;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static pthread_t worker;
static int worker_started;
static Job *jobs;
static int generation;        /* bumped by initializeServiceTool; older jobs are dropped */
static int outstanding;       /* an async request waits for its response */
static int aborted;           /* abortTask came while the request was being worked on */
static int demo_mode, log_level;
static char gateway[16] = "gtw05";
static char obd_version[16] = "1.0";
static char device_file[1024];
static Model gateway_model, demo_model;
static Buf config, demo;      /* blocks handed over during an upcall */
static Buf frame_in;          /* direct channel frame coming back from the Bluetooth gateway */
static char *frame_request;   /* the request whose frame is out on the direct channel */
static int job_generation;    /* the generation of the job the worker is working on */

static Model *model(void) { return demo_mode && demo_model.ndev ? &demo_model : &gateway_model; }

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}
/* Queues a job; call with the lock held. */
static void add_job(int kind, long long delay, char *text) {
    Job *j = calloc(1, sizeof *j), **p = &jobs;
    j->due = now_ms() + delay;
    j->kind = kind;
    j->text = text;
    while (*p && (*p)->due <= j->due) p = &(*p)->next;
    j->next = *p;
    *p = j;
    pthread_cond_signal(&wake);
}
static void clear_jobs(void) {
    while (jobs) { Job *j = jobs; jobs = j->next; free(j->text); free(j); }
}

static JNIEnv *attach(void) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    return env;
}
/* Calls the Java director of a kind; never with the lock held. */
static jint upcall(int kind, ...) {
    JNIEnv *env = attach();
    pthread_mutex_lock(&lock);
    Director *d = registered[kind];
    jobject self = d ? (*env)->NewLocalRef(env, d->self) : NULL;
    pthread_mutex_unlock(&lock);
    jint result = 0;
    if (!self) return 0;
    va_list ap;
    va_start(ap, kind);
    jobject arg = NULL;
    switch (kind) {
    case K_DEMO:
        result = (*env)->CallStaticShortMethod(env, jni_class, upcall_id[kind], self);
        break;
    case K_PUSHDEMO: case K_PUSHOBD:
        (*env)->CallStaticVoidMethod(env, jni_class, upcall_id[kind], self);
        break;
    case K_PUSHCONF: case K_PUSHDATAPOINTS: case K_PUSHCOMMANDOS: {
        int a = va_arg(ap, int), b = va_arg(ap, int), c = va_arg(ap, int), e = va_arg(ap, int);
        (*env)->CallStaticVoidMethod(env, jni_class, upcall_id[kind], self, a, b, c, e, (jshort) 1);
        break;
    }
    case K_DIRECT: {
        const char *bytes = va_arg(ap, const char *);
        int n = va_arg(ap, int);
        arg = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, arg, 0, n, (const jbyte *) bytes);
        (*env)->CallStaticVoidMethod(env, jni_class, upcall_id[kind], self, arg, (jlong) 0, (jlong) 1);
        break;
    }
    case K_CACHEDATA: {
        const char *bytes = va_arg(ap, const char *);
        int n = va_arg(ap, int), index = va_arg(ap, int), count = va_arg(ap, int);
        jstring path = (*env)->NewStringUTF(env, va_arg(ap, const char *));
        arg = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, arg, 0, n, (const jbyte *) bytes);
        (*env)->CallStaticVoidMethod(env, jni_class, upcall_id[kind], self, arg, (jlong) index, (jlong) count, path);
        (*env)->DeleteLocalRef(env, path);
        break;
    }
    default:
        arg = (*env)->NewStringUTF(env, va_arg(ap, const char *));
        (*env)->CallStaticVoidMethod(env, jni_class, upcall_id[kind], self, arg);
    }
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    if (arg) (*env)->DeleteLocalRef(env, arg);
    (*env)->DeleteLocalRef(env, self);
    return result;
}

/* ---------------------------------------------------------------- requests */

static char *result_only(int code, const char *message) {
    Buf b = {0};
    buf_fmt(&b, "{\"result\":%d", code);
    if (message) buf_fmt(&b, ",\"errorMessage\":\"%s\"", message);
    buf_str(&b, "}");
    return b.s;
}
static void discovery_json(Model *m, Buf *b) {
    buf_fmt(b, "{\"common\":{\"protocol.nr\":%d},\"devices\":{", m->protocol);
    for (int i = 0; i < m->ndev; i++) {
        buf_fmt(b, "%s\"%s\":", i ? "," : "", m->dev[i].key);
        buf_str(b, m->dev[i].discovery);
    }
    buf_str(b, "}}");
}

typedef struct { Buf *data, *meta; Model *m; const char *dev, *type; int n; } ReadCtx;
static void add_read(ReadCtx *r, Value *v) {
    buf_fmt(r->data, "%s\"%s\":%s", r->n ? "," : "", v->id, v->value);
    buf_fmt(r->meta, "%s\"%s\":\"%s\"", r->n ? "," : "", v->id, v->state);
    r->n++;
}
static void read_id_fn(const char *key, const char *v, const char *vend, void *ctx) {
    ReadCtx *r = ctx;
    char id[64];
    text_of(v, vend, id, sizeof id);
    Value *val = find_value(r->m, r->dev, r->type, id);
    if (val) add_read(r, val);
    (void) key;
}
static char *do_read(const char *request) {
    char dev[64], type[64];
    get_text(request, "deviceAddress", dev, sizeof dev);
    get_text(request, "dataIdentifier", type, sizeof type);
    Model *m = model();
    Buf b = {0}, data = {0}, meta = {0};
    if (!strcmp(type, "discovery")) {
        buf_str(&b, "{\"result\":0,\"data\":");
        discovery_json(m, &b);
        buf_str(&b, "}");
        return b.s;
    }
    if (!find_device(m, dev)) return result_only(1, NULL);
    ReadCtx r = { &data, &meta, m, dev, type, 0 };
    buf_str(&data, "");
    buf_str(&meta, "");
    const char *ids, *idsend;
    if (get(request, "selectionIDs", &ids, &idsend)) {
        each(ids, read_id_fn, &r);
    } else {
        for (int i = 0; i < m->nval; i++)
            if (!strcmp(m->val[i].dev, dev) && !strcmp(m->val[i].type, type)) add_read(&r, &m->val[i]);
    }
    buf_fmt(&b, "{\"result\":0,\"data\":{%s},\"metadata\":{%s}}", data.s, meta.s);
    free(data.s);
    free(meta.s);
    return b.s;
}
typedef struct { Model *m; const char *dev, *type; int refused; } WriteCtx;
static void write_fn(const char *key, const char *v, const char *vend, void *ctx) {
    WriteCtx *w = ctx;
    set_value(w->m, w->dev, w->type, key, v, vend - v);
}
static void refuse_fn(const char *key, const char *v, const char *vend, void *ctx) {
    WriteCtx *w = ctx;
    char line[200];
    snprintf(line, sizeof line, "%s %s %s", w->dev, w->type, key);
    for (int i = 0; i < w->m->nreadonly; i++)
        if (!strcmp(w->m->readonly[i], line)) w->refused = 1;
    (void) v; (void) vend;
}
static char *do_write(const char *request) {
    char dev[64], type[64];
    get_text(request, "deviceAddress", dev, sizeof dev);
    get_text(request, "dataIdentifier", type, sizeof type);
    const char *data, *dataend;
    if (!find_device(model(), dev) || !get(request, "data", &data, &dataend)) return result_only(1, NULL);
    WriteCtx w = { model(), dev, type, 0 };
    each(data, refuse_fn, &w);
    if (w.refused) return result_only(1, NULL);
    each(data, write_fn, &w);
    Buf b = {0};
    buf_str(&b, "{\"result\":0,\"data\":");
    buf_add(&b, data, dataend - data);
    buf_str(&b, "}");
    return b.s;
}
static void sse_fn(const char *key, const char *v, const char *vend, void *ctx) {
    (void) key; (void) vend;
    get_text(v, "sse", ctx, 32);
}
static char *do_command(const char *request) {
    char dev[64], name[64];
    get_text(request, "deviceAddress", dev, sizeof dev);
    get_text(request, "commandIdentifier", name, sizeof name);
    const char *c = NULL, *cend;
    if (get(request, "command", &c, &cend)) get_text(c, "name", name, sizeof name);
    Model *m = model();
    if (!find_device(m, dev)) return result_only(1, NULL);
    /* "$sse" in a command's value stands for the seconds that the command carries. */
    char sse[32] = "";
    const char *args, *argsend;
    if (c && get(c, "args", &args, &argsend) && get(args, "data", &args, &argsend)) each(args, sse_fn, sse);
    int known = 0;
    for (int i = 0; i < m->ncmd; i++) {
        Command *cm = &m->cmd[i];
        if (strcmp(cm->name, name)) continue;
        known = 1;
        if (!strcmp(cm->type, "-")) continue;
        Buf value = {0};
        const char *mark = strstr(cm->value, "$sse");
        if (mark) {
            buf_add(&value, cm->value, mark - cm->value);
            buf_str(&value, sse);
            buf_str(&value, mark + 4);
        } else {
            buf_str(&value, cm->value);
        }
        set_value(m, strcmp(cm->dev, "*") ? cm->dev : dev, cm->type, cm->id, value.s, value.n);
        free(value.s);
    }
    return known ? result_only(0, NULL) : result_only(1, NULL);
}

/* The answer to a request of the given kind, as the device gives it. */
static char *answer(const char *kind, const char *request) {
    Model *m = model();
    if (!strcmp(kind, "identify")) {
        Buf b = {0};
        buf_str(&b, "{\"result\":0,\"data\":");
        discovery_json(m, &b);
        buf_str(&b, "}");
        return b.s;
    }
    if (!strcmp(kind, "read")) return do_read(request);
    if (!strcmp(kind, "write")) return do_write(request);
    if (!strcmp(kind, "command")) return do_command(request);
    return result_only(0, NULL);
}

/* ---------------------------------------------------------------- direct channel (gtw35) */

/* STL frame: version 1, type, protocol, protocol version, big-endian payload length, payload. */
static char *stl_frame(const char *payload, int request, int *len) {
    int n = strlen(payload), proto = model()->protocol == 6 ? 6 : (model()->protocol > 0 && model()->protocol < 8 ? model()->protocol : 2);
    char *f = malloc(9 + n);
    f[0] = 1;
    f[1] = request ? 0 : 1;
    f[2] = request ? 1 : 0;
    f[3] = proto;
    f[4] = proto == 6 ? 1 : 0;
    f[5] = n >> 24; f[6] = n >> 16; f[7] = n >> 8; f[8] = n;
    memcpy(f + 9, payload, n);
    *len = 9 + n;
    return f;
}

/* ---------------------------------------------------------------- worker */

static void send_response(char *json) {
    pthread_mutex_lock(&lock);
    int abort_now = aborted, stale = job_generation != generation;
    if (!stale) outstanding = aborted = 0;
    pthread_mutex_unlock(&lock);
    /* An answer to a request of an earlier app instance is dropped. */
    if (!stale) upcall(K_RESPONSE, abort_now ? "{\"result\":3}" : json);
    free(json);
}

/* Asks the app for each part of a device's configuration, as the library does. */
static char *load_configuration(const char *request) {
    char dev[64];
    get_text(request, "deviceAddress", dev, sizeof dev);
    pthread_mutex_lock(&lock);
    Model *m = model();
    Device *d = find_device(m, dev);
    int proto = m->protocol, manufacturer = 0, code = 0, parameter = 0;
    if (d) {
        manufacturer = get_int(d->discovery, "manufacturer.nr");
        code = get_int(d->discovery, "boilercode");
        parameter = get_int(d->discovery, "parameter.nr");
    }
    config.n = 0;
    pthread_mutex_unlock(&lock);
    if (!d) return result_only(1, NULL);
    upcall(K_PUSHCONF, proto, manufacturer, code, parameter);
    pthread_mutex_lock(&lock);
    size_t main_size = config.n;
    pthread_mutex_unlock(&lock);
    if (main_size == 0) return result_only(1, NULL);
    upcall(K_PUSHDATAPOINTS, proto, manufacturer, code, parameter);
    upcall(K_PUSHCOMMANDOS, proto, manufacturer, code, parameter);
    pthread_mutex_lock(&lock);
    size_t obd_start = config.n;
    pthread_mutex_unlock(&lock);
    upcall(K_PUSHOBD);
    pthread_mutex_lock(&lock);
    buf_str(&config, "");
    const char *v = strstr(config.s + obd_start, "ObdVersion=\"");
    if (v) text_of(v + 11, value_end(v + 11), obd_version, sizeof obd_version);
    /* The configuration is handed back to the app's cache in blocks, as the library keeps it. */
    size_t size = config.n;
    char *copy = dupn(config.s, size), path[64];
    pthread_mutex_unlock(&lock);
    snprintf(path, sizeof path, "configuration_%d_%d_%d_%d", proto, manufacturer, code, parameter);
    int count = (int) (size + 1023) / 1024;
    for (int i = 0; i < count; i++)
        upcall(K_CACHEDATA, copy + i * 1024, (int) (i == count - 1 ? size - i * 1024 : 1024), i, count, path);
    free(copy);
    return result_only(0, NULL);
}

static void connected(void);

/* The request goes out as an STL frame; its answer waits for the gateway's reply frame, and a
 * gateway that does not reply within FRAME_TIMEOUT ms is reported lost. */
#define FRAME_TIMEOUT 3000
#define LOST_ANSWER_DELAY 1000
static int frame_seq;
static void send_frame(const char *kind, const char *request) {
    int n;
    char *f = stl_frame(request, 1, &n), seq[16];
    Buf pending = {0};
    buf_str(&pending, kind);
    buf_str(&pending, "|");
    buf_str(&pending, request);
    pthread_mutex_lock(&lock);
    free(frame_request);
    frame_request = pending.s;
    frame_in.n = 0;
    snprintf(seq, sizeof seq, "%d", ++frame_seq);
    add_job(JOB_FRAME, FRAME_TIMEOUT, dup(seq));
    pthread_mutex_unlock(&lock);
    upcall(K_DIRECT, f, n);
    free(f);
}
static void frame_timeout(int seq) {
    pthread_mutex_lock(&lock);
    int lost = frame_request && seq == frame_seq;
    if (lost) { free(frame_request); frame_request = NULL; }
    pthread_mutex_unlock(&lock);
    if (!lost) return;
    upcall(K_STATUS, "{\"connectionState\":2,\"gtw05connected\":\"\",\"gtw05firmwareVersion\":\"v28\",\"gtwbattery\":\"80%\",\"gtwbatteryIsCharging\":\"No\"}");
    /* The answer follows the status after LOST_ANSWER_DELAY ms; an abort in between makes it
     * "aborted", as the app aborts its request when it hears that the gateway is lost. */
    pthread_mutex_lock(&lock);
    add_job(JOB_RESPONSE, LOST_ANSWER_DELAY, result_only(2, "Gateway not reachable"));
    pthread_mutex_unlock(&lock);
}

static void connect_job(const char *request) {
    get_text(request, "gateway", gateway, sizeof gateway);
    if (demo_mode) {
        if (upcall(K_DEMO) == 1) {
            pthread_mutex_lock(&lock);
            demo.n = 0;
            pthread_mutex_unlock(&lock);
            upcall(K_PUSHDEMO);
            pthread_mutex_lock(&lock);
            model_free(&demo_model);
            if (demo.n) model_parse(&demo_model, demo.s, demo.n);
            pthread_mutex_unlock(&lock);
        }
        if (!demo_model.ndev) { send_response(result_only(2, "No demo data")); return; }
    }
    pthread_mutex_lock(&lock);
    int fail = !demo_mode && gateway_model.connect_failures > 0;
    if (fail) gateway_model.connect_failures--;
    pthread_mutex_unlock(&lock);
    if (fail) { send_response(result_only(2, "Gateway not reachable")); return; }
    /* The Bluetooth gateway is reached over the direct channel; connected() follows its reply. */
    if (!demo_mode && !strcmp(gateway, "gtw35")) { send_frame("connect", request); return; }
    connected();
}

static void connected(void) {
    upcall(K_STATUS, "{\"connectionState\":0,\"gtw05connected\":\"1\",\"gtw05firmwareVersion\":\"v28\",\"gtwbattery\":\"80%\",\"gtwbatteryIsCharging\":\"No\"}");
    send_response(result_only(0, NULL));
    pthread_mutex_lock(&lock);
    /* The report comes once the app has had time to finish connecting. */
    if (model()->message_report) add_job(JOB_MESSAGE, 2000, dup(model()->message_report));
    pthread_mutex_unlock(&lock);
}

static void *work(void *unused) {
    (void) unused;
    pthread_mutex_lock(&lock);
    for (;;) {
        while (!jobs) pthread_cond_wait(&wake, &lock);
        long long wait = jobs->due - now_ms();
        if (wait > 0) {
            struct timespec t;
            clock_gettime(CLOCK_REALTIME, &t);
            t.tv_sec += wait / 1000;
            t.tv_nsec += (wait % 1000) * 1000000;
            if (t.tv_nsec >= 1000000000) { t.tv_sec++; t.tv_nsec -= 1000000000; }
            pthread_cond_timedwait(&wake, &lock, &t);
            continue;
        }
        Job *j = jobs;
        jobs = j->next;
        job_generation = generation;
        pthread_mutex_unlock(&lock);
        char *kind = j->text, *request = j->text ? strchr(j->text, '|') : NULL;
        if (request) *request++ = 0;
        switch (j->kind) {
        case JOB_STATUS: upcall(K_STATUS, j->text); break;
        case JOB_MESSAGE: upcall(K_MESSAGE, j->text); break;
        case JOB_CONNECT: connect_job(request); break;
        case JOB_LOAD: send_response(load_configuration(request)); break;
        case JOB_FRAME: frame_timeout(atoi(j->text)); break;
        case JOB_CONNECTED: connected(); break;
        case JOB_RESPONSE:
            if (!strcmp(gateway, "gtw35") && request && strcmp(kind, "disconnect")) {
                send_frame(kind, request);
            } else {
                pthread_mutex_lock(&lock);
                char *json = request ? answer(kind, request) : dup(kind);
                pthread_mutex_unlock(&lock);
                send_response(json);
            }
            break;
        }
        free(j->text);
        free(j);
        pthread_mutex_lock(&lock);
    }
    return NULL;
}

/* Queues the one answer of an async request, "kind|request". */
static void request_async(int job, const char *kind, JNIEnv *env, jstring jrequest) {
    const char *r = jrequest ? (*env)->GetStringUTFChars(env, jrequest, NULL) : NULL;
    Buf b = {0};
    buf_fmt(&b, "%s|", kind);
    if (r) buf_str(&b, r);
    if (r) (*env)->ReleaseStringUTFChars(env, jrequest, r);
    pthread_mutex_lock(&lock);
    outstanding = 1;
    aborted = 0;
    add_job(job, 40, b.s);
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------- JNI entry points */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    (void) reserved;
    vm = jvm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL P(swig_1module_1init)(JNIEnv *env, jclass cls) {
    jni_class = (*env)->NewGlobalRef(env, cls);
    for (int k = 0; k < K_COUNT; k++)
        upcall_id[k] = (*env)->GetStaticMethodID(env, cls, UPCALL[k][0], UPCALL[k][1]);
}

/* (Re)loads the gateway's device from the file that the system property servicetool.device names;
 * unless forced, only when the property names another file than the one loaded. Lock held. */
static void load_gateway(JNIEnv *env, int force) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "servicetool.device");
    jstring jpath = (*env)->CallStaticObjectMethod(env, system, getProperty, name);
    char path[sizeof device_file] = "";
    if (jpath) {
        const char *p = (*env)->GetStringUTFChars(env, jpath, NULL);
        snprintf(path, sizeof path, "%s", p);
        (*env)->ReleaseStringUTFChars(env, jpath, p);
    }
    if (!force && !strcmp(path, device_file)) return;
    strcpy(device_file, path);
    model_free(&gateway_model);
    FILE *f = path[0] ? fopen(path, "rb") : NULL;
    if (!f) return;
    Buf b = {0};
    char chunk[4096];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) buf_add(&b, chunk, n);
    fclose(f);
    if (b.s) model_parse(&gateway_model, b.s, b.n);
    free(b.s);
}

JNIEXPORT void JNICALL P(initializeServiceTool)(JNIEnv *env, jclass cls) {
    (void) cls;
    pthread_mutex_lock(&lock);
    generation++;
    clear_jobs();
    outstanding = aborted = demo_mode = 0;
    strcpy(gateway, "gtw05");
    strcpy(obd_version, "1.0");
    model_free(&demo_model);
    load_gateway(env, 1);
    if (!worker_started) {
        worker_started = 1;
        pthread_create(&worker, NULL, work, NULL);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL P(unloadServiceTool)(JNIEnv *env, jclass cls) { (void) env; (void) cls; }

/* new_X, delete_X, X_director_connect and X_change_ownership of each director kind */
static void unregister(Director *d) {
    for (int k = 0; k < K_COUNT; k++)
        if (registered[k] == d) registered[k] = NULL;
}
#define DIRECTOR(X, KIND)                                                                            \
    JNIEXPORT jlong JNICALL P(new_1##X)(JNIEnv *env, jclass cls) {                                  \
        (void) env; (void) cls;                                                                      \
        Director *d = calloc(1, sizeof *d);                                                          \
        d->kind = KIND;                                                                              \
        return (jlong) (intptr_t) d;                                                                 \
    }                                                                                                \
    JNIEXPORT void JNICALL P(delete_1##X)(JNIEnv *env, jclass cls, jlong ptr) {                     \
        (void) cls;                                                                                  \
        Director *d = (Director *) (intptr_t) ptr;                                                   \
        pthread_mutex_lock(&lock);                                                                   \
        unregister(d);                                                                               \
        pthread_mutex_unlock(&lock);                                                                 \
        if (d->self) (*env)->DeleteWeakGlobalRef(env, d->self);                                      \
        free(d);                                                                                     \
    }                                                                                                \
    JNIEXPORT void JNICALL P(X##_1director_1connect)(JNIEnv *env, jclass cls, jobject self,         \
                                                      jlong ptr, jboolean own, jboolean weak) {      \
        (void) cls; (void) own; (void) weak;                                                         \
        ((Director *) (intptr_t) ptr)->self = (*env)->NewWeakGlobalRef(env, self);                   \
    }                                                                                                \
    JNIEXPORT void JNICALL P(X##_1change_1ownership)(JNIEnv *env, jclass cls, jobject self,         \
                                                      jlong ptr, jboolean take) {                    \
        (void) env; (void) cls; (void) self; (void) ptr; (void) take;                               \
    }

DIRECTOR(ResponseHandlerProxy, K_RESPONSE)
DIRECTOR(StatusReportHandlerProxy, K_STATUS)
DIRECTOR(IsDemoModeEnabledHandlerProxy, K_DEMO)
DIRECTOR(LogHandlerProxy, K_LOG)
DIRECTOR(MessageReportHandlerProxy, K_MESSAGE)
DIRECTOR(PushDemodataHandlerProxy, K_PUSHDEMO)
DIRECTOR(PushDeviceConfigurationHandlerProxy, K_PUSHCONF)
DIRECTOR(PushDeviceDatapointsConfigurationHandlerProxy, K_PUSHDATAPOINTS)
DIRECTOR(PushDeviceCommandosConfigurationHandlerProxy, K_PUSHCOMMANDOS)
DIRECTOR(PushOBDConfigurationHandlerProxy, K_PUSHOBD)
DIRECTOR(PushCachedConfigurationHandlerProxy, K_PUSHCACHED)
DIRECTOR(TransferDirectChannelDataCallbackProxy, K_DIRECT)
DIRECTOR(CacheConfigurationDataCallbackProxy, K_CACHEDATA)

/* register...OnLibrary: the library keeps the director of each kind */
static void register_director(jlong ptr, int kind) {
    pthread_mutex_lock(&lock);
    registered[kind] = (Director *) (intptr_t) ptr;
    pthread_mutex_unlock(&lock);
}
#define REGISTER(NAME, X, KIND)                                                                      \
    JNIEXPORT void JNICALL P(NAME)(JNIEnv *env, jclass cls, jlong ptr, jobject proxy) {             \
        (void) env; (void) cls; (void) proxy;                                                        \
        register_director(ptr, KIND);                                                                \
    }
REGISTER(registerResponseHandlerOnLibrary, ResponseHandlerProxy, K_RESPONSE)
REGISTER(registerStatusReportHandlerOnLibrary, StatusReportHandlerProxy, K_STATUS)
REGISTER(registerIsDemoModeEnabledHandlerOnLibrary, IsDemoModeEnabledHandlerProxy, K_DEMO)
REGISTER(registerMessageReportHandlerOnLibrary, MessageReportHandlerProxy, K_MESSAGE)
REGISTER(registerPushDemodataHandlerOnLibrary, PushDemodataHandlerProxy, K_PUSHDEMO)
REGISTER(registerPushDeviceConfigurationHandlerOnLibrary, PushDeviceConfigurationHandlerProxy, K_PUSHCONF)
REGISTER(registerPushDeviceDatapointsConfigurationHandlerOnLibrary, PushDeviceDatapointsConfigurationHandlerProxy, K_PUSHDATAPOINTS)
REGISTER(registerPushDeviceCommandosConfigurationHandlerOnLibrary, PushDeviceCommandosConfigurationHandlerProxy, K_PUSHCOMMANDOS)
REGISTER(registerPushOBDConfigurationHandlerOnLibrary, PushOBDConfigurationHandlerProxy, K_PUSHOBD)
REGISTER(registerPushCachedConfigurationHandlerOnLibrary, PushCachedConfigurationHandlerProxy, K_PUSHCACHED)
REGISTER(registerDirectChannelOnLibrary, TransferDirectChannelDataCallbackProxy, K_DIRECT)
REGISTER(registerCacheConfigurationDataCallbackOnLibrary, CacheConfigurationDataCallbackProxy, K_CACHEDATA)

JNIEXPORT void JNICALL P(registerLogHandlerOnLibrary)(JNIEnv *env, jclass cls, jlong ptr, jobject proxy, jlong level) {
    (void) env; (void) cls; (void) proxy;
    register_director(ptr, K_LOG);
    log_level = (int) level;
}

JNIEXPORT jboolean JNICALL P(setDemoMode)(JNIEnv *env, jclass cls, jboolean on) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    demo_mode = on;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

#define ASYNC(NAME, JOB, KIND)                                                                        \
    JNIEXPORT void JNICALL P(NAME)(JNIEnv *env, jclass cls, jstring request) {                       \
        (void) cls;                                                                                   \
        request_async(JOB, KIND, env, request);                                                       \
    }
ASYNC(identifyBoilerAsync, JOB_RESPONSE, "identify")
ASYNC(loadDeviceConfigurationAsync, JOB_LOAD, "load")
ASYNC(readAsync, JOB_RESPONSE, "read")
ASYNC(writeAsync, JOB_RESPONSE, "write")
ASYNC(commandAsync, JOB_RESPONSE, "command")
ASYNC(discoverBoilerAsync, JOB_RESPONSE, "identify")
ASYNC(clearDeviceConfigurationAsync, JOB_RESPONSE, "clear")
ASYNC(updateFirmwareAsync, JOB_RESPONSE, "firmware")

/* Connecting reaches the gateway's device: a changed device file is read again. */
JNIEXPORT void JNICALL P(connectAsync)(JNIEnv *env, jclass cls, jstring request) {
    (void) cls;
    pthread_mutex_lock(&lock);
    load_gateway(env, 0);
    pthread_mutex_unlock(&lock);
    request_async(JOB_CONNECT, "connect", env, request);
}

JNIEXPORT void JNICALL P(disconnectAsync)(JNIEnv *env, jclass cls) {
    (void) cls;
    request_async(JOB_RESPONSE, "disconnect", env, NULL);
}

JNIEXPORT void JNICALL P(cancelUpdateFirmware)(JNIEnv *env, jclass cls) { (void) env; (void) cls; }

/* Replaces the answer of the waiting request by "aborted". */
JNIEXPORT void JNICALL P(abortTask)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    if (outstanding) {
        Job **p = &jobs;
        while (*p && (*p)->kind == JOB_STATUS) p = &(*p)->next;
        if (*p && (*p)->kind == JOB_RESPONSE) {
            free((*p)->text);
            (*p)->text = dup("{\"result\":3}");
        } else {
            aborted = 1;
            if (frame_request) {
                free(frame_request);
                frame_request = NULL;
                add_job(JOB_RESPONSE, 0, dup("{\"result\":3}"));
            }
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL P(getViewModel)(JNIEnv *env, jclass cls, jstring jkey) {
    (void) cls;
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    pthread_mutex_lock(&lock);
    Device *d = find_device(model(), key);
    Buf b = {0};
    buf_str(&b, "{\"data\":");
    buf_str(&b, d ? d->viewmodel : "{}");
    buf_str(&b, "}");
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    jstring result = (*env)->NewStringUTF(env, b.s);
    free(b.s);
    return result;
}

JNIEXPORT jstring JNICALL P(getVersionInfo)(JNIEnv *env, jclass cls, jstring request) {
    (void) cls; (void) request;
    char json[128];
    pthread_mutex_lock(&lock);
    snprintf(json, sizeof json, "{\"obdVersion\":\"%s\",\"libraryVersion\":\"stub-1.0\"}", obd_version);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL P(getLibVersion)(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, "stub-1.0");
}

static void append_bytes(Buf *b, JNIEnv *env, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    buf_add(b, (const char *) bytes, n);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}
JNIEXPORT void JNICALL P(addDemoDataBlock)(JNIEnv *env, jclass cls, jbyteArray data) { (void) cls; append_bytes(&demo, env, data); }
JNIEXPORT void JNICALL P(addConfigurationBlock)(JNIEnv *env, jclass cls, jbyteArray data) { (void) cls; append_bytes(&config, env, data); }
JNIEXPORT void JNICALL P(addFirmwareBlock)(JNIEnv *env, jclass cls, jbyteArray data) { (void) env; (void) cls; (void) data; }
JNIEXPORT void JNICALL P(transferCachedConfigurationData)(JNIEnv *env, jclass cls, jbyteArray data, jlong a, jlong b) {
    (void) env; (void) cls; (void) data; (void) a; (void) b;
}

/*
 * The Bluetooth gateway's reply to the frame that went out: once whole, the request it answers
 * gets its response. The gateway only carries the frame; the answer comes from the device model.
 */
JNIEXPORT void JNICALL P(transferDirectChannelData)(JNIEnv *env, jclass cls, jbyteArray data, jlong index, jlong count) {
    (void) cls;
    if ((*env)->GetArrayLength(env, data) == 0) return;
    append_bytes(&frame_in, env, data);
    if (index != count - 1) return;
    pthread_mutex_lock(&lock);
    if (frame_in.n >= 9 && frame_request) {
        unsigned char *f = (unsigned char *) frame_in.s;
        size_t len = (size_t) f[5] << 24 | f[6] << 16 | f[7] << 8 | f[8];
        if (len == frame_in.n - 9) {
            char *kind = frame_request, *request = strchr(kind, '|');
            *request++ = 0;
            if (!strcmp(kind, "connect")) add_job(JOB_CONNECTED, 0, NULL);
            else add_job(JOB_RESPONSE, 0, answer(kind, request));
            free(frame_request);
            frame_request = NULL;
        }
    }
    frame_in.n = 0;
    pthread_mutex_unlock(&lock);
}

/* The base implementations of the director callbacks; every proxy in the app overrides them. */
#define BASE(X, METHOD, ...)                                                                         \
    JNIEXPORT void JNICALL P(X##_1##METHOD)(JNIEnv *env, jclass cls, jlong ptr, jobject self, ##__VA_ARGS__) { \
        (void) env; (void) cls; (void) ptr; (void) self;                                             \
    }
BASE(ResponseHandlerProxy, onResponse, jstring a)
BASE(StatusReportHandlerProxy, onStatusReport, jstring a)
BASE(LogHandlerProxy, onLogMessage, jstring a)
BASE(MessageReportHandlerProxy, onMessageReport, jstring a)
BASE(PushDemodataHandlerProxy, onPushDemodata)
BASE(PushDeviceConfigurationHandlerProxy, onPushDeviceConfiguration, jint a, jint b, jint c, jint d, jshort e)
BASE(PushDeviceDatapointsConfigurationHandlerProxy, onPushDeviceDatapointsConfiguration, jint a, jint b, jint c, jint d, jshort e)
BASE(PushDeviceCommandosConfigurationHandlerProxy, onPushDeviceCommandosConfiguration, jint a, jint b, jint c, jint d, jshort e)
BASE(PushOBDConfigurationHandlerProxy, onPushOBDConfiguration)
BASE(PushCachedConfigurationHandlerProxy, onPushCachedConfiguration, jstring a)
BASE(TransferDirectChannelDataCallbackProxy, onTransferDirectChannelData, jbyteArray a, jlong b, jlong c)
BASE(CacheConfigurationDataCallbackProxy, onCacheConfigurationData, jbyteArray a, jlong b, jlong c, jstring d)

JNIEXPORT jshort JNICALL P(IsDemoModeEnabledHandlerProxy_1onIsDemoModeEnabled)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    (void) env; (void) cls; (void) ptr; (void) self;
    return 0;
}

/* The raw function pointer registrations of the C interface; the app uses the director ones. */
#define RAW(NAME)                                                                                    \
    JNIEXPORT void JNICALL P(NAME)(JNIEnv *env, jclass cls, jlong ptr) { (void) env; (void) cls; (void) ptr; }
RAW(registerResponseHandler)
RAW(registerStatusReportHandler)
RAW(registerIsDemoModeEnabledHandler)
RAW(registerMessageReportHandler)
RAW(registerPushDemoDataHandler)
RAW(registerPushDeviceConfigurationHandler)
RAW(registerPushDeviceDatapointsConfigurationHandler)
RAW(registerPushDeviceCommandosConfigurationHandler)
RAW(registerPushOBDConfigurationHandler)
RAW(registerConfigurationCache)
RAW(registerPushCachedConfigurationHandler)
RAW(registerDirectChannel)

JNIEXPORT void JNICALL P(setLogHandler)(JNIEnv *env, jclass cls, jlong a, jlong b) { (void) env; (void) cls; (void) a; (void) b; }
