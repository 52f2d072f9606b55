#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/ (plainest working content).

Run from anywhere: python3 tools/make_resources.py. The outputs are committed; formats are those
read by GameDataLoader, GameState.loadLevelData, Career.loadRecords, ByteCodec (text chunks) and
Sprite (sprite chunks, see its top comment). Art is blank: only sizes and positions are real.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
sys.dont_write_bytecode = True      # no __pycache__ beside the tools
sys.path.insert(0, HERE)
from sprite_format import sprite_chunk, img, box, char_map, font_chunk  # noqa: E402


# ---------------------------------------------------------------- containers

def pack(chunks):
    """GameDataLoader.openResource: u8 N, N x int32 LE offsets, N-1 chunks."""
    offs = [0]
    for c in chunks:
        offs.append(offs[-1] + len(c))
    return bytes([len(offs)]) + b''.join(struct.pack('<i', o) for o in offs) + b''.join(chunks)


def unpack(data):
    n = data[0]
    offs = struct.unpack_from('<%di' % n, data, 1)
    base = 1 + 4 * n
    return [data[base + offs[i]:base + offs[i + 1]] for i in range(n - 1)]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- /m6, /m66 records

def rec(typ, vals):
    """Typed record: [size][type] pad, 3 header shorts, size-4 int16 values, trailer short."""
    return bytes([len(vals) + 4, typ, 0]) + bytes(6) + struct.pack('<%dh' % len(vals), *vals) + bytes(2)


def parse_records(data):
    """The record walk of GameDataLoader (types with a 7-byte header only)."""
    out, pos = [], 0
    while pos < len(data) - 1:
        size, typ = data[pos], data[pos + 1]
        out.append((typ, list(struct.unpack_from('<%dh' % (size - 4), data, pos + 9))))
        pos += 2 + 2 * size + 1
    assert pos == len(data)
    return out


# Move (moveGrid row) columns used by CombatEngine/BattleState; the rest stay 0.
KIND, ANIM, GUARD_LO, GUARD_HI, LOOP, NEXT, SPEED, POWER, SP_POWER, HIT_FROM, HIT_TO, SPARK, \
    SP_COST, CLS, REACT, PUSH, LOCK, BUBBLE, SP_DAMAGE, SIDE = range(20)
SHAKE, SLOWMO, INVULN, HP_REGEN, SP_REGEN, LOW_ANIM, BLOCK_REACT, DOWN_ANIM, GUARD_BREAK = \
    21, 22, 25, 26, 27, 28, 29, 30, 31

# Input rows (inputGrid): [flag index (GameDataLoader.flagMask), trigger 0 press/1 hold/2 release,
# move, first step, last step (last 0 = any step)]. The AI presses and releases, never holds.
F0, F1, UP, F3, LEFT, FIRE, RIGHT, F7, DOWN, F9 = range(10)
PRESS, HOLD, RELEASE = 0, 1, 2


def keys(*rows):
    return [[flag, trig, entry, 0, 0] for flag, trig, entry in rows]


PUNCHES = [(FIRE, PRESS, 3), (UP, PRESS, 4), (F1, PRESS, 6), (DOWN, PRESS, 5)]


def move(kind, anim, loop=0, nxt=0, **cols):
    """moveGrid row, 35 columns (32/33 = the input rows, filled in by m6())."""
    row = [0] * 35
    row[KIND], row[ANIM], row[LOOP], row[NEXT] = kind, anim, loop, nxt
    row[REACT], row[LOCK], row[DOWN_ANIM], row[GUARD_BREAK], row[BLOCK_REACT] = 10, -1, 49, 11, 12
    row[HP_REGEN] = row[SP_REGEN] = 1 if kind in (0, 3) else 0
    for k, v in cols.items():
        row[globals()[k.upper()]] = v
    return row


def attack(anim, power, sp_power, sp_cost, cls, push, kind=2, **cols):
    # strike steps ([9]/[10]) and the sweet spot ([34]) are left 0: CombatEngine.initHitWindows
    # computes them from the strike boxes of the anim
    return move(kind, anim, power=power, sp_power=sp_power, spark=2 if power >= 100 else 1,
                sp_cost=sp_cost, cls=cls, push=push, sp_damage=sp_power, **cols)


