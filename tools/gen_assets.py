#!/usr/bin/python3
"""Writes the placeholder data of the S800x480 build to src/main/assets/800x480/ and of the S480x320
build to src/main/assets/480x320/.

Run with Debian's python3 (it needs python3-pil for the font) and sox (for the sounds):
    /usr/bin/python3 tools/gen_assets.py
Files:
  sprites/<i>.bin  sprite banks in the SpriteFont.loadData format: filled-rect shape modules,
                   one part a frame, animations of one frame each
  font.bin         BitmapFont file: DejaVu Sans 12 px in 16 px cells, 2 bits a pixel (fill, outline),
                   and the few CJK characters the game draws (WAIT) from WenQuanYi Zen Hei
  sounds/<id>      short sox tones (16-bit mono WAV) for the sound ids the game plays
  templates.txt    "type subtype : base values : extra values", one template a line
  texts.txt        "id=text"; %0 is the argument of GLLib.formatText
  map.txt          60x60 tiles (frames of the tileset bank 0), then the walk-grid flags
  city.txt         the starting city
Positions (as GameMap has them): tiles are 72x36 diamonds, an entity stands on the centre of its
(first) tile, and a footprint of w columns (values[13]) and d rows (values[12]) then spans
x -36d..36w, y -18..18(w+d)-18 around it. The tile numbers of map.txt fill LevelRenderer's
rectangular 72x36 cells of the same world picture, so they draw the isometric map's shape.
480x320: the same files, but sprite banks in the SpriteRenderer.loadFrameData format (the same bytes),
rects scaled by 3/4 on 54x28 tiles (AnimatedSprite's cells), DejaVu Sans 10 px in 12 px cells, and the
same sounds.
"""
import os
import struct
import subprocess

from PIL import Image, ImageDraw, ImageFont

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
OUT = os.path.join(ASSETS, '800x480')
SCALE = (1, 1)  # sprite rects are multiplied by SCALE[0] / SCALE[1]
TILE = (72, 36)
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf'
CJK = '/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc'  # Debian's fonts-wqy-zenhei


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data.encode('utf-8') if isinstance(data, str) else data)


# ---------------------------------------------------------------- sprite banks

FLAGS = 0x10 | 0x400  # 16-bit module sizes; 16-bit part offsets and frame rectangles
DELAY = 5             # animation frame delay, in units of 40 ms


