/* Stand-in for libbook2png, the native reader library (a renderer with DRM) that
 * com.adobe.readerinterface.AdobeJniInterface loads: plain pages computed from the file
 * (EPUB/CBZ read as zip, PDF pages counted), text laid out in cells as wide as the chosen font's
 * average letter, placeholder PNG text pages, and DRM that always refuses. */
#include <jni.h>
#include <zlib.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdint.h>
#include <strings.h>

#define PKG "com/adobe/readerinterface/"
#define AJI(ret, name) JNIEXPORT ret JNICALL Java_com_adobe_readerinterface_AdobeJniInterface_##name

enum { PAGE_NEXT, PAGE_PRE, PAGE_SPEC, PAGE_CURRENT };
enum { DOC_TEXT = 1, DOC_PDF, DOC_COMIC };
#define DW_ACTIVATE 0x010
#define DW_FULFILL 0x020
#define OPEN_ERROR "E_DL_BOOK_COULD_NOT_BE_OPENED"
#define ACTIVATION_ERROR "E_ACTIVATION_REFUSED"
#define FULFILLMENT_ERROR "E_FULFILLMENT_REFUSED"

static pthread_mutex_t lock;
#define LOCK() pthread_mutex_lock(&lock)
#define UNLOCK() pthread_mutex_unlock(&lock)
#define GET(expr) { double v; LOCK(); v = (expr); UNLOCK(); return v; }
#define SET(stmt) { LOCK(); stmt; UNLOCK(); }

/* ---------- growing UTF-16 text ---------- */
struct jbuf { jchar *s; int len, cap; };

static void jb_put(struct jbuf *b, jchar c)
{
	if (b->len == b->cap) {
		b->cap = b->cap ? b->cap * 2 : 256;
		b->s = realloc(b->s, b->cap * sizeof(jchar));
	}
	b->s[b->len++] = c;
}

static void jb_put_cp(struct jbuf *b, unsigned cp)
{
	if (cp >= 0x10000) {
		cp -= 0x10000;
		jb_put(b, 0xD800 + (cp >> 10));
		jb_put(b, 0xDC00 + (cp & 0x3FF));
	} else {
		jb_put(b, cp);
	}
}

static void jb_space(struct jbuf *b)
{
	if (b->len > 0 && b->s[b->len - 1] != ' ' && b->s[b->len - 1] != '\n')
		jb_put(b, ' ');
}

static void jb_newline(struct jbuf *b)
{
	if (b->len == 0 || b->s[b->len - 1] == '\n')
		return;
	if (b->s[b->len - 1] == ' ')
		b->s[b->len - 1] = '\n';
	else
		jb_put(b, '\n');
}

/* ---------- zip: central directory + zlib inflate ---------- */
struct zentry { char *name; int method; unsigned long csize, usize, off; };
struct zip { FILE *f; int n; struct zentry *e; };

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long rd32(const unsigned char *p) { return rd16(p) | (unsigned long) rd16(p + 2) << 16; }

static int zip_open(struct zip *z, FILE *f)
{
	long size, tail, i;
	unsigned char *buf, *cd, *p;
	unsigned long cdsize, cdoff;
	int count, k;

	memset(z, 0, sizeof(*z));
	if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) < 22)
		return 0;
	tail = size < 65557 ? size : 65557;
	buf = malloc(tail);
	fseek(f, size - tail, SEEK_SET);
	if (fread(buf, 1, tail, f) != (size_t) tail) {
		free(buf);
		return 0;
	}
	for (i = tail - 22; i >= 0 && rd32(buf + i) != 0x06054b50; i--)
		;
	if (i < 0) {
		free(buf);
		return 0;
	}
	count = rd16(buf + i + 10);
	cdsize = rd32(buf + i + 12);
	cdoff = rd32(buf + i + 16);
	free(buf);
	if (cdoff + cdsize > (unsigned long) size)
		return 0;
	cd = malloc(cdsize + 1);
	fseek(f, cdoff, SEEK_SET);
	if (fread(cd, 1, cdsize, f) != cdsize) {
		free(cd);
		return 0;
	}
	z->e = calloc(count ? count : 1, sizeof(struct zentry));
	for (p = cd, k = 0; k < count && p + 46 <= cd + cdsize && rd32(p) == 0x02014b50; k++) {
		unsigned nlen = rd16(p + 28);
		if (p + 46 + nlen > cd + cdsize)
			break;
		z->e[k].method = rd16(p + 10);
		z->e[k].csize = rd32(p + 20);
		z->e[k].usize = rd32(p + 24);
		z->e[k].off = rd32(p + 42);
		z->e[k].name = malloc(nlen + 1);
		memcpy(z->e[k].name, p + 46, nlen);
		z->e[k].name[nlen] = 0;
		p += 46 + nlen + rd16(p + 30) + rd16(p + 32);
	}
	free(cd);
	z->n = k;
	z->f = f;
	return 1;
}

static void zip_close(struct zip *z)
{
	int i;
	for (i = 0; i < z->n; i++)
		free(z->e[i].name);
	free(z->e);
	if (z->f)
		fclose(z->f);
	memset(z, 0, sizeof(*z));
}

static int zip_find(struct zip *z, const char *name)
{
	int i;
	for (i = 0; i < z->n; i++)
		if (strcmp(z->e[i].name, name) == 0)
			return i;
	return -1;
}

/* The entry's bytes, NUL-terminated, or NULL. */
static char *zip_read(struct zip *z, int idx, unsigned long *len)
{
	struct zentry *e = &z->e[idx];
	unsigned char h[30], *comp;
	char *out;
	z_stream zs;
	int ok;

	if (fseek(z->f, e->off, SEEK_SET) != 0 || fread(h, 1, 30, z->f) != 30 || rd32(h) != 0x04034b50)
		return NULL;
	fseek(z->f, rd16(h + 26) + rd16(h + 28), SEEK_CUR);
	comp = malloc(e->csize + 1);
	if (fread(comp, 1, e->csize, z->f) != e->csize) {
		free(comp);
		return NULL;
	}
	if (e->method == 0) {
		comp[e->csize] = 0;
		*len = e->csize;
		return (char *) comp;
	}
	out = malloc(e->usize + 1);
	memset(&zs, 0, sizeof(zs));
	ok = e->method == 8 && inflateInit2(&zs, -MAX_WBITS) == Z_OK;
	if (ok) {
		zs.next_in = comp;
		zs.avail_in = e->csize;
		zs.next_out = (unsigned char *) out;
		zs.avail_out = e->usize;
		ok = inflate(&zs, Z_FINISH) == Z_STREAM_END;
		inflateEnd(&zs);
	}
	free(comp);
	if (!ok) {
		free(out);
		return NULL;
	}
	out[e->usize] = 0;
	*len = e->usize;
	return out;
}

static int ends_with(const char *s, const char *suffix)
{
	size_t n = strlen(s), m = strlen(suffix);
	return n >= m && strcasecmp(s + n - m, suffix) == 0;
}

static int is_image(const char *name)
{
	return ends_with(name, ".jpg") || ends_with(name, ".jpeg") || ends_with(name, ".png")
			|| ends_with(name, ".gif") || ends_with(name, ".webp") || ends_with(name, ".bmp");
}

/* ---------- markup ---------- */

/* Finds the next tag at or after p; its lower-case local name (closing tags start with '/') goes to
 * name, *after points past its '>'. Comments, declarations and processing instructions are skipped. */
