#!/usr/bin/env python3
"""Writes the library pack, src/main/resources/gamelib.0, in its plainest working form.

Run from the repository root:  python3 src/main/pack/gamelib.py

The pack is one chunk: int chunkSize (0: one chunk), int totalLength, varshort entryCount, one int
offset per entry, then the entries. Entry k is loaded by id k*32769; its body is varshort
valueSlots, varshort exportCount, then the exported typed values (CodeUtil.loadFrame, readValue).
Art is blank placeholders, texts say where they stand ("21.4" is entry 21, export 4), and only the
values that the code reads are written.
"""
import os
import struct
import zlib

ENTRY_COUNT = 35

# Dependencies loaded before an entry (CodeUtil.getDependencies); back-references count their values.
DEPENDENCIES = {
    1: [2], 9: [34], 14: [13, 34, 31, 32, 2, 8, 7], 10: [34, 31, 32, 2, 8, 7], 13: [34, 31, 32, 2, 8, 7],
    16: [34, 31, 9, 11], 17: [16], 18: [16], 28: [34, 31, 33, 2], 34: [6],
}
for _k in (19, 20, 23, 25, 26, 27, 29):
    DEPENDENCIES[_k] = [34, 31, 32, 1, 2, 8]
DEPENDENCIES[21] = DEPENDENCIES[19] + [7]
DEPENDENCIES[22] = DEPENDENCIES[19] + [15]
DEPENDENCIES[24] = DEPENDENCIES[19] + [12]
DEPENDENCIES[30] = DEPENDENCIES[19] + [12]


def varshort(v):
    """CodeUtil.readPackedShort: 7 bits a byte, low bits first, bit 0 says more follows."""
    if -64 <= v < 64:
        return bytes([(v << 1) & 0xFE])
    if -8192 <= v < 8192:
        return bytes([((v & 0x7F) << 1) | 1, ((v >> 7) << 1) & 0xFE])
    return bytes([((v & 0x7F) << 1) | 1, (((v >> 7) & 0x7F) << 1) | 1, ((v >> 14) << 1) & 0xFE])


def png_chunks(width, height, rgb):
    """A plain truecolour PNG of one colour; returns (IHDR data + CRC, IDAT data + CRC)."""
    def crc(tag, data):
        return struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    idat = zlib.compress(rows)
    return ihdr + crc(b"IHDR", ihdr), idat + crc(b"IDAT", idat)


class Entry:
    """Writes one entry's values and counts the value slots the loader fills."""

    def __init__(self, number, sizes):
        self.number = number
        self.sizes = sizes
        self.base = sum(sizes[d] for d in DEPENDENCIES.get(number, []))
        self.out = bytearray()
        self.top = 0
        self.exports = 0

    # raw payload
    def byte(self, v):
        self.out += struct.pack(">b" if v < 0 else ">B", v)

    def short(self, v):
        self.out += varshort(v)

    def int(self, v):
        self.out += struct.pack(">i", v)

    def begin(self, type_code, encoded=True):
        """An inline value: marker 0, the type byte when encoded. Returns (entry, index) to refer to it."""
        self.out += varshort(0)
        if encoded:
            self.byte(type_code)
        self.top += 1
        return (self.number, self.top - 1)

    def null(self):
        self.out += varshort(1)

    def ref(self, value):
        """A back-reference to a value of this entry or of one of its direct dependencies."""
        entry, index = value
        if entry != self.number:
            deps = DEPENDENCIES[self.number]
            index += sum(self.sizes[d] for d in deps[:deps.index(entry)])
        else:
            index += self.base
        self.out += varshort(index + 2)

    # typed values
    def boolean(self, v, encoded=True):
        i = self.begin(1, encoded); self.byte(1 if v else 0); return i

    def int_value(self, v, encoded=True):
        i = self.begin(5, encoded); self.int(v); return i

    def short_value(self, v, encoded=True):
        i = self.begin(3, encoded); self.short(v); return i

    def text(self, s, encoded=True):
        data = s.encode("latin-1") + b"\0"  # texts end with a 0 byte (lengthOfZeroTerminated)
        i = self.begin(35, encoded); self.short(len(data)); self.out += data; return i

    def shorts(self, values, encoded=True):
        """A short[] (type 89, CodeUtil.readValue): its length, then the values."""
        i = self.begin(89, encoded); self.short(len(values))
        for v in values:
            self.short(v)
        return i

    def shorts8(self, records, encoded=False):
        i = self.begin(52, encoded); self.short(len(records))
        for r in records:
            for v in r:
                self.short(v)
        return i

    def png(self, width, height, rgb=(255, 255, 255), encoded=True):
        """ImageResource(1): a PNG less its fixed bytes (CodeUtil.deserialize), no palette."""
        ihdr, idat = png_chunks(width, height, rgb)
        i = self.begin(91, encoded)
        self.int(21 + len(idat)); self.short(0); self.short(0); self.byte(0)
        self.out += ihdr + struct.pack(">I", len(idat) - 4) + idat
        self.null()  # no palette
        return i

    def sheet(self, frames, width, height, rgb=(255, 255, 255), encoded=True):
        """ImageResource(2): frame rectangles (8 shorts each) over one blank image."""
        i = self.begin(37, encoded); self.shorts8(frames); self.png(width, height, rgb); return i

    def bounds(self, x, y, w, h, visible=True, enabled=True):
        self.short(x); self.short(y); self.short(w); self.short(h)
        self.byte((1 if visible else 0) | (2 if enabled else 0))

    def rect(self, x, y, w, h, rgb=(128, 128, 128), visible=True, encoded=True):
        """Sprite type 1: a plain coloured rectangle."""
        i = self.begin(76, encoded); self.bounds(x, y, w, h, visible); [self.byte(c) for c in rgb]; return i

    def label(self, x, y, w, h, s, font, align=0, visible=True, encoded=True):
        """Sprite type 3: a text in a font (a back-reference index)."""
        i = self.begin(71, encoded); self.bounds(x, y, w, h, visible)
        self.text(s, False); self.ref(font); self.byte(align); self.short(1)
        self.byte(0); self.short(0); self.byte(0)
        return i

    def container(self, x, y, w, h, children, visible=True, encoded=True, type_code=68, enabled=True):
        """ContainerSprite (68) or ButtonPanel (96 list, 97 button): children are callables.
        A touch picks only a drawable that is not enabled (Drawable.pickAt): the menu's list, whose
        touch handling then picks the button under the point (CodeUtil.tryLinkCell)."""
        i = self.begin(type_code, encoded); self.bounds(x, y, w, h, visible, enabled)
        self.short(0); self.short(0); self.byte(0); self.byte(0); self.short(len(children))
        for child in children:
            child()
        return i

    def picture(self, x, y, w, h, image, visible=True, encoded=True):
        """Sprite type 2: an image (image writes it inline or refers to it), then the flip byte."""
        i = self.begin(53, encoded); self.bounds(x, y, w, h, visible); image(); self.byte(0); return i

    def font(self, height=16, width=10, encoded=True, rgb=None):
        """ImageResource(3): glyphs 32..126 as plain blocks on one sheet, in rgb: by default an orange
        that shows on the light list rows, the grey panels and the dark buttons alike."""
        i = self.begin(36, encoded)
        glyphs = [(0, 0, width - 2, height - 4, 1, 2, width, code) for code in range(32, 127)]
        self.begin(51)
        self.shorts8(glyphs)
        self.int(len(glyphs) + 2)
        self.out += bytes([0, height, 2] + [0] * 14)  # kerning off, line height, descent
        self.sheet([(0, 0, width, height, 0, 0, width, height)], width, height, rgb or ORANGE)
        self.null(); self.null(); self.null()
        return i

    def sound_silent(self, encoded=True):
        """A short silent wav clip (format 0)."""
        samples = b"\x80" * 800
        wav = (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " +
               struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" +
               struct.pack("<I", len(samples)) + samples)
        i = self.begin(83, encoded); self.int(0); self.int(len(wav)); self.out += wav; return i

    def export(self, write):
        """Adds one exported value; write is a callable that writes it (or self.null)."""
        self.exports += 1
        write()

    def body(self):
        return varshort(self.top) + varshort(self.exports) + bytes(self.out)


