/*
 * ArkDown.processMarkdown: parses markdown with lowdown and returns its tree as a Document of
 * Elements. Strings cross JNI as UTF-16, so characters outside the BMP (emoji) survive.
 */
#include <sys/queue.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <lowdown.h>

/* Element.Type ordinals, in the order Element.java declares them; SKIP drops the node. */
enum {
	BLOCK_CODE, BLOCK_QUOTE, HEADER, HRULE, LIST, LIST_ITEM, PARAGRAPH,
	AUTOLINK, CODE_SPAN, EMPHASIS, DOUBLE_EMPHASIS, TRIPLE_EMPHASIS, IMAGE, LINEBREAK, LINK,
	STRIKETHROUGH, SUPERSCRIPT, ENTITY, TEXT, SKIP
};

struct ctx {
	JNIEnv *env;
	jclass element;
	jclass string;
	jmethodID init;
};

static int
element_type(enum lowdown_rndrt t)
{
	switch (t) {
	case LOWDOWN_BLOCKCODE: return BLOCK_CODE;
	case LOWDOWN_BLOCKQUOTE: return BLOCK_QUOTE;
	case LOWDOWN_HEADER: return HEADER;
	case LOWDOWN_HRULE: return HRULE;
	case LOWDOWN_LIST: return LIST;
	case LOWDOWN_LISTITEM: return LIST_ITEM;
	/* A block of raw HTML is kept as the text of a paragraph. */
	case LOWDOWN_BLOCKHTML:
	case LOWDOWN_PARAGRAPH: return PARAGRAPH;
	case LOWDOWN_LINK_AUTO: return AUTOLINK;
	case LOWDOWN_CODESPAN: return CODE_SPAN;
	case LOWDOWN_EMPHASIS: return EMPHASIS;
	case LOWDOWN_DOUBLE_EMPHASIS: return DOUBLE_EMPHASIS;
	case LOWDOWN_TRIPLE_EMPHASIS: return TRIPLE_EMPHASIS;
	case LOWDOWN_IMAGE: return IMAGE;
	case LOWDOWN_LINEBREAK: return LINEBREAK;
	case LOWDOWN_LINK: return LINK;
	case LOWDOWN_STRIKETHROUGH: return STRIKETHROUGH;
	case LOWDOWN_SUPERSCRIPT: return SUPERSCRIPT;
	case LOWDOWN_ENTITY: return ENTITY;
	case LOWDOWN_RAW_HTML:
	case LOWDOWN_NORMAL_TEXT: return TEXT;
	default: return SKIP; /* the document header, and features not turned on */
	}
}

/* UTF-8 to a Java string. */
static jstring
new_string(JNIEnv *env, const char *s, size_t n)
{
	jchar *u = malloc(n * sizeof(jchar) + 1), *q = u;
	size_t i = 0;
	jstring r;

	while (i < n) {
		unsigned int c = (unsigned char)s[i++];
		int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;

		if (more)
			c &= 0x3F >> more;
		while (more-- > 0 && i < n)
			c = c << 6 | (s[i++] & 0x3F);
		if (c >= 0x10000) {
			c -= 0x10000;
			*q++ = 0xD800 | c >> 10;
			*q++ = 0xDC00 | (c & 0x3FF);
		} else
			*q++ = c;
	}
	r = (*env)->NewString(env, u, q - u);
	free(u);
	return r;
}

/* UTF-16 to UTF-8, in a buffer the caller frees. */
static char *
to_utf8(const jchar *u, jsize n, size_t *len)
{
	char *s = malloc(3 * (size_t)n + 1), *p = s;
	jsize i;

	for (i = 0; i < n; i++) {
		unsigned int c = u[i];

		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
		if (c < 0x80)
			*p++ = c;
		else if (c < 0x800) {
			*p++ = 0xC0 | c >> 6;
			*p++ = 0x80 | (c & 0x3F);
		} else if (c < 0x10000) {
			*p++ = 0xE0 | c >> 12;
			*p++ = 0x80 | (c >> 6 & 0x3F);
			*p++ = 0x80 | (c & 0x3F);
		} else {
			*p++ = 0xF0 | c >> 18;
			*p++ = 0x80 | (c >> 12 & 0x3F);
			*p++ = 0x80 | (c >> 6 & 0x3F);
			*p++ = 0x80 | (c & 0x3F);
		}
	}
	*len = p - s;
	return s;
}

/* Stores and releases an element. */
static void
store(struct ctx *c, jobjectArray arr, jsize *pos, jobject e)
{
	(*c->env)->SetObjectArrayElement(c->env, arr, (*pos)++, e);
	(*c->env)->DeleteLocalRef(c->env, e);
}

/* A new Element; releases attrs and children. */
static jobject
element(struct ctx *c, int type, const char *text, size_t len, jobjectArray attrs,
    jobjectArray children)
{
	JNIEnv *env = c->env;
	jstring s = new_string(env, text, len);
	jobject e = (*env)->NewObject(env, c->element, c->init, type, s, attrs, children);

	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, attrs);
	(*env)->DeleteLocalRef(env, children);
	return e;
}

