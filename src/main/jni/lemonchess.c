/*
 * lemonchess: the rules and the computer opponent of the xiangqi game, called by
 * com.lemon.chess.ChessMain over JNI.
 *
 * Squares: a 16-wide padded board, square = (column + 3) + (row + 3) * 16, row 0 at the top
 * (black's back rank); red plays from the bottom. Pieces: red 16..31, black 32..47 (red + 16):
 * +0 king, +1..2 advisors, +3..4 bishops, +5..6 knights, +7..8 rooks, +9..10 cannons, +11..15 pawns.
 * A move is from | to << 8.
 */
#include <jni.h>
#include <ctype.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAXH 4096
#define MAXPLY 96
#define MATE 30000
#define WIN (MATE - 200)
#define TTSIZE (1 << 20)

enum { KING, ADVISOR, BISHOP, KNIGHT, ROOK, CANNON, PAWN };
static const int TYPE[16] = { KING, ADVISOR, ADVISOR, BISHOP, BISHOP, KNIGHT, KNIGHT, ROOK, ROOK,
		CANNON, CANNON, PAWN, PAWN, PAWN, PAWN, PAWN };
static const int FIRST[7] = { 0, 1, 3, 5, 7, 9, 11 }, COUNT[7] = { 1, 2, 2, 2, 2, 2, 5 };
static const int VALUE[7] = { 0, 120, 120, 270, 600, 285, 30 };
static const int ORTH[4] = { -16, 16, -1, 1 }, DIAG[4] = { -17, -15, 15, 17 };
static const int KNIGHT_TO[8] = { -33, -31, -18, -14, 14, 18, 31, 33 };
static const int KNIGHT_LEG[8] = { -16, -16, -1, 1, -1, 1, 16, 16 };

#define COL(s) (((s) & 15) - 3)
#define ROW(s) (((s) >> 4) - 3)
#define SQ(c, r) ((c) + 3 + ((r) + 3) * 16)
#define SIDE(piece) ((piece) >> 5)

typedef struct {
	unsigned char from, to, cap;
	uint64_t key; /* the key before the move */
} Hist;

typedef struct {
	unsigned char sq[256], at[48];
	int side, n;
	uint64_t key;
	Hist h[MAXH];
} Pos;

typedef struct {
	uint64_t key;
	int32_t move;
	int16_t score;
	int8_t depth, flag;
} Entry;
enum { EXACT, LOWER, UPPER };

static Pos start, game, work; /* start: the position last loaded; work: the search's copy */
static uint64_t Z[48][256], ZSIDE, stdkey;
static Entry *tt;
static int hist[256][256];
static char fen[256];
static int book[64][32], booklen[64], nbook;
static int maxdepth = 8, limit_ms = 2000, rootbest, nodes, iteration;
static volatile int stop, searching;
static struct timespec t0;

static int on_board(int s) {
	return s >= 0 && s < 256 && COL(s) >= 0 && COL(s) < 9 && ROW(s) >= 0 && ROW(s) < 10;
}

static int in_palace(int s, int side) {
	return on_board(s) && COL(s) >= 3 && COL(s) <= 5 && (side ? ROW(s) <= 2 : ROW(s) >= 7);
}

static int own_half(int s, int side) {
	return side ? ROW(s) <= 4 : ROW(s) >= 5;
}

static void copy(Pos *dst, const Pos *src) {
	memcpy(dst, src, offsetof(Pos, h) + src->n * sizeof(Hist));
}

static void place(Pos *p, int piece, int s) {
	p->sq[s] = piece;
	p->at[piece] = s;
	p->key ^= Z[piece][s];
}