def moves():
    """66 moves (rows 0..65) with their input rows; the fighter anim of a move is its own index."""
    idle = keys((RIGHT, PRESS, 1), (LEFT, PRESS, 2), (F3, PRESS, 7), (F7, PRESS, 8), (F0, PRESS, 9),
                (F9, PRESS, 19), *PUNCHES)
    m = {i: (move(0, 0, loop=-1, nxt=-1), []) for i in range(66)}        # fillers: idle, no input
    m[0] = (move(0, 0, loop=-1, nxt=-1, guard_lo=10, guard_hi=10), idle)  # idle
    m[1] = (move(0, 1, loop=-1, nxt=-1, speed=70), keys((RIGHT, RELEASE, 0), *PUNCHES))  # forward
    m[2] = (move(0, 2, loop=-1, nxt=-1, speed=-60), keys((LEFT, RELEASE, 0), *PUNCHES))  # back
    m[3] = (attack(3, 60, 20, 40, 0, 6, shake=2), [])                    # jab
    m[4] = (attack(4, 90, 30, 60, 1, 6, shake=3), [])                    # hook
    m[5] = (move(3, 5, loop=-1, nxt=-1, guard_lo=80, guard_hi=60), keys((DOWN, RELEASE, 0)))  # guard
    m[6] = (attack(6, 130, 40, 100, 3, 10, shake=6), [])                 # uppercut
    m[7] = (attack(7, 70, 50, 50, 2, 6, shake=2), [])                    # body blow
    m[8] = (attack(8, 50, 20, 40, 0, 6, kind=11), [])                    # low blow (foul)
    m[9] = (move(9, 9), [])                                              # taunt
    m[10] = (move(1, 10, push=-8), [])                                   # hit reaction
    m[11] = (move(1, 11), [])                                            # guard broken
    m[12] = (move(3, 12, nxt=5, guard_lo=80, guard_hi=60), [])           # block reaction
    m[13] = (move(7, 13, down_anim=49), [])                              # fall mid-ring
    m[14] = (move(6, 14, down_anim=50), [])                              # fall on the ropes
    m[19] = (attack(19, 110, 30, 80, 1, 8, shake=4), [])                 # guard breaker
    m[28] = (move(5, 28), keys((FIRE, PRESS, 3), (UP, PRESS, 4)))        # dodge right, counters
    m[29] = (move(5, 29), keys((FIRE, PRESS, 3), (UP, PRESS, 4)))        # dodge left, counters
    m[61] = (attack(61, 0, 0, 0, 0, 0), [])                              # clinch try
    m[62] = (move(8, 62, loop=-1, nxt=-1), [])                           # clinch, grabber
    m[63] = (move(8, 63, loop=-1, nxt=-1), [])                           # clinch, grabbed
    m[64] = (move(1, 64), [])                                            # clinch won
    m[65] = (move(1, 65, push=-10), [])                                  # clinch lost
    return [m[i] for i in range(66)]


FIGHTERS = 40     # the ranking screen reads hero rows 4..38
NAME_IDS = FIGHTERS + 2


def fighter(i):
    """boxerGrid row: 54 columns (type 4: cols 0..29, type 11: cols 30..53)."""
    lv = 2 if i < 4 else (i - 4) // 9
    row = [0] * 54
    row[0] = i                                # name: table 5 entry +1 (fight) / +2 (career)
    row[20] = 105                             # body half-width 43*(col20-5)/100 = 43 px
    row[25] = i % 2                           # /m66 frame set
    row[26], row[27], row[28], row[29] = 800 + 220 * lv, 800 + 80 * lv, 100 + 5 * lv, 80 + 12 * lv
    row[31] = 2                               # HP regen % per s
    row[32] = {0: 40, 1: 37, 2: 38, 3: 39}.get(i, i - 3)   # rank (lower is better)
    row[33], row[34], row[35] = (0, 0, 0) if i < 4 else (20 - lv * 2 + i % 3, 5 + i % 4, 5 + lv)
    row[36] = 4                               # AI clinch mash per s
    row[43] = 80                              # counter (dodge) range px
    return row


STAGE_RGB = [(40, 40, 90), (90, 40, 40), (40, 90, 40), (90, 90, 40), (40, 90, 90), (90, 40, 90)]


def m6():
    body, first = b'', 0
    for row, inputs in moves():
        row[32], row[33] = first, len(inputs)
        first += len(inputs)
        body += rec(1, row) + b''.join(rec(5, r) for r in inputs)
    for i in range(FIGHTERS):
        row = fighter(i)
        body += rec(4, row[:30]) + rec(11, row[30:])
    chunks = [body]
    for s in range(6):
        # layers 0 (solid band, no sprite) and 1 (g7 chunk 0); tile maps g8 chunks 0/1 and 2/3
        extra = [0, 0, -1, -1, -1, -1, 0, 2, -1, -1, -1, -1]
        bonus = [0] * 26
        bonus[23:26] = STAGE_RGB[s]
        chunks.append(rec(2, extra) + rec(13, bonus))
    return pack(chunks)