/* Sets key and value at pair i of attrs; a NULL or empty optional value is left null. */
static void
attr(struct ctx *c, jobjectArray attrs, jsize i, const char *key, const char *val, size_t len,
    int optional)
{
	JNIEnv *env = c->env;
	jstring k = new_string(env, key, strlen(key));
	jstring v = optional && len == 0 ? NULL : new_string(env, val, len);

	(*env)->SetObjectArrayElement(env, attrs, 2 * i, k);
	(*env)->SetObjectArrayElement(env, attrs, 2 * i + 1, v);
	(*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, v);
}

/* The length of the site's autolink, a /r/name or /u/name path, at i of b; 0 if none is there. */
static size_t
site_link(const struct lowdown_buf *b, size_t i)
{
	const char *s = b->data;
	size_t n = i + 3;

	if (n >= b->size || s[i] != '/' || (s[i + 1] != 'r' && s[i + 1] != 'u') || s[i + 2] != '/' ||
	    (i > 0 && (isalnum((unsigned char)s[i - 1]) || s[i - 1] == '/')))
		return 0;
	while (n < b->size && (isalnum((unsigned char)s[n]) || strchr("_-+", s[n]) != NULL))
		n++;
	return n > i + 3 ? n - i : 0;
}

/*
 * TEXT elements split before each newline, as sundown's inline parser leaves them, and with
 * links set each /r/ or /u/ path an AUTOLINK of its own. Stores them in arr if it is set; returns
 * how many there are.
 */
static jsize
add_text(struct ctx *c, jobjectArray arr, jsize *pos, const struct lowdown_buf *b, int links)
{
	size_t start = 0, i, len;
	jsize n = 0;
	jobjectArray attrs;

	for (i = 0; i <= b->size; i++) {
		len = links && i < b->size ? site_link(b, i) : 0;
		if (i > start && (i == b->size || b->data[i] == '\n' || len > 0)) {
			if (arr != NULL)
				store(c, arr, pos, element(c, TEXT, b->data + start, i - start, NULL, NULL));
			n++;
			start = i;
		}
		if (len > 0) {
			if (arr != NULL) {
				attrs = (*c->env)->NewObjectArray(c->env, 4, c->string, NULL);
				attr(c, attrs, 0, "link", b->data + i, len, 0);
				attr(c, attrs, 1, "type", "1", 1, 0);
				store(c, arr, pos, element(c, AUTOLINK, "", 0, attrs, NULL));
			}
			n++;
			start = i + len;
			i = start - 1;
		}
	}
	return n;
}

/* Whether n lies inside a link, where no autolink is made. */
static int
in_link(const struct lowdown_node *n)
{
	for (n = n->parent; n != NULL; n = n->parent)
		if (n->type == LOWDOWN_LINK || n->type == LOWDOWN_LINK_AUTO)
			return 1;
	return 0;
}

/* The text of a block with its trailing newlines dropped. */
static struct lowdown_buf
trimmed(const struct lowdown_buf *b)
{
	struct lowdown_buf t = *b;

	while (t.size > 0 && t.data[t.size - 1] == '\n')
		t.size--;
	return t;
}

static void add(struct ctx *, jobjectArray, jsize *, const struct lowdown_node *);

/* The elements of n's children, or NULL if there are none. */
static jobjectArray
children(struct ctx *c, const struct lowdown_node *n)
{
	const struct lowdown_node *ch;
	jobjectArray arr;
	jsize size = 0, pos = 0;

	TAILQ_FOREACH(ch, &n->children, entries) {
		int type = element_type(ch->type);

		if (ch->type == LOWDOWN_NORMAL_TEXT)
			size += add_text(c, NULL, NULL, &ch->rndr_normal_text.text, !in_link(ch));
		else if (ch->type == LOWDOWN_RAW_HTML)
			size += add_text(c, NULL, NULL, &ch->rndr_raw_html.text, 0);
		else
			size += type != SKIP;
	}
	if (size == 0)
		return NULL;
	arr = (*c->env)->NewObjectArray(c->env, size, c->element, NULL);
	TAILQ_FOREACH(ch, &n->children, entries)
		add(c, arr, &pos, ch);
	return arr;
}

