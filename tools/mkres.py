#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: python3 tools/mkres.py

Standard library only. One function per file family; each lists its data and writes it with out().
The formats are those of the code that reads each file (named in each function). The art is plain
placeholder fills, of the sizes the layout code assumes.
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out(path, data):
    """Writes bytes (or UTF-8 text) to the resource /path."""
    full = os.path.join(RES, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data.encode('utf-8') if isinstance(data, str) else data)


# ---- Binary helpers (big-endian, as java.io.DataInputStream reads) ----

def utf(s):
    """DataOutputStream.writeUTF: u2 length, then modified UTF-8 (no NULs or astral characters here)."""
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def commands(cmds):
    """GameUtil.readObjects: short count, then per command a byte word count and the words (readUTF)."""
    data = struct.pack('>h', len(cmds))
    for words in cmds:
        data += struct.pack('>b', len(words)) + b''.join(utf(str(w)) for w in words)
    return data


# ---- PNG ----

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


# 3x5 digit glyphs, one row of 3 bits per entry (GameUtil digit strips and menu row numbers).
DIGITS = [[int(c, 8) for c in g] for g in
          ['75557', '26227', '71747', '71717', '55711', '74717', '74757', '71111', '75757', '75717']]


def digit(n, x, y, colour, scale=1):
    """Marks (rectangles) that draw digit n with its top left corner at x, y."""
    marks = []
    for row, bits in enumerate(DIGITS[n]):
        for col in range(3):
            if bits & (4 >> col):
                marks.append((x + col * scale, y + row * scale, scale, scale, colour))
    return marks


def png(w, h, fill, marks=(), palette=None):
    """Indexed PNG of w x h filled with colour fill, then the marks (x, y, w, h, colour) on top.
    Colours are 0xRRGGBB; palette (a list of colours) fixes the colour indexes."""
    palette = palette or sorted(set([fill] + [m[4] for m in marks]))
    rows = [bytearray([palette.index(fill)] * w) for _ in range(h)]
    for x, y, mw, mh, colour in marks:
        for yy in range(max(y, 0), min(y + mh, h)):
            for xx in range(max(x, 0), min(x + mw, w)):
                rows[yy][xx] = palette.index(colour)
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + r for r in rows)))
            + chunk(b'IEND', b''))


def strip(count, w, h, fill, marks=lambda i, x: []):
    """count frames of w x h side by side (Sprite(data, frameCount) / Sprite(data, w, h)); marks(i, x)
    gives the marks of frame i, whose left edge is x."""
    return png(w * count, h, fill, [m for i in range(count) for m in marks(i, i * w)])


# ---- .sp2 animations (SpriteAnimation, FrameLoader) ----

def sp2(key, rects, frames, actions):
    """Writes key.sp2, key.plt and key_data.
    rects: (w, h, colour) parts, each its own PNG; frames: dicts with 'parts' [(rect, dx, dy, transform)],
    'boxes' [(x, y, w, h)] and 'points' [(x, y)]; actions: lists of (frame, duration)."""
    data = struct.pack('>ibb', 0, 0, 0) + struct.pack('>i', len(rects))
    data += b''.join(struct.pack('>hhhh', 0, 0, w, h) for w, h, c in rects)
    data += struct.pack('>i', len(frames))
    for f in frames:
        parts, boxes, points = f.get('parts', []), f.get('boxes', []), f.get('points', [])
        data += struct.pack('>iiihhhh', len(parts), len(boxes), len(points), 0, 0, 0, 0)
        data += b''.join(struct.pack('>hhhh', *p) for p in parts)
        data += b''.join(struct.pack('>hhhh', *b) for b in boxes)
        data += b''.join(struct.pack('>hh', *p) for p in points)
    data += struct.pack('>i', len(actions))
    for a in actions:
        data += struct.pack('>ibi', len(a), 1, 0) + b''.join(struct.pack('>hh', *fd) for fd in a)
    out(key + '.sp2', data)
    # _data: int count, count absolute offsets, then per part its PNG without the signature, PLTE and
    # IEND (IHDR first); .plt: the PLTE chunk all parts share.
    palette = sorted(set(c for w, h, c in rects))
    stored = []
    for w, h, c in rects:
        p, pos, kept = png(w, h, c, palette=palette), 8, b''
        while pos < len(p):
            n = struct.unpack('>I', p[pos:pos + 4])[0]
            if p[pos + 4:pos + 8] == b'PLTE':
                plt = p[pos:pos + 12 + n]
            elif p[pos + 4:pos + 8] != b'IEND':
                kept += p[pos:pos + 12 + n]
            pos += 12 + n
        stored.append(kept)
    offsets, at = [], 4 * (len(stored) + 1)
    for s in stored:
        offsets.append(at)
        at += len(s)
    out(key + '_data', struct.pack('>i', len(stored)) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(stored))
    out(key + '.plt', plt)


