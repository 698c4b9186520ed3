/*
 * Native library "test" that AtvBase loads: the server calls and the thumbnail cache layout.
 * The server's base address is the string resource "server_url", read through the Context.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

/* Bytes stored after the first 1024 bytes of a thumbnail cache file. */
#define PAD 32

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list args;
	jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	if (id == NULL)
		return NULL;
	va_start(args, sig);
	jobject result = (*env)->CallObjectMethodV(env, obj, id, args);
	va_end(args);
	return (*env)->ExceptionCheck(env) ? NULL : result;
}

/* Returns the base address followed by part and tail, tail without slashes at its ends. */
static jstring address(JNIEnv *env, jobject con, const char *part, jstring tail)
{
	jobject res = call(env, con, "getResources", "()Landroid/content/res/Resources;");
	jstring pkg = call(env, con, "getPackageName", "()Ljava/lang/String;");
	if (res == NULL || pkg == NULL)
		return NULL;
	jclass resClass = (*env)->GetObjectClass(env, res);
	jint id = (*env)->CallIntMethod(env, res, (*env)->GetMethodID(env, resClass, "getIdentifier",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I"),
			(*env)->NewStringUTF(env, "server_url"), (*env)->NewStringUTF(env, "string"), pkg);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jstring base = (*env)->CallObjectMethod(env, res,
			(*env)->GetMethodID(env, resClass, "getString", "(I)Ljava/lang/String;"), id);
	if ((*env)->ExceptionCheck(env) || base == NULL || tail == NULL)
		return NULL;
	const char *b = (*env)->GetStringUTFChars(env, base, NULL);
	const char *t = (*env)->GetStringUTFChars(env, tail, NULL);
	char *url = malloc(strlen(b) + strlen(part) + strlen(t) + 1);
	char *p = url + strlen(strcpy(url, b));
	p += strlen(strcpy(p, part));
	const char *start = t;
	while (*start == '/')
		start++;
	p += strlen(strcpy(p, start));
	while (p > url && p[-1] == '/')
		p--;
	*p = 0;
	(*env)->ReleaseStringUTFChars(env, base, b);
	(*env)->ReleaseStringUTFChars(env, tail, t);
	jstring result = (*env)->NewStringUTF(env, url);
	free(url);
	return result;
}

/* Reads the whole body at url; NULL when the server can't be reached or answers an error. */
static jbyteArray fetch(JNIEnv *env, jstring url)
{
	if (url == NULL)
		return NULL;
	jclass urlClass = (*env)->FindClass(env, "java/net/URL");
	jobject u = (*env)->NewObject(env, urlClass,
			(*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/lang/String;)V"), url);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jobject in = call(env, u, "openStream", "()Ljava/io/InputStream;");
	if (in == NULL)
		return NULL;
	jbyteArray body = call(env, in, "readAllBytes", "()[B");
	(*env)->ExceptionClear(env);
	(*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "close", "()V"));
	return body;
}

/* The body at url split into lines, or NULL. */
static jobjectArray fetchLines(JNIEnv *env, jstring url)
{
	jbyteArray body = fetch(env, url);
	if (body == NULL)
		return NULL;
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jobject text = (*env)->NewObject(env, stringClass,
			(*env)->GetMethodID(env, stringClass, "<init>", "([B)V"), body);
	return call(env, text, "split", "(Ljava/lang/String;)[Ljava/lang/String;",
			(*env)->NewStringUTF(env, "\n"));
}

/* A new ArrayList, with its add method in add. */
static jobject newList(JNIEnv *env, jmethodID *add)
{
	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	*add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	return (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
}

/* Opens an image; sets the caller's contentLength and returns a stream over its bytes. */
static jobject open(JNIEnv *env, jobject thiz, jstring url)
{
	jbyteArray body = fetch(env, url);
	if (body == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	jfieldID length = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "contentLength", "I");
	(*env)->SetIntField(env, thiz, length, (*env)->GetArrayLength(env, body));
	jclass streamClass = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
	return (*env)->NewObject(env, streamClass,
			(*env)->GetMethodID(env, streamClass, "<init>", "([B)V"), body);
}

JNIEXPORT jobject JNICALL Java_com_brivato_wponlyn_atv_AtvBase_mIConnect(JNIEnv *env,
		jobject thiz, jobject con, jstring path, jstring type)
{
	return open(env, thiz, address(env, con, "big/", path));
}

JNIEXPORT jobject JNICALL Java_com_brivato_wponlyn_atv_AtvBase_mTConnect(JNIEnv *env,
		jobject thiz, jobject con, jstring name, jstring cate)
{
	return open(env, thiz, address(env, con, "thumb/", name));
}

/* Page list of a category: the total item count, then up to three data-page addresses. */
JNIEXPORT jobject JNICALL Java_com_brivato_wponlyn_atv_AtvBase_getAllPages(JNIEnv *env,
		jobject thiz, jobject con, jstring cate, jstring listIndex, jstring className)
{
	jstring url = address(env, con, "list/", cate);
	jobjectArray lines = url == NULL || listIndex == NULL ? NULL : fetchLines(env,
			call(env, url, "concat", "(Ljava/lang/String;)Ljava/lang/String;",
					call(env, (*env)->NewStringUTF(env, "/"), "concat",
							"(Ljava/lang/String;)Ljava/lang/String;", listIndex)));
	if (lines == NULL || (*env)->GetArrayLength(env, lines) < 1) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	jfieldID total = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "totalNums",
			"Ljava/lang/String;");
	if (total == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	(*env)->SetObjectField(env, thiz, total, (*env)->GetObjectArrayElement(env, lines, 0));
	jmethodID add;
	jobject list = newList(env, &add);
	for (jsize i = 1; i < (*env)->GetArrayLength(env, lines) && i <= 3; i++)
		(*env)->CallBooleanMethod(env, list, add, (*env)->GetObjectArrayElement(env, lines, i));
	return list;
}

/* One data page: a line "thumb big" for each wall. */
JNIEXPORT jobject JNICALL Java_com_brivato_wponlyn_atv_AtvBase_getPageData(JNIEnv *env,
		jobject thiz, jobject con, jstring page)
{
	jobjectArray lines = fetchLines(env, address(env, con, "", page));
	if (lines == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	jclass wallClass = (*env)->FindClass(env, "com/brivato/wponlyn/Wall");
	jmethodID add;
	jobject list = newList(env, &add);
	jfieldID thumb = (*env)->GetFieldID(env, wallClass, "thumb", "Ljava/lang/String;");
	jfieldID big = (*env)->GetFieldID(env, wallClass, "big", "Ljava/lang/String;");
	jstring space = (*env)->NewStringUTF(env, " ");
	for (jsize i = 0; i < (*env)->GetArrayLength(env, lines); i++) {
		jobjectArray parts = call(env, (*env)->GetObjectArrayElement(env, lines, i), "split",
				"(Ljava/lang/String;)[Ljava/lang/String;", space);
		if (parts == NULL || (*env)->GetArrayLength(env, parts) != 2)
			continue;
		jobject wall = (*env)->AllocObject(env, wallClass);
		(*env)->SetObjectField(env, wall, thumb, (*env)->GetObjectArrayElement(env, parts, 0));
		(*env)->SetObjectField(env, wall, big, (*env)->GetObjectArrayElement(env, parts, 1));
		(*env)->CallBooleanMethod(env, list, add, wall);
	}
	return list;
}

/* Write position of the next 1024-byte block: the padding follows the first block. */
JNIEXPORT jint JNICALL Java_com_brivato_wponlyn_atv_AtvBase_printLength(JNIEnv *env,
		jobject thiz, jint pos)
{
	return pos == 1024 ? pos + PAD : pos;
}

/* Cache file buffer for an image of size bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_brivato_wponlyn_atv_AtvBase_newData(JNIEnv *env,
		jobject thiz, jint size)
{
	return (*env)->NewByteArray(env, size > 1024 ? size + PAD : size);
}

/* Image buffer for a cache file of size bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_brivato_wponlyn_atv_AtvBase_newDataA(JNIEnv *env,
		jobject thiz, jint size)
{
	return (*env)->NewByteArray(env, size > 1024 + PAD ? size - PAD : size);
}

/* The padding that reading a cache file skips. */
JNIEXPORT jbyteArray JNICALL Java_com_brivato_wponlyn_atv_AtvBase_newDataB(JNIEnv *env,
		jobject thiz)
{
	return (*env)->NewByteArray(env, PAD);
}