static const char *next_tag(const char *p, const char *end, char *name, int nsz, const char **after)
{
	while ((p = memchr(p, '<', end - p)) != NULL) {
		const char *q = p + 1, *gt;
		int n = 0;
		if (end - p >= 4 && strncmp(p, "<!--", 4) == 0) {
			const char *c = strstr(p + 4, "-->");
			if (!c || c >= end)
				return NULL;
			p = c + 3;
			continue;
		}
		gt = memchr(p, '>', end - p);
		if (!gt)
			return NULL;
		if (*q == '!' || *q == '?') {
			p = gt + 1;
			continue;
		}
		if (*q == '/')
			name[n++] = *q++;
		while (q < gt && !isspace((unsigned char) *q) && *q != '/' && n < nsz - 1) {
			if (*q == ':')
				n = name[0] == '/';
			else
				name[n++] = tolower((unsigned char) *q);
			q++;
		}
		name[n] = 0;
		*after = gt + 1;
		return p;
	}
	return NULL;
}

/* Value of attribute attr in the tag [tag, tagend), malloc'd, or NULL. */
static char *get_attr(const char *tag, const char *tagend, const char *attr)
{
	size_t n = strlen(attr);
	const char *p;
	for (p = tag; p + n < tagend; p++) {
		const char *q;
		char quote;
		if (p == tag || !isspace((unsigned char) p[-1]))
			continue;
		if (strncmp(p, attr, n) != 0)
			continue;
		q = p + n;
		while (q < tagend && isspace((unsigned char) *q))
			q++;
		if (q >= tagend || *q != '=')
			continue;
		q++;
		while (q < tagend && isspace((unsigned char) *q))
			q++;
		quote = *q;
		if (quote == '"' || quote == '\'') {
			const char *e = memchr(q + 1, quote, tagend - q - 1);
			char *v;
			if (!e)
				return NULL;
			v = malloc(e - q);
			memcpy(v, q + 1, e - q - 1);
			v[e - q - 1] = 0;
			return v;
		}
	}
	return NULL;
}

/* Appends one character of markup text at *pp (an entity or a UTF-8 sequence) and moves past it. */
static void put_text_char(struct jbuf *b, const char **pp, const char *end)
{
	const unsigned char *p = (const unsigned char *) *pp;
	unsigned cp = *p++;
	if (cp == '&') {
		const char *semi = memchr(p, ';', end - (const char *) p < 10 ? end - (const char *) p : 10);
		if (semi) {
			int n = semi - (const char *) p;
			unsigned v = 0;
			if (*p == '#')
				v = (p[1] == 'x' || p[1] == 'X') ? strtoul((const char *) p + 2, NULL, 16) : strtoul((const char *) p + 1, NULL, 10);
			else if (n == 3 && strncmp((const char *) p, "amp", 3) == 0)
				v = '&';
			else if (n == 2 && strncmp((const char *) p, "lt", 2) == 0)
				v = '<';
			else if (n == 2 && strncmp((const char *) p, "gt", 2) == 0)
				v = '>';
			else if (n == 4 && strncmp((const char *) p, "quot", 4) == 0)
				v = '"';
			else if (n == 4 && strncmp((const char *) p, "apos", 4) == 0)
				v = '\'';
			else if (n == 4 && strncmp((const char *) p, "nbsp", 4) == 0)
				v = 0xA0;
			if (v) {
				jb_put_cp(b, v);
				*pp = semi + 1;
				return;
			}
		}
	} else if (cp >= 0xC0) {
		int more = cp >= 0xF0 ? 3 : cp >= 0xE0 ? 2 : 1, i;
		unsigned v = cp & (0x3F >> more);
		for (i = 0; i < more && (const char *) p < end && (*p & 0xC0) == 0x80; i++)
			v = v << 6 | (*p++ & 0x3F);
		if (i == more)
			cp = v;
		else
			p = (const unsigned char *) *pp + 1;
	}
	jb_put_cp(b, cp);
	*pp = (const char *) p;
}

/* Markup text of [p, end) with whitespace runs made one space, trimmed, into b. */
static void put_plain(struct jbuf *b, const char *p, const char *end)
{
	while (p < end) {
		if (isspace((unsigned char) *p)) {
			jb_space(b);
			p++;
		} else {
			put_text_char(b, &p, end);
		}
	}
	if (b->len > 0 && b->s[b->len - 1] == ' ')
		b->len--;
}

static int is_block(const char *name)
{
	static const char *blocks[] = { "p", "br", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "tr",
			"blockquote", "section", "hr", "pre", "dt", "dd", NULL };
	int i;
	if (*name == '/')
		name++;
	for (i = 0; blocks[i]; i++)
		if (strcmp(name, blocks[i]) == 0)
			return 1;
	return 0;
}

/* Text of one (x)html document with the tags dropped; its <title> goes to title. */
static void html_text(struct jbuf *out, struct jbuf *title, const char *p, const char *end)
{
	char name[32];
	int in_head = 0;
	while (p < end) {
		const char *after;
		if (*p == '<' && (p[1] == '!' || p[1] == '?')) {
			const char *endmark = p[2] == '-' ? "-->" : ">", *close = strstr(p, endmark);
			p = close && close < end ? close + strlen(endmark) : end;
		} else if (*p == '<' && next_tag(p, end, name, sizeof(name), &after) == p) {
			if (strcmp(name, "title") == 0) {
				const char *close = strstr(after, "</");
				if (!close || close > end)
					close = end;
				if (title->len == 0)
					put_plain(title, after, close);
				after = close;
			} else if (strcmp(name, "script") == 0 || strcmp(name, "style") == 0) {
				const char *close = strstr(after, name[1] == 'c' ? "</script" : "</style");
				after = close && close < end ? close : end;
			} else if (strcmp(name, "head") == 0) {
				in_head = 1;
			} else if (strcmp(name, "/head") == 0) {
				in_head = 0;
			} else if (is_block(name)) {
				jb_newline(out);
			}
			p = after;
		} else if (*p == '<') {
			p++;
		} else if (in_head) {
			p++;
		} else if (isspace((unsigned char) *p)) {
			jb_space(out);
			p++;
		} else {
			put_text_char(out, &p, end);
		}
	}
	jb_newline(out);
}

/* Text of the first <tag>...</tag> element (local name) after p, into b. */
static const char *element_text(struct jbuf *b, const char *p, const char *end, const char *tag)
{
	char name[32];
	const char *after;
	while ((p = next_tag(p, end, name, sizeof(name), &after)) != NULL) {
		if (strcmp(name, tag) == 0) {
			const char *close = strstr(after, "</");
			if (!close || close > end)
				close = end;
			put_plain(b, after, close);
			return close;
		}
		p = after;
	}
	return NULL;
}

/* dir (with trailing '/') joined with the href, "." and ".." resolved, %XX decoded, #fragment cut. */
static char *join_path(const char *dir, const char *href)
{
	size_t n = strlen(dir) + strlen(href) + 1;
	char *raw = malloc(n), *out = malloc(n), *seg, *save = NULL;
	int o = 0;
	const char *p;
	char *q = raw;
	strcpy(raw, dir);
	q += strlen(dir);
	for (p = href; *p && *p != '#'; p++) {
		if (*p == '%' && isxdigit((unsigned char) p[1]) && isxdigit((unsigned char) p[2])) {
			char hex[3] = { p[1], p[2], 0 };
			*q++ = strtol(hex, NULL, 16);
			p += 2;
		} else {
			*q++ = *p;
		}
	}
	*q = 0;
	out[0] = 0;
	for (seg = strtok_r(raw, "/", &save); seg; seg = strtok_r(NULL, "/", &save)) {
		if (strcmp(seg, ".") == 0)
			continue;
		if (strcmp(seg, "..") == 0) {
			while (o > 0 && out[o - 1] != '/')
				o--;
			if (o > 0)
				o--;
			out[o] = 0;
			continue;
		}
		o += sprintf(out + o, "%s%s", o ? "/" : "", seg);
	}
	free(raw);
	return out;
}

