#!/usr/bin/env python3
# Placeholder data: writes "bg", "ca", "cp" and plansza0-11.wmp / arena0-3.wmp (tiny test levels,
# not the game's levels) into src/main/resources. Layouts follow their readers: prepareBackdrop and
# loadMap and initData (GameCanvas). Run: python3 tools/make_data.py
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def shorts(name, vals):  # loadShortArray: short n, then n shorts
    open(os.path.join(OUT, name), 'wb').write(struct.pack('>%dh' % (len(vals) + 1), len(vals), *vals))


# "bg": per level group (levelId / 3, arena id - 100; level 5 takes entry 4's colours):
# top RGB, bottom RGB, decoration spacing, decoration band height, 4 decoration seqs (t1-t3).
shorts('bg', sum([c + [48, 40, 0, 1, 2, 3] for c in
                  ([100, 150, 220, 200, 220, 240], [60, 60, 90, 140, 120, 160],
                   [150, 170, 190, 200, 210, 220], [30, 30, 50, 90, 70, 60],
                   [90, 30, 30, 200, 120, 80])], []))

# "ca": rows for entity types 0-8, 10, 11 (row 9 copies row 3): state s shows sequence s.
NSTATES = 48
shorts('ca', sum([[NSTATES] + list(range(NSTATES)) for t in range(11)], []))

# "cp"
SWORD_A, SWORD_B, SIGN_A, SIGN_B = 48, 49, 50, 51      # action sequences, past the state ones
cp = [100, 1, 10, 5]                 # energy max, regain a tick, jump cost, block cost
cp += [30, 25, 20, 15, 10] * 4       # sign cost by sign and sign level
cp += [30, 40, 50, 60, 75]           # sign 2 stun ticks by level
cp += [45, 60, 75, 90, 105]          # sign 4 shield ticks by level
cp += sum([[28 + 2 * s, 29 + 2 * s] * 5 for s in range(4)], [])  # sign actions: left, right
cp += [25, 20, -25, -10, 10]         # potion bonuses: damage %, speed %, damage taken %;
                                     # story bonuses: damage taken %, damage %


def unit(hp, body, speed, boxes, actions):
    # hp, resistance (steel, silver, fire), body up/down/left/right, walk, wobble (the ridden
    # boss's), speed in the air sideways and up (px a tick; the player dies falling faster than a
    # cell (16 px) a tick, and lands as fast as he jumps);
    # boxes (forward, back, up, down); actions (damage, seqA, seqB, box, cooldown)
    return [hp, 0, 0, 0] + body + speed + [len(boxes)] + sum(boxes, []) + \
        [len(actions)] + sum(actions, [])