def build():
    sizes = {k: 0 for k in range(ENTRY_COUNT)}
    entries = {}
    # Dependencies first, so back-references know how many values come before.
    order = [34, 6, 31, 32, 1, 2, 8, 7, 12, 15, 0, 13, 19, 21, 29]
    for k in order + [k for k in range(ENTRY_COUNT) if k not in order]:
        e = Entry(k, sizes)
        WRITERS.get(k, lambda e: None)(e)
        sizes[k] = e.top
        entries[k] = e.body()
    header = 8 + len(varshort(ENTRY_COUNT)) + 4 * ENTRY_COUNT
    offsets, body = [], bytearray()
    for k in range(ENTRY_COUNT):
        offsets.append(header + len(body))
        body += entries[k]
    total = header + len(body)
    data = struct.pack(">ii", 0, total) + varshort(ENTRY_COUNT) + b"".join(struct.pack(">i", o) for o in offsets) + body
    return data


def exports(e, count, values):
    """Exports count values: values maps an export index to a writer, the others are null."""
    for i in range(count):
        e.export(values[i] if i in values else e.null)


GREY, LIGHT, DARK, WHITE, BLUE = (96, 96, 96), (160, 160, 200), (40, 40, 40), (255, 255, 255), (30, 50, 120)
ORANGE = (255, 96, 48)  # the font's glyphs
MARKED = (255, 224, 64)  # the marked letters' font (entry 34, 19)
BUTTON = (70, 90, 130)
NINE = [(0, 0, 8, 8, 0, 0, 8, 8)] * 9  # a 9-slice sheet: frames 0-2 top, 3/8/4 middle, 5-7 bottom
FONTS = {}  # export index in entry 34 -> (entry, value index) of the font


def track(keys, shift=0):
    """A key track as CodeUtil.createBuffer lays it out (PathSmoother, CodeUtil.cellTrackDuration):
    the key count, 1 value a key, the values as shorts (2), 0, the time shift, 0 (steps, not
    interpolated), period 0 (it holds its last key), -1 (no key cached); the key times >> shift,
    then each key's value. keys: (ms, value) pairs, the first at 0."""
    return [len(keys), 1, 2, 0, shift, 0, 0, -1] + [t >> shift for t, _ in keys] + [v for _, v in keys]


# The level selector's cells (LevelPanel; entry 10, 25-27): frame 0 the whole cell (its region
# width is the cell step, CodeUtil.setupPanel), 1 the small mark a cell starts and ends at, 2 a
# middle size; each centred in the 24-high row.
CELL = [(0, 0, 16, 16, 0, 4, 16, 24), (0, 0, 4, 4, 6, 10, 16, 24), (0, 0, 10, 10, 3, 7, 16, 24)]
# Its cells' frame tracks (uiFrames 30-32, LevelPanel.frameData): 30 a cell comes in (modes 0, 2, 5),
# 31 the cells go with the panel (mode 1), 32 a cell goes (modes 3, 4).
CELL_IN = track([(0, 1), (60, 2), (120, 0)])
CELL_OUT = track([(0, 0), (60, 2), (120, 1)])


