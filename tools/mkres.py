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
        # The exit advert BackgroundLoader reads (text, download url, image; no image here).
        ('ExitAd-Text1', '更多精彩游戏，尽在游戏中心！'),
        ('ExitAd-Url1', 'http://127.0.0.1:8080/games'),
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
        (22, 2, '一键秒杀', '立即打倒全部敌人，并得到10000两。'),
        # The game menu's 超级秘籍 (GameMenuScreen): SMS-Intro31.. is the row "<icon> <x> <name> <price>;",
        # row r runs event 200 + r (pay_events).
        (31, 2, '金钱十万', '0 0 金钱十万 2元;'),
        (32, 2, '还魂丹五个', '2 0 还魂丹五个 2元;'),
    ]
    for n, price, name, intro in services:
        props += [('SMS-Billing-Code%d' % n, '%d,%s' % (price, name)), ('SMS-Intro%d' % n, intro),
                  ('paysmsA%d' % n, '%d,0,0' % price), ('paysmsB%d' % n, '%d,0,0' % price)]
    out('/asjad', ''.join('%s: %s\n' % kv for kv in props))


def events():
    """/event.bin (GameData.loadEventTable): int count; per event int id, bool repeatable,
    bool done (false: not yet run), then its commands (commands())."""
    table = story_events()
    table += pay_events()
    data = struct.pack('>i', len(table))
    for eid, repeatable, cmds in table:
        data += struct.pack('>i??', eid, repeatable, False) + commands(cmds)
    out('/event.bin', data)


def pay_events():
    """Events 200 + row: the game menu's 超级秘籍 rows (SMS-Intro31.., GameMenuScreen queues
    "trigger 200+row"). Each buys its service by SMS (sendmsg n 1 0: not kept, so it can be bought
    again) and grants only when the purchase answers paid (result 1)."""
    def cheat(n, grant, text):
        return [['sendmsg', str(n), '1', '0'], ['if', 'result==1']] + grant + [['info', text], ['end'],
                ['if', 'result==0'], ['info', '短信未发送！'], ['end']]
    return [
        (200, True, cheat(31, [['money', '100000']], '发送成功！\\n得到100000两')),
        (201, True, cheat(32, [['item', '3', '5']], '发送成功！\\n得到还魂丹×5')),
    ]


def pay_sdm():
    """/sdm.bin (PaySmsScreen.detectRegion, read only when the phone reports its SMS centre):
    two readUTF strings, region A and B; each "prefix|prefix;..." whose first group lists the SMS
    centre number prefixes of that region (paysmsA<n> / paysmsB<n>)."""
    out('/sdm.bin', utf('13800|13900;') + utf('13010|13020;'))


def tables():
    """/item.bin (GameData.loadItems): int count; per goods int id, byte type, UTF name, UTF description,
    short price, short[] requirements, short[] triggers (short count + shorts).
    /property.bin (GameData.loadProperties): int count; per entry int id, UTF name, four short[]."""
    # requirements: [0] 0, [1] job (equipment) or animation /ani/<n> (consumables, skills), then the payload:
    # consumables HP and MP, skills MP cost and power, equipment (stat, value, part 3) triples; then the
    # required level, skill level, top level, next skill id, upgrade cost (Goods, Hero, GameMenuScreen).
    # Types: 0 heal, 2 revive one; 10 weapon, 11 armour; 20 heal one ally, 24 hurt one enemy; 30 key item.
    items = [
        (1, 0, '金疮药', '恢复50点生命。', 10, [0, 1, 50, 0, 1, 0, 0, 0, 0], []),
        (2, 0, '回气丹', '恢复30点法力。', 15, [0, 1, 0, 30, 1, 0, 0, 0, 0], []),
        (3, 2, '还魂丹', '复活一名倒下的队员，恢复30点生命。', 50, [0, 1, 30, 0, 1, 0, 0, 0, 0], []),
        (10, 10, '铁剑', '攻击+5，剑客一级可用。', 40, [0, 1, 6, 5, 3, 1, 0, 0, 0, 0], []),
        (11, 10, '精钢剑', '攻击+12，剑客五级可用。', 120, [0, 1, 6, 12, 3, 5, 0, 0, 0, 0], []),
        (12, 11, '布衣', '防御+3。', 30, [0, 0, 7, 3, 3, 1, 0, 0, 0, 0], []),
        (13, 10, '玉箫', '法术+6，乐师一级可用。', 60, [0, 2, 8, 6, 3, 1, 0, 0, 0, 0], []),
        (20, 24, '剑气', '以剑气伤敌一人，耗法力5。', 0, [0, 2, 5, 20, 1, 1, 2, 22, 100], []),
        (21, 20, '疗伤', '为一名队友恢复生命，耗法力4。', 0, [0, 3, 4, 30, 1, 1, 1, 21, 0], []),  # top level: next = itself
        (22, 24, '剑气二重', '剑气的第二重，耗法力8。', 0, [0, 2, 8, 40, 3, 2, 2, 22, 0], []),
        (30, 30, '信物', '一件重要的信物。', 0, [0, 0, 0, 0, 0, 0, 0, 0, 0], []),
        # The battle shop's first entry (setfightshop <money> 40 ...): bought by SMS 21, gives <money>.
        (40, 40, '金钱礼包', '发送短信，立即获得大量金钱。', 0, [0, 0, 0, 0, 0, 0, 0, 0, 0], []),
    ]
    # Stats (Hero): 0 level, 1 exp (enemy: reward), 2 max HP, 3 HP, 4 max MP, 5 MP, 6 attack, 7 defence,
    # 8 spell power, 9 spell defence, 10 job, 11 gold (enemy: reward). baseStats are part 0, maxStats part 3
    # (2 and 4: the maximum; others: the equipment bonus). skills: heroes' skill slots (0 free),
    # enemies' action pattern (0 attack, else a skill id). drops: item id, percent.
    properties = [
        (1, '李逍遥', [1, 0, 100, 100, 30, 30, 12, 5, 6, 3, 1, 0], [0, 0, 100, 0, 30, 0, 0, 0, 0, 0, 0, 0], [20, 0, 0, 0], []),
        (2, '林月如', [1, 0, 80, 80, 50, 50, 9, 4, 10, 5, 2, 0], [0, 0, 80, 0, 50, 0, 0, 0, 0, 0, 0, 0], [21, 0, 0, 0], []),
        (50, '山贼', [3, 6, 40, 40, 10, 10, 10, 2, 3, 1, 0, 30], [0, 0, 40, 0, 10, 0, 0, 0, 0, 0, 0, 0], [0, 0, 20], [1, 50]),
        (51, '恶狼', [2, 4, 30, 30, 0, 0, 8, 1, 0, 0, 0, 20], [0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0], [0], [2, 30]),
        (52, '高手', [9, 0, 999, 999, 0, 0, 60, 30, 0, 30, 0, 0], [0, 0, 999, 0, 0, 0, 0, 0, 0, 0, 0, 0], [0], []),
    ]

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


