/*
 * Stand-in for the native device-command library libdeviceManager behind
 * com.welvobex.secmobi.model.DMJni: an MQTT client on Debian's libmosquitto.
 * request(0, json) connects to servername:serverport of the JSON {servername, serverport, id,
 * keep_alive} with client id "id" and subscribes to the device's topic "device/<id>";
 * request(1, "") runs the network once (0: link up, else the error, and it reconnects);
 * the payload of each message on the topic is handed to DMJni.JavaCallback(String);
 * request(2, "") disconnects.
 */
#include <jni.h>
#include <mosquitto.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static struct mosquitto *mosq = NULL;
static char topic[300];
static int subscribed = 0;
static JNIEnv *cb_env = NULL;
static jobject cb_obj = NULL;
/* One caller at a time: a restarted service may call in while the former one still loops. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Copies the value of "key" (a string or a number) from a flat JSON object. */
static void json_value(const char *json, const char *key, char *out, size_t n)
{
	char pattern[64];
	const char *p;
	size_t i = 0;
	out[0] = 0;
	snprintf(pattern, sizeof pattern, "\"%s\"", key);
	if (!(p = strstr(json, pattern)) || !(p = strchr(p + strlen(pattern), ':')))
		return;
	for (p++; *p == ' '; p++)
		;
	if (*p == '"')
		for (p++; *p && *p != '"' && i < n - 1; p++)
			out[i++] = *p;
	else
		for (; *p && *p != ',' && *p != '}' && *p != ' ' && i < n - 1; p++)
			out[i++] = *p;
	out[i] = 0;
}

static void on_connect(struct mosquitto *m, void *obj, int rc)
{
	if (rc == 0)
		mosquitto_subscribe(m, NULL, topic, 1);
}

static void on_subscribe(struct mosquitto *m, void *obj, int mid, int count, const int *qos)
{
	subscribed = 1;
}

static void on_message(struct mosquitto *m, void *obj, const struct mosquitto_message *msg)
{
	JNIEnv *env = cb_env;
	char *text;
	jclass cls;
	jmethodID cb;
	jstring arg;
	jobject ret;
	if (!env || !(text = malloc(msg->payloadlen + 1)))
		return;
	memcpy(text, msg->payload, msg->payloadlen);
	text[msg->payloadlen] = 0;
	cls = (*env)->GetObjectClass(env, cb_obj);
	cb = (*env)->GetMethodID(env, cls, "JavaCallback", "(Ljava/lang/String;)Ljava/lang/String;");
	arg = (*env)->NewStringUTF(env, text);
	ret = (*env)->CallObjectMethod(env, cb_obj, cb, arg);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, arg);
	if (ret)
		(*env)->DeleteLocalRef(env, ret);
	(*env)->DeleteLocalRef(env, cls);
	free(text);
}

static void stop(void)
{
	if (mosq) {
		mosquitto_disconnect(mosq);
		mosquitto_destroy(mosq);
		mosq = NULL;
	}
	subscribed = 0;
}

static int start(const char *json)
{
	char host[256], port[16], id[200], keep[16];
	int rc, i;
	json_value(json, "servername", host, sizeof host);
	json_value(json, "serverport", port, sizeof port);
	json_value(json, "id", id, sizeof id);
	json_value(json, "keep_alive", keep, sizeof keep);
	stop();
	mosquitto_lib_init();
	snprintf(topic, sizeof topic, "device/%s", id);
	if (!(mosq = mosquitto_new(id[0] ? id : NULL, true, NULL)))
		return MOSQ_ERR_NOMEM;
	mosquitto_connect_callback_set(mosq, on_connect);
	mosquitto_subscribe_callback_set(mosq, on_subscribe);
	mosquitto_message_callback_set(mosq, on_message);
	rc = mosquitto_connect(mosq, host, atoi(port), keep[0] ? atoi(keep) : 60);
	/* Up to about 3 s for the broker's answers, so that the device listens when START returns. */
	for (i = 0; rc == MOSQ_ERR_SUCCESS && !subscribed && i < 30; i++)
		rc = mosquitto_loop(mosq, 100, 1);
	return rc != MOSQ_ERR_SUCCESS ? rc : subscribed ? 0 : MOSQ_ERR_NO_CONN;
}

JNIEXPORT jint JNICALL Java_com_welvobex_secmobi_model_DMJni_request(JNIEnv *env, jobject thiz, jint msgid, jstring msg)
{
	const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
	int rc = 0;
	pthread_mutex_lock(&lock);
	cb_env = env;
	cb_obj = thiz;
	switch (msgid) {
	case 0:
		rc = start(text ? text : "");
		break;
	case 1:
		if (!mosq)
			rc = MOSQ_ERR_NO_CONN;
		else if ((rc = mosquitto_loop(mosq, 100, 1)) != MOSQ_ERR_SUCCESS)
			mosquitto_reconnect(mosq);
		break;
	case 2:
		stop();
		break;
	}
	cb_env = NULL;
	cb_obj = NULL;
	pthread_mutex_unlock(&lock);
	if (text)
		(*env)->ReleaseStringUTFChars(env, msg, text);
	return rc;
}