def bank(frames, anims=None, scaled=True):
    """frames: (rgb, x, y, w, h), each one filled rect; anims: frame-id lists (default: one a frame)."""
    n, d = SCALE if scaled else (1, 1)
    frames = [(f[0],) + tuple(v * n // d for v in f[1:]) for f in frames]
    if anims is None:
        anims = [[i] for i in range(len(frames))]
    modules = []
    for rgb, x, y, w, h in frames:
        if (rgb, w, h) not in modules:
            modules.append((rgb, w, h))
    assert len(modules) <= 256 and len(frames) <= 256
    b = bytearray(struct.pack('<HIH', 0, FLAGS, len(modules)))
    for rgb, w, h in modules:
        b += struct.pack('<BIHH', 254, 0xFF000000 | rgb, w, h)
    b += struct.pack('<H', len(frames))  # parts: one a frame
    for rgb, x, y, w, h in frames:
        b += struct.pack('<BhhB', modules.index((rgb, w, h)), x, y, 0)
    b += struct.pack('<H', len(frames))  # frames: part count, first part; then their rects
    for i in range(len(frames)):
        b += struct.pack('<BH', 1, i)
    for rgb, x, y, w, h in frames:
        b += struct.pack('<hhhh', x, y, w, h)
    b += struct.pack('<H', sum(len(a) for a in anims))  # animation frames: id, delay, x, y, flags
    for a in anims:
        for f in a:
            b += struct.pack('<BBbbB', f, DELAY, 0, 0, 0)
    b += struct.pack('<H', len(anims))
    start = 0
    for a in anims:
        b += struct.pack('<BH', len(a), start)
        start += len(a)
    return bytes(b)


def shade(rgb, k):
    """The colour made lighter (k > 0) or darker (k < 0) by k steps of 12%."""
    out = 0
    for s in (16, 8, 0):
        c = rgb >> s & 255
        c = c + (255 - c) * k * 12 // 100 if k > 0 else c * (100 + k * 12) // 100
        out |= max(0, min(255, c)) << s
    return out


def box(rgb, w, d):
    """A building on a w x d footprint: a box standing in the middle of the diamond."""
    return (rgb, (w - d) * 18 - (w + d) * 27 // 2, (w + d) * 4 - 16 * max(w, d) - 18, (w + d) * 27, (w + d) * 10 + 16 * max(w, d))


def flat(rgb):
    return (rgb, -27, -9, 54, 18)  # lies on one tile


def links(k):
    """How many neighbours the link frame k joins (its 4-bit mask): lighter the more it joins."""
    return bin(k % 16).count('1')


def cycle(n, count):
    """count animations over n frames, animation a showing frame a % n."""
    return [[a % n] for a in range(count)]


HUES = [0xFFD700, 0x40E0FF, 0x60FF60, 0xFF8040, 0xFF40FF, 0x4080FF, 0xC0C0C0, 0xFFA0A0, 0xFFFFFF]
UNIT = (-10, -38, 20, 40)  # feet on the tile centre


def units(rgb):
    """Player, worker and visitor: 128 animations (32 actions x 4 headings), shaded by heading."""
    return bank([(shade(rgb, k - 1),) + UNIT for k in range(4)], cycle(4, 128))


def icons(n, count, rect, colours):
    return bank([(colours[i % len(colours)],) + rect for i in range(n)], cycle(n, count))


def sprites():
    s = {}
    s[0] = bank([(c, 0, 0) + TILE for c in (0x5AAA46, 0x50A040, 0xA88A58, 0x3A78C8, 0xD8C890)], scaled=False)  # tileset
    s[1] = units(0xE02020)                      # player
    s[2] = units(0x2040E0)                      # worker
    s[3] = units(0xE040E0)                      # visitor
    s[9] = bank([box(shade(0xB0A080, i % 3), w, w) for i, w in enumerate([2] * 3 + [3] * 3 + [1] * 3)])  # busy steps
    s[10] = bank([(HUES[[0, 2, 5, 1, 4, 3, 6, 8][a // 3]], -10, -20, 20, 20) for a in range(24)])  # pickups
    s[17] = icons(6, 6, (-6, -3, 12, 6), [0x00FFFF])                          # slot borders
    s[27] = bank([(0x606060, -6, -6, 12, 12)] * 13 + [(0x202020, -28, -3, 56, 12)])  # countdown label
    s[28] = icons(56, 56, (-10, -10, 20, 20), [shade(0xFF60A0, k) for k in range(-2, 3)])  # timed items
    s[29] = icons(32, 32, (-8, -20, 16, 16), [0xFF3030])                      # chaser indicator
    s[49] = icons(33, 33, (-24, -4, 48, 8), [0xE03030])                       # bars
    s[57] = icons(33, 33, (-24, -4, 48, 8), [0x3060E0])
    s[106] = icons(33, 33, (-24, -4, 48, 8), [0x30C030])
    s[72] = icons(28, 28, (-12, -26, 24, 24), [shade(h, 2) for h in HUES])    # markers over entities
    s[77] = bank([box(0x2090A0, 2, 2), box(0x105060, 2, 2)])                  # dock empty / with vehicle
    if TILE == (72, 36):
        s[84] = bank([(0x2A5A24, -14, -4, 28, 8)])                                # unit shadow (S800)
    s[85] = icons(10, 10, (-8, -16, 16, 16), HUES)                            # walking pickups by kind
    s[94] = bank([(HUES[i % 9], 0, 0, 16, 16) for i in range(88)] + [(0xFFFF40, -12, -6, 24, 12)])  # icons, cursor 88
    s[107] = bank([box(0x806040 if i < 4 else 0xFFC020, w, w) for i, w in enumerate([1, 2, 3, 4, 1, 2, 3, 4, 5])])  # level
    # buildings: a bank per category and footprint, 22 animations each (category 4 shows 1 and 21)
    for i, rgb, w, n in [(11, 0xE8C838, 2, 2), (12, 0xE07820, 2, 2), (13, 0x90D050, 2, 8),
                         (14, 0xF080C0, 1, 5), (15, 0x207830, 1, 6), (16, 0x8040C0, 2, 2),
                         (18, 0xA03020, 3, 2), (19, 0x3050D0, 2, 2), (23, 0xE0E0F0, 1, 1)]:
        s[i] = bank([box(shade(rgb, (f % 4) - 1), w, w) for f in range(n)], cycle(n, 22))
    s[20] = bank([flat(shade(0x808080, links(k) - 2)) for k in range(16)], cycle(16, 22))  # road, 16 link frames
    s[21] = bank([box(shade(0x30C0C0, bin(k).count('1')), 2, 2) for k in range(256)], cycle(256, 22))  # market, 256 link frames
    s[22] = bank([box(shade(0x8B5A2B, k // 16 - 5 + links(k)), 1, 1) for k in range(112)], cycle(112, 22))  # fences
    for i, data in s.items():
        write('sprites/%d.bin' % i, data)


# ---------------------------------------------------------------- font

# The characters beyond ASCII that the game draws with this font: the key exchange's "please wait"
# (SessionManager.loadingDots, BillingHelper.waitDots), cut from WenQuanYi Zen Hei
WAIT = '\u8bf7\u7a0d\u7b49'


def font(size=12, cell=16, top=-2):
    chars = [chr(c) for c in range(33, 127)] + list(WAIT)
    face = ImageFont.truetype(FONT, size)
    cjk = ImageFont.truetype(CJK, 12)  # in both builds
    out = bytearray(struct.pack('<HBB', len(chars), cell, 2))
    for ch in chars:
        img = Image.new('L', (32, cell))
        ImageDraw.Draw(img).text((2, -2 if ch in WAIT else top), ch, font=cjk if ch in WAIT else face, fill=255)
        ink = [[img.getpixel((x, y)) >= 100 for x in range(32)] for y in range(cell)]
        px = [[1 if ink[y][x] else 2 if any(ink[j][i] for j in range(max(0, y - 1), min(cell, y + 2))
                                                  for i in range(max(0, x - 1), min(32, x + 2))) else 0
               for x in range(32)] for y in range(cell)]
        used = [x for x in range(32) if any(px[y][x] for y in range(cell))]
        x0, w = used[0], used[-1] - used[0] + 1
        packed = bytearray((w * cell >> 2) + 1)
        for p in range(w * cell):
            packed[p >> 2] |= px[p // w][x0 + p % w] << ((p & 3) << 1)
        out += struct.pack('<HB', ord(ch), w) + packed
    write('font.bin', bytes(out))


# ---------------------------------------------------------------- sounds

# The sound ids the code of both builds plays (actions, pickups by kind, taps, events, the worker leaving)
SOUNDS = [10, 11, 12, 13, 14, 20, 21, 22, 23, 26, 33, 34, 35, 36, 37, 38, 62, 64, 66]


def sounds():
    os.makedirs(os.path.join(OUT, 'sounds'), exist_ok=True)
    for n, sid in enumerate(SOUNDS):
        freq, length = 330 + n * 45, 0.2 + (n % 4) * 0.1
        subprocess.check_call(['sox', '-R', '-n', '-r', '16000', '-b', '16', '-c', '1', '-t', 'wav',
                               os.path.join(OUT, 'sounds', str(sid)), 'synth', str(length),
                               'sine', '%d-%d' % (freq, freq * 3 // 2), 'fade', 'q', '0.01', str(length), '0.08',
                               'vol', '0.5'])


# ---------------------------------------------------------------- templates and texts

BASE = {0: 35, 1: 34, 2: 27, 3: 23, 4: 27, 5: 23, 8: 23, 9: 9, 12: 34, 13: 24, 14: 19, 16: 27}
EXTRA = {0: 4, 1: 4, 2: 4, 3: 4, 4: 4, 5: 4, 8: 4, 9: 0, 12: 8, 13: 4, 14: 3, 16: 4}
NAME = 20000  # the name text of a template is NAME + subtype, kept in values[0]
rows = []
texts = {}


def tpl(t, sub, name, values):
    base = [0] * BASE[t]
    base[0] = NAME + sub
    for i, v in values.items():
        base[i] = v
    for i, v in zip((8, 9, 11), PRICES.get(sub, ())):
        base[i] = v
    texts[NAME + sub] = name
    rows.append('# %s' % name)
    rows.append(('%d %d : %s : %s' % (t, sub, ' '.join(map(str, base)), ' '.join(['-1'] * EXTRA[t]))).rstrip())


def building(t, sub, name, kind, sprite, frame, w, d=None, layer=1, **more):
    """[1] kind (< 25, counted in defCounts), [3..6] sprite, frame, animation, tint,
    [12] rows, [13] columns, [14] layer, [20] event reward; extras -1 = no reward items."""
    values = {1: kind, 3: sprite, 4: frame, 5: -1, 6: 0, 12: d or w, 13: w, 14: layer, 20: 1}
    values.update({int(k[1:]): v for k, v in more.items()})
    tpl(t, sub, name, values)


def templates():
    rows.append('# type subtype : base values (UnitTemplate.baseCount) : extra values')
    # 0 harvest: [22] resource got, [23]+[24]*level amount, [25] resource paid, [26]+[27]*level cost,
    # [28] minutes to grow, [29]+[30]*level stats, [31..33] capacity by level, [34] speed-up cost
    building(0, 200, 'Wheat field', 0, 11, 0, 2, v22=0, v23=5, v24=1, v28=2, v29=1, v30=1, v31=4, v32=6, v33=8, v34=2)
    building(0, 201, 'Corn field', 3, 11, 1, 2, v22=0, v23=8, v24=2, v28=5, v29=1, v30=1, v31=4, v32=6, v33=8, v34=3)
    # 1 produce: [22] resource, [23]+[24]*level amount, [25] minutes, [26] resource paid,
    # [27]+[28]*level cost, [29] stat used, [30..32] capacity by level, [33] speed-up cost;
    # kind 3: the buildings a flower bed raises (Building.refreshNeighbors asks for kind 3)
    building(1, 210, 'Chicken coop', 3, 12, 0, 2, v22=0, v23=10, v24=2, v25=3, v29=1, v30=4, v31=6, v32=8, v33=2)
    building(1, 211, 'Cow shed', 3, 12, 1, 2, v22=3, v23=5, v24=1, v25=5, v29=1, v30=4, v31=6, v32=8, v33=3)
    # 2 timed, parked on a dock (168): frames [4]-2..[4]+1, [24] minutes to ready, [25] minutes
    # ready, [22] resource, [23] amount, [10] coins when it expires, [26] speed-up cost, [8] shop
    building(2, 220, 'Fishing boat', 7, 13, 2, 2, v8=0, v10=5, v22=0, v23=20, v24=2, v25=10, v26=3)
    building(2, 221, 'Delivery truck', 8, 13, 6, 2, v8=1, v10=5, v22=3, v23=10, v24=3, v25=10, v26=3)
    # 3 decoration; kind 22 adds [22] percent to the produce buildings near it
    building(3, 230, 'Statue', 9, 14, 0, 1)
    building(3, 231, 'Flower bed', 22, 14, 1, 1, v22=10)
    building(3, 94, 'Notice board', 10, 14, 2, 1)
    building(3, 108, 'Old well', 11, 14, 3, 1)
    building(3, 1293, 'Gift from a worker', 19, 14, 4, 1)
    # 4 limited use: [22] resource, [23] amount, [24] uses (-1 unlimited), [25] minutes to regrow,
    # [26] speed-up cost; kind 13 leaves 146 when used up and 150 at 3 uses left (a kind-13 sapling,
    # used up a stump), kind 2 turns into 1298
    building(4, 114, 'Apple tree', 13, 15, 0, 1, v22=0, v23=3, v24=5, v25=2, v26=1)
    building(4, 146, 'Tree stump', 20, 15, 1, 1, v22=0, v23=1, v24=1, v25=0, v26=1)
    building(4, 150, 'Sapling', 13, 15, 2, 1, v22=0, v23=1, v24=3, v25=2, v26=1)
    building(4, 119, 'Wild bush', 23, 15, 3, 1, v22=0, v23=2, v24=-1, v25=5, v26=1)
    building(4, 1298, 'Berry patch', 19, 15, 4, 1, v22=3, v23=2, v24=2, v25=1, v26=1)
    building(4, 240, 'Berry bush', 2, 15, 5, 1, v22=3, v23=2, v24=3, v25=2, v26=1)
    # 5 special: road (4-way links), market (8-way links), fences (links with their own kind)
    building(5, 167, 'Road', 12, 20, 0, 1, layer=0)
    building(5, 175, 'Market', 12, 21, 0, 2)
    building(5, 168, 'Dock', 6, 77, 0, 2)
    building(5, 171, 'Post office', 6, 16, 0, 2)
    building(5, 180, 'Fairground', 6, 16, 1, 2)
    building(5, 181, 'Mailbox', 6, 23, 0, 1)
    for k, sub in enumerate([177, 170, 178, 174, 176, 173, 169]):
        building(5, sub, 'Fence %d' % (k + 1), 6, 22, 16 * k, 1)
    # 8 factory: [22] stat used; its recipes are items (type 12)
    building(8, 250, 'Mill', 7, 18, 0, 3, v22=2)
    building(8, 251, 'Dairy', 8, 18, 1, 3, v22=2)
    # 13 house: [22], [23] population added
    building(13, 260, 'Cottage', 9, 19, 0, 2, v22=4, v23=2)
    building(13, 261, 'Town house', 11, 19, 1, 2, v22=8, v23=4)
    # 9 units: [2] sprite, [3] tint, [5..8] idle, walk, work and leave animations (+ heading 0..3)
    for sub, name, sprite in [(1001, 'Farmhand', 2), (1002, 'Tourist', 3), (995, 'Helper', 2),
                              (1030, 'Gardener', 3), (1031, 'Well digger', 3)]:
        tpl(9, sub, name, {2: sprite, 3: 0, 5: 0, 6: 4, 7: 8, 8: 12})
    # 14 jobs: [5] value, [12] minutes
    tpl(14, 1101, 'Help on the farm', {5: 10, 12: 5})
    tpl(14, 1102, 'Feed the animals', {5: 20, 12: 10})
    # 12 items: [4] pickup kind (sprite 85 frame), [22] minutes to make, [23] speed-up cost
    for sub, name, kind, minutes in [(1201, 'Flour', 0, 2), (1202, 'Bread', 1, 5), (1203, 'Cheese', 2, 5),
                                     (1049, 'Net', 3, 1), (1053, 'Gift', 4, 1), (1253, 'Market key', 5, 1)]:
        tpl(12, sub, name, {4: kind, 22: minutes, 23: 1})
    # 16 timed items: sprite 28 animation 48+[23]; [3], [5] sprite and animation when launched;
    # [26] time in ms
    tpl(16, 1601, 'Lucky clover', {3: 28, 5: 52, 23: 0, 26: 3000})
    tpl(16, 1602, 'Golden egg', {3: 28, 5: 53, 23: 1, 26: 5000})


RESOURCES = ['Coins', 'Gems', 'XP', 'Food', 'Tickets', 'Energy']


def all_texts():
    texts[1] = 'Not connected. Please try later.'
    texts[10] = 'The payment failed.'
    for i, name in enumerate(RESOURCES):
        texts[18432 + i] = '+%0 ' + name   # pickup gained (type i)
        texts[18439 + i] = '-%0 ' + name   # pickup lost
    texts[18438], texts[18445] = '+%0', '-%0'
    texts[18446], texts[18447] = '+%0 people', '-%0 people'
    texts[18448], texts[18449] = '+%0 people', '-%0 people'
    texts[18450], texts[18451] = '+%0', '-%0'
    texts[18452], texts[18453] = '+%0 Stars', '-%0 Stars'
    for i in range(18454, 18461):
        texts[i] = '%0'
    texts[18461] = '-%0 Gem'                # singular of 18440
    thanks = ['a basket of eggs', 'a jar of honey', 'a warm scarf', 'some seeds', 'a loaf of bread',
              'a bunch of flowers', 'a clay pot', 'a wooden toy', 'a bag of apples', 'a straw hat',
              'a pair of boots', 'a little lamp', 'a fishing rod', 'a kite', 'a painted stone']
    for i, what in enumerate(thanks):
        texts[14633 + i] = 'Your farmhand left %s as thanks.' % what
        texts[14648 + i] = 'Your visitor left %s as thanks.' % what
    for i in range(9):
        texts[2156 + i] = 'Bonus %d: come back tomorrow for more.' % (i + 1)
    texts.update(UI_TEXTS)


# --- UI rows: what the shops sell and the texts of the UI (GameCore's T_ ids)
# subtype: (values[8] the shop, [9] the price, [11] the resource it is paid in; -1 money: shown, not sold yet)
PRICES = {200: (0, 50, 0), 201: (0, 80, 0), 210: (0, 120, 0), 211: (0, 200, 0), 220: (0, 30, 0), 231: (0, 40, 0),
          114: (0, 25, 0), 171: (0, 60, 0), 167: (0, 5, 0), 177: (0, 5, 0), 180: (0, 100, 0), 175: (0, 150, 0),
          250: (0, 300, 0), 260: (0, 100, 0), 261: (1, 5, 1), 1049: (1, 5, 1), 1053: (1, 2, -1), 1253: (1, 10, 1)}
UI_TEXTS = {30000: 'OK', 30001: 'Cancel', 30002: 'Close', 30003: 'Yes', 30004: 'No', 30005: 'Move', 30006: 'Menu',
            30010: 'Shop', 30011: 'Gem shop', 30019: '%0 yuan', 30040: '%0 min', 30041: 'Ready in %0 min',
            30042: 'Job: %0', 30043: 'End job', 30044: 'Speed up: %0 Gems', 30045: 'Speed up now for %0 Gems?',
            30046: 'Collect', 30047: 'Finish for %0 Gem', 30050: 'Game menu', 30051: 'Resume', 30052: 'Exit',
            30053: 'What you need', 30054: 'Visit a friend', 30055: 'Go home', 30056: 'Enter a key',
            30080: 'Your storage needs room for %0 more Food.', 30081: 'You need %0 more people: build more fields.'}
for i, name in enumerate(RESOURCES + ['', 'Visit energy']):
    UI_TEXTS[30020 + i] = '%0 ' + name
    UI_TEXTS[30030 + i] = name
for i, (tab, what) in enumerate([('Energy', 'No visit energy left: come back tomorrow.'), ('Tickets', 'You need more Tickets.'),
                                 ('Friends', 'Ask your friends for help.'), ('XP', 'Earn XP by working your farm.'),
                                 ('Items', 'Items are made in factories.'), ('Visits', 'You already helped here today.')]):
    UI_TEXTS[30060 + i], UI_TEXTS[30070 + i] = tab, what
for d, title, what in [(12, 'Factory', 'Pick what to make.'), (13, 'Post office', 'Mail from friends comes here.'),
                       (18, 'Not enough', 'You need more %0.'), (19, 'Not enough', ''),
                       (25, 'Notice', 'Nothing here yet. Come back later.'), (27, 'Fairground', 'The fair opens soon.'),
                       (29, 'A gift', 'Thank you!')]:
    UI_TEXTS[31000 + 2 * d], UI_TEXTS[31001 + 2 * d] = title, what


# ---------------------------------------------------------------- map and city

W = H = 60
POND = (40, 40, 4, 3)  # col, row, columns, rows of water: blocked (flag 4)


def in_pond(c, r, m=0):
    return POND[0] - m <= c < POND[0] + POND[2] + m and POND[1] - m <= r < POND[1] + POND[3] + m


def ground(i, j):
    """The tile number of cell (i, j): the isometric tile under its centre (GameMap.tileX/tileY) decides."""
    hw, hh = TILE[0] // 2, TILE[1] // 2
    x, y = 2 * hw * i + hw, 2 * hh * j + hh
    c, r = (hh * x + hw * y - H * hw * hh) // (2 * hw * hh), (hw * y - hh * x + H * hw * hh) // (2 * hw * hh)
    if not (0 <= c < W and 0 <= r < H) or in_pond(c, r):
        return 3
    return 2 if in_pond(c, r, 1) else (i + j) % 2


def world_map():
    tiles = [[ground(i, j) for i in range(W)] for j in range(H)]
    flags = [[4 if in_pond(c, r) else 0 for c in range(W)] for r in range(H)]
    lines = ['%d %d' % (W, H)] + [' '.join(map(str, row)) for row in tiles + flags]
    write('map.txt', '\n'.join(lines) + '\n')


# A corn field still busy (state 11000, read after the tile): three taps finish it
BUSY = 'building 201 27 37 11000\n'
CITY = """\
building 200 23 27
building 201 26 27
building 210 29 27
building 260 32 27
building 114 35 28
building 114 36 27
building 250 23 32
building 230 27 32
building 231 28 32
building 181 30 32
building 175 32 32
building 168 35 32
building 177 27 34
building 177 28 34
building 177 29 34
""" + BUSY + ''.join('building 167 %d 30\n' % c for c in range(22, 38)) + """\
unit 1001 26 31
player 30 31
resource 0 500
resource 1 20
resource 3 50
resource 4 5
resource 5 30
resource 7 10
"""


# --- event rows
_building = building


def building(t, sub, name, kind, sprite, frame, w, d=None, layer=1, **more):
    """Each building's timed event (13000..13007) lasts [19] minutes (GameMap.durationOf)."""
    more.setdefault('v19', 10)
    # The worker's gift is taken with action 28 (kind 1), whose end shows its dialog 29
    _building(t, sub, name, 1 if sub == 1293 else kind, sprite, frame, w, d, layer, **more)


BASE[15], EXTRA[15] = 35, 4
CITY += """\
quest 1030 31 34 1053 32 36
quest 1031 34 34 1053 34 36
scene 1 51 33 36
scene 2 101 0 0
scene 0 1 31 35
scene 0 3 0 0
scene 0 4 0 0
"""


def event_rows():
    """The creature and the items that hunt it; run after templates()."""
    # 15 creature (Chaser): [3] sprite, [5] first of its 24 animations, [22] taps it takes in a hunt,
    # [23], [24] speed wandering, chasing; [28..29] seconds it waits; [30] charge a tap takes,
    # [31] charge; [33] where its marker stands, added to its feet's y (its top: -24, the marker over it)
    tpl(15, 1501, 'Wild goat', {3: 30, 5: 0, 6: 0, 22: 5, 23: 10, 24: 16, 28: 2, 29: 4, 30: 1, 31: 10, 33: -24})
    for sub, name, kind in [(1051, 'Stick', 6), (1054, 'Trap', 7)]:
        tpl(12, sub, name, {4: kind, 22: 1, 23: 1})


def event_sprites():
    write('sprites/30.bin', bank([(shade(0xF0F0E0, k - 1), -14, -24, 28, 24) for k in range(4)], cycle(4, 24)))


def common():
    write('templates.txt', '\n'.join(rows) + '\n')
    write('texts.txt', ''.join('%d=%s\n' % (k, texts[k]) for k in sorted(texts)))
    world_map()
    write('city.txt', CITY)


if __name__ == '__main__':
    templates()
    event_rows()
    all_texts()
    sprites()
    event_sprites()
    font()
    sounds()
    common()
    OUT, SCALE, TILE = os.path.join(ASSETS, '480x320'), (3, 4), (54, 28)
    CITY = CITY.replace(BUSY, 'building 201 29 36 11000\n')  # in the first 480x320 screen, by the fences
    sprites()
    event_sprites()
    font(10, 12, -1)  # its CJK glyphs 12 px too: at 10 px their strokes run together
    sounds()
    common()