def arena_data():
    """The arena (ArenaScreen) and the community client (PribeNex, PageLayout).
    /olconfig.bin: "cpid N;", "gameid N;", "channel S;" (ArenaScreen reads at most 4096 bytes; ids are ints).
    /pkTalk.bin: 10 CRLF lines of ';'-ended pages, #A = the player, #B = the opponent (a name must not end a
    page, nor touch another name); lines 0-4 are the texts of a win, 5 is unused, 6-9 of a loss.
    /award.bin: CRLF rows "percent,goods,goods,...,": a win gives one goods of the row with the highest
    percent below a roll of 1..100 (the first row when none is)."""
    out('/olconfig.bin', 'cpid 1000;\r\ngameid 1001;\r\nchannel Z600;\r\n')
    wins = [
        ['#A与#B拱手行礼，比武开始。', '#B抢先出招，#A侧身避过。', '#A一剑刺出，#B招架不及，败下阵来。'],
        ['#B挥拳直取#A面门。', '#A以掌化拳，反手一击。', '#B连退三步，拱手认输。'],
        ['#A轻功一展，绕到#B身后。', '#B回身不及，被点中穴道。'],
        ['#A与#B斗了三十回合。', '#A觑准破绽，一招制胜。'],
        ['#B刀光如雪，攻势凌厉。', '#A沉着应对，后发制人，将其击退。'],
    ]
    losses = [
        ['#A与#B拱手行礼，比武开始。', '#B招式奇快，#A难以招架。', '#A被震退数步，只得认输。'],
        ['#A抢攻不成，反露破绽。', '#B乘虚而入，一掌将其击倒。'],
        ['#B内力深厚，掌风逼人。', '#A力有不逮，败下阵来。'],
        ['#A与#B斗了三十回合。', '#A一时疏忽，被#B所败。'],
    ]
    lines = [''.join(p + ';' for p in t) for t in wins] + [''] + [''.join(p + ';' for p in t) for t in losses]
    out('/pkTalk.bin', ''.join(line + '\r\n' for line in lines))
    # Goods ids of the shared plan: 1 金疮药, 2 回气丹, 3 还魂丹, 10 铁剑, 11 精钢剑.
    out('/award.bin', '0,1,2,\r\n60,3,10,\r\n90,11,\r\n')
    white, dark, gold = 0xFFFFFF, 0x183060, 0xE0C040
    out('/PribeNex/background.png', png(24, 24, 0x1B3242, [(0, 23, 24, 1, 0x234560)]))  # page background tile
    out('/PribeNex/error.png', png(32, 32, 0xC03030, [(14, 6, 4, 14, white), (14, 23, 4, 4, white)]))  # "!"
    out('/mappic/1000.png', png(240, 320, 0x6A8A4A, [(0, 0, 240, 100, 0x90B0D0), (20, 140, 200, 8, 0x806040)]))
    out('/system/31.png', png(24, 24, 0x203050, [(0, 0, 24, 1, 0x304870)]))  # screen background tile
    out('/system/32.png', png(24, 20, 0x102040, [(0, 0, 24, 2, gold), (0, 18, 24, 2, gold)]))  # top/bottom bar tile
    # Footer of the player list: the keys 1, 3, 7, 9 that pick a list.
    out('/system/33.png', png(240, 16, dark, [m for i, d in enumerate((1, 3, 7, 9)) for m in digit(d, 40 + i * 48, 2, white, 2)]))
    # /system/13.png (arrows, 4 square frames: up, down, left, right) is menu_art's.
    out('/system/4_10.png', png(240, 40, 0x806040, [(0, 0, 240, 2, 0xA08060)]))  # ground under the fighters
    # The fight (action 0): the player (red) and the opponent (blue) close in and part again.
    sp2('/ani/505', [(20, 40, 0xC03030), (20, 40, 0x3050C0)],
        [{'parts': [(0, -50, -60, 0), (1, 30, -60, 0)]}, {'parts': [(0, -25, -60, 0), (1, 5, -60, 0)]}],
        [[(0, 4), (1, 4)]])


