# Stand-in for the official web services the launcher fetches: the official battle list, the
# official map catalogue and its preview images, country flags, the engine release archives and
# the map features archive.
"""One plain HTTP server on this machine in place of those outside addresses.

  /battles                                    official battles (JSON array)
  /latest/map_list.validated.json             official map catalogue (JSON object of maps)
  /latest/lobby_maps.validated.json           sizes, previews and file names (JSON array)
  /previews/<map>/<W>x<H>/format(<jpeg|png>)  a drawn preview of a catalogue map
  /flags/40x30/<cc>.png                       a drawn flag for a two-letter country code
  /engine/<v>/recoil_<v>_amd64-windows.7z     stubs/engine/* packed with 7-Zip (7za)
  /mapfeatures.zip                            stubs/mapfeatures/ as a source archive

Start: python3 stubs/official_web.py [--port 8091] [--data DATA_DIR]
--data names the stand-in data folder; the installed maps listed in its
cache/ArchiveCache*.lua are the maps of the official battles.
"""

import argparse
import hashlib
import io
import json
import os
import re
import shutil
import signal
import struct
import subprocess
import sys
import tempfile
import threading
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import unquote

STUBS = Path(__file__).resolve().parent
ENGINE_SOURCE = STUBS / "engine"
FEATURES_SOURCE = STUBS / "mapfeatures"
FEATURES_TOP = "mapfeatures-standin"
# Engine versions with a release archive; 2025.06.19 is the installed one.
ENGINE_VERSIONS = ("2025.06.19", "2025.09.01")
# Maps of the battles when the data folder lists none.
DEFAULT_INSTALLED = ("Stand In Flats 1.0", "Stand In Ridge 1.0")
# The catalogue map the map service offers for download.
DOWNLOADABLE = "Stand In Delta 1.0"

# The official catalogue: name, archive file, width, height (map units), fewest and most
# players, game types, terrain tags, map lists; width 0 keeps a map out of lobby_maps.
CATALOGUE = [
    ("Stand In Flats 1.0", "stand_in_flats_1.0.sdz", 8, 8, 2, 8,
     ["team", "ffa"], ["flat", "grass"], ["popular-team", "team"]),
    ("Stand In Flats 0.9", "stand_in_flats_0.9.sdz", 8, 8, 2, 6,
     ["team"], ["flat", "grass"], []),
    ("Stand In Ridge 1.0", "stand_in_ridge_1.0.sd7", 12, 12, 2, 2,
     ["1v1"], ["hills", "metal rich"], ["1v1"]),
    ("Stand In Delta 1.0", "stand_in_delta_1.0.sdz", 16, 12, 4, 12,
     ["team", "pve"], ["water", "flat"], ["popular-pve"]),
    ("Stand In Crater 2.1", "stand_in_crater_2.1.sdz", 20, 20, 3, 16,
     ["ffa"], ["hills", "desert"], ["ffa"]),
    ("Stand In Glacier 1.2", "stand_in_glacier_1.2.sdz", 32, 24, 10, 16,
     ["team"], ["snow", "water"], []),
    ("Stand In Archipelago 1.0", "", 0, 0, 2, 10,
     ["team", "ffa"], ["water"], []),
]


def slug(name):
    return re.sub(r"[^a-z0-9]+", "_", name.lower()).strip("_")


def installed_maps(data):
    """Display names of the maps in the newest cache/ArchiveCache*.lua of the data folder."""
    caches = sorted((data / "cache").glob("ArchiveCache*.lua"), key=lambda p: p.stat().st_mtime) if data else []
    if not caches:
        return list(DEFAULT_INSTALLED)
    names, entry = [], None
    for line in caches[-1].read_text("iso-8859-1").splitlines():
        m = re.match(r'^(\t+)(\w+) = "?(.*?)"?,$', line)
        if not m:
            continue
        depth, key, value = len(m.group(1)), m.group(2), m.group(3)
        if depth == 3 and key == "name":
            entry = {}
        elif depth == 4 and entry is not None:
            entry[key] = value
            if entry.get("modtype") == "3" and "name" in entry and entry["name"] not in names:
                names.append(entry["name"])
    return sorted(names) or list(DEFAULT_INSTALLED)


