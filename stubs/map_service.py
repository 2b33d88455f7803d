#!/usr/bin/env python3
# Stand-in for the launcher's map service (HTTP): the map and game search of the downloader with
# its files, the account (Prime) answer, badges, #main chat history, map popularity and the
# launcher update manifest. The account answer is always unpaid; nothing here can make it paid.
#
#   python3 stubs/map_service.py [--host 127.0.0.1] [--port 8090] [--files REMOTE_DIR]
#                                [--state DIR]
#
# REMOTE_DIR holds maps/*.sdz|*.sd7 and games/<name>.zip (see stubs/make_bar_data.py --remote)
# and may hold download/launcher.jar. --state is the folder of stubs/lobby_server.py, whose
# chat_history.json, plays.json and accounts.json are read from it; an optional badges.json there
# ({"blue": [...], "gold": [...]}) gives the check marks. The maps that the lobby's bots generate
# are written to REMOTE_DIR/maps and offered like the others.
import argparse
import base64
import hashlib
import json
import os
import re
import tempfile
import time
import urllib.parse
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PRICE = 10.0


def read_json(path, default):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def normal(name):
    """A name as it appears in file names: "Stand In Delta 1.0" -> "stand_in_delta_1.0"."""
    return re.sub(r"[^a-z0-9.]+", "_", name.lower()).strip("_")


def archive_name(path, category):
    """The name the game knows the archive by, when the archive says it."""
    try:
        with zipfile.ZipFile(path) as archive:
            if category == "game" and "versions.line" in archive.namelist():
                fields = archive.read("versions.line").decode("utf-8").strip().split(",", 3)
                return fields[3] if len(fields) == 4 else None
            if category == "map" and "mapinfo.lua" in archive.namelist():
                text = archive.read("mapinfo.lua").decode("utf-8", "replace")
                name = re.search(r"\bname\s*=\s*['\"]([^'\"]+)['\"]", text)
                version = re.search(r"\bversion\s*=\s*['\"]([^'\"]*)['\"]", text)
                if name:
                    return (name.group(1) + " " + (version.group(1) if version else "")).strip()
    except (OSError, zipfile.BadZipFile, UnicodeDecodeError):
        pass
    return None


class Handler(BaseHTTPRequestHandler):
    args = None

    def log_message(self, format, *args):
        if self.args.verbose:
            super().log_message(format, *args)

    def reply(self, status, body, kind="application/json"):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def json(self, value):
        self.reply(200, json.dumps(value, indent=1))

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        path = urllib.parse.unquote(url.path).rstrip("/")
        state = self.args.state
        if path == "/account":
            self.json(self.account(query.get("user", "")))
        elif path == "/account/badges":
            badges = read_json(os.path.join(state, "badges.json"), {})
            self.json({"blue": badges.get("blue", []), "gold": badges.get("gold", [])})
        elif path == "/chat/history":
            self.json(read_json(os.path.join(state, "chat_history.json"), []))
        elif path == "/popular":
            plays = read_json(os.path.join(state, "plays.json"), {})
            self.json(dict(sorted(plays.items(), key=lambda item: -item[1])))
        elif path == "/find":
            self.json(self.find(query.get("category", ""), query.get("springname", "")))
        elif path.startswith("/files/"):
            self.send_file(path[len("/files/"):])
        elif path == "/download/launcher.json":
            self.json(self.manifest())
        elif path == "/download/launcher.jar":
            self.send_file("download/launcher.jar")
        elif path == "/checkout":
            self.reply(200, "<html><body><p>This stand-in sells nothing: no payment can be made "
                            "here and no account becomes Prime.</p></body></html>", "text/html")
        else:
            self.reply(404, json.dumps({"error": "not found"}))

    def account(self, user):
        """Always unpaid: the free time is over (it ended at registration, or now)."""
        accounts = read_json(os.path.join(self.args.state, "accounts.json"), {}).get("accounts", {})
        known = accounts.get(user.lower(), {})
        return {
            "user": known.get("name", user),
            "prime": False,
            "lifetime": False,
            "primeRequired": True,
            "until": int(known.get("created", time.time())),
            "source": "",
            "creator": "",
            "checkout": "http://%s:%d/checkout" % (self.args.host, self.args.port),
            "checkoutPaypal": "",
            "price": PRICE,
            "code": "",
            "sales": 0,
            "earned": 0.0,
            "paidOut": 0.0,
        }

    def find(self, category, springname):
        if not springname or not self.args.files:
            return []
        found = []
        for kind, folder in (("map", "maps"), ("game", "games")):
            if category not in ("", kind):
                continue
            directory = os.path.join(self.args.files, folder)
            for file in sorted(os.listdir(directory)) if os.path.isdir(directory) else []:
                full = os.path.join(directory, file)
                stem = os.path.splitext(file)[0]
                name = archive_name(full, kind)
                if (name or "").lower() == springname.lower() or normal(stem) == normal(springname):
                    found.append({
                        "springname": name or springname,
                        "category": kind,
                        "filename": file,
                        "mirrors": ["http://%s:%d/files/%s/%s" % (
                            self.args.host, self.args.port, folder, urllib.parse.quote(file))],
                    })
        return found

    def manifest(self):
        jar = os.path.join(self.args.files or "", "download", "launcher.jar")
        data = b""
        if self.args.files and os.path.isfile(jar):
            with open(jar, "rb") as f:
                data = f.read()
        return {
            "version": "stand-in",
            "sha256": hashlib.sha256(data).hexdigest(),
            # No signing key is made for the stand-in: this is not an Ed25519 signature by the
            # launcher's publisher, so the launcher refuses the update ("not signed by the
            # publisher") and never installs what is served here.
            "signature": base64.b64encode(b"unsigned: the stand-in has no publisher key".ljust(64, b".")).decode(),
        }

    def send_file(self, relative):
        root = os.path.realpath(self.args.files) if self.args.files else None
        full = os.path.realpath(os.path.join(root, relative)) if root else None
        if full is None or not full.startswith(root + os.sep) or not os.path.isfile(full):
            self.reply(404, json.dumps({"error": "not found"}))
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(os.path.getsize(full)))
        self.end_headers()
        if self.command == "HEAD":
            return
        with open(full, "rb") as f:
            while True:
                block = f.read(65536)
                if not block:
                    break
                self.wfile.write(block)


def main():
    parser = argparse.ArgumentParser(description="Stand-in map service")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--files", help="REMOTE_DIR with maps/ and games/ to offer for download")
    parser.add_argument("--state", default=os.path.join(tempfile.gettempdir(), "lobby-stand-in"),
                        help="the lobby stand-in's state folder")
    parser.add_argument("--verbose", action="store_true")
    Handler.args = parser.parse_args()
    server = ThreadingHTTPServer((Handler.args.host, Handler.args.port), Handler)
    server.daemon_threads = True
    print("map service stand-in on http://%s:%d/find" % (Handler.args.host, Handler.args.port),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
