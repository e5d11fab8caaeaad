#!/usr/bin/env python3
# Placeholder art: writes every .ani/.bgs pair the game loads, as plain boxes (one colour a file).
# Formats: see the comment at the top of src/main/java/Sprite.java. Run: python3 tools/make_sprites.py
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def sprite(name, colour, boxes, seqs, steps=1, extra=0, bgs=True, motion={}):
    """boxes: one frame each, a list of parts (w, h, dx, dy[, image id]); seqs: the frame of each
    sequence, shown for `steps` steps (or steps[s] for sequence s); extra: 4x4 images added up to
    that count (c3's variant images); motion: {sequence: (dx, dy)} moved at each step."""
    sizes, frames = [], []
    for parts in boxes:
        frame = []
        for w, h, dx, dy, *img in parts:
            if img:
                i = img[0]
                sizes += [(4, 4)] * (i + 1 - len(sizes))
                sizes[i] = (w, h)
            else:
                if (w, h) not in sizes:
                    sizes.append((w, h))
                i = sizes.index((w, h))
            frame.append((i, dx, dy))
        frames.append(frame)
    ani = struct.pack('>h', len(frames))
    for frame in frames:
        ani += struct.pack('>h', len(frame)) + b''.join(struct.pack('>3h', *p) for p in frame)
    ani += struct.pack('>h', len(seqs))
    for s, f in enumerate(seqs):
        n = steps if isinstance(steps, int) else steps[s]
        dx, dy = motion.get(s, (0, 0))
        ani += struct.pack('>h', n) + b''.join(struct.pack('>3h', f, dx * k, dy * k) for k in range(n))
    open(os.path.join(OUT, name + '.ani'), 'wb').write(ani)
    if not bgs:
        return
    sizes += [(4, 4)] * (extra - len(sizes))
    out = struct.pack('>h2Ih', 2, colour, 0xFF000000, len(sizes))  # 0 fill, 1 border
    for w, h in sizes:
        out += struct.pack('>2h', w, h) + bytes(
            1 if x in (0, w - 1) or y in (0, h - 1) else 0 for y in range(h) for x in range(w))
    open(os.path.join(OUT, name + '.bgs'), 'wb').write(out)


os.makedirs(OUT, exist_ok=True)

# Tiles: 16x16 from the cell's top-left; seq 9 (items) stands on its point. b1.ani uses b4.bgs.
for name, colour, bgs in (('b1', 0, False), ('b2', 0xFF808080, True),
                          ('b3', 0xFFC8A050, True), ('b4', 0xFF8B5A2B, True)):
    sprite(name, colour, [[(16, 16, 0, 0)], [(16, 16, -8, -16)]],
           [1 if s == 9 else 0 for s in range(32)], bgs=bgs)

# Characters: a body box standing on its point, with a dark band (images 1-4) near the top.
# c3 also shows images 31 and 35 at its sides, which drawSpriteVariant swaps by +16 x variant.
for name, colour, w, h in (('c0', 0xFF2060FF, 24, 40), ('c1', 0xFFE02020, 24, 36),
                           ('c2', 0xFFFF8000, 24, 36), ('c3', 0xFF20B020, 24, 40),
                           ('c4', 0xFF8020C0, 32, 32), ('c5', 0xFF901818, 24, 36),
                           ('c6', 0xFF906030, 24, 36), ('c7', 0xFFE020E0, 28, 40),
                           ('c8', 0xFF600060, 40, 48)):
    parts = [(w, h, -w // 2, -h)] + [(4, 4, 4 * i - 12, 4 - h, i) for i in range(1, 5)]
    if name == 'c3':
        parts += [(4, 4, -w // 2 - 4, -h // 2, 31), (4, 4, w // 2, -h // 2, 35)]
    frames, seqs = [parts], [0] * 64
    if name == 'c0':  # riding (states 42-45): hanging, the lower half swings toward the key due
        frames += [[(w, h - h // 2, -w // 2, -h), (w, h // 2, d - w // 2, -h // 2)] + parts[1:]
                   for d in (10, -10)]
        seqs[42] = seqs[45] = 1     # Right due
        seqs[43] = seqs[44] = 2     # Left due
    # The player's climb from a hang (states 26/27) carries it up and over the ledge; the duel
    # rival's lunge (c4, seqs 52/53) carries it toward the player.
    sprite(name, colour, frames, seqs, steps=4, extra=83 if name == 'c3' else 0,
           motion={26: (-5, -5), 27: (5, -5)} if name == 'c0' else
           {52: (-8, 0), 53: (8, 0)} if name == 'c4' else {})

# Effects: e1 (items 11-13 use seqs 16-18) stands on its point; e2 is centred on it.
sprite('e1', 0xFFFFE000, [[(12, 12, -6, -12)]], [0] * 32, steps=6)
sprite('e2', 0xFF00E0E0, [[(40, 40, -20, -20)]], [0] * 8, steps=6)

# HUD: one box per sequence, placed from the point each sequence is drawn at.
# Key prompts 12-15 (Up, Down, Left, Right) sit where their keys point.
hud = [(40, 18, 2, 2), (24, 14, 2, -16), (8, 8, 28, -12), (8, 8, 28, -12)] + \
      [(12, 12, 38, -14)] * 4 + [(24, 14, -26, -16)] + [(16, 16, -8, -36)] * 3 + \
      [(16, 16, -8, -56), (16, 16, -8, -16), (16, 16, -28, -36), (16, 16, 12, -36)] + \
      [(10, 10, 128, 4), (12, 12, 127, 3), (10, 10, 140, 4)] + [(12, 12, 2, 24)] * 4 + \
      [(22, 22, -11, -11)] * 4 + [(16, 16, -8, -36), (12, 12, 0, 0)] + [(8, 8, 0, 0)] * 3
sprite('e3', 0xFFC0C0C0, [[b] for b in hud], range(len(hud)))

# Backdrops: t0 seq 0 (sky, 32 steps), 1 (drawn from the right edge), 2 (a band 256 wide);
# t1-t3: ground decorations, any seq the "bg" file names (0-7).
sprite('t0', 0xFF6080A0, [[(48, 12, 140, 32)], [(24, 24, -28, 0)],
                          [(32, 8, 32 * i, 0) for i in range(8)]], [0, 1, 2], steps=[32, 1, 1])
for name, colour in (('t1', 0xFF306030), ('t2', 0xFF507040), ('t3', 0xFF404060)):
    sprite(name, colour, [[(32, 24, -16, -24)], [(16, 40, -8, -40)]], [0, 1] * 4)