/* ---------- documents ---------- */
struct doc {
	int kind;
	struct zip zip;
	struct jbuf text;
	int nspine;
	int *spine_off;
	struct jbuf *spine_title;
	struct jbuf title, authors, language;
	int npages;		/* PDF and comics */
	int *pages;		/* comics: zip entry of each page */
};

static void doc_free(struct doc *d)
{
	int i;
	if (!d)
		return;
	zip_close(&d->zip);
	free(d->text.s);
	for (i = 0; i < d->nspine; i++)
		free(d->spine_title[i].s);
	free(d->spine_off);
	free(d->spine_title);
	free(d->title.s);
	free(d->authors.s);
	free(d->language.s);
	free(d->pages);
	free(d);
}

static struct zip *sort_zip;
static int by_name(const void *a, const void *b)
{
	return strcmp(sort_zip->e[*(const int *) a].name, sort_zip->e[*(const int *) b].name);
}

static void add_spine_entry(struct doc *d, int idx)
{
	unsigned long len;
	char *html = zip_read(&d->zip, idx, &len);
	d->spine_off = realloc(d->spine_off, (d->nspine + 1) * sizeof(int));
	d->spine_title = realloc(d->spine_title, (d->nspine + 1) * sizeof(struct jbuf));
	d->spine_off[d->nspine] = d->text.len;
	memset(&d->spine_title[d->nspine], 0, sizeof(struct jbuf));
	if (html)
		html_text(&d->text, &d->spine_title[d->nspine], html, html + len);
	free(html);
	d->nspine++;
}

/* EPUB: the spine of the package named by META-INF/container.xml, else every (x)html entry by name. */
static void epub_load(struct doc *d)
{
	unsigned long len;
	int idx = zip_find(&d->zip, "META-INF/container.xml"), i;
	char *container = idx >= 0 ? zip_read(&d->zip, idx, &len) : NULL, *opfpath = NULL, *opf = NULL;
	char name[32];
	const char *p, *after, *end;

	if (container) {
		end = container + len;
		for (p = container; (p = next_tag(p, end, name, sizeof(name), &after)) != NULL; p = after)
			if (strcmp(name, "rootfile") == 0 && (opfpath = get_attr(p, after, "full-path")) != NULL)
				break;
		free(container);
	}
	if (opfpath && (idx = zip_find(&d->zip, opfpath)) >= 0)
		opf = zip_read(&d->zip, idx, &len);
	if (opf) {
		char *dir = strdup(opfpath), *slash = strrchr(dir, '/');
		char **ids = NULL, **hrefs = NULL;
		int nitems = 0;
		const char *q;
		*(slash ? slash + 1 : dir) = 0;
		end = opf + len;
		element_text(&d->title, opf, end, "title");
		element_text(&d->language, opf, end, "language");
		for (q = opf; (q = element_text(&d->authors, q, end, "creator")) != NULL; )
			jb_put(&d->authors, ',');
		if (d->authors.len > 0)
			d->authors.len--;
		for (p = opf; (p = next_tag(p, end, name, sizeof(name), &after)) != NULL; p = after) {
			if (strcmp(name, "item") == 0) {
				ids = realloc(ids, (nitems + 1) * sizeof(char *));
				hrefs = realloc(hrefs, (nitems + 1) * sizeof(char *));
				ids[nitems] = get_attr(p, after, "id");
				hrefs[nitems++] = get_attr(p, after, "href");
			} else if (strcmp(name, "itemref") == 0) {
				char *ref = get_attr(p, after, "idref");
				for (i = 0; ref && i < nitems; i++) {
					if (ids[i] && hrefs[i] && strcmp(ids[i], ref) == 0) {
						char *path = join_path(dir, hrefs[i]);
						int e = zip_find(&d->zip, path);
						if (e >= 0)
							add_spine_entry(d, e);
						free(path);
						break;
					}
				}
				free(ref);
			}
		}
		for (i = 0; i < nitems; i++) {
			free(ids[i]);
			free(hrefs[i]);
		}
		free(ids);
		free(hrefs);
		free(dir);
		free(opf);
	}
	free(opfpath);
	if (d->nspine == 0) {
		int *order = malloc((d->zip.n + 1) * sizeof(int)), n = 0;
		for (i = 0; i < d->zip.n; i++)
			if (ends_with(d->zip.e[i].name, ".html") || ends_with(d->zip.e[i].name, ".xhtml") || ends_with(d->zip.e[i].name, ".htm"))
				order[n++] = i;
		sort_zip = &d->zip;
		qsort(order, n, sizeof(int), by_name);
		for (i = 0; i < n; i++)
			add_spine_entry(d, order[i]);
		free(order);
	}
}

/* PDF: page objects counted, else the largest /Count of the page tree. */
static int pdf_pages(FILE *f)
{
	long size;
	char *buf, *p;
	int pages = 0, count = 0;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	buf = malloc(size + 1);
	fseek(f, 0, SEEK_SET);
	if (fread(buf, 1, size, f) != (size_t) size) {
		free(buf);
		return 0;
	}
	buf[size] = 0;
	for (p = buf; p < buf + size - 6; p++) {
		if (memcmp(p, "/Type", 5) == 0) {
			char *q = p + 5;
			while (q < buf + size && isspace((unsigned char) *q))
				q++;
			if (q + 5 <= buf + size && memcmp(q, "/Page", 5) == 0 && (q + 5 == buf + size || !isalnum((unsigned char) q[5])))
				pages++;
		} else if (memcmp(p, "/Count", 6) == 0) {
			int c = atoi(p + 6);
			if (c > count)
				count = c;
		}
	}
	free(buf);
	return pages ? pages : count;
}

static struct doc *doc_open(const char *path)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	char magic[5] = { 0 };
	struct doc *d;
	int i;

	if (!f)
		return NULL;
	d = calloc(1, sizeof(*d));
	if (fread(magic, 1, 5, f) == 5 && memcmp(magic, "%PDF-", 5) == 0) {
		d->kind = DOC_PDF;
		d->npages = pdf_pages(f);
		fclose(f);
	} else if (zip_open(&d->zip, f)) {
		int epub = zip_find(&d->zip, "META-INF/container.xml") >= 0;
		for (i = 0; i < d->zip.n && !epub; i++)
			epub = ends_with(d->zip.e[i].name, ".opf");
		if (epub) {
			d->kind = DOC_TEXT;
			epub_load(d);
		} else {
			d->kind = DOC_COMIC;
			d->pages = malloc((d->zip.n + 1) * sizeof(int));
			for (i = 0; i < d->zip.n; i++)
				if (is_image(d->zip.e[i].name))
					d->pages[d->npages++] = i;
			sort_zip = &d->zip;
			qsort(d->pages, d->npages, sizeof(int), by_name);
		}
	} else {
		fclose(f);
	}
	if (d->kind == 0 || (d->kind != DOC_TEXT && d->npages == 0)) {
		doc_free(d);
		return NULL;
	}
	return d;
}

/* ---------- state ---------- */
static struct doc *doc;
static int cur;			/* the current page, 0-based */
static int view_w = 600, view_h = 800, font_size = 16;
static double margin[4];	/* top, bottom, left, right */
static float zoom = 1, dpi;
static int pan_x, pan_y, reflow, monochrome;
static char *open_error;
static int *hits, nhits;

static int font_avg, font_em;	/* the chosen font's average advance and em; 0 for the own font */

