#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/bin/: blank images of the
sizes the code reads, blank MIDI tracks and res.bin, whose banks hold blank animation sets.
Run it again after changing the tables below."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin')

# name: (width, height) of each blank image
IMAGES = {
    'MMchar': (120, 9 * 27),   # nine menu labels, 27 px each
    'Bar': (8, 16),
    'story_1': (200, 120),     # the opening story's pictures
    'story_2': (200, 120),
    'dialogCover': (200, 30),  # fades the story text at the top and, turned, at the bottom
    'digit': (75, 7),          # 7-px digits, '/' 5 px wide at x 70
    'UI_shuzired': (77, 7),    # 7-px digits, the sign at x 70
    'UI_shuzigreen': (77, 7),
    'mouse': (64, 16),         # four cursor frames
    'wuxing1': (9, 60),        # battle gauge, 12 px a unit
    'wuxing2': (55, 9),        # stars, 11 px each
    'zhedang1': (190, 40),     # covers a locked battle row
    'zhedang2': (190, 40),     # covers a locked chapter row
    'gaugeFrame': (64, 10),    # the hit gauge and its bar
    'gaugeBar': (60, 6),
    'maptar': (9, 19),         # the world map's marker
    'luopan': (60, 60),        # the town compass and its flashes
    'shan1': (20, 20),
    'shan2': (20, 20),
    'jiangImg': (16, 16),      # the general's mark
    'select': (12, 12),        # list arrows
    'lock': (16, 16),
    'new': (16, 8),
}

MIDI = ['menu.mid', 'gamerun.mid']

BODY = (-10, -50, 10, 0)       # body box {x1, y1, x2, y2} from the feet
REACH = (0, -45, 40, -5)       # attack box of art that faces right (the hero, generals)
REACH_LEFT = (-40, -45, 0, -5)  # attack box of art that faces left (enemies)


def actions(count, frames=4, hits=(), durations=None, fall=None, reach=REACH):
    """count actions of `frames` frames; hit actions have a hit event on frame 2 and the reach;
    durations maps an action to its step value, fall an action to its (spriteX, spriteY)."""
    out = []
    for a in range(count):
        d = (durations or {}).get(a, 2)
        x, y = (fall or {}).get(a, (0, 0))
        out.append((frames, d, x, y, reach if a in hits else None))
    return out


HERO = actions(94, hits={5, 6, 7, 11, 12, 13, 14, 18, 20, 36, 38})
ENEMY = actions(33, hits={3, 4, 5, 6, 7}, durations={1: 2, 2: 4, 14: 2}, fall={14: (-6, 1)}, reach=REACH_LEFT)
GENERAL = actions(25, hits={3, 4, 5, 6})

# res.bin banks: each a list of sets (pool slot, actions, piece size)
BANKS = [
    [(99, actions(2, frames=6)[:1] + actions(1), (240, 320))],      # bank 0: the title
    [                                                               # bank 1: play
        (0, HERO, (40, 60)), (1, HERO, (40, 60)), (2, HERO, (40, 60)),  # the jobs
        (68, HERO, (40, 60)), (75, HERO, (40, 60)),                     # the hero in town
        (9, actions(120, frames=1), (16, 16)),                          # UI, icons and drops
        (10, actions(74), (32, 32)),                                    # effects
        (20, ENEMY, (40, 60)), (21, ENEMY, (40, 60)), (22, ENEMY, (40, 60)), (23, ENEMY, (60, 80)),
        (24, actions(3, hits={0, 1}, reach=(-20, -30, 20, 0)), (30, 30)),  # traps
        (25, actions(2), (16, 8)),                                      # projectiles
        (30, GENERAL, (40, 60)),                                        # generals
        (39, actions(2), (40, 10)),                                     # shadow
        (50, actions(2), (30, 30)),                                     # chests and townsfolk
    ],
]


def png(w, h):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0' * (4 * w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sprite_set(acts, size):
    # sheet: has coordinates, one blank piece of w x h at (0, 0), one palette, plain PNG
    w, h = size
    image = png(w, h)
    out = struct.pack('>bhhhhhbhi', 0, 1, w, h, 0, 0, 1, 0, len(image)) + image
    out += struct.pack('>h', len(acts))
    for frames, duration, fall_x, fall_y, reach in acts:
        out += struct.pack('>hhhh', frames, duration, fall_x, fall_y)
        for f in range(frames):
            strike = reach is not None and f == 2
            # ticks, end, damage level, extra ticks, move, event code, power, body box, attack box
            out += struct.pack('>h6b8hb', 2, int(strike), 0, 0, 0, int(strike), int(strike),
                               *BODY, *(reach or (0, 0, 0, 0)), 1)
            out += struct.pack('>bhhb', 0, -w // 2, -h, 0)
    return out


def res_bin():
    banks = []
    for sets in BANKS:
        b = struct.pack('>b', len(sets))
        for slot, acts, size in sets:
            b += struct.pack('>h', slot) + sprite_set(acts, size)
        banks.append(b)
    offset = 4 + 4 * len(banks)
    head = struct.pack('>i', len(banks))
    for b in banks:
        head += struct.pack('>i', offset)
        offset += len(b)
    return head + b''.join(banks)


def midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {name + '.png': png(*size) for name, size in IMAGES.items()}
    files.update({name: midi() for name in MIDI})
    files['res.bin'] = res_bin()
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