def menu_achievements():
    """/suc.bin (AchievementSet): byte count; per achievement UTF name, int threshold, short reward item id,
    byte item count, short fame (GameScriptScreen.fame), short money, UTF description, UTF hint; then the 5 tabs of the
    game menu's achievement page and the 2 groups checkGroup tests ([0] hero level, [1] money), each a byte
    length and that many achievement indexes."""
    entries = [
        # name, threshold, item id, item count, fame, money, description, hint
        ('初出茅庐', 1, 1, 1, 10, 100, '与村中长者交谈，踏上江湖之路。', '找村里的长者谈一谈。'),
        ('小有所成', 5, 0, 0, 20, 200, '主角等级达到5级。', '多与敌人战斗，积累经验。'),
        ('腰缠万贯', 1000, 2, 1, 20, 0, '持有金钱达到1000两。', '战斗胜利和出售物品可以获得金钱。'),
        ('名动江湖', 10, 0, 0, 50, 500, '主角等级达到10级。', '到野外挑战更强的敌人。'),
        ('富甲一方', 5000, 3, 1, 50, 0, '持有金钱达到5000两。', '积攒金钱，少买不必要的东西。'),
    ]
    tabs = [[0], [1, 3], [2, 4], [0, 1, 2], [0, 1, 2, 3, 4]]
    checked = [[1, 3], [2, 4]]
    data = struct.pack('>b', len(entries))
    for name, threshold, item, count, fame, money, descr, hint in entries:
        data += utf(name) + struct.pack('>ihbhh', threshold, item, count, fame, money) + utf(descr) + utf(hint)
    for group in tabs + checked:
        data += struct.pack('>b', len(group)) + bytes(group)
    out('/suc.bin', data)