static int cell_w(void)
{
	int w = font_em ? font_size * font_avg / font_em : font_size * 5 / 8;
	return w > 0 ? w : 1;
}
static int cell_h(void) { return font_size * 5 / 4 > 0 ? font_size * 5 / 4 : 1; }
static int cols(void) { int c = (view_w - (int) margin[2] - (int) margin[3]) / cell_w(); return c > 0 ? c : 1; }
static int rows(void) { int r = (view_h - (int) margin[0] - (int) margin[1]) / cell_h(); return r > 0 ? r : 1; }
static int per_page(void) { return cols() * rows(); }

static int total_pages(void)
{
	if (!doc)
		return 0;
	if (doc->kind != DOC_TEXT)
		return doc->npages;
	return doc->text.len ? (doc->text.len + per_page() - 1) / per_page() : 1;
}

/* Locations are units: characters of the text, or pages of PDF and comics. */
static int total_units(void) { return doc ? (doc->kind == DOC_TEXT ? doc->text.len : doc->npages) : 0; }
static int page_start(int page) { return doc->kind == DOC_TEXT ? page * per_page() : page; }
static int page_end(int page)
{
	int e = page_start(page) + (doc->kind == DOC_TEXT ? per_page() : 1);
	return e < total_units() || doc->kind != DOC_TEXT ? e : total_units();
}

static int page_of(int unit)
{
	int p = doc->kind == DOC_TEXT ? unit / per_page() : unit;
	return p < total_pages() ? p : total_pages() - 1;
}

/* Keeps the current page on the text it started with after a change of layout. */
static void relayout(int old_start)
{
	if (doc && doc->kind == DOC_TEXT)
		cur = page_of(old_start);
}

static jstring loc_string(JNIEnv *env, int unit)
{
	char s[24];
	if (!doc || unit < 0)
		return NULL;
	if (doc->kind == DOC_TEXT)
		sprintf(s, "o:%09d", unit);
	else
		sprintf(s, "%d", unit + 1);
	return (*env)->NewStringUTF(env, s);
}

/* The unit of a location string, or -1. */
static int parse_loc(JNIEnv *env, jstring js)
{
	const char *s, *p;
	int v = -1, digits = 0;
	if (!js || !doc)
		return -1;
	s = (*env)->GetStringUTFChars(env, js, NULL);
	if (!s)
		return -1;
	p = s;
	if (doc->kind == DOC_TEXT) {
		if (strncmp(p, "o:", 2) == 0)
			p += 2;
		else
			p = "";
	}
	for (v = 0; isdigit((unsigned char) *p) && digits < 10; p++, digits++)
		v = v * 10 + (*p - '0');
	if (*p || digits == 0 || digits == 10)
		v = -1;
	else if (doc->kind != DOC_TEXT)
		v = v - 1;
	(*env)->ReleaseStringUTFChars(env, js, s);
	return v <= total_units() ? v : -1;
}

static char *dup_string(JNIEnv *env, jstring js)
{
	const char *s;
	char *r;
	if (!js)
		return NULL;
	s = (*env)->GetStringUTFChars(env, js, NULL);
	if (!s)
		return NULL;
	r = strdup(s);
	(*env)->ReleaseStringUTFChars(env, js, s);
	return r;
}

static jstring text_string(JNIEnv *env, int from, int to)
{
	if (!doc || doc->kind != DOC_TEXT || from >= to)
		return (*env)->NewStringUTF(env, "");
	return (*env)->NewString(env, doc->text.s + from, to - from);
}

/* ---------- PNG ---------- */
static void put32(unsigned char *p, unsigned long v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static unsigned char *chunk(unsigned char *p, const char *type, const unsigned char *data, unsigned long len)
{
	put32(p, len);
	memcpy(p + 4, type, 4);
	if (len)
		memmove(p + 8, data, len);
	put32(p + 8 + len, crc32(0, p + 4, len + 4));
	return p + 12 + len;
}

/* A grey-scale PNG of w x h filled with one shade. */
static unsigned char *png_solid(int w, int h, int shade, unsigned long *outlen)
{
	unsigned char ihdr[13], *row = malloc(w + 1), *idat, *png, *p;
	unsigned long bound;
	z_stream zs;
	int y;

	memset(&zs, 0, sizeof(zs));
	deflateInit(&zs, Z_DEFAULT_COMPRESSION);
	bound = deflateBound(&zs, (unsigned long) (w + 1) * h);
	idat = malloc(bound);
	row[0] = 0;
	memset(row + 1, shade, w);
	zs.next_out = idat;
	zs.avail_out = bound;
	for (y = 0; y < h; y++) {
		zs.next_in = row;
		zs.avail_in = w + 1;
		deflate(&zs, y == h - 1 ? Z_FINISH : Z_NO_FLUSH);
	}
	put32(ihdr, w);
	put32(ihdr + 4, h);
	ihdr[8] = 8;		/* bit depth */
	ihdr[9] = 0;		/* grey */
	ihdr[10] = ihdr[11] = ihdr[12] = 0;
	png = malloc(8 + 25 + 12 + zs.total_out + 12);
	memcpy(png, "\211PNG\r\n\032\n", 8);
	p = chunk(png + 8, "IHDR", ihdr, 13);
	p = chunk(p, "IDAT", idat, zs.total_out);
	p = chunk(p, "IEND", NULL, 0);
	*outlen = p - png;
	deflateEnd(&zs);
	free(idat);
	free(row);
	return png;
}

/* The image of page pg of d, malloc'd: a comic's entry, else a placeholder of the view size. */
static unsigned char *page_image(struct doc *d, int pg, unsigned long *len)
{
	if (d->kind == DOC_COMIC)
		return (unsigned char *) zip_read(&d->zip, d->pages[pg], len);
	return png_solid(view_w * zoom, view_h * zoom, 255, len);
}

/* The array of AdobeJniInterface.byteBuffer. A buffer without an array (a direct one on a desktop
 * JVM) is replaced by an array-backed one of the same size, as a direct buffer has on Android. */
static jbyteArray page_array(JNIEnv *env, jint *cap)
{
	jclass cls = (*env)->FindClass(env, PKG "AdobeJniInterface");
	jclass bbc = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jfieldID fid = (*env)->GetStaticFieldID(env, cls, "byteBuffer", "Ljava/nio/ByteBuffer;");
	jobject bb = (*env)->GetStaticObjectField(env, cls, fid);
	if (!bb)
		return NULL;
	*cap = (*env)->CallIntMethod(env, bb, (*env)->GetMethodID(env, bbc, "capacity", "()I"));
	if (!(*env)->CallBooleanMethod(env, bb, (*env)->GetMethodID(env, bbc, "hasArray", "()Z"))) {
		bb = (*env)->CallStaticObjectMethod(env, bbc, (*env)->GetStaticMethodID(env, bbc, "allocate", "(I)Ljava/nio/ByteBuffer;"), *cap);
		(*env)->SetStaticObjectField(env, cls, fid, bb);
	}
	return (*env)->CallObjectMethod(env, bb, (*env)->GetMethodID(env, bbc, "array", "()[B"));
}

/* Moves the current page as type asks; 0 when there is no such page. */
static int move(int type, int arg)
{
	int n = total_pages();
	if (!doc)
		return 0;
	switch (type) {
	case PAGE_NEXT:
		if (cur < n - 1)
			cur++;
		return 1;
	case PAGE_PRE:
		if (cur > 0)
			cur--;
		return 1;
	case PAGE_SPEC:
		if (arg < 1 || arg > n)
			return 0;
		cur = arg - 1;
		return 1;
	case PAGE_CURRENT:
		return 1;
	}
	return 0;
}

/* ---------- Java objects ---------- */
static jobjectArray string_array(JNIEnv *env, int n)
{
	return (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
}

static jstring jb_string(JNIEnv *env, struct jbuf *b)
{
	return (*env)->NewString(env, b->s ? b->s : (const jchar *) "", b->len);
}

/* title, authors (comma-separated), -, -, language */
static jobjectArray book_info(JNIEnv *env, struct doc *d)
{
	jobjectArray a = string_array(env, 5);
	struct jbuf *v[5] = { &d->title, &d->authors, NULL, NULL, &d->language };
	int i;
	for (i = 0; i < 5; i++)
		(*env)->SetObjectArrayElement(env, a, i, v[i] ? jb_string(env, v[i]) : (*env)->NewStringUTF(env, ""));
	return a;
}

/* Writes d's cover to path: the first image entry of a zip by name, else a placeholder. */
static int write_cover(struct doc *d, const char *path)
{
	unsigned long len = 0;
	unsigned char *img = NULL;
	FILE *f;
	int i, best = -1, ok;
	for (i = 0; i < d->zip.n; i++)
		if (is_image(d->zip.e[i].name) && (best < 0 || strcmp(d->zip.e[i].name, d->zip.e[best].name) < 0))
			best = i;
	if (best >= 0)
		img = (unsigned char *) zip_read(&d->zip, best, &len);
	if (!img)
		img = png_solid(150, 200, 255, &len);
	f = path ? fopen(path, "wb") : NULL;
	ok = f && fwrite(img, 1, len, f) == len;
	if (f)
		fclose(f);
	free(img);
	return ok;
}

static jobject new_location(JNIEnv *env, int unit)
{
	jclass c = (*env)->FindClass(env, PKG "AdobeLocation");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong) unit + 1);
}