def check_m6(data):
    chunks = unpack(data)
    assert len(chunks) == 7
    recs = parse_records(chunks[0])
    layout, inputs, cells = [], [], []
    for typ, vals in recs:
        if typ == 1:
            assert vals[32] == len(inputs)
            layout.append(vals + [0, 0, 0])
        elif typ == 5:
            inputs.append(vals)
        elif typ == 4:
            cells.append(list(vals))
        elif typ == 11:
            cells[-1] += vals
    assert len(layout) >= 66 and all(len(r) == 38 for r in layout)
    assert len(cells) == FIGHTERS and all(len(r) == 54 and r[26] > 0 and r[27] > 0 for r in cells)
    assert sum(r[33] for r in layout) == len(inputs)
    for r in layout:
        assert 0 <= r[REACT] < 66 and 0 <= r[GUARD_BREAK] < 66 and r[ANIM] < 93 and r[DOWN_ANIM] in (49, 50)
        for k in range(r[32], r[32] + r[33]):
            assert 0 <= inputs[k][0] <= 11 and 0 <= inputs[k][2] < len(layout)
    assert any(r[0] == 6 for r in layout) and any(r[0] == 7 for r in layout)
    for c in chunks[1:]:
        (t2, extra), (t13, bonus) = parse_records(c)
        assert t2 == 2 and len(extra) == 12 and t13 == 13 and len(bonus) == 26
    return layout, cells


def m66():
    body = b''
    for fs in range(2):                        # frame sets 0 and 1 (boxerGrid col 25)
        body += rec(10, [fs])
        for f in range(2):
            body += rec(8, [f, 0, 0, 0, 0]) + rec(6, [f, 0, 0, 0, 0]) + rec(7, [f, 0, 0, 0, 0, 0, 0])
    return pack([body])


def check_m66(data):
    recs = parse_records(unpack(data)[0])
    ids = [v[-1] for t, v in recs if t == 10]
    assert ids == [0, 1]
    for t, v in recs:
        assert t in (6, 7, 8, 10) and all(x > -1000 for x in v)


# ---------------------------------------------------------------- /m11 screen layouts

def obj(typ, x, y, words):
    """GameState.loadLevelData: u8 type, 2 skipped bytes, u16 x, u16 y, u8 n, n x u16."""
    return struct.pack('<BHHHB', typ, 0, x, y, len(words)) + struct.pack('<%dH' % len(words), *words)


def sprite_obj(x, y):
    # [3] GameState.sprites index 0 (= GameEngine.sprites[120]), [4] frame 0, [5] no anim, [6] not auto
    return obj(0, x, y, [0, 0, 0, 0, 0, 0, 0, 0])


def text_obj(x, y, w=84, h=12):
    # [3] w, [4] h, [5] v-align, [6] h-align, [8] palette, [10] font (uiSprites index)
    return obj(1, x, y, [w, h, 0, 0, 0, 0, 0, 0])