def menu_art():
    """The game menu's pictures (GameMenuScreen.init, BattleScreen shares 99-105): bars 99 (background),
    100 (HP), 101 (MP), 107/108 (EXP background and fill); 102 the 13 glyphs "0123456789:;<" (':' the
    fraction bar, ';' higher, '<' lower); 105 ten digits; 13 four arrows (up, down, left, right); seico the
    8 tabs; suboard/subar the achievement bars; and /system/ani/4, the layout, drawn at (120, 160): actions 0-8
    (one frame each) with the boxes (getTransformA-D) and points (getHitX/Y) each page reads."""
    white, dark, light = 0xFFFFFF, 0x283C5A, 0xDCD193
    out('/system/99.png', png(60, 6, 0x404040))
    out('/system/100.png', png(60, 6, 0xD03030))
    out('/system/101.png', png(60, 6, 0x3060D0))
    out('/system/106.png', png(8, 8, 0x808080))
    out('/system/107.png', png(60, 6, 0x404040))
    out('/system/108.png', png(60, 6, 0xE0C020))

    def glyph(i, x):
        if i < 10:
            return digit(i, x + 1, 0, white, 2)
        if i == 10:  # ':' the fraction bar, drawn as '/'
            return [(x + 5 - k, 1 + 2 * k, 1, 2, white) for k in range(5)]
        colour = 0x30E030 if i == 11 else 0xE03030
        return [(x + 4 - r, (2 + r) if i == 11 else (8 - r), 2 * r + 1, 1, colour) for r in range(4)]
    out('/system/102.png', strip(13, 8, 11, 0x000000, glyph))
    out('/system/105.png', strip(10, 8, 11, 0x000000, lambda i, x: digit(i, x + 1, 0, 0xF0D040, 2)))

    def arrow(i, x):
        marks = []
        for k in range(5):
            if i == 0:
                marks.append((x + 5 - k, 2 + k, 2 * k + 1, 1, white))
            elif i == 1:
                marks.append((x + 5 - k, 7 - k, 2 * k + 1, 1, white))
            elif i == 2:
                marks.append((x + 2 + k, 5 - k, 1, 2 * k + 1, white))
            else:
                marks.append((x + 7 - k, 5 - k, 1, 2 * k + 1, white))
        return marks
    out('/system/13.png', strip(4, 11, 11, 0x000000, arrow))
    tab_colours = [0x806020, 0x306080, 0x608030, 0x803060, 0x605080, 0x307060, 0x706060, 0x2060A0]
    out('/system/seico.png', png(26 * 8, 24, tab_colours[0],
                                 [m for i in range(8) for m in [(i * 26, 0, 26, 24, tab_colours[i]),
                                                                 (i * 26, 0, 26, 1, white)] + digit(i, i * 26 + 10, 7, white, 2)]))
    out('/system/suboard.png', png(100, 5, 0x404040))
    out('/system/subar.png', png(100, 5, 0x30C060))

    # /system/ani/4. Rects: 0 screen, 1 header, 2 panel, 3 card, 4-7 attribute marks, 8 tab mark.
    rects = [(240, 320, 0x101828), (240, 50, 0x3A2A18), (232, 260, dark), (232, 86, 0x30466E),
             (6, 6, 0xD03030), (6, 6, 0x909090), (6, 6, 0xA040C0), (6, 6, 0x3090D0), (40, 14, 0x506C90)]

    def at(x, y):
        """Screen position to offset from the origin (120, 160)."""
        return (x - 120, y - 160)

    def box(x, y, w, h):
        return at(x, y) + (w, h)
    panel = [(2, -116, -102, 0)]
    frames = [
        # 0 header: box 0 the page's ground (filled after the money is drawn); points 0-7 the tabs,
        # 8 money, 9 unused, 10 points
        {'parts': [(0, -120, -160, 0), (1, -120, -160, 0)], 'boxes': [box(0, 50, 240, 270)],
         'points': [at(4 + i * 29, 8) for i in range(8)] + [at(20, 36), at(120, 36), at(150, 36)]},
        # 1 a hero's card, offsets from the card's corner: 0 portrait, 1 level, 2/3 HP/MP bars, 4/5 their
        # values, 6 EXP bar, 7 its value, 8-11 attack, defence, spell, spell defence, 12/13 hero arrows
        {'parts': [(3, 0, 0, 0), (4, 50, 60, 0), (5, 140, 60, 0), (6, 50, 74, 0), (7, 140, 74, 0)],
         'points': [(24, 30), (52, 3), (52, 18), (52, 30), (118, 16), (118, 28), (52, 42), (118, 40),
                    (60, 58), (150, 58), (60, 72), (150, 72), (8, 38), (224, 38)]},
        # 2 party: points 0-2 the cards
        {'parts': panel, 'points': [(4 - 120, 58 - 160), (4 - 120, 146 - 160), (4 - 120, 234 - 160)]},
        # 3 equipment: box 0 slots, 1 goods, 2 description, 3 its fill; points 0 card, 1/2 list arrows
        {'parts': panel, 'boxes': [box(24, 150, 96, 80), box(132, 150, 96, 80), box(10, 240, 220, 72),
                                   box(6, 238, 228, 78)],
         'points': [at(4, 58), at(180, 150), at(180, 230)]},
        # 4 items: box 0 list, 1 description, 2 its fill; points 0-2 categories, 3 card, 4/5 list arrows
        {'parts': panel + [(8, -100 + i * 70, -14, 0) for i in range(3)],
         'boxes': [box(24, 168, 200, 80), box(10, 254, 220, 58), box(6, 252, 228, 64)],
         'points': [at(24 + i * 70, 150) for i in range(3)] + [at(4, 58), at(120, 168), at(120, 248)]},
        # 5 skills: box 0 list, 1 description, 2 its fill; points 0 card, 1/2 list arrows
        {'parts': panel, 'boxes': [box(24, 150, 200, 80), box(10, 240, 220, 72), box(6, 238, 228, 78)],
         'points': [at(4, 58), at(120, 150), at(120, 230)]},
        # 6 achievements: box 0 names, 1 target and description, 2 hint, 3 its fill; points 0-4 tabs,
        # 5 the total, 6/7 list arrows
        {'parts': panel + [(8, -116 + i * 46, -76, 0) for i in range(5)],
         'boxes': [box(24, 106, 200, 100), box(10, 214, 220, 52), box(10, 272, 220, 42), box(6, 270, 228, 46)],
         'points': [at(8 + i * 46, 84) for i in range(5)] + [at(60, 60), at(120, 106), at(120, 206)]},
        # 7 system, QQ lobby, settings: box 0 fill; points 0 title, 1-5 entries
        {'parts': panel, 'boxes': [box(30, 70, 180, 196)],
         'points': [at(120, 90)] + [at(96, 112 + i * 30) for i in range(5)]},
        # 8 SMS cheats: box 0 rows, 1 fill; points 0/1 arrows, 2 title
        {'parts': panel, 'boxes': [box(40, 96, 180, 180), box(20, 70, 210, 220)],
         'points': [at(120, 96), at(120, 276), at(120, 82)]},
    ]
    sp2('/system/ani/4', rects, frames, [[(i, 1)] for i in range(len(frames))])


