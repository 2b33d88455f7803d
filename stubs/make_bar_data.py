#!/usr/bin/env python3
# Stand-in data folder builder: makes a small game data folder (maps, map list cache, rapid game and
# menu packages, engine stand-ins, one replay) for running the launcher without the real game.
"""Builds a stand-in game data folder for the launcher.

Usage: python3 stubs/make_bar_data.py DATA [--remote REMOTE]

DATA gets maps/, cache/ArchiveCache20.lua, rapid/, packages/, pool/, engine/recoil_2025.06.19/ and
demos/; DATA's parent gets the 7-Zip shim and the game's own launcher stand-in. REMOTE gets what the
map service stand-in offers for download (maps/stand_in_delta_1.0.sdz and games/<game>.zip).
Running it again rebuilds everything it owns and puts back the "not installed" state of the
downloadable map and game. Needs Python 3 and 7za (Debian package p7zip-full).
"""

import argparse
import array
import gzip
import hashlib
import math
import os
import shutil
import struct
import subprocess
import sys
import tempfile
import time
import zipfile
import zlib
from pathlib import Path

STUBS = Path(__file__).resolve().parent
ENGINE_VERSION = "2025.06.19"
GAME_TAG = "byar:test"
GAME_NAME = "Beyond All Reason test-1-standin"
REMOTE_GAME_NAME = "Beyond All Reason test-2-standin"
MENU_TAG = "byar-chobby:test"
MENU_NAME = "BYAR Chobby test-1-standin"
RAPID_HOST = "repos-cdn.beyondallreason.dev"
ZIP_TIME = (2025, 6, 19, 12, 0, 0)
REPLAY = "20250620_181500_Stand In Flats 1.0_" + ENGINE_VERSION + ".sdfz"
FONT_CANDIDATES = ["/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                   "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed.ttf"]


# ---------------------------------------------------------------- terrain and SMF

class MapSpec:
    def __init__(self, file, title, short, size, min_h, max_h, water, heights, palette, metal, geos, rocks,
                 description):
        self.file = file              # archive base name, e.g. stand_in_flats_1.0
        self.title = title            # name without version
        self.short = short
        self.size = size              # squares per side (mapX = mapY)
        self.min_h, self.max_h = min_h, max_h
        self.water = water            # normalised water level or None
        self.heights = heights        # function(n) -> list of (n+1)^2 floats in 0..1
        self.palette = palette        # [(level, (r, g, b))...]
        self.metal = metal            # [(u, v)] metal spot centres as map fractions
        self.geos = geos              # [(u, v)] geo vents
        self.rocks = rocks            # [(u, v)] other features
        self.description = description

    @property
    def display(self):
        return self.title + " 1.0"

    @property
    def smf_name(self):
        return self.file.rsplit("_", 1)[0]


def separable(n, base, terms):
    """Heights as base + sum(a(u) * b(v)) sampled on an (n+1)^2 vertex grid."""
    us = [i / n for i in range(n + 1)]
    cols = [[fa(u) for u in us] for fa, _ in terms]
    rows = [[fb(v) for v in us] for _, fb in terms]
    out = []
    for y in range(n + 1):
        row = [base] * (n + 1)
        for col, brow in zip(cols, rows):
            b = brow[y]
            if b:
                row = [r + a * b for r, a in zip(row, col)]
        out.extend(row)
    return out


def bump(c, s):
    return lambda t: math.exp(-((t - c) / s) ** 2)


def flats_heights(n):
    one = lambda t: 1.0
    return separable(n, 0.42, [
        (lambda u: 0.07 * math.sin(2 * math.pi * 2 * u), lambda v: math.cos(2 * math.pi * 1.5 * v)),
        (lambda u: 0.04 * math.sin(2 * math.pi * 5 * u + 1), one),
        (one, lambda v: 0.03 * math.sin(2 * math.pi * 4 * v + 2)),
        (bump(0.25, 0.08), lambda v: 0.3 * bump(0.3, 0.08)(v)),
        (bump(0.75, 0.08), lambda v: 0.3 * bump(0.7, 0.08)(v)),
    ])


def ridge_heights(n):
    ridge = bump(0.5, 0.07)
    one = lambda t: 1.0
    return separable(n, 0.2, [
        (lambda u: 0.62 * ridge(u), one),
        (lambda u: 0.12 * ridge(u), lambda v: math.cos(2 * math.pi * 3 * v)),
        (lambda u: -0.5 * ridge(u), bump(0.5, 0.07)),
        (lambda u: 0.05 * math.cos(2 * math.pi * 3 * u), lambda v: math.sin(2 * math.pi * 2 * v)),
        (bump(0.15, 0.1), lambda v: 0.15 * bump(0.5, 0.25)(v)),
        (bump(0.85, 0.1), lambda v: 0.15 * bump(0.5, 0.25)(v)),
    ])


def delta_heights(n):
    out = []
    for y in range(n + 1):
        v = y / n
        centre = 0.5 + 0.12 * math.sin(2 * math.pi * 1.5 * v)
        branch = 0.5 + 0.35 * (v - 0.5) + 0.05 * math.sin(2 * math.pi * 3 * v)
        for x in range(n + 1):
            u = x / n
            channel = max(math.exp(-((u - centre) / 0.05) ** 2), 0.8 * math.exp(-((u - branch) / 0.035) ** 2))
            out.append(0.5 + 0.08 * math.sin(7 * u + 3 * v) - 0.42 * channel)
    return out


FLATS_PALETTE = [(0.0, (92, 120, 60)), (0.4, (120, 150, 72)), (0.55, (160, 150, 96)), (1.0, (196, 184, 150))]
RIDGE_PALETTE = [(0.0, (112, 100, 72)), (0.35, (128, 136, 84)), (0.55, (120, 112, 104)), (0.75, (150, 146, 140)),
                 (1.0, (236, 236, 240))]
DELTA_PALETTE = [(0.0, (70, 96, 90)), (0.33, (188, 176, 130)), (0.4, (104, 140, 70)), (1.0, (140, 160, 90))]

MAPS = [
    MapSpec("stand_in_flats_1.0", "Stand In Flats", "SIF", 512, 40.0, 240.0, None, flats_heights, FLATS_PALETTE,
            [(0.12, 0.12), (0.88, 0.88), (0.3, 0.1), (0.7, 0.9), (0.1, 0.35), (0.9, 0.65), (0.45, 0.3),
             (0.55, 0.7), (0.25, 0.5), (0.75, 0.5), (0.5, 0.08), (0.5, 0.92)],
            [(0.2, 0.8), (0.8, 0.2)], [(0.4, 0.5), (0.6, 0.5), (0.5, 0.45)],
            "Stand-in map: gentle hills for two to four players."),
    MapSpec("stand_in_ridge_1.0", "Stand In Ridge", "SIR", 768, 20.0, 620.0, None, ridge_heights, RIDGE_PALETTE,
            [(0.1, 0.2), (0.9, 0.8), (0.2, 0.5), (0.8, 0.5), (0.12, 0.85), (0.88, 0.15), (0.35, 0.7),
             (0.65, 0.3), (0.5, 0.5), (0.3, 0.2)],
            [(0.5, 0.42), (0.5, 0.58)], [(0.25, 0.3), (0.75, 0.7)],
            "Stand-in map: two valleys split by a ridge with a pass in the middle."),
    MapSpec("stand_in_delta_1.0", "Stand In Delta", "SID", 512, -80.0, 160.0, 0.33, delta_heights, DELTA_PALETTE,
            [(0.15, 0.15), (0.85, 0.85), (0.15, 0.85), (0.85, 0.15), (0.3, 0.5), (0.8, 0.55), (0.5, 0.1),
             (0.5, 0.9)],
            [(0.25, 0.4)], [(0.7, 0.3)],
            "Stand-in map: low land cut by river channels."),
]


LIGHT_LEVELS = 64


def colour_table(spec):
    """Colour per (height level 0..255, light level): palette colour times light; water ignores light."""
    table = []
    for i in range(256):
        h = i / 255
        for (h0, c0), (h1, c1) in zip(spec.palette, spec.palette[1:]):
            if h <= h1:
                f = 0 if h1 == h0 else (h - h0) / (h1 - h0)
                colour = [a + (b - a) * f for a, b in zip(c0, c1)]
                break
        else:
            colour = spec.palette[-1][1]
        for level in range(LIGHT_LEVELS):
            if spec.water is not None and h < spec.water:
                depth = (spec.water - h) / spec.water
                table.append((int(40 - 25 * depth), int(90 - 40 * depth), int(140 - 30 * depth)))
            else:
                light = 0.35 + 0.9 * level / (LIGHT_LEVELS - 1)
                table.append(tuple(min(255, int(c * light)) for c in colour))
    return table


def colour_grid(spec, heights, side=512):
    """A side x side shaded terrain picture sampled from the vertex heights, as colour table ids."""
    n = spec.size
    stride = n + 1
    step = n / side
    # Light from the north-west: the slope towards it, in height units per elmo, sets the level.
    relief = (spec.max_h - spec.min_h) / (2 * step * 8) * 1.6
    top = LIGHT_LEVELS - 1
    base = (0.82 - 0.35) / 0.9 * top
    vx = [min(n, int((i + 0.5) * step)) for i in range(side)]
    left = [max(0, x - 1) for x in vx]
    right = [min(n, x + 1) for x in vx]
    ids = []
    for j in range(side):
        y = min(n, int((j + 0.5) * step))
        yu, yd = max(0, y - 1), min(n, y + 1)
        row, up, down = (heights[y * stride:(y + 1) * stride], heights[yu * stride:(yu + 1) * stride],
                         heights[yd * stride:(yd + 1) * stride])
        ids += [int(row[x] * 255) * LIGHT_LEVELS
                + max(0, min(top, int(base + ((row[xr] - row[xl]) * -0.6 + (down[x] - up[x]) * -0.8) * relief * -top + 0.5)))
                for x, xl, xr in zip(vx, left, right)]
    return ids


def to565(r, g, b):
    return ((r * 31 + 127) // 255) << 11 | ((g * 63 + 127) // 255) << 5 | ((b * 31 + 127) // 255)


def from565(c):
    return (c >> 11 & 31) * 255 // 31, (c >> 5 & 63) * 255 // 63, (c & 31) * 255 // 31


def dxt1_block(colours, masks):
    """One DXT1 block; colours are (r, g, b) tuples, masks the index bit patterns each one covers."""
    lums = [c[0] * 3 + c[1] * 6 + c[2] for c in colours]
    lo = colours[lums.index(min(lums))]
    hi = colours[lums.index(max(lums))]
    c0, c1 = to565(*hi), to565(*lo)
    if c0 == c1:
        return struct.pack("<HHI", c0, c1, 0)
    if c0 < c1:
        c0, c1 = c1, c0
    a, e = from565(c0), from565(c1)
    ax, ay, az = e[0] - a[0], e[1] - a[1], e[2] - a[2]
    d = ax * ax + ay * ay + az * az
    word = 0
    for c, mask in zip(colours, masks):
        t = ((c[0] - a[0]) * ax + (c[1] - a[1]) * ay + (c[2] - a[2]) * az) / d
        word |= (0 if t < 1 / 6 else 2 if t < 0.5 else 3 if t < 5 / 6 else 1) * mask
    return struct.pack("<HHI", c0, c1, word)


# Index bits of the four 2x2 pixel quads of a 4x4 block (pixel p uses bits 2p and 2p+1).
QUAD_MASKS = [sum(1 << 2 * p for p in pixels) for pixels in ((0, 1, 4, 5), (2, 3, 6, 7), (8, 9, 12, 13), (10, 11, 14, 15))]


def minimap(spec, heights):
    """1024x1024 DXT1 minimap with 9 mip levels (1024 .. 4), 699048 bytes."""
    side = 512
    ids = colour_grid(spec, heights, side)
    table = colour_table(spec)
    memo = {}
    out = []
    # Every level shows the picture at half its own size: each 4x4 block holds four samples of
    # 2x2 pixels, so the 1024 level shows all 512x512 samples.
    size = 1024
    while size >= 4:
        stride = 1024 // size
        for by in range(size // 4):
            top = 2 * by * stride * side
            below = top + stride * side
            for bx in range(0, size // 2, 2):
                x0, x1 = bx * stride, (bx + 1) * stride
                key = (ids[top + x0], ids[top + x1], ids[below + x0], ids[below + x1])
                block = memo.get(key)
                if block is None:
                    block = memo[key] = dxt1_block([table[k] for k in key], QUAD_MASKS)
                out.append(block)
        size //= 2
    return b"".join(out)


def metal_map(spec):
    w = spec.size // 2
    grid = bytearray(w * w)
    for u, v in spec.metal:
        cx, cy = int(u * w), int(v * w)
        for y in range(cy - 3, cy + 4):
            for x in range(cx - 3, cx + 4):
                if 0 <= x < w and 0 <= y < w and (x - cx) ** 2 + (y - cy) ** 2 <= 9:
                    grid[y * w + x] = 255 - 40 * ((x - cx) ** 2 + (y - cy) ** 2 > 4)
    return bytes(grid)


def feature_block(spec, heights):
    types = ["geovent", "standin_rock_1"]
    n = spec.size
    records = [(0, u, v) for u, v in spec.geos] + [(1, u, v) for u, v in spec.rocks]
    out = bytearray(struct.pack("<ii", len(types), len(records)))
    for name in types:
        out += name.encode("ascii") + b"\0"
    for kind, u, v in records:
        h = heights[int(v * n) * (n + 1) + int(u * n)]
        y = spec.min_h + (spec.max_h - spec.min_h) * h
        out += struct.pack("<ifffff", kind, u * n * 8, y, v * n * 8, 0.0, 1.0)
    return bytes(out)


def build_smf(spec):
    n = spec.size
    heights = spec.heights(n)
    words = array.array("H", [int(h * 65535 + 0.5) for h in heights])
    if sys.byteorder != "little":
        words.byteswap()
    height_bytes = words.tobytes()
    type_map = bytes((n // 2) * (n // 2))
    smt = spec.smf_name + ".smt"
    tiles = (struct.pack("<ii", 1, 1) + struct.pack("<i", 1) + smt.encode("ascii") + b"\0"
             + bytes(4 * (n // 4) * (n // 4)))
    mini = minimap(spec, heights)
    metal = metal_map(spec)
    features = feature_block(spec, heights)
    sections = [height_bytes, type_map, tiles, mini, metal, features]
    offsets = []
    position = 80
    for section in sections:
        offsets.append(position)
        position += len(section)
    mapid = zlib.crc32(spec.display.encode()) & 0x7fffffff
    header = (b"spring map file\0" + struct.pack("<iiiiiiiff", 1, mapid, n, n, 8, 8, 32, spec.min_h, spec.max_h)
              + struct.pack("<iiiiiii", offsets[0], offsets[1], offsets[2], offsets[3], offsets[4], offsets[5], 0))
    assert len(header) == 80
    return header + b"".join(sections)


def build_smt():
    """Tile file with one 32x32 DXT1 tile (4 mip levels, 680 bytes)."""
    block = struct.pack("<HHI", to565(110, 130, 70), to565(90, 110, 60), 0x5a5a5a5a)
    return b"spring tilefile\0" + struct.pack("<iiii", 1, 1, 32, 1) + block * (64 + 16 + 4 + 1)


def mapinfo(spec):
    n8 = spec.size * 8
    starts = [(0.15, 0.15), (0.85, 0.85), (0.85, 0.15), (0.15, 0.85)]
    teams = "".join("\t\t[%d] = {startPos = {x = %d, z = %d}},\n" % (i, u * n8, v * n8) for i, (u, v) in enumerate(starts))
    return ("-- Stand-in map information (made by stubs/make_bar_data.py; not a real map).\n"
            "local mapinfo = {\n"
            '\tname = "%s",\n\tshortname = "%s",\n\tdescription = "%s",\n\tauthor = "stand-in",\n'
            '\tversion = "1.0",\n\tmapfile = "maps/%s.smf",\n\tmodtype = 3,\n\tmaphardness = 100,\n'
            "\tsmf = {\n\t\tminheight = %g,\n\t\tmaxheight = %g,\n\t},\n"
            "\tteams = {\n%s\t},\n}\n\nreturn mapinfo\n"
            % (spec.title, spec.short, spec.description, spec.smf_name, spec.min_h, spec.max_h, teams))


def map_files(spec):
    return [("mapinfo.lua", mapinfo(spec).encode()),
            ("maps/%s.smf" % spec.smf_name, build_smf(spec)),
            ("maps/%s.smt" % spec.smf_name, build_smt())]


def write_sdz(path, files):
    tmp = path.with_name(path.name + ".tmp")
    with zipfile.ZipFile(tmp, "w", zipfile.ZIP_DEFLATED, compresslevel=1) as z:
        for name, data in files:
            z.writestr(zipfile.ZipInfo(name, ZIP_TIME), data, zipfile.ZIP_DEFLATED, 1)
    os.replace(tmp, path)


def write_sd7(path, files):
    seven = shutil.which("7za") or shutil.which("7z")
    if not seven:
        sys.exit("7za not found: install Debian's p7zip-full (apt-get install -y p7zip-full)")
    with tempfile.TemporaryDirectory() as tmp:
        for name, data in files:
            target = Path(tmp, name)
            target.parent.mkdir(parents=True, exist_ok=True)
            target.write_bytes(data)
        out = Path(tmp, "out.sd7")
        subprocess.run([seven, "a", "-t7z", "-mx=1", "-bd", str(out)] + sorted({n.split("/")[0] for n, _ in files}),
                       cwd=tmp, check=True, stdout=subprocess.DEVNULL)
        shutil.move(str(out), str(path))


def archive_cache(data, maps, packages):
    lines = ["-- Stand-in archive cache (made by stubs/make_bar_data.py).", "local archiveCache = {",
             "\tarchives = {"]
    entry = 1
    for archive, fields in [(m.file + ext, m) for m, ext in maps] + packages:
        lines.append("\t\t[%d] = {" % entry)
        lines.append('\t\t\tname = "%s",' % archive)
        lines.append('\t\t\tpath = "%s",' % (data / ("maps" if archive.endswith((".sdz", ".sd7")) else "packages")))
        lines.append("\t\t\tmodified = \"%d\"," % 1750334400)
        lines.append("\t\t\tarchivedata = {")
        if isinstance(fields, MapSpec):
            values = [("name", fields.display), ("shortname", fields.short), ("description", fields.description),
                      ("author", "stand-in"), ("version", "1.0"), ("mapfile", "maps/%s.smf" % fields.smf_name),
                      ("modtype", 3)]
        else:
            values = fields
        for key, value in values:
            lines.append("\t\t\t\t%s = %s," % (key, value if isinstance(value, int) else '"%s"' % value))
        lines.append("\t\t\t},")
        lines.append("\t\t},")
        entry += 1
    lines += ["\t},", "\tmap = {", "\t},", "}", "", "return archiveCache", ""]
    return "\n".join(lines)


# ---------------------------------------------------------------- pictures

def png(width, height, pixel):
    """PNG (RGBA, 8 bit) of pixel(x, y) -> (r, g, b, a)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw += bytes(pixel(x, y))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def shape(size, colour, inside):
    """A flat-coloured shape with a darker rim on a transparent square."""
    def pixel(x, y):
        u, v = (x + 0.5) / size * 2 - 1, (y + 0.5) / size * 2 - 1
        level = inside(u, v)
        if level <= 0:
            return 0, 0, 0, 0
        shade = 1.0 if level > 0.15 else 0.55
        return int(colour[0] * shade), int(colour[1] * shade), int(colour[2] * shade), 255
    return png(size, size, pixel)


def disc(u, v):
    return 1 - math.hypot(u, v) / 0.9


def diamond(u, v):
    return 1 - (abs(u) + abs(v)) / 0.95


def square(u, v):
    return 1 - max(abs(u), abs(v)) / 0.8


def triangle(u, v):
    return min(0.75 - v, (v + 0.8) / 1.55 * 0.85 - abs(u)) / 0.9


def generated_game_files():
    return {
        "icons/armcom.png": shape(64, (230, 230, 235), diamond),
        "icons/mex_t1.png": shape(32, (170, 170, 180), square),
        "icons/energy_geo_safe.png": shape(32, (120, 220, 90), triangle),
        "sidepics/armada.png": shape(64, (70, 130, 230), disc),
        "sidepics/cortex.png": shape(64, (220, 70, 60), square),
        "sidepics/random.png": shape(64, (200, 200, 200), diamond),
        "sidepics/legion.png": shape(64, (80, 190, 90), triangle),
    }


def generated_menu_files():
    files = {
        "luamenu/images/ready.png": shape(32, (80, 210, 100), disc),
        "luamenu/images/unready.png": shape(32, (220, 80, 70), disc),
    }
    # The menu's font: only when a free font from a Debian font package is present on this machine.
    for candidate in FONT_CANDIDATES:
        if os.path.isfile(candidate):
            files["fonts/poppins-medium.otf"] = Path(candidate).read_bytes()
            break
    return files


def modinfo(name):
    version = name.rsplit(" ", 1)[1]
    return ("-- Stand-in game information (made by stubs/make_bar_data.py).\n"
            'local modinfo = {\n\tname = "%s",\n\tshortname = "BYAR",\n\tversion = "%s",\n'
            '\tdescription = "Stand-in game package for the launcher",\n\tmodtype = 1,\n}\n\nreturn modinfo\n'
            % (name[:-len(version) - 1], version)).encode()


# ---------------------------------------------------------------- rapid packages

def source_files(repo):
    files = {}
    root = STUBS / "bardata" / repo
    if root.is_dir():
        for path in sorted(root.rglob("*")):
            if path.is_file():
                files[path.relative_to(root).as_posix()] = path.read_bytes()
    return files


class Package:
    """A rapid package: .sdp index (name, md5, crc32, size records) plus gzip pool files."""

    def __init__(self, files):
        self.entries = []
        digest = hashlib.md5()
        for name in sorted(files, key=str.lower):
            data = files[name]
            md5 = hashlib.md5(data).digest()
            self.entries.append((name, md5, data))
            digest.update(hashlib.md5(name.lower().encode()).digest() + md5)
        self.hash = digest.hexdigest()

    def sdp(self):
        out = bytearray()
        for name, md5, data in self.entries:
            raw = name.encode()
            out += bytes([len(raw)]) + raw + md5 + struct.pack(">II", zlib.crc32(data), len(data))
        return gzip.compress(bytes(out), mtime=0)

    def files(self):
        """(relative path, bytes) of the index and pool files."""
        yield "packages/%s.sdp" % self.hash, self.sdp()
        for _, md5, data in self.entries:
            hexed = md5.hex()
            yield "pool/%s/%s.gz" % (hexed[:2], hexed[2:]), gzip.compress(data, 6, mtime=0)


def install_package(data, package):
    for rel, blob in package.files():
        target = data / rel
        if rel.startswith("pool/") and target.is_file():
            continue
        target.parent.mkdir(parents=True, exist_ok=True)
        target.write_bytes(blob)


def write_versions(data, repo, lines):
    path = data / "rapid" / RAPID_HOST / repo / "versions.gz"
    path.parent.mkdir(parents=True, exist_ok=True)
    path.write_bytes(gzip.compress("".join(line + "\n" for line in lines).encode(), mtime=0))


# ---------------------------------------------------------------- folder

def copy_exec(source, target):
    target.parent.mkdir(parents=True, exist_ok=True)
    shutil.copyfile(source, target)
    os.chmod(target, 0o755)


def build(data, remote):
    started = time.time()
    data = data.absolute()
    install = data.parent
    for sub in ("maps", "cache", "demos", "packages", "pool", "engine"):
        (data / sub).mkdir(parents=True, exist_ok=True)

    flats, ridge, delta = MAPS
    write_sdz(data / "maps" / (flats.file + ".sdz"), map_files(flats))
    write_sd7(data / "maps" / (ridge.file + ".sd7"), map_files(ridge))
    # The downloadable map is not installed: a rebuild removes an earlier download.
    (data / "maps" / (delta.file + ".sdz")).unlink(missing_ok=True)

    game_files = {**generated_game_files(), **source_files("byar"), "modinfo.lua": modinfo(GAME_NAME)}
    menu_files = {**generated_menu_files(), **source_files("byar-chobby")}
    game, menu = Package(game_files), Package(menu_files)
    remote_game = Package({**game_files, "modinfo.lua": modinfo(REMOTE_GAME_NAME)})
    install_package(data, game)
    install_package(data, menu)
    (data / "packages" / (remote_game.hash + ".sdp")).unlink(missing_ok=True)
    write_versions(data, "byar", ["%s,%s,,%s" % (GAME_TAG, game.hash, GAME_NAME)])
    write_versions(data, "byar-chobby", ["%s,%s,,%s" % (MENU_TAG, menu.hash, MENU_NAME)])

    cache = data / "cache" / "ArchiveCache20.lua"
    cache.write_text(archive_cache(data, [(flats, ".sdz"), (ridge, ".sd7")], [
        (game.hash + ".sdp", [("name", GAME_NAME), ("version", "test-1-standin"), ("modtype", 1)]),
        (menu.hash + ".sdp", [("name", MENU_NAME), ("version", "test-1-standin"), ("modtype", 5)]),
    ]), encoding="iso-8859-1")

    engine = data / "engine" / ("recoil_" + ENGINE_VERSION)
    for source in sorted((STUBS / "engine").iterdir()):
        if source.is_file():
            copy_exec(source, engine / source.name)
    copy_exec(STUBS / "7za.exe", install / "resources/app.asar.unpacked/node_modules/7zip-bin/win/x64/7za.exe")
    copy_exec(STUBS / "game-launcher.exe", install / "Beyond-All-Reason.exe")

    replay = data / "demos" / REPLAY
    replay.write_bytes(gzip.compress(b"stand-in replay: map Stand In Flats 1.0, engine " + ENGINE_VERSION.encode()
                                     + b"\n", mtime=0))
    stamp = time.mktime((2025, 6, 20, 18, 15, 0, 0, 0, -1))
    os.utime(replay, (stamp, stamp))

    if remote is not None:
        remote = remote.absolute()
        (remote / "maps").mkdir(parents=True, exist_ok=True)
        (remote / "games").mkdir(parents=True, exist_ok=True)
        write_sdz(remote / "maps" / (delta.file + ".sdz"), map_files(delta))
        files = list(remote_game.files()) + [
            ("versions.line", ("%s,%s,,%s\n" % (GAME_TAG, remote_game.hash, REMOTE_GAME_NAME)).encode())]
        write_sdz(remote / "games" / (REMOTE_GAME_NAME + ".zip"), files)

    print("data folder:   %s" % data)
    print("maps:          %s, %s" % (flats.display, ridge.display))
    print("game:          %s (packages/%s.sdp)" % (GAME_NAME, game.hash))
    print("menu:          %s (packages/%s.sdp)%s" % (MENU_NAME, menu.hash,
          "" if "fonts/poppins-medium.otf" in menu_files else ", no font (no Debian font found)"))
    print("engine:        %s" % engine)
    print("7-Zip shim:    %s" % (install / "resources/app.asar.unpacked/node_modules/7zip-bin/win/x64/7za.exe"))
    print("game launcher: %s" % (install / "Beyond-All-Reason.exe"))
    if remote is not None:
        print("remote:        %s (%s, %s)" % (remote, delta.display, REMOTE_GAME_NAME))
    print("done in %.1f s" % (time.time() - started))


def main():
    parser = argparse.ArgumentParser(description="Build a stand-in game data folder for the launcher.")
    parser.add_argument("data", type=Path, help="data folder to build (use an absolute path as BAR_DATA)")
    parser.add_argument("--remote", type=Path, help="folder for the files the map service stand-in offers")
    args = parser.parse_args()
    build(args.data, args.remote)


if __name__ == "__main__":
    main()
