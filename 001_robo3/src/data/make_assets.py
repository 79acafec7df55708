#!/usr/bin/env python3
"""Writes the game's placeholder assets from the descriptions in this file and translate.txt.

Run `python3 make_assets.py`; it (re)writes these files under ../main/assets, byte for byte the
same on every run:
  translate            the text table: translate.txt ("KEY: value" lines, "\\n" = new line) as
                       writeUTF strings
  time, map            gold times and the level ids of each world, as "KEY: value" writeUTF strings
  0.pack, 1.pack       the levels drawn in LEVELS below
  pni.dat, map1.png    the world map picture and its 60 icon positions
  <set>.bin/.png       the sprite sets (SpriteSet.java / Frame.java layouts)
  <sound>.wav          the sounds (SoundPlayer.java), silent placeholders
app.jad is plain text and kept by hand. All art is flat placeholder shapes; a button's word is
lettered from the white bitmap font. The bitmap fonts fonts/<f>/font_0(.png) are written by
MakeFonts.java beside this file, from the machine's DejaVu Sans: run it first.
All numbers are big-endian, as java.io.DataInput reads them.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'main', 'assets')

TILE = 24  # /levelN rect 0 is the tile size


def utf(s):
    """writeUTF: u16 length, then modified UTF-8."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            b += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return struct.pack('>H', len(b)) + bytes(b)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(w, h, px):
    """px: bytearray of w*h RGBA pixels."""
    raw = b''.join(b'\0' + bytes(px[y * w * 4:(y + 1) * w * 4]) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def read_png(path):
    """The pixels of an 8-bit RGBA PNG without interlace (as MakeFonts.java writes them): w, h and
    rows of w*4 bytes."""
    data = open(path, 'rb').read()
    at, idat = 8, b''
    while at < len(data):
        n, kind = struct.unpack('>I4s', data[at:at + 8])
        if kind == b'IHDR':
            w, h = struct.unpack('>II', data[at + 8:at + 16])
        elif kind == b'IDAT':
            idat += data[at + 8:at + 8 + n]
        at += n + 12
    raw, rows, prev = zlib.decompress(idat), [], bytearray(w * 4)
    for y in range(h):
        kind, row = raw[y * (w * 4 + 1)], bytearray(raw[y * (w * 4 + 1) + 1:(y + 1) * (w * 4 + 1)])
        for i in range(len(row)):
            a, b, c = row[i - 4] if i >= 4 else 0, prev[i], prev[i - 4] if i >= 4 else 0
            if kind == 4:
                p = a + b - c
                a = min((abs(p - a), 0, a), (abs(p - b), 1, b), (abs(p - c), 2, c))[2]
            row[i] = row[i] + (0, a, b, (a + b) // 2, a)[kind] & 255
        rows.append(row)
        prev = row
    return w, h, rows


def lettering(word, w, h):
    """Coverage 0-255 of word's letters, centred on a w*h button: the glyphs of the white bitmap
    font that MakeFonts.java writes, turned to read upwards on a button too narrow for them, and
    shrunk to fit. A dict of (x, y): coverage."""
    meta = open(os.path.join(OUT, 'fonts', 'white', 'font_0'), 'rb').read()
    at, left, widths = 2, {}, {}
    for _ in range(meta[0]):  # i8 count, i8 spacing, then a UTF string and an i8 width a glyph
        n = struct.unpack('>H', meta[at:at + 2])[0]
        ch = meta[at + 2:at + 2 + n].decode()
        left[ch], widths[ch] = sum(widths.values()), meta[at + 2 + n]
        at += 3 + n
    _, fh, rows = read_png(os.path.join(OUT, 'fonts', 'white', 'font_0.png'))
    cover = [[rows[y][(left[ch] + x) * 4 + 3] for ch in word for x in range(widths[ch])] for y in range(fh)]
    if len(cover[0]) > w - 4 and h > w:
        cover = [list(col) for col in zip(*cover)][::-1]
    high, wide = len(cover), len(cover[0])
    scale = min(1, (w - 4) / wide, (h - 4) / high)
    tw, th = int(wide * scale), int(high * scale)
    out = {}
    for j in range(th):  # each pixel averages the glyph pixels it covers
        for i in range(tw):
            part = [cover[y][x] for y in range(int(j / scale), max(int((j + 1) / scale), int(j / scale) + 1))
                    for x in range(int(i / scale), max(int((i + 1) / scale), int(i / scale) + 1))]
            out[((w - tw) // 2 + i, (h - th) // 2 + j)] = sum(part) // len(part)
    return out


def inside(kind, w, h, x, y):
    """Whether pixel x,y of a w*h shape is filled."""
    u, v = (x + .5) / w, (y + .5) / h
    if kind == 'rect' or kind.startswith('word '):
        return True
    if kind == 'disc':
        return (u - .5) ** 2 + (v - .5) ** 2 <= .25
    if kind == '/':  # mirror band from bottom left to top right
        return abs(u + v - 1) <= .22
    if kind == '\\':
        return abs(u - v) <= .22
    t, across = {'L': (1 - u, v), 'R': (u, v), 'U': (1 - v, u), 'D': (v, u)}[kind]
    return abs(across - .5) <= (1 - t) / 2  # triangle pointing L, R, U or D


# --- sprite sets -------------------------------------------------------------------------------
# A frame is (value, anchor, [parts]); a part is (shape, dx, dy) and a shape (kind, w, h, colour).
# value is what getFrameX returns; anchor applies when a caller draws with anchor 0
# (1 h-centre, 2 v-centre, 4 left, 8 right, 0x10 top, 0x20 bottom).

def F(value=0, anchor=0, *parts):
    return (value, anchor, list(parts))


def P(kind, w, h, colour, dx=0, dy=0):
    return ((kind, w, h, colour), dx, dy)


def box(kind, w, h, colour, value=0, anchor=0):
    return F(value, anchor, P(kind, w, h, colour))


def button(word, w, h, colour, value=0, anchor=0):
    """A button: a rect with word on it, in black or white, whichever stands out more."""
    return box('word ' + word, w, h, colour, value, anchor)


def obj(kind, colour, value=0):
    """A map object: 20x20 centred on the top line of its cell, where the code runs horizontal
    beams (GameController.traceBeam: centerPy = row * tileHeight)."""
    return F(value, 0, P(kind, 20, 20, colour, 2, -10))


def sprite_set(name, frames):
    shapes = []
    for _, _, parts in frames:
        for shape, _, _ in parts:
            if shape not in shapes:
                shapes.append(shape)
    # shelf packing, 1 px apart
    width = max([128] + [s[1] for s in shapes])
    pos, x, y, row = [], 0, 0, 0
    for _, w, h, _ in shapes:
        if x + w > width:
            x, y, row = 0, y + row + 1, 0
        pos.append((x, y))
        x, row = x + w + 1, max(row, h)
    height = y + row
    px = bytearray(width * height * 4)
    for (kind, w, h, c), (ox, oy) in zip(shapes, pos):
        word = lettering(kind[5:], w, h) if kind.startswith('word ') else {}
        rgb = (c >> 16, c >> 8 & 255, c & 255)
        ink = 0 if sum(k * (v / 255) ** 2.2 for k, v in zip((.2126, .7152, .0722), rgb)) > .18 else 255
        for j in range(h):
            for i in range(w):
                if inside(kind, w, h, i, j):
                    a = word.get((i, j), 0)
                    k = ((oy + j) * width + ox + i) * 4
                    px[k:k + 4] = bytes([(v * (255 - a) + ink * a) // 255 for v in rgb] + [255])
    b = struct.pack('>h', len(shapes))
    for (_, w, h, _), (ox, oy) in zip(shapes, pos):
        b += struct.pack('>hhhh', ox, oy, w, h)
    b += struct.pack('>h', len(frames))
    for value, anchor, parts in frames:
        b += struct.pack('>hbb', value, anchor, len(parts))
        for shape, dx, dy in parts:
            b += struct.pack('>hhh', shapes.index(shape), dx, dy)
    write(name + '.bin', b)
    write(name + '.png', png(width, height, px))


ROBOT, ROBOT_DARK, GUN, GUN_DEAD = 0x2962FF, 0x0D2F8F, 0xD02020, 0x5A1010
MIRROR, MIRROR_LIT, MIRROR_DEAD, YELLOW = 0x30C8E0, 0xB8F4FF, 0x607078, 0xFFE000
DIRS = 'LRDU'  # walk 2..5 and push 6..9 face left, right, down, up (GameController.drawRobot)

# /game: robot, objects (GameController.itemFrames, litItemFrames and destroyedItemFrames),
# hero animations (value = length in frames)
GAME = ([obj('disc', 0x82A8FF, 1),  # 0 start marker (type 0, editor)
         obj('disc', ROBOT, 20)]  # 1 robot standing
        + [obj(d, ROBOT, 8) for d in DIRS]  # 2-5 walking
        + [obj(d, ROBOT_DARK, 8) for d in DIRS]  # 6-9 pushing
        + [obj('disc', 0x4A7BFF, 30)] * 8  # 10-17 idle animations
        + [obj('disc', 0xFF5A1F, 25),  # 18 robot destroyed
           obj('L', GUN), obj('R', GUN), obj('D', GUN), obj('U', GUN),  # 19-22 guns 5,6,8,7
           obj('L', GUN_DEAD, 12), obj('R', GUN_DEAD, 12), obj('D', GUN_DEAD, 12),
           obj('U', GUN_DEAD, 12)]  # 23-26 gun destroyed (value: frames until removed, tickDestroyedItems)
        + [F(0, 0, P('rect', 12, 12, 0x707070, 6, -6))] * 4  # 27-30 types 9-12 (unused)
        + [obj('/', MIRROR), obj('\\', MIRROR),  # 31-32 mirrors type 3 and 4
           obj('/', MIRROR_LIT), obj('\\', MIRROR_LIT),  # 33-34 mirror in a beam
           obj('/', MIRROR_DEAD), obj('\\', MIRROR_DEAD),  # 35-36 mirror destroyed
           F(0, 0, P('rect', 6, 6, YELLOW, 9, -3)), F(0, 0, P('rect', 6, 6, YELLOW, 9, -3)),  # 37-38
           F(0, 0, P('rect', 4, 12, YELLOW, 20, -6)),  # 39 push left: mark on the target's near side
           F(0, 0, P('rect', 4, 12, YELLOW, 0, -6)),  # 40 push right
           F(0, 0, P('rect', 12, 4, YELLOW, 6, -12)),  # 41 push down
           F(0, 0, P('rect', 12, 4, YELLOW, 6, 8)),  # 42 push up
           obj('disc', 0x202020),  # 43 bomb (type 2)
           F(12, 0, P('disc', 24, 24, 0xFF8C00, 0, -12)),  # 44 bomb exploding
           F(0, 0, P('rect', 12, 12, 0x707070, 6, -6)),  # 45 type 13 (unused)
           obj('rect', 0x8A8A8A),  # 46 stone (type 1)
           F(0, 0, P('rect', 14, 14, 0x4A4A4A, 5, -7))])  # 47 stone destroyed

BORDER, BORDER2 = 0x23456E, 0x3A6EA5
# /menu2: panels, page outline, soft keys, keyboard, stars (MenuList, GameController.drawKeyboard, GameController.drawHud)
# panel edges are thin: they lie inside the panel, over its text (the on-screen keyboard's name)
MENU2 = [box('rect', 8, 3, BORDER, 0, 0x20),  # 0 panel bottom edge
         box('rect', 3, 8, BORDER),  # 1 panel left edge
         box('rect', 6, 6, BORDER, 0, 0x20),  # 2 panel bottom-left corner
         box('rect', 6, 6, BORDER),  # 3 panel top-left corner
         box('rect', 3, 8, BORDER, 0, 8),  # 4 panel right edge
         box('rect', 6, 6, BORDER, 0, 8 | 0x20),  # 5 panel bottom-right corner
         box('rect', 6, 6, BORDER, 0, 8),  # 6 panel top-right corner
         box('rect', 8, 3, BORDER),  # 7 panel top edge
         box('rect', 8, 16, 0xC8D2DC),  # 8 help scroll bar track
         box('rect', 8, 8, BORDER), box('rect', 8, 8, BORDER),  # 9-10 track caps
         box('rect', 8, 24, 0x4A6A90),  # 11 scroll bar thumb
         button('OK', 44, 40, 0x2E9E4A),  # 12 left soft key (yes / ok)
         button('Back', 44, 40, 0xC0392B),  # 13 right soft key (no / back)
         button('Update', 44, 40, 0x2F6FC0),  # 14 right soft key on the about screen: the update page
         box('rect', 32, 32, 0xE4ECF2),  # 15 message background
         box('rect', 6, 16, BORDER), box('rect', 6, 16, BORDER),  # 16-17 message left, right edge
         box('rect', 16, 6, BORDER)]  # 18 message top edge
MENU2 += [box('rect', 10, 10, BORDER)] * 4  # 19-22 message corners (callers give anchors)
MENU2 += [box('rect', 16, 6, BORDER),  # 23 message bottom edge
          box('rect', 96, 28, 0x3C5A78)]  # 24 game: clock panel, bottom left
MENU2 += [box('rect', 8, 8, 0x808080)] * 3  # 25-27 spare
MENU2 += [box('disc', 16, 16, 0xFFC107), box('disc', 16, 16, 0x9E9E9E),  # 28-29 star full, empty
          button('Menu', 44, 40, 0x6A4FB0),  # 30 menu button, bottom right
          F(0, 0, P('rect', 26, 26, 0xFFFFFF, 1, 1)),  # 31 keyboard key
          F(0, 0, P('rect', 138, 26, 0xFFFFFF, 1, 1)),  # 32 keyboard space key
          button('OK', 44, 28, 0x2E9E4A), button('Back', 44, 28, 0xC0392B),  # 33-34 keyboard ok, cancel
          box('rect', 16, 8, BORDER, 0, 0x20),  # 35 page bottom edge
          box('rect', 8, 16, BORDER),  # 36 page left edge
          box('rect', 12, 12, BORDER, 0, 0x20),  # 37 page bottom-left corner
          box('rect', 12, 12, BORDER),  # 38 page top-left corner
          box('rect', 120, 10, BORDER2),  # 39 page bottom centre piece
          box('rect', 120, 14, BORDER2),  # 40 page top centre piece
          box('rect', 8, 16, BORDER, 0, 8),  # 41 page right edge
          box('rect', 12, 12, BORDER, 0, 8 | 0x20),  # 42 page bottom-right corner
          box('rect', 12, 12, BORDER, 0, 8),  # 43 page top-right corner
          box('rect', 16, 8, BORDER),  # 44 page top edge
          box('rect', 8, 8, 0x808080),  # 45 spare
          box('rect', 32, 32, 0x9DB8D0),  # 46 background
          box('disc', 28, 28, 0xFFC107), box('disc', 28, 28, 0x9E9E9E),  # 47-48 vote star full, empty
          box('disc', 16, 16, 0xE53935)]  # 49 replay running

# /menu: the sliding main list (MenuList render, unframed)
MENU = [box('D', 32, 16, BORDER),  # 0 more rows below
        box('U', 32, 16, BORDER),  # 1 more rows above
        box('rect', 120, 4, BORDER),  # 2 line under the list
        box('rect', 260, 30, 0xB0B8C0),  # 3 row that can't be chosen
        box('rect', 260, 30, 0x5C8FC4),  # 4 row
        box('rect', 260, 30, 0xF2B134),  # 5 selected row
        box('rect', 160, 40, BORDER)]  # 6 header block (its height is the top margin)


def arrow(d):
    """/game2 3-6: button, arrow head, arrow shaft (the vote screen draws parts 1 and 2 only)."""
    head = {'L': (16, 20, 6, 10), 'R': (16, 20, 18, 10), 'U': (20, 16, 10, 6), 'D': (20, 16, 10, 18)}
    shaft = {'L': (14, 6, 20, 17), 'R': (14, 6, 6, 17), 'U': (6, 14, 17, 20), 'D': (6, 14, 17, 6)}
    hw, hh, hx, hy = head[d]
    sw, sh, sx, sy = shaft[d]
    return F(0, 0, P('rect', 40, 40, 0x3C5A78), P(d, hw, hh, 0xFFFFFF, hx, hy),
             P('rect', sw, sh, 0xFFFFFF, sx, sy))


# /game2: level-complete banner, map overview frame, arrows (GameController.drawHud, GameController.updateScreen case 2)
GAME2 = ([box('rect', 32, 24, BORDER, 25),  # 0 banner; value = transition length in frames
          box('rect', 8, 8, 0x808080),  # 1 spare
          box('rect', 32, 32, 0x1E2A38)]  # 2 overview background
         + [arrow(d) for d in 'LRUD']  # 3-6 left, right, up, down
         + [button('Close', 40, 40, 0xC0392B)]  # 7 overview close button
         + [box('rect', 16, 16, BORDER)] * 4  # 8-11 corners TL, BL, TR, BR
         + [box('rect', 16, 16, BORDER2)] * 4)  # 12-15 edges left, right, top, bottom

# /editor: tool bar and cursor (GameController.drawToolSlot and the editor)
EDITOR = ([box('rect', 32, 40, 0xE8ECF0),  # 0 tool slot (light, under the dark wall icon of tool 0)
           button('Tools', 24, 40, 0x7090B0),  # 1 button: open the tool list
           button('Close', 24, 40, 0x40A060),  # 2 button: close the tool list
           box('rect', 24, 4, 0xE03030),  # 3 cursor top bar
           F(0, 0, P('rect', 24, 4, 0xE03030, 0, 20)),  # 4 cursor bottom bar
           F(0, 0, P('rect', 8, 8, 0x30C050, 8, 8))]  # 5 cell holds the tool's item
          + [box('rect', 16, 16, 0x909090)] * 9  # 6-14 spare
          + [box('rect', 24, 40, 0x2A3644)])  # 15 tool bar's left end (part 0), right-aligned at the first slot

# tile sets 1-4 (named by GROUNDS in translate.txt): floor, floor variant, wall, blocking decor,
# flat decor
GROUNDS = [(0xD0D4DC, 0xC6CAD4, 0x505868, 0x8C6E4A, 0xB8C0CC),
           (0xC8DCA0, 0xBED496, 0x6B4E2E, 0x3E7B2E, 0xB0CC88),
           (0xE8D4A0, 0xE0CA94, 0xA0643C, 0x6E8C3C, 0xD8C08C),
           (0xDDF0FA, 0xD2E8F4, 0x5A7FA0, 0x8FB8D8, 0xC4E0F0)]
EXIT = 0x30C050


def level_set(floor, floor2, wall):
    """/levelN: frame = tileGrid value. 0 and 20-22 floor, 15 exit, the rest wall (GameLogic
    resetPassMap); the editor writes 1-19 (GameController.updateTile) and 20-22 (GameController.randomizeCell)."""
    frames = []
    for i in range(23):
        if i == 0:
            frames.append(box('rect', TILE, TILE, floor))
        elif i == 15:  # floor with the exit raised like the objects
            frames.append(F(0, 0, P('rect', TILE, TILE, floor), P('rect', 20, 20, EXIT, 2, -10)))
        elif i >= 20:
            frames.append(box('rect', TILE, TILE, floor2))
        else:
            frames.append(box('rect', TILE, TILE, wall))
    return frames


def map_icons():
    """/map: world map icons (state 13 paint). An icon is frame base + size step, the step growing
    up the map ((480 - y) * 7 / 480); base is cellBaseFrame[world] (0: nothing assigns it) for a
    done level and 1 for the others. world_map puts world w at step 2w, so even frames show done
    levels and odd frames the rest."""
    frames = []
    for s in range(9):  # 0-8
        frames.append(box('disc', 28 - 2 * s, 28 - 2 * s, 0x2E9E4A if s % 2 == 0 else 0x2F6FC0))
    frames += [box('rect', 4, 4, 0x808080)] * 16  # 9-24 spare
    for colour in (0xC0C0C0, 0xFFC107):  # 25-28 silver, 29-32 gold medal
        frames += [box('disc', 10 - s, 10 - s, colour) for s in range(4)]
    frames += [box('rect', 4, 4, 0x808080)] * 3  # 33-35 spare
    frames.append(F(0, 0, P('D', 10, 10, 0xE53935, -5, -14)))  # 36 cursor above the icon
    return frames


AWARD_COLOURS = [0xE53935, 0xD81B60, 0x8E24AA, 0x5E35B1, 0x3949AB, 0x1E88E5,
                 0x039BE5, 0x00ACC1, 0x00897B, 0x43A047, 0x7CB342, 0xC0CA33,
                 0xFDD835, 0xFFB300, 0xFB8C00, 0xF4511E, 0x6D4C41, 0x757575]


def sprites():
    sprite_set('game', GAME)
    sprite_set('menu2', MENU2)
    sprite_set('menu', MENU)
    sprite_set('game2', GAME2)
    sprite_set('editor', EDITOR)
    sprite_set('logo', [box('rect', 160, 80, 0x2F6FC0, 20, 1 | 2)])  # value = ticks shown
    sprite_set('map', map_icons())
    for n, (floor, floor2, wall, block, flat) in enumerate(GROUNDS, 1):
        sprite_set('level%d' % n, level_set(floor, floor2, wall))
        # /decorN: value 1 = can be walked over, anything else blocks (GameLogic loadTileSet)
        sprite_set('decor%d' % n, [obj('rect', block, 0), F(1, 0, P('rect', 16, 16, flat, 4, 4))])
    for n in range(6):  # /prisesN: award icons, 6 a set (award a = set a/6, frame a%6)
        sprite_set('prises%d' % (n + 1),
                   [box('disc', 32, 32, AWARD_COLOURS[(6 * n + i) % 18]) for i in range(6)])


# --- levels --------------------------------------------------------------------------------------
# Each cell: (tileGrid, decorLayer, tileTypes). tileGrid: 0 floor, 1 wall, 15 exit (resetPassMap).
# tileTypes: -1 none, 0 robot start, 1 stone, 2 bomb, 3 mirror '/', 4 mirror '\', 5-8 laser gun
# firing left, right, up, down (traceBeam, computeLasers). decorLayer -1 = no decor.
# The rules these maps are made for (updateGameFrame, updateMovement, traceBeam): the robot steps
# onto floor or the exit; stepping onto an item pushes it one cell on, if that cell is floor with
# nothing on it (not a wall, the exit, an item or off the map), else nothing moves. A beam runs
# from a gun over floor; a wall or the exit stops it, a stone stops it, a mirror turns it, and a
# bomb or gun it hits is destroyed (and stops it). The robot on a cell a beam crosses is destroyed.
CELLS = {'.': (0, -1, -1), '#': (1, -1, -1), 'E': (15, -1, -1), 'R': (0, -1, 0),
         'o': (0, -1, 1), 'b': (0, -1, 2), '/': (0, -1, 3), '\\': (0, -1, 4),
         '<': (0, -1, 5), '>': (0, -1, 6), '^': (0, -1, 7), 'v': (0, -1, 8)}

# id: (tile set 0-3, gold time in frames (25 a second), rows, solution). Ids 0-9 are the tutorial
# (played in a row from the play menu; the map never lists them). Every level gets a ring of wall:
# the play screen fills the space around a map with floor, and keeps a small map inside its frame,
# where the items, standing half a tile above their cells, would lose their top row's upper half.
# A solution is the steps R, L, U, D; it is stored as a replay, one recorded key a frame
# (recordKey): a step, then the 23 frames of its walk (24 px tiles, 1 px a frame).
LEVELS = {
    0: (0, 125, ['R..E'], None),
    1: (0, 200, ['R#E',
                 '...'], None),
    2: (0, 200, ['Ro.',
                 '#.#',
                 '#E#'], None),
    3: (0, 375, ['..v..',
                 'Ro..E',
                 '.....'], None),
    4: (0, 375, ['..v..',
                 'R\\..b',
                 '....E'], None),
    5: (0, 375, ['..v..',
                 '.>...',
                 'R...E'], None),
    6: (0, 375, ['....E',
                 'R/..b',
                 '..^..'], None),
    7: (0, 300, ['.v..',
                 'R..E'], None),
    8: (0, 375, ['..v..',
                 'E..oR',
                 '.....'], None),
    9: (0, 375, ['..v..',
                 'b../R',
                 'E....'], None),
    # won by RRR; a step down from the second cell walks into the beam
    10: (0, 150, ['R..E',
                  '>..#'], 'RRR'),
    # the mirror pushed into the beam turns it onto the bomb
    11: (0, 200, ['..v#',
                  'R\\.b',
                  '...E'], 'RDRR'),
    # the gun pushed into the other gun's beam is destroyed
    12: (0, 200, ['..v',
                  'R>.',
                  '#.E'], 'RDR'),
    # the stone pushed up into the beam stops it
    13: (0, 250, ['>..E',
                  '.o.#',
                  'R...'], 'RURUR'),
    20: (1, 350, ['.v..',
                  'R.oE',
                  '....'], 'URDDRRU'),
    30: (2, 250, ['>..E',
                  './.#',
                  'R...'], 'RURUR'),
}
WORLDS = [[10, 11, 12, 13], [20], [30]]


def level_bytes(tiles, rows):
    w, h = len(rows[0]), len(rows)
    b = struct.pack('>bbbb', w, h, 0, tiles)
    for layer in range(3):  # tileGrid, decorLayer, tileTypes; each row by row
        b += struct.pack('>%db' % (w * h), *[CELLS[ch][layer] for row in rows for ch in row])
    return b


def entry(lvl, slot):
    if lvl not in LEVELS:
        return b''
    tiles, _, rows, solution = LEVELS[lvl]
    if slot % 2:  # the solution: "R23_R23_R+ms", the time of its 1 + 24 * steps frames
        return ('23_'.join(solution) + '+%d' % ((1 + 24 * len(solution)) * 40)).encode() if solution else b''
    rows = ['#' * (len(rows[0]) + 2)] + ['#' + r + '#' for r in rows] + ['#' * (len(rows[0]) + 2)]
    return level_bytes(tiles, rows)


def levels():
    for pack in range(2):  # level L: entry 2L (map) and 2L+1 (solution) of pack L/20
        ids = [i for i in LEVELS if i // 20 == pack]
        entries = [entry(pack * 20 + slot // 2, slot) for slot in range(2 * (max(ids) % 20 + 1))]
        offset = 2 + 2 * (len(entries) + 1)
        table = [offset]
        for e in entries:
            table.append(table[-1] + len(e))
        write('%d.pack' % pack, struct.pack('>h%dh' % len(table), len(entries), *table)
              + b''.join(entries))
    write('time', b''.join(utf('%d: %d' % (i, LEVELS[i][1] if i in LEVELS else 0))
                           for i in range(40)))
    write('map', b''.join(utf('%d: %s' % (w, ','.join(map(str, ids))))
                          for w, ids in enumerate(WORLDS)))


def world_map():
    """map1.png 320x480, one band per world (world 0 at the bottom); pni.dat: 3 worlds x 10 slots
    x (x, y) on it. World w's icons lie at y 421, 310 or 170, where the size step is 2w (map_icons)."""
    w, h = 320, 480
    px = bytearray()
    for y in range(h):
        c = 0x7FA7C9 if y < 240 else 0xC9B27F if y < 380 else 0x8FBF7F  # world 2, 1, 0
        px += bytes((c >> 16, c >> 8 & 255, c & 255, 255)) * w
    write('map1.png', png(w, h, px))
    pos = []
    for world in range(3):
        base = (421, 310, 170)[world]
        for slot in range(10):
            pos += [50 + 28 * slot, base - 6 + 12 * (slot & 1)]
    write('pni.dat', struct.pack('>60h', *pos))


# --- sounds --------------------------------------------------------------------------------------
# GameController.soundPaths in order (its sound ids): the two menu musics loop, the rest play once.
# SoundPlayer tries .ogg, .mp3, .mid, then .wav; aapt stores .wav uncompressed, so openFd opens it.
SOUNDS = [('main', 2000), ('robo_die', 500), ('end', 1000), ('level_complete', 1000),
          ('laser_hit_bomb', 300), ('laser_hit_gun', 300), ('laser_hit_mirror', 200),
          ('laser_hit_stone', 200), ('move_anything', 200), ('menu_select', 100),
          ('menu_push', 100), ('map', 2000), ('step', 100)]


def sounds():
    """Silent clips of the given length in ms: 8 kHz 8-bit mono PCM WAV (silence is 0x80)."""
    for name, ms in SOUNDS:
        data = b'\x80' * (8 * ms)
        fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
        write(name + '.wav', b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
              + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


def translate():
    out = b''
    with open(os.path.join(HERE, 'translate.txt'), encoding='utf-8') as f:
        for line in f.read().splitlines():
            if line:
                out += utf(line.replace('\\n', '\n'))
    write('translate', out)


if __name__ == '__main__':
    translate()
    sprites()
    levels()
    world_map()
    sounds()