static void call_void(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
	va_list args;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
	va_start(args, sig);
	if (m)
		(*env)->CallVoidMethodV(env, thiz, m, args);
	va_end(args);
}

/* ---------- AdobeJniInterface: document and pages ---------- */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lock, &attr);
	return JNI_VERSION_1_6;
}

AJI(jint, JNITestAdobeLib)(JNIEnv *env, jobject thiz)
{
	return 1;
}

AJI(jboolean, JNIStartReader)(JNIEnv *env, jobject thiz, jint w, jint h)
{
	jint cap;
	LOCK();
	{
		int start = doc ? page_start(cur) : 0;
		view_w = w > 0 ? w : 1;
		view_h = h > 0 ? h : 1;
		relayout(start);
	}
	page_array(env, &cap);
	UNLOCK();
	return JNI_TRUE;
}

AJI(jboolean, JNIOpenDoc)(JNIEnv *env, jobject thiz, jstring path, jfloat scale)
{
	char *p = dup_string(env, path);
	LOCK();
	doc_free(doc);
	doc = doc_open(p);
	cur = 0;
	nhits = 0;
	free(open_error);
	open_error = doc ? NULL : strdup(OPEN_ERROR);
	UNLOCK();
	free(p);
	if (!doc) {
		jstring e = (*env)->NewStringUTF(env, OPEN_ERROR);
		call_void(env, thiz, "callInputCorrectPassword", "(Ljava/lang/String;)V", e);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

AJI(jboolean, JNICloseDoc)(JNIEnv *env, jobject thiz)
{
	LOCK();
	doc_free(doc);
	doc = NULL;
	cur = 0;
	nhits = 0;
	UNLOCK();
	return JNI_TRUE;
}

AJI(jint, JNIGetTotalPageNum)(JNIEnv *env, jobject thiz)
{
	int n;
	LOCK();
	n = total_pages();
	UNLOCK();
	return n;
}

AJI(jint, JNIGetCurrentPageNum)(JNIEnv *env, jobject thiz)
{
	int n;
	LOCK();
	n = doc ? cur + 1 : 0;
	UNLOCK();
	return n;
}

AJI(jint, JNIGetPageData)(JNIEnv *env, jobject thiz, jint type, jint arg)
{
	unsigned long len = 0;
	unsigned char *img = NULL;
	jbyteArray arr;
	jint cap = 0;
	LOCK();
	if (move(type, arg))
		img = page_image(doc, cur, &len);
	arr = img ? page_array(env, &cap) : NULL;
	if (!arr || len > (unsigned long) cap)
		len = 0;
	else
		(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) img);
	UNLOCK();
	free(img);
	return len;
}

AJI(jbyteArray, JNIGetPage)(JNIEnv *env, jobject thiz, jint type, jint page)
{
	unsigned long len = 0;
	unsigned char *img = NULL;
	jbyteArray arr = NULL;
	LOCK();
	if (move(type, page))
		img = page_image(doc, cur, &len);
	UNLOCK();
	if (img) {
		arr = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) img);
		free(img);
	}
	return arr;
}

AJI(jboolean, JNIisBookAtEnd)(JNIEnv *env, jobject thiz)
{
	int r;
	LOCK();
	r = !doc || cur >= total_pages() - 1;
	UNLOCK();
	return r;
}

AJI(jboolean, JNIisBookAtBegin)(JNIEnv *env, jobject thiz)
{
	int r;
	LOCK();
	r = !doc || cur == 0;
	UNLOCK();
	return r;
}

AJI(jboolean, JNIGotoBookmark)(JNIEnv *env, jobject thiz, jstring bookmark)
{
	int u, ok;
	LOCK();
	u = parse_loc(env, bookmark);
	ok = u >= 0 && (doc->kind == DOC_TEXT || u < doc->npages);
	if (ok)
		cur = page_of(u);
	UNLOCK();
	return ok;
}

AJI(jstring, JNIGetCurrentBookmark)(JNIEnv *env, jobject thiz)
{
	jstring s;
	LOCK();
	s = doc ? loc_string(env, page_start(cur)) : NULL;
	UNLOCK();
	return s;
}

AJI(jstring, getCurrentLocationNative)(JNIEnv *env, jobject thiz)
{
	return Java_com_adobe_readerinterface_AdobeJniInterface_JNIGetCurrentBookmark(env, thiz);
}

AJI(jstring, getStartOfCurrentScreenNative)(JNIEnv *env, jobject thiz)
{
	return Java_com_adobe_readerinterface_AdobeJniInterface_JNIGetCurrentBookmark(env, thiz);
}

AJI(jstring, getEndOfCurrentScreenNative)(JNIEnv *env, jobject thiz)
{
	jstring s;
	LOCK();
	s = doc ? loc_string(env, page_end(cur)) : NULL;
	UNLOCK();
	return s;
}

AJI(jstring, getBeginningLocationNative)(JNIEnv *env, jobject thiz)
{
	jstring s;
	LOCK();
	s = loc_string(env, 0);
	UNLOCK();
	return s;
}

AJI(jstring, getEndLocationNative)(JNIEnv *env, jobject thiz)
{
	jstring s;
	LOCK();
	s = loc_string(env, total_units());
	UNLOCK();
	return s;
}

AJI(jint, compareLocationsNative)(JNIEnv *env, jobject thiz, jstring a, jstring b)
{
	int x, y;
	LOCK();
	x = parse_loc(env, a);
	y = parse_loc(env, b);
	UNLOCK();
	return x < y ? -1 : x > y;
}

AJI(jstring, JNIGetBookMarkText)(JNIEnv *env, jobject thiz)
{
	jstring s;
	LOCK();
	if (doc) {
		int from = page_start(cur), to = page_end(cur);
		s = text_string(env, from, to - from > 64 ? from + 64 : to);
	} else {
		s = NULL;
	}
	UNLOCK();
	return s;
}

AJI(jstring, getTextAtLocationNative)(JNIEnv *env, jobject thiz, jstring start, jstring end)
{
	jstring s;
	int a, b;
	LOCK();
	a = parse_loc(env, start);
	b = parse_loc(env, end);
	s = text_string(env, a < 0 ? 0 : a, b < 0 ? 0 : b);
	UNLOCK();
	return s;
}