ITEM = (80, 80)  # the item picker's cell (a portrait's frame 0) and its cursor (uiFrames 6, frame 0)


def entry0(e):
    """The shared UI frame table (CodeUtil.uiFrames): 9-slice sheets for dialog titles and frames.
    The story panels' parts: 1 and 3 the images their hint data (11/12, 14-18) recolours, 6 the
    choice list's image (data 21/22) and the item picker's cursor (a framed sheet, frame 0), 7
    and 9 the list arrows, 12 the value box's right box (data 19/20; its left box, read at 11,
    stays null: 11 is also hint data), 22 and 24 the item picker's arrows, 23 and 25 its images
    (data 19/20); 24 is also the level selector's row (frame 0 its left cap, frame 1 its bar,
    stretched), 30-32 its cells' frame tracks (short[]).
    The recolouring data stays null: it changes only a kind-4 image (writeSpriteData)."""
    arrow = [(0, 0, 24, 24, 0, 0, 24, 24)]
    bar = arrow + [(0, 0, 8, 24, 0, 0, 8, 24)]
    exports(e, 33, {0: lambda: e.sheet(NINE, 8, 8, GREY), 2: lambda: e.sheet(NINE, 8, 8, GREY),
                    4: lambda: e.sheet(NINE, 8, 8, GREY), 5: lambda: e.sheet(NINE, 8, 8, GREY),
                    1: lambda: e.png(8, 8, GREY), 3: lambda: e.png(8, 8, GREY),
                    6: lambda: e.sheet([(0, 0, ITEM[0], ITEM[1], 0, 0, ITEM[0], ITEM[1])], ITEM[0], ITEM[1], WHITE),
                    7: lambda: e.sheet(arrow, 24, 24, LIGHT), 9: lambda: e.sheet(arrow, 24, 24, LIGHT),
                    12: lambda: e.png(60, 40, GREY),
                    22: lambda: e.sheet(arrow, 24, 24, LIGHT), 24: lambda: e.sheet(bar, 24, 24, LIGHT),
                    23: lambda: e.png(8, 8, GREY), 25: lambda: e.png(8, 8, GREY),
                    30: lambda: e.shorts(CELL_IN), 31: lambda: e.shorts(CELL_OUT), 32: lambda: e.shorts(CELL_OUT)})


def entry2(e):
    """3: the scenes' backdrop image."""
    exports(e, 4, {3: lambda: e.png(8, 8, DARK)})


def sound(e):
    """0: the sound list's clip (3: effects, 4: menu music)."""
    exports(e, 1, {0: e.sound_silent})


def entry5(e):
    """The game stage's sounds (CodeUtil.playSoundEvent): event n plays export n - 2, 0-9."""
    exports(e, 10, {i: e.sound_silent for i in range(10)})


def entry7(e):
    """1, 4: footer and popup icons (frame 0); 22: the bottom bar image; 0 and 3: the choice
    list's two images that data 16/17 recolours (23/24 recolour 22; the data stays null)."""
    icon = [(0, 0, 32, 32, 0, 0, 32, 32)]
    exports(e, 25, {1: lambda: e.sheet(icon, 32, 32), 4: lambda: e.sheet(icon, 32, 32),
                    22: lambda: e.png(360, 48, BLUE), 0: lambda: e.png(8, 8, GREY),
                    3: lambda: e.png(8, 8, GREY)})


def entry8(e):
    """1, 3: button frames, normal and pressed."""
    exports(e, 4, {1: lambda: e.sheet(NINE, 8, 8, BUTTON), 3: lambda: e.sheet(NINE, 8, 8, LIGHT)})


def entry34(e):
    """The fonts: 0 titles, 2 body text, 11 and 12 button labels; for the story panels
    (ActionScreen.getFont) 1 the info title, 3/4 and 7/8 (mode 2 or not), 6 and 19 the value
    box's labels; the letter pick's word view (SimpleView.getFont) 15 and 19 (its marked
    letters), its letters 11 and score popups 12 (CodeUtil.loadIcon), its tray's flashed letters
    17 and marks 16 (CodeUtil.pickPalette). One font, referred to again, and 19 the same in
    another colour; 20: the about page's dots."""
    FONTS[0] = None

    def first():
        FONTS[0] = e.font()
    font = lambda: e.ref(FONTS[0])
    exports(e, 21, {0: first, 1: font, 2: font, 3: font, 4: font, 6: font, 7: font, 8: font, 11: font,
                    12: font, 15: font, 16: font, 17: font, 19: lambda: e.font(rgb=MARKED),
                    20: lambda: e.sheet([(0, 0, 12, 12, 0, 0, 12, 12), (0, 0, 6, 6, 0, 0, 6, 6)], 12, 12)})


def entry19(e):
    """MenuScreen: 0 its layout, 1 a container it hides."""
    hidden = []

    def layout():
        e.container(0, 0, 360, 640, [lambda: e.label(20, 300, 320, 40, "19.0", FONTS[0], 1),
                                      lambda: hidden.append(e.container(0, 600, 360, 40, []))])
    exports(e, 2, {0: layout, 1: lambda: e.ref(hidden[0])})