/* Pseudo-legal moves of the side to move; only captures when caps is set. */
static int gen(const Pos *p, int *mv, int caps) {
	int n = 0, s = p->side, base = 16 + 16 * s, i, k, t;
#define ADD(to) do { int c_ = p->sq[to]; if (c_ ? SIDE(c_) != s : !caps) mv[n++] = from | (to) << 8; } while (0)
	for (i = 0; i < 16; i++) {
		int from = p->at[base + i];
		if (!from)
			continue;
		switch (TYPE[i]) {
		case KING:
		case ADVISOR:
			for (k = 0; k < 4; k++) {
				t = from + (TYPE[i] == KING ? ORTH[k] : DIAG[k]);
				if (in_palace(t, s))
					ADD(t);
			}
			break;
		case BISHOP:
			for (k = 0; k < 4; k++) {
				t = from + 2 * DIAG[k];
				if (on_board(t) && own_half(t, s) && !p->sq[from + DIAG[k]])
					ADD(t);
			}
			break;
		case KNIGHT:
			for (k = 0; k < 8; k++) {
				t = from + KNIGHT_TO[k];
				if (on_board(t) && !p->sq[from + KNIGHT_LEG[k]])
					ADD(t);
			}
			break;
		case ROOK:
		case CANNON:
			for (k = 0; k < 4; k++) {
				for (t = from + ORTH[k]; on_board(t) && !p->sq[t]; t += ORTH[k])
					if (!caps)
						mv[n++] = from | t << 8;
				if (on_board(t) && TYPE[i] == CANNON)
					for (t += ORTH[k]; on_board(t) && !p->sq[t]; t += ORTH[k])
						;
				if (on_board(t) && SIDE(p->sq[t]) != s)
					mv[n++] = from | t << 8;
			}
			break;
		case PAWN:
			t = from + (s ? 16 : -16);
			if (on_board(t))
				ADD(t);
			if (!own_half(from, s)) {
				if (on_board(from - 1))
					ADD(from - 1);
				if (on_board(from + 1))
					ADD(from + 1);
			}
			break;
		}
	}
	return n;
}

/* Whether side's king is attacked, the facing kings included. */
static int in_check(const Pos *p, int side) {
	int k = p->at[16 + 16 * side], e = 1 - side, i, j, t, c;
	if (!k)
		return 1;
	for (i = 0; i < 4; i++) {
		for (t = k + ORTH[i]; on_board(t) && !p->sq[t]; t += ORTH[i])
			;
		if (!on_board(t))
			continue;
		c = p->sq[t];
		if (SIDE(c) == e && (TYPE[c & 15] == ROOK || (TYPE[c & 15] == KING && (i < 2))))
			return 1;
		for (t += ORTH[i]; on_board(t) && !p->sq[t]; t += ORTH[i])
			;
		if (on_board(t) && SIDE(p->sq[t]) == e && TYPE[p->sq[t] & 15] == CANNON)
			return 1;
	}
	for (i = 5; i <= 6; i++) {
		int n = p->at[16 + 16 * e + i];
		for (j = 0; n && j < 8; j++)
			if (n + KNIGHT_TO[j] == k && !p->sq[n + KNIGHT_LEG[j]])
				return 1;
	}
	/* an enemy pawn one step behind the king, seen from the pawn, or beside it (it has crossed) */
	int pawns[3] = { k - (e ? 16 : -16), k - 1, k + 1 };
	for (i = 0; i < 3; i++) {
		c = p->sq[pawns[i]];
		if (c && SIDE(c) == e && TYPE[c & 15] == PAWN)
			return 1;
	}
	return 0;
}

static void make(Pos *p, int mv) {
	int from = mv & 255, to = mv >> 8, c = p->sq[from], cap = p->sq[to];
	Hist *h = &p->h[p->n++];
	h->from = from;
	h->to = to;
	h->cap = cap;
	h->key = p->key;
	if (cap) {
		p->at[cap] = 0;
		p->key ^= Z[cap][to];
	}
	p->sq[from] = 0;
	p->key ^= Z[c][from] ^ ZSIDE;
	place(p, c, to);
	p->side ^= 1;
}

static void unmake(Pos *p) {
	Hist *h = &p->h[--p->n];
	int c = p->sq[h->to];
	p->sq[h->from] = c;
	p->at[c] = h->from;
	p->sq[h->to] = h->cap;
	if (h->cap)
		p->at[h->cap] = h->to;
	p->key = h->key;
	p->side ^= 1;
}

/* Makes mv and keeps it when it leaves the mover's king safe. */
static int try_move(Pos *p, int mv) {
	make(p, mv);
	if (in_check(p, p->side ^ 1)) {
		unmake(p);
		return 0;
	}
	return 1;
}

static int legal(Pos *p, int mv) {
	int moves[128], n = gen(p, moves, 0), i;
	for (i = 0; i < n; i++)
		if (moves[i] == mv && try_move(p, mv)) {
			unmake(p);
			return 1;
		}
	return 0;
}

static int has_legal(Pos *p) {
	int moves[128], n = gen(p, moves, 0), i;
	for (i = 0; i < n; i++)
		if (try_move(p, moves[i])) {
			unmake(p);
			return 1;
		}
	return 0;
}