AJI(jobjectArray, JNIGetBookInfo)(JNIEnv *env, jobject thiz)
{
	jobjectArray a;
	LOCK();
	a = doc ? book_info(env, doc) : NULL;
	UNLOCK();
	return a;
}

AJI(jobjectArray, JNIGetBookInfoFromPath)(JNIEnv *env, jobject thiz, jstring path)
{
	char *p = dup_string(env, path);
	struct doc *d;
	jobjectArray a = NULL;
	LOCK();
	d = doc_open(p);
	if (d)
		a = book_info(env, d);
	doc_free(d);
	UNLOCK();
	free(p);
	return a;
}

AJI(jobjectArray, JNIGetBookCoverAndInfo)(JNIEnv *env, jobject thiz, jstring docpath, jstring outpath)
{
	char *p = dup_string(env, docpath), *o = dup_string(env, outpath);
	struct doc *d;
	jobjectArray a = NULL;
	LOCK();
	d = doc_open(p);
	if (d) {
		write_cover(d, o);
		a = book_info(env, d);
	}
	doc_free(d);
	UNLOCK();
	free(p);
	free(o);
	return a;
}

AJI(jstring, JNIGetBookCover)(JNIEnv *env, jobject thiz, jstring docpath, jstring outpath)
{
	char *p = dup_string(env, docpath), *o = dup_string(env, outpath);
	struct doc *d;
	int ok = 0;
	LOCK();
	d = doc_open(p);
	ok = d && write_cover(d, o);
	doc_free(d);
	UNLOCK();
	free(p);
	free(o);
	return ok ? outpath : NULL;
}

AJI(jboolean, JNICheckDRMBook)(JNIEnv *env, jobject thiz, jstring path)
{
	char *p = dup_string(env, path);
	struct doc *d;
	int drm;
	LOCK();
	d = doc_open(p);
	drm = d && zip_find(&d->zip, "META-INF/rights.xml") >= 0;
	doc_free(d);
	UNLOCK();
	free(p);
	return drm;
}

AJI(jobjectArray, getErrorListNative)(JNIEnv *env, jobject thiz)
{
	jobjectArray a;
	LOCK();
	a = string_array(env, open_error ? 1 : 0);
	if (open_error)
		(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, open_error));
	UNLOCK();
	return a;
}

/* ---------- layout settings ---------- */
AJI(jboolean, JNISetReflow)(JNIEnv *env, jobject thiz, jboolean on)
{
	LOCK();
	reflow = on;
	UNLOCK();
	return JNI_TRUE;
}

AJI(jboolean, JNIIsReflow)(JNIEnv *env, jobject thiz) GET(reflow)

AJI(void, JNISetMargins)(JNIEnv *env, jobject thiz, jdouble top, jdouble bottom, jdouble left, jdouble right)
{
	LOCK();
	{
		int start = doc ? page_start(cur) : 0;
		margin[0] = top;
		margin[1] = bottom;
		margin[2] = left;
		margin[3] = right;
		relayout(start);
	}
	UNLOCK();
}

AJI(void, JNISetMonochrome)(JNIEnv *env, jobject thiz, jboolean on) SET(monochrome = on)

static unsigned be16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static unsigned long be32(const unsigned char *p) { return (unsigned long) be16(p) << 16 | be16(p + 2); }

/* Takes the average advance (OS/2 table) and units per em (head table) of a TrueType or OpenType
 * font file; a missing file or table leaves the own font. */
static void read_font(const char *path)
{
	unsigned char h[12], rec[16], v[20];
	FILE *f = path ? fopen(path, "rb") : NULL;
	int i, n;
	font_avg = font_em = 0;
	if (!f)
		return;
	n = fread(h, 1, 12, f) == 12 ? be16(h + 4) : 0;
	for (i = 0; i < n; i++) {
		if (fseek(f, 12 + 16L * i, SEEK_SET) || fread(rec, 1, 16, f) != 16
				|| fseek(f, (long) be32(rec + 8), SEEK_SET) || fread(v, 1, 20, f) != 20)
			break;
		if (!memcmp(rec, "head", 4))
			font_em = be16(v + 18);
		else if (!memcmp(rec, "OS/2", 4))
			font_avg = (short) be16(v + 2);
	}
	fclose(f);
	if (font_avg <= 0 || font_em <= 0)
		font_avg = font_em = 0;
}

/* The first argument is the font size in pixels; the second, a font file or null, sets the cells' width. */
AJI(jboolean, JNISetFont)(JNIEnv *env, jobject thiz, jstring size, jstring path)
{
	char *s = dup_string(env, size), *p = dup_string(env, path);
	int v = s ? atoi(s) : 0;
	free(s);
	if (v <= 0) {
		free(p);
		return JNI_FALSE;
	}
	LOCK();
	{
		int start = doc ? page_start(cur) : 0;
		font_size = v;
		read_font(p);
		relayout(start);
	}
	free(p);
	UNLOCK();
	return JNI_TRUE;
}

AJI(jdouble, JNIGetZoomLevel)(JNIEnv *env, jobject thiz) GET(zoom)
AJI(jfloat, getZoomLevelNative)(JNIEnv *env, jobject thiz) GET(zoom)
AJI(jfloat, getFitZoomNative)(JNIEnv *env, jobject thiz) GET(1)
AJI(jint, getPanXNative)(JNIEnv *env, jobject thiz) GET(pan_x)
AJI(jint, getPanYNative)(JNIEnv *env, jobject thiz) GET(pan_y)
AJI(jint, getScreenWidthNative)(JNIEnv *env, jobject thiz) GET(view_w)
AJI(jint, getScreenHeightNative)(JNIEnv *env, jobject thiz) GET(view_h)
AJI(jint, getSurfaceXNative)(JNIEnv *env, jobject thiz) GET((int) (view_w * zoom))
AJI(jint, getSurfaceYNative)(JNIEnv *env, jobject thiz) GET((int) (view_h * zoom))
AJI(void, setDpiNative)(JNIEnv *env, jobject thiz, jfloat d) SET(dpi = d)

static void set_pan(int x, int y, int clamp)
{
	int mx = (int) (view_w * zoom) - view_w, my = (int) (view_h * zoom) - view_h;
	if (clamp) {
		x = x < 0 ? 0 : x > mx ? (mx > 0 ? mx : 0) : x;
		y = y < 0 ? 0 : y > my ? (my > 0 ? my : 0) : y;
	}
	pan_x = x;
	pan_y = y;
}