def battle_art():
    """What BattleScreen.init/loadBattle and ShopScreen.init load (the bars 99-102 and 105 and the portraits
    /system/ani/3_<id> come from menu_art / menu_portraits). /system/ani/0 is the battle panel, drawn at
    (120, 160): action 0 picks a hero, 1 the command cross, 2 skills, 3 bag, 4 battle shop (frame 2: box 0 the
    list, box 1 the description), 5 the party; points as BattleScreen.render reads them (getHitX/Y).
    /system/ani/9 the target cursor. /ani/role_<id> the fighters: actions 0 idle, 1 attack (the middle frame
    has a box: the hit), 2 cast, 3 hurt, 4 down. /ani/<n> (goods requirements[1]): 1 items, 2 剑气, 3 疗伤;
    the frame with a box applies the effect."""
    white, dark, grey, gold = 0xFFFFFF, 0x202848, 0x607090, 0xF0D040

    def at(x, y):
        return (x - 120, y - 160)
    # Rects: 0 bottom panel, 1 command icon, 2 top panel (lists).
    rects = [(240, 78, dark), (12, 12, grey), (240, 70, dark)]
    bottom, top = (0, -120, 82, 0), (2, -120, -160, 0)
    hero = [at(26, 281), at(54, 252), at(54, 268), at(118, 250), at(118, 266), at(110, 298)]
    cross = [at(208, 281), at(228, 281), at(208, 301), at(188, 281), at(208, 261)]  # attack, skill, bag, shop, kill
    party = [(0, 0), (120, 0), (180, 0)]  # column left edges (a party of 3 shares the second column)
    frames = [
        {'parts': [bottom], 'points': hero},
        {'parts': [bottom] + [(1, x - 6, y - 6, 0) for x, y in cross], 'points': hero + cross},
        {'parts': [bottom, top], 'boxes': [at(8, 6) + (124, 60), at(140, 4) + (94, 44)],
         'points': hero + [at(70, 2), at(70, 68), at(232, 52)]},
        {'parts': [bottom], 'points': [at(x + 22, 281) for x, y in party] + [at(x + 46, 256) for x, y in party]
         + [at(x + 46, 280) for x, y in party] + [at(x + 46, 264) for x, y in party]
         + [at(x + 46, 288) for x, y in party] + [at(120, 312)]},
    ]
    sp2('/system/ani/0', rects, frames, [[(0, 1)], [(1, 1)], [(2, 1)], [(2, 1)], [(2, 1)], [(3, 1)]])
    sp2('/system/ani/9', [(8, 8, 0xFFFF00)], [{'parts': [(0, -4, -4, 0)]}, {}], [[(0, 4), (1, 2)]])

    # Fighters: body, head (heroes) and a weapon flash on the hit frame.
    for pid, colour, wide in ((1, 0x3070C0, False), (2, 0xC04080, False), (50, 0x806030, False), (51, 0x707070, True),
                             (52, 0x303030, False)):
        body = (40, 22, colour) if wide else (26, 28, colour)
        rs = [body, (14, 12, 0xE0B080), (20, 4, white), (40, 12, colour), (26, 28, white)]
        bx, by = -body[0] // 2, 4 - body[1]
        head = (1, -7, by - 12, 0)
        pose = lambda dx: [(0, bx + dx, by, 0), (1, head[1] + dx, head[2], 0)]
        fs = [{'parts': pose(0)},                                      # 0 idle
              {'parts': pose(-4)},                                     # 1 wind up
              {'parts': pose(4) + [(2, 6, by + 8, 0)], 'boxes': [(0, 0, 1, 1)]},  # 2 hit
              {'parts': [(4, -13, -24, 0)]},                           # 3 hurt (flash)
              {'parts': [(3, -20, -8, 0)]},                            # 4 down
              {'parts': pose(0) + [(2, -10, by - 18, 0)]}]             # 5 cast
        sp2('/ani/role_%d' % pid, rs, fs, [[(0, 1)], [(1, 3), (2, 3), (1, 3)], [(5, 1)], [(3, 3), (0, 3)], [(4, 1)]])
    for n, colour in ((1, 0x40E080), (2, 0xE0E0FF), (3, 0x60F060)):
        sp2('/ani/%d' % n, [(16, 16, colour), (36, 36, colour)],
            [{'parts': [(0, -8, -20, 0)]}, {'parts': [(1, -18, -30, 0)], 'boxes': [(0, 0, 1, 1)]},
             {'parts': [(0, -8, -20, 0)]}], [[(0, 3), (1, 3), (2, 3)]])

    # Floating numbers: 12 frames, 0-9 the digits, 10 the sign BattleScreen puts first, 11 unused.
    out('/system/6.png', strip(12, 8, 11, 0x000000, lambda i, x: digit(i, x + 1, 0, 0xFF4040, 2) if i < 10 else []))
    out('/system/7.png', strip(12, 8, 11, 0x000000, lambda i, x: digit(i, x + 1, 0, 0x60A0FF, 2) if i < 10 else
                               [(x + 1, 4, 6, 2, 0x60A0FF), (x + 3, 2, 2, 6, 0x60A0FF)] if i == 10 else []))
    # List arrows (drawn centred), the gold icon of the shop, a battle background.
    out('/system/103.png', png(9, 5, 0x000000, [(4 - k, k, 2 * k + 1, 1, white) for k in range(5)]))
    out('/system/104.png', png(9, 5, 0x000000, [(4 - k, 4 - k, 2 * k + 1, 1, white) for k in range(5)]))
    out('/system/12.png', png(12, 12, 0x000000, [(2, 1, 8, 10, gold), (1, 2, 10, 8, gold), (5, 3, 2, 6, 0xA08020)]))
    out('/mappic/100.png', png(240, 320, 0x4A6A3A, [(0, 0, 240, 90, 0x7090B0), (0, 170, 240, 4, 0x3A5A2A)]))


