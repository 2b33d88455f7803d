#!/usr/bin/env python3
# Stand-in for the game's lobby server and the host bots of its rooms, so that LobbyClient and
# the launcher's lobby can run on this machine. Plain line protocol over TCP, one room per host
# bot; the bots take the room's "!" and "$" chat commands. No game is hosted and nothing is paid:
# "!redeem" never grants anything.
#
#   python3 stubs/lobby_server.py [--host 127.0.0.1] [--port 8200] [--state DIR]
#                                 [--account NAME[:PASSWORD]]... [--files REMOTE_DIR]
#                                 [--classpath target/launcher.jar] [--game-seconds 60]
#
# --state DIR keeps accounts.json (accounts, friends, friend requests) and writes
# chat_history.json (recent #main lines) and plays.json (games started per map), which
# stubs/map_service.py serves from the same folder.
# --account adds an account that has already accepted the agreement (password "password" when
# none is given), e.g. for test logins.
# "!genmap" runs this project's MapGeneratorCommand in a child JVM ($JAVA_HOME/bin/java, else java
# on the PATH) from the class path --classpath (by default the project's target/launcher.jar; the
# tests hand on theirs). The archive goes to REMOTE_DIR/maps, the folder of the map service
# stand-in started with the same --files, which offers it for download like any other map.
import argparse
import base64
import hashlib
import json
import math
import os
import re
import socket
import socketserver
import subprocess
import tempfile
import threading
import time

from map_service import archive_name

LOCK = threading.RLock()

ENGINE = "2025.06.19"
GAME = "Beyond All Reason test-1-standin"
MISSING_ENGINE = "2025.09.01"
MISSING_GAME = "Beyond All Reason test-2-standin"

AGREEMENT = [
    "Terms of this stand-in lobby server",
    "1. Be polite in the chat and in the rooms.",
    "2. No cheating, no spam, no impersonation of other players.",
    "3. The server keeps your account name, your password hash, your email and your friends.",
    "Confirm to accept these terms. A verification code is not needed here.",
]

NAME = re.compile(r"[A-Za-z0-9_\[\]]{2,20}$")
TITLE = re.compile(r"[A-Za-z0-9 \[\]<>+|:-]{1,40}$")
OPTION_VALUE = re.compile(r"[\w .:+-]{0,60}$")
SPLITS = ("v", "h", "c1", "c2", "c", "s")
DEFAULT_TEAMS = (4, 2)  # team size, number of teams
DEFAULT_SETTINGS = {"autoBalance": "advanced", "balanceMode": "skill"}

GENERATOR = "com.calritra.neroxis.generator.MapGeneratorCommand"
GENERATOR_VERSION = "1.0"  # MapGeneratorCommand.VERSION, in the generator's map names
# "!genmap" options and the generator options they become; uniform=1 is a switch.
GENMAP_OPTIONS = {"size": "--map-size", "metal": "--bar-metal", "maxmetal": "--bar-metal-max",
                  "uniform": "--bar-metal-uniform", "reclaim": "--bar-reclaim", "symmetry": "--terrain-symmetry"}

READY, PLAYER, SYNCED, UNSYNCED = 2, 1024, 0x400000, 0x800000
COLOURS = [0x0000FF, 0xFF0000, 0x00C000, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF8000, 0x8000FF,
           0x808080, 0x008080, 0x800000, 0x000080, 0x808000, 0xC0C0C0, 0x400040, 0xFFFFFF]


def md5_hash(password):
    return base64.b64encode(hashlib.md5(password.encode("utf-8")).digest()).decode("ascii")


# ---- accounts ----------------------------------------------------------------------------------

class Accounts:
    """Registered accounts with their friends, kept in <state>/accounts.json."""

    def __init__(self, state):
        self.state = state
        self.file = os.path.join(state, "accounts.json")
        self.data = {}
        if os.path.isfile(self.file):
            with open(self.file, encoding="utf-8") as f:
                self.data = json.load(f).get("accounts", {})

    def get(self, name):
        return self.data.get(name.lower())

    def add(self, name, hash_, email, agreed):
        self.data[name.lower()] = {"name": name, "hash": hash_, "email": email, "agreed": agreed,
                                   "created": int(time.time()), "country": "??",
                                   "friends": [], "requests": []}
        self.save()

    def save(self):
        write_json(self.file, {"accounts": self.data})


def write_json(path, value):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    handle, temp = tempfile.mkstemp(dir=os.path.dirname(path), suffix=".tmp")
    with os.fdopen(handle, "w", encoding="utf-8") as f:
        json.dump(value, f, indent=1)
    os.replace(temp, path)


def read_json(path, default):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


# ---- users, rooms, parties ---------------------------------------------------------------------

class User:
    next_id = 1

    def __init__(self, name, country="??", conn=None, kind="human"):
        self.name = name
        self.country = country
        self.conn = conn          # None for the host bots and the fake players
        self.kind = kind          # "human", "bot" or "fake"
        self.status = 64 if kind == "bot" else 0
        self.account_id = User.next_id
        User.next_id += 1
        self.lobby = "stand-in"
        self.room = None
        self.battle_status = 0
        self.colour = 0
        self.script_password = ""
        self.skill = 20.0
        self.party = None
        self.ignores = set()
        self.channels = set()

    @property
    def key(self):
        return self.name.lower()

    def send(self, line):
        if self.conn is not None:
            self.conn.send(line)

    def player(self):
        return bool(self.battle_status & PLAYER)


class Bot:
    """An AI added to a room."""

    def __init__(self, name, owner, status, colour, ai):
        self.name, self.owner, self.status, self.colour, self.ai = name, owner, status, colour, ai


class Vote:
    def __init__(self, command, caller):
        self.command = command
        self.caller = caller
        self.yes = {caller.key}
        self.no = set()


class Room:
    def __init__(self, id_, founder, title, map_, game=GAME, engine=ENGINE, password=None):
        self.id = id_
        self.founder = founder
        self.title = self.default_title = title
        self.map = self.default_map = map_
        self.game = game
        self.engine = engine
        self.password = password
        self.port = 8451 + id_
        self.locked = False
        self.members = [founder]
        self.bots = {}
        self.tags = {}
        self.queue = []
        self.boss = None
        self.vote = None
        self.team_size, self.nb_teams = DEFAULT_TEAMS
        self.settings = dict(DEFAULT_SETTINGS)
        self.banned = set()
        self.parties = {}
        self.generating = False
        self.in_game = False
        self.boxes = default_boxes(self.nb_teams)

    def humans(self):
        return [u for u in self.members if u is not self.founder]

    def players(self):
        return [u for u in self.humans() if u.player()]

    def slots(self):
        return min(16, self.team_size * self.nb_teams)

    def spectators(self):
        return len([u for u in self.humans() if not u.player()])


class Party:
    next_id = 1

    def __init__(self):
        self.id = "party%d" % Party.next_id
        Party.next_id += 1
        self.members = []
        self.invited = []


# ---- start boxes ---------------------------------------------------------------------------------