AJI(jboolean, JNISetZoom)(JNIEnv *env, jobject thiz, jdouble factor)
{
	if (factor <= 0)
		return JNI_FALSE;
	LOCK();
	zoom = factor;
	set_pan(pan_x, pan_y, 1);
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_adobe_readerinterface_AdobeJniInterface_setZoomLevelNative__F(JNIEnv *env, jobject thiz, jfloat z)
{
	Java_com_adobe_readerinterface_AdobeJniInterface_JNISetZoom(env, thiz, z);
}

/* Zooms about the view point (x, y). */
JNIEXPORT void JNICALL Java_com_adobe_readerinterface_AdobeJniInterface_setZoomLevelNative__FFF(JNIEnv *env, jobject thiz, jfloat z, jfloat x, jfloat y)
{
	float old;
	if (z <= 0)
		return;
	LOCK();
	old = zoom;
	zoom = z;
	set_pan((pan_x + x) * z / old - x, (pan_y + y) * z / old - y, 1);
	UNLOCK();
}

AJI(void, setPanPositionNative)(JNIEnv *env, jobject thiz, jint l, jint t)
{
	LOCK();
	set_pan(l, t, 1);
	UNLOCK();
}

AJI(void, setPanPositionForcedNative)(JNIEnv *env, jobject thiz, jint l, jint t)
{
	LOCK();
	set_pan(l, t, 0);
	UNLOCK();
}

AJI(void, offsetPanPositionNative)(JNIEnv *env, jobject thiz, jint dx, jint dy)
{
	LOCK();
	set_pan(pan_x + dx, pan_y + dy, 1);
	UNLOCK();
}

AJI(void, initializeToTopRightNative)(JNIEnv *env, jobject thiz)
{
	LOCK();
	set_pan(view_w * zoom, 0, 1);
	UNLOCK();
}

/* left, right, top, bottom of the current page */
AJI(jfloatArray, getNaturalSizeNative)(JNIEnv *env, jobject thiz)
{
	jfloat v[4] = { 0, view_w, 0, view_h };
	jfloatArray a = (*env)->NewFloatArray(env, 4);
	(*env)->SetFloatArrayRegion(env, a, 0, 4, v);
	return a;
}

/* ---------- text: hits, words, ranges, iterators ---------- */

/* The character under view point (x, y) on page pg, or -1. */
static int char_at(int pg, double x, double y)
{
	int c, r, u;
	if (!doc || doc->kind != DOC_TEXT || pg < 0 || pg >= total_pages())
		return -1;
	c = (int) ((x - margin[2]) / cell_w());
	r = (int) ((y - margin[0]) / cell_h());
	if (x < margin[2] || y < margin[0] || c >= cols() || r >= rows())
		return -1;
	u = page_start(pg) + r * cols() + c;
	return u < page_end(pg) ? u : -1;
}

static int is_word_char(jchar c)
{
	return c < 128 ? isalnum(c) : c != 0xA0 && (c < 0x2000 || c > 0x206F);
}

AJI(jstring, hitTestNative)(JNIEnv *env, jobject thiz, jdouble x, jdouble y, jint type)
{
	jstring s;
	LOCK();
	s = doc ? loc_string(env, char_at(cur, x, y)) : NULL;
	UNLOCK();
	return s;
}

AJI(jboolean, getWordBoundaryNative)(JNIEnv *env, jobject thiz, jdouble x, jdouble y, jint flags,
		jlongArray textInfo, jdoubleArray devBoxes, jdoubleArray docBoxes, jint page, jboolean sign)
{
	jlong h[3] = { 0, 0, 0 };
	int u, s, e;
	LOCK();
	u = char_at(page, x, y);
	if (u >= 0 && is_word_char(doc->text.s[u])) {
		for (s = u; s > 0 && is_word_char(doc->text.s[s - 1]); s--)
			;
		for (e = u; e < doc->text.len && is_word_char(doc->text.s[e]); e++)
			;
		h[0] = u + 1;
		h[1] = s + 1;
		h[2] = e + 1;
	}
	UNLOCK();
	if (textInfo && (*env)->GetArrayLength(env, textInfo) >= 3)
		(*env)->SetLongArrayRegion(env, textInfo, 0, 3, h);
	return h[0] != 0;
}

AJI(jlong, getLocationFromBookmarkNative)(JNIEnv *env, jobject thiz, jstring bookmark)
{
	int u;
	LOCK();
	u = parse_loc(env, bookmark);
	UNLOCK();
	return u + 1;
}

/* A location handle is its unit + 1: there is nothing to free. */
JNIEXPORT void JNICALL Java_com_adobe_readerinterface_AdobeLocation_releaseNative(JNIEnv *env, jobject thiz, jlong h)
{
}

JNIEXPORT jdouble JNICALL Java_com_adobe_readerinterface_AdobeLocation_getPagePositionNative(JNIEnv *env, jobject thiz, jlong h)
{
	double p;
	LOCK();
	p = doc ? page_of(h - 1) + 1 : -1;
	UNLOCK();
	return p;
}

JNIEXPORT jstring JNICALL Java_com_adobe_readerinterface_AdobeLocation_getBookmarkNative(JNIEnv *env, jobject thiz, jlong h)
{
	jstring s;
	LOCK();
	s = loc_string(env, h - 1);
	UNLOCK();
	return s;
}

JNIEXPORT jint JNICALL Java_com_adobe_readerinterface_AdobeLocation_compareNative(JNIEnv *env, jobject thiz, jlong a, jlong b)
{
	return a < b ? -1 : a > b;
}

/* Boxes of a range on the current page, one per line. */
struct range { int n; float (*box)[4]; };

AJI(jlong, getRangeInfoNative)(JNIEnv *env, jobject thiz, jlong start, jlong end)
{
	struct range *r;
	int s = start - 1, e = end - 1, c, u;
	if (start == 0 || end == 0)
		return 0;
	r = calloc(1, sizeof(*r));
	LOCK();
	if (doc && doc->kind == DOC_TEXT) {
		int from = page_start(cur), to = page_end(cur);
		c = cols();
		s = s > from ? s : from;
		e = e < to ? e : to;
		r->box = malloc(sizeof(*r->box) * (e > s ? (e - s) / c + 2 : 1));
		for (u = s; u < e; ) {
			int i = u - from, col = i % c, row = i / c, n = c - col < e - u ? c - col : e - u;
			float *b = r->box[r->n++];
			b[0] = margin[2] + col * cell_w();
			b[1] = margin[0] + row * cell_h();
			b[2] = b[0] + n * cell_w();
			b[3] = b[1] + cell_h();
			u += n;
		}
	}
	UNLOCK();
	return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_com_adobe_readerinterface_AdobeRangeInfo_getBoxCountNative(JNIEnv *env, jobject thiz, jlong h)
{
	return ((struct range *) (intptr_t) h)->n;
}

JNIEXPORT jobject JNICALL Java_com_adobe_readerinterface_AdobeRangeInfo_getBoxNative(JNIEnv *env, jobject thiz, jlong h, jint i, jboolean includeZoom)
{
	struct range *r = (struct range *) (intptr_t) h;
	float b[4] = { 0, 0, 0, 0 };
	jclass c = (*env)->FindClass(env, "android/graphics/RectF");
	int k;
	if (i >= 0 && i < r->n)
		memcpy(b, r->box[i], sizeof(b));
	LOCK();
	if (includeZoom)
		for (k = 0; k < 4; k++)
			b[k] = b[k] * zoom - (k % 2 ? pan_y : pan_x);
	UNLOCK();
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(FFFF)V"), b[0], b[1], b[2], b[3]);
}

JNIEXPORT void JNICALL Java_com_adobe_readerinterface_AdobeRangeInfo_releaseNative(JNIEnv *env, jobject thiz, jlong h)
{
	struct range *r = (struct range *) (intptr_t) h;
	free(r->box);
	free(r);
}

AJI(jobject, getContentIteratorNative)(JNIEnv *env, jobject thiz, jlong location)
{
	jclass c = (*env)->FindClass(env, PKG "AdobeContentIterator");
	int *pos = malloc(sizeof(int));
	*pos = location > 0 ? location - 1 : 0;
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong) (intptr_t) pos);
}

/* One character per step, whatever the flags. Each edge of the content is one more step that
 * gives "" (positions -1 and len + 1), so a walk to a word's edge ends one step past its first or
 * last character, at the content's edges too. */