# ---- Families ----

def settings():
    """/asjad: "key: value" lines (Engine.Midlet.readProperty, after the JAD)."""
    props = [
        ('MIDlet-Name', '江湖行'),
        ('PayLeft', '点播'),
        ('PayRight', '返回'),
        ('bw_cpid', '0000'),
        # The community server and the gateway it retries through: the stand-in on this machine.
        ('PribeNex-Server', 'http://127.0.0.1:8080'),
        ('PribeNex-Gateway', 'http://127.0.0.1:8080'),
        ('GameCenterUrl', 'http://127.0.0.1:8080/games'),
        ('WAPURL', 'http://127.0.0.1:8080/wap'),
        # SMS services (PaySmsScreen, GameScriptScreen.handleSmsCommand): all answer unpaid here.
        ('smsMax', '短信服务次数已达上限。'),
        ('SMS-Tips', '更多道具和服务请在游戏菜单中选择超级秘籍。'),
        ('SMS-Faile', '发送短信失败，无法继续游戏，游戏将退出。'),
        ('SMS-Full', '此项服务已全部购买。'),
        ('SMS-userTips', '&6&：需发送&1&条短信，每条&2&元，合计&3&元（不含通信费）。已发送&4&条，还需发送&5&条。'),
        ('smsPric', '200'),
        ('smsPric1', '200'),
        ('OrderList', '20|21|22'),
        ('GameServiceNameA', '江湖行'),
        ('GameServiceNameB', '江湖行'),
        ('SP-Vendor0', '1'),
        ('SP-Vendor1', '1'),
        ('KeFuTel', '000-00000000'),
        ('SMSGameID2', '0'),
        ('QQChannelID', 'Z600'),
        ('QQChannelID1', 'Z600'),
    ]
    # Services: number, price in yuan, name, intro text.
    services = [
        (20, 2, '原地复活', '全体队员原地复活，继续战斗。'),
        (21, 2, '金钱礼包', '立即获得大量金钱。'),
        (22, 2, '战斗秘籍', '立即脱离战斗。'),
    ]
    for n, price, name, intro in services:
        props += [('SMS-Billing-Code%d' % n, '%d,%s' % (price, name)), ('SMS-Intro%d' % n, intro),
                  ('paysmsA%d' % n, '%d,0,0' % price), ('paysmsB%d' % n, '%d,0,0' % price)]
    out('/asjad', ''.join('%s: %s\n' % kv for kv in props))


def events():
    """/event.bin (GameData.loadEventTable): int count; per event int id, bool repeatable,
    bool done (false: not yet run), then its commands (commands())."""
    table = [
        # 0: new game (the main menu's 新游戏).
        (0, False, [['say', '-1', '新的旅程就要开始了……']]),
    ]
    data = struct.pack('>i', len(table))
    for eid, repeatable, cmds in table:
        data += struct.pack('>i??', eid, repeatable, False) + commands(cmds)
    out('/event.bin', data)


