#!/usr/bin/env python3
"""Writes the game's binary data files to src/main/resources (run from the project root).

All values little-endian. A pack is: u16 entry count, then per entry u8 type, u32 length and the
bytes (README.md). The art is placeholder: single-colour boxes in TextLayout's sprite format.
  /1   sprites: blocks 0..13 are GameState.sprites (ResourceData.entries), block 14 the font
  /2   the level: 0 tile layer size (s16 columns, s16 rows), 1 cells (u16 tile per cell), 2 entity records
  /3   sounds (type 1 = MIDI)
  /16  tables read by TableLoader: 0 type parameters, 1 consumables, 2 gear, 5 key items, 13..17 quests
"""
import struct

OUT = "src/main/resources/"

def pack(entries):
    out = struct.pack("<H", len(entries))
    for kind, data in entries:
        out += struct.pack("<BI", kind, len(data)) + data
    return out

def c4444(argb):
    a, r, g, b = argb >> 28 & 15, argb >> 20 & 15, argb >> 12 & 15, argb >> 4 & 15
    return a << 12 | r << 8 | g << 4 | b

def sprite(modules, frames, anims, palettes):
    """modules: (w, h, fill, border) colour indexes (border None = none, fill 0 = clear);
    frames: list of (fms, bounds or None), fm = (module, x, y); anims: lists of (frame, time);
    palettes: lists of ARGB colours, index 0 transparent."""
    out = struct.pack("<HI", 0, 0x01000000)
    out += struct.pack("<H", len(modules))
    for w, h, fill, border in modules:
        out += struct.pack("<BBB", 0, w, h)
    fms = []
    for f, _ in frames:
        fms += f
    out += struct.pack("<H", len(fms))
    for m, x, y in fms:
        out += struct.pack("<BbbB", m, x, y, 0)
    out += struct.pack("<H", len(frames))
    first = 0
    for f, _ in frames:
        out += struct.pack("<BH", len(f), first)
        first += len(f)
    for f, bounds in frames:
        if bounds is None:
            xs = [x for m, x, y in f] + [x + modules[m][0] for m, x, y in f]
            ys = [y for m, x, y in f] + [y + modules[m][1] for m, x, y in f]
            bounds = (min(xs), min(ys), max(xs) - min(xs), max(ys) - min(ys)) if f else (0, 0, 0, 0)
        out += struct.pack("<bbBB", *bounds)
    afs = [af for a in anims for af in a]
    out += struct.pack("<H", len(afs))
    for frame, time in afs:
        out += struct.pack("<BBbbB", frame, time, 0, 0, 0)
    out += struct.pack("<H", len(anims))
    first = 0
    for a in anims:
        out += struct.pack("<BH", len(a), first)
        first += len(a)
    out += struct.pack("<HBB", 0x4444, len(palettes), len(palettes[0]))
    for p in palettes:
        for c in p:
            out += struct.pack("<H", c4444(c))
    out += struct.pack("<H", 0x5602)
    for w, h, fill, border in modules:
        px = bytearray()
        for y in range(h):
            for x in range(w):
                edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
                px.append(border if edge and border is not None else fill)
        out += struct.pack("<H", len(px)) + bytes(px)
    return out