def split_boxes(kind, percent):
    p = max(1, min(100, percent)) * 2
    q = 200 - p
    return {
        "v": [(0, 0, p, 200), (q, 0, 200, 200)],
        "h": [(0, 0, 200, p), (0, q, 200, 200)],
        "c1": [(0, 0, p, p), (q, q, 200, 200)],
        "c2": [(q, 0, 200, p), (0, q, p, 200)],
        "c": [(0, 0, p, p), (q, q, 200, 200), (q, 0, 200, p), (0, q, p, 200)],
        "s": [(0, 0, p, 200), (q, 0, 200, 200), (0, 0, 200, p), (0, q, 200, 200)],
    }[kind]


def default_boxes(teams):
    if teams <= 2:
        boxes = split_boxes("v", 25)
    elif teams == 4:
        boxes = split_boxes("c", 25)
    else:
        # small squares around a circle
        boxes = []
        for i in range(teams):
            angle = 2 * math.pi * i / teams
            x, y = 100 + 75 * math.cos(angle), 100 + 75 * math.sin(angle)
            boxes.append((round(x - 20), round(y - 20), round(x + 20), round(y + 20)))
    return dict(enumerate(boxes))


# ---- the server ---------------------------------------------------------------------------------

class Lobby:
    def __init__(self, args):
        self.args = args
        self.state = args.state
        self.accounts = Accounts(self.state)
        for entry in args.account or []:
            name, _, password = entry.partition(":")
            if not self.accounts.get(name):
                self.accounts.add(name, md5_hash(password or "password"), "", True)
        self.users = {}
        self.rooms = {}
        self.channels = {"main": set()}
        self.open_rooms()

    # rooms and their fake people

    def open_rooms(self):
        plan = [
            ("HostBot1", "Stand-in team game", "Stand In Flats 1.0", GAME, ENGINE, None),
            ("HostBot2", "Stand-in room 2", "Stand In Ridge 1.0", GAME, ENGINE, None),
            ("HostBot3", "Private stand-in room", "Stand In Ridge 1.0", GAME, ENGINE, "secret"),
            ("HostBot4", "Stand-in download room", "Stand In Delta 1.0", MISSING_GAME,
             MISSING_ENGINE, None),
            ("HostBot5", "Stand-in room 5", "Stand In Flats 1.0", GAME, ENGINE, None),
        ]
        for number, (bot, title, map_, game, engine, password) in enumerate(plan, 1):
            founder = User(bot, "??", kind="bot")
            self.users[founder.key] = founder
            founder.battle_status = SYNCED
            room = Room(number, founder, title, map_, game, engine, password)
            founder.room = room
            self.rooms[number] = room
        busy = self.rooms[1]
        for i, (name, country, side, skill) in enumerate(
                [("Aurelia", "DE", 0, 27.4), ("Brannoc", "FR", 1, 19.8),
                 ("Cyrene", "BR", 3, 23.1), ("Dovik", "PL", 0, 31.6)]):
            fake = User(name, country, kind="fake")
            fake.skill = skill
            fake.room = busy
            fake.battle_status = READY | PLAYER | SYNCED | (i << 2) | ((i % 2) << 6) | (side << 24)
            fake.colour = COLOURS[i]
            self.users[fake.key] = fake
            busy.members.append(fake)

    # sending

    def online(self):
        return [u for u in self.users.values() if u.conn is not None and u.conn.logged_in]

    def broadcast(self, line, source=None):
        for user in self.online():
            if source is None or source.key not in user.ignores:
                user.send(line)

    def room_send(self, room, line, source=None):
        for user in room.members:
            if source is None or source.key not in user.ignores:
                user.send(line)

    def bot_say(self, room, text):
        self.room_send(room, "SAIDBATTLE %s %s" % (room.founder.name, text))

    def whisper_from(self, bot, user, text):
        user.send("SAIDPRIVATE %s %s" % (bot.name, text))

    def battle_info(self, room):
        return "UPDATEBATTLEINFO %d %d %d 0 %s" % (room.id, room.spectators(), int(room.locked),
                                                  room.map)

    def battle_opened(self, room):
        return ("BATTLEOPENED %d 0 0 %s 127.0.0.1 %d 16 %d 0 0 recoil\t%s\t%s\t%s\t%s"
                % (room.id, room.founder.name, room.port, int(room.password is not None),
                   room.engine, room.map, room.title, room.game))

    def client_battle_status(self, user):
        return "CLIENTBATTLESTATUS %s %d %d" % (user.name, user.battle_status, user.colour)

    def status_changed(self, room, user):
        self.room_send(room, self.client_battle_status(user))
        self.broadcast(self.battle_info(room))

    def push_queue(self, room):
        line = "s.battle.queue_status " + "\t".join([str(room.id)] + [u.name for u in room.queue])
        self.room_send(room, line)

    # sign in

    def login(self, conn, words, rest):
        if len(words) < 2:
            conn.send("DENIED Bad LOGIN command")
            return
        account = self.accounts.get(words[0])
        if account is None or account["hash"] != words[1]:
            conn.send("DENIED Invalid username or password")
            return
        if not account["agreed"]:
            conn.pending_agreement = account
            for line in AGREEMENT:
                conn.send("AGREEMENT " + line)
            conn.send("AGREEMENTEND")
            return
        old = self.users.get(account["name"].lower())
        if old is not None and old.conn is not None:
            old.conn.send("SERVERMSG You signed in from another place")
            self.sign_out(old)
            old.conn.close()
        user = User(account["name"], account.get("country", "??"), conn)
        user.skill = account.get("skill", 20.0)
        fields = rest.split("\t")
        if len(fields) > 0 and len(fields[0].split(" ", 4)) == 5:
            user.lobby = fields[0].split(" ", 4)[4]
        conn.user = user
        conn.logged_in = True
        conn.send("ACCEPTED " + user.name)
        conn.send("MOTD Welcome to the stand-in lobby server.")
        self.users[user.key] = user
        everybody = list(self.users.values())
        for other in everybody:
            conn.send("ADDUSER %s %s %d %s" % (other.name, other.country, other.account_id,
                                               other.lobby))
        for room in self.rooms.values():
            conn.send(self.battle_opened(room))
            conn.send(self.battle_info(room))
            for member in room.humans():
                conn.send("JOINEDBATTLE %d %s" % (room.id, member.name))
        for other in everybody:
            if other.status:
                conn.send("CLIENTSTATUS %s %d" % (other.name, other.status))
        conn.send("LOGININFOEND")
        for other in self.online():
            if other is not user:
                other.send("ADDUSER %s %s %d %s" % (user.name, user.country, user.account_id,
                                                    user.lobby))

    def register(self, conn, words):
        if len(words) < 3 or not NAME.match(words[0]):
            conn.send("REGISTRATIONDENIED Invalid user name (2 to 20 letters, digits, _ [ ])")
        elif self.accounts.get(words[0]) or words[0].lower() in self.users:
            conn.send("REGISTRATIONDENIED The name %s is taken" % words[0])
        elif not re.match(r"\S+@\S+\.\S+$", words[2]):
            conn.send("REGISTRATIONDENIED Invalid email address")
        else:
            self.accounts.add(words[0], words[1], words[2], False)
            conn.send("REGISTRATIONACCEPTED")

    def confirm_agreement(self, conn):
        account = conn.pending_agreement
        if account is not None:
            account["agreed"] = True
            self.accounts.save()
            conn.pending_agreement = None

    def sign_out(self, user):
        if self.users.get(user.key) is not user:
            return
        if user.room is not None:
            self.leave_room(user)
        if user.party is not None:
            self.leave_party(user)
        for party in list(self.parties()):
            if user in party.invited:
                party.invited.remove(user)
                for other in party.members:
                    other.send("s.party.invite_cancelled %s %s" % (party.id, user.name))
        for channel in list(user.channels):
            self.channels[channel].discard(user.key)
            for key in self.channels[channel]:
                self.users[key].send("LEFT %s %s" % (channel, user.name))
        del self.users[user.key]
        user.conn.logged_in = False
        self.broadcast("REMOVEUSER " + user.name)

    # chat

    def join_channel(self, user, channel):
        members = self.channels.setdefault(channel, set())
        user.send("JOIN " + channel)
        members.add(user.key)
        user.channels.add(channel)
        user.send("CLIENTS %s %s" % (channel, " ".join(self.users[k].name for k in sorted(members))))
        for key in members:
            if key != user.key:
                self.users[key].send("JOINED %s %s" % (channel, user.name))

    def say(self, user, channel, text, action):
        if channel not in user.channels or not text:
            return
        for key in self.channels[channel]:
            target = self.users[key]
            if user.key not in target.ignores:
                target.send("%s %s %s %s" % ("SAIDEX" if action else "SAID", channel, user.name, text))
        if channel == "main":
            path = os.path.join(self.state, "chat_history.json")
            history = read_json(path, [])
            history.append({"time": round(time.time(), 3), "user": user.name, "text": text,
                            "action": action})
            write_json(path, history[-200:])

    def say_private(self, user, name, text):
        target = self.users.get(name.lower())
        if target is None:
            user.send("SERVERMSG %s is not online" % name)
            return
        user.send("SAYPRIVATE %s %s" % (target.name, text))
        if target.kind == "bot":
            self.bot_whisper(target, user, text)
        elif user.key not in target.ignores:
            target.send("SAIDPRIVATE %s %s" % (user.name, text))

    # friends

    def friend_command(self, user, command, rest):
        match = re.match(r"userName=(\S+)", rest.strip())
        if not match:
            return
        name = match.group(1)
        mine = self.accounts.get(user.name)
        other = self.accounts.get(name)
        if mine is None or other is None or other is mine:
            user.send("SERVERMSG No account named %s" % name)
            return
        me, them = mine["name"], other["name"]
        if command == "FRIENDREQUEST":
            if them in mine["friends"]:
                return
            if them in mine["requests"]:
                # both asked: they are friends now
                command = "ACCEPTFRIENDREQUEST"
            elif me not in other["requests"]:
                other["requests"].append(me)
                self.notify(them, "FRIENDREQUEST userName=" + me)
        if command == "ACCEPTFRIENDREQUEST" and them in mine["requests"]:
            mine["requests"].remove(them)
            mine["friends"].append(them)
            if me not in other["friends"]:
                other["friends"].append(me)
            if me in other["requests"]:
                other["requests"].remove(me)
            user.send("FRIEND userName=" + them)
            self.notify(them, "FRIEND userName=" + me)
        elif command == "DECLINEFRIENDREQUEST" and them in mine["requests"]:
            mine["requests"].remove(them)
        elif command == "UNFRIEND" and them in mine["friends"]:
            mine["friends"].remove(them)
            if me in other["friends"]:
                other["friends"].remove(me)
            user.send("UNFRIEND userName=" + them)
            self.notify(them, "UNFRIEND userName=" + me)
        self.accounts.save()

    def notify(self, name, line):
        target = self.users.get(name.lower())
        if target is not None:
            target.send(line)

    def friend_list(self, user, requests):
        account = self.accounts.get(user.name) or {"friends": [], "requests": []}
        command = "FRIENDREQUESTLIST" if requests else "FRIENDLIST"
        user.send(command + "BEGIN")
        for name in account["requests" if requests else "friends"]:
            user.send("%s userName=%s" % (command, name))
        user.send(command + "END")

    # parties

    def parties(self):
        seen = []
        for user in self.users.values():
            if user.party is not None and user.party not in seen:
                seen.append(user.party)
        return seen

    def party_send(self, party, line, also=()):
        for user in set(party.members) | set(party.invited) | set(also):
            user.send(line)

    def party_command(self, user, command, words):
        if command == "create_new_party":
            if user.party is None:
                party = Party()
                party.members.append(user)
                user.party = party
                user.send("s.party.joined_party %s %s" % (party.id, user.name))
        elif command == "invite_to_party" and words and words[0]:
            target = self.users.get(words[0].lower())
            party = user.party
            if party is None or target is None or target.kind != "human" \
                    or target in party.members or target in party.invited:
                return
            party.invited.append(target)
            self.party_send(party, "s.party.invited_to_party %s %s" % (party.id, target.name))
            for member in party.members:
                target.send("s.party.joined_party %s %s" % (party.id, member.name))
        elif command in ("accept_invite_to_party", "decline_invite_to_party") and words:
            party = next((p for p in self.parties() if p.id == words[0]), None)
            if party is None or user not in party.invited:
                return
            party.invited.remove(user)
            if command == "decline_invite_to_party":
                self.party_send(party, "s.party.invite_cancelled %s %s" % (party.id, user.name),
                                [user])
                return
            if user.party is not None:
                self.leave_party(user)
            party.members.append(user)
            user.party = party
            self.party_send(party, "s.party.joined_party %s %s" % (party.id, user.name))
        elif command == "leave_current_party" and user.party is not None:
            self.leave_party(user)

    def leave_party(self, user):
        party = user.party
        self.party_send(party, "s.party.left_party %s %s" % (party.id, user.name))
        party.members.remove(user)
        user.party = None
        if not party.members:
            for invited in party.invited:
                invited.send("s.party.invite_cancelled %s %s" % (party.id, invited.name))
            party.invited.clear()

    # rooms

    def join_room(self, user, words):
        room = self.rooms.get(int(words[0])) if words and words[0].isdigit() else None
        password = words[1] if len(words) > 1 else "*"
        if room is None:
            user.send("JOINBATTLEFAILED No such battle")
            return
        if user.room is room:
            user.send("JOINBATTLEFAILED You are already in this battle")
            return
        if user.key in room.banned:
            user.send("JOINBATTLEFAILED You are banned from this battle")
            return
        if room.password is not None and password != room.password:
            user.send("JOINBATTLEFAILED Incorrect password")
            return
        if room.locked:
            user.send("JOINBATTLEFAILED Battle is locked")
            return
        if user.room is not None:
            self.leave_room(user)
        user.room = room
        user.script_password = words[2] if len(words) > 2 else ""
        user.battle_status = 0
        user.colour = COLOURS[len(room.members) % len(COLOURS)]
        user.send("JOINBATTLE %d 0" % room.id)
        user.send("JOINEDBATTLE %d %s %s" % (room.id, user.name, user.script_password))
        for other in self.online():
            if other is not user:
                other.send("JOINEDBATTLE %d %s" % (room.id, user.name))
        room.members.append(user)
        for member in room.members:
            user.send(self.client_battle_status(member))
        for bot in room.bots.values():
            user.send("ADDBOT %d %s %s %d %d %s" % (room.id, bot.name, bot.owner, bot.status,
                                                     bot.colour, bot.ai))
        skills = "\t".join("game/players/%s/skill=[%.2f]" % (m.key, m.skill)
                           for m in room.humans())
        self.room_send(room, "SETSCRIPTTAGS " + skills)
        if room.tags:
            user.send("SETSCRIPTTAGS " + "\t".join("%s=%s" % kv for kv in room.tags.items()))
        for ally, box in sorted(room.boxes.items()):
            user.send("ADDSTARTRECT %d %d %d %d %d" % ((ally,) + box))
        user.send("REQUESTBATTLESTATUS")
        self.broadcast(self.battle_info(room))
        if room.boss is not None:
            user.send("SAIDBATTLE %s The host of this room is %s." % (room.founder.name, room.boss.name))

    def leave_room(self, user, kicked=False):
        room = user.room
        if room is None:
            return
        was_player = user.player()
        if kicked:
            user.send("FORCEQUITBATTLE")
        self.broadcast("LEFTBATTLE %d %s" % (room.id, user.name))
        room.members.remove(user)
        user.room = None
        user.battle_status = 0
        room.parties.pop(user.key, None)
        for bot in [b for b in room.bots.values() if b.owner.lower() == user.key]:
            del room.bots[bot.name.lower()]
            self.room_send(room, "REMOVEBOT %d %s" % (room.id, bot.name))
        if user in room.queue:
            room.queue.remove(user)
            self.push_queue(room)
        if room.boss is user:
            room.boss = None
            self.bot_say(room, "Boss mode disabled")
        if room.vote is not None and room.vote.caller is user:
            self.bot_say(room, "* Vote cancelled, %s left" % user.name)
            room.vote = None
        if was_player:
            self.promote_queue(room)
        if not [u for u in room.humans() if u.kind == "human"]:
            self.reset_room(room)
        self.broadcast(self.battle_info(room))

    def reset_room(self, room):
        """A room without players from outside goes back to how it opened."""
        room.vote = None
        room.banned.clear()
        room.queue.clear()
        room.parties.clear()
        room.locked = False
        room.map = room.default_map
        room.tags.clear()
        room.settings = dict(DEFAULT_SETTINGS)
        room.team_size, room.nb_teams = DEFAULT_TEAMS
        room.boxes = default_boxes(room.nb_teams)
        if room.title != room.default_title:
            room.title = room.default_title
            self.broadcast("s.battle.update_lobby_title %d\t%s" % (room.id, room.title))

    def free_team(self, room, exclude=None):
        used = {(u.battle_status >> 2) & 15 for u in room.players() if u is not exclude}
        used |= {(b.status >> 2) & 15 for b in room.bots.values()}
        return next((t for t in range(16) if t not in used), 15)

    def emptiest_ally(self, room):
        counts = [0] * max(1, room.nb_teams)
        for status in [u.battle_status for u in room.players()] + [b.status for b in room.bots.values()]:
            ally = (status >> 6) & 15
            if ally < len(counts):
                counts[ally] += 1
        return counts.index(min(counts))

    def slot_free(self, room):
        return len(room.players()) + len(room.bots) < room.slots()

    def make_player(self, room, user, wish, ally=None):
        team = self.free_team(room, user)
        if ally is None:
            ally = self.emptiest_ally(room)
        user.battle_status = (wish & ~(0xFF << 2)) | PLAYER | (team << 2) | (ally << 6)
        user.colour = COLOURS[team]

    def my_battle_status(self, user, words):
        room = user.room
        if room is None or not words or not words[0].lstrip("-").isdigit():
            return
        wish = int(words[0]) & (READY | PLAYER | SYNCED | UNSYNCED | (0xF << 24) | (0xFF << 2))
        keep = wish & (READY | SYNCED | UNSYNCED | (0xF << 24))
        was_player = user.player()
        queued_before = list(room.queue)
        if wish & PLAYER and was_player:
            team = (user.battle_status >> 2) & 15
            ally = (user.battle_status >> 6) & 15
            # the ally team is the client's to choose once it has seen its own team number
            if (wish >> 2) & 15 == team:
                ally = (wish >> 6) & 15
            user.battle_status = keep | PLAYER | (team << 2) | (ally << 6)
        elif wish & PLAYER and (self.slot_free(room) and not room.queue or user in room.queue[:1]
                                and self.slot_free(room)):
            if user in room.queue:
                room.queue.remove(user)
            ally = (wish >> 6) & 15
            self.make_player(room, user, keep, ally if ally else None)
        elif wish & PLAYER:
            # the room is full: spectate in the join queue
            user.battle_status = (keep & ~READY) | (user.battle_status & (0xFF << 2))
            if user not in room.queue:
                room.queue.append(user)
        else:
            user.battle_status = (keep & ~READY) | (user.battle_status & (0xFF << 2))
        self.status_changed(room, user)
        if was_player and not user.player():
            self.promote_queue(room)
        if room.queue != queued_before:
            self.push_queue(room)

    def promote_queue(self, room):
        changed = False
        while room.queue and self.slot_free(room):
            user = room.queue.pop(0)
            self.make_player(room, user, user.battle_status & (SYNCED | UNSYNCED | (0xF << 24)))
            self.status_changed(room, user)
            self.bot_say(room, "%s leaves the queue and plays" % user.name)
            changed = True
        if changed:
            self.push_queue(room)

    def add_bot(self, user, words):
        room = user.room
        if room is None or len(words) < 2 or not words[1].lstrip("-").isdigit():
            return
        name = words[0]
        colour = int(words[2]) if len(words) > 2 and words[2].isdigit() else 0
        ai = words[3] if len(words) > 3 else "BARb"
        if name.lower() in room.bots or name.lower() in self.users or not self.slot_free(room):
            user.send("REMOVEBOT %d %s" % (room.id, name))
            user.send("SERVERMSG Could not add %s: %s" % (
                name, "the room is full" if not self.slot_free(room) else "the name is taken"))
            return
        status = int(words[1]) | PLAYER
        team = (status >> 2) & 15
        if team in {(u.battle_status >> 2) & 15 for u in room.players()} \
                | {(b.status >> 2) & 15 for b in room.bots.values()}:
            status = (status & ~(15 << 2)) | (self.free_team(room) << 2)
        bot = Bot(name, user.name, status, colour, ai)
        room.bots[name.lower()] = bot
        self.room_send(room, "ADDBOT %d %s %s %d %d %s" % (room.id, name, user.name, status,
                                                            colour, ai))

    def remove_bot(self, user, name, by_host=False):
        room = user.room
        bot = room.bots.get(name.lower()) if room else None
        if bot is None:
            return False
        if not by_host and bot.owner.lower() != user.key and room.boss is not user:
            user.send("SERVERMSG %s is not your AI" % bot.name)
            return False
        del room.bots[name.lower()]
        self.room_send(room, "REMOVEBOT %d %s" % (room.id, bot.name))
        self.promote_queue(room)
        return True

    # host bot: room chat commands

    def say_battle(self, user, text, action):
        room = user.room
        if room is None or not text:
            return
        self.room_send(room, "%s %s %s" % ("SAIDBATTLEEX" if action else "SAIDBATTLE", user.name,
                                           text), user)
        if not action and text[0] in "!$":
            self.room_command(room, user, text)

    def room_command(self, room, user, text, authorised=False):
        words = text.split()
        command = words[0].lower()
        args = words[1:]
        free = {"!vote", "!cv", "!callvote", "!help", "$joinq", "$leaveq"}
        handler = ROOM_COMMANDS.get(command)
        if handler is None:
            self.bot_say(room, "Unknown command %s, try !help" % words[0])
            return
        if command not in free and not authorised:
            if room.boss is not None and room.boss is not user:
                self.bot_say(room, "%s, only the boss %s can use %s now"
                             % (user.name, room.boss.name, words[0]))
                return
            if room.boss is None and [u for u in room.humans() if u is not user]:
                self.call_vote(room, user, text)
                return
        handler(self, room, user, args)

    def call_vote(self, room, user, text):
        """Votes on a room command: text is the command as said, e.g. "!lock" or "$rename x"."""
        if room.vote is not None:
            self.bot_say(room, "%s, a vote is running already (%s)" % (user.name, room.vote.command))
            return
        first = text.split()[0].lower()
        if first not in ROOM_COMMANDS or first in ("!vote", "!cv", "!callvote", "!help"):
            self.bot_say(room, "%s, there is no command %s to vote for" % (user.name, first))
            return
        # the vote shows "!" commands without their "!"
        command = text[1:] if text.startswith("!") else text
        vote = Vote(command, user)
        room.vote = vote
        self.bot_say(room, '* %s called a vote for command "%s" [!vote y, !vote n]'
                     % (user.name, command))
        # the fake players agree after a moment
        for i, fake in enumerate(u for u in room.humans() if u.kind == "fake"):
            self.later(1 + 0.6 * i, self.fake_vote, room, vote, fake)
        self.later(60, self.vote_timeout, room, vote)
        self.count_votes(room)

    def fake_vote(self, room, vote, fake):
        if room.vote is vote and fake.room is room:
            self.room_send(room, "SAIDBATTLE %s !vote y" % fake.name)
            vote.yes.add(fake.key)
            self.count_votes(room)

    def vote_timeout(self, room, vote):
        if room.vote is vote:
            room.vote = None
            self.bot_say(room, '* Vote for command "%s" failed (time is up).' % vote.command)

    def count_votes(self, room):
        vote = room.vote
        voters = {u.key for u in room.humans()}
        yes, no = len(vote.yes & voters), len(vote.no & voters)
        if yes * 2 > len(voters):
            room.vote = None
            self.bot_say(room, '* Vote for command "%s" passed.' % vote.command)
            caller = vote.caller if vote.caller.room is room else room.founder
            command = vote.command if vote.command.startswith("$") else "!" + vote.command
            self.room_command(room, caller, command, authorised=True)
        elif no * 2 >= len(voters):
            room.vote = None
            self.bot_say(room, '* Vote for command "%s" failed.' % vote.command)

    def cmd_vote(self, room, user, args):
        vote = room.vote
        if vote is None:
            self.bot_say(room, "%s, there is no vote running" % user.name)
            return
        choice = args[0].lower() if args else ""
        if choice in ("y", "yes"):
            vote.no.discard(user.key)
            vote.yes.add(user.key)
        elif choice in ("n", "no"):
            vote.yes.discard(user.key)
            vote.no.add(user.key)
        elif choice not in ("b", "blank"):
            self.bot_say(room, "%s, vote with !vote y or !vote n" % user.name)
            return
        self.count_votes(room)

    def cmd_callvote(self, room, user, args):
        if not args:
            self.bot_say(room, "%s, call a vote with !cv <command>" % user.name)
        else:
            text = " ".join(args)
            self.call_vote(room, user, text if text[0] in "!$" else "!" + text)

    def cmd_help(self, room, user, args):
        self.whisper_from(room.founder, user, "Commands: " + " ".join(sorted(ROOM_COMMANDS)))

    def set_map(self, room, map_):
        room.map = map_
        self.broadcast(self.battle_info(room))

    def cmd_map(self, room, user, args):
        if not args:
            self.bot_say(room, "%s, which map? !map <name>" % user.name)
            return
        self.set_map(room, " ".join(args))
        self.bot_say(room, "Map changed by %s: %s" % (user.name, room.map))

    def cmd_genmap(self, room, user, args):
        if room.generating:
            self.bot_say(room, "%s, a map is being generated already" % user.name)
            return
        teams, options, name, style = None, [], None, None
        for arg in args:
            if re.fullmatch(r"\d+(v\d+)+", arg.lower()):
                teams = [int(n) for n in arg.lower().split("v")]
            elif arg.lower().startswith("map="):
                name = arg[4:]
            elif "=" in arg:
                key, value = arg.split("=", 1)
                if key not in GENMAP_OPTIONS or not re.fullmatch(r"[\w.]+", value):
                    self.bot_say(room, "Map generation failed: unknown option %s" % arg)
                    return
                if key != "uniform":
                    options += [GENMAP_OPTIONS[key], value]
                elif value == "1":
                    options.append(GENMAP_OPTIONS[key])
            elif re.fullmatch(r"[A-Z][A-Z0-9_]*", arg):
                style = arg
            else:
                self.bot_say(room, "Map generation failed: cannot read %s" % arg)
                return
        if teams is not None and (sum(teams) > 16 or min(teams) < 1):
            self.bot_say(room, "Map generation failed: 1 to 16 start positions, not %d" % sum(teams))
            return
        if name is not None and not name:
            self.bot_say(room, "Map generation failed: no map name")
            return
        if not self.args.files:
            self.bot_say(room, "Map generation failed: this host has no folder for maps (--files)")
            return
        layout = teams or [room.team_size] * room.nb_teams
        command = [os.path.join(os.environ["JAVA_HOME"], "bin", "java") if "JAVA_HOME" in os.environ else "java",
                   "-cp", self.args.classpath, GENERATOR, "--bar",
                   "--out-path", os.path.join(self.args.files, "maps"),
                   "--spawn-count", str(sum(layout)), "--num-teams", str(len(layout))] + options
        if style:
            command += ["--style", style]
        if name is not None:
            # The room knows a generated map by the exporter's name, Eclipse_Mapgen_<seed>_<payload>;
            # the generator by neroxis_map_generator_<version>_<seed>_<payload>.
            if name.startswith("Neroxis_"):
                name = "Eclipse_Mapgen_" + name[len("Neroxis_"):]
            if name.startswith("Eclipse_Mapgen_"):
                name = "neroxis_map_generator_%s_%s" % (GENERATOR_VERSION, name[len("Eclipse_Mapgen_"):])
            command += ["--map-name", name]
        room.generating = True
        self.bot_say(room, "Generating %s, this takes up to a minute" % (name or "a new map"))
        threading.Thread(target=self.genmap_run, args=(room, command, teams), daemon=True).start()

    def genmap_run(self, room, command, teams):
        """Runs the generator; its archive's mapinfo.lua names the room's new map."""
        try:
            done = subprocess.run(command, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
            lines = [line.strip() for line in done.stdout.splitlines() if line.strip()]
            wrote = [line[len("Wrote "):] for line in lines if line.startswith("Wrote ")]
            name = archive_name(wrote[-1], "map") if done.returncode == 0 and wrote else None
            failure = lines[-1] if lines else "the generator ended with exit code %d" % done.returncode
        except OSError as e:
            name, failure = None, "cannot start the generator: %s" % e
        with LOCK:
            room.generating = False
            if name is None:
                self.bot_say(room, failure if failure.startswith("Map generation failed")
                             else "Map generation failed: " + failure)
                return
            if teams is not None:
                self.set_teams(room, len(teams), max(teams))
            self.set_map(room, name)
            self.bot_say(room, "New map: " + name)

    def cmd_rename(self, room, user, args):
        title = " ".join(args)
        if not TITLE.match(title):
            self.bot_say(room, "%s, a title has 1 to 40 letters, digits, spaces or []<>+|:-"
                         % user.name)
            return
        room.title = title
        self.broadcast("s.battle.update_lobby_title %d\t%s" % (room.id, title))

    def set_boxes(self, room, boxes):
        for ally in sorted(room.boxes):
            self.room_send(room, "REMOVESTARTRECT %d" % ally)
        room.boxes = dict(boxes)
        for ally, box in sorted(room.boxes.items()):
            self.room_send(room, "ADDSTARTRECT %d %d %d %d %d" % ((ally,) + box))

    def set_teams(self, room, nb_teams, team_size):
        room.nb_teams, room.team_size = nb_teams, team_size
        self.set_boxes(room, default_boxes(nb_teams))
        self.promote_queue(room)

    def cmd_set(self, room, user, args):
        if len(args) < 2:
            self.bot_say(room, "%s, use !set <setting> <value>" % user.name)
            return
        key, value = args[0], args[1]
        if key.lower() in ("teamsize", "nbteams"):
            if not value.isdigit() or int(value) < 1:
                self.bot_say(room, "%s, %s needs a number" % (user.name, key))
                return
            size = int(value) if key.lower() == "teamsize" else room.team_size
            count = int(value) if key.lower() == "nbteams" else room.nb_teams
            if size * count > 16 or count < 2 and key.lower() == "nbteams":
                self.bot_say(room, "%s, %d teams of %d do not fit (2 or more teams, 16 players)"
                             % (user.name, count, size))
                return
            self.set_teams(room, count, size)
        elif key in room.settings:
            room.settings[key] = value
        else:
            self.bot_say(room, "%s, there is no setting %s" % (user.name, key))
            return
        self.bot_say(room, "Setting changed by %s: %s=%s" % (user.name, key, value))

    def cmd_preset(self, room, user, args):
        preset = args[0].lower() if args else ""
        if preset == "team":
            self.set_teams(room, 2, 8)
        elif preset == "duel":
            self.set_teams(room, 2, 1)
        elif preset == "ffa":
            self.set_teams(room, max(3, min(16, len(room.players()) + len(room.bots))), 1)
        else:
            self.bot_say(room, "%s, the presets are team, duel and ffa" % user.name)
            return
        self.bot_say(room, "Preset %s applied by %s: %d teams of %d"
                     % (preset, user.name, room.nb_teams, room.team_size))

    def cmd_balance(self, room, user, args):
        # parties stay together; then the strongest group goes to the weakest team
        groups = {}
        for member in room.players():
            party = room.parties.get(member.key) or member.key
            groups.setdefault(party, []).append((member.skill, member))
        for bot in room.bots.values():
            groups[bot.name.lower()] = [(10.0, bot)]
        teams = [[0, 0.0] for _ in range(room.nb_teams)]
        assigned = []
        for group in sorted(groups.values(), key=lambda g: (-len(g), -sum(s for s, _ in g))):
            ally = min(range(len(teams)), key=lambda a: (teams[a][0], teams[a][1]))
            teams[ally][0] += len(group)
            teams[ally][1] += sum(s for s, _ in group)
            assigned += [(ally, who) for _, who in group]
        for team, (ally, who) in enumerate(assigned):
            bits = (min(team, 15) << 2) | (ally << 6)
            if isinstance(who, Bot):
                who.status = (who.status & ~(0xFF << 2)) | bits
                self.room_send(room, "UPDATEBOT %d %s %d %d" % (room.id, who.name, who.status,
                                                                  who.colour))
            else:
                who.battle_status = (who.battle_status & ~(0xFF << 2)) | bits
                who.colour = COLOURS[min(team, 15)]
                self.room_send(room, self.client_battle_status(who))
        self.bot_say(room, "Balanced %d players into %d teams (%s)" % (
            len(assigned), room.nb_teams, ", ".join("%.1f" % t[1] for t in teams)))

    def cmd_lock(self, room, user, args):
        room.locked = True
        self.broadcast(self.battle_info(room))
        self.bot_say(room, "Room locked by %s" % user.name)

    def cmd_unlock(self, room, user, args):
        room.locked = False
        self.broadcast(self.battle_info(room))
        self.bot_say(room, "Room unlocked by %s" % user.name)

    def cmd_boss(self, room, user, args):
        target = self.member(room, args[0]) if args else None
        if target is None or target is room.founder or target.kind == "bot":
            self.bot_say(room, "%s, who? !boss <player in this room>" % user.name)
            return
        room.boss = target
        self.bot_say(room, "Boss mode enabled for %s" % target.name)

    def member(self, room, name):
        return next((u for u in room.members if u.key == name.lower()), None)

    def cmd_bset(self, room, user, args):
        if not args or not re.fullmatch(r"\w+", args[0]) or not OPTION_VALUE.match(" ".join(args[1:])):
            self.bot_say(room, "%s, use !bSet <option> <value>" % user.name)
            return
        key, value = "game/modoptions/" + args[0].lower(), " ".join(args[1:])
        room.tags[key] = value
        self.room_send(room, "SETSCRIPTTAGS %s=%s" % (key, value))
        self.bot_say(room, "Option changed by %s: %s=%s" % (user.name, args[0], value))

    def cmd_resetboxes(self, room, user, args):
        self.set_boxes(room, default_boxes(room.nb_teams))

    def cmd_split(self, room, user, args):
        if len(args) < 2 or args[0].lower() not in SPLITS or not args[1].isdigit() \
                or not 1 <= int(args[1]) <= 50:
            self.bot_say(room, "%s, use !split v|h|c1|c2|c|s <1-50>" % user.name)
            return
        self.set_boxes(room, dict(enumerate(split_boxes(args[0].lower(), int(args[1])))))

    def cmd_addbox(self, room, user, args):
        numbers = [int(a) for a in args if a.isdigit()]
        if len(numbers) != 5 or len(args) != 5:
            self.bot_say(room, "%s, use !addbox <left> <top> <right> <bottom> <team>" % user.name)
            return
        left, top, right, bottom, team = numbers
        if not (left < right <= 200 and top < bottom <= 200 and 1 <= team <= 16):
            self.bot_say(room, "%s, a box lies within 0-200 and the team is 1-16" % user.name)
            return
        if team - 1 in room.boxes:
            self.room_send(room, "REMOVESTARTRECT %d" % (team - 1))
        room.boxes[team - 1] = (left, top, right, bottom)
        self.room_send(room, "ADDSTARTRECT %d %d %d %d %d" % (team - 1, left, top, right, bottom))

    def cmd_clearbox(self, room, user, args):
        if not args or not args[0].isdigit() or int(args[0]) - 1 not in room.boxes:
            self.bot_say(room, "%s, there is no such box" % user.name)
            return
        del room.boxes[int(args[0]) - 1]
        self.room_send(room, "REMOVESTARTRECT %d" % (int(args[0]) - 1))

    def cmd_kickai(self, room, user, args):
        if not args or not self.remove_bot(user, args[0], by_host=True):
            self.bot_say(room, "%s, there is no AI %s" % (user.name, args[0] if args else ""))

    def cmd_kick(self, room, user, args, ban=False):
        target = self.member(room, args[0]) if args else None
        if target is None or target is room.founder:
            if args and self.remove_bot(user, args[0], by_host=True):
                return
            self.bot_say(room, "%s, there is nobody called %s here" % (user.name, args[0] if args else ""))
            return
        if ban:
            room.banned.add(target.key)
        self.bot_say(room, "%s was %s by %s" % (target.name, "banned" if ban else "kicked", user.name))
        self.leave_room(target, kicked=True)
        if target.kind == "fake" and not ban:
            self.later(30, self.fake_returns, room, target)

    def cmd_kickban(self, room, user, args):
        self.cmd_kick(room, user, args, ban=True)

    def fake_returns(self, room, fake):
        if fake.room is None and not room.locked:
            fake.room = room
            room.members.append(fake)
            fake.battle_status = READY | SYNCED | (fake.battle_status & (0xF << 24))
            self.broadcast("JOINEDBATTLE %d %s" % (room.id, fake.name))
            if self.slot_free(room):
                self.make_player(room, fake, fake.battle_status)
            self.status_changed(room, fake)

    def cmd_start(self, room, user, args, force=False):
        if room.in_game:
            self.bot_say(room, "%s, the game is running already" % user.name)
            return
        if not room.players() and not room.bots:
            self.bot_say(room, "%s, there are no players" % user.name)
            return
        waiting = [u.name for u in room.players() if not u.battle_status & READY]
        unsynced = [u.name for u in room.players() if not u.battle_status & SYNCED]
        if not force and (waiting or unsynced):
            self.bot_say(room, "Cannot start, %s" % "; ".join(
                part for part in ("not ready: " + ", ".join(waiting) if waiting else "",
                                  "missing map or game: " + ", ".join(unsynced) if unsynced else "")
                if part))
            return
        room.in_game = True
        self.bot_say(room, "Starting the game on %s" % room.map)
        path = os.path.join(self.state, "plays.json")
        plays = read_json(path, {})
        plays[room.map] = plays.get(room.map, 0) + 1
        write_json(path, plays)
        for who in [room.founder] + [u for u in room.players() if u.kind == "fake"]:
            who.status |= 1
            self.broadcast("CLIENTSTATUS %s %d" % (who.name, who.status))
        self.later(self.args.game_seconds, self.game_over, room)

    def cmd_forcestart(self, room, user, args):
        self.cmd_start(room, user, args, force=True)

    def game_over(self, room):
        room.in_game = False
        for who in [room.founder] + [u for u in room.humans() if u.kind == "fake"]:
            if who.status & 1:
                who.status &= ~1
                self.broadcast("CLIENTSTATUS %s %d" % (who.name, who.status))
        self.bot_say(room, "The game is over")

    def cmd_joinq(self, room, user, args):
        if user.player() or user in room.queue:
            return
        if self.slot_free(room) and not room.queue:
            self.make_player(room, user, user.battle_status & (SYNCED | UNSYNCED | (0xF << 24)))
            self.status_changed(room, user)
        else:
            room.queue.append(user)
            self.push_queue(room)

    def cmd_leaveq(self, room, user, args):
        if user in room.queue:
            room.queue.remove(user)
            self.push_queue(room)

    # host bot: whispers

    def bot_whisper(self, bot, user, text):
        words = text.split()
        command = words[0].lower() if words else ""
        room = bot.room
        if command == "!party":
            if len(words) > 1 and words[1] != "-" and user.room is room:
                room.parties[user.key] = words[1]
            else:
                room.parties.pop(user.key, None)
        elif command == "!redeem":
            code = words[1] if len(words) > 1 else ""
            # this stand-in has no codes: it never grants paid time
            self.whisper_from(bot, user, "Code: %s is not valid" % code if code
                              else "Code: missing, whisper !redeem <code>")
        elif command == "!report":
            if len(words) < 3:
                self.whisper_from(bot, user, "Report: use !report <user> [<kind>] <text>")
                return
            path = os.path.join(self.state, "reports.json")
            reports = read_json(path, [])
            reports.append({"time": int(time.time()), "from": user.name, "user": words[1],
                            "text": " ".join(words[2:])})
            write_json(path, reports)
            self.whisper_from(bot, user, "Report about %s received, thank you" % words[1])
        else:
            self.whisper_from(bot, user, "I am the host of %s. Whisper !redeem <code> or "
                                         "!report <user> <text>, or use !help in the room"
                              % room.title)

    def later(self, seconds, function, *args):
        def run():
            with LOCK:
                function(*args)
        timer = threading.Timer(seconds, run)
        timer.daemon = True
        timer.start()

    # one line from a client

    def handle(self, conn, line):
        if line.startswith("#") and " " in line:
            line = line.split(" ", 1)[1]
        command, _, rest = line.partition(" ")
        words = rest.split(" ") if rest else []
        if command == "PING":
            conn.send("PONG")
        elif command == "EXIT":
            conn.close()
        elif command == "LOGIN" and not conn.logged_in:
            self.login(conn, words, rest)
        elif command == "REGISTER" and not conn.logged_in:
            self.register(conn, words)
        elif command == "CONFIRMAGREEMENT":
            self.confirm_agreement(conn)
        elif conn.logged_in:
            self.command(conn.user, command, rest, words)

    def command(self, user, command, rest, words):
        if command == "JOIN" and words:
            self.join_channel(user, words[0])
        elif command == "LEAVE" and words and words[0] in user.channels:
            user.channels.discard(words[0])
            self.channels[words[0]].discard(user.key)
            for key in self.channels[words[0]]:
                self.users[key].send("LEFT %s %s" % (words[0], user.name))
        elif command in ("SAY", "SAYEX") and len(words) > 1:
            self.say(user, words[0], rest.split(" ", 1)[1].strip(), command == "SAYEX")
        elif command == "SAYPRIVATE" and len(words) > 1:
            self.say_private(user, words[0], rest.split(" ", 1)[1].strip())
        elif command in ("SAYBATTLE", "SAYBATTLEEX"):
            self.say_battle(user, rest.strip(), command == "SAYBATTLEEX")
        elif command in ("FRIENDREQUEST", "ACCEPTFRIENDREQUEST", "DECLINEFRIENDREQUEST", "UNFRIEND"):
            self.friend_command(user, command, rest)
        elif command in ("FRIENDLIST", "FRIENDREQUESTLIST"):
            self.friend_list(user, command == "FRIENDREQUESTLIST")
        elif command == "MYSTATUS" and words and words[0].isdigit():
            status = (user.status & ~3) | (int(words[0]) & 3)
            if status != user.status:
                user.status = status
                self.broadcast("CLIENTSTATUS %s %d" % (user.name, status))
        elif command == "JOINBATTLE":
            self.join_room(user, words)
        elif command == "LEAVEBATTLE":
            self.leave_room(user)
        elif command == "MYBATTLESTATUS":
            self.my_battle_status(user, words)
        elif command == "ADDBOT":
            self.add_bot(user, words)
        elif command == "REMOVEBOT" and words:
            self.remove_bot(user, words[0])
        elif command == "UPDATEBOT" and len(words) > 1 and user.room is not None:
            bot = user.room.bots.get(words[0].lower())
            if bot is not None and words[1].isdigit() and bot.owner.lower() == user.key:
                bot.status = int(words[1]) | PLAYER
                if len(words) > 2 and words[2].isdigit():
                    bot.colour = int(words[2])
                self.room_send(user.room, "UPDATEBOT %d %s %d %d" % (user.room.id, bot.name,
                                                                       bot.status, bot.colour))
        elif command == "RING" and words:
            target = self.users.get(words[0].lower())
            if target is not None and user.key not in target.ignores:
                target.send("RING " + user.name)
        elif command in ("IGNORE", "UNIGNORE"):
            match = re.match(r"userName=(\S+)", rest.strip())
            if match:
                (user.ignores.add if command == "IGNORE" else user.ignores.discard)(
                    match.group(1).lower())
                user.send("%s userName=%s" % (command, match.group(1)))
        elif command == "c.battle.queue_status" and user.room is not None:
            room = user.room
            user.send("s.battle.queue_status " + "\t".join([str(room.id)] + [u.name for u in room.queue]))
        elif command.startswith("c.party."):
            self.party_command(user, command[len("c.party."):], words)


ROOM_COMMANDS = {
    "!vote": Lobby.cmd_vote, "!cv": Lobby.cmd_callvote, "!callvote": Lobby.cmd_callvote,
    "!help": Lobby.cmd_help, "!map": Lobby.cmd_map, "!officialmap": Lobby.cmd_map,
    "!genmap": Lobby.cmd_genmap, "$rename": Lobby.cmd_rename, "!set": Lobby.cmd_set,
    "!preset": Lobby.cmd_preset, "!balance": Lobby.cmd_balance, "!lock": Lobby.cmd_lock,
    "!unlock": Lobby.cmd_unlock, "!boss": Lobby.cmd_boss, "!bset": Lobby.cmd_bset,
    "!resetboxes": Lobby.cmd_resetboxes, "!split": Lobby.cmd_split, "!addbox": Lobby.cmd_addbox,
    "!clearbox": Lobby.cmd_clearbox, "!kickai": Lobby.cmd_kickai, "!kick": Lobby.cmd_kick,
    "!kickban": Lobby.cmd_kickban, "!start": Lobby.cmd_start, "!forcestart": Lobby.cmd_forcestart,
    "$joinq": Lobby.cmd_joinq, "$leaveq": Lobby.cmd_leaveq,
}


# ---- connections -------------------------------------------------------------------------------

class Connection(socketserver.StreamRequestHandler):
    lobby = None

    def setup(self):
        super().setup()
        self.user = None
        self.logged_in = False
        self.pending_agreement = None
        self.write_lock = threading.Lock()
        self.request.settimeout(None)

    def send(self, line):
        with self.write_lock:
            try:
                self.request.sendall((line + "\n").encode("utf-8"))
            except OSError:
                pass

    def close(self):
        try:
            self.request.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass

    def handle(self):
        self.send("TASSERVER 0.38 * 8201 0")
        while True:
            try:
                raw = self.rfile.readline()
            except OSError:
                break
            if not raw:
                break
            line = raw.decode("utf-8", "replace").rstrip("\r\n")
            if self.lobby.args.verbose:
                print("<", self.user.name if self.user else "?", line, flush=True)
            with LOCK:
                try:
                    self.lobby.handle(self, line)
                except Exception as error:  # one bad line must not end the server
                    print("error on %r: %r" % (line, error), flush=True)
        with LOCK:
            if self.user is not None and self.logged_in:
                self.lobby.sign_out(self.user)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    parser = argparse.ArgumentParser(description="Stand-in lobby server with room host bots")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8200)
    parser.add_argument("--state", default=os.path.join(tempfile.gettempdir(), "lobby-stand-in"),
                        help="folder for accounts.json, chat_history.json and plays.json")
    parser.add_argument("--account", action="append",
                        help="NAME[:PASSWORD] an account that has accepted the agreement")
    parser.add_argument("--files", help="REMOTE_DIR of the map service; generated maps go to its maps/")
    parser.add_argument("--classpath", default=os.path.join(os.path.dirname(os.path.dirname(
        os.path.abspath(__file__))), "target", "launcher.jar"), help="class path of MapGeneratorCommand")
    parser.add_argument("--game-seconds", type=float, default=60.0)
    parser.add_argument("--verbose", action="store_true", help="print the lines clients send")
    args = parser.parse_args()
    os.makedirs(args.state, exist_ok=True)
    Connection.lobby = Lobby(args)
    with Server((args.host, args.port), Connection) as server:
        print("lobby stand-in on %s:%d, state in %s" % (args.host, args.port, args.state), flush=True)
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