# The main menu's items: the event each sends (LevelScene2.runCommand, executeOpcode).
MENU_EVENTS = [18, 37, -23, -25, -31, -27]


def menu(e, export, events, visible=True):
    """A list (ButtonPanel kind 96): 0 its content, 1 the two arrows; then a button per event."""
    def button(label, event):
        e.container(30, 0, 300, 56, [lambda: e.rect(0, 0, 300, 52, GREY),
                                      lambda: e.rect(0, 0, 300, 52, LIGHT, visible=False),
                                      lambda: e.label(10, 14, 280, 24, label, FONTS[0], 1)],
                    type_code=97)
        e.short(event); e.short(2); e.short(0)  # flag 2: a touch on the list links this button

    def arrow():
        e.container(0, 0, 0, 0, [lambda: e.rect(0, 0, 0, 0, GREY, visible=False)], type_code=97)
        e.short(0); e.short(0); e.short(0)

    height = 56 * len(events)
    e.container(0, 110, 360, height, [lambda: e.container(0, 0, 360, height, []),
                                      lambda: e.container(0, 0, 0, 0, [arrow, arrow])], visible=visible, type_code=96)
    e.short(0); e.short(0); e.short(len(events))
    for i, event in enumerate(events):
        button("%d.%d.%d" % (e.number, export, i), event)


def entry21(e):
    """ListScreen: 0 the menu list (the first ButtonPanel exported), 3 the title animation,
    4-13 the five episodes' titles and descriptions. ToggleMenuScreen: 1 the chapter list, one
    button (event 40, the detail page) for each episode, in their order."""
    def title():
        e.begin(85); e.int(0); e.byte(0); e.int(65536); e.int(0)
    values = {0: lambda: menu(e, 0, MENU_EVENTS), 1: lambda: menu(e, 1, [40] * 5), 3: title}
    for i in range(4, 14):
        # the descriptions (odd) run longer than the detail page, which scrolls them
        text = "21.%d" % i + ("" if i % 2 == 0 else " " + " ".join("line%d" % n for n in range(200)))
        values[i] = (lambda text: lambda: e.text(text))(text)
    exports(e, 14, values)


def entry29(e):
    """LevelScreen (the device-condition notice): 1 a four-part bottom bar, 2 the full-screen
    picture, 3 the caption, 4 the title."""
    part = lambda: e.rect(0, 0, 60, 40, GREY)
    exports(e, 5, {1: lambda: e.container(0, 0, 360, 40, [part, part, part, part]),
                   2: lambda: e.rect(0, 0, 360, 640, DARK),
                   3: lambda: e.text("29.3"), 4: lambda: e.text("29.4")})


def entry30(e):
    """DialogScreen (the title): 0 its button's label, 1 the button's corner badge."""
    exports(e, 2, {0: lambda: e.text("30.0"), 1: lambda: e.rect(0, 0, 16, 16, WHITE)})


def texts(count, indexes, extra={}):
    """An entry that exports texts at the given indexes, each saying where it stands (and then
    what extra holds for it)."""
    def write(e):
        exports(e, count, {i: (lambda i: lambda: e.text("%d.%d" % (e.number, i) + extra.get(i, "")))(i)
                           for i in indexes})
    return write


# Entry writers: entry number -> function(Entry). Entries not listed are empty.
# 24: the about page's texts; 27: the message boxes' texts and button labels; 31: the settings (10)
# and about (12) titles, the settings rows' texts from 17 (CodeUtil.addSettingsRow: 4 a row, the label
# and then the values); 32: 2, the about page's second tab.
def entry24(e):
    """The about page: 2 tab 1 label, 3 its body (wrapped; longer than page 2), 4/6/5 page 2's
    lines (6 is followed by the version on the same line)."""
    body = "24.3 " + " ".join("line%d" % i for i in range(60))
    exports(e, 7, {2: lambda: e.text("24.2"), 3: lambda: e.text(body), 4: lambda: e.text("24.4"),
                   5: lambda: e.text("24.5"), 6: lambda: e.text("24.6 version ")})


def entry22(e):
    """The web-link stage: 1 the address the link opens."""
    exports(e, 2, {1: lambda: e.text("http://localhost/22.1")})


def entry28(e):
    """TutorialStage (the game stage): 0 its tabs (hidden; the chapter's end selects tab 2), 2 the
    main panel, 3 the overlay panel, 4 the dialog layer."""
    panel = lambda: e.container(0, 0, 360, 640, [])
    exports(e, 5, {0: lambda: menu(e, 0, [0, 0, 0], visible=False), 2: panel, 3: panel, 4: panel})


def entry33(e):
    """The game stage's texts: 0 the chapter end's title, 10-18 the pause menu's, 11 the item
    picker's title, then the story's texts (STORY_TEXTS, from 20)."""
    words = {i: "33.%d" % i for i in [0] + list(range(10, 19))}
    words.update(STORY_TEXTS)
    exports(e, max(words) + 1, {i: (lambda t: lambda: e.text(t))(t) for i, t in words.items()})

BAR = [(0, 0, 20, 20, 0, 0, 20, 20)] * 3  # a 3-slice bar: left cap, stretched middle, right cap


def entry10(e):
    """The story panels (PanelView and its kinds 1, 3, 10): 0 the title frame (9-slice),
    2 the name bar (3-slice)."""
    exports(e, 28, {0: lambda: e.sheet(NINE, 8, 8, GREY), 2: lambda: e.sheet(BAR, 20, 20, LIGHT),
                    24: lambda: e.sheet([(0, 0, 24, 24, 0, 0, 24, 24)], 24, 24, LIGHT),
                    25: lambda: e.sheet(CELL, 16, 16, ORANGE), 26: lambda: e.sheet(CELL, 16, 16, BLUE),
                    27: lambda: e.sheet(CELL, 16, 16, GREY)})