/* Adds the elements node n becomes to arr at *pos. */
static void
add(struct ctx *c, jobjectArray arr, jsize *pos, const struct lowdown_node *n)
{
	JNIEnv *env = c->env;
	int type = element_type(n->type);
	jobjectArray attrs = NULL, kids;
	const struct lowdown_buf *text = NULL;
	struct lowdown_buf block;
	char num[32];
	jsize kpos = 0;

	switch (n->type) {
	case LOWDOWN_NORMAL_TEXT:
		add_text(c, arr, pos, &n->rndr_normal_text.text, !in_link(n));
		return;
	case LOWDOWN_RAW_HTML:
		add_text(c, arr, pos, &n->rndr_raw_html.text, 0);
		return;
	case LOWDOWN_BLOCKCODE:
		/* One TEXT child holding the code. */
		block = trimmed(&n->rndr_blockcode.text);
		kids = (*env)->NewObjectArray(env, 1, c->element, NULL);
		store(c, kids, &kpos, element(c, TEXT, block.data, block.size, NULL, NULL));
		store(c, arr, pos, element(c, type, "", 0, NULL, kids));
		return;
	case LOWDOWN_BLOCKHTML:
		block = trimmed(&n->rndr_blockhtml.text);
		kids = NULL;
		kpos = add_text(c, NULL, NULL, &block, 0);
		if (kpos > 0) {
			kids = (*env)->NewObjectArray(env, kpos, c->element, NULL);
			kpos = 0;
			add_text(c, kids, &kpos, &block, 0);
		}
		store(c, arr, pos, element(c, type, "", 0, NULL, kids));
		return;
	case LOWDOWN_CODESPAN:
		text = &n->rndr_codespan.text;
		break;
	case LOWDOWN_ENTITY:
		text = &n->rndr_entity.text;
		break;
	case LOWDOWN_HEADER:
		/* lowdown counts levels from 0 */
		attrs = (*env)->NewObjectArray(env, 2, c->string, NULL);
		snprintf(num, sizeof(num), "%zu", n->rndr_header.level + 1);
		attr(c, attrs, 0, "level", num, strlen(num), 0);
		break;
	case LOWDOWN_LIST:
		attrs = (*env)->NewObjectArray(env, 2, c->string, NULL);
		snprintf(num, sizeof(num), "%d", (int)n->rndr_list.flags);
		attr(c, attrs, 0, "flags", num, strlen(num), 0);
		break;
	case LOWDOWN_LINK:
		attrs = (*env)->NewObjectArray(env, 4, c->string, NULL);
		attr(c, attrs, 0, "link", n->rndr_link.link.data, n->rndr_link.link.size, 0);
		attr(c, attrs, 1, "title", n->rndr_link.title.data, n->rndr_link.title.size, 1);
		break;
	case LOWDOWN_LINK_AUTO:
		attrs = (*env)->NewObjectArray(env, 4, c->string, NULL);
		attr(c, attrs, 0, "link", n->rndr_autolink.link.data, n->rndr_autolink.link.size, 0);
		snprintf(num, sizeof(num), "%d", (int)n->rndr_autolink.type);
		attr(c, attrs, 1, "type", num, strlen(num), 0);
		break;
	case LOWDOWN_IMAGE:
		attrs = (*env)->NewObjectArray(env, 6, c->string, NULL);
		attr(c, attrs, 0, "link", n->rndr_image.link.data, n->rndr_image.link.size, 0);
		attr(c, attrs, 1, "alt", n->rndr_image.alt.data, n->rndr_image.alt.size, 1);
		attr(c, attrs, 2, "title", n->rndr_image.title.data, n->rndr_image.title.size, 1);
		break;
	default:
		if (type == SKIP)
			return;
		break;
	}
	kids = children(c, n);
	store(c, arr, pos, element(c, type, text ? text->data : "", text ? text->size : 0, attrs,
	    kids));
}

JNIEXPORT jobject JNICALL
Java_com_pelverel_arkdown_ArkDown_processMarkdown(JNIEnv *env, jobject thiz, jstring markdown)
{
	struct ctx c;
	struct lowdown_opts opts;
	struct lowdown_doc *doc;
	struct lowdown_node *root;
	const jchar *chars;
	char *utf8;
	size_t len, maxn;
	jobjectArray top;
	jclass document;
	jobject result;

	chars = (*env)->GetStringChars(env, markdown, NULL);
	utf8 = to_utf8(chars, (*env)->GetStringLength(env, markdown), &len);
	(*env)->ReleaseStringChars(env, markdown, chars);

	memset(&opts, 0, sizeof(opts));
	opts.feat = LOWDOWN_AUTOLINK | LOWDOWN_STRIKE | LOWDOWN_SUPER;
	opts.maxdepth = 128;
	doc = lowdown_doc_new(&opts);
	root = lowdown_doc_parse(doc, &maxn, utf8, len, NULL);
	free(utf8);

	c.env = env;
	c.element = (*env)->FindClass(env, "com/pelverel/arkdown/Element");
	c.string = (*env)->FindClass(env, "java/lang/String");
	c.init = (*env)->GetMethodID(env, c.element, "<init>",
	    "(ILjava/lang/String;[Ljava/lang/String;[Lcom/pelverel/arkdown/Element;)V");
	top = children(&c, root);
	if (top == NULL)
		top = (*env)->NewObjectArray(env, 0, c.element, NULL);
	document = (*env)->FindClass(env, "com/pelverel/arkdown/Document");
	result = (*env)->NewObject(env, document,
	    (*env)->GetMethodID(env, document, "<init>", "([Lcom/pelverel/arkdown/Element;)V"), top);

	(*env)->DeleteLocalRef(env, top);
	(*env)->DeleteLocalRef(env, document);
	(*env)->DeleteLocalRef(env, c.element);
	(*env)->DeleteLocalRef(env, c.string);
	lowdown_node_free(root);
	lowdown_doc_free(doc);
	return result;
}