/* The same position, with the same side to move, since the last capture. */
static int repeats(const Pos *p) {
	int i, count = 0;
	for (i = p->n - 1; i >= 0 && !p->h[i].cap; i--)
		if ((p->n - i) % 2 == 0 && p->h[i].key == p->key)
			count++;
	return count;
}

/* 6 mate, 1 third repetition, 2 sixty moves each without a capture, 0 no piece can cross the
 * river, 8 check, 9 capture, 10 plain move. */
static int result(Pos *p) {
	int i, quiet = 0, attackers = 0;
	if (!has_legal(p))
		return 6;
	if (repeats(p) >= 2)
		return 1;
	for (i = p->n - 1; i >= 0 && !p->h[i].cap; i--)
		quiet++;
	if (quiet >= 120)
		return 2;
	for (i = 16; i < 48; i++)
		if (p->at[i] && TYPE[i & 15] >= KNIGHT)
			attackers++;
	if (!attackers)
		return 0;
	if (in_check(p, p->side))
		return 8;
	return p->n && p->h[p->n - 1].cap ? 9 : 10;
}

static int eval(const Pos *p) {
	int v[2] = { 0, 0 }, c;
	for (c = 16; c < 48; c++) {
		int s = p->at[c], side = SIDE(c), t = TYPE[c & 15], x;
		if (!s)
			continue;
		x = VALUE[t];
		if (t == PAWN && !own_half(s, side))
			x += 40 - 6 * abs(COL(s) - 4) - (ROW(s) == (side ? 9 : 0) ? 30 : 0);
		if (t == KNIGHT || t == CANNON)
			x += 12 - 3 * abs(COL(s) - 4);
		v[side] += x;
	}
	return v[p->side] - v[p->side ^ 1];
}

static long elapsed_ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (t.tv_sec - t0.tv_sec) * 1000 + (t.tv_nsec - t0.tv_nsec) / 1000000;
}

/* The first iteration always ends, so that there is a move to play. */
static int timed_out(void) {
	if (iteration == 1)
		return 0;
	if ((++nodes & 1023) == 0 && elapsed_ms() >= limit_ms)
		stop = 1;
	return stop;
}

/* Orders the moves: the hash move, captures by the most valuable victim, then history. */
static void order(const Pos *p, int *mv, int n, int first) {
	int key[128], i, j;
	for (i = 0; i < n; i++) {
		int from = mv[i] & 255, to = mv[i] >> 8, cap = p->sq[to];
		key[i] = mv[i] == first ? 1 << 30
				: cap ? (1 << 24) + VALUE[TYPE[cap & 15]] * 8 - VALUE[TYPE[p->sq[from] & 15]] / 8
				: hist[from][to];
		for (j = i; j > 0 && key[j - 1] < key[j]; j--) {
			int k = key[j], m = mv[j];
			key[j] = key[j - 1];
			mv[j] = mv[j - 1];
			key[j - 1] = k;
			mv[j - 1] = m;
		}
	}
}

static int qsearch(Pos *p, int alpha, int beta, int ply) {
	int check = in_check(p, p->side), best = -MATE + ply, mv[128], n, i;
	if (timed_out())
		return 0;
	if (!check) {
		best = eval(p);
		if (best >= beta || ply >= MAXPLY)
			return best;
		if (best > alpha)
			alpha = best;
	}
	n = gen(p, mv, !check);
	order(p, mv, n, 0);
	for (i = 0; i < n; i++) {
		int score;
		if (!try_move(p, mv[i]))
			continue;
		score = ply >= MAXPLY ? eval(p) : -qsearch(p, -beta, -alpha, ply + 1);
		unmake(p);
		if (stop)
			return 0;
		if (score > best) {
			best = score;
			if (score > alpha)
				alpha = score;
			if (score >= beta)
				break;
		}
	}
	return best;
}