def entry9(e):
    """The mini-games' clock (Pawn(0) loads it; PlayScreen moves export 0's children into the
    clock): 0 its face, whose children are 0 a backdrop, 1-9 the marks (1 and 2 blink in the last
    eighth and show at 0:00; 2-9 show as the time falls by eighths), 10 the time's label, 1."""
    label = []
    mark = lambda i: lambda: e.rect(4 + 10 * i, 30, 8, 6, WHITE, visible=False)
    exports(e, 2, {0: lambda: e.container(250, 10, 100, 40, [lambda: e.rect(0, 0, 100, 40, GREY)]
                                          + [mark(i) for i in range(9)]
                                          + [lambda: label.append(e.label(10, 4, 80, 24, "0:00", FONTS[0], 1))]),
                   1: lambda: e.ref(label[0])})


def entry16(e):
    """The mini-games' shared entry (ButtonLink.ownerRef, loaded by ActionBuilder 35/36; it needs
    34, 31, 9 and 11 first): 9-12 the score popups' backgrounds (Pawn(ImageResource, ByteString,
    slot): slot 2, 3, 1, 0; the letter pick uses 0, and 1 for 100 or more)."""
    exports(e, 13, {9: lambda: e.png(40, 24, LIGHT), 10: lambda: e.png(40, 24, LIGHT),
                    11: lambda: e.png(60, 24, LIGHT), 12: lambda: e.png(40, 24, LIGHT)})


TILE = (80, 40)  # a tile's size: its frames are drawn at the frame's size
CARD = (40, 40)  # the tally's marker


def entry18(e):
    """The tile pick (PuzzleLevel, 589842): 0 a box whose size is a tile's (its place is unused:
    computeOffsets puts each tile in its tray cell), 1/2 a tile's sheets: frames 0-2 the icons the
    rounds name (good, bad, special), 14-16 the three marks, 17 the back, 18-20 the turn (Pawn(w, h,
    ref), Pawn.onTick); the tally card (Pawn(ref)): 3 its box, 4/5/6 the marker's pictures (gain,
    loss, reset), 7 the marker, 8 the track's picture, 9 the track; 10 the tutorial's first text,
    11-16 steps 2-7's."""
    frames = [(0, 0, TILE[0], TILE[1], 0, 0, TILE[0], TILE[1])] * 21
    values = {0: lambda: e.container(0, 0, TILE[0], TILE[1], []),
              1: lambda: e.sheet(frames, TILE[0], TILE[1], BUTTON), 2: lambda: e.sheet(frames, TILE[0], TILE[1], LIGHT),
              3: lambda: e.container(20, 250, 320, 60, []),
              4: lambda: e.png(CARD[0], CARD[1], BLUE), 5: lambda: e.png(CARD[0], CARD[1], DARK),
              6: lambda: e.png(CARD[0], CARD[1], GREY),
              7: lambda: e.picture(0, 10, CARD[0], CARD[1], lambda: e.png(CARD[0], CARD[1], BLUE)),
              8: lambda: e.rect(0, 28, 320, 4, LIGHT),
              9: lambda: e.container(0, 0, 320, 60, [])}
    values.update({i: (lambda i: lambda: e.text("18.%d" % i))(i) for i in range(10, 17)})
    exports(e, 17, values)


def entry17(e):
    """The letter pick (CombatUnit, element 35 on 557073; it needs 16 first), read by its onLoaded
    through its entryRef: 0 the frame (the win's popup is centred on it), 3 the win's message
    (the Bomb's text; `...` spans are tagged), 4 unread, 5 the tutorial's intro text (the overlay,
    ActionButton 171), 6-8 the tutorial's steps 4-6 (hit, cast, death)."""
    exports(e, 9, {0: lambda: e.container(30, 120, 300, 200, []),
                   3: lambda: e.text("17.3 `Well` done"), 4: lambda: e.text("17.4"),
                   5: lambda: e.text("17.5"), 6: lambda: e.text("17.6"), 7: lambda: e.text("17.7"),
                   8: lambda: e.text("17.8")})


# The keypad's nine cells, as CodeUtil.gridCell cuts its 341x219 box: columns and rows.
KEY_COLUMNS = [(0, 120), (120, 224), (224, 341)]
KEY_ROWS = [(0, 65), (65, 133), (133, 219)]
KEY = (100, 60)  # a key's image size: a picture sprite draws its image at the image's size