def boxes(specs, palettes):
    """One module, frame and anim per (w, h, fill, border), centred on the anchor."""
    mods = list(specs)
    frames = [([(i, -w // 2, -h // 2)], None) for i, (w, h, f, b) in enumerate(mods)]
    return sprite(mods, frames, [[(i, 1)] for i in range(len(mods))], palettes)

BLANK = sprite([(1, 1, 0, None)], [([(0, 0, 0)], None)], [[(0, 1)]], [[0, 0]])

def player():
    mods = [(16, 24, 1, 2), (12, 4, 3, None)]
    frames = [([(0, -8, -12)], None), ([(0, -8, -13)], None), ([(0, -8, -12), (1, 8, -2)], None)]
    anims = [[(0, 1)], [(0, 1)], [(0, 4), (1, 4)], [(2, 3)], [(0, 1)]]
    return sprite(mods, frames, anims, [[0, 0xFF3060E0, 0xFF102060, 0xFFFFFFFF], [0, 0xFFE03030, 0xFF601010, 0xFFFFFFFF]])

def enemies():
    mods = [(18, 18, 1, 3), (18, 18, 2, 3)]
    frames = [([(0, -9, -9)], None), ([(1, -9, -9)], None)]
    return sprite(mods, frames, [[(0, 1)], [(1, 1)], [(0, 5), (1, 5)]],
                  [[0, 0xFFD02020, 0xFF9020C0, 0xFF400000], [0, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF]])

def pickups():
    return boxes([(10, 10, 1, 4), (12, 12, 2, 4), (16, 16, 3, 4)],
                 [[0, 0xFFF0D000, 0xFF20C040, 0xFF906030, 0xFF202020]])

def tiles():
    mods = [(20, 20, i + 1, 5) for i in range(4)]
    return sprite(mods, [], [], [[0, 0xFF208030, 0xFF707070, 0xFFC0A060, 0xFF2050C0, 0x30000000]])

def hud():
    # anim i plays buttons[i]; 37 a hit spark, 91 the guard icon, 93 and 94 the skill icons
    sizes = {1: (44, 44, 1), 2: (28, 28, 2), 3: (24, 24, 3), 9: (24, 24, 4), 10: (32, 32, 5),
             11: (36, 36, 6), 12: (40, 20, 7), 14: (36, 36, 6), 15: (36, 36, 6),
             91: (32, 32, 8), 93: (32, 32, 9), 94: (32, 32, 10)}
    mods, frames, anims = [], [], []
    for a in range(95):
        if a == 37:
            af = []
            for s in (8, 12, 16, 12):
                mods.append((s, s, 11, None))
                frames.append(([(len(mods) - 1, -s // 2, -s // 2)], None))
                af.append((len(frames) - 1, 1))
            anims.append(af)
            continue
        if a in sizes:
            w, h, c = sizes[a]
            mods.append((w, h, 0 if a == 9 else c, c))
            x, y = (0, 0) if a == 12 else (-w // 2, -h // 2)
            frames.append(([(len(mods) - 1, x, y)], None))
        else:
            frames.append(([], (-10, -10, 20, 20)))
        anims.append([(len(frames) - 1, 1)])
    colours = [0, 0xFFE08020, 0xFF909090, 0xFFF0E040, 0xFFFF3030, 0xFFE0E0E0, 0xA0FFFFFF, 0xFF606060,
               0xFF4080C0, 0xFF20C0C0, 0xFFC040C0, 0xFFFFF080]
    light = [0] + [c | 0xFF404040 for c in colours[1:]]
    dark = [0] + [c & 0xFF707070 for c in colours[1:]]
    return sprite(mods, frames, anims, [colours, light, dark])

def busy():
    mods = [(6, 6, 1, None)]
    frames = [([], (0, 0, 0, 0))] + [([(0, x, y)], None) for x, y in ((-6, -6), (0, -6), (0, 0), (-6, 0))]
    return sprite(mods, frames, [[(0, 1)], [(1, 2), (2, 2), (3, 2), (4, 2)]], [[0, 0xFFFFFFFF]])

def font():
    # frame 0 metrics: advance 6, ascent 10, line height 12, spacing 2; frame 1 a box glyph; frame 2 space
    mods = [(0, 0, 0, None), (5, 8, 1, None)]
    frames = [([(0, 6, -10), (0, 0, 2), (0, 0, 4)], (0, 0, 6, 12)),
              ([(0, 6, -10), (1, 0, -9)], (0, -9, 6, 8)),
              ([(0, 6, -10)], (0, 0, 6, 0))]
    return sprite(mods, frames, [], [[0, 0xFFFFFFFF], [0, 0xFFFFE040]])

def level():
    cols, rows = 40, 24
    cells = []
    for y in range(rows):
        for x in range(cols):
            t = 0
            if x in (0, cols - 1) or y in (0, rows - 1):
                t = 1
            elif y == 12 and x not in (8, 9, 30, 31):
                t = 1
            elif 18 <= x <= 21 and 4 <= y <= 7:
                t = 3
            elif x == 5 or y == 6:
                t = 2
            cells.append(t)
    records = b""
    def rec(kind, ident, x, y, *params):
        return struct.pack("<BHhhB", kind, ident, x, y, len(params)) + b"".join(struct.pack("<h", p) for p in params)
    records += rec(12, 1, 60, 100, 1)
    records += rec(8, 2, 120, 100, 2, 0)
    for i, (x, y, a) in enumerate(((220, 100, 0), (300, 180, 1), (500, 80, 2), (260, 300, 0), (600, 380, 1))):
        records += rec(3, 10 + i, x, y, a, 0, 0)
    for i, (x, y) in enumerate(((160, 60), (180, 60), (200, 60), (340, 120), (420, 200), (460, 340), (700, 60))):
        records += rec(4, 20 + i, x, y, 0)
    for i, (x, y) in enumerate(((100, 160), (640, 420))):
        records += rec(6, 30 + i, x, y, 1)
    return pack([(0, struct.pack("<hh", cols, rows)),
                 (0, b"".join(struct.pack("<H", t) for t in cells)),
                 (0, records)])

def table(rows, cols=None):
    cols = cols or (len(rows[0]) if rows else 9)
    out = struct.pack("<HHhh", 0, 0, cols, len(rows))
    if rows:
        out += bytes([4] * cols) + b"H"
        for r in rows:
            out += b"".join(struct.pack("<i", v) for v in r + [0] * (cols - len(r)))
    return out

def tables():
    types = [[0] * 14 for _ in range(26)]
    # columns: 0 hit points, 1 speed, 2 attack, 3 score, 4 patrol range, 5 kind, 13 saved vars
    types[12][:3] = [100, 2, 0]
    types[3][:6] = [30, 1, 6, 10, 60, 1]
    consumables = [[i, 11 if i < 30 else 12 if i < 60 else 13, 0, 0, 0, 10 + i] + [0] * 9 for i in range(90)]
    gear = []
    for i in range(120):
        tier, base = i // 24, i % 24
        category = base // 6
        gear.append([i, category, tier * 10 if category == 1 else 0, 5 + tier * 4 + base % 6 if category == 0 else tier * 2,
                     0, 10 + tier * 20, 0, 0, 0, 0, 0, base % 3, base % 6, 6 if i == 114 else 0, 5 + tier * 5])
    keys = [[200, 20, 1], [201, 20, 1], [202, 20, 1]]
    # quests: id, objectives, type, target, subtype, parameter, -, -, kept
    quests = {
        13: [[1, 1, 0, 3, 0, 20], [2, 1, 4, 5, 0, 0], [3, 2, 2, 4, 2, -1], [0, 0, 7, 10, 0, 0]],
        14: [[6, 1, 3, 30, 0, 1], [7, 1, 3, 3, 1, 1]],
        15: [[8, 1, 5, 1, 0, 0], [9, 1, 6, 3, 4, 1]],
        16: [[10, 1, 2, 2, 1, 21], [11, 1, 0, 1, 0, 22]],
        17: [[4, 1, 0, 2, 1, 5], [5, 1, 7, 3, 0, 1]],
    }
    blocks = [table(types), table(consumables), table(gear), table([]), table([]), table(keys)]
    blocks += [table([]) for _ in range(6, 13)]
    blocks += [table([r + [0] * (9 - len(r)) for r in quests[i]], 9) for i in range(13, 18)]
    return pack([(0, b) for b in blocks])

MIDI = bytes.fromhex("4D546864000000060000000100604D54726B00000004 00FF2F00".replace(" ", ""))

def sounds():
    return pack([(1, MIDI if i in (9, 10) else b"") for i in range(11)])

def main():
    sprites = [player(), enemies(), pickups(), tiles(), hud()] + [BLANK] * 8 + [busy(), font()]
    for name, data in (("1", pack([(0, s) for s in sprites])), ("2", level()), ("3", sounds()), ("16", tables())):
        with open(OUT + name, "wb") as f:
            f.write(data)

main()