def layout(count, sprite_ids, pos=None):
    out = b''
    for i in range(count):
        p = pos(i) if pos else (4 + (i // 15 % 2) * 88, 20 + (i % 15) * 12)
        out += sprite_obj(*p[:2]) if i in sprite_ids else text_obj(*p)
    return out


CHARSET = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ.-'     # text 4 #301: name entry grid, rows of 7


def name_pos(i):
    if i < 28:
        return 22 + (i % 7) * 20, 90 + (i // 7) * 20
    if 39 <= i < 39 + 28:
        return name_pos(i - 39) + (16, 14)
    return {33: (22, 90), 34: (8, 20), 35: (40, 50), 36: (8, 190), 37: (8, 175)}.get(i, (8, 200))


def board_pos(i):
    # week board: 5/8/17 week cards (prev/next/this), 27 their clip box, 20-25 action icon rects,
    # 2 and 44 message boxes, 1 trainer portrait
    fixed = {1: (130, 30), 2: (4, 150, 168, 40), 5: (60, 110), 8: (60, 110), 17: (60, 110),
             6: (60, 112, 60, 12), 7: (60, 124, 60, 12), 18: (60, 112, 60, 12), 19: (60, 124, 60, 12),
             27: (0, 100, 176, 48), 28: (60, 110), 20: (30, 125), 21: (80, 125), 22: (130, 125),
             23: (0, 0, 20, 20), 24: (0, 0, 20, 20), 25: (0, 0, 20, 20), 44: (4, 150, 168, 40),
             45: (4, 196, 168, 12)}
    return fixed.get(i, (4 + (i // 15 % 2) * 88, 20 + (i % 15) * 12))


def rank_pos(i):
    if i == 2:
        return 4, 40, 168, 154                     # the list box: 14 rows of 11 px
    if 3 <= i < 87:
        k, j = divmod(i - 3, 6)
        return (4, 10, 30, 120, 150, 160)[j], 40 + k * 11
    return (8, 8 if i < 3 else 200)


def m11():
    rows = lambda: {s + j for s in range(3, 87, 6) for j in (0, 2, 4, 5)}
    layouts = [
        layout(67, set(range(28)) | {33}, name_pos),                        # 0 name entry
        layout(48, {0, 3, 29, 30, 32, 36, 37, 40, 41, 46, 47}, board_pos),  # 1 week board (20)
        layout(16, {2, 9}),                                                 # 2 opponent (30)
        layout(40, {6, 7, 8, 15, 16, 17, 24, 25, 26, 34, 35}),              # 3 training (60)
        layout(36, {1, 33, 5, 6, 7, 14, 15, 16, 23, 24, 25}),               # 4 training result (120)
        layout(90, rows() | {88, 89}, rank_pos),                            # 5 ranking (110)
        layout(40, {7, 14, 21, 36}),                                        # 6 stats (100)
        layout(45, {6, 7, 8, 9, 10, 14, 15, 16, 17, 21, 22, 23, 24, 36, 37, 38, 39, 41}),  # 7 result (80)
        layout(12, {6, 10}),                                                # 8 fight confirm (40)
        layout(86, {7 + 3 * k for k in range(26)}),                         # 9 tournaments (130)
        layout(36, {26, 27, 31}),                                           # 10 trainers (140)
        layout(8, set()),                                                   # 11 (unused)
    ]
    return pack(layouts)


def check_m11(data):
    chunks = unpack(data)
    assert len(chunks) == 12
    counts = []
    for entry in chunks:
        pos, objs = 0, []
        while pos < len(entry):
            n = entry[pos + 7]
            o = [entry[pos], entry[pos + 3], entry[pos + 5]] + list(entry[pos + 8:pos + 8 + 2 * n:2])
            objs.append(o)
            pos += 8 + 2 * n
        assert pos == len(entry)
        for o in objs:
            assert len(o) == 11 and (o[0] != 0 or o[3] in (0, 2, 3, 4, 5, 6, 7)) and (o[0] == 0 or o[3] > 0)
        counts.append(len(objs))
    assert counts[0] >= 39 + len(CHARSET) and counts[5] >= 90 and counts[1] >= 48
    return counts


# ---------------------------------------------------------------- /m111 career events

def reqs(wins=0, chance=100, once=1):
    # readRequirements slots 13..22: min stat5, min stat4, min stat10, bit (-1 none), min wins,
    # money below (-1 none), money at least (deducted), worst rank (-1 none), chance %, once-only
    return [0, 0, 0, -1, wins, -1, 0, -1, chance, once]


# Text ids (table 4) of the events: 310.. (see career_texts)
EV = 310


def tournament(title, weeks, opponents, prize, icon, wins=0, start=1):
    # slots 1..12, readRequirements, 23..26, N, ids
    mask = (1 << weeks) - 1
    return [2, title, title + 1, title + 2, title + 3, 0, icon, 0, prize, start, weeks, 1, mask] + \
        reqs(wins) + [0, 0, 0, 0, len(opponents)] + opponents


def fight(typ, title, opp, prize, start, wins=0):
    head = [typ, title, title + 1, title + 2, opp, prize, start, 2]
    return head + ([-1, -1] if typ == 4 else []) + reqs(wins)


def tip(base, start):
    return [6, base, 0, 0, 0, start, 0, 0] + reqs(once=1)


def trainer(row, msg, wins):
    return [7, row, msg] + reqs(wins)


def m111():
    c8 = [tournament(EV, 3, [4, 5, 6], 3000, 0),
          fight(4, EV + 4, 7, 2000, 4),
          fight(5, EV + 7, 8, 1500, 5, wins=2),
          tip(EV + 10, 0),
          trainer(1, EV + 14, 1)]
    c9 = [tournament(EV + 15, 2, [9, 10], 5000, 1, wins=3, start=4),
          trainer(2, EV + 19, 4)]
    enc = lambda recs: b''.join(struct.pack('<%di' % len(r), *r) for r in recs)
    return pack([b''] * 8 + [enc(c8), enc(c9)])


def check_m111(data):
    chunks = unpack(data)
    assert len(chunks) == 10 and not any(chunks[:8])
    rows = 0
    for c in chunks[8:]:
        words = struct.unpack('<%di' % (len(c) // 4), c)
        pos = 0
        while pos < len(words):
            t = words[pos]
            size = {2: 28 + words[pos + 27] if t == 2 else 0, 4: 20, 5: 18, 6: 18, 7: 13}.get(t, 1)
            if t == 2:
                n = words[pos + 27]
                assert bin(words[pos + 12] & ((1 << words[pos + 10]) - 1)).count('1') >= n
                assert 0 <= words[pos + 9] and words[pos + 9] + words[pos + 10] - 1 <= 8
                assert all(0 <= h < FIGHTERS for h in words[pos + 28:pos + 28 + n])
            if t == 7:
                assert 0 <= words[pos + 1] < 4
            pos += size
            rows += 1
        assert pos == len(words)
    assert rows <= 25


# ---------------------------------------------------------------- texts (ByteCodec.storeChunk)

def text_chunk(entries):
    """u16 N, N x u16 start offsets (from the first text byte), UTF-8 text; `entries` is a list or a
    dict id -> text (missing ids are empty: no code reads them)."""
    if isinstance(entries, dict):
        entries = [entries.get(i, '') for i in range(max(entries) + 1)]
    data, offs = b'', []
    for e in entries:
        offs.append(len(data))
        data += e.encode('utf-8')
    return struct.pack('<%dH' % (len(offs) + 1), len(offs), *offs) + data


def check_text(chunk, count):
    n = struct.unpack_from('<H', chunk)[0]
    offs = struct.unpack_from('<%dH' % n, chunk, 2)
    assert n >= count and list(offs) == sorted(offs) and offs[-1] <= len(chunk) - 2 - 2 * n


# text 0 (g0 c0): boot strings
TEXT0 = {0: 'Loading', 7: 'Press any key'}

# text 1 (g0 c1): menu entries and actions (MenuNav.screenTable ids), titles, soft keys, dialogs
TEXT1 = {
    0: 'Please wait', 1: 'Back', 2: 'Main menu', 3: 'Quick fight', 4: 'Options', 5: 'Help',
    6: 'Credits', 7: 'Exit', 8: 'Choose stage', 9: 'Stage 1', 10: 'Stage 2', 11: 'Stage 3',
    12: 'Stage 4', 13: 'Stage 5', 14: 'Stage 6', 15: 'Career', 17: 'Resume', 18: 'Exit game',
    19: 'Quit fight', 20: 'Difficulty', 21: 'Easy', 22: 'Normal', 23: 'Hard', 24: 'Pause',
    30: 'Loading', 31: 'Skip', 32: 'Select', 35: 'Enable sound?', 36: 'Yes', 37: 'No',
    39: 'Reset all', 40: 'New career', 42: 'Press 5 to go on', 43: 'Stage fight', 44: 'Practice',
    45: 'Sound: on', 46: 'Sound: off', 47: 'Vibration: on', 48: 'Vibration: off',
    49: 'All progress was reset.', 56: 'Cheats', 57: 'Cheats',
    58: 'God mode: on', 59: 'God mode: off', 60: 'Instant win: on', 61: 'Instant win: off',
    62: 'Instant loss: on', 63: 'Instant loss: off', 64: 'Show FPS: on', 65: 'Show FPS: off',
    68: 'OK', 70: 'Next', 72: 'Page %0/%1', 82: 'Locked. Win fights to open this stage.',
    83: 'All stages: on', 84: 'All stages: off', 85: 'No sound: on', 86: 'No sound: off',
    91: 'Loading', 92: 'Loading fight', 113: 'Press 5',
    114: 'Start a new career? The saved career will be lost.', 115: 'A new career was started.',
    116: 'Reset all progress? This cannot be undone.', 117: 'Exit the game?',
    118: 'Quit this fight?',
}

# text 8 (g0 c2): loading hints, body + title per hint (the body is drawn); entries padded to one length
HINTS = ['Press 5 to jab.', 'Hint', 'Press 2 for a hook.', 'Hint', 'Hold 8 to guard.', 'Hint',
         'Tap 6 close in to clinch.', 'Hint']
HINTS = [h.ljust(max(map(len, HINTS))) for h in HINTS]

# text 6 (g0 c3): rising numbers in the fight (GameEngine.showDamage draws entry 2 or 3, %0 = value)
TEXT6 = ['Bonus', 'Bonus', '%0', '%0']

# text 5 (g0 c4): fighter names; boxerGrid col 0 + 1 (fight) and + 2 (career)
NAMES = ['Boxer %d' % i for i in range(NAME_IDS)]

# text 9 (g0 c5): fight texts; bubble b uses entries 3+2b and 4+2b
BUBBLES = ['Combo x2', 'Combo x3', 'Combo x4', 'Dodge!', 'Critical!', 'Nice!', 'Ouch!', 'Tired!',
           'Come on!']
TEXT9 = {2: 'Press 5', 37: 'Results', 38: 'Round', 39: 'Total', 40: 'KO', 42: 'You win!',
         43: 'You lose', 64: 'Best punch award', 65: 'Iron chin award', 69: 'Disqualified',
         71: 'Clinch broken!', 89: 'Round over', 90: 'Fight over', 91: 'Round 1', 92: 'Round 2',
         93: 'Round 3', 94: 'Round 4', 103: 'Fight again from round 1?'}
for b, t in enumerate(BUBBLES):
    TEXT9[3 + 2 * b] = TEXT9[4 + 2 * b] = t

# text 7 (g0 c6): loaded by the boot script, read by no code
TEXT7 = ['Text 7']

# text 4 (g1 c0): career
TEXT4 = {
    29: 'Go', 51: 'Wins', 52: 'Losses', 53: 'KOs', 55: 'Menu', 57: 'Back', 58: 'OK', 59: 'Done',
    60: 'Delete', 61: 'Choose', 62: 'Enter your name', 63: 'Career', 64: 'Opponent',
    65: 'Fight', 67: 'Training', 68: 'Fight result', 69: 'Your stats', 70: 'Ranking',
    72: 'Tournaments', 77: 'Rest', 78: 'Rest this week.', 79: 'Train', 80: 'Train this week.',
    81: 'Tournament', 82: 'Fight in the tournament.', 83: 'Ranked fight',
    84: 'Fight a boxer near your rank.', 85: 'Special fight', 86: 'Fight the special match.',
    87: 'Exhibition', 88: 'Exhibition fight.', 89: 'Recover', 90: 'You must recover.',
    91: 'W ', 92: 'L ', 93: 'KO ', 94: 'Week ', 95: 'Rank ', 96: 'Money ',
    98: 'Power', 99: 'Stamina', 100: 'Speed', 109: 'Points', 114: 'Name:', 115: 'Gym work',
    116: 'Running', 117: 'Sparring', 136: 'Final rematch', 145: 'Rank', 147: 'Press 5',
    148: 'Max 5 letters', 149: 'Training done', 150: 'New tournament', 151: 'Special fight',
    152: 'Exhibition fight', 153: 'Your rank went up.', 154: 'Your rank went down.',
    155: 'Event over', 156: 'Form', 157: 'Money', 158: 'Old coach', 159: 'Street coach',
    160: 'Pro coach', 161: 'Star coach', 165: 'Free', 166: 'Fee 1000', 167: 'Fee 2000',
    168: 'Fee 5000', 172: 'A plain coach.', 173: 'Good at power.', 174: 'Good at speed.',
    175: 'Good at all.', 180: 'Coaches', 182: 'You ran out of money.', 183: 'Training result',
    184: 'Press 0 for stats', 185: 'You cannot rest now.', 186: 'You cannot train now.',
    187: 'You cannot fight now.', 240: 'Week over', 241: 'You are tired.', 242: 'Rest soon.',
    243: '?', 249: 'Stage 3 open', 250: 'Stage 4 open', 251: 'Stage 5 open', 252: 'Stage 6 open',
    253: 'Bonus open', 254: 'Fee', 255: 'Power', 256: 'Speed', 257: 'Stamina', 258: 'Money',
    259: 'Form', 260: 'Coach', 261: 'Coach', 262: 'Coach', 263: 'Hire', 238: 'You are worn out.',
    239: 'You are worn out and left the tournament.', 264: 'Hire the old coach?',
    265: 'Hire the street coach?', 266: 'Hire the pro coach?', 267: 'Hire the star coach?',
    285: '%0', 286: '%0,%1%2%3', 287: '%0,%1%2%3', 288: '-%0', 289: '-%0,%1%2%3',
    290: '-%0,%1%2%3', 291: 'You are number 1!', 292: 'Tired', 293: 'Yes', 294: 'No',
    295: '+', 296: '-', 297: 'Spend this week sparring?', 298: 'Rematch', 299: 'Final rematch',
    300: 'Sparring week', 301: CHARSET,
}
for r in range(4):
    TEXT4[188 + r] = 'Coach hello %d' % (r + 1)
    TEXT4[192 + r] = 'Coach: no money %d' % (r + 1)
for k in range(197, 211):
    TEXT4[k] = 'Coach: well done'
for k in range(218, 226):
    TEXT4[k] = 'Coach: bad luck'
EVENT_TEXTS = ['Cup A', 'Cup A', 'Cup A is open.', 'You won cup A.',
               'Special fight', 'Special fight', 'A special fight is set.',
               'Exhibition', 'Exhibition', 'An exhibition is set.',
               'Tip: rest when tired.', 'Tip: train often.', 'Tip: guard more.', 'Tip: jab first.',
               'The street coach can be hired.',
               'Cup B', 'Cup B', 'Cup B is open.', 'You won cup B.',
               'The pro coach can be hired.']
for k, t in enumerate(EVENT_TEXTS):
    TEXT4[EV + k] = t

# text 3 (g2 c0): credits (line 0 title, line 1 version label + MIDlet-Version, then lines)
TEXT3 = ['Credits', 'Version ', 'A boxing game', 'Code and data: the team', 'Thanks for playing']

# text 2 (g2 c1): help pages: titles 0..5, bodies 6..11
TEXT2 = ['Menus', 'Punches', 'Defence', 'Clinch', 'Rounds', 'Career',
         'Up and down choose, 5 or the left key selects, the right key goes back.',
         '5 jab, 2 hook, 1 uppercut, 3 body blow, 9 heavy punch, 4 and 6 move.',
         'Hold 8 to guard. Press 4 or 6 as a punch comes to dodge it.',
         'Tap 6 close to the other boxer to clinch, then press keys fast.',
         'Four rounds of one minute. A knock out ends the fight, or points decide.',
         'Train, rest and fight each week. Win to climb the ranking.']


def texts():
    g0 = [text_chunk(TEXT0), text_chunk(TEXT1), text_chunk(HINTS), text_chunk(TEXT6), text_chunk(NAMES),
          text_chunk(TEXT9), text_chunk(TEXT7)]
    return {'t0': pack(g0), 't1': pack([text_chunk(TEXT4)]),
            't2': pack([text_chunk(TEXT3), text_chunk(TEXT2)])}


def check_texts(files):
    g0 = unpack(files['t0'])
    for c, n in ((0, 8), (1, 119), (2, 2), (3, 4), (4, NAME_IDS), (5, 104)):
        check_text(g0[c], n)
    check_text(unpack(files['t1'])[0], EV + len(EVENT_TEXTS))
    check_text(unpack(files['t2'])[1], 12)


# ---------------------------------------------------------------- sprites (tools/sprite_format.py)

SPREAD = [(8 + 24 * k, 12 + 26 * k) for k in range(6)]
# sprite 97 parts: 0 image = hint / banner text box; anchors = parts 1..6: 2 caption ("press 5"),
# 3 loading bar, 4 hint title
UI_PARTS = [(88, 20), (88, 193), (20, 180), (88, 40), (88, 100), (88, 150)]


def blank(frames=10, anims=20, module=(40, 10), at=(0, 0), anchors=SPREAD, palettes=4):
    """Placeholder: every frame = one blank image (part 0) + anchor rects (kind 1, flag 1) used as
    text anchors / layout points; anim a = 4 steps of 3 ticks over frames 0..3."""
    fr = [[img(0, *at)] + [box(1, x, y, 20, 10, 1) for x, y in anchors]] * frames
    an = [[(k % min(frames, 4), 3) for k in range(4)]] * anims
    return sprite_chunk([module], fr, an, palettes)


def fighter_sprite():
    """Fighter (g6 c0); origin = the feet, facing right. Frames: 0 stand (body box), 1 dodge (no body),
    2 punch (strike box as part 0, then body), 3 clinch grab; 4..39 stand (more frames than the
    longest anim has steps). CombatEngine stops its body scan at flat part index p when
    partKinds[p] == 2, so the first strike box comes after the first 3 flat parts."""
    stand = [box(1, -12, -60, 24, 60), img(0, -12, -60)]
    frames = [stand, [img(0, -12, -60)], [box(2, 14, -50, 36, 8)] + stand,
              [box(2, 8, -55, 30, 20)] + stand] + [stand] * 36
    a = {i: [(0, 4)] for i in range(93)}

    def punch(windup, recover):       # 1 tick per step; strike steps found by initHitWindows
        return [(0, 1)] * windup + [(2, 1)] * 3 + [(0, 1)] * recover

    a[0] = [(0, 6)] * 4
    a[1] = a[2] = [(0, 3)] * 4
    a[3] = a[8] = punch(12, 6)
    a[4] = a[7] = punch(14, 7)
    a[6] = a[19] = punch(16, 8)
    a[5], a[9] = [(0, 4)] * 2, [(0, 5)] * 4
    a[10], a[11], a[12] = [(0, 3)] * 2, [(0, 4)] * 3, [(0, 3)] * 2
    a[13] = a[14] = [(0, 3)] * 4
    a[28] = a[29] = [(1, 4)] * 4
    a[49] = a[50] = [(0, 4)] * 25                      # get up; stay-down switch at steps 11, 24
    a[61] = [(0, 1)] * 4 + [(3, 1)] * 3 + [(0, 1)] * 4
    a[62] = a[63] = [(0, 4)] * 2
    a[64] = a[65] = [(0, 4)] * 3
    for k in (23, 26, 45, 46, 47, 48, 51, 79, 80, 81, 82, 83, 86, 87, 88, 91, 92):
        a[k] = [(0, 4)] * 4
    return sprite_chunk([(24, 60)] + [(8, 8)] * 159, frames, [a[i] for i in range(93)], 2)


def sprites():
    g = {}
    g['g3'] = pack([sprite_chunk([(40, 10)], [[img(0)]] * 4, [[(k % 4, 4) for k in range(8)]]),
                    blank(100, module=(160, 40), at=(8, 60), anchors=UI_PARTS), blank(10)])
    g['f4'] = pack([char_map(), font_chunk(6, 11, spacing=0)])       # char map, font
    g['g5'] = pack([blank(4)])                                       # title background
    g['g6'] = pack([fighter_sprite()])
    g['g7'] = pack([sprite_chunk([(16, 16)], [[img(0)]], [[0]])])    # stage layer (tiles unused)
    panel = [[img(0)], [img(0)] + [box(1, 8 + 8 * k, 20 + 4 * k, 6, 6, 1) for k in range(20)]]
    g['g13'] = pack([b'', blank(20), blank(10), blank(10), blank(10), b'', blank(30), b'', blank(10),
                     sprite_chunk([(40, 10)], panel * 2, [[0]] * 4, 2)])
    g['g14'] = pack([blank(10)])                                     # 110 hit spark / messages
    g['g16'] = pack([blank(100), blank(50), blank(10)] + [blank(50)] * 5)   # 120, 122, 96, 123..127
    return g


def parse_sprite(d):
    """Reads a sprite chunk back (Sprite.java's format): returns (palettes, metrics, modules, frames, anims)."""
    pos = [0]

    def take(fmt):
        v = struct.unpack_from('<' + fmt, d, pos[0])
        pos[0] += struct.calcsize('<' + fmt)
        return v

    pal, k = take('BB')
    metrics = take('%dB' % k)
    modules = [take('BB') for _ in range(take('H')[0])]
    frames = []
    for _ in range(take('H')[0]):
        flags, n = take('BB')
        frames.append([take('BHBhhBB') for _ in range(n)])
    anims = [[take('HB') for _ in range(take('B')[0])] for _ in range(take('H')[0])]
    assert pos[0] == len(d)
    return pal, metrics, modules, frames, anims


def check_sprites(files):
    need = {'g3': (0, 1, 2), 'f4': (0, 1), 'g5': (0,), 'g6': (0,), 'g7': (0,),
            'g13': (1, 2, 3, 4, 6, 8, 9), 'g14': (0,), 'g16': (0, 1, 2, 3, 4, 5, 6, 7)}
    for name, chunks in need.items():
        got = unpack(files[name])
        assert all(got[c] for c in chunks), name
        for c in chunks:
            if (name, c) != ('f4', 0):
                parse_sprite(got[c])
    _, _, modules, frames, anims = parse_sprite(unpack(files['g6'])[0])
    assert len(modules) >= 160 and len(anims) == 93 and len(frames) > max(len(a) for a in anims)
    kinds = [p[0] for f in frames for p in f]
    assert 2 not in kinds[:max(len(f) for f in frames)]             # CombatEngine partKinds scan
    for a in (3, 4, 6, 7, 8, 19, 61):
        assert any(frames[f][0][0] == 2 for f, t in anims[a])          # strike box in cell 0
    assert all(any(p[0] == 1 for p in frames[f]) for f, t in anims[0])  # body box
    ui = parse_sprite(unpack(files['g3'])[1])
    assert len(ui[3]) > 75 and len(ui[4]) > 12


# ---------------------------------------------------------------- sounds (ByteCodec.loadSound: MIDI)

def midi(note):
    """Format-0 MIDI file, one track, 96 ticks per quarter, one note (34 bytes)."""
    return bytes.fromhex('4D546864000000060000000100604D54726B0000000C'
                         '0090%02X6460 80%02X00 00FF2F00'.replace(' ', '') % (note, note))


def sounds():
    return {'s17': pack([midi(60), midi(72)]), 's18': pack([midi(48 + k) for k in range(10)])}


def tiles():
    """Tile maps (g8): layer 0 40x2, layer 1 30x4, all cells -1 (empty: nothing drawn)."""
    return {'b8': pack([b'\xff' * 80, bytes([40, 2]), b'\xff' * 120, bytes([30, 4])])}


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'m6': m6(), 'm66': m66(), 'm11': m11(), 'm111': m111()}
    check_m6(files['m6'])
    check_m66(files['m66'])
    check_m11(files['m11'])
    check_m111(files['m111'])
    files.update(texts())
    check_texts(files)
    files.update(sprites())
    check_sprites(files)
    files.update(sounds())
    files.update(tiles())
    for name, data in files.items():
        write(name, data)


if __name__ == '__main__':
    main()