def menu_portraits():
    """/system/ani/3_<Hero.spriteName> (= the property id): the heroes' portraits in the game menu's
    cards (action 2) and in battle (actions 0, 1; 1 greyed): a 40x40 fill with the id's digit."""
    for pid, colour in ((1, 0x905030), (2, 0x904080)):
        key = '/system/ani/3_%d' % pid
        marks = digit(pid, -9, -15, 0xFFFFFF, 6)
        rects = [(40, 40, colour), (6, 6, 0xFFFFFF), (40, 40, 0x505050)]
        normal = [(0, -20, -20, 0)] + [(1, x, y, 0) for x, y, w, h, c in marks]
        frames = [{'parts': normal}, {'parts': [(2, -20, -20, 0)] + normal[1:]}]
        sp2(key, rects, frames, [[(0, 1)], [(1, 1)], [(0, 1)]])


# ---- Story: the events, the two scenes, their maps and tiles, the actors' sprites ----

def story_events():
    """The story's events (events() writes them): 0 new game; 1-10 what the NPCs run when the player
    talks to them (their route is "trigger n"); 11-13 events that fire once; 100 after loading a save.
    Scene 1 is the village (exit at the top), scene 2 the field (exit at the bottom)."""
    def end(*cmds):
        return list(cmds) + [['end']]
    bout = end(['if', 'result==1'], ['say', '3', '好身手！这些银两拿去。'], ['money', '50']) + end(
        ['if', 'result==0'], ['state', '-1', '-1'], ['say', '3', '还需多加练习啊。'])
    return [
        # 0: new game (MenuScreen queues "trigger 0", which also empties the party).
        (0, True, [['effect', '2'], ['stage', '4', '0'], ['seffect', '2', '40', '300'],
                   ['say', '-1', '余杭镇外，大雪纷飞。'],
                   ['say', '-1', '客栈的小伙计李逍遥，一直梦想着成为一名行侠仗义的大侠。'],
                   ['vibra', '1'], ['salpha', '160', '255', '255', '255', '2'],
                   ['say', '-1', '这一夜，一道惊雷划破了夜空！'], ['vibra', '0'], ['delay', '20'],
                   ['seffect', '-1'],
                   ['aplayer', '1'], ['var', 'money=0'], ['money', '100'], ['item', '1', '3'],
                   ['setfightshop', '50000', '40', '1', '2', '3'],  # the battle shop: SMS money pack, goods
                   ['scene', '1', '6', '12', '0'],
                   ['control', '0', 'still'], ['pcenter', '1', '4'],
                   ['say', '1', '逍遥，到我这里来，我有话对你说。'], ['scenter', '0'], ['control', '0', 'manual'],
                   ['tips', '1', '方向键行走，5键对话，左软键打开游戏菜单。'],
                   ['info', '新的旅程开始了', '30', '1']]),
        # 1: the village elder (say + choose); accepting brings 林月如 (event 12, once).
        (1, True, [['choose', '1', '年轻人，你想出村去闯荡江湖吗？', '想|再等等']]
         + end(['if', 'result==0'], ['say', '1', '好志气！北边的村口通往野外，一路小心。'],
               ['if', 'item[30]==0'], ['item', '30', '1'], ['info', '得到信物', '20', '1'], ['end'],
               ['trigger', '12'])
         + end(['if', 'result==1'], ['say', '1', '也好，先跟村里的武师学几招吧。'])),
        # 2: the shopkeeper: buy (his goods) or sell (the bag).
        (2, True, [['choose', '2', '客官，看看有什么需要的？', '买|卖']]
         + end(['if', 'result==0'], ['shop', '0', '1', '2', '3', '10', '11', '12', '13'])
         + end(['if', 'result==1'], ['shop', '1'])),
        # 3: the fighter: bouts with a victory and a defeat branch (which restores the party); the answer is
        # kept in mem[10], as a fight sets result. 高手 (52) beats a starting hero; the life-or-death bout
        # allows the paid revive (SMS service 20), which shows once the SMS service is on.
        (3, True, [['choose', '3', '要和山里来的家伙们过过招吗？', '比试|挑战高手|生死决斗|算了'], ['var', 'mem[10]=result']]
         + end(['if', 'mem[10]==0'], ['fight', '0', '0', '-100', '2', '50', '51'], *bout)
         + end(['if', 'mem[10]==1'], ['fight', '0', '0', '-100', '1', '52'], *bout)
         + end(['if', 'mem[10]==2'], ['activesms', '1'], ['fight', '0', '1', '-100', '1', '52'], *bout)),
        # 4: the save stone.
        (4, True, [['choose', '4', '石碑上刻着：记录此刻的旅程？', '记录|离开']]
         + end(['if', 'result==0'], ['save', '1'], ['if', 'result==1'], ['info', '进度已保存', '30', '1'], ['end'])),
        # 5: the pedlar's SMS offer (service 21, the money pack).
        (5, True, [['activesms', '1'], ['msginfo', '21'], ['choose', '5', '要买下这个金钱礼包吗？', '购买|不要']]
         + end(['if', 'result==0'], ['sendmsg', '21', '1', '0'],
               ['if', 'result==1'], ['money', '1000'], ['info', '得到1000两', '30', '1'], ['end'],
               ['if', 'result==0'], ['say', '5', '下次再来吧。'], ['end'])),
        # 6: the old man gives achievement 0.
        (6, True, [['say', '6', '你已经有点侠客的样子了。'], ['success', '0', '1', '1']]),
        # 7: the arena master.
        (7, True, [['choose', '7', '要进擂台与天下英雄比武吗？', '进入|不了']] + end(['if', 'result==0'], ['pkroom'])),
        # 8: the guard who walks his round ("serial").
        (8, True, [['say', '8', '村外常有恶狼出没，小心！']]),
        # 9: the herb gatherer in the field ("auto") gives a herb each time.
        (9, True, [['say', '1', '下雨天的草药长得最好，这株送你。'], ['item', '1', '1']]),
        # 10: the wolf ("fight") attacks when it stands next to the player; beaten, it goes.
        (10, True, [['say', '2', '嗷呜——！'], ['fight', '0', '1', '-100', '1', '51']]
         + end(['if', 'result==1'], ['dsprite', '2'])),
        # 11: the first time in the field (scene 2's entry script runs it; once).
        (11, False, [['loadimg', '1'], ['showimg', '1', '60', '100'], ['delay', '30'],
                     ['info', '野外', '30', '1'], ['showimg', '1'], ['freeimg', '1']]),
        # 12: 林月如 comes to the elder's call (once); talking to her runs event 13.
        (12, False, [['cevent', '1', 'trigger,13'],
                     ['csprite', '10', '林月如', '7', '9', '3', '0', '2', '0', '30', '30', 'still', '-1', '0', '1'],
                     ['pcenter', '10', '4'], ['say', '10', '表哥，我也要一起去！'], ['scenter', '0']]),
        # 13: 林月如 joins the party (once).
        (13, False, [['say', '10', '我们一起闯荡江湖吧！'], ['aplayer', '2'], ['dsprite', '10'],
                     ['info', '林月如加入了队伍', '30', '1']]),
        # 100: after loading a save (MenuScreen).
        (100, True, [['setfightshop', '50000', '40', '1', '2', '3']]),
    ]


