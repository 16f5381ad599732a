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
}

MIDI = ['menu.mid', 'gamerun.mid']

# res.bin banks: each a list of sets (pool slot, frame counts of its actions)
BANKS = [
    [(0, [6, 4])],             # bank 0: the title, action 0 the intro, action 1 the logo
]


def png(w, h):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0' * (4 * w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sprite_set(frame_counts, w=240, h=320):
    # sheet: has coordinates, one piece of w x h at (0, 0), one palette, plain PNG
    image = png(w, h)
    out = struct.pack('>bhhhhhbhi', 0, 1, w, h, 0, 0, 1, 0, len(image)) + image
    out += struct.pack('>h', len(frame_counts))
    for n in frame_counts:
        out += struct.pack('>hhhh', n, 0, 0, 0)
        for _ in range(n):
            out += struct.pack('>h6b8hb', 2, 0, 0, 0, 0, 0, 0, *([0] * 8), 1)
            out += struct.pack('>bhhb', 0, -w // 2, -h // 2, 0)
    return out


def res_bin():
    banks = []
    for sets in BANKS:
        b = struct.pack('>b', len(sets))
        for slot, counts in sets:
            b += struct.pack('>h', slot) + sprite_set(counts)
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