static int search(Pos *p, int depth, int alpha, int beta, int ply) {
	int best = -MATE + ply, bestmv = 0, first = 0, a0 = alpha, mv[128], n, i, legal_moves = 0;
	Entry *e;
	if (ply && repeats(p))
		return 0;
	if (in_check(p, p->side))
		depth++;
	if (depth <= 0 || ply >= MAXPLY)
		return qsearch(p, alpha, beta, ply);
	if (timed_out())
		return 0;
	e = tt ? &tt[p->key & (TTSIZE - 1)] : NULL;
	if (e && e->key == p->key) {
		int s = e->score >= WIN ? e->score - ply : e->score <= -WIN ? e->score + ply : e->score;
		first = e->move;
		if (ply && e->depth >= depth && (e->flag == EXACT || (e->flag == LOWER && s >= beta)
				|| (e->flag == UPPER && s <= alpha)))
			return s;
	}
	n = gen(p, mv, 0);
	order(p, mv, n, first);
	for (i = 0; i < n; i++) {
		int score;
		if (!try_move(p, mv[i]))
			continue;
		legal_moves++;
		score = -search(p, depth - 1, -beta, -alpha, ply + 1);
		unmake(p);
		if (stop)
			return 0;
		if (score > best) {
			best = score;
			bestmv = mv[i];
			if (score > alpha)
				alpha = score;
			if (score >= beta) {
				if (!p->sq[mv[i] >> 8])
					hist[mv[i] & 255][mv[i] >> 8] += depth * depth;
				break;
			}
		}
	}
	if (!legal_moves)
		return -MATE + ply;
	if (e) {
		e->key = p->key;
		e->move = bestmv;
		e->score = best >= WIN ? best + ply : best <= -WIN ? best - ply : best;
		e->depth = depth;
		e->flag = best <= a0 ? UPPER : best >= beta ? LOWER : EXACT;
	}
	if (!ply)
		rootbest = bestmv;
	return best;
}

/* Iterative deepening within maxdepth plies and limit_ms; the best move, its score in *score. */
static int think(int *score) {
	int d, best = 0;
	searching = 1;
	stop = 0;
	nodes = 0;
	clock_gettime(CLOCK_MONOTONIC, &t0);
	memset(hist, 0, sizeof hist);
	copy(&work, &game);
	*score = 0;
	for (d = 1; d <= maxdepth; d++) {
		int s = search(&work, iteration = d, -MATE, MATE, 0);
		if (stop && best)
			break;
		best = rootbest;
		*score = s;
		if (stop || s >= WIN || s <= -WIN)
			break;
	}
	searching = 0;
	return best;
}

/* A reply from the book while the game, begun at the standard opening, follows one of its lines. */
static int book_move(void) {
	int cands[64], n = 0, l, i;
	if (start.key != stdkey)
		return 0;
	for (l = 0; l < nbook; l++) {
		if (booklen[l] <= game.n)
			continue;
		for (i = 0; i < game.n && book[l][i] == (game.h[i].from | game.h[i].to << 8); i++)
			;
		if (i == game.n)
			cands[n++] = book[l][i];
	}
	if (!n)
		return 0;
	l = cands[rand() % n];
	return legal(&game, l) ? l : 0;
}

/* Chinese notation of black's move mv, in GB2312, e.g. 炮8平5, 前车进1. */
static void notation(const Pos *p, int mv, char *out) {
	static const char *NAME[7] = { "\xbd\xab" /* 将 */, "\xca\xbf" /* 士 */, "\xcf\xf3" /* 象 */,
			"\xc2\xed" /* 马 */, "\xb3\xb5" /* 车 */, "\xc5\xda" /* 炮 */, "\xd7\xe4" /* 卒 */ };
	int from = mv & 255, to = mv >> 8, c = p->sq[from], t = TYPE[c & 15], ahead = 0, behind = 0, j;
	int dr = ROW(to) - ROW(from);
	for (j = FIRST[t]; j < FIRST[t] + COUNT[t]; j++) {
		int s = p->at[(c & 0x30) + j];
		if (s && s != from && COL(s) == COL(from))
			*(ROW(s) > ROW(from) ? &ahead : &behind) += 1;
	}
	if (!ahead && !behind)
		sprintf(out, "%s%d", NAME[t], COL(from) + 1);
	else
		sprintf(out, "%s%s", !ahead ? "\xc7\xb0" /* 前 */ : !behind ? "\xba\xf3" /* 后 */ : "\xd6\xd0" /* 中 */, NAME[t]);
	sprintf(out + strlen(out), "%s%d", !dr ? "\xc6\xbd" /* 平 */ : dr > 0 ? "\xbd\xf8" /* 进 */ : "\xcd\xcb" /* 退 */,
			!dr || t == ADVISOR || t == BISHOP || t == KNIGHT ? COL(to) + 1 : abs(dr));
}