STORY_VILLAGE = ['######^#####',
                 '#.....=....#',
                 '#HHH..=.HHH#',
                 '#HHH..=.HHH#',
                 '#.....=....#',
                 '#.....=....#',
                 '#.....=....#',
                 '#T....=....#',
                 '#.....=....#',
                 '#.....=....#',
                 '#.....=.~~~#',
                 '#.....=.~~~#',
                 '#T....=.~~~#',
                 '#..T..=....#',
                 '#.....=....#',
                 '############']
STORY_FIELD = ['############',
               '#..TT......#',
               '#.......T..#',
               '#..~~......#',
               '#..~~...T..#',
               '#..........#',
               '#.T........#',
               '#......TT..#',
               '#..........#',
               '#.....=....#',
               '#.....=..T.#',
               '#.....=....#',
               '#.T...=....#',
               '#.....=....#',
               '#.....=....#',
               '######^#####']


def story_maps():
    """/mappic/<n>.png (GameData.loadFramedImage 24x24: tile n is frame n; 0 is never drawn),
    /mapdata/<n>.map (Scene.loadMapData: int width, int height, a byte, then width*height bytes each of
    layer0, layer1 and collision, 0 = free) and /scene/<n>.map (GameScriptScreen.enterScene: u2 mappic,
    u2 mapdata, short count + attribute bytes, bool can save, UTF step triggers, the entry script
    (commands()), int actor count, per actor: byte id, UTF name, short x, short y, byte direction,
    byte facing (first action), byte speed, a byte, UTF animation, UTF sprite number, UTF behaviour,
    its movement script (commands()), byte range, its talk script (commands()))."""
    # Tiles: 1 grass, 2 wall, 3 gate, 4 water, 5 path, 6 roof, 7 tree.
    for n, grass, wall in ((1, 0x4A8A3A, 0x808080), (2, 0x3A6A4A, 0x6A6050)):
        def marks(i, x):
            fills = {1: grass, 2: wall, 3: 0xC0A060, 4: 0x3060C0, 5: 0xB09060, 6: 0xA03828, 7: grass}
            m = [(x, 0, 24, 24, fills[i])] if i in fills else []
            if i == 2:
                m += [(x, 11, 24, 2, 0x505050), (x + 11, 0, 2, 11, 0x505050)]
            if i == 3:
                m += [(x, 0, 3, 24, 0x705020), (x + 21, 0, 3, 24, 0x705020)]
            if i == 6:
                m += [(x, 20, 24, 4, 0x602018)]
            if i == 7:
                m += [(x + 4, 2, 16, 14, 0x205A20), (x + 10, 16, 4, 8, 0x604020)]
            return m
        out('/mappic/%d.png' % n, strip(8, 24, 24, 0x000000, marks))
    codes = {'.': (1, 0, 0), '#': (1, 2, 1), '^': (5, 3, 0), '~': (1, 4, 1), '=': (5, 0, 0), 'H': (1, 6, 1),
             'T': (1, 7, 1)}
    for n, rows in ((1, STORY_VILLAGE), (2, STORY_FIELD)):
        cells = [codes[c] for row in rows for c in row]
        out('/mapdata/%d.map' % n, struct.pack('>iib', len(rows[0]), len(rows), 0)
            + bytes(c[0] for c in cells) + bytes(c[1] for c in cells) + bytes(c[2] for c in cells))

    def scene(n, mappic, mapdata, entry, actors):
        data = struct.pack('>HHh?', mappic, mapdata, 0, True) + utf('') + commands(entry)
        data += struct.pack('>i', len(actors))
        for aid, name, x, y, direction, behaviour, talk, moves, rng in actors:
            data += struct.pack('>b', aid) + utf(name) + struct.pack('>hhbbbb', x, y, direction, 0, 2, 0)
            data += utf(str(10 * n + aid)) * 2 + utf(behaviour) + commands(moves)
            data += struct.pack('>b', rng) + commands([['trigger', str(talk)]])
        out('/scene/%d.map' % n, data)
    # Entry scripts end the loading screen (openload) and set the exit trigger (aplace n x y commands).
    scene(1, 1, 1, [['openload', '0'], ['aplace', '1', '6', '0', 'scene,2,6,14,0']], [
        (1, '村长', 4, 9, 2, 'still', 1, [], 0),
        (2, '店主', 2, 4, 2, 'still2', 2, [], 0),
        (3, '武师', 3, 6, 1, 'still', 3, [], 0),
        (4, '石碑', 9, 4, 2, 'still2', 4, [], 0),
        (5, '货郎', 9, 7, 3, 'still', 5, [], 0),
        (6, '老者', 9, 13, 3, 'still', 6, [], 0),
        (7, '擂台主', 2, 11, 1, 'still', 7, [], 0),
        (8, '巡逻兵', 2, 14, 1, 'serial', 8, [['xmove', '3'], ['wait', '6'], ['xmove', '-3'], ['wait', '6']], 0),
    ])
    scene(2, 2, 2, [['openload', '0'], ['seffect', '1', '12', '120'], ['aplace', '1', '6', '15', 'scene,1,6,1,2'],
                    ['trigger', '11']], [
        (1, '采药人', 4, 9, 2, 'auto', 9, [], 3),
        (2, '恶狼', 9, 3, 3, 'fight', 10, [], 2),
    ])