def player_actions():
    acts = []
    for a in range(48):
        if 28 <= a <= 35:            # signs 1-4
            acts.append([(5, 0, 15, 0)[(a - 28) // 2], SIGN_A, SIGN_B, 1, 0])
        else:                        # 26, 27: the blow from the ridden part (scene 31), 53 px below it
            acts.append([20 if a >= 44 else 15 if 2 <= a <= 13 or a >= 22 else 10,
                         SWORD_A, SWORD_B, 2 if a in (26, 27) else 0, 0])
    return acts


def foe(hp, body, speed, box, dmg, special=None, retract=False):
    acts = [[dmg, SWORD_A, SWORD_B, 0, 20] for a in range(5)]
    if special:                      # actions 2, 3: a lunge left / right (c4's moving seqs 52, 53)
        acts[2], acts[3] = [special, 52, SWORD_B, 0, 20], [special, 53, SWORD_B, 0, 20]
    if retract:                      # actions 2, 3 (after a strike): harmless, one sequence, back to idle
        acts[2] = acts[3] = [0, SWORD_A, -1, 0, 20]
    return unit(hp, body, speed, [box], acts)


MELEE = [24, 4, 32, 0]
cp += unit(100, [36, 0, 8, 8], [3, 0, 5, 16], [[28, 4, 32, 0], [56, 8, 40, 0], [24, 24, 64, 0]],
           player_actions())
cp += foe(60, [32, 0, 8, 8], [2, 0, 4, 14], MELEE, 8)                 # 1
cp += foe(10, [32, 0, 8, 8], [2, 0, 4, 14], MELEE, 5)                 # 2 (arena0: felled by one blow)
cp += foe(50, [36, 0, 8, 8], [2, 0, 4, 14], MELEE, 8)                 # 3
cp += foe(50, [32, 0, 8, 8], [2, 0, 4, 14], MELEE, 8)                 # 4
cp += foe(20, [24, 0, 10, 10], [1, 0, 1, 0], [24, 8, 32, 32], 8, retract=True)  # 5 boss parts
cp += foe(60, [36, 0, 10, 10], [2, 0, 4, 14], MELEE, 10)              # 6
cp += foe(40, [28, 0, 10, 10], [2, 0, 4, 14], MELEE, 8, 12)           # 7 duel rival
cp += foe(30, [28, 0, 8, 8], [2, 0, 2, 1], [20, 4, 16, 24], 6)        # 8 flying
cp += foe(50, [36, 0, 8, 8], [2, 0, 4, 14], MELEE, 0)                 # 9 companion
cp += foe(60, [36, 0, 8, 8], [2, 0, 4, 14], MELEE, 8)                 # 10 rescued
cp += foe(10, [36, 0, 10, 10], [2, 1, 3, 10], [32, 8, 48, 0], 15)     # 11 boss: one blow ends it (scene 31)
# effects 0-16: sprite slot 8 (e1), seq = id; flags: loop (12, 15, 16), auto-remove, behind units
cp += [17] + sum([[8, e, 1 if e in (12, 15, 16) else 0, 1, 0] for e in range(17)], [])
cp += [20]                           # effect slots

# dialogs 0-89: text ids (rows, cols, ids; or 0, id). Choice rows: prompt, then the options.
CHOICES = {5: [75, 76, 77], 63: [78, 79], 86: [80, 81], 20: [82], 21: [83, 84], 22: [85, 86],
           23: [87, 88], 24: [89, 90, 91, 92]}
TEXT = {25: 200, 51: 225, 74: 226, 76: 227, 26: 228, 82: 229, 83: 230, 84: 231, 77: 232,
        78: 233, 79: 234, 80: 235, 81: 236, 66: 66, 67: 67, 68: 68, 73: 29}
for d in range(12):
    TEXT[27 + d], TEXT[39 + d] = 201 + d, 213 + d   # narration before / after level d
for d in range(5):
    TEXT[20 + d] = 238 + d                          # potion screens
for d in list(range(1, 20)) + list(range(52, 58)):
    TEXT[d] = d if d < 20 else d - 30               # in-level messages
cp += [90]
for d in range(90):
    row = [TEXT.get(d, 100 + d)] + CHOICES.get(d, [])
    cp += [0, row[0]] if len(row) == 1 else [1, len(row)] + row
shorts('cp', cp)


# Maps: 16 x 16 cells of 16 x 16 px a chunk; y counts from the top. Two chunk rows, the lower one
# empty: units that fall into it fall out of the map and die.
def chunk(cx, solid, tiles, trigs, areas, top=0):
    """solid: {(x, y): nibble}, bit 3 the bottom quarter; tiles: {(x, y): value} in tile layer
    `top` (0 under the units, 2 over them); trigs: (code, x, y, params); areas: (type, x, y)."""
    out = struct.pack('>4b', 0, 0, cx, 0)
    for layer in range(3):
        t = sorted((y * 16 + x, v) for (x, y), v in tiles.items()) if layer == top else []
        out += struct.pack('>h', len(t)) + b''.join(struct.pack('>bB', v, p) for p, v in t)
        out += bytes((len(t) + 3) // 4)
    out += struct.pack('>3h', 0, 0, 0)
    n = [solid.get((c % 16, c // 16), 0) for c in range(256)]
    out += bytes(n[2 * i] | n[2 * i + 1] << 4 for i in range(128))
    out += struct.pack('>h', len(trigs))
    for code, x, y, par in trigs:
        out += struct.pack('>4b', code, x, y, len(par)) + b''.join(struct.pack('>h', p) for p in par)
    out += struct.pack('>h', len(areas)) + b''.join(struct.pack('>4b', t, x, y, 0) for t, x, y in areas)
    return out


def level(name, width, trigs, areas, ground=15, pool=(), top=0, x0=0, bridge=None, block=None):
    """width chunks from chunk column x0, floor rows ground..15, walls at both ends; pool: floor
    cells 4 px deep; bridge: (x0, x1, row), a floor one cell thick over open space; block: (x0,
    x1, height), a step up with ledges to hang from."""
    data = struct.pack('>11bh', 0, 0, x0 + width, 2, 16, 16, 16, 16, 0, 0, 0, width)
    for cx in range(width):
        solid, tiles = {}, {}
        for x in range(16):
            gx = cx * 16 + x
            if bridge and bridge[0] <= gx <= bridge[1]:
                solid[x, bridge[2]], tiles[x, bridge[2]] = 0xF, 1
            for y in range(ground - block[2], ground) if block and block[0] <= gx <= block[1] else ():
                solid[x, y], tiles[x, y] = 0xF, 2
            for y in range(ground, 16):
                solid[x, y] = 0x8 if gx in pool and y == ground else 0xF
                if y < ground + 4:
                    tiles[x, y] = 3 if gx in pool else 1
            if gx < 2 or gx >= width * 16 - 2:  # walls 2 cells thick
                for y in range(ground):
                    solid[x, y], tiles[x, y] = 0xF, 2
        own = lambda items: [(i[0], i[1] - cx * 16) + i[2:] for i in items if i[1] // 16 == cx]
        data += chunk(x0 + cx, solid, tiles, own(trigs), own(areas), top)
    open(os.path.join(OUT, name), 'wb').write(data)


# Story levels: start at x 5, a hint (scene 8, dialog 7 + level) at 7, ingredients 11-13 at 9-11,
# exit (scene 6) at 29; y is the row the units stand in.
ENEMIES = {  # area type, x (cells from the left)[, row, else the standing row]; area types give
            # each level group's units
    0: [(1, 18), (5, 24)],                  # enemy 2; companion 9 (scene 7)
    1: [(14, 18), (5, 24)],                 # enemy 1, whose death starts scene 20; companion 9
    2: [(1, 14), (5, 24)],                  # enemy 2; companion 9 (scene 21)
    3: [(1, 18, 7), (2, 22), (7, 25)],      # flying 8 (row 7); enemies 6, 4
    4: [(2, 18), (7, 23)],                  # enemies 6, 4
    5: [(16, 16)],                          # duel rival 7 (scene 34 starts with the level)
    6: [(1, 18), (2, 23, 7)],               # enemy 3; flying 8
    7: [(1, 18), (7, 23, 7)],               # enemy 3; flying 8
    8: [(1, 20), (17, 23), (1, 26)],        # enemies 3 around 10, whose defeat starts scene 35
    9: [(1, 18), (2, 24)],                  # enemies 4, 6
    10: [(1, 18), (2, 24)],                 # enemies 4, 6
    11: [(7, 27, 9), (15, 15)],             # boss 11 (on the floor, row 9); boss parts 5 (scene 31),
                                            # clear of the step at the bridge's end
}
SCENES = {  # more scene triggers: code, x (code 30 lies in the pool's floor row)
    0: [(7, 21)], 2: [(21, 21)], 3: [(29, 3)], 4: [(32, 12)], 7: [(28, 3)],
    9: [(30, 14), (30, 15), (30, 16)], 10: [(30, 14), (30, 15), (30, 16)], 11: [(31, 12)],
}
for lv in range(12):
    # standing row. Level 11 stands on a bridge 4 cells over its floor (row 9), which the boss
    # 11 stands on: a rider of a boss part (scene 31) hangs 53 px under it, so it mounts from the
    # bridge and rides over open space; a step at the bridge's end (20-21, as high as a rider's
    # feet) leads a rider who falls back up: onto it, then a hang from the bridge's end. Levels 5
    # and 11 end through their scene (34, 31), which an exit trigger would cut short.
    g = 5 if lv == 11 else 10
    trigs = [] if lv in (5, 11) else [(6, 29, g, [])]
    trigs += [(c, x, g + 1 if c == 30 else g, []) for c, x in SCENES.get(lv, [])]
    if lv != 5:                             # level 5: a message would end the duel (scene 34)
        trigs.append((8, 7, g, [7 + lv]))
    # level 5: the ingredients behind the start, as a pickup's message would end the duel too
    start, items = (6, (3, 4, 5)) if lv == 5 else (5, (9, 10, 11))
    areas = [(4, start, g)] + [(11 + k, x, g) for k, x in enumerate(items)] + \
        [(a[0], a[1], a[2] if len(a) > 2 else g) for a in ENEMIES[lv]]
    level('plansza%d.wmp' % lv, 2, trigs, areas, ground=10 if lv == 11 else g + 1,
          pool=(14, 15, 16) if lv in (9, 10) else (), top=2 if lv == 11 else 0,
          bridge=(2, 19, 6) if lv == 11 else None,
          block=(2, 3, 2) if lv == 6 else (20, 21, 1) if lv == 11 else None)

# Arenas: one chunk, player at 7, two respawn points (area type 1). It is the map's second chunk
# column, away from the unit slots not yet spawned, which stay at x 0, y 0 and still move.
for n in range(4):
    level('arena%d.wmp' % n, 1, [], [(4, 7, 10), (1, 3, 10), (1, 12, 10)], ground=11, x0=1)