# ---- official data --------------------------------------------------------------------------

def battles(data):
    """A few battles: on the installed maps and on one catalogue map that is not installed."""
    installed = installed_maps(data)
    lowered = {name.lower() for name in installed}
    offered = [DOWNLOADABLE] + [m[0] for m in CATALOGUE if m[1]]
    missing = next((name for name in offered if name.lower() not in lowered), DOWNLOADABLE)
    maps = installed + [missing]

    def player(name, team, skill, status="Playing"):
        return {"username": name, "teamId": team, "skill": "[%.2f]" % skill, "gameStatus": status}

    rows = [
        {"battleId": 3101, "title": "Team game, all welcome", "map": maps[0], "maxPlayers": 8,
         "locked": False, "passworded": False,
         "founder": {"username": "[host]Anvil", "status": {"ingame": True}},
         "players": [player("Marigold", 0, 24.5), player("Tessel", 0, 19.25), player("Quarry", 1, 31.0),
                     player("Brisk", 1, 12.75), player("Onlooker", None, 8.0, "Spectating")]},
        {"battleId": 3102, "title": "1v1 ranked", "map": maps[1 % len(maps)], "maxPlayers": 2,
         "locked": True, "passworded": False,
         "founder": {"username": "[host]Bellows", "status": {"ingame": False}},
         "players": [player("Cinder", 0, 27.5), player("Juniper", 1, 26.0),
                     {"username": "Quietwatch", "teamId": None}]},
        {"battleId": 3103, "title": "Newcomers, PvE", "map": maps[-1],
         "locked": False, "passworded": True,
         "founder": {"username": "[host]Crucible", "status": {"ingame": False}},
         "players": [player("Fennel", 0, 5.5), player("Larkspur", 0, 9.0), player("Wren", 0, 14.0)]},
        {"battleId": 3104, "title": "Empty room", "map": maps[0], "maxPlayers": 16,
         "locked": False, "passworded": False,
         "founder": {"username": "[host]Dynamo", "status": {"ingame": False}},
         "players": []},
    ]
    return rows


def map_list():
    return {slug(m[0]): {"springName": m[0], "displayName": m[0].rsplit(" ", 1)[0],
                         "description": "A stand-in official map with %s ground." % " and ".join(m[7]),
                         "author": "Stand-in cartographer", "minPlayerCount": m[4], "playerCount": m[5],
                         "gameType": m[6], "terrain": m[7], "mapLists": m[8]}
            for m in CATALOGUE}


def lobby_maps(base):
    return [{"springName": m[0], "filename": m[1], "mapWidth": m[2], "mapHeight": m[3],
             "images": {"preview": "%s/previews/%s/1024x1024/format(webp)" % (base, slug(m[0]))}}
            for m in CATALOGUE if m[2] > 0]


# ---- pictures -------------------------------------------------------------------------------

def seeded(text):
    """Endless pseudo-random bytes from a text."""
    counter = 0
    while True:
        yield from hashlib.sha256(("%s/%d" % (text, counter)).encode()).digest()
        counter += 1


def terrain_picture(name, width, height, cell):
    """RGB rows of a terrain-like picture of the map, one colour per cell x cell square."""
    rand = seeded(name)
    grid = 6
    heights = [[next(rand) / 255 for _ in range(grid + 1)] for _ in range(grid + 1)]
    colours = [(0.30, (40, 70, 140)), (0.36, (200, 185, 130)), (0.62, (70, 120, 55)),
               (0.80, (110, 95, 70)), (2.00, (235, 235, 240))]
    rows = []
    for cy in range(0, height, cell):
        row = bytearray()
        for cx in range(0, width, cell):
            fx, fy = (cx + cell / 2) / width * grid, (cy + cell / 2) / height * grid
            ix, iy = min(int(fx), grid - 1), min(int(fy), grid - 1)
            tx, ty = fx - ix, fy - iy
            h = (heights[iy][ix] * (1 - tx) * (1 - ty) + heights[iy][ix + 1] * tx * (1 - ty)
                 + heights[iy + 1][ix] * (1 - tx) * ty + heights[iy + 1][ix + 1] * tx * ty)
            colour = next(c for limit, c in colours if h < limit)
            shade = 0.85 + 0.3 * h
            row += bytes(min(255, int(v * shade)) for v in colour)
        rows.append(row)
    return rows