def tables():
    """/item.bin (GameData.loadItems): int count; per goods int id, byte type, UTF name, UTF description,
    short price, short[] requirements, short[] triggers (short count + shorts).
    /property.bin (GameData.loadProperties): int count; per entry int id, UTF name, four short[]."""
    items = []
    properties = []

    def shorts(values):
        return struct.pack('>h%dh' % len(values), len(values), *values)
    data = struct.pack('>i', len(items))
    for iid, kind, name, descr, price, req, trig in items:
        data += struct.pack('>ib', iid, kind) + utf(name) + utf(descr) + struct.pack('>h', price) + shorts(req) + shorts(trig)
    out('/item.bin', data)
    data = struct.pack('>i', len(properties))
    for pid, name, a, b, c, d in properties:
        data += struct.pack('>i', pid) + utf(name) + shorts(a) + shorts(b) + shorts(c) + shorts(d)
    out('/property.bin', data)


def system_images():
    """The pictures the script's init command and the main menu load (GameScriptScreen case 30,
    MenuScreen.init, GameData.loadFramedImage / loadImageWithFrames / preloadImage)."""
    white, grey, dark = 0xFFFFFF, 0x808080, 0x183060
    out('/system/18.png', strip(4, 24, 24, dark, lambda i, x: [(x + 2 + i * 5, 9, 5, 6, white)]))  # loading, 4 frames
    out('/system/10.png', strip(15, 14, 14, grey, lambda i, x: [(x + 1, 1, 12, 12, 0x4060A0)]))  # 15 icons 14x14
    out('/system/11.png', strip(11, 7, 11, 0x000000,  # digits 0-9 and the sign, 7x11
                                lambda i, x: digit(i, x, 0, white, 2) if i < 10 else [(x, 4, 6, 2, white), (x + 2, 2, 2, 6, white)]))
    out('/system/9.png', png(16, 16, 0xFFFF00))     # main menu cursor (custom menu position)
    out('/system/25.png', png(240, 80, dark, [(0, 0, 240, 1, white), (0, 79, 240, 1, white)]))  # dialog box
    out('/system/26.png', png(16, 16, grey))
    out('/logoback.png', png(240, 320, 0x204060))
    # Main menu: one row per entry (8 in the extended menu), each a plain fill with its row number.
    rows, w, h = 8, 120, 24
    colours = [0x803030, 0x806030, 0x308030, 0x307080, 0x303080, 0x703080, 0x606060, 0x404040]
    marks = [m for i in range(rows) for m in [(0, i * h, w, h, colours[i])] + digit(i + 1, 54, i * h + 2, white, 4)]
    out('/menu.png', png(w, rows * h, colours[0], marks))


def animations():
    """Cursor animations (GameMenuScreen, ArenaScreen): /system/ani/1 and /2, one frame each."""
    for n in (1, 2):
        sp2('/system/ani/%d' % n, [(8, 8, 0xFFFF00)], [{'parts': [(0, -4, -4, 0)]}], [[(0, 1)]])


def texts():
    """/help.txt and /about.txt (PageScreen.loadText, UTF-8)."""
    out('/help.txt', '【操作说明】\n'
        '方向键或2、4、6、8键：移动、选择\n'
        '5键或确定键：确认、对话\n'
        '左软键：确定、打开游戏菜单\n'
        '右软键：返回、取消\n'
        '【游戏说明】\n'
        '在江湖中行走，与人交谈，接受任务。遇到敌人时进入战斗，'
        '选择攻击、武功、物品或逃跑。战斗胜利获得经验和金钱，等级提升后能力增强。'
        '在商店中购买装备和药品，在游戏菜单中查看状态、装备、物品、武功和成就，并可随时存档。\n')
    out('/about.txt', '江湖行\n'
        '一款武侠角色扮演游戏。\n'
        '版本：1.0\n'
        '屏幕：240×320\n'
        '本版本的图片为占位图。\n')


if __name__ == '__main__':
    settings()
    events()
    tables()
    system_images()
    animations()
    texts()
