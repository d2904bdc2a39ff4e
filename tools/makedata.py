#!/usr/bin/env python3
"""Builds the game's data files from the readable sources in src/data.

Usage: makedata.py SRC_DIR OUT_DIR
Writes the packs r1..r6 (images, sprites, font metrics, sounds), the string table l0_0 and the
app strings p in the formats GameScreen reads. All art is blank placeholder: images are plain
boxes, sprites are outline boxes of the listed size and frame count, sounds are silent MIDI.
"""
import os
import struct
import sys
import zlib

GREY = 0x808080


def png(width, height):
    """A plain light box with a darker one-pixel border."""
    rows = b""
    for y in range(height):
        row = bytearray(b"\0")
        for x in range(width):
            edge = x in (0, width - 1) or y in (0, height - 1)
            row += bytes((128, 128, 128) if edge else (224, 224, 224))
        rows += bytes(row)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def midi():
    """One silent beat: a tempo and the end of the track."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def font():
    """Font metrics with no glyphs: a glyph count of 0."""
    return struct.pack(">h", 0)


def sprite(width, height, frames, ms, anchor_x, anchor_y):
    """frameCount, then each frame as a length and shorts: anchor x, anchor y, width, height,
    duration, 0 bitmap records, 1 shape: an outline box (kind 2, colour high and low, x, y, w, h)."""
    frame = [anchor_x, anchor_y, width, height, ms, 0, 1, 2, GREY >> 16, GREY & 0xffff, 0, 0, width - 1, height - 1]
    out = struct.pack(">h", frames)
    for _ in range(frames):
        out += struct.pack(">h", len(frame)) + struct.pack(">%dH" % len(frame), *(v & 0xffff for v in frame))
    return out


def entry(kind, args):
    if kind == "image":
        w, h = args[0].split("x")
        return png(int(w), int(h))
    if kind == "midi":
        return midi()
    if kind == "font":
        return font()
    if kind == "sprite":
        w, h = (int(v) for v in args[0].split("x"))
        opts = dict(a.split("=") for a in args[1:])
        ax, ay = (int(v) for v in opts.get("anchor", "0,0").split(","))
        return sprite(w, h, int(opts.get("frames", "1")), int(opts.get("ms", "100")), ax, ay)
    raise ValueError("unknown kind " + kind)


def pack(entries):
    """Big-endian int total size, int count, count absolute offsets, then the entries."""
    count = max(entries) + 1 if entries else 0
    offset = 8 + 4 * count
    table = b""
    body = b""
    for i in range(count):
        data = entries.get(i, b"")
        table += struct.pack(">i", offset + len(body))
        body += data
    return struct.pack(">ii", 8 + len(table) + len(body), count) + table + body


def lines(path):
    with open(path, encoding="utf-8") as f:
        for raw in f:
            line = raw.rstrip("\n")
            if line.strip() and not line.startswith("#"):
                yield line


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def main(src, out):
    os.makedirs(out, exist_ok=True)
    packs = {}
    for line in lines(os.path.join(src, "packs.txt")):
        fields = line.split()
        p, e = (int(v) for v in fields[0].split(":"))
        packs.setdefault(p, {})[e] = entry(fields[1], fields[2:])
    for p, entries in packs.items():
        with open(os.path.join(out, "r%d" % p), "wb") as f:
            f.write(pack(entries))
    strings = {}
    for line in lines(os.path.join(src, "strings.txt")):
        key, text = line.split("\t", 1)
        strings[int(key)] = utf(text)
    with open(os.path.join(out, "l0_0"), "wb") as f:
        f.write(pack(strings))
    with open(os.path.join(out, "p"), "wb") as f:
        for line in lines(os.path.join(src, "app.txt")):
            key, text = line.split("\t", 1)
            f.write(struct.pack(">b", int(key)) + utf(text))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