def entry11(e):
    """The text entry's keypad (TextEntryScreen, SlotSprite/Pawn.restore): 0 the box (its bounds;
    its children go to the keypad: child 0 a backdrop, children 1-9 the keys, whose image is 1
    while up, then the nine cells the labels go in), 1/2 a key up and pressed, 3/4 the two other
    key states (Pawn.applyFrame 2/3), 6-14 the nine cells (SlotSprite.select nudges their label).
    Cell i answers digit key i + 1 (CodeUtil.digitForKey) and the pointer inside it (gridCell);
    a key takes its state's image (Pawn.applyFrame) and that image's size (setFrameImage)."""
    key, cells = [], []

    def key_image():
        if key:
            e.ref(key[0])
        else:
            key.append(e.png(KEY[0], KEY[1], BUTTON))

    def box():
        boxes = [(x0, y0, x1 - x0, y1 - y0) for y0, y1 in KEY_ROWS for x0, x1 in KEY_COLUMNS]
        children = [lambda: e.rect(0, 0, 341, 219, DARK)]
        # The left column's items stand at their cell's right edge (CodeUtil.computeOffsets), the
        # others at its left: so do the key pictures.
        children += [(lambda b: lambda: e.picture(b[0] + 2 + (b[2] - 4 - KEY[0] if b[0] == 0 else 0), b[1] + 2,
                                                  KEY[0], KEY[1], key_image))(b)
                     for b in boxes]
        children += [(lambda b: lambda: cells.append(e.container(b[0] + 2, b[1] + 2, b[2] - 4, b[3] - 4, [])))(b)
                     for b in boxes]
        e.container(10, 365, 341, 219, children)
    values = {0: box, 1: lambda: e.ref(key[0]), 2: lambda: e.png(KEY[0], KEY[1], LIGHT),
              3: lambda: e.png(KEY[0], KEY[1], LIGHT), 4: lambda: e.png(KEY[0], KEY[1], GREY)}
    values.update({6 + i: (lambda i: lambda: e.ref(cells[i]))(i) for i in range(9)})
    exports(e, 15, values)


def entry13(e):
    """The story elements' own entry (ActionBuilder builds them all on 425997). The text entry
    (TextEntryScreen.layoutContent, read through its entryRef) takes 7 the field's box (a
    ButtonPanel that holds the typed text), 8 its frame (9-slice), 9 the image data 17/18 recolour
    (the data stays null), 10 the caret (its height is the field's)."""
    def field():
        e.container(10, 0, 318, 50, [], type_code=97)
        e.short(0); e.short(0); e.short(0)  # no event, no flags, no items
    exports(e, 19, {7: field, 8: lambda: e.sheet(NINE, 8, 8, GREY), 9: lambda: e.png(8, 8, GREY),
                    10: lambda: e.rect(0, 0, 2, 24, WHITE)})


WRITERS = {18: entry18, 5: entry5, 9: entry9, 10: entry10, 11: entry11, 13: entry13, 16: entry16, 17: entry17, 28: entry28, 33: entry33, 24: entry24, 27: texts(15, [2, 3, 4, 5, 6, 7, 8, 14], {4: " %%%%"}), 31: texts(30, [10, 12, 13, 14, 15, 16] + [i for i in range(17, 30) if i != 20]),
           32: texts(12, [2, 4, 11]), 22: entry22, 26: texts(15, [2, 5, 6, 8, 10, 12, 13, 14]), 30: entry30, 0: entry0, 2: entry2, 3: sound, 4: sound, 7: entry7, 8: entry8, 34: entry34,
           19: entry19, 21: entry21, 29: entry29}


# The block pack: the story scripts, read by the game stage through GameScreen.eventA's two tables
# (CodeUtil.getPoolTable). Table i is one logical file cut into 32768-byte chunks gameblk<i>_0,
# gameblk<i>_1, ...: int total, int count, count x int offset, then the blocks, each int size,
# int length, byte 0 (stored) and the payload. Table 0 holds ids below 1024, at index id.
# A script payload (CodeUtil.dispatchToState 3): 4 bytes, byte version 1, short, shorts argCount,
# localCount, constCount, codeLength, then codeLength instructions: byte opcode, and a short
# operand for the opcodes that take one. Jumps name instruction numbers.
OPERAND = {1, 25, 26, 27, 30, 31, 32, 35, 40, 41, 42, 43, 44, 45, 46, 64, 65, 92}
# Opcodes (CodeUtil.advance): END; PUSH n; GET (group number -> value); SET (group number value);
# SETTEXT (group number text); EQ (a b -> a == b); JUMP label; JZ label (pop, jump if 0);
# NUM f / TEXT f (pop into the builder's field f); ASK kind (show, wait for its value, pushed);
# SHOW kind (show, wait for its close); PLAY (kind popped: show, wait for the build's acknowledgement:
# the counter, the linked view, the mini-games);
# NEXT id (the script to run after this one; its END saves the progress there);
# ROUND (a round of the mini-game PLAY has built: the letter pick takes text pattern x y width
# height, a TextEntry; the tile pick Tile's 13 values; the last one hands the rounds to the game);
# RESULT (wait for the mini-game's result, 0-2, pushed).
OPS = {"END": 0, "PUSH": 1, "GET": 3, "SET": 4, "SETTEXT": 5, "EQ": 10, "JUMP": 30, "JZ": 41,
       "NUM": 43, "TEXT": 44, "ASK": 25, "SHOW": 32, "PLAY": 36, "NEXT": 42, "ROUND": 37, "RESULT": 38}
NUM = {"index": 0, "col": 1, "count": 2, "depth": 3, "row": 4, "linkId": 5, "linkType": 6, "itemCount": 7,
       "duration": 8, "offset": 9, "entryCount": 10, "sizes": 11}
TEXT = {"header": 0, "body": 1, "footer": 2, "caption": 3, "summary": 4, "right": 5, "left": 6}
STORY_TEXTS = {}  # entry 33 export -> text; script texts are numbered from 20


def say(text, plain=False):
    """The number of a story text (entry 33); plain: the text alone, without where it stands."""
    number = 20 + len(STORY_TEXTS)
    STORY_TEXTS[number] = text if plain else "33.%d %s" % (number, text)
    return number