/* Plays black's move, tells the activity its notation, and gives the result code. */
static jint play(JNIEnv *env, jobject obj, int mv, int resign) {
	char text[16];
	jbyteArray bytes;
	int r;
	notation(&game, mv, text);
	make(&game, mv);
	bytes = (*env)->NewByteArray(env, strlen(text));
	(*env)->SetByteArrayRegion(env, bytes, 0, strlen(text), (const jbyte *) text);
	(*env)->CallVoidMethod(env, obj,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "SetViewBytes", "([B)V"), bytes);
	(*env)->DeleteLocalRef(env, bytes);
	r = result(&game);
	return resign && r != 6 ? -1 : r;
}

static int to_move(jshort src, jshort dst) {
	return src >= 0 && src < 256 && dst >= 0 && dst < 256 ? src | dst << 8 : 0;
}

static void load_fen(Pos *p, const char *f) {
	int r = 0, c = 0, j;
	memset(p, 0, offsetof(Pos, h));
	for (; *f && *f != ' '; f++) {
		const char *k = strchr("kabnrcpeh", tolower((unsigned char) *f));
		if (*f == '/') {
			r++;
			c = 0;
		} else if (*f >= '1' && *f <= '9') {
			c += *f - '0';
		} else if (k && r < 10 && c < 9) {
			int t = "012345623"[k - "kabnrcpeh"] - '0', base = isupper((unsigned char) *f) ? 16 : 32;
			for (j = FIRST[t]; j < FIRST[t] + COUNT[t] && p->at[base + j]; j++)
				;
			if (j < FIRST[t] + COUNT[t])
				place(p, base + j, SQ(c, r));
			c++;
		}
	}
	if (f[0] == ' ' && f[1] == 'b') {
		p->side = 1;
		p->key ^= ZSIDE;
	}
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_lemon_chess_ChessMain_##name

JNI(jint, InitData)(JNIEnv *env, jobject obj) {
	static uint64_t x = 0x9e3779b97f4a7c15ULL;
	int i, j;
	if (!ZSIDE) {
		for (i = 0; i < 48; i++)
			for (j = 0; j < 256; j++) {
				x ^= x << 13, x ^= x >> 7, x ^= x << 17;
				Z[i][j] = x;
			}
		ZSIDE = x * 31;
		load_fen(&start, "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w");
		stdkey = start.key;
		copy(&game, &start);
		srand(time(NULL));
	}
	if (!tt)
		tt = calloc(TTSIZE, sizeof(Entry));
	return tt ? 1 : 0;
}

JNI(jint, UnInitData)(JNIEnv *env, jobject obj) {
	stop = 1;
	while (searching)
		usleep(1000);
	free(tt);
	tt = NULL;
	return 0;
}

JNI(jboolean, IsHashTableNull)(JNIEnv *env, jobject obj) {
	return tt == NULL;
}

JNI(void, StopGame)(JNIEnv *env, jobject obj) {
	stop = 1;
}

JNI(void, setDepth)(JNIEnv *env, jobject obj, jint depth, jint ms) {
	maxdepth = depth;
	limit_ms = ms;
}

JNI(void, SetFenData)(JNIEnv *env, jobject obj, jbyteArray data) {
	int len = (*env)->GetArrayLength(env, data);
	if (len > (int) sizeof fen - 1)
		len = sizeof fen - 1;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) fen);
	fen[len] = 0;
}

JNI(void, LoadtFenData)(JNIEnv *env, jobject obj) {
	load_fen(&start, fen);
	copy(&game, &start);
}

JNI(void, NewPlay)(JNIEnv *env, jobject obj) {
	copy(&game, &start);
}

/* The book: one line of play from the standard opening a line, moves such as h2e2 apart. */
JNI(void, InitBookData)(JNIEnv *env, jobject obj, jbyteArray data, jint len) {
	char *text = malloc(len + 1), *s;
	if (!text || len <= 0) {
		free(text);
		return;
	}
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) text);
	text[len] = 0;
	nbook = 0;
	for (s = strtok(text, "\r\n"); s && nbook < 64; s = strtok(NULL, "\r\n")) {
		int n = 0;
		for (; *s && n < 32; s++) {
			if (s[0] >= 'a' && s[0] <= 'i' && isdigit((unsigned char) s[1]) && s[2] >= 'a' && s[2] <= 'i'
					&& isdigit((unsigned char) s[3])) {
				book[nbook][n++] = SQ(s[0] - 'a', '9' - s[1]) | SQ(s[2] - 'a', '9' - s[3]) << 8;
				s += 3;
			}
		}
		if (n)
			booklen[nbook++] = n;
	}
	free(text);
}