static jstring char_string(JNIEnv *env, int pos)
{
	return pos >= 0 && pos < doc->text.len ? (*env)->NewString(env, doc->text.s + pos, 1) : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_adobe_readerinterface_AdobeContentIterator_nextNative(JNIEnv *env, jobject thiz, jlong h, jint flags)
{
	int *pos = (int *) (intptr_t) h;
	jstring s = NULL;
	LOCK();
	if (doc && doc->kind == DOC_TEXT && *pos <= doc->text.len) {
		s = char_string(env, *pos);
		++*pos;
	}
	UNLOCK();
	return s;
}

JNIEXPORT jstring JNICALL Java_com_adobe_readerinterface_AdobeContentIterator_previousNative(JNIEnv *env, jobject thiz, jlong h, jint flags)
{
	int *pos = (int *) (intptr_t) h;
	jstring s = NULL;
	LOCK();
	if (doc && doc->kind == DOC_TEXT && *pos >= 0) {
		--*pos;
		s = char_string(env, *pos);
	}
	UNLOCK();
	return s;
}

JNIEXPORT jobject JNICALL Java_com_adobe_readerinterface_AdobeContentIterator_getCurrentLocationNative(JNIEnv *env, jobject thiz, jlong h)
{
	int pos = *(int *) (intptr_t) h;
	return new_location(env, pos < 0 ? 0 : doc && pos > doc->text.len ? doc->text.len : pos);
}

JNIEXPORT void JNICALL Java_com_adobe_readerinterface_AdobeContentIterator_releaseNative(JNIEnv *env, jobject thiz, jlong h)
{
	free((int *) (intptr_t) h);
}

AJI(jobjectArray, getInternalLinksNative)(JNIEnv *env, jobject thiz)
{
	return NULL;
}

AJI(jobjectArray, getExternalLinksNative)(JNIEnv *env, jobject thiz)
{
	return NULL;
}

/* ---------- search ---------- */
static jchar fold(jchar c)
{
	return (c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7) ? c + 32 : c;
}

static int hit_len;

/* Every place of the text, case folded, from the start of the book. */
AJI(jboolean, JNISearch)(JNIEnv *env, jobject thiz, jstring text, jboolean forward, jboolean init)
{
	jchar *pat;
	int n, i, k;
	if (!text || (n = (*env)->GetStringLength(env, text)) == 0)
		return JNI_FALSE;
	pat = malloc(n * sizeof(jchar));
	(*env)->GetStringRegion(env, text, 0, n, pat);
	LOCK();
	nhits = 0;
	hit_len = n;
	for (i = 0; doc && doc->kind == DOC_TEXT && i + n <= doc->text.len; i++) {
		for (k = 0; k < n && fold(doc->text.s[i + k]) == fold(pat[k]); k++)
			;
		if (k == n) {
			hits = realloc(hits, (nhits + 1) * sizeof(int));
			hits[nhits++] = i;
			i += n - 1;
		}
	}
	k = nhits > 0;
	UNLOCK();
	free(pat);
	return k;
}

AJI(jobjectArray, JNIGetSearchResultList)(JNIEnv *env, jobject thiz)
{
	jclass c = (*env)->FindClass(env, PKG "AdobeSearchResult");
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;I)V");
	jobjectArray a;
	int i;
	LOCK();
	a = (*env)->NewObjectArray(env, doc ? nhits : 0, c, NULL);
	for (i = 0; doc && i < nhits; i++) {
		int from = hits[i] > 30 ? hits[i] - 30 : 0, to = hits[i] + hit_len + 30, k;
		jchar *ctx;
		jstring context, loc = loc_string(env, hits[i]);
		jobject r;
		if (to > doc->text.len)
			to = doc->text.len;
		ctx = malloc((to - from) * sizeof(jchar));
		for (k = from; k < to; k++)
			ctx[k - from] = doc->text.s[k] == '\n' ? ' ' : doc->text.s[k];
		context = (*env)->NewString(env, ctx, to - from);
		free(ctx);
		r = (*env)->NewObject(env, c, init, loc, context, page_of(hits[i]) + 1);
		(*env)->SetObjectArrayElement(env, a, i, r);
		(*env)->DeleteLocalRef(env, r);
		(*env)->DeleteLocalRef(env, loc);
		(*env)->DeleteLocalRef(env, context);
	}
	UNLOCK();
	return a;
}

/* ---------- table of contents: one item per spine entry ---------- */
AJI(jobject, getRootTocItemNative)(JNIEnv *env, jobject thiz)
{
	jclass c = (*env)->FindClass(env, PKG "AdobeTocItem");
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;[L" PKG "AdobeTocItem;)V");
	jobject root = NULL;
	jobjectArray kids;
	int i;
	LOCK();
	if (doc && doc->kind == DOC_TEXT) {
		kids = (*env)->NewObjectArray(env, doc->nspine, c, NULL);
		for (i = 0; i < doc->nspine; i++) {
			struct jbuf *t = &doc->spine_title[i];
			jstring title = t->len ? jb_string(env, t) : NULL, loc = loc_string(env, doc->spine_off[i]);
			jobject item = (*env)->NewObject(env, c, init, title, loc, NULL);
			(*env)->SetObjectArrayElement(env, kids, i, item);
			(*env)->DeleteLocalRef(env, item);
			(*env)->DeleteLocalRef(env, loc);
			if (title)
				(*env)->DeleteLocalRef(env, title);
		}
		root = (*env)->NewObject(env, c, init, doc->title.len ? jb_string(env, &doc->title) : NULL,
				loc_string(env, 0), kids);
	}
	UNLOCK();
	return root;
}

/* ---------- DRM: activation and fulfilment always refuse ---------- */
AJI(void, JNICreateDeviceFile)(JNIEnv *env, jobject thiz)
{
}

static jint refuse_activation(JNIEnv *env, jobject thiz)
{
	call_void(env, thiz, "reportWorkflowError", "(ILjava/lang/String;)V", DW_ACTIVATE, (*env)->NewStringUTF(env, ACTIVATION_ERROR));
	if ((*env)->ExceptionCheck(env))
		return 0;
	call_void(env, thiz, "activationFinished", "()V");
	return 0;
}

AJI(jint, JNIActivate)(JNIEnv *env, jobject thiz, jstring user, jstring password)
{
	return refuse_activation(env, thiz);
}

AJI(jint, JNIActivateOnProvider)(JNIEnv *env, jobject thiz, jstring user, jstring password, jstring provider)
{
	return refuse_activation(env, thiz);
}

AJI(void, JNIDeactivate)(JNIEnv *env, jobject thiz)
{
}

AJI(jboolean, JNIIsActivate)(JNIEnv *env, jobject thiz)
{
	return JNI_FALSE;
}

AJI(jint, JNIDownloadFileFromAcsm)(JNIEnv *env, jobject thiz, jstring path)
{
	call_void(env, thiz, "reportWorkflowError", "(ILjava/lang/String;)V", DW_FULFILL, (*env)->NewStringUTF(env, FULFILLMENT_ERROR));
	return 0;
}

AJI(jobjectArray, JNIGetListOfActivations)(JNIEnv *env, jobject thiz)
{
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, PKG "DRMActivationRecord"), NULL);
}

/* ---------- flag values ---------- */
#define FLAG(cls, name, v) JNIEXPORT jint JNICALL Java_com_adobe_readerinterface_##cls##_##name(JNIEnv *env, jclass c) { return v; }
FLAG(AdobeHitTestFlags, initializeEventNative, 1)
FLAG(AdobeHitTestFlags, initializeSelectNative, 2)
FLAG(AdobeHitTestFlags, initializeForceNative, 4)
FLAG(AdobeContentIteratorFlags, initializeJoinAlphaNative, 1)
FLAG(AdobeContentIteratorFlags, initializeJoinNumericNative, 2)
FLAG(AdobeContentIteratorFlags, initializeIgnoreTrailingSpaceNative, 4)
FLAG(AdobeContentIteratorFlags, initializeIgnoreTrailingPunctuationNative, 8)
FLAG(AdobeContentIteratorFlags, initializeIgnoreSoftHyphenNative, 16)