def assemble(lines):
    """lines: strings "OP [arg]" or "label:"; an arg is a number, a field name or a label."""
    labels, code = {}, []
    for line in lines:
        if line.endswith(":"):
            labels[line[:-1]] = len(code)
        else:
            code.append(line.split())
    out = bytearray()
    for op, *arg in code:
        out += bytes([OPS[op]])
        if OPS[op] in OPERAND:
            a = arg[0]
            value = labels[a] if a in labels else NUM.get(a, TEXT.get(a)) if not a.lstrip("-").isdigit() else int(a)
            out += struct.pack(">h", value)
    return bytes(4) + bytes([1]) + struct.pack(">hhhhh", 0, 0, 0, 0, len(code)) + bytes(out)


def story():
    """The one story: every element kind the builder makes, a choice kept and branched on, the
    text entry, the item picker and the two mini-games. Variables: (0, 2003) the player's id (1);
    (id, 4004) a speaker's name, (id, 4003) its panel mode, (id, 4000) its level selector; the
    script's own values are kept in group 9."""
    def text(field, words):
        return ["PUSH %d" % say(words), "TEXT " + field]

    def number(field, value):
        return ["PUSH %d" % value, "NUM " + field]

    def setvar(group, n, value):
        return ["PUSH %d" % group, "PUSH %d" % n, "PUSH %d" % value, "SET"]

    def name(group, words):
        return ["PUSH %d" % group, "PUSH 4004", "PUSH %d" % say(words), "SETTEXT"]

    def speak(who, words):
        return number("index", who) + number("col", 0) + text("header", words) + ["SHOW 0"]

    def ask(kind, n):
        return ["PUSH 9", "PUSH %d" % n, "ASK %d" % kind, "SET"]

    def letter_pick(rounds, seconds, n):
        """The letter pick (element 35): rounds of (text, word, points a pick, points the word,
        ms the letters take to fly in, ms to pick them), within seconds; the result (0-2) goes to
        (9, n)."""
        lines = number("itemCount", len(rounds)) + number("duration", seconds) + number("offset", 0) + ["PUSH 35", "PLAY"]
        for words, word, x, y, width, height in rounds:
            lines += ["PUSH %d" % say(words), "PUSH %d" % say(word, True)] + ["PUSH %d" % v for v in (x, y, width, height)] + ["ROUND"]
        return lines + ["PUSH 9", "PUSH %d" % n, "RESULT", "SET"]

    def tile_pick(rounds, seconds, n):
        """The tile pick (element 36): rounds of Tile's values (goodCount, multiplier, bonusReward,
        steps, goodIcon, badIcon, specialIcon, tier1Chance, the tier2/tier3/special spans,
        showDelay, hideDelay), within seconds; the result (0-2) goes to (9, n)."""
        lines = number("itemCount", len(rounds)) + number("duration", seconds) + number("offset", 0) + ["PUSH 36", "PLAY"]
        for r in rounds:
            lines += ["PUSH %d" % v for v in r] + ["ROUND"]
        return lines + ["PUSH 9", "PUSH %d" % n, "RESULT", "SET"]

    def branch(n, value, label):
        """Jumps to label unless (9, n) holds value."""
        return ["PUSH 9", "PUSH %d" % n, "GET", "PUSH %d" % value, "EQ", "JZ " + label]
    def result(n, won, lost):
        """A page that tells the mini-game's result kept in (9, n): the top one (2) or not."""
        return (branch(n, 2, "lost%d" % n) + text("header", won) + ["SHOW 5", "JUMP told%d" % n, "lost%d:" % n]
                + text("header", lost) + ["SHOW 5", "told%d:" % n])
    # The Hero's name (1, 4004) is empty until the text entry appends what the player types to it
    # (after the builder's right text, empty) and keeps it in group 0 from slot 100 under "name"
    # (every later script text then reads it for "name"); the Hero's panel then shows it.
    scene1 = (setvar(0, 2003, 1) + name(2, "Guide") + setvar(1, 4003, 0) + setvar(2, 4003, 0)
              + setvar(2, 4000, 1)
              + speak(2, "Welcome, traveller.")
              + ["PUSH %d" % say("name", True), "TEXT left"]
              + number("row", 1) + text("caption", "Your name?") + ["SHOW 7"]
              + speak(1, "Where am I?")
              + text("summary", "Left|Right") + text("caption", "Which way?") + ask(3, 1)
              + branch(1, 0, "right") + text("header", "You take the left path.") + ["SHOW 4", "JUMP on", "right:"]
              + text("header", "You take the right path.") + ["SHOW 5", "on:"]
              # The item picker (element 8): the portraits (element 31) of groups 11 and 12, each its
              # frame sheet block (4005) with its palette block (4006); the index picked goes to (9, 8).
              + name(11, "Sword") + setvar(11, 4005, ITEM_BLOCKS[0]) + setvar(11, 4006, ITEM_PALETTE)
              + name(12, "Shield") + setvar(12, 4005, ITEM_BLOCKS[1]) + setvar(12, 4006, ITEM_PALETTE)
              + number("entryCount", 2) + number("sizes", 11) + ["PUSH 12", "NUM 12"] + ask(8, 8)
              + branch(8, 0, "shield") + text("header", "You take the sword.") + ["SHOW 5", "JUMP armed", "shield:"]
              + text("header", "You take the shield.") + ["SHOW 5", "armed:"]
              + number("count", 5) + number("depth", 10) + text("caption", "Count on") + ["PUSH 10", "PLAY"]
              + setvar(2, 4000, 5)
              + ["PUSH 9", "PUSH 3"] + speak(2, "How many do you take?")[:-1] + ["ASK 0", "SET"]
              + number("linkId", LINKED_VIEW) + number("linkType", 0) + ["PUSH 32", "PLAY"]
              + text("caption", "A notice.") + ["SHOW 28"]
              + text("header", "Look at the picture.") + text("caption", "Info") + ["SHOW 2"]
              + text("header", "A page of its own.") + ["SHOW 9"]
              # The value box: its rows step the total (+1, -2), the right soft key hands it to
              # (9, 7); count 0 adds no counter rows to the two.
              + text("caption", "Count up") + text("body", "Add one") + text("footer", "Take two")
              + number("count", 0) + ask(1, 7)
              + text("summary", "Stay|Go") + text("caption", "A menu") + ask(27, 4)
              # The game's objective is its round count (ButtonLink), so a word pays 1 and a pick
              # nothing: the game is won when the word is taken in time (a miss forfeits its pay).
              + letter_pick([("Pick the letters of CAT", "CAT", 0, 1, 1500, 20000)], 12, 5)
              + result(5, "You took the word.", "Time ran out.")
              + ["NEXT 301", "END"])
    # The tile pick's rounds: 3 good tiles a deal paying 5 x the card's tier, a bonus of 50 when the
    # tally fills in 4 steps; icons 0-2; tiers below 40, 70, 90; special tiles 90-95; shown at once,
    # hidden 3000 ms after the show phase.
    scene2 = (text("header", "The end.") + ["SHOW 5"] + tile_pick([(3, 5, 50, 4, 0, 1, 2, 40, 30, 20, 5, 0, 3000)] * 2, 15, 6)
              + result(6, "The coins are yours.", "No coins this time.")
              + text("header", "After the tiles.") + ["SHOW 5", "END"])
    return {300: assemble(scene1), 301: assemble(scene2)}