JNI(void, ReadBoardData)(JNIEnv *env, jobject obj, jbyteArray data) {
	jbyte b[90];
	int i;
	for (i = 0; i < 90; i++)
		b[i] = game.sq[SQ(i % 9, i / 9)];
	(*env)->SetByteArrayRegion(env, data, 0, 90, b);
}

JNI(jboolean, LegalMove)(JNIEnv *env, jobject obj, jshort src, jshort dst) {
	return legal(&game, to_move(src, dst));
}

JNI(jint, UserMakeMove)(JNIEnv *env, jobject obj, jshort src, jshort dst) {
	int mv = to_move(src, dst);
	if (game.n >= MAXH - MAXPLY - 1 || !legal(&game, mv))
		return -2;
	make(&game, mv);
	return result(&game);
}

JNI(jint, ComputerMove)(JNIEnv *env, jobject obj, jshort src, jshort dst) {
	int mv = to_move(src, dst);
	if (game.n >= MAXH - MAXPLY - 1 || !legal(&game, mv))
		return -2;
	return play(env, obj, mv, 0);
}

/* Black's move from the book, else from the search; -1 when the search finds black mated by force. */
JNI(jint, ComputerThink)(JNIEnv *env, jobject obj, jint state) {
	int score = 0, mv = book_move();
	if (!mv)
		mv = think(&score);
	if (!mv || game.n >= MAXH - MAXPLY - 1)
		return 6;
	return play(env, obj, mv, score <= -WIN);
}

JNI(void, ReadSteps)(JNIEnv *env, jobject obj, jbyteArray data) {
	jbyte b[64] = { 0 };
	int len = (*env)->GetArrayLength(env, data);
	if (len > 64)
		len = 64;
	if (game.n && len >= 4) {
		Hist *h = &game.h[game.n - 1];
		b[0] = 'a' + COL(h->from);
		b[1] = '9' - ROW(h->from);
		b[2] = 'a' + COL(h->to);
		b[3] = '9' - ROW(h->to);
	}
	(*env)->SetByteArrayRegion(env, data, 0, len, b);
}

/* Takes back moves until red is to move again; false when there is nothing to take back. */
JNI(jboolean, Undo)(JNIEnv *env, jobject obj) {
	if (!game.n)
		return 0;
	unmake(&game);
	if (game.side && game.n)
		unmake(&game);
	return 1;
}

/* The game so far: the first position's 90 squares, its side to move, then from and to of each
 * move. Nothing when no move was made. */
JNI(jint, ReadMoveData)(JNIEnv *env, jobject obj, jbyteArray data, jint alen) {
	jbyte b[91 + 2 * MAXH];
	int i, len = 91 + 2 * game.n;
	if (!game.n)
		return 0;
	for (i = 0; i < 90; i++)
		b[i] = start.sq[SQ(i % 9, i / 9)];
	b[90] = start.side;
	for (i = 0; i < game.n; i++) {
		b[91 + 2 * i] = game.h[i].from;
		b[92 + 2 * i] = game.h[i].to;
	}
	if (len > alen)
		len = alen;
	(*env)->SetByteArrayRegion(env, data, 0, len, b);
	return len;
}

JNI(void, SetMoveData)(JNIEnv *env, jobject obj, jbyteArray data, jint alen) {
	unsigned char b[91 + 2 * MAXH];
	int i;
	if (alen < 91 || alen > (int) sizeof b)
		return;
	(*env)->GetByteArrayRegion(env, data, 0, alen, (jbyte *) b);
	memset(&start, 0, offsetof(Pos, h));
	for (i = 0; i < 90; i++)
		if (b[i] >= 16 && b[i] < 48)
			place(&start, b[i], SQ(i % 9, i / 9));
	if (b[90]) {
		start.side = 1;
		start.key ^= ZSIDE;
	}
	copy(&game, &start);
	for (i = 91; i + 1 < alen && legal(&game, b[i] | b[i + 1] << 8); i += 2)
		make(&game, b[i] | b[i + 1] << 8);
}
