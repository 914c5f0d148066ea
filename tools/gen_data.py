#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources/bin/ in the layouts their readers expect.

Art is blank placeholder blocks; glyphs are rendered once from WenQuanYi Micro Hei (Debian package
fonts-wqy-microhei) with Pillow (python3-pil). Run: /usr/bin/python3 tools/gen_data.py
"""
import os, re, struct, zlib, glob

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'bin')
TEXTS = set()


class W:
    def __init__(self): self.b = bytearray()
    def byte(self, *v): [self.b.extend(struct.pack('>b', x)) for x in v]; return self
    def short(self, *v): [self.b.extend(struct.pack('>h', x)) for x in v]; return self
    def int(self, *v): [self.b.extend(struct.pack('>i', x)) for x in v]; return self
    def raw(self, data): self.b.extend(data); return self
    def utf(self, s):
        TEXTS.add(s)
        d = s.encode('utf-8')  # the texts hold no NUL or surrogate, so this is Java's modified UTF-8
        self.b.extend(struct.pack('>H', len(d))); self.b.extend(d); return self
    def shorts(self, v): self.short(len(v)); return self.short(*v)  # Codec.readBytes layout
    def bshorts(self, v): self.byte(len(v)); return self.short(*v)


def save(path, data):
    p = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f: f.write(bytes(data))


def png(w, h, blocks=(), base=(0, 0, 0, 0)):
    """An RGBA PNG of w x h in the base colour with flat coloured blocks (x, y, w, h, rgba)."""
    px = [[base] * w for _ in range(h)]
    for (bx, by, bw, bh, c) in blocks:
        for y in range(by, by + bh):
            for x in range(bx, bx + bw):
                px[y][x] = c
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in px)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def image(name, w, h, blocks=(), base=(40, 40, 60, 255)):
    save('image/%s.png' % name, png(w, h, blocks, base))


# ---------------------------------------------------------------- splits (.a) and models (.m)
def model(mid, modules):
    """modules: (w, h, rgba) blocks laid side by side in one picture."""
    x = 0; rects = []; blocks = []
    for (w, h, c) in modules:
        rects.append((x, 0, w, h)); blocks.append((x, 0, w, h, c)); x += w
    data = png(max(x, 1), max([m[1] for m in modules] + [1]), blocks)
    out = W().int(len(data)).raw(data).short(len(rects))
    for r in rects: out.short(*r)
    save('split/%d.m' % mid, out.b)


def split(sid, frames, groups, boxes=((0, 0, 0, 0),), stats=((0, 0, 0, 0, 0),)):
    """frames: (box, [(module, x, y)]); groups: (stats index, [(frame, ticks, event)])."""
    w = W().short(1).short(sid).short(0).byte(0)          # one model, numbered like the split
    nmod = 1 + max(l[0] for f in frames for l in f[1])
    w.short(nmod).int(*[(sid << 16) | m for m in range(nmod)])
    w.short(len(frames))
    for f in frames: w.byte(f[0], 0)
    w.byte(*[len(f[1]) for f in frames])
    starts = [0]
    for f in frames: starts.append(starts[-1] + len(f[1]))
    w.short(*starts)
    w.short(starts[-1])
    for f in frames:
        for (m, x, y) in f[1]:
            w.int((m << 18) | ((x & 0x1ff) << 9) | (y & 0x1ff))
    w.short(len(groups)).byte(*[g[0] for g in groups]).byte(*[len(g[1]) for g in groups])
    gs = [0]
    for g in groups: gs.append(gs[-1] + 2 * len(g[1]))
    w.short(*gs)
    w.short(gs[-1] // 2)
    for g in groups:
        for (fr, t, ev) in g[1]: w.short(fr | (t << 10), ev)
    w.short(len(boxes), 0)
    for b in boxes: w.short(*b)
    w.short(len(stats))
    for s in stats: w.byte(*s)
    save('split/%d.a' % sid, w.b)


def centred(m, w, h): return (m, -(w // 2), -(h // 2))


def box_split(sid, mods, anims, stats=((0, 0, 0, 0, 0),), events=None, ticks=2):
    """mods: (w, h, rgba) blocks, each one centred frame with its own box; anims: (stats index, [frame per step])."""
    model(sid, mods)
    frames = [(i, [centred(i, w, h)]) for i, (w, h, c) in enumerate(mods)]
    groups = []
    for i, (st, steps) in enumerate(anims):
        ev = (events or {}).get(i, {})
        groups.append((st, [(m, ticks, ev.get(k, 0)) for k, m in enumerate(steps)]))
    split(sid, frames, groups, boxes=[(-(w // 2), -(h // 2), w // 2, h // 2) for (w, h, c) in mods], stats=stats)


def blocks(size, colours): return [(size[0], size[1], c) for c in colours]


# ---------------------------------------------------------------- numbering
SPLITS = 16
MENU, UI, INTRO, ICONS, SUB, SPAWN, HOME, WEAPON, WINGMAN, HERO_A, HERO_B, HERO_C, ENEMY, BOSS, SHOTS, PICKUP = range(SPLITS)
# projectile groups
G_GUN = (0, 1, 2); G_WINGMAN = 3; G_ENEMY = 6; G_SPECIAL = 7; G_BOSS = 8
# paths: 0-2 hero weapons, then movement
P_DOWN, P_ZIG, P_ZAG, P_HOVER, P_BOSS = 3, 4, 5, 6, 7
# actor kinds (config.bin entries): category and type flags
KINDS = [  # (category, flags)
    (0, 0),      # 0 the hero's slot
    (-11, 2),    # 1 backdrop row: image, scroll speed
    (-11, 8),    # 2 camera row
    (109, 16),   # 3 energy pickup prototype
    (30, 1),     # 4 enemy
    (90, 1),     # 5 boss
    (104, 0),    # 6 scroll-speed actor
    (100, 0),    # 7 script actor
]
K_HERO, K_BACK, K_CAMERA, K_PICKUP, K_ENEMY, K_BOSS, K_SPEED, K_SCRIPT = range(8)
C = lambda r, g, b, a=255: (r, g, b, a)


def gen_splits():
    # main menu: background, title and a bar on the row of each item (three animations per item)
    model(MENU, [(240, 320, C(16, 24, 64)), (140, 18, C(230, 200, 40)), (160, 40, C(60, 90, 160))])
    rows = {0: 0, 1: 1, 2: 2, 3: 2, 4: 2, 5: 3, 6: 4, 7: 5, 8: 6}
    frames = [(0, [(0, -120, -160), (2, -80, -130)])]
    for i in range(9):
        frames.append((0, [(1, -70, -60 + rows[i] * 24)]))
    groups = [(0, [(0, 3, 0)] * 3), (0, [(0, 1, 0)])]
    for i in range(9):
        groups.append((0, [(1 + max(i - 1, 0), 2, 0), (1 + i, 2, 0)]))
        groups.append((0, [(1 + i, 1, 0)]))
        groups.append((0, [(1 + min(i + 1, 8), 2, 0), (1 + i, 2, 0)]))
    split(MENU, frames, groups)
    # UI forms: 0 panel, 1 button, 2 cursor, 3 dialog box, 4 message box, 5-8 ranks, 9 icon
    box_split(UI, [(200, 180, C(20, 40, 90, 200)), (120, 22, C(20, 30, 80)), (124, 24, C(150, 60, 20)),
                   (220, 60, C(10, 20, 60, 220)), (220, 30, C(10, 20, 60, 220)), (40, 20, C(150, 150, 150)),
                   (40, 20, C(80, 200, 80)), (40, 20, C(80, 120, 240)), (40, 20, C(240, 200, 40)), (16, 16, C(200, 80, 80))],
              [(0, [i]) for i in range(10)], ticks=1)
    # hero select intro: the panel slides in over four steps
    model(INTRO, [(220, 290, C(20, 30, 70))])
    split(INTRO, [(0, [(0, -110, -145 + d)]) for d in (60, 40, 20, 0)], [(0, [(i, 3, 0) for i in range(4)])])
    box_split(ICONS, blocks((12, 12), [C(255, 255, 255)]), [(0, [0])])
    box_split(SUB, blocks((40, 40), [C(80, 160, 240), C(240, 120, 80), C(120, 240, 120), C(200, 200, 200)]),
              [(0, [i]) for i in range(4)])
    box_split(SPAWN, blocks((12, 12), [C(255, 220, 0)]), [(0, [0])])
    # hero effects: 0 hit cooldown blink, 4-6 upgrade ready, 11 idle, 12-17 upgrade applied
    box_split(HOME, blocks((30, 30), [C(255, 255, 255, 90), C(0, 0, 0, 0), C(255, 255, 0, 160), C(0, 255, 255, 160)]),
              [(0, [0, 1] * 4)] + [(0, [1])] * 3 + [(0, [2, 1])] * 3 + [(0, [1])] * 5 + [(0, [3, 1, 3])] * 6, ticks=2)
    # weapon: 0-5 gun poses; the hero's shots: 6 gun, 7 spark, 8 wingman, 9 special blast
    box_split(WEAPON, [(6, 10, C(200, 200, 200)), (6, 10, C(255, 255, 255)), (4, 10, C(255, 255, 120)),
                       (10, 10, C(255, 200, 80)), (4, 8, C(120, 255, 255)), (220, 220, C(255, 255, 255, 110))],
              [(0, [0])] * 3 + [(0, [1])] * 3 + [(0, [2]), (0, [3]), (0, [4]), (0, [5, 5, 5, 5])])
    # wingman: skin k fires group G_WINGMAN (+ its level) every cycle
    box_split(WINGMAN, blocks((12, 12), [C(80 + 30 * k, 200, 255 - 30 * k) for k in range(6)]),
              [(0, [k, k]) for k in range(6)], events={k: {1: G_WINGMAN} for k in range(6)}, ticks=4)
    # heroes: anims 0-8 and 9-17 by direction, 18-26 special, 27 death, 28 entering
    v = 4
    vel = [(0, 0), (0, -v), (0, v), (-v, 0), (v, 0), (-3, -3), (3, -3), (-3, 3), (3, 3), (0, -3), (0, 0)]
    stats = [(x, y, 0, 0, 0) for (x, y) in vel]
    special = {1: 0x5000, 2: 0x2000, 3: (1 << 12) | G_SPECIAL, 5: 0x5000}  # cutscene on, shake, blast, cutscene off
    for sid, col in ((HERO_A, C(60, 140, 255)), (HERO_B, C(255, 90, 90)), (HERO_C, C(90, 230, 120))):
        anims = [(d, [0]) for d in range(9)] * 2 + [(d, [0, 1, 0, 1, 0, 1]) for d in range(9)]
        anims += [(10, [1, 2, 1, 2]), (9, [0, 1, 0, 1])]
        box_split(sid, blocks((24, 24), [col, C(255, 255, 255), C(255, 120, 0)]), anims, stats=stats,
                  events={a: special for a in range(18, 27)}, ticks=4)
    # enemy: 0 flying (fires an aimed shot each cycle), 1 dying; group stats give the chase step
    box_split(ENEMY, blocks((22, 22), [C(220, 60, 60), C(255, 160, 0)]), [(0, [0, 0, 0, 0]), (0, [1, 0, 1])],
              stats=((2, 2, 0, 0, 0),), events={0: {3: (1 << 12) | G_ENEMY}}, ticks=8)
    box_split(BOSS, blocks((80, 50), [C(160, 40, 160), C(255, 160, 0)]), [(0, [0, 0, 0]), (0, [1, 0, 1, 0, 1])],
              stats=((1, 1, 0, 0, 0),), ticks=6)
    # enemy shots: 0 bullet, 1 spark, 2 boss bullet
    box_split(SHOTS, [(6, 6, C(255, 60, 60)), (10, 10, C(255, 200, 80)), (8, 8, C(255, 80, 255))], [(0, [0]), (0, [1]), (0, [2])])
    box_split(PICKUP, blocks((14, 14), [C(0, 255, 200), C(0, 160, 255), C(255, 255, 255)]), [(0, [0]), (0, [1]), (0, [2, 1, 2])])


def gen_paths():
    w = W()
    motions = [[0, 0, 0, 2], [0, 0, -1, 2], [0, 0, 1, 2], [0, 0, 0, 0], [0, 0, -2, 0], [0, 0, 2, 0]]
    w.short(len(motions))
    for m in motions: w.short(len(m)).byte(*m)
    paths = [[[0, 5, 0, WEAPON]], [[1, 5, 0, WEAPON]], [[2, 4, 0, WEAPON]],   # weapons: group, reload, -, split
             [[0, 200, 0]], [[1, 40, 0], [2, 40, 0]], [[2, 40, 0], [1, 40, 0]], [[3, 60, 0]],
             [[4, 30, 0], [5, 60, 0], [4, 30, 0]]]
    groups = [
        [[0, WEAPON, 6, 10, 270, 8, 7, 0, 0, 0, -14, 16, 0]],
        [[0, WEAPON, 6, 10, 270, 8, 7, 0, 0, -6, -14, 16, 0], [0, WEAPON, 6, 10, 270, 8, 7, 0, 0, 6, -14, 16, 0]],
        [[0, WEAPON, 6, 10, 260, 8, 7, 0, 0, 0, -14, 16, 0], [0, WEAPON, 6, 10, 270, 8, 7, 0, 0, 0, -14, 16, 0],
         [0, WEAPON, 6, 10, 280, 8, 7, 0, 0, 0, -14, 16, 0]],
        [[0, WEAPON, 8, 5, 270, 7, 7, 0, 0, 0, -8, 16, 0]],
        [[0, WEAPON, 8, 5, 265, 7, 7, 0, 0, 0, -8, 16, 0], [0, WEAPON, 8, 5, 275, 7, 7, 0, 0, 0, -8, 16, 0]],
        [[0, WEAPON, 8, 8, 260, 7, 7, 0, 0, 0, -8, 16, 0], [0, WEAPON, 8, 8, 280, 7, 7, 0, 0, 0, -8, 16, 0]],
        [[1, SHOTS, 0, 10, 0, 3, 1, 0, 0, 0, 10, 16, 0]],
        [[6, WEAPON, 9, 100, 0, 0, 9, 0, 0, 0, 0, 2, 0]],
        [[1, SHOTS, 2, 15, 340, 3, 1, 0, 0, 0, 20, 16, 0], [1, SHOTS, 2, 15, 0, 3, 1, 0, 0, 0, 20, 16, 0],
         [1, SHOTS, 2, 15, 20, 3, 1, 0, 0, 0, 20, 16, 0]],
    ]
    for table in (paths, groups):
        w.short(len(table))
        for rows in table:
            w.short(len(rows))
            for r in rows: w.shorts(r)
    save('path.bin', w.b)


def gen_game_data():
    w = W().byte(0).int(0)                     # no section offsets are used
    names = ['生命', '最大生命', '武器', '必杀', '攻击', '必杀数', '属性6', '属性7', '属性8', '属性9', '属性10', '金币']
    w.byte(0).byte(len(names))
    for n in names: w.utf(n)
    w.byte(0).byte(0).byte(0)                  # texts, icon names, image names
    # parts: three upgrade chains (next level in column 2); links [-, hp, weapon, special, attack]
    skills = [('舰炮', 1, [0, 0, 0, 0, 0]), ('舰炮', 2, [0, 0, 1, 0, 0]), ('舰炮', -1, [0, 0, 2, 0, 0]),
              ('火力', 4, [0, 0, 0, 0, 0]), ('火力', 5, [0, 0, 0, 0, 5]), ('火力', -1, [0, 0, 0, 0, 10]),
              ('护盾', 7, [0, 0, 0, 0, 0]), ('护盾', 8, [0, 50, 0, 0, 0]), ('护盾', -1, [0, 100, 0, 0, 0])]
    w.byte(len(skills))
    for (n, nxt, links) in skills:
        w.utf(n).utf('').utf('').short(0, 0, nxt, 0, 0, 0, 0, 0, 0, 0, 0, 0).bshorts([]).bshorts(links).byte(0)
    w.byte(0).byte(0).byte(0)                  # categories, items, states
    # stage rows: hero types 0-2 at level 1 (stage 0 also gives the enemies at level 2), boss at stage 3
    def stat(l1, l2=None):                     # value at level 1, and at level 2 when given
        return [0, 0, 0 if l2 is None else (l2 - l1) * 100, l1 * 100]
    stages = [
        ('机型A', [stat(0), stat(100, 40), stat(0), stat(G_SPECIAL), stat(0, 5), stat(1)] + [stat(0)] * 5 + [stat(0, 10)]),
        ('机型B', [stat(0), stat(80), stat(1), stat(G_SPECIAL), stat(0), stat(1)] + [stat(0)] * 6),
        ('机型C', [stat(0), stat(150), stat(0), stat(G_SPECIAL), stat(5), stat(1)] + [stat(0)] * 6),
        ('要塞', [stat(0), stat(300), stat(0), stat(0), stat(10), stat(0)] + [stat(0)] * 5 + [stat(100)]),
    ]
    w.byte(len(stages))
    for (n, rows) in stages:
        w.utf(n).utf('').short(0, 0, 0, 0, 0, 3, 0, 6, 0, 0, 0, 0, 0, 0, 0).short(len(rows))
        for r in rows: w.short(*r)
        w.short(0, 0, 0, 0, 0).short(0).byte(0)
    w.byte(0).byte(0)                          # recipes, quests
    save('gameData.bin', w.b)


def cell(rect, name=-1, g=-1, sel=-1, anchor=4, mode=2):
    r = [0] * 18
    r[2] = 0 if g >= 0 else -1; r[3] = max(g, 0); r[4] = 0; r[8] = name
    r[9:13] = rect; r[13] = anchor; r[14] = mode; r[15] = 0 if sel >= 0 else -1; r[16] = max(sel, 0)
    return r


def gen_uiform():
    labels = ['确定', '返回', '机型A', '机型B', '机型C', '涂装1', '涂装2', '涂装3', '涂装4', '涂装5', '涂装6',
              '继续游戏', '购买复活', '回主选单', '双倍能量', '能量补给', '机体切换', '战斗结果', '击落', '受损']
    L = {t: i for i, t in enumerate(labels)}
    none = cell([0, 0, 0, 0])
    soft = [cell([0, 300, 40, 20], L['确定']), cell([200, 300, 40, 20], L['返回'])]
    row = lambda y, text=-1, x=60, w=120: cell([x, y, w, 24], text, 1, 2)
    forms = [
        [cell([20, 70, 200, 180], -1, 0), cell([20, 150, 200, 24]), none] + soft + [row(100 + 30 * k) for k in range(4)],
        [none, none, cell([20, 150, 40, 40]), cell([180, 60, 40, 40])] +
        [row(20 + 30 * k, L[t], 20, 100) for k, t in enumerate(['机型A', '机型B', '机型C'])],
        [none, none] + [cell([150, 130 + 26 * k, 80, 22], L['涂装%d' % (k + 1)], 1, 2) for k in range(6)],
        [cell([20, 70, 200, 180], -1, 0), none, none] + [row(120 + 30 * k, L[t]) for k, t in enumerate(['继续游戏', '购买复活', '回主选单'])],
        [none], [],
        [cell([20, 70, 200, 180], -1, 0), none, none] + soft + [row(120 + 30 * k, L[t]) for k, t in enumerate(['双倍能量', '能量补给', '机体切换'])],
        [none] + [cell([100, 250, 40, 20], -1, 5 + k) for k in range(4)],
        # HUD: 2 upgrade hint, 3 hp bar, 4 charges, 5 gold, 6 stage icons, 7 power bar (width 100)
        [none, none, cell([210, 290, 24, 24]), cell([4, 4, 100, 12]), cell([200, 4, 36, 14]), cell([120, 4, 70, 14]),
         cell([4, 20, 12, 12]), cell([4, 306, 100, 8])],
        # result: 0 title, 1 panel, 2 and 3 bars, 4 and 5 their percentages, 6 and 7 bonuses, 8 rank, 9 and 10 bar names
        [cell([20, 76, 200, 20], L['战斗结果']), cell([20, 70, 200, 180], -1, 0), cell([60, 110, 150, 16]), cell([60, 150, 150, 16]),
         cell([60, 128, 150, 16]), cell([60, 168, 150, 16]), cell([30, 192, 180, 16]), cell([30, 210, 180, 16]),
         cell([100, 228, 40, 20]), cell([24, 110, 36, 16], L['击落']), cell([24, 150, 36, 16], L['受损'])],
        # dialog: 1 and 2 frames, 3 and 4 text rects, 5 and 6 portraits, 7 message box, 8 its text
        [none, cell([10, 240, 220, 60], -1, 3), cell([10, 20, 220, 60], -1, 3), cell([50, 246, 176, 48]), cell([50, 26, 176, 48]),
         cell([30, 270, 40, 40]), cell([30, 50, 40, 40]), cell([10, 200, 220, 30], -1, 4), cell([16, 204, 208, 22])],
    ]
    w = W().short(len(labels))
    for t in labels: w.short(0).utf(t)
    w.short(len(forms))
    for f in forms:
        w.short(len(f))
        for c in f: w.short(*c)
    save('uiform.bin', w.b)


def actor(kind, slot, flags, split, anim, x, y, box, extra=(), script_id=-1, depth=0):
    return [kind, slot, flags, 0, depth, script_id, split, anim, x, y] + list(box) + [0] + list(extra)


def enemy(slot, x, y, paths=(P_DOWN, -1, -1), energy=0, chase=0):
    return actor(K_ENEMY, slot, 26, ENEMY, 0, x, y, (x - 11, y - 11, x + 11, y + 11),
                 [0, 0, -1, chase, 0, energy] + list(paths) + [0, 2, 0])


def scene_rows(scene):
    rows = [actor(K_BACK, 0, 0, 0, 0, 0, 0, (0, 0, 0, 0), [scene, -1, 0, 0]),
            actor(K_CAMERA, 1, 0, -1, 0, 0, 0, (0, 0, 0, 0)),
            actor(K_PICKUP, 2, 0, PICKUP, 0, 0, 0, (-7, -7, 7, 7), [-1]),
            actor(K_HERO, 3, 26, HERO_A, 28, 120, 1900, (-12, -12, 12, 12))]
    if scene == 0:
        for (x, y, p, e, ch) in [(120, 1560, P_DOWN, 60, 0), (60, 1500, P_ZIG, 20, 0), (180, 1500, P_ZAG, 60, 0),
                                 (120, 1300, P_HOVER, 20, 1), (80, 1150, P_DOWN, 60, 0), (160, 1150, P_DOWN, 60, 0),
                                 (120, 1000, P_ZIG, 60, 0)]:
            rows.append(enemy(len(rows), x, y, (p, -1, -1), e, ch))
        rows.append(actor(K_SPEED, len(rows), 10, 0, 0, 0, 1200, (0, 1100, 240, 1200), [-2, 0]))
        rows.append(actor(K_BOSS, len(rows), 26, BOSS, 0, 120, 700, (80, 675, 160, 725),
                          [0, 0, -1, 0, 1, 3] + [P_BOSS] * 4 + [G_BOSS] * 4))
        rows.append(actor(K_SCRIPT, len(rows), 10, 0, 0, 0, 0, (0, 300, 240, 400), script_id=0))
    else:
        rows.append(enemy(len(rows), 120, 1600, (P_DOWN, -1, -1), 60))
        rows.append(actor(K_SCRIPT, len(rows), 10, 0, 0, 0, 0, (0, 1500, 240, 1600), script_id=0))
    return rows


def gen_scenes():
    w = W(); offsets = []
    for scene in (0, 1):
        offsets.append(len(w.b))
        rows = scene_rows(scene)
        w.short(scene, 0).int(1).short(0, len(rows))
        pos = [0]
        for r in rows: pos.append(pos[-1] + 2 * len(r))
        w.int(*pos)
        for r in rows: w.short(*r)
    offsets.append(len(w.b))
    save('scenes.bin', w.b)
    # config.bin: scene offsets, fixed splits, counts, each scene's split table, the actor kinds
    c = W().byte(2).int(*offsets).short(ICONS, SUB, SPAWN, HOME).short(SPLITS, 0, SPLITS)
    for scene in (0, 1):
        c.shorts([WEAPON, WINGMAN, ENEMY, BOSS, SHOTS, PICKUP])
    c.byte(len(KINDS))
    for k, (cat, fl) in enumerate(KINDS): c.short(k, cat).byte(0, fl, 0)
    save('config.bin', c.b)
    # map.bin: a 240-pixel wide map per scene
    m = W().byte(2).int(0, 6, 12).byte(2).int(0, 6, 12)
    for scene in (0, 1): m.short(15, 125).byte(16, 0)
    save('map.bin', m.b)
    # string.bin: one table per scene
    tables = [W().short(1).utf('第一关'), W().short(1).utf('第二关')]
    s = W().short(len(tables)); pos = [0]
    for t in tables: pos.append(pos[-1] + len(t.b))
    s.int(*pos)
    for t in tables: s.raw(t.b)
    save('string.bin', s.b)


def script(lines, dialogs, choices):
    w = W().short(1).short(len(lines))
    for l in lines: w.shorts(l)
    w.short(len(dialogs))
    for (text, marks) in dialogs: w.utf(text).shorts(marks)
    w.short(len(choices))
    for (title, items) in choices:
        w.utf(title).byte(len(items))
        for i in items: w.utf(i)
    return w.b


def gen_scripts():
    # commands: see Counters (DIALOG text mode style portrait actor, CHOICE list, IF_CHOICE list value line, ...)
    save('script/0.bin', script(
        [[1, 0, 0, 0, 0, -1], [2, 0], [3, 0, 1, 5], [1, 1, 0, 0, 0, -1], [13, 6], [1, 2, 0, 0, 0, -1],
         [6], [7, 1, 120, 1900, 0]],
        [('指挥部:前方敌军主力已被击退,立即返航补给,准备下一次突击!', [0, 2, 4, 4, 3, 0]),
         ('明白,全速返航!', [0, 2, 3]),
         ('收到,继续追击残敌!', [0, 2, 1])],
        [('下一步行动?', ['返航补给', '继续追击'])]))
    save('script/1.bin', script(
        [[9, 1], [11, 5, 16], [1, 0, 0, 0, 0, -1], [8]],
        [('敌军要塞已被摧毁,任务完成!', [0, 2, 2])], []))


MESSAGES = [
    '公元2210年,外星舰队突袭太阳系,人类防线节节败退。你作为最后一支王牌中队的飞行员,驾驶新型战机出击,'
    '穿越敌军封锁,摧毁敌方要塞,夺回地球的天空!',
    '已有游戏存档,开始新游戏将覆盖原有存档,确定吗?',
    '没有找到游戏存档!',
    '尚未解锁机体切换功能。',
    '音量已调整。',
    '游戏已保存。',
    '存档读取失败!',
    '确定退出游戏吗?',
    '确定退出游戏吗?',
    '网络连接失败!',
    '当前机体无法购买此项目。',
]
HELP = ('【操作说明】\n方向键或2、4、6、8键:移动战机\n1、3、7、9键:斜向移动\n战机自动射击,僚机随行掩护。\n'
        '0键:使用能量晶石升级\n5键:发动必杀技(需要必杀次数)\n#键:切换机体(需要解锁)\n左软键:游戏菜单\n右软键:暂停菜单\n'
        '【能量晶石】\n击落敌机会掉落能量晶石,收集能量可以充满能量槽,每充满一次获得一阶晶石:一阶恢复护盾,二阶升级舰炮,'
        '三阶提升攻击,四阶升级僚机,五阶增强护盾,六阶增加必杀。\n'
        '【关卡】\n每一关的终点都有敌军守卫,击败它们并完成任务即可进入下一关。过关时会统计击落率与机体受损程度,并给出评价。\n'
        '【存档】\n进入新关卡时自动存档,从主菜单选择继续游戏即可从存档处开始。')
ABOUT = '星际战机\n\n竖版射击游戏\n屏幕:240x320\n\n版本 1.0\n\n本游戏的图片为占位图块。'


def gen_texts():
    w = W().short(0).short(len(MESSAGES))       # no class-name entries
    for m in MESSAGES: w.utf(m)
    save('c1.bin', w.b)
    w = W().int(1).utf(HELP).int(1).utf(ABOUT)
    save('help_about.bin', w.b)
    save('switch.bin', b'\x00')


def gen_images():
    image('logo_1', 200, 80, [(10, 10, 180, 60, C(60, 90, 160))], C(255, 255, 255))
    image('logo_2', 200, 80, [(10, 10, 180, 60, C(160, 90, 60))], C(255, 255, 255))
    image('logo_3', 200, 80, [(10, 10, 180, 60, C(60, 160, 90))], C(255, 255, 255))
    image('music', 85, 58, [(0, 0, 43, 43, C(80, 120, 200)), (0, 43, 85, 15, C(60, 60, 90)),
                            (43, 27, 15, 15, C(80, 200, 80)), (58, 27, 15, 15, C(200, 80, 80))], C(0, 0, 0, 0))
    image('story1', 240, 320, [(0, 0, 240, 160, C(20, 20, 50))], C(10, 10, 30))
    image('story2', 240, 320, [(0, 0, 240, 160, C(50, 20, 20))], C(30, 10, 10))
    image('hp', 100, 12, [(0, 0, 100, 6, C(60, 220, 90)), (0, 6, 100, 6, C(220, 60, 60))])
    image('power', 12, 12, [(2, 2, 8, 8, C(255, 220, 0))], C(0, 0, 0, 0))
    image('cloud', 48, 24, [], C(255, 255, 255, 80))
    image('firefly', 24, 13, [(0, 0, 12, 13, C(200, 255, 120))], C(0, 0, 0, 0))
    for scene, col in ((0, C(12, 18, 40)), (1, C(30, 14, 30))):
        image(str(scene), 240, 320, [(0, y, 240, 2, C(40, 50, 80)) for y in range(0, 320, 40)], col)
    image('shop_title', 160, 24, [], C(60, 40, 100))
    image('shop_panel', 1, 1, [], C(0, 0, 0, 0))
    image('shop_icon', 32, 32, [], C(240, 200, 40))
    image('shop_button', 40, 20, [], C(0, 0, 0, 0))


def midi(notes):
    """A format 0 file: one track playing each note for a quarter at 96 ticks."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20'
    for n in notes: ev += bytes([0, 0x90, n, 80, 96, 0x80, n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def gen_sound():
    save('sound/0.mid', midi([60, 64, 67, 72, 67, 64]))
    save('sound/1.mid', midi([57, 60, 64, 69, 64, 60]))
    save('sound/-1.mid', midi([]))              # a scene plays this silence until its script picks a track


def java_strings():
    out = set()
    for f in glob.glob(os.path.join(ROOT, 'src', 'main', 'java', '*.java')):
        for lit in re.findall(r'"((?:[^"\\\n]|\\.)*)"', open(f, encoding='utf-8').read()):
            out.add(re.sub(r'\\u([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), lit))
    return out


def gen_font():
    from PIL import Image, ImageDraw, ImageFont
    font = ImageFont.truetype('/usr/share/fonts/truetype/wqy/wqy-microhei.ttc', 12)
    chars = set(chr(c) for c in range(32, 127))
    for t in TEXTS | java_strings(): chars |= set(t)
    chars = sorted((c for c in chars if ord(c) < 0x10000 and c != '\n'), key=lambda c: struct.unpack('>h', struct.pack('>H', ord(c)))[0])
    w = W().byte(12).short(len(chars))
    for c in chars: w.raw(struct.pack('>H', ord(c)))
    for c in chars:
        img = Image.new('L', (12, 12), 0)
        ImageDraw.Draw(img).text((0, -1), c, font=font, fill=255)
        for y in range(12):
            bits = 0
            for x in range(12):
                if img.getpixel((x, y)) > 110: bits |= 0x8000 >> x
            w.raw(struct.pack('>H', bits))
    save('font.bin', w.b)


if __name__ == '__main__':
    gen_splits(); gen_paths(); gen_game_data(); gen_uiform(); gen_scenes(); gen_scripts()
    gen_texts(); gen_images(); gen_sound()
    gen_font()