def jpeg(cells, width, height):
    """Baseline JPEG whose 8 x 8 blocks are each one colour (cells: RGB rows, one per block row).

    A block of one colour has only a DC coefficient, so no transform is needed: each block is
    coded as its DC difference followed by end-of-block."""
    def canonical(counts):
        codes, code = [], 0
        for length, count in enumerate(counts, 1):
            for _ in range(count):
                codes.append((code, length))
                code += 1
            code <<= 1
        return codes

    dc_counts = [0, 0, 6, 3, 1, 1, 1] + [0] * 9          # 12 symbols: DC categories 0..11
    dc_codes = canonical(dc_counts)
    ac_counts = [1] + [0] * 15                           # 1 symbol: end of block
    eob = canonical(ac_counts)[0]

    out = bytearray(b"\xff\xd8")
    out += b"\xff\xe0" + struct.pack(">H5sBBBHHBB", 16, b"JFIF", 1, 1, 0, 1, 1, 0, 0)
    out += b"\xff\xdb" + struct.pack(">HB", 67, 0) + bytes([1] * 64)
    out += b"\xff\xc0" + struct.pack(">HBHHB", 17, 8, height, width, 3)
    for component in (1, 2, 3):
        out += bytes([component, 0x11, 0])
    out += b"\xff\xc4" + struct.pack(">HB", 3 + 16 + 12, 0x00) + bytes(dc_counts) + bytes(range(12))
    out += b"\xff\xc4" + struct.pack(">HB", 3 + 16 + 1, 0x10) + bytes(ac_counts) + bytes([0])
    out += b"\xff\xda" + struct.pack(">HB", 12, 3) + bytes([1, 0, 2, 0, 3, 0]) + bytes([0, 63, 0])

    bits, nbits, data = 0, 0, bytearray()

    def put(value, length):
        nonlocal bits, nbits
        bits, nbits = (bits << length) | value, nbits + length
        while nbits >= 8:
            nbits -= 8
            byte = (bits >> nbits) & 0xFF
            data.append(byte)
            if byte == 0xFF:
                data.append(0)
        bits &= (1 << nbits) - 1

    previous = [0, 0, 0]
    for row in cells:
        for i in range(0, len(row), 3):
            r, g, b = row[i], row[i + 1], row[i + 2]
            ycc = (0.299 * r + 0.587 * g + 0.114 * b,
                   128 - 0.168736 * r - 0.331264 * g + 0.5 * b,
                   128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
            for c in range(3):
                dc = int(round(8 * (ycc[c] - 128)))
                diff, previous[c] = dc - previous[c], dc
                size = abs(diff).bit_length()
                put(*dc_codes[size])
                if size:
                    put(diff if diff >= 0 else diff + (1 << size) - 1, size)
                put(*eob)
    if nbits:
        put((1 << (8 - nbits)) - 1, 8 - nbits)
    return bytes(out + data + b"\xff\xd9")


def png(rows, width, height, comment):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    raw = b"".join(b"\x00" + bytes(row) for row in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"tEXt", b"Comment\x00" + comment.encode("latin-1"))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def flag(code):
    """A 40 x 30 flag: two or three stripes and a disc, all chosen from a hash of the code."""
    rand = seeded("flag:" + code)
    palette = [(206, 17, 38), (255, 255, 255), (0, 56, 168), (0, 122, 61), (252, 209, 22), (0, 0, 0)]
    count = 2 + next(rand) % 2
    stripes = [palette[next(rand) % len(palette)] for _ in range(count)]
    for i in range(1, count):
        if stripes[i] == stripes[i - 1]:
            stripes[i] = palette[(palette.index(stripes[i]) + 1) % len(palette)]
    vertical = next(rand) % 2 == 1
    disc = palette[next(rand) % len(palette)]
    rows = []
    for y in range(30):
        row = bytearray()
        for x in range(40):
            colour = stripes[(x * count // 40) if vertical else (y * count // 30)]
            if (x - 13) ** 2 + (y - 15) ** 2 <= 25:
                colour = disc
            row += bytes(colour)
        rows.append(row)
    return png(rows, 40, 30, "stand-in flag " + code.upper())


# ---- archives -------------------------------------------------------------------------------

def s3o_placeholder(texture1, texture2):
    """An empty model: the header, one piece without vertices named "root", and its texture names."""
    header_size, piece_size = 52, 52
    strings = b"root\x00" + texture1.encode() + b"\x00" + texture2.encode() + b"\x00"
    piece_at = header_size
    name_at = piece_at + piece_size
    tex1_at = name_at + 5
    tex2_at = tex1_at + len(texture1) + 1
    header = b"Spring unit\x00" + struct.pack("<i5f4i", 0, 8.0, 16.0, 0.0, 8.0, 0.0, piece_at, 0, tex1_at, tex2_at)
    piece = struct.pack("<10i3f", name_at, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0)
    return header + piece + strings


def tga_placeholder(red, green, blue):
    """A 2 x 2 uncompressed true-colour TGA of one colour."""
    return struct.pack("<BBBHHBHHHHBB", 0, 0, 2, 0, 0, 0, 0, 0, 2, 2, 24, 0) + bytes([blue, green, red]) * 4


def listed(path):
    for line in path.read_text().splitlines():
        if line.strip() and not line.lstrip().startswith("#"):
            yield line.split()


def map_features_zip():
    """stubs/mapfeatures/ in the layout of a source archive: everything under one top folder."""
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as archive:
        archive.writestr(FEATURES_TOP + "/", b"")
        for folder in ("features", "objects3d", "unittextures"):
            archive.writestr("%s/%s/" % (FEATURES_TOP, folder), b"")
        for path in sorted(FEATURES_SOURCE.rglob("*")):
            relative = path.relative_to(FEATURES_SOURCE).as_posix()
            if path.is_dir():
                continue
            if relative == "objects3d/models.txt":
                for model, texture1, texture2 in listed(path):
                    archive.writestr("%s/objects3d/%s" % (FEATURES_TOP, model), s3o_placeholder(texture1, texture2))
            elif relative == "unittextures/textures.txt":
                for texture, red, green, blue in listed(path):
                    archive.writestr("%s/unittextures/%s" % (FEATURES_TOP, texture),
                                     tga_placeholder(int(red), int(green), int(blue)))
            else:
                archive.write(path, "%s/%s" % (FEATURES_TOP, relative))
    return buffer.getvalue()


class EngineArchives:
    """Packs the files of stubs/engine/ with 7za once per version, again when they change."""

    def __init__(self):
        self.lock = threading.Lock()
        self.folder = Path(tempfile.mkdtemp(prefix="official-web-engine-"))
        self.built = {}

    def get(self, version):
        """Path of the archive, or a reason it cannot be made."""
        sources = sorted(p for p in ENGINE_SOURCE.iterdir() if p.is_file()) if ENGINE_SOURCE.is_dir() else []
        missing = [name for name in ("spring.exe", "pr-downloader.exe") if not (ENGINE_SOURCE / name).is_file()]
        if missing:
            return None, "stubs/engine lacks " + ", ".join(missing)
        seven = shutil.which("7za") or shutil.which("7z")
        if seven is None:
            return None, "7za is not installed (package p7zip-full)"
        stamp = tuple((p.name, p.stat().st_mtime_ns) for p in sources)
        with self.lock:
            archive = self.folder / ("recoil_%s_amd64-windows.7z" % version)
            if self.built.get(version) != stamp or not archive.is_file():
                staging = self.folder / ("staging-" + version)
                shutil.rmtree(staging, ignore_errors=True)
                staging.mkdir()
                for source in sources:
                    shutil.copy2(source, staging / source.name)
                    os.chmod(staging / source.name, 0o755)
                archive.unlink(missing_ok=True)
                result = subprocess.run([seven, "a", "-t7z", "-bd", str(archive), "."], cwd=staging,
                                        stdout=subprocess.DEVNULL, stderr=subprocess.PIPE, text=True)
                shutil.rmtree(staging, ignore_errors=True)
                if result.returncode != 0:
                    return None, "7za failed: " + result.stderr.strip()
                self.built[version] = stamp
            return archive, None


# ---- server ---------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    server_version = "OfficialWebStandIn/1"

    def base(self):
        return "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json(self, value):
        self.send(200, json.dumps(value, indent=1).encode(), "application/json")

    def fail(self, status, text):
        self.send(status, (text + "\n").encode(), "text/plain; charset=utf-8")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = unquote(self.path.split("?", 1)[0])
        if path == "/battles":
            return self.json(battles(self.server.data))
        if path == "/latest/map_list.validated.json":
            return self.json(map_list())
        if path == "/latest/lobby_maps.validated.json":
            return self.json(lobby_maps(self.base()))
        m = re.fullmatch(r"/previews/([a-z0-9_]+)/(\d+)x(\d+)/format\((\w+)\)", path)
        if m:
            return self.preview(m.group(1), int(m.group(2)), int(m.group(3)), m.group(4))
        m = re.fullmatch(r"/flags/40x30/([a-z]{2})\.png", path)
        if m:
            return self.send(200, flag(m.group(1)), "image/png")
        m = re.fullmatch(r"/engine/([0-9A-Za-z._-]+)/recoil_([0-9A-Za-z._-]+)_amd64-windows\.7z", path)
        if m:
            return self.engine(m.group(1), m.group(2))
        if path == "/mapfeatures.zip":
            return self.send(200, map_features_zip(), "application/zip")
        self.fail(404, "Not found")

    def preview(self, name, width, height, kind):
        entry = next((m for m in CATALOGUE if slug(m[0]) == name and m[2] > 0), None)
        if entry is None:
            return self.fail(404, "No such map")
        if not (8 <= width <= 2048 and 8 <= height <= 2048):
            return self.fail(400, "Unsupported size")
        if kind == "jpeg":
            width, height = width - width % 8, height - height % 8
            return self.send(200, jpeg(terrain_picture(entry[0], width, height, 8), width, height), "image/jpeg")
        if kind == "png":
            cells = terrain_picture(entry[0], width, height, 1)
            return self.send(200, png(cells, width, height, "stand-in preview"), "image/png")
        self.fail(415, "Only jpeg and png previews are made here")

    def engine(self, folder, version):
        if folder != version or version not in self.server.engine_versions:
            return self.fail(404, "No release " + folder)
        archive, reason = self.server.engines.get(version)
        if archive is None:
            return self.fail(503, reason)
        self.send(200, archive.read_bytes(), "application/x-7z-compressed")

    def log_message(self, format, *args):
        sys.stderr.write("official-web: %s\n" % (format % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the launcher's official web services.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8091)
    parser.add_argument("--data", type=Path, help="stand-in data folder (maps of the battles)")
    parser.add_argument("--engine-version", action="append", dest="engine_versions",
                        help="engine version with a release archive (repeatable; default %s)"
                        % ", ".join(ENGINE_VERSIONS))
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    server.data = args.data
    server.engine_versions = set(args.engine_versions or ENGINE_VERSIONS)
    server.engines = EngineArchives()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("official web stand-in on http://%s:%d" % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(server.engines.folder, ignore_errors=True)


if __name__ == "__main__":
    main()