def blockpack(blocks, count):
    """One table: blocks maps an index to its payload; the other indexes share an empty block."""
    body, offsets = bytearray(), {}
    header = 8 + 4 * count
    for index, payload in sorted(blocks.items()) + [(-1, b"\0")]:
        offsets[index] = header + len(body)
        body += struct.pack(">iib", len(payload) + 9, len(payload), 0) + payload
    data = b"".join(struct.pack(">i", offsets.get(i, offsets[-1])) for i in range(count)) + body
    return struct.pack(">ii", header + len(body), count) + data


def image(w, h, colours=((255, 255, 255), (40, 80, 160))):
    """A raw image block part (CodeUtil.readImage): int w, int h, w*h palette indexes, int palette
    length, the palette as RGB triples (FF00FF is transparent)."""
    pixels = bytes(((x // 4 + y // 4) % len(colours)) for y in range(h) for x in range(w))
    palette = b"".join(bytes(c) for c in colours)
    return struct.pack(">ii", w, h) + pixels + struct.pack(">i", len(palette)) + palette


def container(parts):
    """A kind-3 block (CodeUtil.processBlock 3): int n, n x int part offset (from the payload's
    start), then the parts."""
    head = 4 + 4 * len(parts)
    offsets, body = [], b""
    for part in parts:
        offsets.append(head + len(body))
        body += part
    return struct.pack(">i", len(parts)) + b"".join(struct.pack(">i", o) for o in offsets) + body


def sized(data):
    """int length, then the bytes (a kind-3 data part)."""
    return struct.pack(">i", len(data)) + data


# The linked view (SplitScreen, element 32, made with every info page, element 2) shows block
# linkId: part 0 the top picture (a raw image, centred, 15 px above the top), part 1 the bottom one
# (int length, a raw image: drawn mirrored, 360 wide, under the top one). A script shows it with
# NUM linkId, NUM linkType (0: the two-part block), then SHOW 2 or PLAY 32.
LINKED_VIEW = 10


def linked_view():
    return container([image(120, 60), sized(image(120, 30, ((20, 40, 80), (90, 90, 120))))])


# The item picker's portraits (ItemListScreen2: a kind-4 cell on key 4005 with a kind-5 palette
# cell on 4006). The sheet block: int 2, two int part offsets; part 0: short count, then a frame's
# 8 shorts: frame width and height, offset x and y, region width and height, source x and y;
# part 1: int w, int h, w*h palette indexes. The palette block: int length, RGB triples.
ITEM_BLOCKS = (20, 21)
ITEM_PALETTE = 22


def item_sheet(colour):
    w, h = ITEM[0] - 16, ITEM[1] - 16
    frames = struct.pack(">h", 1) + struct.pack(">8h", ITEM[0], ITEM[1], 8, 8, w, h, 0, 0)
    return container([frames, struct.pack(">ii", w, h) + bytes([colour]) * (w * h)])


# The chapters' start scripts (ListScreen's priorities) all go on to the story.
STORY = story()
STORY.update({n: assemble(["NEXT 300", "END"]) for n in [270, 277, 288, 292, 296]})
STORY[LINKED_VIEW] = linked_view()
STORY[ITEM_BLOCKS[0]] = item_sheet(0)
STORY[ITEM_BLOCKS[1]] = item_sheet(1)
STORY[ITEM_PALETTE] = sized(bytes(BUTTON) + bytes(BLUE))

if __name__ == "__main__":
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources")
    os.makedirs(root, exist_ok=True)
    with open(os.path.join(root, "gamelib.0"), "wb") as f:
        f.write(build())
    pack = blockpack(STORY, max(STORY) + 1)
    for n in range(0, len(pack), 32768):
        with open(os.path.join(root, "gameblk0_%d" % (n // 32768)), "wb") as f:
            f.write(pack[n:n + 32768])