def story_sprites():
    """/ani/sprite_<anim>.sp2 + .plt + _data (Actor.setName): a body with a white mark on the side it
    faces (1 the hero, 10 * scene + actor id the scenes' actors, 30 林月如). Actions 0-3 stand facing up, right, down, left; 4-7 (GameUtil.walkFrame + direction) walk.
    Drawn with the bottom centre at the actor's feet."""
    colours = {1: 0x3070C0, 11: 0x909090, 12: 0x906030, 13: 0xC03030, 14: 0xD0D0A0, 15: 0x8040A0, 16: 0x40A040,
               17: 0xD08020, 18: 0x404040, 30: 0xC04080, 21: 0x60A060, 22: 0x706050}
    marks = [(-3, -22), (4, -15), (-3, -8), (-8, -15)]
    for anim, colour in colours.items():
        rects = [(16, 20, colour), (6, 6, 0xFFFFFF), (8, 6, 0xE0B080)]
        frames = [{'parts': [(0, -8, -20 - lift, 0), (2, -4, -24 - lift, 0), (1, mx, my - lift, 0)]}
                  for lift in (0, 2) for mx, my in marks]
        sp2('/ani/sprite_%d' % anim, rects, frames, [[(d, 1)] for d in range(4)] + [[(d, 3), (4 + d, 3)] for d in range(4)])


def story_pictures():
    """/s<n>.png: the pictures of "loadimg"/"showimg" (1: the field's title card)."""
    out('/s1.png', png(120, 60, 0x203040, [(0, 0, 120, 2, 0xFFFFFF), (0, 58, 120, 2, 0xFFFFFF)]
                       + digit(2, 50, 15, 0xFFFFFF, 6)))


if __name__ == '__main__':
    settings()
    events()
    pay_sdm()
    tables()
    system_images()
    animations()
    texts()
    arena_data()
    menu_achievements()
    menu_art()
    menu_portraits()
    battle_art()
    story_maps()
    story_sprites()
    story_pictures()
